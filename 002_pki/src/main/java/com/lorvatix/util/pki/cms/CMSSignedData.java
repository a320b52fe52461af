/*
 * Parses a complete signed-data structure from a stream. It exposes the certificates and CRLs
 * through a JCA CertStore and the signers as this package's store type. The type and provider
 * arguments go unchanged to BouncyCastle.
 */
package com.lorvatix.util.pki.cms;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;

import org.bouncycastle.cms.CMSException;

/**
 * CMS 签名数据（BouncyCastle CMSSignedData），签名者信息取本包的类型。
 */
public class CMSSignedData {
    private final org.bouncycastle.cms.CMSSignedData signedData;

    public CMSSignedData(InputStream in) throws CMSException {
        signedData = new org.bouncycastle.cms.CMSSignedData(in);
    }

    public CertStore getCertificatesAndCRLs(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        return signedData.getCertificatesAndCRLs(type, provider);
    }

    public SignerInformationStore getSignerInfos() {
        return new SignerInformationStore(signedData.getSignerInfos());
    }
}
