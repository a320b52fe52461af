/*
 * Carries out the Session operations through JCA/JCE engines looked up by the provider name from
 * PKIBaseConfig: digests, HMACs, signatures, symmetric and RSA encryption, key and key-pair
 * generation, PBE keys and random bytes. Each public operation reads the mechanism type string and
 * checks it against a fixed list of accepted names, throwing PKIException for any other name;
 * engine failures are wrapped in PKIException as well. Keys travel as JKey objects holding a type
 * label and encoded bytes, and Parser turns them into JCA keys before each use. Byte-array
 * encryption shares one private doCipher, which sends RSA moduli over 2048 bits to a Bouncy Castle
 * PKCS#1 path, while file encryption streams through a second doCipher overload. The class has no
 * fields, so calls share nothing but the configured provider name.
 */
package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.MainKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.TransKey;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;

/**
 * JCE硬件算法库
 */
public class JCEHardLib implements Session {

	public JCEHardLib() {
	}

	/**
	 * Reads the provider name from PKIBaseConfig on every call, so each operation uses whatever
	 * provider is configured at that moment.
	 */
	public String getProvider() {
		return PKIBaseConfig.getProviderName();
	}

	/**
	 * Hashes the whole array in one update; the mechanism name is passed unchanged to
	 * MessageDigest, so only the four listed spellings are accepted.
	 */
	public byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("MD2")) || (type.equals("MD5"))
				|| (type.equals("SHA1")) || (type.equals("SHA256"))) {

			try {
				// A fresh MessageDigest is created per call, so concurrent callers do not share
				// digest state.
				MessageDigest messageDigest = MessageDigest.getInstance(type,
						getProvider());
				messageDigest.update(data);
				return messageDigest.digest();
			} catch (Exception e) {
				throw new PKIException("850202", "文摘操作失败", e);
			}
		}
		throw new PKIException("850202", "文摘操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Computes an HMAC over data with a secret key built by Parser.convertSecretKey; the mechanism
	 * name goes straight to Mac.getInstance under the configured provider.
	 */
	public byte[] mac(Mechanism mechanism, JKey key, byte[] data)
			throws PKIException {
		String type = mechanism.getMechanismType();
		Mac mac = null;
		if ((type.equals("HMac-MD2")) || (type.equals("HMac-MD5"))
				|| (type.equals("HMac-SHA1"))) {
			try {
				mac = Mac.getInstance(mechanism.getMechanismType(),
						getProvider());
				mac.init(Parser.convertSecretKey(key));
				mac.update(data);
				byte[] rs = mac.doFinal();
				return rs;
			} catch (Exception e) {
				throw new PKIException("850203", "MAC操作失败", e);
			}
		}

		throw new PKIException("850203", "MAC操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Recomputes the MAC through mac() and compares it with the given value using
	 * Parser.isEqualArray; a PKIException from mac() is wrapped again under this method's own
	 * message.
	 */
	public boolean verifyMac(Mechanism mechanism, JKey key, byte[] data,
			byte[] mac) throws PKIException {

		String type = mechanism.getMechanismType();
		if ((type.equals("HMac-MD2")) || (type.equals("HMac-MD5"))
				|| (type.equals("HMac-SHA1"))) {
			try {
				byte[] temp = mac(mechanism, key, data);
				return Parser.isEqualArray(temp, mac);
			} catch (Exception e) {
				throw new PKIException("850204", "验证MAC操作失败", e);
			}
		}

		throw new PKIException("850204", "验证MAC操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Signs data with the private key from Parser.convertPrivateKey, using the provider-aware
	 * conversion; unlike the stream overload it accepts the SM2 names but not MD2 or DSA.
	 */
	public byte[] sign(Mechanism mechanism, JKey key, byte[] data)
			throws PKIException {

		String type = mechanism.getMechanismType();
		Signature sig = null;
		if ((type.equals("MD5withRSAEncryption"))
				|| (type.equals("SHA1withRSAEncryption"))
				|| (type.equals("SHA256withRSAEncryption"))
				|| (type.equals("SHA1withSM2"))
				|| (type.equals("SHA256withSM2"))
				|| (type.equals("SM3withSM2"))) {
			try {
				// SunPKCS11 names these algorithms "SHA1withRSA" etc.; BC knows both names
				sig = Signature.getInstance(type.replace("RSAEncryption", "RSA"), getProvider());
				sig.initSign(Parser.convertPrivateKey(key, getProvider()));
				sig.update(data);
				return sig.sign();
			} catch (Exception e) {
				throw new PKIException("850205", "签名操作失败", e);
			}
		}

		throw new PKIException("850205", "签名操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Mirrors sign(): same accepted names, same name rewrite, but the key is converted with
	 * Parser.convertPublicKey and the result is the verify outcome rather than an exception on
	 * mismatch.
	 */
	public boolean verifySign(Mechanism mechanism, JKey key, byte[] data,
			byte[] signData) throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("MD5withRSAEncryption"))
				|| (type.equals("SHA1withRSAEncryption"))
				|| (type.equals("SHA256withRSAEncryption"))
				|| (type.equals("SHA1withSM2"))
				|| (type.equals("SHA256withSM2"))
				|| (type.equals("SM3withSM2"))) {
			try {
				Signature sig = Signature.getInstance(
						mechanism.getMechanismType().replace("RSAEncryption", "RSA"), getProvider());
				sig.initVerify(Parser.convertPublicKey(key, getProvider()));
				sig.update(data);
				return sig.verify(signData);
			} catch (Exception e) {
				throw new PKIException("850206", "验证签名操作失败", e);
			}
		}

		throw new PKIException("850206", "验证签名操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Delegates to the byte-array doCipher with mod true, so Cipher mode 1 (ENCRYPT_MODE) is used,
	 * and wraps any failure, including a PKIException for missing parameters, in a new
	 * PKIException.
	 */
	public byte[] encrypt(Mechanism mechanism, JKey key, byte[] data)
			throws PKIException {
		try {
			return doCipher(mechanism, key, true, data);
		} catch (Exception e) {
			throw new PKIException("850200", "加密操作失败", e);
		}
	}

	/**
	 * Same as encrypt but with mod false, giving Cipher mode 2 (DECRYPT_MODE).
	 */
	public byte[] decrypt(Mechanism mechanism, JKey key, byte[] data)
			throws PKIException {
		try {
			return doCipher(mechanism, key, false, data);
		} catch (Exception e) {
			throw new PKIException("850201", "解密操作失败", e);
		}
	}

	/**
	 * Generates a symmetric key of keyBit bits; the JKey type is the algorithm name reported by
	 * the generated key, and its material is the key's encoded bytes.
	 */
	public JKey generateKey(Mechanism mechanism, int keyBit) throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("DES")) || (type.equals("SSF33"))
				|| (type.equals("DESede")) || (type.equals("RC2"))
				|| (type.equals("RC4")) || (type.equals("CAST5"))
				|| (type.equals("IDEA")) || (type.equals("AES"))) {
			KeyGenerator keyGen = null;
			try {
				keyGen = KeyGenerator.getInstance(mechanism.getMechanismType(),
						getProvider());
				keyGen.init(keyBit);
				SecretKey key = keyGen.generateKey();
				return new JKey(key.getAlgorithm(), key.getEncoded());
			} catch (Exception e) {
				throw new PKIException("850106", "产生对称密钥操作失败", e);
			}
		}

		throw new PKIException("850106", "产生对称密钥操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Generates an RSA, DSA or SM2 key pair. With no mechanism parameter the pair is exportable
	 * and sized by keyBit; a GenKeyAttribute parameter with IsExport false replaces keyBit with
	 * its key number.
	 */
	public JKeyPair generateKeyPair(Mechanism mechanism, int keyBit)
			throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("RSA")) || (type.equals("DSA")) || (type.equals("SM2"))) {
			boolean isExport = true;
			int numBit = 0;
			Object obj = mechanism.getParam();
			if (obj != null) {
				// This cast sits outside the try, so a parameter of another type raises
				// ClassCastException directly instead of a PKIException.
				GenKeyAttribute attribute = (GenKeyAttribute) obj;
				isExport = attribute.IsExport;
				if (!isExport) {
					numBit = attribute.getKeyNum();
				}
			}
			KeyPairGenerator kpg = null;
			JKeyPair jKeyPair = null;
			JKey publicKey = null;
			JKey privateKey = null;
			PublicKey pbKey = null;
			PrivateKey prKey = null;
			byte[] pub = null;
			byte[] pri = null;
			try {
				kpg = KeyPairGenerator.getInstance(type, getProvider());
				if (isExport)
					kpg.initialize(keyBit);
				else {
					// The key number is shifted into the upper 16 bits and passed as the size
					// argument; for example a key number of 3 gives 3 << 16 = 196608.
					kpg.initialize(numBit << 16);
				}
				KeyPair kp = kpg.generateKeyPair();

				pbKey = kp.getPublic();
				prKey = kp.getPrivate();

				pub = pbKey.getEncoded();
				pri = prKey.getEncoded();
				// The labels set here, such as "RSA_Public" and "RSA_Private", are the key types
				// that doCipher and doCipher_RSA_ext test when choosing how to convert a key.
				if (mechanism.getMechanismType().equals("RSA")) {
					publicKey = new JKey("RSA_Public", pub);
					privateKey = new JKey("RSA_Private", pri);
				} else if (mechanism.getMechanismType().equals("DSA")) {
					publicKey = new JKey("DSA_Public", pub);
					privateKey = new JKey("DSA_Private", pri);
				} else {
					publicKey = new JKey("SM2_Public", pub);
					privateKey = new JKey("SM2_Private", pri);
				}
				return new JKeyPair(publicKey, privateKey);
			} catch (Exception e) {
				throw new PKIException("850107", "产生非对称密钥对失败", e);
			}
		}

		throw new PKIException("850107", "产生非对称密钥对失败 本操作不支持此种机制类型 " + type);
	}

	public boolean destroyKeyPair(Mechanism mechanism) throws PKIException {
		throw new UnsupportedOperationException(
				"Method destroyKeyPair() not yet implemented.");
	}

	/**
	 * Builds a PBE key whose material is the password bytes and whose type is the mechanism name;
	 * no derivation happens here, since salt and iteration count are applied later in doCipher.
	 */
	public JKey generatePBEKey(Mechanism mechanism, char[] PBEPassword)
			throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("PBEWithMD5AndDES"))
				|| (type.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC"))
				|| (type.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC"))
				|| (type.equals("PBEWITHSHAAND40BITRC4"))
				|| (type.equals("PBEWITHSHAAND128BITRC4"))
				|| (type.equals("PBEWithMD5AndRC2"))
				|| (type.equals("PBEWithSHA1AndRC2"))
				|| (type.equals("PBEWithSHA1AndDES"))) {
			try {
				// String.getBytes() with no argument encodes the password in the platform default
				// charset, so the same password may yield different bytes on differently
				// configured machines.
				byte[] data = new String(PBEPassword).getBytes();
				if (type.equals("PBEWithMD5AndDES"))
					return new JKey("PBEWithMD5AndDES", data);
				if (type.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC"))
					return new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", data);
				if (type.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC"))
					return new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", data);
				if (type.equals("PBEWITHSHAAND40BITRC4"))
					return new JKey("PBEWITHSHAAND40BITRC4", data);
				if (type.equals("PBEWITHSHAAND128BITRC4")) {
					return new JKey("PBEWITHSHAAND128BITRC4", data);
				}
				if (type.equals("PBEWithMD5AndRC2"))
					return new JKey("PBEWithMD5AndRC2", data);
				if (type.equals("PBEWithSHA1AndRC2"))
					return new JKey("PBEWithSHA1AndRC2", data);
				// The guard above leaves only PBEWithSHA1AndDES to reach this line.
				return new JKey("PBEWithSHA1AndDES", data);
			} catch (Exception e) {
				throw new PKIException("850108", "产生PBE密钥失败", e);
			}
		}

		throw new PKIException("850108", "产生PBE密钥失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Fills len bytes from a new SecureRandom; len 0 gives an empty array, and a negative len
	 * throws NegativeArraySizeException rather than PKIException because no try surrounds it.
	 */
	public byte[] generateRandom(Mechanism mechanism, int len)
			throws PKIException {
		String type = mechanism.getMechanismType();
		if (mechanism.getMechanismType().equals("Random")) {
			SecureRandom sr = new SecureRandom();
			byte[] temp = new byte[len];
			sr.nextBytes(temp);
			return temp;
		}
		throw new PKIException("850109", "产生随机数失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Runs a single-shot Cipher.doFinal over data; mod true encrypts and false decrypts. Only
	 * "RSA/ECB/PKCS1PADDING", in any letter case, is checked for the large-modulus route.
	 */
	private byte[] doCipher(Mechanism mechanism, JKey key, boolean mod,
			byte[] data) throws Exception {
		String algorithm = mechanism.getMechanismType();
		// Stays -1 when the key label is neither RSA_Public nor RSA_Private, which keeps such keys
		// on the ordinary Cipher path below.
		int modengh = -1;
		if (algorithm.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
			if (key.getKeyType().equals("RSA_Public"))
				modengh = ((RSAPublicKey) Parser.convertPublicKey(key,
						getProvider())).getModulus().bitLength();
			else if (key.getKeyType().equals("RSA_Private"))
				modengh = ((RSAPrivateKey) Parser.convertPrivateKey(key,
						getProvider())).getModulus().bitLength();
			// A 4096-bit key goes to doCipher_RSA_ext, while a 2048-bit key stays on the JCE
			// Cipher path.
			if (modengh > 2048) {
				return doCipher_RSA_ext(mechanism, key, mod, data);
			}
		}
		Cipher cipher = Cipher.getInstance(algorithm, getProvider());

		// 1 and 2 are the values of Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
		int type = 0;
		if (mod)
			type = 1;
		else
			type = 2;
		// The PBE test comes before the CBC test, so a name such as
		// "PBEWITHSHAAND3-KEYTRIPLEDES-CBC" that contains both is initialised with salt and
		// iteration count, not with an IV.
		if (algorithm.indexOf("PBE") != -1) {
			// The mechanism parameter must be a PBEParam here and a CBCParam in the CBC branch;
			// another type raises ClassCastException, which the public callers wrap.
			PBEParam pbe = (PBEParam) mechanism.getParam();
			if (pbe != null) {
				PBEParameterSpec ps = new PBEParameterSpec(pbe.getSalt(), pbe
						.getIterations());

				cipher.init(type, Parser.convertKey(key, getProvider()), ps);
			} else {
				throw new PKIException("PBE参数为空");
			}
		} else if (algorithm.indexOf("CBC") != -1) {
			CBCParam cbc = (CBCParam) mechanism.getParam();
			if (cbc != null) {
				IvParameterSpec ivSpec = new IvParameterSpec(cbc.getIv());
				cipher
						.init(type, Parser.convertKey(key, getProvider()),
								ivSpec);
			} else {
				throw new PKIException("CBC参数为空");
			}
		} else {
			// Names without PBE or CBC, such as ECB modes or RSA, are initialised with the key
			// alone.
			cipher.init(type, Parser.convertKey(key, getProvider()));
		}
		return cipher.doFinal(data);
	}

	/**
	 * Applies RSA with PKCS#1 v1.5 padding to data as one block, as the mechanism PKCS1PADDING
	 * names. The third argument comes from doCipher's
	 * mod flag, so true means encrypt.
	 */
	private byte[] doCipher_RSA_ext(Mechanism mechanism, JKey key,
			boolean ispublic, byte[] data) throws Exception {
		// PKCS1Encoding over RSAEngine adds or strips PKCS#1 v1.5 padding around the raw RSA
		// operation.
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());

		CipherParameters param = null;

		// Any label other than RSA_Public is treated as a private key, which must convert to a CRT
		// private key so the CRT parameters can be read.
		if (key.getKeyType().equals("RSA_Public")) {
			JCERSAPublicKey pubkey = (JCERSAPublicKey) Parser
					.convertPublicKey(key);
			param = new RSAKeyParameters(false, pubkey.getModulus(),
					pubkey.getPublicExponent());
		} else {
			JCERSAPrivateCrtKey prikey = (JCERSAPrivateCrtKey) Parser
					.convertPrivateKey(key);
			param = new RSAPrivateCrtKeyParameters(prikey.getModulus(),
					prikey.getPublicExponent(), prikey.getPrivateExponent(),
					prikey.getPrimeP(), prikey.getPrimeQ(), prikey
							.getPrimeExponentP(),
					prikey.getPrimeExponentQ(), prikey.getCrtCoefficient());
		}

		cipher.init(ispublic, param);
		
		// processBlock handles exactly one block, so the input must fit within the padded key's
		// input block size; longer data is rejected by the engine rather than split.
		return cipher.processBlock(data, 0, data.length);
	}

	/**
	 * Streams the input through the digest in chunks of bufferLength bytes, so large inputs need
	 * not be held in memory.
	 */
	public byte[] digest(Mechanism mechanism, InputStream in, int bufferLength)
			throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("MD2")) || (type.equals("MD5"))
				|| (type.equals("SHA1")) || (type.equals("SHA256"))) {

			if (bufferLength <= 0) {
				// A zero or negative buffer length falls back to 1048576 bytes (1024 × 1024).
				bufferLength = 1048576;
			}
			try {
				MessageDigest messageDigest = MessageDigest.getInstance(type,
						getProvider());
				byte[] buffer = new byte[bufferLength];
				int len = 0;
				// The loop ends when read returns -1 at end of stream; only the len bytes actually
				// read are fed to the digest.
				while ((len = in.read(buffer)) > 0) {
					messageDigest.update(buffer, 0, len);
				}
				byte[] retVal = messageDigest.digest();
				// The stream is closed here once the digest has been computed.
				in.close();
				return retVal;
			} catch (Exception e) {
				throw new PKIException("850202", "文摘操作失败", e);
			}
		}
		throw new PKIException("850202", "文摘操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Stream form of mac() reading 1024-byte chunks; unlike the stream digest and signature
	 * methods it leaves the stream open for the caller to close.
	 */
	public byte[] mac(Mechanism mechanism, JKey key, InputStream in)
			throws PKIException {
		String type = mechanism.getMechanismType();
		Mac mac = null;
		if ((type.equals("HMac-MD2")) || (type.equals("HMac-MD5"))
				|| (type.equals("HMac-SHA1"))) {
			try {
				mac = Mac.getInstance(mechanism.getMechanismType(),
						getProvider());
				mac.init(Parser.convertSecretKey(key));
				int bufferLength = 1024;
				byte[] buffer = new byte[bufferLength];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					mac.update(buffer, 0, len);
				}
				byte[] rs = mac.doFinal();
				return rs;
			} catch (Exception e) {
				throw new PKIException("850203", "MAC操作失败", e);
			}
		}

		throw new PKIException("850203", "MAC操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Recomputes the MAC from the stream through the stream mac() and compares it with the given
	 * value.
	 */
	public boolean verifyMac(Mechanism mechanism, JKey key, InputStream in,
			byte[] mac) throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("HMac-MD2")) || (type.equals("HMac-MD5"))
				|| (type.equals("HMac-SHA1"))) {
			try {
				byte[] temp = mac(mechanism, key, in);
				return Parser.isEqualArray(temp, mac);
			} catch (Exception e) {
				throw new PKIException("850204", "验证MAC操作失败", e);
			}
		}
		throw new PKIException("850204", "验证MAC操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Stream signing accepts a different name list from the byte-array sign: MD2 and SHA1withDSA
	 * are allowed, the SM2 names are not, and the key is converted without the provider argument.
	 */
	public byte[] sign(Mechanism mechanism, JKey key, InputStream in)
			throws PKIException {

		String type = mechanism.getMechanismType();
		Signature sig = null;
		if ((type.equals("MD2withRSAEncryption"))
				|| (type.equals("MD5withRSAEncryption"))
				|| (type.equals("SHA1withRSAEncryption"))
				|| (type.equals("SHA256withRSAEncryption"))
				|| (type.equals("SHA1withDSA"))) {
			try {
				sig = Signature.getInstance(type.replace("RSAEncryption", "RSA"), getProvider());
				sig.initSign(Parser.convertPrivateKey(key));
				int bufferLength = 1024;
				byte[] buffer = new byte[bufferLength];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					sig.update(buffer, 0, len);
				}
				byte[] retVal = sig.sign();
				in.close();
				return retVal;
			} catch (Exception e) {
				throw new PKIException("850205", "签名操作失败", e);
			}
		}

		throw new PKIException("850205", "签名操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Reads the whole stream into the verifier, closes it, and only then checks signData against
	 * the accumulated data.
	 */
	public boolean verifySign(Mechanism mechanism, JKey key, InputStream in,
			byte[] signData) throws PKIException {
		String type = mechanism.getMechanismType();
		if ((type.equals("MD2withRSAEncryption"))
				|| (type.equals("MD5withRSAEncryption"))
				|| (type.equals("SHA1withRSAEncryption"))
				|| (type.equals("SHA256withRSAEncryption"))
				|| (type.equals("SHA1withDSA"))) {
			try {
				Signature sig = Signature.getInstance(
						mechanism.getMechanismType().replace("RSAEncryption", "RSA"), getProvider());
				sig.initVerify(Parser.convertPublicKey(key));
				int bufferLength = 1024;
				byte[] buffer = new byte[bufferLength];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					sig.update(buffer, 0, len);
				}
				in.close();
				return sig.verify(signData);
			} catch (Exception e) {
				throw new PKIException("850206", "验证签名操作失败", e);
			}
		}
		throw new PKIException("850206", "验证签名操作失败 本操作不支持此种机制类型 " + type);
	}

	/**
	 * Encrypts the file at srcPath into desPath through the streaming doCipher, wrapping any
	 * failure in PKIException.
	 */
	public void encrypt(Mechanism mechanism, JKey key, String srcPath,
			String desPath, int bufferLength) throws PKIException {
		try {
			doCipher(mechanism, key, true, srcPath, desPath, bufferLength);
		} catch (Exception e) {
			throw new PKIException("850200", "加密操作失败", e);
		}
	}

	/**
	 * Decrypts the file at srcPath into desPath; an existing desPath is overwritten by
	 * FileOutputStream.
	 */
	public void decrypt(Mechanism mechanism, JKey key, String srcPath,
			String desPath, int bufferLength) throws PKIException {
		try {
			doCipher(mechanism, key, false, srcPath, desPath, bufferLength);
		} catch (Exception e) {
			throw new PKIException("850201", "解密操作失败", e);
		}
	}

	/**
	 * Cipher setup matches the byte-array doCipher, with the PBE test before the CBC test, but
	 * there is no large-modulus RSA route and keys are converted without the provider argument.
	 */
	private void doCipher(Mechanism mechanism, JKey key, boolean mod,
			String srcPath, String desPath, int bufferLength) throws Exception {
		String algorithm = mechanism.getMechanismType();
		Cipher cipher = Cipher.getInstance(algorithm, getProvider());

		int type = 0;
		if (mod)
			type = 1;
		else
			type = 2;
		if (algorithm.indexOf("PBE") != -1) {
			PBEParam pbe = (PBEParam) mechanism.getParam();
			if (pbe != null) {
				PBEParameterSpec ps = new PBEParameterSpec(pbe.getSalt(), pbe
						.getIterations());

				cipher.init(type, Parser.convertKey(key), ps);
			} else {
				throw new PKIException("PBE参数为空");
			}
		} else if (algorithm.indexOf("CBC") != -1) {
			CBCParam cbc = (CBCParam) mechanism.getParam();
			if (cbc != null) {
				IvParameterSpec ivSpec = new IvParameterSpec(cbc.getIv());
				cipher.init(type, Parser.convertKey(key), ivSpec);
			} else {
				throw new PKIException("CBC参数为空");
			}
		} else {
			cipher.init(type, Parser.convertKey(key));
		}

		// The same bufferLength sizes the copy buffer and both buffered streams; zero or negative
		// becomes 1048576.
		if (bufferLength <= 0) {
			bufferLength = 1048576;
		}
		byte[] buffer = new byte[bufferLength];
		// Encryption wraps the output side so plaintext read from the file is encrypted on write;
		// decryption wraps the input side so the ciphertext is decrypted as it is read.
		if (mod) {
			FileOutputStream file_out = new FileOutputStream(desPath);
			CipherOutputStream cipher_out = new CipherOutputStream(file_out,
					cipher);
			BufferedOutputStream out = new BufferedOutputStream(cipher_out,
					bufferLength);

			FileInputStream file_in = new FileInputStream(srcPath);
			BufferedInputStream in = new BufferedInputStream(file_in,
					bufferLength);

			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			// Closing out first flushes the buffered bytes into CipherOutputStream, whose close
			// finishes the cipher and writes the final padded block; the file is complete only
			// after this call.
			out.close();
			in.close();
		} else {
			FileOutputStream file_out = new FileOutputStream(desPath);
			BufferedOutputStream out = new BufferedOutputStream(file_out,
					bufferLength);

			FileInputStream file_in = new FileInputStream(srcPath);
			CipherInputStream cipher_in = new CipherInputStream(file_in, cipher);
			BufferedInputStream in = new BufferedInputStream(cipher_in,
					bufferLength);

			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			// In the decrypt branch the final block is produced when CipherInputStream reaches end
			// of input, before the loop ends, so closing out here only flushes the remaining
			// buffered plaintext.
			out.close();
			in.close();
		}
	}

	public boolean createCertObject(byte[] label, byte[] password, byte[] cert)
			throws PKIException {
		throw new UnsupportedOperationException(
				"Method createCertObject() not yet implemented.");
	}

	public boolean destroyCertObject(byte[] label, byte[] password)
			throws PKIException {
		throw new UnsupportedOperationException(
				"Method destroyCertObject() not yet implemented.");
	}

	public byte[] getCertObject(byte[] label) throws PKIException {
		throw new UnsupportedOperationException(
				"Method getCertObject() not yet implemented.");
	}

	public JKey getKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException(
				"Method getKeyInfo() not yet implemented.");
	}

	public byte[] keyDiv(Mechanism mechanism, JKey key, JKey transKey,
			byte[] extendData) throws PKIException {
		throw new UnsupportedOperationException(
				"Method keyDiv() not yet implemented.");
	}

	public byte[] transKeyToLMKEnc(Mechanism mechanism, JKey key,
			byte[] extendData) throws PKIException {
		throw new UnsupportedOperationException(
				"Method transKeyToLMKEnc() not yet implemented.");
	}

	public byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey key,
			byte[] extendData) throws PKIException {
		throw new UnsupportedOperationException(
				"Method lmkTotransKeyEnc() not yet implemented.");
	}

	/**
	 * The expBit argument is not used; the call is the same as generateKeyPair(mechanism, keyBit).
	 */
	public JKeyPair generateKeyPair(Mechanism mechanism, int keyBit,
			int expBit) throws PKIException {
		return generateKeyPair(mechanism, keyBit);
	}

	public MainKey getMainKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException(
				"Method getMainKeyInfo() not yet implemented.");
	}

	public TransKey getTransKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException(
				"Method getTransKeyInfo() not yet implemented.");
	}
}
