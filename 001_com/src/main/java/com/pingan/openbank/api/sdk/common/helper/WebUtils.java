/*
 * Sends one JSON POST per call and returns the status, body and response signature header as an
 * HttpResult. Each call builds a new client, adding a proxy only when the appId's config enables
 * it, and try-with-resources closes both the client and the response. A non-200 status throws
 * SERVER_ERROR with the URL, status and body. An IOException becomes SERVER_ERROR with the cause
 * attached. The OpenBankSdkException thrown here is unchecked and not an IOException, so it passes
 * the catch unchanged.
 */
package com.pingan.openbank.api.sdk.common.helper;

import com.pingan.openbank.api.sdk.common.http.HttpResult;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * HTTP POST（JSON），按配置走代理；返回报文与返回签名
 */
class WebUtils {

    static HttpResult doPost(String url, Map<String, String> headers, String body) {
        // The appId comes from AbstractApiClient.checkAppIdOnlyOne rather than from the caller.
        return doPost(AbstractApiClient.checkAppIdOnlyOne(), url, headers, body);
    }

    /**
     * 非200状态按服务异常抛出
     */
    static HttpResult doPost(String appId, String url, Map<String, String> headers, String body) {
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(appId);
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (openBankConfig.isEnableProxy()) {
            builder.setProxy(new HttpHost(openBankConfig.getProxyHost(), openBankConfig.getProxyPort()));
        }
        HttpPost httpPost = new HttpPost(url);
        // headers must not be null; each entry is added as given, so duplicate names stay.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpPost.addHeader(header.getKey(), header.getValue());
        }
        httpPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = builder.build();
             CloseableHttpResponse response = client.execute(httpPost)) {
            HttpResult httpResult = new HttpResult();
            httpResult.setStatus(response.getStatusLine().getStatusCode());
            // The body is read fully while the response is still open; a response without an
            // entity leaves data null.
            httpResult.setData(response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            Header sign = response.getFirstHeader("x-pab-signature");
            httpResult.setSign(sign == null ? null : sign.getValue());
            // The status is checked after the body is read so the error can include it; any other
            // status, including other 2xx codes, also throws.
            if (httpResult.getStatus() != 200) {
                throw new OpenBankSdkException(ExceptionEnum.SERVER_ERROR, url + "，HTTP " + httpResult.getStatus() + "：" + httpResult.getData());
            }
            return httpResult;
        } catch (IOException e) {
            throw new OpenBankSdkException(ExceptionEnum.SERVER_ERROR, url, e);
        }
    }
}
