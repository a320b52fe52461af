/*
 * Runs ApiClient end to end against GatewayStandIn, a gateway run from a temporary directory.
 * start runs once for the class. It makes four apps, one for each signing or encryption mode,
 * registers each with the gateway and writes each one's properties file. Then one getInstance call
 * loads all four. Every test shares the static client and its loaded configs, so a test that
 * changes shared state puts it back in a finally block. code turns whatever an SDK call throws
 * into its ExceptionEnum code for comparison.
 */
package com.pingan.openbank.api.sdk.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.agree.cipher.jwt.JWT;
import cn.com.agree.cipher.sm2.SM2Keys;

import com.alibaba.fastjson.JSONObject;
import com.lorvatix.stubs.gateway.GatewayStandIn;
import com.pingan.openbank.api.sdk.client.ApiClient;
import com.pingan.openbank.api.sdk.common.http.HttpResult;
import com.pingan.openbank.api.sdk.common.util.SignSortUtils;
import com.pingan.openbank.api.sdk.entity.FileRequest;
import com.pingan.openbank.api.sdk.entity.FileRsp;
import com.pingan.openbank.api.sdk.entity.GetFile;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.entity.OrderFile;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.entity.Progress;
import com.pingan.openbank.api.sdk.entity.ProgressRequest;
import com.pingan.openbank.api.sdk.entity.SdkRequest;
import com.pingan.openbank.api.sdk.entity.SignRequest;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ApiClient against the gateway stand-in: one app per mode (SM4, JWE, plain, CA), all loaded at the first getInstance. */
public class ApiClientGatewayTest {

    private static File dir;
    private static GatewayStandIn gateway;
    private static ApiClient client;
    /**
     * Each app's SM2 pair by appId: index 0 is the private key the client signs with, index 1 the
     * public key the gateway and the tests verify with.
     */
    private static final Map<String, String[]> KEYS = new HashMap<>();

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("gateway").toFile();
        gateway = new GatewayStandIn(dir, 0);
        gateway.start();
        // A LinkedHashSet keeps the config paths in the order they were added.
        Set<String> configs = new LinkedHashSet<>();
        configs.add(config("sm4-app", ""));
        configs.add(config("jwe-app", "encryptMethod=JWE\n"));
        configs.add(config("plain-app", "encrypt=false\n"));
        configs.add(caConfig());
        client = ApiClient.getInstance(configs);
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    /** CA mode: an RSA PFX made by keytool, its certificate registered at the gateway. */
    private static String caConfig() throws Exception {
        File pfx = new File(dir, "ca-app.pfx");
        // Runs keytool from the running JRE to make a 2048-bit RSA key pair in a new PKCS12 file,
        // with the same password for the store and the key.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ca-app", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ca-app,O=test", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", pfx.getPath(), "-storepass", "pfx-pwd", "-keypass", "pfx-pwd")
                .inheritIO().start();
        // A non-zero exit means no PFX exists, so the test stops here rather than failing later
        // inside the client.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pfx)) {
            store.load(in, "pfx-pwd".toCharArray());
        }
        // The extra lines switch the app to CA signing with the RSA_SOFT tool, and the certificate
        // is handed to the gateway so it can check the app's signatures.
        return config("ca-app", "signMethod=CA\nCAType=RSA_SOFT\npfxPath=" + pfx.getPath() + "\npfxPwd=pfx-pwd\n",
                store.getCertificate("ca-app").getEncoded());
    }

    private static String config(String appId, String extra) throws Exception {
        return config(appId, extra, null);
    }

    private static String config(String appId, String extra, byte[] cert) throws Exception {
        String[] keys = SM2Keys.generateKeyPair();
        KEYS.put(appId, keys);
        // The gateway learns the app's secret and public key, and the client file gets the private
        // key, so the two sides share one key pair.
        gateway.addApp(appId, appId + "-secret", keys[1], cert);
        File file = new File(dir, appId + ".properties");
        Files.write(file.toPath(), (gateway.clientConfig(appId, appId + "-secret", keys[0]) + extra).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * The body, interface name and header are fixed; the tests below read them back from the
     * gateway's echo.
     */
    private static SdkRequest request(String appId, Class<?> target) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("account", "6222000011112222");
        body.put("amount", "100.00");
        SdkRequest request = new SdkRequest();
        request.setAppId(appId);
        request.setInterfaceName("bank/account/balance");
        request.setBody(body);
        request.setExtraHeaders(Collections.singletonMap("x-channel", "test"));
        request.setTargetClass(target);
        return request;
    }

    @Test
    public void invokeWorksInEveryEncryptionMode() {
        for (String appId : Arrays.asList("sm4-app", "jwe-app", "plain-app", "ca-app")) {
            // Each app takes a different encryption or signing path, and each must produce the
            // same decrypted echo: code "000000" and the request as the gateway saw it, with a
            // leading slash on the interface name.
            JSONObject reply = client.invoke(request(appId, JSONObject.class));
            assertEquals(appId, "000000", reply.getString("Code"));
            JSONObject data = reply.getJSONObject("Data");
            assertEquals("/bank/account/balance", data.getString("interfaceName"));
            assertEquals("6222000011112222", data.getJSONObject("request").getString("account"));
            assertEquals("test", data.getJSONObject("clientHeaders").getString("x-channel"));
        }
    }

    @Test
    public void bankSignedReplyPassesOutReqVerifyAndOutRespSignUsesTheAppKey() {
        // With a null target class the tests get the raw HttpResult, holding the bank's data and
        // sign as they arrived.
        HttpResult result = client.invoke(request("sm4-app", null));
        SignRequest verify = new SignRequest();
        verify.setAppId("sm4-app");
        verify.setBizData(result.getData());
        verify.setSign(result.getSign());
        assertTrue(client.outReqVerify(verify));
        // Raising the amount in the signed data must make verification throw SDK_API_SIGN_FAIL,
        // not return false.
        verify.setBizData(result.getData().replace("100.00", "900.00"));
        assertEquals(ExceptionEnum.SDK_API_SIGN_FAIL.getCode(), code(() -> client.outReqVerify(verify)));

        SignRequest sign = new SignRequest();
        sign.setAppId("sm4-app");
        sign.setBizData("{\"b\":\"2\",\"a\":\"1\"}");
        // Without sorting the JWS covers bizData as given; with sortable set it covers the sorted
        // text, here "a=1&b=2" from {"b":"2","a":"1"}.
        assertTrue(JWT.checkJWS(client.outRespSign(sign), KEYS.get("sm4-app")[1], sign.getBizData()));
        sign.setSortable(true);
        assertTrue(JWT.checkJWS(client.outRespSign(sign), KEYS.get("sm4-app")[1], "a=1&b=2"));
    }

    @Test
    public void uploadedFileDownloadsUnchanged() throws Exception {
        // The Chinese file name and content check that non-ASCII names and bytes survive the
        // upload and download.
        File file = new File(dir, "对账单.txt");
        Files.write(file.toPath(), "2024-01-01,100.00,张三\n".getBytes(StandardCharsets.UTF_8));
        FileRequest upload = new FileRequest();
        upload.setAppId("sm4-app");
        upload.setFile(file);
        upload.setFilePathName("/upload/对账单.txt");
        String fileNo = client.fileUpload(upload);

        FileRequest download = new FileRequest();
        download.setAppId("sm4-app");
        download.setFileNo(fileNo);
        download.setFilePathName(new File(dir, "downloaded.txt").getPath());
        client.fileDownLoad(download);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(download.getFilePathName()).toPath()));

        // Error paths: an unknown fileNo gives DOWNLOAD_FILE_SERVER_FAIL, a null fileNo gives
        // UPLOAD_FILE_FAIL, and uploading a file that does not exist gives UPLOAD_FILE_NULL.
        download.setFileNo("no-such-file");
        assertEquals(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL.getCode(), code(() -> client.fileDownLoad(download)));
        download.setFileNo(null);
        assertEquals(ExceptionEnum.UPLOAD_FILE_FAIL.getCode(), code(() -> client.fileDownLoad(download)));
        upload.setFile(new File(dir, "missing.txt"));
        assertEquals(ExceptionEnum.UPLOAD_FILE_NULL.getCode(), code(() -> client.fileUpload(upload)));
    }

    @Test
    public void receiptsAreListedDownloadedAndTracked() throws Exception {
        // Two receipts, 3000 zero bytes and the 9-byte text "receipt 2", which is where the
        // expected file size "9" comes from.
        Files.write(new File(gateway.getReceiptsDir(), "R001.pdf").toPath(), new byte[3000]);
        Files.write(new File(gateway.getReceiptsDir(), "R002.pdf").toPath(), "receipt 2".getBytes(StandardCharsets.UTF_8));
        GetFile query = new GetFile();
        query.setAppId("jwe-app");
        query.setAccount("6222000011112222");
        query.setBeginDate("20240101");
        query.setEndDate("20240131");
        assertEquals(2, ((FileRsp) client.queryOrderFile(query)).getData().size());
        // The same query through the CA app must list both receipts in name order, with code
        // "200".
        query.setAppId("ca-app");
        FileRsp list = client.queryOrderFile(query);
        assertEquals("200", list.getCode());
        assertEquals("R001.pdf", list.getData().get(0).getFileName());
        assertEquals("9", list.getData().get(1).getFileSize());

        File down = new File(dir, "receipts-down");
        down.mkdir();
        OrderFileRequest request = new OrderFileRequest();
        request.setAppId("ca-app");
        request.setDownPath(down.getPath());
        request.setOrderFiles(list.getData());
        // The download runs as a task named in the return value; the loop polls every 100 ms for
        // up to 10 seconds until both files report "100%". On timeout the loop also ends, and the
        // asserts below then fail.
        String task = client.orderFileDownload(request);
        ProgressRequest progress = new ProgressRequest();
        progress.setTaskName(task);
        progress.setDownPath(down.getPath());
        long until = System.currentTimeMillis() + 10000;
        List<Progress> state;
        do {
            Thread.sleep(100);
            state = client.queryProgress(progress);
        } while (!(state.size() == 2 && state.stream().allMatch(p -> "100%".equals(p.getProgress())))
                && System.currentTimeMillis() < until);
        assertEquals(2, state.size());
        assertEquals("100%", state.get(0).getProgress());
        assertEquals("100%", state.get(1).getProgress());
        for (OrderFile f : list.getData()) {
            assertArrayEquals(Files.readAllBytes(new File(gateway.getReceiptsDir(), f.getFileName()).toPath()),
                    Files.readAllBytes(new File(down, f.getFileName()).toPath()));
        }
        // An unknown task name gives SDK_DOWN_FILE_Task_EMPTY_FAIL, and a download directory that
        // does not exist gives SDK_DOWN_FILE_PATH_FAIL.
        progress.setTaskName("PABank-unknown");
        assertEquals(ExceptionEnum.SDK_DOWN_FILE_Task_EMPTY_FAIL.getCode(), code(() -> client.queryProgress(progress)));
        request.setDownPath(new File(dir, "no-such-dir").getPath());
        assertEquals(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL.getCode(), code(() -> client.orderFileDownload(request)));
    }

    @Test
    public void gatewayRefusesAChangedSignature() throws Exception {
        // The returned config is the one the client signs with, so swapping in a fresh private key
        // makes the gateway's check against the registered public key fail with SERVER_ERROR.
        OpenBankConfig config = AbstractApiClient.getOpenBankConfig("plain-app");
        String key = config.getAppPrivateKey();
        config.setAppPrivateKey(SM2Keys.generateKeyPair()[0]);
        try {
            assertEquals(ExceptionEnum.SERVER_ERROR.getCode(), code(() -> client.invoke(request("plain-app", null))));
        } finally {
            // Restoring the key keeps plain-app usable for other tests that share the static
            // client.
            config.setAppPrivateKey(key);
        }
    }

    @Test
    public void configMissingARequiredKeyIsRefused() throws Exception {
        File file = new File(dir, "incomplete.properties");
        // An empty secret, with "00" as the key, must be refused at load with CONFIG_PARAM_ERROR,
        // and the message must name appSecret.
        Files.write(file.toPath(), gateway.clientConfig("x-app", "", "00").getBytes(StandardCharsets.UTF_8));
        try {
            ApiClient.getInstance(file.getPath());
            fail();
        } catch (RuntimeException e) {
            assertEquals(ExceptionEnum.CONFIG_PARAM_ERROR.getCode(), code(() -> {
                // The lambda rethrows the caught exception so code can read its code.
                throw e;
            }));
            assertTrue(e.getMessage(), e.getMessage().contains("appSecret"));
        }
    }

    @Test
    public void twoConfigsFromPropertiesAreNotTakenForOne() throws Exception {
        // The shared map is copied and cleared so only the two apps loaded below exist; with two
        // configs the no-argument getOpenBankConfig has no single answer and throws
        // CONFIG_EXIST_MANY_ERROR.
        Map<String, OpenBankConfig> loaded = new HashMap<>(AbstractApiClient.OPEN_BANK_CONFIG_MAP);
        AbstractApiClient.OPEN_BANK_CONFIG_MAP.clear();
        try {
            for (String appId : Arrays.asList("props-a", "props-b")) {
                String[] keys = SM2Keys.generateKeyPair();
                gateway.addApp(appId, appId + "-secret", keys[1], null);
                Properties properties = new Properties();
                properties.load(new StringReader(gateway.clientConfig(appId, appId + "-secret", keys[0])));
                AbstractApiClient.init(properties, null);
            }
            assertEquals(ExceptionEnum.CONFIG_EXIST_MANY_ERROR.getCode(), code(() -> AbstractApiClient.getOpenBankConfig()));
        } finally {
            // Putting the saved configs back keeps the four apps from start available to the other
            // tests.
            AbstractApiClient.OPEN_BANK_CONFIG_MAP.clear();
            AbstractApiClient.OPEN_BANK_CONFIG_MAP.putAll(loaded);
        }
    }

    /** The ExceptionEnum code of what the call throws. */
    static String code(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            try {
                // Reflection reads a public getCode from any exception class that has one; an
                // exception without it is rethrown as it is. A call that returns normally becomes
                // an AssertionError below.
                return (String) e.getClass().getMethod("getCode").invoke(e);
            } catch (ReflectiveOperationException notSdk) {
                throw e;
            }
        }
        throw new AssertionError("no exception");
    }
}
