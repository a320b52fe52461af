/*
 * Declares string constants naming the RSA and SM2 soft key types.
 */
package com.pingan.b2bic.Sign.sign.usbkey;

/**
 * ukey类型
 * 
 */
public interface IUKeyType {

    public static final String SOFT = "RSA_SOFT";
    
    public static final String SM2_FILE = "SM2_SOFT";
}
