/*
 * Builds and opens CMS enveloped data for a single recipient certificate. encrypt has the CMS
 * generator encrypt the plaintext under a new content key, using the symmetric algorithm picked by
 * index from ALGS, and then wraps that key for the recipient. decrypt finds the recipient entry
 * that matches a certificate and unwraps the key with the private key. RSA recipients use the
 * library's standard key transport. Any EC key is treated as SM2, and its content key is wrapped
 * or unwrapped by the Kona SM2 cipher.
 */
package cn.com.brivotia.jce;

import cn.com.brivotia.jce.exception.CertificateNotMatchException;
import cn.com.brivotia.jce.exception.EncryptAlgException;
import cn.com.brivotia.jce.exception.EncryptDataException;
import cn.com.brivotia.jce.exception.EncryptKeyException;
import cn.com.brivotia.jce.exception.WriteEnvDataException;

import com.tencent.kona.crypto.KonaCryptoProvider;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.AsymmetricKeyWrapper;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OperatorException;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS#7数字信封：RSA接收者用RSA加密对称密钥，SM2接收者用SM2加密对称密钥（sm2encrypt 1.2.156.10197.1.301.3）
 */
public class PKCS7EnvelopedData {
	/** 对称加密算法标识 */
	public static final int DES = 0, DES3 = 1, RC2 = 2, AES128 = 3, AES256 = 4;

	/** 算法标识对应的OID与密钥算法名称 */
	private static final String[][] ALGS = { { "1.3.14.3.2.7", "DES" },
			{ "1.2.840.113549.3.7", "DESede" }, { "1.2.840.113549.3.2", "RC2" },
			{ "2.16.840.1.101.3.4.1.2", "AES" }, { "2.16.840.1.101.3.4.1.42", "AES" } };

	/**
	 * Algorithm identifier written into an SM2 recipient's info, with no parameters.
	 */
	private static final String SM2_ENC_OID = "1.2.156.10197.1.301.3";

	private static final Provider KONA = new KonaCryptoProvider();

	/** 对称加密用BouncyCastle（JDK没有按OID提供DES；BouncyCastle按名称"BC"取自己的算法参数） */
	private static final Provider BC = new BouncyCastleProvider();

	static {
		Security.addProvider(BC);
		Security.addProvider(KONA);
	}

	public byte[] encrypt(byte[] plain, final X509Certificate cert, int alg)
			throws CertificateException, EncryptAlgException, EncryptKeyException,
			EncryptDataException, WriteEnvDataException {
		// alg is a row index into ALGS, so only 0 to 4 pass. For example, AES128 (3) selects the
		// 2.16.840.1.101.3.4.1.2 row, while 5 or -1 is rejected before any work is done.
		if (alg < 0 || alg >= ALGS.length)
			throw new EncryptAlgException("不支持的加密算法:" + alg);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// Any EC public key takes the SM2 path. The recipient is named by issuer and serial
		// number, taken from the certificate after it is re-parsed from its DER encoding.
		if (cert.getPublicKey() instanceof ECKey) {
			X509CertificateStructure c;
			try {
				c = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded()));
			} catch (IOException e) {
				throw new CertificateException(e.toString());
			}
			gen.addRecipientInfoGenerator(new KeyTransRecipientInfoGenerator(new IssuerAndSerialNumber(
					c.getIssuer(), c.getSerialNumber().getValue()), new AsymmetricKeyWrapper(
					new AlgorithmIdentifier(new DERObjectIdentifier(SM2_ENC_OID))) {
				// Encrypts the encoded content key with the recipient's SM2 public key. Any
				// failure is rethrown as OperatorException, which the catch below maps to
				// EncryptKeyException.
				public byte[] generateWrappedKey(GenericKey key) throws OperatorException {
					try {
						Cipher sm2 = Cipher.getInstance("SM2", KONA);
						sm2.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
						return sm2.doFinal(((Key) key.getRepresentation()).getEncoded());
					} catch (Exception e) {
						throw new OperatorException("SM2加密对称密钥失败:" + e, e);
					}
				}
			}) {
			});
		} else
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
		CMSEnvelopedData env;
		try {
			// The content cipher is looked up by its OID from ALGS and built with the BC provider
			// instance.
			env = gen.generate(new CMSProcessableByteArray(plain), new JceCMSContentEncryptorBuilder(
					new ASN1ObjectIdentifier(ALGS[alg][0])).setProvider(BC).build());
		} catch (CMSException e) {
			// A CMSException whose cause is an OperatorException counts as a key-wrapping failure;
			// any other cause counts as a content-encryption failure.
			if (e.getCause() instanceof OperatorException)
				throw new EncryptKeyException(e.toString());
			throw new EncryptDataException(e.toString());
		}
		try {
			return env.getEncoded();
		} catch (IOException e) {
			throw new WriteEnvDataException(e.toString());
		}
	}

	public byte[] decrypt(byte[] envelopedData, X509Certificate cert, final PrivateKey key)
			throws Exception {
		// Matches the recipient by the certificate's issuer and serial number. A missing match
		// gives null, which is reported as CertificateNotMatchException before any decryption is
		// tried.
		RecipientInformation ri = new CMSEnvelopedData(envelopedData).getRecipientInfos().get(
				new JceKeyTransRecipientId(cert));
		if (ri == null)
			throw new CertificateNotMatchException("数字信封的接收者不是该证书");
		return ri.getContent(new JceKeyTransEnvelopedRecipient(key) {
			// Only EC private keys take the SM2 path; other keys use the library's default
			// unwrapping. The recovered key bytes become a SecretKeySpec named by keyAlgName, for
			// example DESede for content algorithm 1.2.840.113549.3.7.
			protected Key extractSecretKey(AlgorithmIdentifier keyEncAlg, AlgorithmIdentifier contentAlg,
					byte[] encryptedKey) throws CMSException {
				if (!(key instanceof ECKey))
					return super.extractSecretKey(keyEncAlg, contentAlg, encryptedKey);
				try {
					Cipher sm2 = Cipher.getInstance("SM2", KONA);
					sm2.init(Cipher.DECRYPT_MODE, key);
					return new SecretKeySpec(sm2.doFinal(encryptedKey), keyAlgName(contentAlg));
				} catch (Exception e) {
					throw new CMSException("SM2解密对称密钥失败:" + e, e);
				}
			}
		}.setContentProvider(BC));
	}

	/**
	 * Scans ALGS linearly to map a content algorithm OID back to its key algorithm name. Both AES
	 * rows give AES. An OID not in the table is returned unchanged and then serves as the key's
	 * algorithm name.
	 */
	private static String keyAlgName(AlgorithmIdentifier contentAlg) {
		String oid = contentAlg.getObjectId().getId();
		for (int i = 0; i < ALGS.length; i++)
			if (ALGS[i][0].equals(oid))
				return ALGS[i][1];
		return oid;
	}
}
