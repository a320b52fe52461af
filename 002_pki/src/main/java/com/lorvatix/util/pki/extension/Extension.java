/*
 * Base for every extension class here. Subclasses set their OID in the constructor, keep their own
 * value and implement encode, usually by handing an ASN.1 object to encodeValue. The critical flag
 * is false by default and changes only through setCritical.
 */
package com.lorvatix.util.pki.extension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROutputStream;

import com.lorvatix.util.pki.PKIException;

/**
 * 证书与 CRL 扩展项的基类：扩展项标识、是否关键，和扩展值的 DER 编码。
 */
public abstract class Extension {
    private String oid = null;
    private boolean critical = false;

    public String getOID() {
        return oid;
    }

    public void setOID(String oid) {
        this.oid = oid;
    }

    public boolean getCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * 扩展值（extnValue 中的内容）的 DER 编码
     * @return DER 编码
     * @throws PKIException 编码失败
     */
    public abstract byte[] encode() throws PKIException;

    /**
     * 把扩展值对象编为 DER
     */
    protected byte[] encodeValue(DEREncodable value) throws PKIException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The output goes to an in-memory stream, and any IOException is reported as
            // PKIException 850410.
            new DEROutputStream(bos).writeObject(value);
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new PKIException("850410", "扩展域编码错误", ex);
        }
    }
}
