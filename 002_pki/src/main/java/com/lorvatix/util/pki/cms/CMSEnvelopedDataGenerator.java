/*
 * Builds a complete enveloped-data object in memory. Recipients are added first through the
 * inherited methods. generate then encrypts the whole content under a fresh session key from the
 * Session and wraps that key for each recipient.
 */
package com.lorvatix.util.pki.cms;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

/**
 * 产生 CMS 数字信封（BouncyCastle CMSEnvelopedDataGenerator 之上），密钥运算经 Session。
 */
public class CMSEnvelopedDataGenerator extends EnvelopedGenerator {
    private final org.bouncycastle.cms.CMSEnvelopedDataGenerator gen;

    public CMSEnvelopedDataGenerator(Session session) {
        this(session, new org.bouncycastle.cms.CMSEnvelopedDataGenerator());
    }

    /**
     * The same BouncyCastle generator goes to the superclass, so the recipients added there are
     * the ones generate uses.
     */
    private CMSEnvelopedDataGenerator(Session session, org.bouncycastle.cms.CMSEnvelopedDataGenerator gen) {
        super(session, gen);
        this.gen = gen;
    }

    public CMSEnvelopedData generate(CMSProcessableByteArray content, Mechanism alg)
            throws PKIException, CMSException {
        return new CMSEnvelopedData(gen.generate(content, EnvelopedHelper.encryptor(session, alg)));
    }
}
