/*
 * Provides a software implementation of Session on top of the JCA/JCE engines of the Bouncy Castle
 * provider, covering digest, HMAC, signature, symmetric and RSA encryption, key generation and
 * random bytes. Most public operations first match the mechanism type against a fixed list, then
 * create a fresh engine with PROVIDER and wrap any failure in a PKIException whose code is the
 * same one the type check uses. Each operation has a byte-array form and a stream or file form.
 * Encrypt and decrypt go through a private doCipher, which chooses PBE, IV or no parameters from
 * the Mechanism and sends large RSA keys to a lightweight engine. The class keeps no state between
 * calls apart from the provider name.
 */
package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.MainKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.TransKey;
import com.lorvatix.util.pki.cipher.param.CBCParam;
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

public class JSoftLib implements Session {
    /**
     * "BC" is the Bouncy Castle provider name; it must be registered with the JCA, otherwise every
     * getInstance call throws and the catch blocks report it as the operation's PKIException.
     */
    public static final String PROVIDER = "BC";
    public JSoftLib() {
    }

    /**
     * Listed names are passed unchanged to MessageDigest.getInstance, so each must be a name the
     * provider accepts. An unlisted type fails before any provider lookup, with the same code
     * 850202 that provider errors get below.
     */
    public byte[] digest(Mechanism mechanism, byte[] sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD2") && !mType.equals("MD5") && !mType.equals("SHA1") && !mType.equals("SHA256") && !mType.equals("SHA512"))
            throw new PKIException("850202", "文摘操作失败 本操作不支持此种机制类型 " + mType);
        try {
            MessageDigest m = MessageDigest.getInstance(mType, PROVIDER);
            m.update(sourceData);
            byte[] digest = m.digest();
            return digest;
        } catch (Exception ex) {
            throw new PKIException("850202", "文摘操作失败", ex);
        }
    }

    /**
     * The JKey is turned into a JCA secret key by Parser.convertSecretKey, and the whole array
     * goes into a single update. The output length is the hash size, for example 20 bytes for
     * HMac-SHA1.
     */
    public byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("HMac-MD2") && !mType.equals("HMac-MD5") && !mType.equals("HMac-SHA1")) {
            throw new PKIException("850203", "MAC操作失败 本操作不支持此种机制类型 " + mType);
        }
        byte[] macData = null;
        try {
            Mac mac = Mac.getInstance(mechanism.getMechanismType(), PROVIDER);
            mac.init(Parser.convertSecretKey(key));
            mac.update(sourceData);
            macData = mac.doFinal();
            return macData;
        } catch (Exception ex) {
            throw new PKIException("850203", "MAC操作失败", ex);
        }
    }

    /**
     * The type check repeats the one in mac, so an unsupported type is reported as 850204 rather
     * than 850203. Any PKIException from mac, including a key conversion error, is wrapped again
     * under 850204 with the inner one as its cause.
     */
    public boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("HMac-MD2") && !mType.equals("HMac-MD5") && !mType.equals("HMac-SHA1")) {
            throw new PKIException("850204", "验证MAC操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            byte[] tmp = mac(mechanism, key, sourceData);
            return (Parser.isEqualArray(tmp, macData));
        } catch (Exception ex) {
            throw new PKIException("850204", "验证MAC操作失败", ex);
        }
    }

    /**
     * The private key comes from Parser.convertPrivateKey. initSign rejects a key that does not
     * fit the mechanism, such as a DSA key with an RSA mechanism, and that error becomes 850205.
     */
    public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD2withRSAEncryption") && !mType.equals("MD5withRSAEncryption") &&
                !mType.equals("SHA1withRSAEncryption") && !mType.equals("SHA256withRSAEncryption") && !mType.equals("SHA512withRSAEncryption") &&
                !mType.equals("SHA1withDSA")) {
            throw new PKIException("850205", "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        byte[] signData = null;
        try {
            Signature signature = Signature.getInstance(mType, PROVIDER);
            signature.initSign(Parser.convertPrivateKey(prvKey));
            signature.update(sourceData);
            signData = signature.sign();
            return signData;
        } catch (Exception ex) {
            throw new PKIException("850205", "签名操作失败", ex);
        }
    }

    /**
     * A signature that simply does not match normally gives false. Setup problems such as an
     * unusable public key are thrown as 850206.
     */
    public boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] sourceData, byte[] signData) throws
            PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD2withRSAEncryption") && !mType.equals("MD5withRSAEncryption") &&
                !mType.equals("SHA1withRSAEncryption") && !mType.equals("SHA256withRSAEncryption") && !mType.equals("SHA512withRSAEncryption") &&
                !mType.equals("SHA1withDSA")) {
            throw new PKIException("850206", "验证签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            Signature signature = Signature.getInstance(mechanism.getMechanismType(), PROVIDER);
            signature.initVerify(Parser.convertPublicKey(pubKey));
            signature.update(sourceData);
            return signature.verify(signData);
        } catch (Exception ex) {
            throw new PKIException("850206", "验证签名操作失败", ex);
        }
    }

    /**
     * No mechanism list is checked here, so doCipher accepts any transformation the provider
     * knows. Every failure, including a missing PBE or CBC parameter, reaches the caller as 850200
     * with the cause attached.
     */
    public byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData) throws PKIException {
        try {
            return doCipher(mechanism, enKey, true, sourceData);
        } catch (Exception ex) {
            throw new PKIException("850200", "加密操作失败", ex);
        }
    }

    /**
     * A wrong key or a bad padding in the ciphertext surfaces here as 850201, with the provider
     * exception as its cause.
     */
    public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData) throws PKIException {
        try {
            return doCipher(mechanism, deKey, false, encryptedData);
        } catch (Exception ex) {
            throw new PKIException("850201", "解密操作失败", ex);
        }
    }

    /**
     * keyLength goes to KeyGenerator.init as a bit size, so it must be a size the algorithm
     * allows; AES with 128, for example, gives a 16-byte encoded key. The JKey carries the
     * algorithm name the generated key reports, together with its raw bytes.
     */
    public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("DES") && !mType.equals("DESede") && !mType.equals("RC2") &&
                !mType.equals("RC4") && !mType.equals("CAST5") && !mType.equals("IDEA") && !mType.equals("AES"))
            throw new PKIException("850200", "产生对称密钥操作失败 本操作不支持此种机制类型 " + mType);
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(mechanism.getMechanismType(), PROVIDER);
            keyGen.init(keyLength);
            SecretKey key = keyGen.generateKey();

            return new JKey(key.getAlgorithm(), key.getEncoded());
        } catch (Exception ex) {
            throw new PKIException("850200", "产生对称密钥操作失败", ex);
        }
    }

    /**
     * The type labels set here are the ones doCipher tests ("RSA_Public", "RSA_Private") when it
     * decides how to run RSA, so renaming them changes that routing. getEncoded gives the X.509
     * form for the public key and the PKCS#8 form for the private key.
     */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("RSA") && !mType.equals("DSA") && !mType.equals("SM2"))
            throw new PKIException("850201", "产生非对称密钥对失败 本操作不支持此种机制类型 " + mType);
        KeyPair keyPair = null;
        PublicKey pubKey = null;
        PrivateKey prvKey = null;
        JKey jPubKey = null;
        JKey jPrvKey = null;
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(mType, PROVIDER);
            // keyLength is the key size in bits. RSA with 2048 gives a 2048-bit modulus, which
            // doCipher keeps on the JCE path, while 4096 is sent to doCipher_RSA_ext.
            keyPairGen.initialize(keyLength, new SecureRandom());
            keyPair = keyPairGen.generateKeyPair();
            pubKey = keyPair.getPublic();
            prvKey = keyPair.getPrivate();
            byte[] pubKeyEncoded = pubKey.getEncoded();
            byte[] prvKeyEncoded = prvKey.getEncoded();
            if (mechanism.getMechanismType().equals("RSA")) {
                jPubKey = new JKey("RSA_Public", pubKeyEncoded);
                jPrvKey = new JKey("RSA_Private", prvKeyEncoded);
            } else if (mechanism.getMechanismType().equals("DSA")) {
                jPubKey = new JKey("DSA_Public", pubKeyEncoded);
                jPrvKey = new JKey("DSA_Private", prvKeyEncoded);
            } else {
                jPubKey = new JKey("ECDES_Public", pubKeyEncoded);
                jPrvKey = new JKey("ECDES_Private", prvKeyEncoded);
            }
            return new JKeyPair(jPubKey, jPrvKey);
        } catch (Exception ex) {
            throw new PKIException("850201", "产生非对称密钥对失败", ex);
        }
    }

    public boolean destroyKeyPair(Mechanism mechanism) throws PKIException {
        throw new UnsupportedOperationException("Method destroyKeyPair() not yet implemented in JSOFT_LIB.");
    }
    /**
     * No key derivation happens here: the JKey holds the password bytes, labelled with the
     * mechanism name. The salt and iteration count come into play only when doCipher initialises a
     * cipher with the mechanism's PBEParam.
     */
    public JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("PBEWithMD5AndDES") && !mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") && !mType.equals(
                "PBEWITHSHAAND3-KEYTRIPLEDES-CBC") && !mType.equals(
                "PBEWITHSHAAND40BITRC4") && !mType.equals(
                "PBEWITHSHAAND128BITRC4") && !mType.equals("PBEWithMD5AndRC2") && !mType.equals(
                "PBEWithSHA1AndRC2") && !mType.equals("PBEWithSHA1AndDES"))
            throw new PKIException("850202", "产生PBE密钥失败 本操作不支持此种机制类型 " + mType);
        try {
            String temp = new String(password);
            // getBytes uses the platform default charset, so a non-ASCII password gives the same
            // key bytes only on machines with the same default.
            byte[] keyData = temp.getBytes();
            // Each branch labels the key with mType itself.
            if (mType.equals("PBEWithMD5AndDES"))
                return new JKey("PBEWithMD5AndDES", keyData);
            if (mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC"))
                return new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", keyData);
            if (mType.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC"))
                return new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", keyData);
            if (mType.equals("PBEWITHSHAAND40BITRC4"))
                return new JKey("PBEWITHSHAAND40BITRC4", keyData);
            if (mType.equals("PBEWITHSHAAND128BITRC4"))
                return new JKey("PBEWITHSHAAND128BITRC4", keyData);
            if (mType.equals("PBEWithMD5AndRC2"))
                return new JKey("PBEWithMD5AndRC2", keyData);
            if (mType.equals("PBEWithSHA1AndRC2"))
                return new JKey("PBEWithSHA1AndRC2", keyData);

            // Given the list above, only PBEWithSHA1AndDES reaches this line.
            return new JKey("PBEWithSHA1AndDES", keyData);
        } catch (Exception ex) {
            throw new PKIException("850202", "产生PBE密钥失败", ex);
        }
    }

    /**
     * A length of 0 returns an empty array. A negative length throws NegativeArraySizeException
     * without wrapping, because no try surrounds the allocation.
     */
    public byte[] generateRandom(Mechanism mechanism, int length) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mechanism.getMechanismType().equals("Random"))
            throw new PKIException("850203", "产生随机数失败 本操作不支持此种机制类型 " + mType);
        SecureRandom sRandom = new SecureRandom();
        byte[] data = new byte[length];
        sRandom.nextBytes(data);

        return data;
    }

    private byte[] doCipher(Mechanism mechanism, JKey jkey, boolean isEncrypt, byte[] data) throws Exception {
        String mType = mechanism.getMechanismType();
        int rsaKeyLen = -1;
        // The match ignores case. For a key type other than RSA_Public or RSA_Private, rsaKeyLen
        // stays -1 and the JCE path below is used.
        if(mType.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")){
            if(jkey.getKeyType().equals("RSA_Public")){
                RSAPublicKey pubKey = (RSAPublicKey) Parser.convertPublicKey(jkey);
                // This is the modulus bit length, for example 2048 for a key made by
                // generateKeyPair with RSA and 2048. Exactly 2048 stays on the JCE path because
                // the test below is strictly greater.
                rsaKeyLen = pubKey.getModulus().bitLength();
            }else if(jkey.getKeyType().equals("RSA_Private")){
                RSAPrivateKey prvKey = (RSAPrivateKey)Parser.convertPrivateKey(jkey);
                rsaKeyLen = prvKey.getModulus().bitLength();
            }
            // keys longer than 2048 bits are handled by the lightweight RSA engine with PKCS#1 encoding
            if(rsaKeyLen > 2048){
                return doCipher_RSA_ext(mechanism, jkey, isEncrypt, data);
            }
        }
        // mType is used as the full transformation string, for example a PBE name or an
        // "algorithm/mode/padding" triple.
        Cipher cipher = Cipher.getInstance(mType, PROVIDER);
        int cipherMode = 0;

        if (isEncrypt) {
            // ENCRYPT_MODE and DECRYPT_MODE are static constants, here read through the instance.
            cipherMode = cipher.ENCRYPT_MODE;
        } else {
            cipherMode = cipher.DECRYPT_MODE;
        }

        // PBE is tested before CBC because names such as PBEWITHSHAAND3-KEYTRIPLEDES-CBC contain
        // both. Tested in this order, such a name gets a salt and iteration count instead of an
        // IV. The mechanism's param must be a PBEParam, otherwise the cast throws and the caller
        // wraps the error.
        if (mType.indexOf("PBE") != -1) {
            PBEParam pbeParam = (PBEParam) mechanism.getParam();
            if (pbeParam == null)
                throw new PKIException("PBE参数为空");
            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(),
                    pbeParam.getIterations());
            cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
        } else if (mType.indexOf("CBC") != -1) {
            CBCParam cbcParam = (CBCParam) mechanism.getParam();
            if (cbcParam == null)
                throw new PKIException("CBC参数为空");
            // The IV length must equal the cipher's block size, for example 8 bytes for DES and 16
            // for AES, otherwise init fails.
            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());

            cipher.init(cipherMode, Parser.convertKey(jkey), iv);
        } else {
            // Transformations without PBE or CBC in the name, such as ECB modes or RC4, are
            // initialised with the key alone.
            cipher.init(cipherMode, Parser.convertKey(jkey));
        }

        // The whole input goes through one doFinal call, so it must fit in memory. For RSA on this
        // path it must also fit within one modulus block.
        byte[] res = cipher.doFinal(data);

        return res;
    }

    /**
     * 程序入口函数
     * @param args String[]
     */
    public static void main(String[] args) {
        System.out.println("OK");

        try {

            // Demo: it obtains a Session through JCrypto, encrypts a short string with a
            // password-based key, writes the ciphertext to a file and prints the results of both
            // directions.
            JCrypto jcrypto = JCrypto.getInstance();
            jcrypto.initialize("JSOFT_LIB", null);

            // 生成随机数
            byte[] iv = new byte[16];

            SecureRandom sRandom = new SecureRandom();
            sRandom.nextBytes(iv);

            CBCParam cbcParam = new CBCParam();
            cbcParam.setIv(iv);

            // 打开一个Session
            Session session = jcrypto.openSession("JSOFT_LIB");
            // 机制
            Mechanism keyGen = new Mechanism("PBEWithSHA1AndDES");
            // The key-generation mechanism carries no parameter, while the cipher mechanism
            // carries a PBEParam with its default salt and iteration count. The same mechanism
            // object is used for decryption, so both directions derive the same key.
            Mechanism mechanism = new Mechanism("PBEWithSHA1AndDES", new PBEParam());
            // 生成密钥
            JKey key = session.generatePBEKey(keyGen, "12345678".toCharArray());

            // 加密
            byte[] src = "CFCA测试".getBytes();
            byte[] enData = session.encrypt(mechanism, key, src);

            // The raw ciphertext bytes are written to the given path, overwriting any existing
            // file.
            FileOutputStream fos = new FileOutputStream("C://test//test");
            fos.write(enData);
            fos.close();

            // The ciphertext is decoded as text with the default charset, so this output is not
            // readable and serves only to show that something was produced.
            System.out.println(new String(enData)); // 输出加密结果
            // 解密
            byte[] deData = session.decrypt(mechanism, key, enData);
            System.out.println(new String(deData)); // 输出解密结果

        } catch (Exception ex) {
            // Any failure is printed and the demo ends without rethrowing.
            System.out.println(ex.toString());
        }

    }

    /**
     * Wrapping the raw RSAEngine in PKCS1Encoding gives PKCS#1 v1.5 padding, the same scheme the
     * JCE transformation names. processBlock handles exactly one block: with a 4096-bit key, the
     * plaintext can be at most 512 - 11 = 501 bytes, and the ciphertext for decryption is one
     * 512-byte block.
     */
    private byte[] doCipher_RSA_ext(Mechanism mechanism, JKey jkey, boolean isEncrypt, byte[] data) throws Exception{
        AsymmetricBlockCipher eng = new PKCS1Encoding(new RSAEngine());
        RSAKeyParameters keyParams = null;
        CipherParameters cipherParams = null;
        // Every key type other than RSA_Public is treated as a private key. The casts need the
        // converted keys to be Bouncy Castle's JCE key classes.
        if(jkey.getKeyType().equals("RSA_Public")){
            JCERSAPublicKey pubKey = (JCERSAPublicKey) Parser.convertPublicKey(jkey);
            // false marks these parameters as a public key for the engine.
            cipherParams = new RSAKeyParameters(false, pubKey.getModulus(),pubKey.getPublicExponent());
        }else{
            JCERSAPrivateCrtKey prvKey = (JCERSAPrivateCrtKey)Parser.convertPrivateKey(jkey);
            // With the CRT components, the engine can use the Chinese Remainder form for
            // private-key operations.
            cipherParams = new RSAPrivateCrtKeyParameters(prvKey.getModulus(), prvKey.getPublicExponent(),
                    prvKey.getPrivateExponent(), prvKey.getPrimeP(), prvKey.getPrimeQ(), prvKey.getPrimeExponentP(),
                    prvKey.getPrimeExponentQ(),prvKey.getCrtCoefficient());
        }
        // true encrypts, false decrypts. Whether the public or private parameters are used follows
        // only from the key type.
        eng.init(isEncrypt, cipherParams);
        byte[] res = eng.processBlock(data, 0, data.length);
        return res;

    }

    /**
     * A bufferSize of zero or less falls back to 1048576 bytes (1 MiB). Reading continues until
     * read returns -1 at the end of the stream. The stream is closed once the digest has been
     * computed.
     */
    @Override
    public byte[] digest(Mechanism mechanism, InputStream sourceData, int bufferSize) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD2") && !mType.equals("MD5") && !mType.equals("SHA1") && !mType.equals("SHA256") && !mType.equals("SHA512"))
            throw new PKIException("850202", "文摘操作失败 本操作不支持此种机制类型 " + mType);

        if(bufferSize <= 0){
        	bufferSize = 1048576;
        }
        try {
            MessageDigest m = MessageDigest.getInstance(mType, PROVIDER);
            byte[] buffer = new byte[bufferSize];
            int i=0;
            while((i = sourceData.read(buffer))>0){
            	m.update(buffer, 0, i);
            }
            byte[] digest = m.digest();
            sourceData.close();
            return digest;
        } catch (Exception ex) {
            throw new PKIException("850202", "文摘操作失败", ex);
        }
    }

    /**
     * The buffer size is fixed at 1024 bytes. The stream is read to its end but left open, so
     * closing it stays with the caller.
     */
    @Override
    public byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("HMac-MD2") && !mType.equals("HMac-MD5") && !mType.equals("HMac-SHA1")) {
            throw new PKIException("850203", "MAC操作失败 本操作不支持此种机制类型 " + mType);
        }
        byte[] macData = null;
        try {
            Mac mac = Mac.getInstance(mechanism.getMechanismType(), PROVIDER);
            mac.init(Parser.convertSecretKey(key));
            byte[] buffer = new byte[1024];
            int i= 0;
            while((i=sourceData.read(buffer)) >0){
            	mac.update(buffer, 0, i);
            }
            macData = mac.doFinal();
            return macData;
        } catch (Exception ex) {
            throw new PKIException("850203", "MAC操作失败", ex);
        }
    }

    /**
     * mac consumes the whole stream and leaves it open. A value that differs from macData gives
     * false rather than an exception.
     */
    @Override
    public boolean verifyMac(Mechanism mechanism, JKey key, InputStream sourceData, byte[] macData) throws PKIException {
    	String mType = mechanism.getMechanismType();
        if (!mType.equals("HMac-MD2") && !mType.equals("HMac-MD5") && !mType.equals("HMac-SHA1")) {
            throw new PKIException("850204", "验证MAC操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            byte[] tmp = mac(mechanism, key, sourceData);
            return (Parser.isEqualArray(tmp, macData));
        } catch (Exception ex) {
            throw new PKIException("850204", "验证MAC操作失败", ex);
        }
    }

    /**
     * The data is read in 1024-byte chunks, and the stream is closed after the signature has been
     * produced.
     */
    @Override
    public byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD2withRSAEncryption") && !mType.equals("MD5withRSAEncryption") &&
                !mType.equals("SHA1withRSAEncryption") && !mType.equals("SHA256withRSAEncryption") && !mType.equals("SHA512withRSAEncryption") &&
                !mType.equals("SHA1withDSA")) {
            throw new PKIException("850205", "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        byte[] signData = null;
        try {
            Signature signature = Signature.getInstance(mType, PROVIDER);
            signature.initSign(Parser.convertPrivateKey(prvKey));
            byte[] buffer = new byte[1024];
            int i = 0;
            while((i=sourceData.read(buffer))>0){
            	signature.update(buffer, 0, i);
            }
            signData = signature.sign();
            sourceData.close();
            return signData;
        } catch (Exception ex) {
            throw new PKIException("850205", "签名操作失败", ex);
        }
    }

    /**
     * The stream is read to its end and closed before verify runs, so the result covers every byte
     * read.
     */
    @Override
    public boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream sourceData, byte[] signData) throws PKIException {
    	String mType = mechanism.getMechanismType();
        if (!mType.equals("MD2withRSAEncryption") && !mType.equals("MD5withRSAEncryption") &&
                !mType.equals("SHA1withRSAEncryption") && !mType.equals("SHA256withRSAEncryption") && !mType.equals("SHA512withRSAEncryption") &&
                !mType.equals("SHA1withDSA")) {
            throw new PKIException("850206", "验证签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            Signature signature = Signature.getInstance(mechanism.getMechanismType(), PROVIDER);
            signature.initVerify(Parser.convertPublicKey(pubKey));
            byte[] buffer = new byte[1024];
            int i=0;
            while((i=sourceData.read(buffer)) > 0){
            	signature.update(buffer, 0, i);
            }
            sourceData.close();
            return signature.verify(signData);
        } catch (Exception ex) {
            throw new PKIException("850206", "验证签名操作失败", ex);
        }
    }

    /**
     * sourceData and encFile are file paths: the plaintext is read from the first and the
     * ciphertext written to the second. FileOutputStream replaces any existing content.
     */
    @Override
    public void encrypt(Mechanism mechanism, JKey enKey, String sourceData, String encFile, int bufferSize) throws PKIException {
        try {
        	doCipher(mechanism, enKey, true, sourceData, encFile, bufferSize);
        } catch (Exception ex) {
            throw new PKIException("850200", "加密操作失败", ex);
        }
    }

    /**
     * encryptedData is the path of the ciphertext file, and srcFile is the path where the
     * plaintext is written.
     */
    @Override
    public void decrypt(Mechanism mechanism, JKey deKey, String encryptedData, String srcFile, int bufferSize) throws PKIException {
        try {
            doCipher(mechanism, deKey, false, encryptedData, srcFile, bufferSize);
        } catch (Exception ex) {
            throw new PKIException("850201", "解密操作失败", ex);
        }
    }

    /**
     * Unlike the byte-array form, this path has no RSA size routing; every transformation goes to
     * the JCE Cipher. Parameters are chosen in the same order, PBE before CBC.
     */
    private void doCipher(Mechanism mechanism, JKey jkey, boolean isEncrypt, String fileIn, String fileOut, int bufferSize) throws Exception {
        String mType = mechanism.getMechanismType();
        Cipher cipher = Cipher.getInstance(mType, PROVIDER);
        int cipherMode = 0;

        if (isEncrypt) {
            cipherMode = cipher.ENCRYPT_MODE;
        } else {
            cipherMode = cipher.DECRYPT_MODE;
        }

        if (mType.indexOf("PBE") != -1) {
            PBEParam pbeParam = (PBEParam) mechanism.getParam();
            if (pbeParam == null)
                throw new PKIException("PBE参数为空");
            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(),
                    pbeParam.getIterations());

            cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
        } else if (mType.indexOf("CBC") != -1) {
            CBCParam cbcParam = (CBCParam) mechanism.getParam();
            if (cbcParam == null)
                throw new PKIException("CBC参数为空");
            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());

            cipher.init(cipherMode, Parser.convertKey(jkey), iv);
        } else {
            cipher.init(cipherMode, Parser.convertKey(jkey));
        }
        // The same size, 1 MiB by default, is used for the copy buffer and for both buffered
        // streams.
        if(bufferSize <= 0){
        	bufferSize = 1048576;
        }
        byte[] buffer = new byte[bufferSize];
        // For encryption, the plaintext file is read through a buffered input and written through
        // a buffered stream into a CipherOutputStream, which encrypts on its way to the output
        // file.
        if(isEncrypt){
        	FileOutputStream fos = new FileOutputStream(fileOut);
        	CipherOutputStream cipherOutStream = new CipherOutputStream(fos, cipher);
        	BufferedOutputStream bufferOS = new BufferedOutputStream(cipherOutStream, bufferSize);
        	BufferedInputStream bufferIS = new BufferedInputStream(new FileInputStream(fileIn), bufferSize);
        	int len = 0;
        	while ((len = bufferIS.read(buffer)) > 0) {
                bufferOS.write(buffer, 0, len);
            }
        	// Closing the outer stream flushes it and closes the CipherOutputStream, which
        	// finishes the cipher and writes the last padded block. Without this close, the output
        	// file would lack that block.
        	bufferOS.close();
        	bufferIS.close();
        }else{
        	FileOutputStream fos = new FileOutputStream(fileOut);
        	BufferedOutputStream bufferOS = new BufferedOutputStream(fos, bufferSize);	
        	// For decryption, the CipherInputStream decrypts the file as it is read and produces
        	// the final unpadded block when its input ends.
        	CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(fileIn), cipher);
        	BufferedInputStream bufferIS = new BufferedInputStream(cipherInputStream, bufferSize);
        	int len = 0;
        	while ((len = bufferIS.read(buffer)) > 0) { 
                bufferOS.write(buffer, 0, len); 
            }
        	bufferOS.close();
        	bufferIS.close();
        }
    }

	@Override
	public boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId) throws PKIException {
		throw new UnsupportedOperationException("Method createCertObject() not yet implemented in JSOFT_LIB.");
	}

	@Override
	public boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException {
		throw new UnsupportedOperationException("Method destroyCertObject() not yet implemented in JSOFT_LIB.");
	}

	@Override
	public byte[] getCertObject(byte[] keyId) throws PKIException {
		throw new UnsupportedOperationException("Method getCertObject() not yet implemented in JSOFT_LIB.");
	}

	@Override
	public JKey getKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException("Method getKeyInfo() not yet implemented in JSOFT_LIB.");
	}

	@Override
	public byte[] keyDiv(Mechanism mechanism, JKey workKey, JKey transKey, byte[] sourceData) throws PKIException {
		throw new UnsupportedOperationException("Method keyDiv() not yet implemented in JSOFT_LIB.");
	}

	@Override
	public byte[] transKeyToLMKEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData) throws PKIException {
		throw new UnsupportedOperationException("Method transKeyToLMKEnc() not yet implemented in JSOFT_LIB.");
	}

	@Override
	public byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData) throws PKIException {
		throw new UnsupportedOperationException("Method lmkTotransKeyEnc() not yet implemented in JSOFT_LIB.");
	}

	/**
	 * Delegates to the two-argument overload, so the pair is generated exactly as that call would
	 * generate it.
	 */
	@Override
	public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength, int keyE) throws PKIException {
		return generateKeyPair(mechanism,keyLength);
	}

	@Override
	public MainKey getMainKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException("Method getMainKeyInfo() not yet implemented in JSOFT_LIB.");
	}

	@Override
	public TransKey getTransKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException("Method getTransKeyInfo() not yet implemented in JSOFT_LIB.");
	}

}
