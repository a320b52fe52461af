/*
 * Supplies the two BouncyCastle plug-ins an envelope generator needs. Recipient generators wrap
 * keys by calling Session.encrypt. The output encryptor owns one fresh session key and a JCE
 * cipher already initialised with it. BouncyCastle takes that key from the encryptor and hands it
 * to every recipient wrapper, so all recipients receive the same session key. Errors surface as
 * PKIException with a code, or as OperatorException inside BouncyCastle callbacks.
 */
package com.lorvatix.util.pki.cms;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.KeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.operator.AsymmetricKeyWrapper;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.OutputEncryptor;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

/**
 * 两个数字信封生成器共用：会话密钥由 Session 产生并用接收者公钥经 Session 加密；内容按机制名
 * （DES/DESede 的 CBC 与 ECB、RC4，与 PKCS7EnvelopedData 的对照表相同）加密，BouncyCastle 只负责 CMS 编码。
 */
final class EnvelopedHelper {
    private EnvelopedHelper() {
    }

    static RecipientInfoGenerator recipient(Session session, X509Cert cert) throws PKIException {
        IssuerAndSerialNumber issuerAndSn;
        try {
            // Re-parses the certificate encoding to get the issuer and serial number that identify
            // this recipient; a parse failure becomes code 850623.
            issuerAndSn = new X509CertificateHolder(cert.getEncoded()).getIssuerAndSerialNumber();
        } catch (Exception ex) {
            throw new PKIException("850623", "产生数字信封数据失败", ex);
        }
        return new KeyTransRecipient(issuerAndSn, wrapper(session, cert.getPublicKey()));
    }

    static RecipientInfoGenerator recipient(Session session, JKey pubKey, byte[] subjectKeyId)
            throws PKIException {
        return new KeyTransRecipient(subjectKeyId, wrapper(session, pubKey));
    }

    private static AsymmetricKeyWrapper wrapper(final Session session, final JKey pubKey) throws PKIException {
        // Checked when the recipient is added, not when the envelope is produced, so a wrong key
        // type fails early with code 850621.
        if (!pubKey.getKeyType().equals("RSA_Public")) {
            throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
        }
        return new AsymmetricKeyWrapper(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                DERNull.INSTANCE)) {
            public byte[] generateWrappedKey(GenericKey key) throws OperatorException {
                try {
                    // The key BouncyCastle passes back is the GenericKey built by encryptor, so
                    // its representation is the session JKey; its raw bytes are RSA-encrypted with
                    // PKCS#1 padding under the recipient's key.
                    return session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), pubKey,
                            ((JKey) key.getRepresentation()).getKey());
                } catch (PKIException ex) {
                    // Converted because the wrapper callback may only throw OperatorException.
                    throw new OperatorException(ex.getMessage(), ex);
                }
            }
        };
    }

    static OutputEncryptor encryptor(Session session, Mechanism alg) throws PKIException {
        String mType = alg.getMechanismType();
        // The OID comes from PKCS7EnvelopedData.MECH_OID, while RecipientInformation looks content
        // OIDs up in that class's OID_MECH, so a new algorithm needs entries in both tables.
        DERObjectIdentifier oid = (DERObjectIdentifier) PKCS7EnvelopedData.MECH_OID.get(mType);
        Mechanism keyMechanism;
        int keyLength;
        // The prefix picks the session key algorithm and its length in bits: DES/CBC/PKCS7Padding
        // gives a 64-bit DES key and DESede/... gives 192 bits. RC4 is accepted only as the bare
        // name RC4 and gets 128 bits.
        if (mType.startsWith("DES/")) {
            keyMechanism = new Mechanism("DES");
            keyLength = 64;
        } else if (mType.startsWith("DESede/")) {
            keyMechanism = new Mechanism("DESede");
            keyLength = 192;
        } else if (mType.equals("RC4")) {
            keyMechanism = new Mechanism("RC4");
            keyLength = 128;
        } else {
            throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
        }
        // Generated outside the try, so a failing Session call surfaces as its own PKIException.
        final JKey key = session.generateKey(keyMechanism, keyLength);
        try {
            // Content encryption runs in the BC provider, not in the Session; Parser.convertKey
            // turns the generated JKey into a JCE key for it.
            final Cipher cipher = Cipher.getInstance(mType, "BC");
            DEREncodable params = DERNull.INSTANCE;
            // Any mode name containing CBC needs an IV from a CBCParam. The IV initialises the
            // cipher and is also written as an OCTET STRING parameter so that the recipient can
            // decrypt. ECB and RC4 keep a NULL parameter.
            if (mType.indexOf("CBC") != -1) {
                if (alg.getParam() == null) {
                    throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
                }
                byte[] iv = ((CBCParam) alg.getParam()).getIv();
                cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(key), new IvParameterSpec(iv));
                params = new DEROctetString(iv);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(key));
            }
            final AlgorithmIdentifier algId = new AlgorithmIdentifier(oid, params);
            // The encryptor holds one cipher and one key: every stream it hands out uses that
            // cipher, and getKey gives the same session key to all recipient wrappers.
            return new OutputEncryptor() {
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algId;
                }

                public OutputStream getOutputStream(OutputStream out) {
                    return new CipherOutputStream(out, cipher);
                }

                public GenericKey getKey() {
                    return new GenericKey(key);
                }
            };
        } catch (PKIException ex) {
            // Rethrown unchanged so that the specific CBC code 850622 is not replaced by the
            // generic 850623.
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850623", "产生数字信封数据失败", ex);
        }
    }

    /**
     * Exists only to reach the KeyTransRecipientInfoGenerator constructors that take an identifier
     * and a wrapper.
     */
    private static class KeyTransRecipient extends KeyTransRecipientInfoGenerator {
        KeyTransRecipient(IssuerAndSerialNumber issuerAndSn, AsymmetricKeyWrapper wrapper) {
            super(issuerAndSn, wrapper);
        }

        KeyTransRecipient(byte[] subjectKeyId, AsymmetricKeyWrapper wrapper) {
            super(subjectKeyId, wrapper);
        }
    }
}
