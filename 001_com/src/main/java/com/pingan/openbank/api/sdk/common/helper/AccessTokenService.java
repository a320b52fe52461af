/*
 * Fetches OAuth2 client-credentials access tokens and stores each one on the matching
 * OpenBankConfig, where SDKRestClient later reads it into the Authorization header. refreshToken
 * posts the app's id, secret and scope to /as/token.oauth2 through postNotDecrypt, then walks
 * content.result.access_token in the reply. scheduleRefreshToken repeats that every tokenInterval
 * minutes on its own single-thread executor. When a scheduled refresh fails, a separate retry loop
 * runs every 5 seconds and shuts itself down after its first success. Each operation has a form
 * that takes an app id and a form that uses the default config.
 */
package com.pingan.openbank.api.sdk.common.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AccessTokenService {

    private static Logger log = LoggerFactory.getLogger(AccessTokenService.class);

    /**
     * The first refresh runs one full tokenInterval after this call, not at once, and the unit is
     * minutes, so a tokenInterval of 30 refreshes at 30, 60, 90 minutes. Each call starts a new
     * executor.
     */
    protected static void scheduleRefreshToken(String appId) {
        final OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(appId);
        Long tokenInterval = openBankConfig.getTokenInterval();
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

        //定时去拿token
        class refreshTime implements Runnable {
            public void run() {
                try {
                    // The exception is caught because a scheduleAtFixedRate task that throws gets
                    // no further runs, which would stop the minute-level refresh for good.
                    AccessTokenService.refreshToken(openBankConfig.getAppId());
                    log.info("accessToken 已刷新");
                } catch (Exception e) {
                    log.error("刷新accessToken 失败", e);
                    // The retry loop runs beside this schedule and does not replace it, so the
                    // next minute-level run still happens.
                    scheduleRefreshTokenByFive(openBankConfig.getAppId());
                }
            }
        }
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new refreshTime(), tokenInterval, tokenInterval, TimeUnit.MINUTES);
    }

    /**
     * The first try comes 5 seconds after the failure, with one more every 5 seconds. Failures are
     * only logged, so the loop goes on until a refresh succeeds.
     */
    protected static void scheduleRefreshTokenByFive(String appId) {
        Long tokenInterval = 5L;
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessTokenService.refreshToken(appId);
                    log.info("accessToken 已刷新");
                    // Shutting down from inside the task cancels this periodic task, so no run
                    // comes after the first success.
                    scheduledThreadPoolExecutor.shutdown();
                } catch (Exception e) {
                    log.error("刷新accessToken 失败", e);
                }
            }
        }, tokenInterval, tokenInterval, TimeUnit.SECONDS);
    }

    /**
     * Same retry loop as above, but it refreshes the token of the default config.
     */
    protected static void scheduleRefreshTokenByFive() {
        Long tokenInterval = 5L;
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessTokenService.refreshToken();
                    log.info("accessToken 已刷新");
                    scheduledThreadPoolExecutor.shutdown();
                } catch (Exception e) {
                    log.error("刷新accessToken 失败", e);
                }
            }
        }, tokenInterval, tokenInterval, TimeUnit.SECONDS);
    }

    /**
     * Returns the new token after storing it on the config, so later request headers carry it.
     * Every failure, including a missing init, comes out as SERVER_TOKEN_ERROR with the cause
     * attached.
     */
    protected static String refreshToken(String appId) {
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(appId);
        // The request uses the id held by the resolved config, not the argument as passed.
        appId = openBankConfig.getAppId();
        try {
            // The check is inside the try, so MUST_INIT reaches the caller wrapped as
            // SERVER_TOKEN_ERROR.
            if (!AbstractApiClient.getInitFlag()) {
                throw new OpenBankSdkRunTimeException(ExceptionEnum.MUST_INIT);
            }
            HashMap<String, Object> data = clientCredentialsToken(appId);

            HashMap result = data;
            String code = (String) result.get("Code");
            // Any Code other than "000000" counts as failure. A missing content or result map
            // fails on the next lines and is wrapped the same way.
            if (!"000000".equals(code)) {
                throw new RuntimeException("获取Token失败");
            }
            HashMap result2 = (HashMap) result.get("content");
            HashMap result3 = (HashMap) result2.get("result");
            String token = (String) result3.get("access_token");
            openBankConfig.setAccessToken(token);
            return token;
        } catch (Exception e) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SERVER_TOKEN_ERROR, e);
        }
    }

    //刷新token
    protected static String refreshToken() {
        // Same flow as the app-id form, but it uses the default config.
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig();
        try {
            if (!AbstractApiClient.getInitFlag()) {
                throw new OpenBankSdkRunTimeException(ExceptionEnum.MUST_INIT);
            }
            HashMap<String, Object> data = clientCredentialsToken();

            HashMap result = data;
            String code = (String) result.get("Code");
            if (!"000000".equals(code)) {
                throw new RuntimeException("获取Token失败");
            }
            HashMap result2 = (HashMap) result.get("content");
            HashMap result3 = (HashMap) result2.get("result");
            String token = (String) result3.get("access_token");
            openBankConfig.setAccessToken(token);
            return token;
        } catch (Exception e) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SERVER_TOKEN_ERROR, e);
        }
    }

    //获取token
    private static HashMap<String, Object> clientCredentialsToken(String appId) throws IOException {
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(appId);
        appId = openBankConfig.getAppId();
        String scope = openBankConfig.getScope();
        String clientSecret = openBankConfig.getAppSecret();

        // These fields form the body of the client-credentials request. postNotDecrypt signs it
        // but neither encrypts it nor decrypts the reply.
        HashMap<String, String> bizData = new HashMap<>();
        bizData.put("grantType", "client_credentials");
        bizData.put("scope", scope);
        bizData.put("clientId", appId);
        bizData.put("clientSecret", clientSecret);

        // The empty header map means no x-client-headers header is sent.
        HashMap<String, Object> data = AbstractApiClient.postNotDecrypt(appId, "/as/token.oauth2", new HashMap<>(), bizData, new TypeReference<HashMap<String, Object>>() {
        });

        return data;
    }

    //获取token
    private static HashMap<String, Object> clientCredentialsToken() {
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig();
        String scope = openBankConfig.getScope();
        String clientSecret = openBankConfig.getAppSecret();
        HashMap<String, String> bizData = new HashMap<>();
        bizData.put("grantType", "client_credentials");
        bizData.put("scope", scope);
        bizData.put("clientId", openBankConfig.getAppId());
        bizData.put("clientSecret", clientSecret);

        // This form passes no app id, so the client resolves the app id on its own.
        HashMap<String, Object> data = AbstractApiClient.postNotDecrypt("/as/token.oauth2", new HashMap<>(), bizData, new TypeReference<HashMap<String, Object>>() {
        });
        return data;
    }
}
