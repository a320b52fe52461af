package com.lorvatix.util.pki.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;

public class XMLSignatureUtilTest {
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<Root><Request Id=\"req1\"><Amount>100</Amount></Request><Note>free</Note></Root>";

	@Test
	public void signAndVerifyByElementId() throws Exception {
		TestPki pki = new TestPki();
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		JKey key = KeyUtil.getPriKey(pki.pfx, "111111");
		X509Cert cert = CertUtil.getCert(pki.pfx, "111111");

		XMLSignatureUtil util = new XMLSignatureUtil();
		String signed = new String(util.xmlDataSignature(XML.getBytes("UTF-8"), "req1", key, cert), "UTF-8");
		assertTrue(signed.contains("<Reference URI=\"#req1\">"));
		assertTrue(util.verifyXMLDataSignature(signed.getBytes("UTF-8"), "req1"));
		assertEquals(cert.getSubject(), util.getSignCert().getSubject());
		// outside the signed element a change is allowed, inside it is not
		assertTrue(new XMLSignatureUtil().verifyXMLDataSignature(signed.replace("free", "other").getBytes("UTF-8"), "req1"));
		assertFalse(new XMLSignatureUtil().verifyXMLDataSignature(signed.replace(">100<", ">900<").getBytes("UTF-8"), "req1"));

		File in = new File(pki.dir, "req.xml");
		File out = new File(pki.dir, "req.signed.xml");
		Files.write(in.toPath(), XML.getBytes("UTF-8"));
		util.xmlFileSignature(in.getPath(), out.getPath(), "req1", key, cert);
		assertTrue(util.verifyXMLFileSignature(out.getPath(), "req1"));
		try {
			new XMLSignatureUtil().verifyXMLFileSignature(in.getPath(), "req1");
			fail();
		} catch (PKIException e) {
			assertEquals("850927", e.getErrCode());
		}
	}
}
