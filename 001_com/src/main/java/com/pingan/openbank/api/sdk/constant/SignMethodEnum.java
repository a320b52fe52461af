/*
 * Gateway signing methods; the single constant CA stores "CA" in signMethod, which getSignMethod
 * returns.
 */
package com.pingan.openbank.api.sdk.constant;

/**
 * @Description 网关签名方法
 */
public enum SignMethodEnum {

    CA("CA");

    private String signMethod;

    public String getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    SignMethodEnum(String signMethod) {
        this.signMethod = signMethod;
    }

    public static void main(String[] args){

        // Enum toString gives the constant name, so this prints CA.
        System.out.println(CA);
    }
}
