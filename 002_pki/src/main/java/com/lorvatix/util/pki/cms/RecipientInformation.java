/*
 * Opens one recipient's part of an envelope. getContent and getContentStream give BouncyCastle a
 * key-transport recipient built from the caller's private key and provider, and BouncyCastle calls
 * back with the encrypted session key and the content algorithm. The callback decrypts the session
 * key with RSA PKCS#1 in the given provider, so a device provider can hold the private key, and it
 * builds the content cipher in BC.
 */
package com.lorvatix.util.pki.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.operator.InputDecryptor;

import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

/**
 * 一个接收者的信息（BouncyCastle RecipientInformation）。会话密钥用接收者私钥在给定的 JCE 提供者中解密；
 * 内容按 PKCS7EnvelopedData 的对照表解密，故 DES/DESede 的 ECB 也可打开。
 */
public class RecipientInformation {
    private final org.bouncycastle.cms.RecipientInformation info;

    RecipientInformation(org.bouncycastle.cms.RecipientInformation info) {
        this.info = info;
    }

    public RecipientId getRID() {
        return new RecipientId(info.getRID());
    }

    public byte[] getContent(Key key, String provider) throws CMSException {
        return info.getContent(recipient(key, provider));
    }

    public CMSTypedStream getContentStream(Key key, String provider) throws CMSException, IOException {
        return info.getContentStream(recipient(key, provider));
    }

    private static KeyTransRecipient recipient(final Key key, final String provider) {
        return new KeyTransRecipient() {
            public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncAlg,
                    final AlgorithmIdentifier contentAlg, byte[] encryptedKey) throws CMSException {
                // A content OID missing from PKCS7EnvelopedData.OID_MECH fails here, with its
                // dotted form in the message.
                String mType = (String) PKCS7EnvelopedData.OID_MECH.get(contentAlg.getObjectId());
                if (mType == null) {
                    throw new CMSException("不支持的内容加密算法 " + contentAlg.getObjectId().getId());
                }
                final Cipher cipher;
                try {
                    Cipher keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
                    keyCipher.init(Cipher.DECRYPT_MODE, key);
                    // The JCE key algorithm is the part of the mechanism before the first slash:
                    // DESede/CBC/PKCS7Padding gives DESede, and RC4 gives RC4.
                    Key sessionKey = new SecretKeySpec(keyCipher.doFinal(encryptedKey), mType.split("/")[0]);

                    cipher = Cipher.getInstance(mType, "BC");
                    // CBC modes read the IV from the algorithm parameters, which must be an OCTET
                    // STRING as EnvelopedHelper writes it.
                    if (mType.indexOf("CBC") != -1) {
                        byte[] iv = ASN1OctetString.getInstance(contentAlg.getParameters()).getOctets();
                        cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
                    } else {
                        cipher.init(Cipher.DECRYPT_MODE, sessionKey);
                    }
                } catch (Exception ex) {
                    // Any failure, including a wrong private key or bad padding, becomes one
                    // CMSException.
                    throw new CMSException("解密会话密钥失败", ex);
                }
                // The operator wraps the encrypted content in a CipherInputStream, so decryption
                // happens as the caller reads.
                return new RecipientOperator(new InputDecryptor() {
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return contentAlg;
                    }

                    public InputStream getInputStream(InputStream in) {
                        return new CipherInputStream(in, cipher);
                    }
                });
            }
        };
    }
}
