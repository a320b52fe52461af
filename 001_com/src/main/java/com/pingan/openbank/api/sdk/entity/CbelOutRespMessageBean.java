/*
 * Four-string bean; fastjson's @JSONField maps applicationId, bizContent and cnsmrSeqNo to the
 * snake_case keys application_id, biz_content and cnsmr_seq_no.
 */
package com.pingan.openbank.api.sdk.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Serializable through BaseBean.
 */
public class CbelOutRespMessageBean extends BaseBean{
    @JSONField(name = "application_id")
    private String applicationId;
    @JSONField(name = "biz_content")
    private String bizContent;
    @JSONField(name = "cnsmr_seq_no")
    private String cnsmrSeqNo;
    /**
     * Unannotated, so its JSON key stays sign; all four fields start null until set.
     */
    private String sign;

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
