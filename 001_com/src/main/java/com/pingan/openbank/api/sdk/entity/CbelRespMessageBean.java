package com.pingan.openbank.api.sdk.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * CB-EL返回报文
 */
public class CbelRespMessageBean extends BaseBean {

    /**
     * 返回码
     */
    private String code;
    /**
     * 返回信息
     */
    private String msg;
    @JSONField(name = "application_id")
    private String applicationId;
    @JSONField(name = "biz_content")
    private String bizContent;
    @JSONField(name = "cnsmr_seq_no")
    private String cnsmrSeqNo;
    private String sign;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getBizContent() {
        return bizContent;
    }

    public void setBizContent(String bizContent) {
        this.bizContent = bizContent;
    }

    public String getCnsmrSeqNo() {
        return cnsmrSeqNo;
    }

    public void setCnsmrSeqNo(String cnsmrSeqNo) {
        this.cnsmrSeqNo = cnsmrSeqNo;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
