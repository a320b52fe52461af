/*
 * Builds two lookup tables once, when the class loads: a signature algorithm name to its object
 * identifier, and the reverse. The reverse table is filled by walking the forward table, so adding
 * a name only to sigAlgName2OID is enough for both directions. Both maps use raw types, so callers
 * must cast what they read.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 工具包常量：签名算法名与对象标识符（DERObjectIdentifier）的双向对照表。
 */
public class PKIConstant {
    public static final Map sigAlgName2OID = new HashMap();
    public static final Map oid2SigAlgName = new HashMap();

    static {
        sigAlgName2OID.put("MD2withRSAEncryption", PKCSObjectIdentifiers.md2WithRSAEncryption);
        sigAlgName2OID.put("MD5withRSAEncryption", PKCSObjectIdentifiers.md5WithRSAEncryption);
        sigAlgName2OID.put("SHA1withRSAEncryption", PKCSObjectIdentifiers.sha1WithRSAEncryption);
        sigAlgName2OID.put("SHA256withRSAEncryption", PKCSObjectIdentifiers.sha256WithRSAEncryption);
        sigAlgName2OID.put("SHA512withRSAEncryption", PKCSObjectIdentifiers.sha512WithRSAEncryption);
        sigAlgName2OID.put("SHA1withDSA", PKCSObjectIdentifiers.sha1WithDSA);
        // The SHA1 and SHA256 SM2 names map to the X9 ECDSA identifiers, so a reverse lookup of
        // those identifiers returns these SM2 names.
        sigAlgName2OID.put("SHA1withSM2", X9ObjectIdentifiers.ecdsa_with_SHA1);
        sigAlgName2OID.put("SHA256withSM2", X9ObjectIdentifiers.ecdsa_with_SHA256);
        sigAlgName2OID.put("SM3withSM2", X9ObjectIdentifiers.sm3_with_SM2);

        // If two names ever shared one identifier, the reverse map would keep only the name that
        // HashMap iteration happened to visit last.
        for (Iterator it = sigAlgName2OID.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            oid2SigAlgName.put(entry.getValue(), entry.getKey());
        }
    }
}
