/*
 * Tests the SDK's SM2 signing, JWE encryption, sorted-text and CBEL message helpers without any
 * server. Two SM2 key pairs are made once for the class. app is the matching pair and other is a
 * second pair used to show that a wrong key fails. Index 0 is the private key and index 1 the
 * public key. assertError expects a failure of one ExceptionEnum code, carried by an
 * OpenBankSdkException.
 */
package com.pingan.openbank.api.sdk.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.agree.cipher.jwt.variant.KeyStore;
import cn.com.agree.cipher.jwt.variant.TemporaryKey;
import cn.com.agree.cipher.sm2.SM2Keys;

import com.pingan.openbank.api.sdk.common.SdkCASignature;
import com.pingan.openbank.api.sdk.common.util.SignSortUtils;
import com.pingan.openbank.api.sdk.common.util.SimpleMessageUtil;
import com.pingan.openbank.api.sdk.entity.CbelReqMessageBean;
import com.pingan.openbank.api.sdk.entity.CbelRespMessageBean;
import com.pingan.openbank.api.sdk.entity.CbelSdkProperties;
import com.pingan.openbank.api.sdk.entity.FileRsp;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signing, encryption and message helpers of the SDK, without a server. */
public class SdkCipherTest {

    private static String[] app;
    private static String[] other;
    private static final String BODY = "{\"amount\":\"12.50\",\"payee\":\"张三\"}";

    @BeforeClass
    public static void keys() throws Exception {
        app = SM2Keys.generateKeyPair();
        other = SM2Keys.generateKeyPair();
    }

    @Test
    public void signatureVerifiesOnlyWithTheMatchingKeyAndText() {
        // Signing takes the private key and verifying the public one. A wrong key or changed text
        // returns false, but a string that is not a JWS at all throws SERCURITY_CHECK_ERROR.
        String sign = SdkSignature.sign("app1", app[0], BODY);
        assertTrue(SdkSignature.verifySign(sign, app[1], BODY));
        assertFalse(SdkSignature.verifySign(sign, other[1], BODY));
        assertFalse(SdkSignature.verifySign(sign, app[1], BODY.replace("12.50", "99.50")));
        // the sorted form does not depend on the key order of the JSON
        String sorted = SdkSignature.sortSign("app1", app[0], BODY);
        assertTrue(SdkSignature.verifySortSign(sorted, app[1], "{\"payee\":\"张三\",\"amount\":\"12.50\"}"));
        assertError(ExceptionEnum.SERCURITY_CHECK_ERROR, () -> SdkSignature.verifySign("not-a-jws", app[1], BODY));
    }

    @Test
    public void sm4VariantJweAndJweDecryptOnlyWithTheMatchingPrivateKey() {
        // Encryption takes the public key and decryption the private key; five dot-separated parts
        // is the compact JWE form.
        String sm4 = SdkSignature.encryptDataWithSM4("app1", app[1], BODY);
        assertEquals(5, sm4.split("\\.").length);
        assertEquals(BODY, SdkSignature.decryptDataWithSM4(sm4, app[0]));
        assertError(ExceptionEnum.SERCURITY_JWE_DE_ERROR, () -> SdkSignature.decryptDataWithSM4(sm4, other[0]));

        String jwe = SdkSignature.encryptData("app1", app[1], BODY);
        assertEquals(BODY, SdkSignature.decryptData(jwe, app[0]));
        assertError(ExceptionEnum.SERCURITY_JWE_DE_ERROR, () -> SdkSignature.decryptData(jwe, other[0]));
        // An unusable public key such as "zz" fails at encryption with SERCURITY_JWE_EN_ERROR,
        // while a wrong private key fails at decryption with SERCURITY_JWE_DE_ERROR.
        assertError(ExceptionEnum.SERCURITY_JWE_EN_ERROR, () -> SdkSignature.encryptData("app1", "zz", BODY));
    }

    @Test
    public void caVariantJweRoundTripsWithTheTemporaryKey() throws Exception {
        // The temporary key is kept per appId, so a key fetched for "app2" cannot decrypt what was
        // encrypted for "app1", and a three-part string is refused as well.
        TemporaryKey key = KeyStore.doGetOrStoreKey("app1", app[1]);
        String jwe = SdkCASignature.encryptDataWithSM4("app1", key, BODY);
        assertEquals(BODY, SdkCASignature.decryptDataWithSM4(jwe, key));
        TemporaryKey otherKey = KeyStore.doGetOrStoreKey("app2", app[1]);
        assertError(ExceptionEnum.SERCURITY_JWE_DE_ERROR, () -> SdkCASignature.decryptDataWithSM4(jwe, otherKey));
        assertError(ExceptionEnum.SERCURITY_JWE_DE_ERROR, () -> SdkCASignature.decryptDataWithSM4("a.b.c", key));
    }

    @Test
    public void signSortUtilsSortsKeysAndSkipsNulls() {
        // Keys come out in order a, b, c; the null "n" is dropped, the string x has no quotes, and
        // the nested object keeps JSON form with its own keys sorted, y before z.
        assertEquals("a=x&b=2&c={\"y\":2,\"z\":1}",
                SignSortUtils.getSignPlainText("{\"b\":2,\"n\":null,\"c\":{\"z\":1,\"y\":2},\"a\":\"x\"}"));
    }

    @Test
    public void cbelMessagesAreBuiltAndParsed() {
        // In the anonymize spec '#' separates transaction codes, '|' splits a code from its fields
        // and commas split the fields; the expected "[name, idNo]" shows the space before idNo is
        // trimmed.
        CbelSdkProperties props = new CbelSdkProperties.Builder(app[0], app[1], "cbel-app", "http://127.0.0.1/cbel")
                .reqAnonymizeField("T1|name, idNo#T2|card").cbelSdkTxnCodes("T1,T2").build();
        assertEquals("[name, idNo]", props.reqAnonymizeMap.get("T1").toString());
        CbelReqMessageBean req = SimpleMessageUtil.buildReqMessage(BODY, props);
        assertEquals("cbel-app", req.getApplicationId());
        assertEquals("SM2", req.getSignType());
        assertEquals(BODY, req.getBizContent());
        // The generated consumer sequence number is expected to be 22 characters long.
        assertEquals(22, req.getCnsmrSeqNo().length());

        CbelRespMessageBean resp = new CbelRespMessageBean();
        resp.setBizContent("{\"code\":\"200\",\"msg\":\"ok\"}");
        // The response's bizContent is parsed into the target class, returned unchanged for
        // String, and gives null when empty.
        assertEquals("ok", SimpleMessageUtil.parseRespMessage(resp, FileRsp.class).getMsg());
        assertEquals(resp.getBizContent(), SimpleMessageUtil.parseRespMessage(resp, String.class));
        resp.setBizContent("");
        assertNull(SimpleMessageUtil.parseRespMessage(resp, FileRsp.class));
        try {
            // An empty applicationId is refused at build, with a message naming the field.
            new CbelSdkProperties.Builder(app[0], app[1], "", "http://127.0.0.1/cbel").build();
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("applicationId"));
        }
    }

    static void assertError(ExceptionEnum expected, Runnable call) {
        try {
            call.run();
            // fail's AssertionError is not an OpenBankSdkException, so it passes through the
            // catch, as does any other exception type.
            fail("expected " + expected);
        } catch (OpenBankSdkException e) {
            assertEquals(e.getMessage(), expected.getCode(), e.getCode());
        }
    }
}
