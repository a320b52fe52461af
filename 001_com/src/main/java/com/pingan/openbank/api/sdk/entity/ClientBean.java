package com.pingan.openbank.api.sdk.entity;

/**
 * CB-EL http客户端配置
 */
public class ClientBean {
}
