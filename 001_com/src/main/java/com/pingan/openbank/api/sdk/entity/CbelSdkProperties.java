/*
 * Holds CB-EL SDK settings created through the nested Builder: build calls the constructor, which
 * first runs validator and only then copies builder values into the fields. validator rejects an
 * empty private key, public key, application id or URL, parses the two anonymize strings into
 * reqAnonymizeMap and rspAnonymizeMap with their flags, and turns the comma-separated txn codes
 * into txnCodeMap keys. Builder defaults are signType SM2, format JSON and model SIGN. The raw
 * anonymize strings stay on the Builder; the built object keeps only the parsed maps and flags.
 */
package com.pingan.openbank.api.sdk.entity;

import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description CB-EL配置文件类，用该配置整个类的配置
 */
public class CbelSdkProperties {
    private String privateKey;
    private String publicKey;
    private String applicationId;
    private String cbelTranUrl;
    private String signType;
    private String format;
    private String model;
    private String cbelSdkTxnCodes;
    /**
     * 是否需要请求报文脱敏
     */
    public  boolean reqAnonymize;
    /**
     * 请求报文key，对应接口码，value是需要脱敏字段集合
     */
    public Map<String,List<String>> reqAnonymizeMap= new HashMap<>();
    /**
     * 是否需要返回报文脱敏
     */
    public  boolean rspAnonymize;
    /**
     * 返回报文key，对应接口码，value是需要脱敏字段集合
     */
    public Map<String,List<String>> rspAnonymizeMap= new HashMap<>();
    /**
     * Used as a set: keys are the txn codes, values are always null. Codes are not trimmed, so "A,
     * B" stores "A" and " B"; repeats collapse to one key.
     */
    public Map<String,String> txnCodeMap = new HashMap<>(4);
    // http客户端配置
    private ClientBean clientBean ;

    public CbelSdkProperties(Builder builder) {
        // Runs before the assignments below, yet the maps already exist because field initializers
        // run first; a failed check throws IllegalArgumentException and no object is returned.
        validator(builder);
        this.privateKey = builder.privateKey;
        this.publicKey = builder.publicKey;
        this.applicationId = builder.applicationId;
        this.cbelTranUrl = builder.cbelTranUrl;
        this.signType = builder.signType;
        this.format = builder.format;
        this.model = builder.model;
        this.cbelSdkTxnCodes = builder.cbelSdkTxnCodes;
        this.clientBean = builder.client;
    }

    public static class Builder {
        private String privateKey;
        private String publicKey;
        private String applicationId;
        private String cbelTranUrl;
        private String signType;
        private String format;
        private String model;
        private String cbelReqSdkAnonymizeField;
        private String cbelSdkTxnCodes;
        private String cbelRespAnonymizeField;
        // http客户端配置
        private ClientBean client;

        /**
         * The four arguments are the required values; validator checks them only at build time,
         * not here.
         */
        public Builder(String PrivateKey, String PublicKey, String applicationId, String cbelTranUrl) {
            this.privateKey = PrivateKey;
            this.publicKey = PublicKey;
            this.applicationId = applicationId;
            this.cbelTranUrl = cbelTranUrl;
            // 默认参数值
            this.signType="SM2";
            this.format="JSON";
            this.model = "SIGN";
        }

        public Builder clientBean(ClientBean clientBean) {
            this.client = clientBean;
            return this;
        }

        public Builder signType(String signType) {
            this.signType = signType;
            return this;
        }

        public Builder format(String format) {
            this.format = format;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        /**
         * Expected form: segments split by #, each a code, a pipe, then comma-separated field
         * names; parsed in doanonymizeProperties.
         */
        public Builder reqAnonymizeField(String val) {
            cbelReqSdkAnonymizeField=val;
            return this;
        }

        /**
         * Comma-separated txn codes; copied verbatim to the built object and also split into
         * txnCodeMap.
         */
        public Builder cbelSdkTxnCodes(String val) {
            cbelSdkTxnCodes=val;
            return this;
        }

        public Builder respAnonymizeField(String val) {
            cbelRespAnonymizeField=val;
            return this;
        }

        public CbelSdkProperties build() {
            return new CbelSdkProperties(this);
        }
    }

    private void validator(Builder builder) {
        // Checks run in this order, so with several values missing only the first, privateKey, is
        // reported; the field name fills the CONFIG_NULL_ERROR message template.
        if (StringUtil.isEmpty(builder.privateKey)) {
            throw new IllegalArgumentException(String.format(ExceptionEnum.CONFIG_NULL_ERROR.getMessage(), "privateKey"));
        }
        if (StringUtil.isEmpty(builder.publicKey)) {
            throw new IllegalArgumentException(String.format(ExceptionEnum.CONFIG_NULL_ERROR.getMessage(), "publicKey"));
        }
        if (StringUtil.isEmpty(builder.applicationId)) {
            throw new IllegalArgumentException(String.format(ExceptionEnum.CONFIG_NULL_ERROR.getMessage(), "applicationId"));
        }
        if (StringUtil.isEmpty(builder.cbelTranUrl)) {
            throw new IllegalArgumentException(String.format(ExceptionEnum.CONFIG_NULL_ERROR.getMessage(), "cbelTranUrl"));
        }
        // 解析需要脱敏的字段列表
        doanonymizeProperties(builder.cbelReqSdkAnonymizeField,"REQ",reqAnonymizeMap);
        //解析需要脱敏的字段列表
        doanonymizeProperties(builder.cbelRespAnonymizeField,"RSP",rspAnonymizeMap);
        //解析txnCodes
        if(StringUtil.areNotEmpty(builder.cbelSdkTxnCodes)) {
            String[] arrs = builder.cbelSdkTxnCodes.split(",");
            for (int i = 0; i < arrs.length; i++) {
                txnCodeMap.put(arrs[i], null);
            }
        }
    }

    /**
     * 脱敏属性字符串内容解析
     * @param anonymizeText
     * @param type
     * @param reqAnonymizeMap
     */
    private void doanonymizeProperties(String anonymizeText,String type,Map<String,List<String>> reqAnonymizeMap) {
        // Example: "T1|name, idNo#T2|mobile" gives T1 -> [name, idNo] and T2 -> [mobile]; a
        // repeated code overwrites the earlier list.
        if (StringUtil.areNotEmpty(anonymizeText)) {
            String[] codeArr = anonymizeText.split("#");
            for (int i = 0; i < codeArr.length; i++) {
                // The pipe is escaped because split takes a regex; extra pipes are ignored, so
                // "T1|a|b" keeps only a. split drops trailing empty parts, so "T1|" or the empty
                // segment from a leading # yields one element and throws below.
                String[] fieldArr = codeArr[i].split("\\|");
                if (fieldArr.length > 1) {
                    // Only the code is trimmed here; field names are trimmed in StringToList.
                    reqAnonymizeMap.put(fieldArr[0].trim(), StringToList(fieldArr[1]));
                } else {
                    throw new IllegalArgumentException("匿名化请求字段格式配置错误，请检查");
                }
            }
            // Flags turn on only when text was given and fully parsed; a type other than REQ or
            // RSP fills the map but sets no flag.
            if ("REQ".equals(type)) {
                this.reqAnonymize = true;
            } else if ("RSP".equals(type)) {
                this.rspAnonymize = true;
            }
        }
    }
    /**
     * 字符串转list，转前去空格
     * @param param
     * @return
     */
    private static List<String> StringToList(String param){
        List<String> fieldList = new ArrayList<String>();
        // Empty items survive: "a,,b" gives [a, , b], while trailing commas are dropped by split.
        String[] paramArr = param.split(",");
        for (String item : paramArr) {
            fieldList.add(item.trim());
        }
        return fieldList;
    }

    public String getModel(){
        return model;
    }

    public Map<String, String> getTxnCodeMap() {
        return txnCodeMap;
    }

    public String getCbelSdkTxnCodes() {
        return cbelSdkTxnCodes;
    }
    public String getPrivateKey() {
        return privateKey;
    }
    public String getPublicKey() {
        return publicKey;
    }
    public String getApplicationId() {
        return applicationId;
    }
    public String getCbelTranUrl() {
        return cbelTranUrl;
    }
    public String getSignType() {
        return signType;
    }
    public String getFormat() {
        return format;
    }
    public ClientBean getClientBean() {
        return this.clientBean ;
    }

    public void setClientBean(ClientBean clientBean) {
        // The only setter; it swaps the HTTP client settings after build, while the other private
        // fields keep their built values.
        this.clientBean = clientBean;
    }

}
