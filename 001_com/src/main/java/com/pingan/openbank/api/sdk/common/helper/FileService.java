/*
 * Uploads and downloads files through HTTP endpoints configured per key, and queries and
 * batch-downloads receipt files with progress tracking. Each operation loads an OpenBankConfig
 * through AbstractApiClient, checks the entries it needs, builds a new HttpClient (proxied when
 * configured), and signs a small JSON body with either the app private key or a CA signing tool.
 * The signature goes into a "sign" header on a POST. Batch downloads run on the shared ThreadPool
 * as an OrderFileService task. Streamed bytes then append lines to a progress log, which
 * queryProgres reads back by task name.
 */
package com.pingan.openbank.api.sdk.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pingan.b2bic.Sign.SignFactory;
import com.pingan.b2bic.Sign.sign.ISign;
import com.pingan.openbank.api.sdk.common.SdkCASignature;
import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.common.util.Md5Util;
import com.pingan.openbank.api.sdk.common.util.SignSortUtils;
import com.pingan.openbank.api.sdk.common.util.ThreadPool;
import com.pingan.openbank.api.sdk.entity.DownloadSignVo;
import com.pingan.openbank.api.sdk.entity.FileRsp;
import com.pingan.openbank.api.sdk.entity.GetFile;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.entity.Progress;
import com.pingan.openbank.api.sdk.entity.UploadSignVo;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;

import io.jsonwebtoken.lang.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileService {
    private static Logger log = LoggerFactory.getLogger(FileService.class);

    /**
     * Uses the file's own name and byte length as the upload metadata, then delegates to the full
     * overload.
     */
    protected static String fileUpload(String key,File file,String filePathName) {
        if (!file.exists() && file.length() == 0) {
            log.error("文件不能为空！");
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_FILE_NULL, "文件不能为空！");
        }
        return fileUpload(key, file, file.getName(), file.length(),filePathName);
    }

    /**
     * 上传文件，返回文件唯一标识
     *
     * @param key :调用接口配置标识
     * @param file
     * @param metaFileName
     * @return
     */
    protected static String fileUpload(String key,File file, String metaFileName, long metaFileSize,String filePathName) {
        // Configuration is checked before the file is read, so a missing upload URL, appId or
        // private key fails before any hashing or network work.
        OpenBankConfig openBankConfig = checkAndGetUploadConfig(key);
        String url = openBankConfig.getFileUploadUrl();
        String appId = openBankConfig.getAppId();
        String fileMd5 = "";
        try {
            // The MD5 of the whole file content is sent both as a header and inside the signed
            // body, so the two must agree.
            fileMd5 = Md5Util.getFileMd5(file);
        } catch (FileNotFoundException e) {
            throw new OpenBankSdkException("","编码异常",e);
        }
        String appPrivateKey = openBankConfig.getAppPrivateKey();

        HttpClient clients = getHttpClient(key);
        HttpPost filePost = new HttpPost(url);
        filePost.addHeader("md5", fileMd5);
        filePost.addHeader("appId", appId);
        // A non-empty path is URL-encoded as UTF-8; a null or empty path is passed through as it
        // stands.
        if(!StringUtil.isEmpty(filePathName)) {
            try {
                filePost.addHeader("filePathName", URLEncoder.encode(filePathName,"utf-8"));
            } catch (UnsupportedEncodingException e) {
                throw new OpenBankSdkException(ExceptionEnum.UPLOAD_UNSUPPORTED_ENCODING_EXCEPTION,e);
            }
        }else {
            filePost.addHeader("filePathName", filePathName);
        }
        // The signed body carries the encoded file name, md5, appId, container and size as a
        // string, for example 2048 becomes "2048"; filePathName is not part of it.
        UploadSignVo body = new UploadSignVo();
        String container = openBankConfig.getContainer();
        filePost.addHeader("container", container);
        filePost.addHeader("fileSize", metaFileSize + "");
        try {
            filePost.addHeader("fileName", URLEncoder.encode(metaFileName,"utf-8"));
            body.setFileName(URLEncoder.encode(metaFileName,"utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_UNSUPPORTED_ENCODING_EXCEPTION,e);
        }
        body.setMd5(fileMd5);
        body.setAppId(appId);
        body.setContainer(container);
        body.setFileSize(metaFileSize + "");
        // The signature covers the fastjson serialization of the body, so the fields above must
        // match the headers the server reads.
        String sign = SdkSignature.sign(appId, appPrivateKey, JSONObject.toJSONString(body));
        filePost.addHeader("sign", sign);

        String result = null;
        JSONObject json = null;
        String fileNo = null;
        try {
            // 以multipart表单方式上传文件
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // The file goes as a binary part named "file" in a multipart form, with UTF-8 set as
            // the form charset.
            multipartEntityBuilder.setContentType(ContentType.MULTIPART_FORM_DATA);
            multipartEntityBuilder.addBinaryBody("file", file);
            multipartEntityBuilder.setCharset(Charset.forName("utf-8"));
            HttpEntity requestEntity = multipartEntityBuilder.build();
            filePost.setEntity(requestEntity);
            HttpResponse response = clients.execute(filePost);
            // The response body is read fully as UTF-8 text before any JSON parsing, so the raw
            // text can be logged.
            result = EntityUtils.toString(response.getEntity(), Strings.UTF_8);
            log.info("调用文件上传接口,接口响应参数为" + result);
        } catch (IOException e) {
            log.error("请求文件应用上传服务异常", e);
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_FILE_FAIL, "请求文件应用上传服务异常,url：" + url);
        }
        json = JSONObject.parseObject(result);
        // Only a present code other than 200 is treated as failure; a response without a code
        // falls through to reading data.fileNo.
        Integer code = (Integer) json.get("code");
        if (code != null && code != 200) {
            log.error((String) (json.get("msg")));
            throw new OpenBankSdkException(String.valueOf(json.get("code")), (String) json.get("msg"));
        }
        // The response is parsed again and the file number is taken from the nested "data" object;
        // that number is what the download methods take as fileNo.
        fileNo = (String) ((JSONObject) JSONObject.parseObject(result).get("data")).get("fileNo");
        log.info("文件上传成功，文件唯一标识：" + fileNo);
        return fileNo;
    }

    /**
     * 下载文件到指定路径
     *
     * @param fileNo
     * @param filePathName
     */
    protected static void fileDownLoad(String key,String fileNo, String filePathName) {
        // An empty file number is rejected before any configuration lookup or network call.
        if (StringUtil.isEmpty(fileNo)) {
            log.error("文件名或者文件编号不能为空！");
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_FILE_FAIL, "下载文件失败，文件名或者文件编号不能为空");
        }
        OpenBankConfig openBankConfig = checkAndGetDownLoadConfig(key);
        String appId = openBankConfig.getAppId();
        String container = openBankConfig.getContainer();
        String url = openBankConfig.getFileDownLoadUrl();
        HttpClient clients = getHttpClient(key);
        HttpPost httpPost = new HttpPost(openBankConfig.getFileDownLoadUrl());
        httpPost.addHeader("appId", appId);
        httpPost.addHeader("container", container);
        try {
            // The header carries the URL-encoded file number, while the signed body below holds
            // the raw value.
            httpPost.addHeader("fileNo", URLEncoder.encode(fileNo,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_UNSUPPORTED_ENCODING_EXCEPTION,e);
        }
        DownloadSignVo body = new DownloadSignVo();
        body.setFileNo(fileNo);
        body.setAppId(appId);
        body.setContainer(container);
        log.debug("签名：" + JSONObject.toJSONString(body));
        String sign = SdkSignature.sign(appId, openBankConfig.getAppPrivateKey(), JSONObject.toJSONString(body));
        httpPost.addHeader("sign", sign);
        try {
            HttpResponse httpRps = clients.execute(httpPost);
            HttpEntity entity = httpRps.getEntity();
            // Only HTTP 200 writes the body to disk, creating or overwriting the file at
            // filePathName; the stream is closed in the finally block.
            if (httpRps.getStatusLine().getStatusCode() == 200) {
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(filePathName);
                    entity.writeTo(fs);
                    log.info("文件下载完成，文件名称：" + fileNo);
                } catch (Exception e) {
                    log.error("调用文件下载接口");
                    throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_FAIL, "文件下载传输异常,url：" + url, e);
                } finally {
                    if (fs != null) {
                        fs.close();
                    }
                }
                return;
            } else {
                // For any other status, the response body text is put into the exception message.
                throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL, "文件下载接口异常,Error：" + EntityUtils.toString(entity, Strings.UTF_8));
            }
        } catch (Exception e) {
            throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL, "调用文件下载接口,url：" + url, e);
        }
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes and, when a progress path is given, records
     * the running byte total after every chunk. The progress file is created up front so that
     * appends have a target.
     */
    private static void saveFile(InputStream in, OutputStream out, String fileName, String fileSize, String progressPath) throws IOException {
        byte[] buffer = new byte[1024];
        int ch = 0;
        int progress = 0;
        File file = null;
        if (!StringUtil.isEmpty(progressPath)) {
            file = new File(progressPath);
            if (!file.exists()) {
                file.createNewFile();
            }
        }
        // For a 3000-byte body read in full chunks, the lines record 1024, 2048 and 3000; the read
        // may return fewer bytes, which gives more lines.
        while ((ch = in.read(buffer)) != -1) {
            out.write(buffer, 0, ch);
            /***
             * 记录文件下载进度
             */
            if (!StringUtil.isEmpty(progressPath)) {
                progress += ch;
                changeProgress(fileName, fileSize, progressPath, progress);
            }
        }
    }

    /***
     * 向进度文件追加一行：线程名、文件名、文件大小、已下载字节数
     *
     * @param fileName
     * @param fileSize
     * @param progressPath
     * @param progress
     */
    protected static void changeProgress(String fileName, String fileSize, String progressPath, int progress) {
        // Builds one tab-separated line, for example "worker-1\tA.pdf\t2048\t1024\n". Its first
        // column is the current thread's name, which queryProgres matches against the task name.
        String str = Thread.currentThread().getName() + "\t" + fileName + "\t" + fileSize + "\t" + progress + "\n";
        OutputStream out = null;
        try {
            // The file is opened in append mode for each line, so earlier lines stay; readers take
            // the last line per file name as the current state.
            out = new FileOutputStream(new File(progressPath), true);
            out.write(str.getBytes(Strings.UTF_8));
        } catch (Exception e) {
            log.error("文件进度写入失败!");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("文件流关闭失败");
                }
            }
        }
    }

    /**
     * 检测并获取配置参数：url,appId,appPrivateKey
     *
     * @param key
     */
    private static OpenBankConfig checkAndGetUploadConfig(String key) {
        // Checks the upload URL, appId and private key in that order and throws for the first one
        // missing, naming the property and the key.
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(key);
        if (StringUtil.isEmpty(openBankConfig.getFileUploadUrl())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "fileUploadUrl", key);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppId())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appId", key);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppPrivateKey())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appPrivateKey", key);
        }
        return openBankConfig;
    }

    /**
     * Runs the same checks as the upload variant, but requires the plain download URL instead.
     */
    private static OpenBankConfig checkAndGetDownLoadConfig(String key) {
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(key);
        if (StringUtil.isEmpty(openBankConfig.getFileDownLoadUrl())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "fileDownLoadUrl", key);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppId())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appId", key);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppPrivateKey())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appPrivateKey", key);
        }
        return openBankConfig;
    }

    /**
     * Requires the receipt-file download URL; getSignStr and fileDownLoadOrderFile both rely on
     * this check.
     */
    private static OpenBankConfig checkAndGetDownLoadOrderFileConfig(String key) {
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(key);
        if (StringUtil.isEmpty(openBankConfig.getFileDownLoadOrderFileUrl())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "fileDownLoadOrderFileUrl", key);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppId())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appId", key);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppPrivateKey())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appPrivateKey", key);
        }
        return openBankConfig;
    }

    /**
     * A new client is built on every call, routed through the configured proxy host and port when
     * the proxy is enabled.
     */
    private static HttpClient getHttpClient(String key) {
        HttpClient httpClient = null;
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(key);
        if (openBankConfig.isEnableProxy()) {
            CloseableHttpClient client = HttpClientBuilder.create().
                    setProxy(new HttpHost(openBankConfig.getProxyHost(), openBankConfig.getProxyPort())).build();
            httpClient = client;
        } else {
            httpClient = HttpClientBuilder.create().build();
        }
        return httpClient;
    }

    /**
     * 查询回单文件
     * @param getFile
     * @return
     */
    protected static FileRsp queryFiles(GetFile getFile) {
        FileRsp fileRsp = null;
        // The appId carried in the request is used as the configuration key.
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(getFile.getAppId());
        if(StringUtil.isEmpty(openBankConfig.getQueryOrderFileUrl())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_QUERY_FILE_PATH_FAIL,"回单文件查询接口地址未配置");
        }
        Map<String,Object> paramMap = new HashMap<>();
        // The query body holds account, txnCode, beginDate and endDate. The same serialized string
        // is both signed and sent, so it is built once.
        JSONObject param = new JSONObject();
        param.put("account",getFile.getAccount());
        param.put("txnCode",getFile.getTxnCode());
        param.put("beginDate",getFile.getBeginDate());
        param.put("endDate",getFile.getEndDate());
        String paramStr = param.toJSONString();
        HttpClient clients = getHttpClient(getFile.getAppId());
        HttpPost httpPost = new HttpPost(openBankConfig.getQueryOrderFileUrl());
        httpPost.addHeader("appId",openBankConfig.getAppId());
        httpPost.addHeader("x-pab-signMethod", openBankConfig.getSignMethod());

        String sign = null;
        // In CA mode the signing tool is built from the pfx path and password, with the CA type
        // defaulting to "RSA_SOFT" when it is unset. Otherwise the app private key signs the body.
        if(openBankConfig.isUseCA()) {
            String CAType = StringUtil.isEmpty(openBankConfig.getCAType()) ? "RSA_SOFT" : openBankConfig.getCAType();
            ISign signTool = null;
            try {
                signTool = new SignFactory().createSignTool(CAType,
                                null,
                                openBankConfig.getPfxPath(),
                                openBankConfig.getPfxPwd());
            } catch (Exception e) {
                throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWT_ERROR,e);
            }
            sign = SdkCASignature.sign(paramStr, signTool);
        }else {
            sign = SdkSignature.sign(openBankConfig.getAppId(),openBankConfig.getAppPrivateKey(),paramStr);
        }
        httpPost.addHeader("sign",sign);
        // The body is sent as UTF-8 JSON.
        StringEntity ent = new StringEntity(paramStr, Strings.UTF_8);
        ent.setContentEncoding("utf-8");
        ent.setContentType("application/json");
        httpPost.setEntity(ent);
        HttpResponse httpResponse = null;
        try {
            httpResponse = clients.execute(httpPost);
        } catch (IOException e) {
            log.error("回单文件查询失败!");
            throw new OpenBankSdkException(ExceptionEnum.SDK_QUERY_FILE_PATH_FAIL,"文件回单文件查询接口访问异常,url："+openBankConfig.getQueryOrderFileUrl(),e);
        }
        try {
            String result = EntityUtils.toString(httpResponse.getEntity(), Strings.UTF_8);
            // A non-200 HTTP status fails with the response text appended, before any JSON
            // parsing.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                log.error("文件服务异常");
                throw new OpenBankSdkException(ExceptionEnum.SDK_QUERY_FILE_PATH_FAIL,"文件回单文件查询接口访问异常,url："+openBankConfig.getQueryOrderFileUrl() + "," + result);
            }
            fileRsp = JSON.parseObject(result,FileRsp.class);
            log.debug("查询结果为:" + result);
            // 校验业务返回码
            if (!"200".equals(fileRsp.getCode())) {
                throw new OpenBankSdkException(ExceptionEnum.SDK_QUERY_FILE_PATH_FAIL,"文件回单文件列表获取失败," + fileRsp.getMsg());
            }
            // The response signature is checked only after the business code is 200, against the
            // configured public key.
            checkSign(httpResponse,openBankConfig.getPublicKey(),result);
        } catch (Exception e) {
            log.error("调用回单文件查询接口");
            throw new OpenBankSdkException(ExceptionEnum.SDK_QUERY_FILE_PATH_FAIL,"文件结果处理异常!" + e.getMessage());
        }
        return fileRsp;
    }

    /**
     * Verifies the first "sign" response header over the sorted plain text of the body with "&"
     * appended. A failed check throws.
     */
    private static void checkSign(HttpResponse httpResponse, String publicKey, String plainText) {
        Header[] signs = httpResponse.getHeaders("sign");
        if (signs != null) {
            String rpsSign = signs[0].getValue();
            boolean result = SdkSignature.verifySign(rpsSign, publicKey, SignSortUtils.getSignPlainText(plainText) + "&");
            if (!result) {
                throw new OpenBankSdkException(ExceptionEnum.SDK_QUERY_FILE_PATH_FAIL, "回单列表查询响应结果验证失败！");
            }
        }
    }

    /**
     * 批量下载文件:异步，返回任务号，然后根据任务号查询进度
     *
     * @param orderFileRequest
     * @return
     */
    protected static String downOrderFile(OrderFileRequest orderFileRequest) {
        // The task name is a fixed prefix plus a random UUID. It is returned at once, and the
        // caller passes it to queryProgres later.
        String taskName = "PABank-" + UUID.randomUUID().toString();
        // The download runs asynchronously on the shared pool, so this method returns before any
        // file is written.
        ThreadPool.executorService.execute(new OrderFileService(orderFileRequest, taskName));
        return taskName;
    }

    /***
     * 查询文件下载进度
     * @param taskName
     * @param downPath
     * @return
     */
    protected static List<Progress> queryProgres(String taskName, String downPath) {
        // The download directory and the task name must both be non-empty; the progress log is
        // looked up as progress.log inside that directory.
        if (StringUtil.isEmpty(downPath)) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_EMPTY_PATH_FAIL, "");
        }
        if (StringUtil.isEmpty(taskName)) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_Task_EMPTY_PATH_FAIL, "");
        }
        File file = new File(downPath + File.separator + "progress.log");
        BufferedReader reader = null;
        String line = null;
        List<Progress> list = new ArrayList<>();
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            Map<String, String[]> map = new HashMap<>();
            String[] prs = null;

            // Only lines whose first column equals the task name are kept. Each is keyed by file
            // name, so a later line replaces an earlier one and the map ends with the latest total
            // per file.
            while ((line = reader.readLine()) != null) {
                prs = line.split("\t");
                if (taskName.equals(prs[0])) {
                    log.debug("文件下载任务{}:", taskName);
                    map.put(prs[1], prs);
                }
            }

            Set<Map.Entry<String, String[]>> entries = map.entrySet();
            Iterator<Map.Entry<String, String[]>> iterator = entries.iterator();
            Map.Entry<String, String[]> en = null;
            Progress progress = null;
            while (iterator.hasNext()) {
                en = iterator.next();
                prs = en.getValue();
                progress = new Progress();
                progress.setFileName(prs[1]);
                progress.setFileSize(prs[2]);
                // The stored byte count may still carry a trailing newline, which is stripped
                // before parsing.
                Integer progre = Integer.valueOf(prs[3].replace("\n", ""));
                // The percentage uses long arithmetic and truncating division; for example, 1536
                // bytes of 2048 gives 153600 / 2048 = 75, so "75%".
                String progreStr = progre * 100L / Integer.valueOf(prs[2]) + "%";
                progress.setProgress(progreStr);
                list.add(progress);
            }

        } catch (Exception e) {
            log.error("进度文件查询异常:{}", e);
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.error("回单文件流异常关闭");
                }
            }
        }
        // An empty result, whether no matching lines were found or the read failed, throws with
        // the task name, so callers never receive an empty list.
        if (list != null && !list.isEmpty()) {
            return list;
        } else {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_Task_EMPTY_FAIL, taskName);
        }
    }

    /**
     * Rejects an empty file number and then signs a body of fileNo, appId and container. It uses
     * the CA tool or the app private key, with the same choice and default CA type as queryFiles.
     */
    private static String getSignStr(String key, String fileNo, String appId, String container) {
        if (StringUtil.isEmpty(fileNo)) {
            log.error("文件名或者文件编号不能为空！");
            throw new OpenBankSdkException(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL, "下载文件失败，文件名或者文件编号不能为空");
        }
        OpenBankConfig openBankConfig = checkAndGetDownLoadOrderFileConfig(key);
        DownloadSignVo body = new DownloadSignVo();
        body.setFileNo(fileNo);
        body.setAppId(appId);
        body.setContainer(container);
        log.debug("签名：" + JSONObject.toJSONString(body));
        String sign = "";
        if(openBankConfig.isUseCA()) {
            String CAType = StringUtil.isEmpty(openBankConfig.getCAType()) ? "RSA_SOFT" : openBankConfig.getCAType();
            ISign signTool = null;
            try {
                signTool = new SignFactory().createSignTool(CAType,
                        null,
                        openBankConfig.getPfxPath(),
                        openBankConfig.getPfxPwd());
            } catch (Exception e) {
                throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWT_ERROR,e);
            }
            sign = SdkCASignature.sign(JSONObject.toJSONString(body), signTool);
        }else {
            sign = SdkSignature.sign(openBankConfig.getAppId(), openBankConfig.getAppPrivateKey(), JSONObject.toJSONString(body));
        }
        return sign;
    }

    /**
     * Streams a receipt file to filePathName and records progress to progressPath through
     * saveFile. fileSize is written into each progress line, where queryProgres uses it to compute
     * the percentage.
     */
    protected static void fileDownLoadOrderFile(String key,String fileNo, String filePathName,String progressPath,String fileSize) {

        OpenBankConfig openBankConfig = checkAndGetDownLoadOrderFileConfig(key);
        String appId = openBankConfig.getAppId();
        String container = openBankConfig.getContainer();
        String url = openBankConfig.getFileDownLoadOrderFileUrl();
        HttpClient clients = getHttpClient(key);
        HttpPost httpPost = new HttpPost(openBankConfig.getFileDownLoadOrderFileUrl());
        httpPost.addHeader("appId", appId);
        httpPost.addHeader("container", container);
        try {
            httpPost.addHeader("fileNo", URLEncoder.encode(fileNo,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_UNSUPPORTED_ENCODING_EXCEPTION,e);
        }
        // The signature is computed over the raw file number, while the header above carries it
        // URL-encoded.
        String sign = getSignStr(key,fileNo,appId,container);

        httpPost.addHeader("sign", sign);
        // The sign method header tells the server which scheme produced the signature.
        httpPost.addHeader("x-pab-signMethod",openBankConfig.getSignMethod());

        try {
            HttpResponse httpRps = null;
            // 请求只发送一次，失败即抛出异常
            for (int i = 0; i < 3; i++) {
                try {
                    httpRps = clients.execute(httpPost);
                    break;
                } catch (Exception e) {
                    throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL,"调用文件下载错误次数已超过3次"+e.getMessage());
                }
            }
            // The response entity is used only after a response was obtained; any exception from
            // execute has already been thrown.
            HttpEntity entity = httpRps.getEntity();
            if (httpRps.getStatusLine().getStatusCode() == 200) {
                FileOutputStream fs = null;
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    fs = new FileOutputStream(filePathName);
                    // filePathName is passed as the progress file name, so progress lines carry
                    // the full local path rather than the bare file name.
                    saveFile(inputStream, fs, filePathName,fileSize,progressPath);
                    log.info("文件下载完成，文件名称：" + fileNo);
                } catch (Exception e) {
                    log.error("调用文件下载接口");
                    throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_FAIL,"文件下载传输异常,url："+url,e);
                } finally {
                    if(inputStream !=null) {
                        inputStream.close();
                    }
                    if (fs != null) {
                        fs.close();
                    }
                }
            } else {
                throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL,"文件下载接口异常,Error："+EntityUtils.toString(entity, Strings.UTF_8));
            }
        } catch (Exception e) {
            throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL,"调用文件下载接口,url："+url,e);
        }
    }
}
