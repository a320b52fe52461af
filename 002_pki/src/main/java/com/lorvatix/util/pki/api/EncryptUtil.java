/*
 * Encrypts and decrypts byte arrays and files in two ways: with a caller-supplied JKey through a
 * Session, or with a key derived from a password using the JCE Cipher API and the Bouncy Castle
 * provider. The key-based methods check the algorithm name, wrap CBC names with a fixed IV in a
 * CBCParam, and hand the work to the Session. The password-based methods route through
 * pbeCipherMessage or pbeCipherFile, which hash the password into a DES key. Byte-array results
 * are Base64 encoded, and byte-array inputs to decryption must be Base64. File results are raw
 * cipher bytes.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptUtil {
	/**
	 * 设备直接加解密，文件加解密的算法：RC4
	 */
	public static final String RC4 = "RC4";
	
	/**
	 * 设备直接加解密，文件加解密的算法：DES/ECB/PKCS7Padding
	 */
	public static final String DES_ECB = "DES/ECB/PKCS7Padding";
	
	/**
	 * 设备直接加解密，文件加解密的算法：DES/CBC/PKCS7Padding
	 */
	public static final String DES_CBC = "DES/CBC/PKCS7Padding";
	
	/**
	 * 设备直接加解密，文件加解密的算法：DESede/ECB/PKCS7Padding
	 */
	public static final String DES3_ECB = "DESede/ECB/PKCS7Padding";
	
	/**
	 * 设备直接加解密，文件加解密的算法：DESede/CBC/PKCS7Padding
	 */
	public static final String DES3_CBC = "DESede/CBC/PKCS7Padding";

	
	/**
	 * 基于口令加解密的算法: PBEWithMD5AndDES
	 */
	public static final String PBE_MD5_DES = "PBEWithMD5AndDES";

	/**
	 * 基于口令加解密的算法:PBEWithSHA1AndDES
	 */
	public static final String PBE_SHA1_DES = "PBEWithSHA1AndDES";

	/**
	 * 基于口令加解密的算法:PBEWITHSHAAND128BITRC4
	 */
	public static final String PBE_SHA1_RC4 = "PBEWITHSHAAND128BITRC4";

	/**
	 * 基于口令加解密的算法:PBEWITHSHAAND3-KEYTRIPLEDES-CBC
	 */
	public static final String PBE_SHA1_3DES = "PBEWITHSHAAND3-KEYTRIPLEDES-CBC";

	/**
	 * DES/3DES CBC向量（IV） 8byte
	 */
	public static final byte[] IV_8 = { 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39 };

	/**
	 * AES CBC向量（IV）16byte
	 */
	public static final byte[] IV_16 = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05,
			0x06, 0x07, 0x08 };

	/**
	 * 使用密钥对数据进行加密
	 * 
	 * @param algId    算法标识
	 * @param key      加密密钥
	 * @param data     待加密的数据（byte[]型明文）
	 * @param session  会话
	 * @return encData - base64后的密文
	 * @throws PKIException
	 */
	public static byte[] encryptByKey(String algId, JKey key, byte[] data, Session session) throws PKIException {

		// Exact string comparison against the five device constants, so any other name, including
		// the PBE constants, is rejected before a Mechanism is built; a null algId throws
		// NullPointerException here.
		if (!(algId.equals(EncryptUtil.RC4) || algId.equals(EncryptUtil.DES_ECB) || algId.equals(EncryptUtil.DES_CBC)
				|| algId.equals(EncryptUtil.DES3_ECB) || algId.equals(EncryptUtil.DES3_CBC))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}

		byte[] enData = null;
		Mechanism mechFactory = null;

		// A CBC name such as DES/CBC/PKCS7Padding has "CBC" at index 4, so it gets a CBCParam
		// holding IV_8. RC4 and the ECB names return -1 and get a Mechanism without parameters.
		if (algId.indexOf("CBC") > 0 && algId.indexOf("AES") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_16);
			mechFactory = new Mechanism(algId, param);
		} else if (algId.indexOf("CBC") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_8);
			mechFactory = new Mechanism(algId, param);
		} else {
			mechFactory = new Mechanism(algId);
		}
		// The Session does the actual cipher work. The result is Base64 encoded, so decryptByKey
		// must be given this encoded form, not raw cipher bytes.
		enData = session.encrypt(mechFactory, key, data);
		return Base64.encode(enData);
	}

	/**
	 * 使用密钥对文件数据进行加密
	 * 
	 * @param algId    算法标识
	 * @param key      加密密钥
	 * @param inFile   待加密文件，绝对路径
	 * @param outFile  输出文件，绝对路径
	 * @param blocklen  设置读取明文文件时buffer大小，最大读取不超过该值，单位:字节（byte）
	 * @param session  会话
	 * @throws PKIException
	 */
	public static void encryptFileByKey(String algId, JKey key, String inFile, String outFile, int blocklen,
			Session session) throws PKIException {

		// Uses the same algorithm whitelist and IV choice as encryptByKey, so a file and a byte
		// array encrypted with the same key and name get identical cipher settings.
		if (!(algId.equals(EncryptUtil.RC4) || algId.equals(EncryptUtil.DES_ECB) || algId.equals(EncryptUtil.DES_CBC)
				|| algId.equals(EncryptUtil.DES3_ECB) || algId.equals(EncryptUtil.DES3_CBC))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
		
		Mechanism mechFactory = null;

		if (algId.indexOf("CBC") > 0 && algId.indexOf("AES") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_16);
			mechFactory = new Mechanism(algId, param);
		} else if (algId.indexOf("CBC") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_8);
			mechFactory = new Mechanism(algId, param);
		} else {
			mechFactory = new Mechanism(algId);
		}
		// The Session writes outFile directly with no Base64 step, so only decryptFileByKey can
		// read the result back.
		session.encrypt(mechFactory, key, inFile, outFile, blocklen);
	}

	/**
	 * 使用密钥对数据进行解密
	 * 
	 * @param alg      算法标识
	 * @param key      解密密钥
	 * @param enData   base64后的密文
	 * @param session  会话
	 * @return byte[]型明文
	 * @throws PKIException
	 */
	public static byte[] decryptByKey(String alg, JKey key, byte[] enData, Session session) throws PKIException {
		// Decryption only works because the same fixed IV_8 is rebuilt here for CBC names;
		// encryption stores no IV alongside the data.
		if (!(alg.equals(EncryptUtil.RC4) || alg.equals(EncryptUtil.DES_ECB) || alg.equals(EncryptUtil.DES_CBC)
				|| alg.equals(EncryptUtil.DES3_ECB) || alg.equals(EncryptUtil.DES3_CBC))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}

		byte[] plaintext = null;
		Mechanism mechFactory = null;
		
		if (alg.indexOf("CBC") > 0 && alg.indexOf("AES") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_16);
			mechFactory = new Mechanism(alg, param);
		} else if (alg.indexOf("CBC") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_8);
			mechFactory = new Mechanism(alg, param);
		} else {
			mechFactory = new Mechanism(alg);
		}
		// Reverses the Base64 step of encryptByKey; the raw cipher bytes go to the Session.
		byte[] srcData = Base64.decode(enData);
		plaintext = session.decrypt(mechFactory, key, srcData);
		return plaintext;
	}

	/**
	 * 使用密钥对文件数据进行解密
	 * 
	 * @param alg      算法标识
	 * @param key      解密密钥
	 * @param inFile   待解密文件，绝对路径
	 * @param outFile  输出文件，绝对路径
	 * @param blocklen  设置读取密文文件时buffer大小，最大读取不超过该值，单位:字节（byte）
	 * @param session  会话
	 * @throws PKIException
	 */
	public static void decryptFileByKey(String alg, JKey key, String inFile, String outFile, int blocklen,
			Session session) throws PKIException {

		if (!(alg.equals(EncryptUtil.RC4) || alg.equals(EncryptUtil.DES_ECB) || alg.equals(EncryptUtil.DES_CBC)
				|| alg.equals(EncryptUtil.DES3_ECB) || alg.equals(EncryptUtil.DES3_CBC))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}

		Mechanism mechFactory = null;

		if (alg.indexOf("CBC") > 0 && alg.indexOf("AES") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_16);
			mechFactory = new Mechanism(alg, param);
		} else if (alg.indexOf("CBC") > 0) {
			CBCParam param = new CBCParam();
			param.setIv(EncryptUtil.IV_8);
			mechFactory = new Mechanism(alg, param);
		} else {
			mechFactory = new Mechanism(alg);
		}
		session.decrypt(mechFactory, key, inFile, outFile, blocklen);
	}

	/**
	 * 使用PBE口令方式生成密钥，并对数据进行加密
	 * 
	 * @param alg       算法标识
	 * @param password  口令值
	 * @param plainText 待加密数据
	 * @param session 会话对象
	 * @return base64后的密文
	 * @throws PKIException
	 */
	public static byte[] encryptByPWD(String alg, String password, byte[] plainText, Session session) throws PKIException {

		return Base64.encode(pbeCipherMessage(alg, password, true, plainText));
	}

	/**
	 * 使用PBE口令方式生成密钥，并对文件数据进行加密
	 * 
	 * @param alg       算法标识
	 * @param password  口令值
	 * @param inFile    待加密文件，绝对路径
	 * @param outFile   输出文件，绝对路径
	 * @param blocklen  设置读取明文文件时buffer大小，最大读取不超过该值，单位:字节（byte）
	 * @param session 会话对象
	 * @throws PKIException
	 */
	public static void encryptFileByPWD(String alg, String password, String inFile, String outFile, int blocklen, Session session)
			throws PKIException {

		pbeCipherFile(alg, password, true, inFile, outFile, blocklen);
	}

	/**
	 * 使用PBE口令方式生成密钥，并对数据进行解密
	 * 
	 * @param alg       算法标识
	 * @param password  口令值
	 * @param enData 待解密数据
	 * @param session 会话对象
	 * @return byte[]型的明文
	 * @throws PKIException
	 */
	public static byte[] decryptByPWD(String alg, String password, byte[] enData, Session session) throws PKIException {

		// The Base64 decoding comes before the cipher call because encryptByPWD encoded its output
		// after encrypting.
		return pbeCipherMessage(alg, password, false, Base64.decode(enData));
	}

	/**
	 * 使用PBE口令方式生成密钥，并对文件数据进行解密
	 * 
	 * @param alg       算法标识
	 * @param password  口令值
	 * @param inFile    待解密文件，绝对路径
	 * @param outFile   输出文件，绝对路径
	 * @param blocklen  设置读取密文文件时buffer大小，最大读取不超过该值，单位:字节（byte）
	 * @param session 会话对象
	 * @throws PKIException
	 */
	public static void decryptFileByPWD(String alg, String password, String inFile, String outFile, int blocklen, Session session)
			throws PKIException {

		// The file arguments are passed swapped on purpose. In decrypt mode pbeCipherFile writes
		// to its inFile parameter and reads from its outFile parameter, so the two swaps cancel:
		// the caller's inFile is read and the caller's outFile is written.
		pbeCipherFile(alg, password, false, outFile, inFile, blocklen);
	}

	private static byte[] pbeCipherMessage(String alg, String password, boolean mode, byte[] message) throws PKIException {
		// Only PBE_MD5_DES and PBE_SHA1_DES pass. PBE_SHA1_RC4, PBE_SHA1_3DES and the device
		// algorithms raise the unsupported-algorithm PKIException.
		if (!(alg.equals(EncryptUtil.PBE_MD5_DES) || alg.equals(EncryptUtil.PBE_SHA1_DES))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}

		try {
			// The key is the SHA-1 hash of the password bytes in the platform default charset.
			// That gives 20 bytes, of which DESKeySpec uses the first 8. There is no salt or
			// iteration count, and both accepted names derive the same key, so one password always
			// yields one key.
			final MessageDigest digest = MessageDigest.getInstance("SHA1");

			digest.update(password.getBytes());

			Cipher cipher = null;
			SecretKey key = null;
			KeySpec pbeKeySpec = null;
			SecretKeyFactory keyFactory = null;
			IvParameterSpec ivSpec = null;

			if (alg.equals(EncryptUtil.PBE_MD5_DES) || alg.equals(EncryptUtil.PBE_SHA1_DES)) {
				pbeKeySpec = new DESKeySpec(digest.digest());
				keyFactory = SecretKeyFactory.getInstance("DES");
				// Passing "BC" requires the Bouncy Castle provider to be registered, or a
				// NoSuchProviderException results. For DES's 8-byte block, PKCS5 padding matches
				// the PKCS7 padding named by the device constants.
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", "BC");
			} else {
				pbeKeySpec = new DESedeKeySpec(digest.digest());
				keyFactory = SecretKeyFactory.getInstance("DESede");
				cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", "BC");
			}

			key = keyFactory.generateSecret(pbeKeySpec);
			// The same fixed IV_8 is used for both modes, which lets decryption rebuild the cipher
			// from the password alone.
			ivSpec = new IvParameterSpec(IV_8);

			// 初始化Cipher对象
			if (mode) {
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			}
			// The whole message is processed in one call. Decrypting with a different password
			// usually fails padding checks with a BadPaddingException, which becomes the
			// PKIException below.
			byte[] cipherText = cipher.doFinal(message);

			return cipherText;
		} catch (GeneralSecurityException ex) {			
			throw new PKIException("850936", "使用口令加解密安全参数错误", ex);		   

		}
	}

	private static void pbeCipherFile(String alg, String password, boolean mode, String inFile, String outFile, int blocklen)
			throws PKIException {
		if (!(alg.equals(EncryptUtil.PBE_MD5_DES) || alg.equals(EncryptUtil.PBE_SHA1_DES))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}

		try {
			// Key derivation and cipher setup repeat pbeCipherMessage exactly, so a file's
			// contents and the same bytes given as a message encrypt identically.
			final MessageDigest digest = MessageDigest.getInstance("SHA1");

			digest.update(password.getBytes());

			Cipher cipher = null;
			SecretKey key = null;
			KeySpec pbeKeySpec = null;
			SecretKeyFactory keyFactory = null;
			IvParameterSpec ivSpec = null;

			if (alg.equals(EncryptUtil.PBE_MD5_DES) || alg.equals(EncryptUtil.PBE_SHA1_DES)) {
				pbeKeySpec = new DESKeySpec(digest.digest());
				keyFactory = SecretKeyFactory.getInstance("DES");
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", "BC");
			} else {
				pbeKeySpec = new DESedeKeySpec(digest.digest());
				keyFactory = SecretKeyFactory.getInstance("DESede");
				cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", "BC");
			}

			key = keyFactory.generateSecret(pbeKeySpec);
			ivSpec = new IvParameterSpec(IV_8);

			// 初始化Cipher对象
			if (mode) {
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			}

			// blocklen sizes this buffer and both buffered streams. It must be positive: zero
			// makes BufferedOutputStream throw IllegalArgumentException, and a negative value
			// throws NegativeArraySizeException. Neither is wrapped in PKIException.
			byte[] buffer = new byte[blocklen];

			FileOutputStream out = null;

			FileInputStream fin = null;
			BufferedInputStream in = null;
			CipherInputStream cin = null;

			if (mode) {
				// Opening the FileOutputStream creates or truncates outFile before any input is
				// read.
				out = new FileOutputStream(outFile);
				BufferedOutputStream bufferout = new BufferedOutputStream(out, blocklen);

				fin = new FileInputStream(inFile);
				// Encryption happens as bytes are pulled through the CipherInputStream. The final
				// padded block is emitted once the underlying file reaches its end.
				cin = new CipherInputStream(fin, cipher);
				in = new BufferedInputStream(cin, blocklen);

				int count = 0;
				// BufferedInputStream.read returns -1 at end of stream, which ends the loop.
				while ((count = in.read(buffer)) > 0) {
					bufferout.write(buffer, 0, count);
				}
				
				// Closing bufferout flushes its last buffered bytes to disk. Closing in also
				// closes the cipher and file streams beneath it.
				bufferout.close();
				in.close();
			} else {
				// In decrypt mode the roles are reversed: the inFile parameter is the destination
				// and outFile is the source. This matches the swapped arguments from
				// decryptFileByPWD.
				out = new FileOutputStream(inFile);
				BufferedOutputStream bufferout = new BufferedOutputStream(out, blocklen);

				fin = new FileInputStream(outFile);
				cin = new CipherInputStream(fin, cipher);
				in = new BufferedInputStream(cin, blocklen);

				int count = 0;
				while ((count = in.read(buffer)) > 0) {
					bufferout.write(buffer, 0, count);
				}
				
				bufferout.close();
				in.close();
			}
		} catch (IOException e) {
			// Covers file open, read and write failures. Cipher and key errors go to the separate
			// code below.
			throw new PKIException("850937", "使用口令加解密文件操作失败", e);
		} catch (GeneralSecurityException e) {
			throw new PKIException("850936", "使用口令加解密安全参数错误", e);
		}
	}

	public static void main(String[] args) {
		try {
			// A demonstration: it initializes JCrypto and opens a Session, although the password
			// methods do not use the Session.
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB", null);
			 
			Session session = jcrypto.openSession("JSOFT_LIB");
			
			// "hello" is 5 bytes and pads to one 8-byte DES block. Base64 turns those 8 bytes into
			// 12 printable characters.
			byte[] encData = EncryptUtil.encryptByPWD(EncryptUtil.PBE_SHA1_DES, "11111111", "hello".getBytes(), session);
			System.out.println(new String(encData));

			// Decrypts the printed Base64 bytes back to the original 5 bytes.
			byte[] deData = EncryptUtil.decryptByPWD(EncryptUtil.PBE_SHA1_DES, "11111111", encData, session);
			System.out.println(new String(deData));

			// Streams a file through the cipher with a 1 MiB buffer. The .enc output is raw cipher
			// bytes, not Base64.
			EncryptUtil.encryptFileByPWD(EncryptUtil.PBE_SHA1_DES, "11111111", "F:\\test\\测试100M.doc", "F:\\test\\测试100M.doc.enc", 1024*1024,
					session);

		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
}
