/*
 * Empty Serializable parent, so subclasses such as the CBEL message beans are serializable.
 */
package com.pingan.openbank.api.sdk.entity;

import java.io.Serializable;

/**
 * 业务基类
 */
public abstract class BaseBean implements Serializable {

    public BaseBean() {
        super();
    }
}
