package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 密码设备入口：按设备名初始化密码库并打开会话。会话就是密码库对象本身。
 * 设备名：JSOFT_LIB（软件库）、JHARD_LIB、PBOCHardLib、PBOCHardLibForRacal、JCE_HARD_LIB（硬件库）。
 */
public class JCrypto {
    private static JCrypto instance = null;

    private final Map<String, Session> sessions = new HashMap<String, Session>();

    private JCrypto() {
    }

    public static synchronized JCrypto getInstance() {
        if (instance == null) {
            instance = new JCrypto();
        }
        return instance;
    }

    /**
     * 初始化设备；已初始化的设备直接返回。
     */
    public synchronized boolean initialize(String deviceType, Object param) throws PKIException {
        if (sessions.containsKey(deviceType)) {
            return true;
        }
        Session session;
        try {
            if ("JSOFT_LIB".equals(deviceType)) {
                if (Security.getProvider(JSoftLib.PROVIDER) == null) {
                    Security.addProvider(new BouncyCastleProvider());
                }
                session = new JSoftLib();
            } else if ("JHARD_LIB".equals(deviceType) || "PBOCHardLib".equals(deviceType)
                    || "PBOCHardLibForRacal".equals(deviceType) || "JCE_HARD_LIB".equals(deviceType)) {
                throw new PKIException("850002", "初始化设备失败 本版本未接入此设备 " + deviceType);
            } else {
                throw new PKIException("850001", "初始化设备失败 不支持的设备类型 " + deviceType);
            }
        } catch (UnsatisfiedLinkError e) {
            throw new PKIException("850003", "初始化设备失败 找不到设备的本地库 " + deviceType, e);
        }
        sessions.put(deviceType, session);
        return true;
    }

    public synchronized Session openSession(String deviceType) throws PKIException {
        Session session = sessions.get(deviceType);
        if (session == null) {
            throw new PKIException("850004", "打开会话失败 设备未初始化 " + deviceType);
        }
        return session;
    }

    /**
     * 结束设备的使用；之后须重新初始化才能打开会话。
     */
    public synchronized boolean finalize(String deviceType, Object param) throws PKIException {
        return sessions.remove(deviceType) != null;
    }
}
