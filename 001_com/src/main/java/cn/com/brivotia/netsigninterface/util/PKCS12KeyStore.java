/*
 * Reads a whole PFX stream into memory and decodes each authenticated-safe ContentInfo, decrypting
 * the password-protected ones. It walks their safe bags, collecting every certificate with its
 * localKeyId and the first private key, whether shrouded or plain. After parsing, the certificate
 * whose localKeyId equals the key's is moved to the front, and getSignCert and getCertDN use that
 * front entry. The static block registers INFOSEC before the constructor asks it for an X.509
 * factory.
 */
package cn.com.brivotia.netsigninterface.util;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.jce.provider.JCESM2PrivateKey;
import cn.com.brivotia.jce.provider.JCESM2PublicKey;
import cn.com.brivotia.netsigninterface.ServerKeyStore;
import cn.com.brivotia.netsigninterface.exceptions.ServerKeyStoreException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PKCS#12（PFX）格式的服务器密钥库：读取第一个私钥及其证书链（私钥对应的证书在前）。
 * RSA私钥交出JDK的RSA私钥，SM2私钥交出 JCESM2PrivateKey；证书由 INFOSEC 证书工厂解析。
 */
public class PKCS12KeyStore implements ServerKeyStore {
	static {
		Security.addProvider(new InfosecProvider());
	}

	private PrivateKey privateKey;
	/**
	 * Set once by the constructor and never empty once construction succeeds.
	 */
	private X509Certificate[] chain;

	public PKCS12KeyStore(InputStream in, char[] password) throws ServerKeyStoreException {
		byte[] keyId = null;
		// Parallel lists: certIds.get(k) is the localKeyId, possibly null, of certs.get(k).
		List certs = new ArrayList();
		List certIds = new ArrayList();
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The input is read until read returns zero or less; the stream is not closed here.
			for (int n; (n = in.read(buf)) > 0;)
				bo.write(buf, 0, n);
			Pfx pfx = new Pfx((ASN1Sequence) ASN1Object.fromByteArray(bo.toByteArray()));
			ASN1Sequence authSafe = (ASN1Sequence) ASN1Object.fromByteArray(((ASN1OctetString) pfx
					.getAuthSafe().getContent()).getOctets());
			CertificateFactory cf = CertificateFactory.getInstance("X.509", InfosecProvider.PROVIDER_NAME);
			for (int i = 0; i < authSafe.size(); i++) {
				ContentInfo ci = ContentInfo.getInstance(authSafe.getObjectAt(i));
				byte[] safe;
				// Encrypted-data entries are decrypted with the PFX password. Every other entry
				// type must carry its bags in a plain OCTET STRING.
				if (PKCSObjectIdentifiers.encryptedData.equals(ci.getContentType())) {
					EncryptedData ed = EncryptedData.getInstance(ci.getContent());
					safe = decrypt(ed.getEncryptionAlgorithm(), ed.getContent().getOctets(), password);
				} else
					safe = ((ASN1OctetString) ci.getContent()).getOctets();
				ASN1Sequence bags = (ASN1Sequence) ASN1Object.fromByteArray(safe);
				for (int j = 0; j < bags.size(); j++) {
					SafeBag bag = new SafeBag((ASN1Sequence) bags.getObjectAt(j));
					// Certificates are collected from every bag, but only the first key bag of
					// either kind sets privateKey; later key bags are passed over.
					if (PKCSObjectIdentifiers.certBag.equals(bag.getBagId())) {
						CertBag cb = new CertBag((ASN1Sequence) bag.getBagValue());
						certs.add(cf.generateCertificate(new ByteArrayInputStream(
								((ASN1OctetString) cb.getCertValue()).getOctets())));
						certIds.add(localKeyId(bag));
					} else if (privateKey == null
							&& PKCSObjectIdentifiers.pkcs8ShroudedKeyBag.equals(bag.getBagId())) {
						EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(bag.getBagValue());
						privateKey = toPrivateKey(decrypt(epki.getEncryptionAlgorithm(),
								epki.getEncryptedData(), password));
						keyId = localKeyId(bag);
					} else if (privateKey == null && PKCSObjectIdentifiers.keyBag.equals(bag.getBagId())) {
						// A plain keyBag already holds a PrivateKeyInfo, so its encoding goes
						// straight to toPrivateKey.
						privateKey = toPrivateKey(bag.getBagValue().getEncoded());
						keyId = localKeyId(bag);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a wrong password, a parse error or an unsupported algorithm,
			// becomes one ServerKeyStoreException carrying the cause's text.
			throw new ServerKeyStoreException("读取PFX失败(口令错误或格式不对):" + e.toString());
		}
		// A key and at least one certificate are both required, which lets the getters index
		// chain[0].
		if (privateKey == null || certs.isEmpty())
			throw new ServerKeyStoreException("PFX中没有私钥或证书");
		// Skipped when the key has no localKeyId. If no certificate matches, the bag order stands.
		// For example, certs [CA, user] with user's id equal to keyId become [user, CA].
		for (int k = 0; keyId != null && k < certs.size(); k++)
			if (Arrays.equals(keyId, (byte[]) certIds.get(k))) {
				certs.add(0, certs.remove(k));
				break;
			}
		chain = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
	}

	/** 用PFX口令解密（PKCS#12 PBE 或 PBES2） */
	private static byte[] decrypt(AlgorithmIdentifier alg, byte[] data, char[] password) throws Exception {
		// For PBES2 the cipher and key factory name comes from params.toString(); for the other
		// schemes the OID itself serves as that name.
		String oid = alg.getObjectId().getId();
		AlgorithmParameters params = AlgorithmParameters.getInstance(oid);
		// Parameters are initialised from their DER encoding. The key spec holds only the
		// password, and the cipher receives the parameters at init.
		params.init(alg.getParameters().getDERObject().getEncoded());
		String name = PKCSObjectIdentifiers.id_PBES2.getId().equals(oid) ? params.toString() : oid;
		Cipher cipher = Cipher.getInstance(name);
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(name).generateSecret(
				new PBEKeySpec(password)), params);
		return cipher.doFinal(data);
	}

	private static PrivateKey toPrivateKey(byte[] pkcs8) throws Exception {
		// SM2 keys are recognised by id-ecPublicKey with SM2_CURVE_OID parameters and rebuilt from
		// the scalar alone. Any other key goes to the KeyFactory named by its algorithm OID, using
		// the full PKCS#8 bytes.
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(pkcs8));
		AlgorithmIdentifier alg = info.getAlgorithmId();
		if (X9ObjectIdentifiers.id_ecPublicKey.equals(alg.getObjectId())
				&& JCESM2PublicKey.SM2_CURVE_OID.equals(String.valueOf(alg.getParameters())))
			return new JCESM2PrivateKey(new ECPrivateKeyStructure((ASN1Sequence) info.getPrivateKey()).getKey());
		return KeyFactory.getInstance(alg.getObjectId().getId()).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	/**
	 * Returns the first value of the localKeyId attribute, or null when the bag has no attributes
	 * or none of that type.
	 */
	private static byte[] localKeyId(SafeBag bag) {
		ASN1Set attrs = bag.getBagAttributes();
		for (int i = 0; attrs != null && i < attrs.size(); i++) {
			Attribute a = Attribute.getInstance(attrs.getObjectAt(i));
			if (PKCSObjectIdentifiers.pkcs_9_at_localKeyId.equals(a.getAttrType()))
				return ((ASN1OctetString) a.getAttrValues().getObjectAt(0)).getOctets();
		}
		return null;
	}

	public X509Certificate[] getCertChain() throws ServerKeyStoreException {
		return chain;
	}

	public PrivateKey getPrivateKey() throws ServerKeyStoreException {
		return privateKey;
	}

	/**
	 * Reads the subject of chain[0], which is the certificate matched to the key when the ids
	 * allowed it.
	 */
	public String getCertDN() throws ServerKeyStoreException {
		return chain[0].getSubjectDN().getName();
	}

	public X509Certificate getSignCert() {
		return chain[0];
	}
}
