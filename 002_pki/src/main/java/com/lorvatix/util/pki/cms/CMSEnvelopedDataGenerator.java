package com.lorvatix.util.pki.cms;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

/**
 * 产生 CMS 数字信封（BouncyCastle CMSEnvelopedDataGenerator 之上），密钥运算经 Session。
 */
public class CMSEnvelopedDataGenerator {
    private final Session session;
    private final org.bouncycastle.cms.CMSEnvelopedDataGenerator gen =
            new org.bouncycastle.cms.CMSEnvelopedDataGenerator();

    public CMSEnvelopedDataGenerator(Session session) {
        this.session = session;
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

    public CMSEnvelopedData generate(CMSProcessableByteArray content, Mechanism alg)
            throws PKIException, CMSException {
        return new CMSEnvelopedData(gen.generate(content, EnvelopedHelper.encryptor(session, alg)));
    }
}
