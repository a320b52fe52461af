package com.pingan.b2bic.Sign.sign;

/**
 * 签名工具
 * 
 */
public interface ISign {

    /**
     * 签名类型
     * 
     * @return
     */
    String name();

    /**
     * 获取签名算法
     * 
     * @return
     */
    String getHashAlg();

    /**
     * 设置签名算法
     * 
     * @param hashAlg
     */
    void setHashAlg(String hashAlg);

    /**
     * 获取证书信息
     * 
     * @return
     * @throws Exception
     */
    byte[] getCert() throws Exception;

    /**
     * 签名结果
     * 
     * @param data
     * @return
     * @throws Exception
     */
    byte[] sign(byte[] data) throws Exception;

    /**
     * 哈希并且签名(byte[])
     * 
     * @param data
     * @return
     * @throws Exception
     */
    byte[] hashAndSign(byte[] data) throws Exception;

    /**
     * 哈希并且签名(String)
     * 
     * @param data
     * @return
     * @throws Exception
     */
    byte[] hashAndSign(String data) throws Exception;

    /**
     * 验签
     * 
     * @param data
     * @param signature
     * @return
     * @throws Exception
     */
    boolean verify(byte[] data, byte[] signature) throws Exception;

    /**
     * 哈希并且验签(byte[])
     * 
     * @param data
     * @param signature
     * @return
     * @throws Exception
     */
    boolean hashAndVerify(byte[] data, byte[] signature) throws Exception;

    /**
     * 哈希并且验签(String)
     * 
     * @param data
     * @param signature
     * @return
     * @throws Exception
     */
    boolean hashAndVerify(String data, byte[] signature) throws Exception;

    /**
     * 获取主题DN
     * 
     * @return
     * @throws Exception
     */
    String getSubjectDN() throws Exception;
}
