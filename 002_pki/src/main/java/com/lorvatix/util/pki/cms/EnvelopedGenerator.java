/*
 * Holds the recipient handling shared by the in-memory and streaming envelope generators. Each add
 * call builds a key-transport recipient through EnvelopedHelper and registers it on the
 * BouncyCastle generator passed in by the subclass. Recipients must be added before content is
 * encrypted, and only RSA public keys pass.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Session;

/**
 * CMS 数字信封产生器的共同部分：接收者的加入，密钥运算经 Session。
 */
abstract class EnvelopedGenerator {
    protected final Session session;
    private final org.bouncycastle.cms.CMSEnvelopedGenerator gen;

    EnvelopedGenerator(Session session, org.bouncycastle.cms.CMSEnvelopedGenerator gen) {
        this.session = session;
        this.gen = gen;
    }

    /**
     * 加入接收者，以证书的颁发者和序列号标识。
     */
    public void addKeyTransRecipient(X509Cert cert) throws PKIException {
        gen.addRecipientInfoGenerator(EnvelopedHelper.recipient(session, cert));
    }

    /**
     * 加入接收者，以主题密钥标识符标识；公钥加密经 Session，provider 不用。
     */
    public void addKeyTransRecipient(JKey pubKey, byte[] subjectKeyId, String provider) throws PKIException {
        gen.addRecipientInfoGenerator(EnvelopedHelper.recipient(session, pubKey, subjectKeyId));
    }
}
