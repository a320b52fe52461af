/*
 * Signs an XML element, identified by its ID attribute, with an RSA-SHA1 XML signature, and
 * verifies such signatures, using the Apache XML Security library over a DOM parse. The three
 * signing methods take the same steps: parse with external entities and DTDs off, build the
 * signature, attach it next to or inside the target element, add a reference to that element,
 * embed the signer certificate, sign, then serialize the whole document. Verification finds the
 * first unprefixed Signature element, checks it with the certificate or the public key in its
 * KeyInfo, and records the certificate. getSignCert reads the certificate left by the most recent
 * verifySignature call on the same instance.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.pkcs.PKCS12;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.IdResolver;
import org.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML文档签名、验签的工具类
 */
public class XMLSignatureUtil {

	/**
	 * True only after a verification whose KeyInfo held an X509 certificate; getSignCert refuses
	 * to answer while it is false.
	 */
	private boolean verifyOpt = false;
	/**
	 * Certificate taken from the last verified signature's KeyInfo; set to null when verification
	 * had to fall back to a bare public key.
	 */
	private X509Cert signCert = null;
 
	/**
	 * XMLSignatureUtil的构造函数
	 */
	public XMLSignatureUtil() {
		// Initializes the Apache XML Security library, which must happen before any XMLSignature,
		// Transforms or resolver from it is used.
		Init.init();
	}

	/**
	 * 把签名元素挂到待签名元素旁；根元素旁不能再挂元素，签名便放入根元素，
	 * 由enveloped变换把签名本身排除在摘要之外。
	 * @return 签名是否放入了待签名元素
	 */
	private static boolean appendSignature(Document document, Element root, String xmlURL,
			XMLSignature xmlSignature) throws PKIException {
		// IdResolver returns null when no element carries the requested ID, so a bad xmlURL is
		// reported here with the signing error code.
		if (root == null) {
			throw new PKIException("850926", "XML文件签名失败 没有Id为" + xmlURL + "的元素");
		}
		// A document element has no parent element to take a sibling, so the signature goes inside
		// it and the caller must add the enveloped transform. For any other target, such as an
		// element with ID "123" under the root, the signature is appended as the last child of
		// that element's parent and the signed subtree stays untouched.
		boolean enveloped = root == document.getDocumentElement();
		(enveloped ? root : root.getParentNode()).appendChild(xmlSignature.getElement());
		return enveloped;
	}

	/**
	 * 对指定的xml文档进行签名,并将签名结果XML文档输出到
	 * 指定的文件结束。
	 * @param toBeSignXmlFile 待签名的xml文档内容所在的文件名
	 * @param signFile 签名结果xml文档输出的文件名
	 * @param xmlURL 待签名的xml文档内容的跟元素的id标识
	 * @param signPriKey 签名的私钥
	 * @param signCert 签名的证书
	 * @throws PKIException
	 */
	public void xmlFileSignature(String toBeSignXmlFile, String signFile,
			String xmlURL, JKey signPriKey, X509Cert signCert)
			throws PKIException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// Namespace awareness is needed so the signature library can build and read elements in
		// the XML Signature namespace.
		documentBuilderFactory.setNamespaceAware(true);
		DocumentBuilder documentBuilder = null;
		Document document = null;
		try {
			// 禁止解析外部实体
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Turning off external entities and external DTD loading makes the parse read only the
			// named input, with no other files or URLs fetched.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The string overload of parse takes its argument as a URI, so a plain file path is
			// resolved against the current directory.
			document = documentBuilder.parse(toBeSignXmlFile);
		} catch (ParserConfigurationException ex1) {
			throw new PKIException("850926", "XML文件签名失败 "
					+ ex1.getMessage(), ex1);
		} catch (IOException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (SAXException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		}

		// The prefix setting is static in the library, so it holds for every signature built
		// afterwards in the process; verifySignature finds signatures by the plain tag name
		// "Signature" and depends on this.
		try {
			//签名元素不使用命名空间前缀
			Constants.setSignatureSpecNSprefix("");
		} catch (XMLSecurityException ex) {
			throw new PKIException("850926", "XML文件签名失败 " + ex.getMessage(), ex);
		}

		// Converts the project's key and certificate wrappers into the JCA PrivateKey and
		// X509Certificate types that the signing library accepts.
		PrivateKey priKey = Parser.convertPrivateKey(signPriKey);
		X509Certificate x509Cert = Parser.convertX509Cert(signCert);
		
		XMLSignature xmlSignature = null;
		try {
			// Creates a detached Signature element for RSA with SHA-1 and a null base URI; it has
			// no place in the tree until appendSignature runs.
			xmlSignature = new XMLSignature(document, null,
					XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
		} catch (XMLSecurityException ex5) {
			throw new PKIException("850926", "XML文件签名失败 " + ex5.getMessage(),
					ex5);
		}

		Element root = IdResolver.getElementById(document, xmlURL);
		// The signature must be in the tree before addDocument and sign, because the enveloped
		// transform removes the enclosing Signature element while the reference is digested.
		boolean enveloped = appendSignature(document, root, xmlURL, xmlSignature);

		// Lets the signature resolve same-document "#id" references to the element with that ID.
		xmlSignature.addResourceResolver(new ResolverFragment());

		Transforms transforms = new Transforms(document);
		try {
			// Needed only when the signature sits inside the signed element; without it the digest
			// would cover the signature's own unfinished content and never verify.
			if (enveloped) {
				transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			}
			// Inclusive canonicalization without comments, applied after the enveloped transform,
			// so the digest does not depend on attribute order or whitespace inside tags.
			transforms
					.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		} catch (TransformationException ex3) {
			throw new PKIException("850926", "XML文件签名失败 " + ex3.getMessage(),
					ex3);
		}

		try {
			// The reference URI is the ID with a leading hash, so xmlURL "123" gives "#123",
			// digested with SHA-1.
			xmlSignature.addDocument("#" + xmlURL, transforms,
					"http://www.w3.org/2000/09/xmldsig#sha1");
			// Embeds the signer certificate in KeyInfo; verifySignature checks against it and can
			// hand it back through getSignCert.
			xmlSignature.addKeyInfo(x509Cert);
			// Digests each reference, then signs SignedInfo with the private key and writes both
			// values into the Signature element already in the document.
			xmlSignature.sign(priKey);
		} catch (XMLSignatureException ex4) {
			throw new PKIException("850926", "XML文件签名失败 " + ex4.getMessage(),
					ex4);
		} catch (XMLSecurityException ex4) {
			throw new PKIException("850926", "XML文件签名失败 " + ex4.getMessage(),
					ex4);
		}
  //write into a file
		OutputStream os = null;
		try {
			os = new FileOutputStream(signFile);
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// A transformer built with no stylesheet copies the DOM as is, so the output file
			// holds the whole document with the signature in place.
			transformer.transform(new DOMSource(document), new StreamResult(os));
		} catch (TransformerConfigurationException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage(),
					ex6);
		} catch (TransformerException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage(),
					ex6);
		} catch (TransformerFactoryConfigurationError ex6) {
			// TransformerFactoryConfigurationError is an Error, not an Exception, so it is wrapped
			// here with its message but no cause.
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage());
		} catch (FileNotFoundException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage(),
					ex6);
		} finally {
			// The stream is closed on both success and failure; a failure to close is ignored so
			// it cannot hide an earlier exception.
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex7) {
				}
			}
		}

	}

	/**
	 * 对指定的xml文档进行签名,并将签名结果作为函数返回值返回。
	 * 将将签名结果作为返回值由调用者处理。
	 * @param toBeSignXmlFile 待签名的xml文档内容所在的文件名
	 * @param xmlURL 待签名的xml文档内容的跟元素的id标识
	 * @param signPriKey 签名的私钥
	 * @param signCert 签名的证书
	 * @return 返回生成的签名结果xml文档数据
	 * @throws PKIException
	 */
	public byte[] xmlFileSignature(String toBeSignXmlFile, String xmlURL,
			JKey signPriKey, X509Cert signCert) throws PKIException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		DocumentBuilder documentBuilder = null;
		Document document = null;
		try {
			// 禁止解析外部实体
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// Same steps as the file-to-file variant, but the signed document is returned as bytes
			// rather than written to disk.
			document = documentBuilder.parse(toBeSignXmlFile);
		} catch (ParserConfigurationException ex1) {
			throw new PKIException("850926", "XML文件签名失败 "
					+ ex1.getMessage(), ex1);
		} catch (IOException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (SAXException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		}

		try {
			Constants.setSignatureSpecNSprefix("");
		} catch (XMLSecurityException ex) {
			throw new PKIException("850926", "XML文件签名失败 " + ex.getMessage(), ex);
		}
		PrivateKey priKey = Parser.convertPrivateKey(signPriKey);
		X509Certificate x509Cert = Parser.convertX509Cert(signCert);

		XMLSignature xmlSignature = null;
		try {
			xmlSignature = new XMLSignature(document, null,
					XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
		} catch (XMLSecurityException ex5) {
			throw new PKIException("850926", "XML文件签名失败 " + ex5.getMessage(),
					ex5);
		}

		// A missing ID makes appendSignature throw before any transform or reference is built.
		Element root = IdResolver.getElementById(document, xmlURL);
		boolean enveloped = appendSignature(document, root, xmlURL, xmlSignature);
		xmlSignature.addResourceResolver(new ResolverFragment());
		Transforms transforms = new Transforms(document);
		try {
			if (enveloped) {
				transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			}
			transforms
					.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		} catch (TransformationException ex3) {
			throw new PKIException("850926", "XML文件签名失败 " + ex3.getMessage(),
					ex3);
		}
		try {
			xmlSignature.addDocument("#" + xmlURL, transforms,
					"http://www.w3.org/2000/09/xmldsig#sha1");
			xmlSignature.addKeyInfo(x509Cert);
			xmlSignature.sign(priKey);
		} catch (XMLSignatureException ex4) {
			throw new PKIException("850926", "XML文件签名失败 " + ex4.getMessage(),
					ex4);
		} catch (XMLSecurityException ex4) {
			throw new PKIException("850926", "XML文件签名失败 " + ex4.getMessage(),
					ex4);
		}
    //serialize into a byte array
		try {
			// ByteArrayOutputStream holds everything in memory, so the returned array is the
			// complete serialized document and closing it frees nothing.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform(new DOMSource(document), new StreamResult(bos));
			byte[] xmlData = bos.toByteArray();
			bos.close();

			return xmlData;
		} catch (TransformerConfigurationException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage(),
					ex6);
		} catch (TransformerException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage(),
					ex6);
		} catch (TransformerFactoryConfigurationError ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage());
		} catch (IOException ex6) {
			// Only the message is kept for this failure; the original exception is not attached as
			// the cause.
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage());
		}
	}

	/**
	 * 对指定的xml文档内容数据进行签名,并将签名结果作为函数返回值返回。
	 * 将将签名结果作为返回值由调用者处理。
	 * @param toBeSignXmlData 待签名的xml文档内容数据
	 * @param xmlURL 待签名的xml文档内容的跟元素的id标识
	 * @param signPriKey 签名的私钥
	 * @param signCert 签名的证书
	 * @return 返回生成的签名结果xml文档数据
	 * @throws PKIException
	 */
	public byte[] xmlDataSignature(byte[] toBeSignXmlData, String xmlURL,
			JKey signPriKey, X509Cert signCert) throws PKIException {
		//get source from data
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// Same pipeline as the file variants, except the input comes from a byte array through a
		// stream.
		documentBuilderFactory.setNamespaceAware(true);
		DocumentBuilder documentBuilder = null;
		Document document = null;
		try {
			// 禁止解析外部实体
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(
					toBeSignXmlData);
			// Parsing from a stream has no base URI, so relative references inside the data cannot
			// be resolved against a location.
			document = documentBuilder.parse(bais);
		} catch (ParserConfigurationException ex1) {
			throw new PKIException("850926", "XML文件签名失败 "
					+ ex1.getMessage(), ex1);
		} catch (IOException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (SAXException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		}

		try {
			Constants.setSignatureSpecNSprefix("");
		} catch (XMLSecurityException ex) {
			throw new PKIException("850926", "XML文件签名失败 " + ex.getMessage(), ex);
		}
		PrivateKey priKey = Parser.convertPrivateKey(signPriKey);
		X509Certificate x509Cert = Parser.convertX509Cert(signCert);

		XMLSignature xmlSignature = null;
		try {
			xmlSignature = new XMLSignature(document, null,
					XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
		} catch (XMLSecurityException ex5) {
			throw new PKIException("850926", "XML文件签名失败 " + ex5.getMessage(),
					ex5);
		}

		Element root = IdResolver.getElementById(document, xmlURL);
		boolean enveloped = appendSignature(document, root, xmlURL, xmlSignature);
		xmlSignature.addResourceResolver(new ResolverFragment());
		Transforms transforms = new Transforms(document);
		try {
			if (enveloped) {
				transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			}
			transforms
					.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		} catch (TransformationException ex3) {
			throw new PKIException("850926", "XML文件签名失败 " + ex3.getMessage(),
					ex3);
		}
		try {
			xmlSignature.addDocument("#" + xmlURL, transforms,
					"http://www.w3.org/2000/09/xmldsig#sha1");
			xmlSignature.addKeyInfo(x509Cert);
			xmlSignature.sign(priKey);
		} catch (XMLSignatureException ex4) {
			throw new PKIException("850926", "XML文件签名失败 " + ex4.getMessage(),
					ex4);
		} catch (XMLSecurityException ex4) {
			throw new PKIException("850926", "XML文件签名失败 " + ex4.getMessage(),
					ex4);
		}
    //serialize into a byte array
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// The output encoding is the transformer's default, since no output properties are
			// set.
			transformer.transform(new DOMSource(document), new StreamResult(bos));
			byte[] xmlData = bos.toByteArray();
			bos.close();

			return xmlData;
		} catch (TransformerConfigurationException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage(),
					ex6);
		} catch (TransformerException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage(),
					ex6);
		} catch (TransformerFactoryConfigurationError ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage());
		} catch (IOException ex6) {
			throw new PKIException("850926", "XML文件签名失败 " + ex6.getMessage());
		}
	}

	/**
	 * 验证已经签名XML文档的签名操作 
	 * @param xmlSignFile 被验证的XML文档
	 * @param url 被验证的XML中的唯一标示。
	 * @return 返回验证结果
	 * @throws PKIException
	 */
	public boolean verifyXMLFileSignature(String xmlSignFile, String url)
			throws PKIException {
		try {
			FileInputStream fis = new FileInputStream(xmlSignFile);
			// Only the open can fail here; parse and verification errors come from verifySignature
			// with their own codes.
			return verifySignature(fis, url);
		} catch (FileNotFoundException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		}
	}

	/**
	 * 验证已经签名XML数据的签名操作
	 * @param xmlSignData 被验证的XML数据内容
	 * @param url 被验证的XML中的唯一标示。
	 * @return 返回验证结果
	 * @throws PKIException
	 */
	public boolean verifyXMLDataSignature(byte[] xmlSignData, String url)
			throws PKIException {
		// Wraps the bytes in a stream so file and in-memory input share one verification path.
		ByteArrayInputStream bais = new ByteArrayInputStream(xmlSignData);

		return verifySignature(bais, url);
	}

	/**
	 * 验证一个XML流。
	 * @param is 输入流对象
	 * @param url 被验证的XML中的唯一标示。
	 * @return 返回验证结果
	 * @throws PKIException
	 */
	public boolean verifySignature(InputStream is, String url)
			throws PKIException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		DocumentBuilder documentBuilder = null;
		Document document = null;
		try {
			// 禁止解析外部实体
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.parse(is);
		} catch (ParserConfigurationException ex1) {
			throw new PKIException("850926", "XML文件签名失败 "
					+ ex1.getMessage(), ex1);
		} catch (IOException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (SAXException ex2) {
			throw new PKIException("850926", "XML文件签名失败 " + ex2.getMessage(),
					ex2);
		}

		// Matches on the exact tag name, so only unprefixed Signature elements, as this class
		// writes them, are found; with several, the first in document order is checked.
		NodeList signNodeList = document.getElementsByTagName("Signature");

		if (signNodeList.getLength() < 1) {
			throw new PKIException("850927", "验证XML签名时,XML签名节点不存在");
		}
		Element eSign = (Element) signNodeList.item(0);

		XMLSignature xmlSignature = null;
		try {
			// The second argument becomes the library's base URI; the "#id" reference stored in
			// the signature still selects the signed element.
			xmlSignature = new XMLSignature(eSign, url);
		} catch (XMLSignatureException ex) {
			throw new PKIException("850930", "验证XML签名时出错 " + ex.getMessage());
		} catch (XMLSecurityException ex) {
			throw new PKIException("850930", "验证XML签名时出错 " + ex.getMessage());
		}

		// Required so the "#id" reference can be resolved to the element inside this document
		// during checking.
		xmlSignature.addResourceResolver(new ResolverFragment());

		KeyInfo ki = xmlSignature.getKeyInfo();
		if (ki != null) {
			X509Certificate cert = null;
			try {
				// Returns null when KeyInfo holds no certificate, which sends control to the
				// public-key branch.
				cert = xmlSignature.getKeyInfo().getX509Certificate();
			} catch (KeyResolverException ex) {
				throw new PKIException("850930", "验证XML签名时出错 "
						+ ex.getMessage());
			}

			if (cert != null) {
				boolean verify = false;
				try {
					// Recomputes each reference digest and checks the signature value with the
					// certificate's public key; a mismatch gives false rather than an exception.
					verify = xmlSignature.checkSignatureValue(cert);
				} catch (XMLSignatureException ex) {
					throw new PKIException("850930", "验证XML签名时出错 "
							+ ex.getMessage());
				}
				// Set even when verification returned false, so getSignCert then yields the
				// certificate of a signature that did not verify.
				verifyOpt = true;
				try {
					
					// Re-encodes the JCA certificate to its DER form and wraps it in the project's
					// X509Cert type for getSignCert.
					this.signCert = new X509Cert(cert.getEncoded());
					
				} catch (CertificateEncodingException ex) {
					throw new PKIException("850915",
							"获得签名者证书的X509Certificate编码失败 " + ex.getMessage(), ex);
				}catch (PKIException ex3){
					throw ex3;	
				}
				return verify;
			} else {
				// Clears any certificate from an earlier call so getSignCert cannot report a
				// signer this signature did not carry.
				verifyOpt = false;
				this.signCert = null;
				PublicKey pk = null;
				try {
					// Looks for a key value in KeyInfo when there is no certificate to take the
					// key from.
					pk = xmlSignature.getKeyInfo().getPublicKey();
				} catch (KeyResolverException ex) {
					throw new PKIException("850930", "验证XML签名时出错 "
							+ ex.getMessage());
				}

				if (pk != null) {
					try {
						return xmlSignature.checkSignatureValue(pk);
					} catch (XMLSignatureException ex) {
						throw new PKIException("850930", "验证XML签名时出错 "
								+ ex.getMessage());
					}
				} else {
					// Each missing piece has its own code: no public key here, no KeyInfo below,
					// no Signature element earlier.
					throw new PKIException("850929", "验证XML签名时,公钥不存在");
				}
			}
		} else {
			throw new PKIException("850928", "验证XML签名时,KEYINFO不存在");
		}
	}
	/**
	 * 用户获得签名者的证书
	 * @return 签名者的证书
	 * @throws PKIException
	 */
	public X509Cert getSignCert() throws PKIException{
		
		// Works only after a certificate-based verification on this same instance; before that, or
		// after a public-key-only one, it throws.
		if (this.verifyOpt) {
			return signCert;
		}else{
			throw new PKIException("850913", "没有执行验签名操作");
		}
	}
	
	
	/**
	 * Demo run: starts the crypto session, loads a signer key and certificate from a PKCS#12 file,
	 * signs an XML file's bytes for the element with ID "123", then verifies the result.
	 */
	public static void main(String[] args) {
		try {
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB", null);
			// The session is opened under the same name it was initialized with.
			jcrypto.openSession("JSOFT_LIB");

			XMLSignatureUtil xmlSignUtil = new XMLSignatureUtil();

			PKCS12 p12 = new PKCS12();
			p12.load("d:/temp/signer.pfx");
			// The PKCS#12 content must be decrypted before the private key and certificate can be
			// read from it.
			p12.decrypt("11111111".toCharArray());
			JKey priKey = p12.getPrivateKey();
			X509Cert x509Cert = p12.getCertificate();

			FileInputStream fis = new FileInputStream("D:/temp/request.xml");
			byte[] xmlData = new byte[fis.available()];
			// Reads the whole file into a buffer sized by available(), which for a local file
			// stream is the remaining length.
			fis.read(xmlData);
			fis.close();
			// The element with ID "123" must exist in the input or signing throws.
			byte[] xmlSignData = xmlSignUtil.xmlDataSignature(xmlData, "123",
					priKey, x509Cert);

			// Uses the same ID as signing and the same instance, which gets the output from the
			// previous call.
			xmlSignUtil.verifyXMLDataSignature(xmlSignData, "123");

			p12 = new PKCS12();
			p12.load("d:/temp/userCert.pfx");
			p12.decrypt("111".toCharArray());
			priKey = p12.getPrivateKey();
			x509Cert = p12.getCertificate();

			int a = 9;
		} catch (PKIException ex) {
			// PKIException carries an error code and a description, printed separately here.
			System.out.println("错误码:" + ex.getErrCode());
			System.out.println("错误信息:" + ex.getErrDesc());
			ex.getHistory();
		} catch (Exception ex) {
			System.out.println("错误:" + ex.toString());
		}

	}

}
