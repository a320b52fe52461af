/*
 * Builds and opens PKCS#7 enveloped data. The content is encrypted under a freshly generated
 * symmetric session key, and that key is encrypted with each recipient certificate's public key
 * (RSA or SM2) into a RecipientInfo. All key generation, encryption and decryption go through the
 * Session given to the constructor. The MECH_OID and OID_MECH tables translate mechanism names to
 * algorithm OIDs and back. The generate methods return bare DER EnvelopedData, which must be
 * wrapped in a ContentInfo before the load methods can parse it into the envelopedData field;
 * getContent and getContentExtendCryptoAPI read that field, so a load must come first. A Crypto
 * API variant signs the data with Bouncy Castle CMS before enveloping it, and opening it verifies
 * that signature and records the signer certificate.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.EnvelopedData;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Instances hold mutable state (the recipient list, the loaded envelope and signerCert), so one
 * instance carries results from earlier calls into later ones. It is not intended to serve
 * unrelated operations concurrently.
 */
public class PKCS7EnvelopedData {
  // Cipher session
  private Session session = null;

  // ENVELOPEDData object
  private EnvelopedData envelopedData = null;

  // Recipient Certificates
  private List recipientCerts = new ArrayList();

  // Mechanism name to OID
  public static Hashtable MECH_OID = new Hashtable();

  /**
   * Reverse of MECH_OID, used by both getContent methods to turn the content-encryption OID read
   * from a loaded envelope back into a mechanism name. An OID missing here yields null, and the
   * following indexOf call then throws NullPointerException, which those methods wrap in a
   * PKIException.
   */
  public static Hashtable OID_MECH = new Hashtable();

  /**
   * Set only by getContentExtendCryptoAPI, once it has found the signer's certificate in the
   * decrypted CMS message. The assignment happens before the signature check, so the field is
   * filled even when verification then fails.
   */
  public X509Cert signerCert = null;

  static {
    // Keys must equal Mechanism.getMechanismType() exactly, case included, because the generate
    // methods look them up with Hashtable.get. An unlisted name gives a null OID, which is passed
    // on to getAlgorithmIdentifier.
    MECH_OID.put("DES/CBC/PKCS7Padding", PKCSObjectIdentifiers.desCBCEncryption);
    MECH_OID.put("DES/ECB/PKCS7Padding", PKCSObjectIdentifiers.desEncryption);
    MECH_OID.put("DESede/CBC/PKCS7Padding",
        PKCSObjectIdentifiers.des3CBCEncryption);
    MECH_OID.put("DESede/ECB/PKCS7Padding", PKCSObjectIdentifiers.des3Encryption);
    MECH_OID.put("RSA/ECB/PKCS1PADDING", PKCSObjectIdentifiers.rsaEncryption);
    // The EC public-key OID stands for SM2. The generate methods write it as the key-encryption
    // algorithm for SM2 recipients, and getContent treats any non-RSA key-encryption OID as SM2.
    MECH_OID.put("SM2_DSA", X9ObjectIdentifiers.id_ecPublicKey);
    MECH_OID.put("RC2/CBC/PKCS7Padding", PKCSObjectIdentifiers.rc2CBCEncryption);
    MECH_OID.put("RC2/ECB/PKCS7Padding", PKCSObjectIdentifiers.rc2Encryption);
    MECH_OID.put("AES/ECB/PKCS7Padding", PKCSObjectIdentifiers.AES_ECB);
    MECH_OID.put("AES/CBC/PKCS7Padding", PKCSObjectIdentifiers.AES_CBC);

    // These names have OIDs, but getSessionKey generates a key only for RC4 among them. A PBE
    // mechanism therefore gets a null session key, and the generate methods throw.
    MECH_OID.put("RC4", PKCSObjectIdentifiers.rc4Encryption);
    MECH_OID.put("PBEWithMD5AndDES", PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC);
    MECH_OID.put("PBEWithSHA1AndDES", PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC);
    MECH_OID.put("PBEWITHSHAAND2-KEYTRIPLEDES-CBC",
        PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC);
    MECH_OID.put("PBEWITHSHAAND3-KEYTRIPLEDES-CBC",
        PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC);

    // Each entry inverts one MECH_OID entry. The two tables must change together, or an envelope
    // this class can produce would fail to open.
    OID_MECH.put(PKCSObjectIdentifiers.desCBCEncryption, "DES/CBC/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.desEncryption, "DES/ECB/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.des3CBCEncryption,
        "DESede/CBC/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.des3Encryption, "DESede/ECB/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.rsaEncryption, "RSA/ECB/PKCS1PADDING");
    OID_MECH.put(X9ObjectIdentifiers.id_ecPublicKey, "SM2_DSA");
    OID_MECH.put(PKCSObjectIdentifiers.rc2CBCEncryption, "RC2/CBC/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.rc2Encryption, "RC2/ECB/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.AES_ECB, "AES/ECB/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.AES_CBC, "AES/CBC/PKCS7Padding");
    OID_MECH.put(PKCSObjectIdentifiers.rc4Encryption, "RC4");
    OID_MECH.put(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC, "PBEWithMD5AndDES");
    OID_MECH
        .put(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC, "PBEWithSHA1AndDES");
    OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC,
        "PBEWITHSHAAND2-KEYTRIPLEDES-CBC");
    OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC,
        "PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
  }

  /**
   * Constructor a PKCS7EnvelopedData Object.
   */
  public PKCS7EnvelopedData(Session session) {
    // The session supplies key generation and every encrypt and decrypt call. Its concrete type
    // also decides the RC4 key type that getContent builds.
    this.session = session;
  }

  /**
   * 设置数字信封的接收者证书 parameter X509Cert recipientCert:=Receipt Certificate
   * return exception:throw PKIException
   */
  public void addRecipient(X509Cert recipientCert) throws PKIException {
    // Appends without a duplicate check, so adding one certificate twice yields two
    // RecipientInfos. The list is read only by the three-argument generateEnvelopedData and is
    // never cleared, so later envelopes from the same instance include every earlier recipient.
    recipientCerts.add(recipientCert);
  }

  /**
   * 产生数字信封 parameter contentType:=Content type in Envelope. parameter content:=Content in
   * Envelope. parameter contentEncryptionAlg:=Content Encryption Algorithm. return
   * exception:throw PKIException
   */
  public byte[] generateEnvelopedData(String contentType, byte[] content,
      Mechanism contentEncryptionAlg) throws PKIException {
    // A null content type falls back to PKCS7SignedData.DATA. The value is later passed to new
    // DERObjectIdentifier, so it must be a dotted OID string.
    if (contentType == null) {
      contentType = PKCS7SignedData.DATA;
    }

    // Checked before any session key is generated, so an empty recipient list costs no key
    // generation.
    if (recipientCerts.size() == 0) {
      throw new PKIException("850619", "产生数字信封数据，接收者证书为空");
    }

    /* get content encryptedAlgorithm */
    DERObjectIdentifier tOID = (DERObjectIdentifier) MECH_OID
        .get(contentEncryptionAlg.getMechanismType());
    // The content algorithm identifier is built from the mechanism's own CBCParam. For CBC modes
    // it therefore carries the same IV that session.encrypt uses below, which lets a recipient
    // rebuild the cipher parameters.
    AlgorithmIdentifier contentEncryptAlg = getAlgorithmIdentifier(
        contentEncryptionAlg, tOID);
    // getSessionKey returns null for a mechanism name it has no branch for, such as a PBE name.
    // That case is turned into a PKIException here.
    JKey sessionKey = getSessionKey(contentEncryptionAlg);
    if (sessionKey == null) {
      throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
    }

    // Recepient info
    ASN1EncodableVector derV = new ASN1EncodableVector();
    // Every recipient gets a version-0 RecipientInfo naming its certificate by issuer and serial
    // number. Each one holds the same session key, encrypted under that recipient's own public
    // key.
    for (int i = 0; i < recipientCerts.size(); i++) {
      X509Cert recipientCert = (X509Cert) recipientCerts.get(i);
      BigInteger sn = recipientCert.getSerialNumber();
      String issuer = recipientCert.getIssuer();
      // The issuer string is parsed back into an X509Name. getContent rebuilds this structure from
      // the recipient's certificate in the same way and compares with equals, so finding a
      // recipient depends on this round trip giving equal names.
      IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
          issuer), sn);
      AlgorithmIdentifier keyEncryptionAlg = null;
      Mechanism encMechanism = null;
      // The key-encryption algorithm is chosen from the certificate's signature algorithm name,
      // not from its key type. A name containing "RSA", for example "SHA1withRSA", selects RSA
      // PKCS#1 v1.5; a name containing "SM2" selects SM2; RSA is tested first. Any other name
      // throws, and because this runs inside the loop, one unsupported recipient aborts the whole
      // envelope.
      if (recipientCert.getSignatureAlgName().indexOf("RSA") != -1) {
        keyEncryptionAlg = new AlgorithmIdentifier(
            PKCSObjectIdentifiers.rsaEncryption, new DERNull());
        encMechanism = new Mechanism("RSA/ECB/PKCS1PADDING");

      } else if (recipientCert.getSignatureAlgName().indexOf("SM2") != -1) {
        keyEncryptionAlg = new AlgorithmIdentifier(
            X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
        encMechanism = new Mechanism("SM2_DSA");

      } else {
        throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
      }

      JKey pubKey = recipientCert.getPublicKey();
      // The raw session key bytes are what get encrypted. getContent later rebuilds a JKey from
      // the decrypted bytes plus the algorithm name it derives from the content OID.
      byte[] encryptedKey = session.encrypt(encMechanism, pubKey, sessionKey
          .getKey());
      RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0),
          issuerAndSn, keyEncryptionAlg, new DEROctetString(encryptedKey));

      derV.add(recipientInfo);
    }
    // The set keeps the order in which recipients were added.
    ASN1Set recipientInfos = new BERSet(derV);

    // Encrypted ContentInfo
    byte[] encryptedContent = session.encrypt(contentEncryptionAlg, sessionKey,
        content);
    // The content is encrypted once with the session key, only after every recipient's key has
    // been encrypted. A failing recipient therefore stops the work before the content is touched.
    EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
        new DERObjectIdentifier(contentType), contentEncryptAlg,
        new DEROctetString(encryptedContent));

    // EnvelopedData
    EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0),
        recipientInfos, encryptedContentInfo);
    // Returns bare EnvelopedData, not a ContentInfo. load expects a ContentInfo, so the result
    // must first pass through generateEnvelopedDataContent, as main does.
    return Parser.writeDERObj2Bytes(envelopedData);
  }

  /**
   * 产生数字信封 parameter contentType:=Content type in Envelope. parameter content:=Content in
   * Envelope. parameter contentEncryptionAlg:=Content Encryption Algorithm. parameter
   * recipientCert:=recipient certificate. return exception:throw PKIException
   */
  public byte[] generateEnvelopedData(String contentType, byte[] content,
      Mechanism contentEncryptionAlg, X509Cert recipientCert)
      throws PKIException {
    // The single-recipient variant ignores the list filled by addRecipient; the envelope has
    // exactly this one RecipientInfo. Content-type defaulting, key generation and algorithm
    // selection follow the multi-recipient method.
    if (contentType == null) {
      contentType = PKCS7SignedData.DATA;
    }

    if (recipientCert == null) {
      throw new PKIException("850619", "产生数字信封数据，接收者证书为空");
    }

    // IssuerAndSerialNumber
    BigInteger sn = recipientCert.getSerialNumber();
    String issuer = recipientCert.getIssuer();
    // Issuer and serial number are taken before any key is generated, so a certificate whose
    // issuer cannot be parsed fails before the session does any work.
    IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
        issuer), sn);

    // get content encryptedAlgorithm
    DERObjectIdentifier tOID = (DERObjectIdentifier) MECH_OID
        .get(contentEncryptionAlg.getMechanismType());
    AlgorithmIdentifier contentEncryptAlg = getAlgorithmIdentifier(
        contentEncryptionAlg, tOID);
    JKey sessionKey = getSessionKey(contentEncryptionAlg);
    if (sessionKey == null) {
      throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
    }

    Mechanism encMechanism = null;
    AlgorithmIdentifier keyEncryptionAlg = null;
    // Same rule as the multi-recipient method: "RSA" in the signature algorithm name wins over
    // "SM2", and any other name throws.
    if (recipientCert.getSignatureAlgName().indexOf("RSA") != -1) {
      keyEncryptionAlg = new AlgorithmIdentifier(
          PKCSObjectIdentifiers.rsaEncryption, new DERNull());
      encMechanism = new Mechanism("RSA/ECB/PKCS1PADDING");

    } else if (recipientCert.getSignatureAlgName().indexOf("SM2") != -1) {
      keyEncryptionAlg = new AlgorithmIdentifier(
          X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
      encMechanism = new Mechanism("SM2_DSA");

    } else {
      throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
    }

    JKey pubKey = recipientCert.getPublicKey();
    byte[] encryptedKey = session.encrypt(encMechanism, pubKey, sessionKey
        .getKey());
    RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0),
        issuerAndSn, keyEncryptionAlg, new DEROctetString(encryptedKey));
    ASN1EncodableVector derV = new ASN1EncodableVector();
    derV.add(recipientInfo);
    // A one-element set keeps the encoding identical in shape to the multi-recipient output, so
    // the same loaders and getContent handle both.
    ASN1Set recipientInfos = new BERSet(derV);

    // Encrypted ContentInfo
    byte[] encryptedContent = session.encrypt(contentEncryptionAlg, sessionKey,
        content);
    EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
        new DERObjectIdentifier(contentType), contentEncryptAlg,
        new DEROctetString(encryptedContent));

    // EnvelopedData
    EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0),
        recipientInfos, encryptedContentInfo);
    return Parser.writeDERObj2Bytes(envelopedData);
  }

  /**
   * 将DER编码的数字信封封装为ContentInfo
   * 
   * @param bdata DER encoded EnvelopedData
   * @return DER encoded ContentInfo
   * @throws PKIException
   */
  public byte[] generateEnvelopedDataContent(byte[] bdata) throws PKIException {
    // Parses the DER bytes back into an EnvelopedData and wraps it under the envelopedData OID.
    // The output is the form that load and getEnvelopedDataFromContentInfo accept.
    EnvelopedData envelopedData = EnvelopedData.getInstance(Parser
        .writeBytes2DERObj(bdata));
    ContentInfo contentInfo = new ContentInfo(
        PKCSObjectIdentifiers.envelopedData, envelopedData);
    return Parser.writeDERObj2Bytes(contentInfo);
  }

  /**
   * 将Crypto API形式的带签名数字信封封装为ContentInfo
   * 
   * @param bdata DER encoded EnvelopedData
   * @return DER encoded ContentInfo
   * @throws PKIException
   */
  public byte[] generateCryptoAPISignAndEnvContent(byte[] bdata)
      throws PKIException {
    // The body matches generateEnvelopedDataContent. It is meant for the bare EnvelopedData
    // returned by generateSignAndEnvDataExtendCryptAPI, so that getContentExtendCryptoAPI can open
    // it after a load.
    EnvelopedData envelopedData = EnvelopedData.getInstance(Parser
        .writeBytes2DERObj(bdata));
    ContentInfo contentInfo = new ContentInfo(
        PKCSObjectIdentifiers.envelopedData, envelopedData);
    return Parser.writeDERObj2Bytes(contentInfo);
  }

  /**
   * 产生Crypto API方式的带签名数字信封 parameter data 待加密的数据 parameter signerPriKey 数字签名使用的私钥
   * parameter 数字签名使用的证书 parameter 用户数字信封的接收者证书 加密算法为RSA
   * 
   * @throws PKIException
   * 
   */
  public byte[] generateSignAndEnvDataExtendCryptAPI(String contentType,
      byte[] data, String digestAlg, Mechanism contentEncryptionAlg,
      JKey signerPriKey, X509Cert signerCert, X509Cert recipientCert)
      throws PKIException {
    /*
     * 校验是否存在接收者证书
     */
    if (recipientCert == null) {
      // Only the recipient is checked up front. A null signerCert fails inside the certificate
      // conversion below and is reported with that step's error code.
      throw new PKIException("850643", "产生Crypto API形式的签名数字信封数据，接收者证书为空");
    }

    /*
     * Get signer's certificate and private key in J2SE standard.
     */
    X509Certificate javaSignerCert = null;
    PrivateKey javaSignerPriKey = null;
    // The JCA private key is required by CMSSignedDataGenerator.addSigner, which cannot take the
    // library's own JKey.
    javaSignerPriKey = Parser.convertPrivateKey(signerPriKey);
    try {
      // Re-encodes the signer certificate through the JCA CertificateFactory to get the
      // X509Certificate type that the Bouncy Castle CMS classes accept.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream bais = new ByteArrayInputStream(signerCert
          .getEncoded());
      javaSignerCert = (X509Certificate) cf.generateCertificate(bais);
    } catch (Exception ex) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex);
    }

    /*
     * Make the certs store
     */
    Collection collection = new ArrayList();
    // The store holds only the signer certificate. The signed message therefore embeds it, and
    // getContentExtendCryptoAPI finds it there by signer identifier to verify the signature.
    collection.add(javaSignerCert);
    CollectionCertStoreParameters certStorePara = new CollectionCertStoreParameters(
        collection);
    CertStore certs = null;
    try {
      // The "BC" provider must already be registered with java.security.Security. Otherwise
      // NoSuchProviderException is raised and rethrown as a PKIException.
      certs = CertStore.getInstance("Collection", certStorePara, "BC");
    } catch (NoSuchProviderException ex1) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex1);
    } catch (NoSuchAlgorithmException ex1) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex1);
    } catch (InvalidAlgorithmParameterException ex1) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex1);
    }

    /*
     * Generate the forward signed message
     */
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    // digestAlg is handed straight to addSigner as the digest algorithm identifier string that
    // this Bouncy Castle API expects.
    gen.addSigner(javaSignerPriKey, javaSignerCert, digestAlg);
    try {
      gen.addCertificatesAndCRLs(certs);
    } catch (CMSException ex2) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex2);
    } catch (CertStoreException ex2) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex2);
    }

    CMSProcessable cmsContent = null;
    // The whole input is wrapped for signing in one piece.
    cmsContent = new CMSProcessableByteArray(data);
    CMSSignedData signedData = null;
    try {
      // The true flag encapsulates the data inside the SignedData. getContentExtendCryptoAPI
      // depends on this, because it returns the content it extracts from the signed message.
      signedData = gen.generate(cmsContent, true, "BC");
    } catch (CMSException ex3) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex3);
    } catch (NoSuchProviderException ex3) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex3);
    } catch (NoSuchAlgorithmException ex3) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex3);
    }
    byte[] cmsSignData = null;
    try {
      // The full CMS encoding of the signed message becomes the plaintext that is enveloped below.
      cmsSignData = signedData.getEncoded();
    } catch (IOException ex4) {
      throw new PKIException("850642", "产生Crypto API形式的签名数字信封数据失败", ex4);
    }

    /*
     * To Produce CMSEnvelopedData from PKCS7SignedData
     */
    // RecipientInfo Part
    BigInteger sn = recipientCert.getSerialNumber();
    String issuer = recipientCert.getIssuer();
    IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
        issuer), sn);
    // From here the envelope is built as in generateEnvelopedData, but over the signed message
    // instead of the raw data.
    DERObjectIdentifier tOID = (DERObjectIdentifier) MECH_OID
        .get(contentEncryptionAlg.getMechanismType());
    AlgorithmIdentifier contentEncryptAlg = getAlgorithmIdentifier(
        contentEncryptionAlg, tOID);
    JKey sessionKey = getSessionKey(contentEncryptionAlg);
    if (sessionKey == null) {
      throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
    }
    AlgorithmIdentifier KeyEncryptionAlg = null;
    RecipientInfo recipientInfo = null;
    JKey pubKey = null;
    byte[] encryptedKey = null;
    // Only RSA recipients are accepted here, and certificates with "SM2" in the signature
    // algorithm name are rejected. This matches getContentExtendCryptoAPI, which unwraps the
    // session key with RSA PKCS#1 regardless of the stated algorithm.
    if (recipientCert.getSignatureAlgName().indexOf("RSA") != -1) {
      KeyEncryptionAlg = new AlgorithmIdentifier(
          PKCSObjectIdentifiers.rsaEncryption, new DERNull());
      pubKey = recipientCert.getPublicKey();
      encryptedKey = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
          pubKey, sessionKey.getKey());
      recipientInfo = new RecipientInfo(new DERInteger(0), issuerAndSn,
          KeyEncryptionAlg, new DEROctetString(encryptedKey));
    } else {
      throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
    }
    ASN1EncodableVector derV = new ASN1EncodableVector();
    derV.add(recipientInfo);
    ASN1Set recipientInfos = new BERSet(derV);

    // Encrypted ContentInfo
    byte[] encryptedContent = session.encrypt(contentEncryptionAlg, sessionKey,
        cmsSignData);
    // contentType labels the encrypted payload even though it holds CMS signed data. On opening it
    // only decides whether the encrypted bytes are read as raw octets or re-encoded.
    EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
        new DERObjectIdentifier(contentType), contentEncryptAlg,
        new DEROctetString(encryptedContent));

    // EnvelopedData
    EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0),
        recipientInfos, encryptedContentInfo);
    // Bare EnvelopedData again; wrap it with generateCryptoAPISignAndEnvContent before loading.
    return Parser.writeDERObj2Bytes(envelopedData);
  }

  /**
   * 从ContentInfo中取出数字信封
   * 
   * @param bContentInfo DER encoded ContentInfo
   * @return DER encoded EnvelopedData
   * @throws PKIException
   */
  public byte[] getEnvelopedDataFromContentInfo(byte[] bContentInfo)
      throws PKIException {
    // Parses the bytes as DER and reads them as a ContentInfo.
    DERObject derObj = Parser.writeBytes2DERObj(bContentInfo);
    ContentInfo contentInfo = ContentInfo.getInstance(derObj);
    // The type is checked before unwrapping, so a ContentInfo carrying signed or plain data is
    // rejected instead of being misread as an envelope.
    if (!contentInfo.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
      throw new PKIException("850632", "数据类型不是数字信封");
    }
    EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo
        .getContent());
    // This is the inverse of generateEnvelopedDataContent: it returns the inner EnvelopedData as
    // DER.
    return Parser.writeDERObj2Bytes(envelopedData);
  }

  /*
   * 产生ContentEncryptionAlgorithmIdentifier
   */
  private AlgorithmIdentifier getAlgorithmIdentifier(
      Mechanism contentEncryptionAlg, DERObjectIdentifier tOID)
      throws PKIException {
    // By default the parameters are ASN.1 NULL, which is what ECB modes and RC4 keep because they
    // use no IV.
    AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(tOID,
        new DERNull());
    try {
      // CBC is detected by a case-insensitive substring test on the mechanism name, so any name
      // containing "cbc" needs a CBCParam.
      if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
        Object param = contentEncryptionAlg.getParam();
        // This PKIException is raised inside the try, so callers receive it as the cause of the
        // outer PKIException below.
        if (param == null) {
          throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
        }
        // A parameter of another type fails this cast with ClassCastException, which is also
        // rewrapped below.
        CBCParam cbcParam = (CBCParam) contentEncryptionAlg.getParam();
        // The IV is stored as an OCTET STRING in the algorithm parameters. getContent reads it
        // back by casting the parameters to DEROctetString.
        DEROctetString doct = new DEROctetString(cbcParam.getIv());
        algorithmIdentifier = new AlgorithmIdentifier(tOID, doct);
      }
    } catch (Exception ex) {
      throw new PKIException("850623", "产生数字信封数据失败", ex);
    }
    return algorithmIdentifier;
  }

  /*
   * 产生SessionKey
   */
  private JKey getSessionKey(Mechanism contentEncryptionAlg)
      throws PKIException {
    // Stays null when no branch matches the mechanism name, and the callers treat null as a failed
    // key generation.
    JKey sessionKey = null;

    try {
      // Branches first on mode (CBC, ECB, then RC4) and then on the exact mechanism name.
      if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("CBC") != -1) {

        // The CBC parameter is checked again here because this method is called on its own, after
        // getAlgorithmIdentifier.
        CBCParam cbcParam = (CBCParam) contentEncryptionAlg.getParam();

        if (cbcParam == null) {
          throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
        }

        // Fails on a missing IV
        new IvParameterSpec(cbcParam.getIv());
        // Key sizes are in bits: DES 64 (56 effective plus parity), DESede 192, RC2, IDEA and AES
        // 128. The name match is exact, unlike the case-insensitive mode test. For example,
        // "des/cbc/pkcs7padding" enters the CBC branch, matches none of these names, and returns a
        // null key.
        if (contentEncryptionAlg.getMechanismType().equals("DES/CBC/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("DES"), 64);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "DESede/CBC/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("DESede"), 192);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "RC2/CBC/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("RC2"), 128);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "IDEA/CBC/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("IDEA"), 128);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "AES/CBC/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("AES"), 128);
        }
      } else if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf(
          "ECB") != -1) {
        // ECB names need no parameter, so no IV check is made on this path.
        if (contentEncryptionAlg.getMechanismType().equals("DES/ECB/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("DES"), 64);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "DESede/ECB/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("DESede"), 192);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "RC2/ECB/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("RC2"), 128);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "IDEA/ECB/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("IDEA"), 128);
        } else if (contentEncryptionAlg.getMechanismType().equals(
            "AES/ECB/PKCS7Padding")) {
          sessionKey = session.generateKey(new Mechanism("AES"), 128);
        }
      } else if (contentEncryptionAlg.getMechanismType().toUpperCase().equals(
          "RC4")) {
        // RC4 is matched case-insensitively and gets a 128-bit key. As a stream cipher it has no
        // IV, and getAlgorithmIdentifier leaves its parameters NULL.
        sessionKey = session.generateKey(new Mechanism("RC4"), 128);
      }

    } catch (Exception ex) {
      // Any failure, including the null-parameter PKIException above, is reported with the
      // session-key error code and keeps the original as its cause.
      throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败", ex);
    }

    return sessionKey;
  }

  /**
   * 加载数字信封 parameter sData:=DER or Base64 encoded ContentInfo.
   * return exception:throw PKIException
   */
  public void load(byte[] sData) throws PKIException {
    // Accepts either encoding. If Parser judges the bytes to be Base64, they are normalised by
    // convertBase64 and then decoded; otherwise they are treated as DER.
    byte[] data = sData;
    boolean isB64 = Parser.isBase64Encode(data);
    if (isB64) {
      data = Parser.convertBase64(data);
      data = Base64.decode(data);
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    // Either way the bytes must hold a ContentInfo, which the stream loader unwraps.
    load(bis);
  }

  /**
   * 从文件加载数字信封 parameter fileName:=the file to loaded. return exception:throw
   * PKIException
   */
  public void load(String fileName) throws PKIException {
    // Reads the file into a buffer sized by available() with a single read, then defers to
    // load(byte[]). The file may therefore hold either DER or Base64.
    FileInputStream fin = null;
    byte[] data = null;
    try {
      fin = new FileInputStream(fileName);
      data = new byte[fin.available()];
      fin.read(data);
      fin.close();
    } catch (Exception ex) {
      throw new PKIException("850624", "解析数字信封数据失败", ex);
    }
    load(data);
  }

  /**
   * 加载DER编码的数字信封 parameter data:=DER encoded ContentInfo.
   * return exception:throw PKIException
   */
  public void loadDer(byte[] data) throws PKIException {
    // No Base64 detection here: the bytes must already be DER.
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    load(bis);
  }

  /**
   * 加载Base64编码的数字信封 parameter data:=Base64 encoded ContentInfo.
   * return exception:throw PKIException
   */
  public void loadBase64(byte[] data) throws PKIException {
    // Treats the input as Base64 unconditionally, with no detection step.
    byte[] tmpData = Parser.convertBase64(data);
    tmpData = Base64.decode(tmpData);
    ByteArrayInputStream bis = new ByteArrayInputStream(tmpData);
    load(bis);
  }

  /**
   * 从文件加载DER编码的数字信封
   */
  public void loadDer(String fileName) throws PKIException {
    // The file variant of loadDer; its contents must be DER.
    FileInputStream fin = null;
    byte[] data = null;
    try {
      fin = new FileInputStream(fileName);
      data = new byte[fin.available()];
      fin.read(data);
      fin.close();
    } catch (Exception ex) {
      throw new PKIException("850624", "解析数字信封数据失败", ex);
    }
    loadDer(data);
  }

  /**
   * 从文件加载Base64编码的数字信封
   * 
   * @param fileName
   * @throws PKIException
   */
  public void loadBase64(String fileName) throws PKIException {
    // The file variant of loadBase64; its contents must be Base64.
    FileInputStream fin = null;
    byte[] data = null;
    try {
      fin = new FileInputStream(fileName);
      data = new byte[fin.available()];
      fin.read(data);
      fin.close();
    } catch (Exception ex) {
      throw new PKIException("850624", "解析数字信封数据失败", ex);
    }
    loadBase64(data);
  }

  /**
   * Load envelopedData from a EnvelopedData object
   * 
   * @throws PKIException
   */
  public void load(EnvelopedData envelopedData) throws PKIException {
    // Stores the object as given, with no ContentInfo unwrapping, unlike the byte and file
    // loaders.
    this.envelopedData = envelopedData;
  }

  /*
   * Load EnevelopedData from InputStream.
   */
  private void load(InputStream ins) throws PKIException {
    // Reads one ASN.1 object from the stream. Any bytes after it are ignored.
    ASN1InputStream ais = new ASN1InputStream(ins);
    EnvelopedData tEnvelopedData = null;
    try {
      // The top-level object must be a SEQUENCE. Anything else fails this cast, which is caught
      // below.
      ASN1Sequence seq = (ASN1Sequence) ais.readObject();
      ContentInfo contentInfo = ContentInfo.getInstance(seq);
      // The ContentInfo's content type is not checked here, unlike in
      // getEnvelopedDataFromContentInfo; any content that parses as EnvelopedData is accepted.
      tEnvelopedData = EnvelopedData.getInstance(contentInfo.getContent());
      ins.close();
      ais.close();
    } catch (Exception ex) {
      throw new PKIException("850624", "解析数字信封数据失败", ex);
    }
    // The field is assigned only after parsing succeeds, so a failed load leaves any previously
    // loaded envelope in place.
    this.envelopedData = tEnvelopedData;
  }

  /**
   * Get the source data after the enveloped data is loaded successful.
   * 
   * @throws PKIException
   *           Exception descriptions:If can not get the content of the source
   *           data.
   */
  public byte[] getContent(X509Cert recipientCert, JKey recipientPriKey)
      throws PKIException {
    // A loader must have run first. With no envelope loaded, envelopedData is null and the
    // resulting NullPointerException is wrapped below.
    try {
      byte[] decryptedData = null;
      EncryptedContentInfo encryptedContentInfo = envelopedData
          .getEncryptedContentInfo();
      if (encryptedContentInfo == null) {
        throw new PKIException("850625", "待解析数字信封数据为空");
      }
      byte[] encryptedData = null;
      // For the data content type the encrypted bytes are the octet string's contents. For any
      // other type the encrypted content is re-encoded to DER, so its tag and length bytes become
      // part of the ciphertext.
      if (encryptedContentInfo.getContentType().equals(PKCSObjectIdentifiers.data)) {
        if (encryptedContentInfo.getEncryptedContent() == null) {
          throw new PKIException("850624", "解析数字信封数据失败", new Exception(
              "no sourceData to be verify."));
        }
        encryptedData = encryptedContentInfo.getEncryptedContent().getOctets();
      } else {
        encryptedData = Parser.writeDERObj2Bytes(encryptedContentInfo
            .getEncryptedContent().getDERObject());
      }

      ASN1Set asn1Set = envelopedData.getRecipientInfos();
      boolean hasRecipent = false;
      // Walks every RecipientInfo and decrypts for each one whose issuer and serial match the
      // certificate. When several match, decryptedData keeps the last result.
      for (int i = 0; i < asn1Set.size(); i++) {
        RecipientInfo recipientInfo = RecipientInfo.getInstance(envelopedData
            .getRecipientInfos().getObjectAt(i));

        // Test if the certicate is the recipient.
        String issuer = recipientCert.getIssuer();
        BigInteger sn = recipientCert.getSerialNumber();
        // Built the same way as in generateEnvelopedData so that equals can match the stored
        // structure.
        IssuerAndSerialNumber userIssuerAndSN = new IssuerAndSerialNumber(
            new X509Name(issuer), sn);
        IssuerAndSerialNumber actualIssuerAndSN = recipientInfo
            .getIssuerAndSerialNumber();

        // loop the next if the recipientCert is not matched with this
        // recipientInfo
        if (!userIssuerAndSN.equals(actualIssuerAndSN)) {
          continue;
        }
        hasRecipent = true;

        // Decrypt SessionKey of content encryption
        byte[] encryptedKey = recipientInfo.getEncryptedKey().getOctets();
        // The content-encryption algorithm and its IV come from the EncryptedContentInfo and are
        // shared by all recipients.
        AlgorithmIdentifier alg = encryptedContentInfo
            .getContentEncryptionAlgorithm();
        DERObjectIdentifier encryptionAlgId = alg.getObjectId();
        AlgorithmIdentifier keyEncAlg = recipientInfo.getKeyEncryptionAlgorithm();
        Mechanism encMech = null;
        // The RSA OID is compared by its dotted string. Any other key-encryption OID is treated as
        // SM2, including OIDs this class never writes.
        if (keyEncAlg.getObjectId().getId().equals(
            PKCSObjectIdentifiers.rsaEncryption.getId())) {
          encMech = new Mechanism("RSA/ECB/PKCS1PADDING");
        } else {
          encMech = new Mechanism("SM2_DSA");
        }
        // The result is the raw session key bytes that were encrypted in the generate methods.
        byte[] decryptedKey = session.decrypt(encMech, recipientPriKey,
            encryptedKey);

        // Decrypt Source data
        JKey sessionKey = null;
        Mechanism mechanism = null;

        // Maps the content OID back to a mechanism name, then mirrors getSessionKey's branching to
        // rebuild both the key and the cipher mechanism.
        String encryptionAlgStr = (String) OID_MECH.get(encryptionAlgId);
        if (encryptionAlgStr.indexOf("CBC") != -1) {
          // CBC envelopes built by this class carry the IV as an OCTET STRING here, which is what
          // this cast requires.
          DEROctetString doct = (DEROctetString) alg.getParameters();
          byte[] iv = null;
          CBCParam cbcParam = new CBCParam();

          iv = doct.getOctets();
          cbcParam.setIv(iv);

          if (encryptionAlgStr.equals("DES/CBC/PKCS7Padding")) {
            mechanism = new Mechanism("DES/CBC/PKCS7Padding", cbcParam);
            sessionKey = new JKey("DES", decryptedKey);
          } else if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
            mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
            sessionKey = new JKey("DESede", decryptedKey);
          } else if (encryptionAlgStr.equals("RC2/CBC/PKCS7Padding")) {
            mechanism = new Mechanism("RC2/CBC/PKCS7Padding", cbcParam);
            sessionKey = new JKey("RC2", decryptedKey);
          } else if (encryptionAlgStr.equals("AES/CBC/PKCS7Padding")) {
            mechanism = new Mechanism("AES/CBC/PKCS7Padding", cbcParam);
            sessionKey = new JKey("AES", decryptedKey);
          }

        } else if (encryptionAlgStr.indexOf("ECB") != -1) {
          if (encryptionAlgStr.equals("DES/ECB/PKCS7Padding")) {
            mechanism = new Mechanism("DES/ECB/PKCS7Padding");
            sessionKey = new JKey("DES", decryptedKey);
          } else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
            mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
            sessionKey = new JKey("DESede", decryptedKey);
          } else if (encryptionAlgStr.equals("RC2/ECB/PKCS7Padding")) {
            mechanism = new Mechanism("RC2/ECB/PKCS7Padding");
            sessionKey = new JKey("RC2", decryptedKey);
          } else if (encryptionAlgStr.equals("AES/ECB/PKCS7Padding")) {
            mechanism = new Mechanism("AES/ECB/PKCS7Padding");
            sessionKey = new JKey("AES", decryptedKey);
          }
        } else if (encryptionAlgStr.equals("RC4")) {
          mechanism = new Mechanism("RC4");
          // The RC4 key type depends on the session implementation: a JSoftLib session takes
          // "RC4", and any other session gets "RC4_KEY".
          if (session instanceof JSoftLib) {
        	  sessionKey = new JKey("RC4", decryptedKey);
          } else {
              sessionKey = new JKey("RC4_KEY", decryptedKey);
          }
        } else {
          // Any other name is rejected. For example, "PBEWithMD5AndDES" contains neither CBC nor
          // ECB and is not RC4, so it lands here.
          throw new PKIException("850629", "产生签名数字信封数据,算法不支持Algorithm is:"
              + encryptionAlgStr);
        }
        // Decryption happens inside the loop, once for each matching RecipientInfo.
        decryptedData = session.decrypt(mechanism, sessionKey, encryptedData);
      }
      // If no RecipientInfo named this certificate, nothing was decrypted and a PKIException is
      // raised.
      if (hasRecipent != true) {
        throw new PKIException("850634", "使用的私钥证书和封装数字信封的公钥证书不匹配");
      }
      return decryptedData;

    } catch (Exception ex) {
      // Every failure above, including this method's own PKIExceptions, is rewrapped under one
      // error code with the original kept as the cause.
      throw new PKIException("850624", "解析数字信封数据失败", ex);
    }
  }

  /**
   * 解析Crypto API形式的签名数字信封数据 参数 recipientPriKey 对数字信封进行解密的私钥
   * 
   * @throws PKIException
   * 
   */
  public byte[] getContentExtendCryptoAPI(JKey recipientPriKey)
      throws PKIException {
    // Skips the recipient-certificate check and decrypts with the first RecipientInfo.
    return getContentExtendCryptoAPI(null, recipientPriKey);
  }

  /**
   * Opens envelopes from generateSignAndEnvDataExtendCryptAPI, which have exactly one recipient,
   * then verifies the inner CMS signature. A non-null certificate must match the first
   * RecipientInfo; a null one skips that check.
   */
  public byte[] getContentExtendCryptoAPI(X509Cert recipientCert,
      JKey recipientPriKey) throws PKIException {
    try {
      /*
       * 获取EncryptedContentInfo,并获取数字信封加密数据
       */
      EncryptedContentInfo encryptedContentInfo = envelopedData
          .getEncryptedContentInfo();
      if (encryptedContentInfo == null) {
        throw new PKIException("850638", "待解析的Crypto API签名数字信封数据中,加密信息为空");
      }

      byte[] encryptedData = null;
      if (encryptedContentInfo.getContentType().equals(PKCSObjectIdentifiers.data)) {
        if (encryptedContentInfo.getEncryptedContent() == null) {
          throw new PKIException("850637", "解析Crypto API的签名数字信封数据失败", new Exception(
              "no sourceData to be verify."));
        }
        encryptedData = encryptedContentInfo.getEncryptedContent().getOctets();
      } else {
        encryptedData = Parser.writeDERObj2Bytes(encryptedContentInfo
            .getEncryptedContent().getDERObject());
      }
      // Only the first RecipientInfo is used; any further recipients are ignored.
      RecipientInfo recipientInfo = RecipientInfo.getInstance(envelopedData
          .getRecipientInfos().getObjectAt(0));
      byte[] encryptedKey = recipientInfo.getEncryptedKey().getOctets();

      /*
       * 检验Recipient certificate
       */
      if (recipientCert != null) {
        String issuer = recipientCert.getIssuer();
        BigInteger sn = recipientCert.getSerialNumber();
        IssuerAndSerialNumber userIssuerAndSN = new IssuerAndSerialNumber(
            new X509Name(issuer), sn);
        IssuerAndSerialNumber actualIssuerAndSN = recipientInfo
            .getIssuerAndSerialNumber();
        if (!userIssuerAndSN.equals(actualIssuerAndSN)) {
          throw new PKIException("850639",
              "待解析的Crypto API签名数字信封数据中,接收者证书不匹配");
        }
      }

      /*
       * Decrypted the encrypted key
       */
      AlgorithmIdentifier alg = encryptedContentInfo
          .getContentEncryptionAlgorithm();
      DERObjectIdentifier encryptionAlgId = alg.getObjectId();
      // The session key is unwrapped with RSA PKCS#1 whatever the RecipientInfo's key-encryption
      // OID says, in line with the RSA-only generator.
      byte[] decryptedKey = session.decrypt(new Mechanism(
          "RSA/ECB/PKCS1PADDING"), recipientPriKey, encryptedKey);

      JKey sessionKey = null;
      Mechanism mechanism = null;
      String encryptionAlgStr = (String) OID_MECH.get(encryptionAlgId);
      if (encryptionAlgStr.indexOf("CBC") != -1) {
        DEROctetString doct = (DEROctetString) alg.getParameters();
        byte[] iv = null;
        CBCParam cbcParam = new CBCParam();

        iv = doct.getOctets();
        cbcParam.setIv(iv);

        if (encryptionAlgStr.equals("DES/CBC/PKCS7Padding")) {
          mechanism = new Mechanism("DES/CBC/PKCS7Padding", cbcParam);
          sessionKey = new JKey("DES", decryptedKey);
        } else if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
          mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
          sessionKey = new JKey("DESede", decryptedKey);
        } else if (encryptionAlgStr.equals("RC2/CBC/PKCS7Padding")) {
          mechanism = new Mechanism("RC2/CBC/PKCS7Padding", cbcParam);
          sessionKey = new JKey("RC2", decryptedKey);
        } else if (encryptionAlgStr.equals("AES/CBC/PKCS7Padding")) {
          mechanism = new Mechanism("AES/CBC/PKCS7Padding", cbcParam);
          sessionKey = new JKey("AES", decryptedKey);
        }

      } else if (encryptionAlgStr.indexOf("ECB") != -1) {
        if (encryptionAlgStr.equals("DES/ECB/PKCS7Padding")) {
          mechanism = new Mechanism("DES/ECB/PKCS7Padding");
          sessionKey = new JKey("DES", decryptedKey);
        } else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
          mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
          sessionKey = new JKey("DESede", decryptedKey);
        } else if (encryptionAlgStr.equals("RC2/ECB/PKCS7Padding")) {
          mechanism = new Mechanism("RC2/ECB/PKCS7Padding");
          sessionKey = new JKey("RC2", decryptedKey);
        } else if (encryptionAlgStr.equals("AES/ECB/PKCS7Padding")) {
          mechanism = new Mechanism("AES/ECB/PKCS7Padding");
          sessionKey = new JKey("AES", decryptedKey);
        }
      } else if (encryptionAlgStr.equals("RC4")) {
        mechanism = new Mechanism("RC4");
        // The RC4 key type here is "RC4" for every session type, unlike getContent.
        sessionKey = new JKey("RC4", decryptedKey);
      } else {
        throw new PKIException("850640",
            "解析的Crypto API签名数字信封数据,加密算法不支持Algorithm is:" + encryptionAlgStr);
      }
      // The decrypted bytes must parse as CMS SignedData on the next line, or a CMSException is
      // wrapped below.
      byte[] decryptedData = session.decrypt(mechanism, sessionKey,
          encryptedData);

      // Assume the decrypted data is a cms message
      CMSSignedData signedData = new CMSSignedData(decryptedData);

      // Get signer certificate and verify
      CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
      // The embedded certificates are searched by signer identifier below.
      SignerInformationStore signersInfo = signedData.getSignerInfos();
      Collection signers = signersInfo.getSigners();
      // A signed message with no signers returns the whole decrypted CMS encoding, not the
      // extracted content.
      Iterator it = signers.iterator();
      if (!it.hasNext())
        return decryptedData;
      // Only the first signer is verified; any others are ignored.
      SignerInformation signerInfo = (SignerInformation) it.next();
      // If no embedded certificate matches the signer identifier, certIt.next() throws
      // NoSuchElementException, which is wrapped below.
      Collection certCollection = certs.getCertificates(signerInfo.getSID());
      Iterator certIt = certCollection.iterator();
      X509Certificate cert = (X509Certificate) certIt.next();
      this.signerCert = new X509Cert(cert.getEncoded());
      // Checks the signature against the embedded certificate's public key through the BC
      // provider. A false result is reported as a PKIException.
      if (!signerInfo.verify(cert, "BC")) {
        throw new PKIException("850641", "850641");
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Returns the encapsulated content, which is the data passed to the sign step before
      // enveloping.
      CMSProcessable cms = signedData.getSignedContent();
      cms.write(bos);
      return bos.toByteArray();
    } catch (Exception ex) {
      throw new PKIException("850637", "解析Crypto API的签名数字信封数据失败", ex);
    }
  }

  /**
   * Demonstrates a round trip: two recipients, DES/CBC with a default-constructed CBCParam as the
   * IV source, generation, ContentInfo wrapping, loading, and each recipient opening the envelope
   * with its own key.
   */
  public static void main(String[] args) {

    JCrypto jcrypto = JCrypto.getInstance();
    try {
      // Initialises the software library provider and opens the session that every later
      // cryptographic call uses.
      jcrypto.initialize("JSOFT_LIB", null);
      Session session = jcrypto.openSession("JSOFT_LIB");

      Mechanism mechanism = new Mechanism("DES/CBC/PKCS7Padding",
          new CBCParam());
      PKCS7EnvelopedData p7EnvelopedData = new PKCS7EnvelopedData(session);

      PKCS12 p12Receive = new PKCS12();
      p12Receive.load("d:/temp/receiver.pfx");
      p12Receive.decrypt("11111111".toCharArray());
      JKey revPrvKey = p12Receive.getPrivateKey();
      X509Cert[] receiveCerts = p12Receive.getCerts();
      X509Cert receiveCert = receiveCerts[0];

      PKCS12 p12Receive2 = new PKCS12();
      p12Receive2.load("d:/temp/userCert.pfx");
      p12Receive2.decrypt("111".toCharArray());
      JKey revPrvKey2 = p12Receive2.getPrivateKey();
      X509Cert receiveCert2 = p12Receive2.getCertificate();

      byte[] src = "数字信封测试".getBytes("UTF-16LE");
      p7EnvelopedData.addRecipient(receiveCert);
      p7EnvelopedData.addRecipient(receiveCert2);
      byte[] envelopedData = p7EnvelopedData.generateEnvelopedData(
          PKCS7EncryptedData.DATA, src, mechanism);
      // Wrapping is required because load parses a ContentInfo, not bare EnvelopedData.
      envelopedData = p7EnvelopedData.generateEnvelopedDataContent(envelopedData);
      p7EnvelopedData.load(envelopedData);

      // Each certificate selects its own RecipientInfo, so both recipients should print the same
      // UTF-16LE text.
      byte[] data = p7EnvelopedData.getContent(receiveCert, revPrvKey);
      System.out.println("第一个接收者：" + new String(data, "UTF-16LE"));
      data = p7EnvelopedData.getContent(receiveCert2, revPrvKey2);
      System.out.println("第二个接收者：" + new String(data, "UTF-16LE"));
      System.out.println("OK!");
    } catch (Exception ex) {
      // Any failure, from loading the key stores through decryption, is printed rather than
      // rethrown.
      System.out.println(ex.toString());
    }
  }

}
