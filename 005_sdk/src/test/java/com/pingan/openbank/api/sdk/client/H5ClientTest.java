package com.pingan.openbank.api.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.agree.cipher.sm2.SM2Keys;

import com.alibaba.fastjson.JSONObject;
import com.lorvatix.stubs.gateway.GatewayStandIn;
import com.pingan.openbank.api.sdk.entity.FileRequest;
import com.pingan.openbank.api.sdk.entity.SdkRequest;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** H5Client's auto-login call against the gateway stand-in. */
public class H5ClientTest {

    @Test
    public void autoLoginReturnsTheGatewaysLoginUrl() throws Exception {
        File dir = Files.createTempDirectory("h5").toFile();
        GatewayStandIn gateway = new GatewayStandIn(dir, 0);
        gateway.start();
        try {
            String[] keys = SM2Keys.generateKeyPair();
            gateway.addApp("h5-app", "h5-secret", keys[1], null);
            File config = new File(dir, "h5.properties");
            Files.write(config.toPath(), (gateway.clientConfig("h5-app", "h5-secret", keys[0]) + "encryptMethod=JWE\n")
                    .getBytes(StandardCharsets.UTF_8));
            H5Client client = H5Client.getInstance(config.getPath());

            SdkRequest request = new SdkRequest();
            request.setInterfaceName("H5-LOAN-01");
            request.setBody(Collections.singletonMap("userId", "u-1001"));
            request.setTargetClass(JSONObject.class);
            JSONObject data = ((JSONObject) client.invoke(request)).getJSONObject("Data");
            assertEquals("H5-LOAN-01", data.getString("h5Id"));
            assertTrue(data.getString("loginUrl").startsWith(gateway.url() + "/h5/H5-LOAN-01?ticket="));
            assertEquals("u-1001", data.getJSONObject("request").getString("userId"));

            try {
                client.fileUpload(new FileRequest());
                fail();
            } catch (OpenBankSdkException e) {
                assertEquals(ExceptionEnum.NOT_SUPPORT_OPERATION.getCode(), e.getCode());
            }
        } finally {
            gateway.stop();
        }
    }
}
