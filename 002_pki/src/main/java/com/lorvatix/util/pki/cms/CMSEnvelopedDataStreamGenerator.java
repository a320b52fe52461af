/*
 * Streams enveloped data. After recipients are added through the inherited methods, open returns a
 * stream that encrypts whatever is written under a new Session-generated key and writes the
 * encoding to out.
 */
package com.lorvatix.util.pki.cms;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.cms.CMSException;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

/**
 * 流式产生 CMS 数字信封（BouncyCastle CMSEnvelopedDataStreamGenerator 之上），密钥运算经 Session。
 */
public class CMSEnvelopedDataStreamGenerator extends EnvelopedGenerator {
    private final org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator gen;

    public CMSEnvelopedDataStreamGenerator(Session session) {
        this(session, new org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator());
    }

    private CMSEnvelopedDataStreamGenerator(Session session,
            org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator gen) {
        // Shares one BouncyCastle generator with the superclass, so recipients added there apply
        // to open.
        super(session, gen);
        this.gen = gen;
    }

    /**
     * 打开加密输出流；写入的内容在关闭时完成加密与编码。
     */
    public OutputStream open(OutputStream out, Mechanism alg) throws PKIException, CMSException, IOException {
        return gen.open(out, EnvelopedHelper.encryptor(session, alg));
    }
}
