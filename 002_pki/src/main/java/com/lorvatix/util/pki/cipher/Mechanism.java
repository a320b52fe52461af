/*
 * Names an operation for a Session call by its algorithm string and carries an optional untyped
 * parameter; callers cast the parameter to the type the algorithm expects, such as CBCParam for a
 * CBC cipher.
 */
package com.lorvatix.util.pki.cipher;

/**
 * 机制：算法名（如 "SHA1withRSAEncryption"、"DES/CBC/PKCS7Padding"）加可选参数（CBCParam、PBEParam、GenKeyAttribute）。
 */
public class Mechanism {
    private String mechanismType;
    private Object param;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }
}
