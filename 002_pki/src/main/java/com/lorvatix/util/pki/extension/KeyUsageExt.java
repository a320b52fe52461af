/*
 * Collects key usage flags into one integer, either from a parsed bit string or by adding named
 * usages one at a time, and encodes the result as a BouncyCastle KeyUsage bit string.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.KeyUsage;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 密钥用法扩展项
 */
public class KeyUsageExt extends Extension {
    /**
     * NAMES and BITS are parallel arrays: the name at index i selects the bit at index i, so both
     * must keep the same order.
     */
    private static final String[] NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
    private static final int[] BITS = {KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment,
            KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign, KeyUsage.cRLSign,
            KeyUsage.encipherOnly, KeyUsage.decipherOnly};

    private int usage = 0;

    public KeyUsageExt() {
        setOID(X509Extensions.KeyUsage.getId());
    }

    public KeyUsageExt(DERBitString value) {
        this();
        // The bits read from the parsed bit string become the starting flags, and addKeyUsage can
        // OR more flags onto them.
        usage = value.intValue();
    }

    /**
     * 添加一种密钥用法
     * @param keyUsage digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement,
     *                 keyCertSign, cRLSign, encipherOnly, decipherOnly
     * @throws PKIException 不支持的密钥用法
     */
    public void addKeyUsage(String keyUsage) throws PKIException {
        for (int i = 0; i < NAMES.length; i++) {
            // Names match without regard to case, and bits are ORed in, so adding the same usage
            // twice changes nothing. For example, adding digitalSignature and then keyCertSign
            // sets both flags.
            if (NAMES[i].equalsIgnoreCase(keyUsage)) {
                usage |= BITS[i];
                return;
            }
        }
        throw new PKIException("850507", "不支持的密钥用法: " + keyUsage);
    }

    public byte[] encode() throws PKIException {
        return encodeValue(new KeyUsage(usage));
    }
}
