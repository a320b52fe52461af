/*
 * Reads signed data as a stream. The signed content must be fully read through getSignedContent
 * before the signer information can be checked, and close must come last. The two-argument
 * constructor is for detached signatures, where the content arrives separately from the signature
 * stream.
 */
package com.lorvatix.util.pki.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;

import org.bouncycastle.cms.CMSException;

/**
 * 流式解析 CMS 签名数据（BouncyCastle CMSSignedDataParser），内容与签名者信息取本包的类型。
 */
public class CMSSignedDataParser {
    private final org.bouncycastle.cms.CMSSignedDataParser parser;

    public CMSSignedDataParser(InputStream in) throws CMSException {
        parser = new org.bouncycastle.cms.CMSSignedDataParser(in);
    }

    public CMSSignedDataParser(CMSTypedStream signedContent, InputStream in) throws CMSException {
        parser = new org.bouncycastle.cms.CMSSignedDataParser(signedContent, in);
    }

    public CMSTypedStream getSignedContent() {
        // Returns null when the structure carries no content, because wrap passes null through.
        return CMSTypedStream.wrap(parser.getSignedContent());
    }

    public CertStore getCertificatesAndCRLs(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        return parser.getCertificatesAndCRLs(type, provider);
    }

    public SignerInformationStore getSignerInfos() throws CMSException {
        return new SignerInformationStore(parser.getSignerInfos());
    }

    public void close() throws IOException {
        parser.close();
    }
}
