/*
 * Wraps a BouncyCastle enveloped-data object, parsed from DER bytes or handed over by the
 * generator in this package, and exposes its recipients as this package's store type so that
 * callers can open the content with a private key.
 */
package com.lorvatix.util.pki.cms;

import java.io.IOException;

import org.bouncycastle.cms.CMSException;

/**
 * CMS 数字信封（BouncyCastle CMSEnvelopedData），接收者信息取本包的类型。
 */
public class CMSEnvelopedData {
    private final org.bouncycastle.cms.CMSEnvelopedData envelopedData;

    public CMSEnvelopedData(byte[] encoded) throws CMSException {
        this(new org.bouncycastle.cms.CMSEnvelopedData(encoded));
    }

    CMSEnvelopedData(org.bouncycastle.cms.CMSEnvelopedData envelopedData) {
        this.envelopedData = envelopedData;
    }

    public RecipientInformationStore getRecipientInfos() {
        return new RecipientInformationStore(envelopedData.getRecipientInfos());
    }

    public byte[] getEncoded() throws IOException {
        return envelopedData.getEncoded();
    }
}
