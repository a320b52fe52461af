package com.pingan.b2bic.Sign.sign;

import java.util.Map;

/**
 * 签名工具工厂类
 * 
 */
public interface ISignFactory {

    /**
     * 创建签名工具
     * 
     * @param type sign type
     * @param param 签名工具需要的参数
     * @return
     * @throws Exception
     */
    ISign createSignTool(String type, Map param, String certpath, String keyPath) throws Exception;

}
