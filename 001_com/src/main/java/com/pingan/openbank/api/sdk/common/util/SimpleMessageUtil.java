/*
 * Builds outgoing request beans from business text plus SDK settings, and pulls the business
 * payload back out of response beans, either as raw text or parsed as JSON.
 */
package com.pingan.openbank.api.sdk.common.util;

import com.alibaba.fastjson.JSON;
import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.entity.CbelReqMessageBean;
import com.pingan.openbank.api.sdk.entity.CbelRespMessageBean;
import com.pingan.openbank.api.sdk.entity.CbelSdkProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class SimpleMessageUtil {
	
	/**
	 * One shared Random supplies the 14 random digits of every consumer sequence number.
	 */
	private static Random r = new Random();

	/**
	 * 把业务数据处理为标准请求数据
	 * @param bizData
	 * @param sdkInfo
	 * @return
	 */
	public static CbelReqMessageBean buildReqMessage(String bizData,CbelSdkProperties sdkInfo){
		
		CbelReqMessageBean reqBean = new CbelReqMessageBean();
		
		reqBean.setSignType(sdkInfo.getSignType());
		reqBean.setApplicationId(sdkInfo.getApplicationId());
		reqBean.setApiVersionNo("1.0");
		reqBean.setSdkType("SDK");
		
		// The epoch-millisecond timestamp plus a random UUID nonce give each request its own pair.
		reqBean.setTimestamp(String.valueOf(System.currentTimeMillis()));
		reqBean.setNonce(UUID.randomUUID().toString());
		
		reqBean.setFormat(sdkInfo.getFormat());
		
		StringBuilder sb = new StringBuilder();
		// The sequence number is the 8-digit local date followed by 14 random digits, 22 digits in
		// all. The formatter is created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
		sb.append(sdf.format(new Date()));
		for(int i=0;i<14;i++){
			int c = r.nextInt(10);
			sb.append(c);
		}
		reqBean.setCnsmrSeqNo(sb.toString());
		reqBean.setBizContent(bizData);
		
		return reqBean;
	}
	
	/**
	 * 从返回信息中解析出业务数据
	 * @param resp
	 * @return clz 类型（java.lang.String的话，不做处理，主要用于下载对账文件等业务需求）
	 */
	public static <T> T parseRespMessage(CbelRespMessageBean resp,Class<T> clz){
		
		String bizContent = resp.getBizContent();
		
		// Null or empty content returns null for any requested type, including String.
		if(StringUtil.isEmpty(bizContent)){
			return null;
		}
		
		// For String the content is returned unparsed; any other class is parsed as JSON with
		// fastjson.
		if(clz.getName().equals(String.class.getName())){
			return (T)bizContent;
		}else{
			return JSON.parseObject(bizContent,clz);
		}
	}
}
