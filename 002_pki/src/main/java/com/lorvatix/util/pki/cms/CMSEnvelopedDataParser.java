/*
 * Reads an enveloped-data structure from a stream without loading it whole and exposes its
 * recipients; the caller must call close once the content has been read, and this closes the
 * underlying parser.
 */
package com.lorvatix.util.pki.cms;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cms.CMSException;

/**
 * 流式解析 CMS 数字信封（BouncyCastle CMSEnvelopedDataParser），接收者信息取本包的类型。
 */
public class CMSEnvelopedDataParser {
    private final org.bouncycastle.cms.CMSEnvelopedDataParser parser;

    public CMSEnvelopedDataParser(InputStream in) throws CMSException, IOException {
        parser = new org.bouncycastle.cms.CMSEnvelopedDataParser(in);
    }

    public RecipientInformationStore getRecipientInfos() {
        return new RecipientInformationStore(parser.getRecipientInfos());
    }

    public void close() throws IOException {
        parser.close();
    }
}
