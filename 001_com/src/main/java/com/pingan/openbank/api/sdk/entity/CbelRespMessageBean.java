package com.pingan.openbank.api.sdk.entity;

/**
 * CB-EL返回报文：字段同 CbelOutRespMessageBean
 */
public class CbelRespMessageBean extends CbelOutRespMessageBean {
}
