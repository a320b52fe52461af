package com.lorvatix.util.pki.cms;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.cms.CMSException;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

/**
 * 流式产生 CMS 数字信封（BouncyCastle CMSEnvelopedDataStreamGenerator 之上），密钥运算经 Session。
 */
public class CMSEnvelopedDataStreamGenerator {
    private final Session session;
    private final org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator gen =
            new org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator();

    public CMSEnvelopedDataStreamGenerator(Session session) {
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

    /**
     * 打开加密输出流；写入的内容在关闭时完成加密与编码。
     */
    public OutputStream open(OutputStream out, Mechanism alg) throws PKIException, CMSException, IOException {
        return gen.open(out, EnvelopedHelper.encryptor(session, alg));
    }
}
