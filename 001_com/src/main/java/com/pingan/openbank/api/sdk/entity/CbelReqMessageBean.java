/*
 * Eleven-string bean with a getter and setter per field and no logic; fastjson writes annotated
 * fields under snake_case keys such as sign_type and biz_content, and the rest (sign, timestamp,
 * nonce, format) under their Java names. Every field is null until its setter runs, and BaseBean
 * makes the object Serializable.
 */
package com.pingan.openbank.api.sdk.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class CbelReqMessageBean extends BaseBean {

    /**
     * Unannotated, so the JSON key is sign.
     */
    private String sign;
    @JSONField(name="sign_type")
    private String signType;
    /**
     * Same key, application_id, as in CbelOutRespMessageBean, so both beans name the id alike.
     */
    @JSONField(name="application_id")
    private String applicationId;
    @JSONField(name="sdk_type")
    private String sdkType;
    @JSONField(name="api_version_no")
    private String apiVersionNo;
    /**
     * timestamp and nonce carry no annotation and serialize under these exact names; the bean
     * stores any string without checking its format.
     */
    private String timestamp;
    private String nonce;
    @JSONField(name="txn_code")
    private String txnCode;
    private String format;
    /**
     * Key cnsmr_seq_no also appears in CbelOutRespMessageBean.
     */
    @JSONField(name="cnsmr_seq_no")
    private String cnsmrSeqNo;
    /**
     * Held as a String, so fastjson writes it as one quoted JSON string, not as a nested object.
     */
    @JSONField(name="biz_content")
    private String bizContent;

    /**
     * 获取
     *
     * @return sign
     */
    public String getSign() {
        return this.sign;
    }

    /**
     * 设置
     *
     * @param sign
     */
    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * 获取
     *
     * @return signType
     */
    public String getSignType() {
        // fastjson matches this getter to the annotated signType field by property name; renaming
        // it would change the emitted key away from sign_type.
        return this.signType;
    }

    /**
     * 设置
     *
     * @param signType
     */
    public void setSignType(String signType) {
        this.signType = signType;
    }

    /**
     * 获取
     *
     * @return applicationId
     */
    public String getApplicationId() {
        return this.applicationId;
    }

    /**
     * 设置
     *
     * @param applicationId
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * 获取
     *
     * @return sdkType
     */
    public String getSdkType() {
        return this.sdkType;
    }

    /**
     * 设置
     *
     * @param sdkType
     */
    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    /**
     * 获取
     *
     * @return apiVersionNo
     */
    public String getApiVersionNo() {
        return this.apiVersionNo;
    }

    /**
     * 设置
     *
     * @param apiVersionNo
     */
    public void setApiVersionNo(String apiVersionNo) {
        this.apiVersionNo = apiVersionNo;
    }

    /**
     * 获取
     *
     * @return timestamp
     */
    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * 设置
     *
     * @param timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 获取
     *
     * @return nonce
     */
    public String getNonce() {
        return this.nonce;
    }

    /**
     * 设置
     *
     * @param nonce
     */
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    /**
     * 获取
     *
     * @return txnCode
     */
    public String getTxnCode() {
        return this.txnCode;
    }

    /**
     * 设置
     *
     * @param txnCode
     */
    public void setTxnCode(String txnCode) {
        this.txnCode = txnCode;
    }

    /**
     * 获取
     *
     * @return format
     */
    public String getFormat() {
        return this.format;
    }

    /**
     * 设置
     *
     * @param format
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * 获取
     *
     * @return cnsmrSeqNo
     */
    public String getCnsmrSeqNo() {
        return this.cnsmrSeqNo;
    }

    /**
     * 设置
     *
     * @param cnsmrSeqNo
     */
    public void setCnsmrSeqNo(String cnsmrSeqNo) {
        this.cnsmrSeqNo = cnsmrSeqNo;
    }

    /**
     * 获取
     *
     * @return bizContent
     */
    public String getBizContent() {
        return this.bizContent;
    }

    /**
     * 设置
     *
     * @param bizContent
     */
    public void setBizContent(String bizContent) {
        // Plain assignment; null or empty input is stored as is.
        this.bizContent = bizContent;
    }
}
