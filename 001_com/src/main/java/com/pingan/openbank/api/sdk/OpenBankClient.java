package com.pingan.openbank.api.sdk;

import com.pingan.openbank.api.sdk.entity.FileRequest;
import com.pingan.openbank.api.sdk.entity.GetFile;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.entity.ProgressRequest;
import com.pingan.openbank.api.sdk.entity.SdkRequest;
import com.pingan.openbank.api.sdk.entity.SignRequest;

/**
 * Requests can name their configuration by appId or by config file path; the implementation
 * accepts either key.
 */
public interface OpenBankClient {

      /**
     * 接口调用
     * @param sdkRequest
     * @param <T>
     * @return
     */
    <T> T invoke(SdkRequest sdkRequest);
    /**
     * 文件上传
     * @param fileRequest 文件资料
     * @return
     */
    String fileUpload(FileRequest fileRequest);
    /**
     * 文件下载
     * @param fileRequest  文件资料
     */
    void fileDownLoad(FileRequest fileRequest);

    /**
     * 外部请求验签
     * @param signRequest
     * @return
     */
    boolean outReqVerify(SignRequest signRequest);

    /**
     * 外部响应给银行签名
     * @param signRequest
     * @return
     */
    String outRespSign(SignRequest signRequest);

    /**
     * 查询文件
     * @param file
     * @return
     */
    <T> T queryOrderFile(GetFile file);

    /**
     * 文件下载/按文件列表
     * @param orderFileRequest
     * @return
     */
    String orderFileDownload(OrderFileRequest orderFileRequest);

    /**
     * 大文件/进度查询
     * @param progressRequest
     * @param <T>
     * @return
     */
    <T> T queryProgress(ProgressRequest progressRequest);
}
