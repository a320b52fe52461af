/*
 * Process-wide singleton that maps a device name to an initialised Session. initialize must run
 * for a device before openSession can return it, and finalize removes it again. initialize
 * registers BouncyCastle if absent, then creates or fetches the library object for the named
 * device. Hardware libraries first load their native provider, and JCE_HARD_LIB registers a
 * PKCS#11 provider. Repeated openSession calls for one device return the same object, and the
 * public instance methods synchronize on the singleton, so registration, lookup and removal do not
 * interleave.
 */
package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.lib.JCEHardLib;
import com.lorvatix.util.pki.cipher.lib.JHARDLib;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.lib.PBOCHardLib;
import com.lorvatix.util.pki.cipher.lib.PBOCHardLibForRacal;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 密码设备入口：按设备名初始化密码库并打开会话。会话就是密码库对象本身。
 * 设备名：JSOFT_LIB（软件库）、JHARD_LIB、PBOCHardLib、PBOCHardLibForRacal、JCE_HARD_LIB（硬件库）。
 */
public class JCrypto {
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static JCrypto instance = null;

    /**
     * Keyed by device name; having an entry here is what marks a device as initialised.
     */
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
        // A repeated call for the same device returns true without creating a new library, so the
        // first session stays in use.
        if (sessions.containsKey(deviceType)) {
            return true;
        }
        Session session;
        try {
            // 软件库和硬件库（经 Parser 转换设备返回的密钥）都用 BC
            if (Security.getProvider(JSoftLib.PROVIDER) == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            if ("JSOFT_LIB".equals(deviceType)) {
                session = new JSoftLib();
            } else if ("JHARD_LIB".equals(deviceType)) {
                JHARDLib.initHardProvider();
                session = JHARDLib.getInstance();
            } else if ("PBOCHardLib".equals(deviceType)) {
                PBOCHardLib.initHardProvider();
                session = PBOCHardLib.getInstance();
            } else if ("PBOCHardLibForRacal".equals(deviceType)) {
                PBOCHardLibForRacal.initHardProvider();
                session = PBOCHardLibForRacal.getInstance();
            } else if ("JCE_HARD_LIB".equals(deviceType)) {
                addJCEProvider();
                session = new JCEHardLib();
            } else {
                // An unknown name throws before anything is stored, so the device stays
                // uninitialised and a corrected call can try again.
                throw new PKIException("850001", "初始化设备失败 不支持的设备类型 " + deviceType);
            }
        } catch (UnsatisfiedLinkError e) {
            throw new PKIException("850003", "初始化设备失败 找不到设备的本地库 " + deviceType, e);
        }
        // Stored only after the device's setup finished without throwing.
        sessions.put(deviceType, session);
        return true;
    }

    /**
     * JCEHardLib 所用的提供者：有 P11 配置文件时为按它配置、以 P11Password 登录的 SunPKCS11，否则为 BC。
     */
    private static void addJCEProvider() throws PKIException {
        String name = PKIBaseConfig.getProviderName();
        // If a provider with the configured name is already registered, the PKCS#11 setup is
        // skipped.
        if (Security.getProvider(name) != null) {
            return;
        }
        try {
            // The configured SunPKCS11 instance is logged in by loading its PKCS11 keystore with
            // P11Password before it is registered. A wrong password or an absent device therefore
            // fails here, and no provider is added.
            Provider p11 = Security.getProvider("SunPKCS11").configure(PKIBaseConfig.getP11Config());
            KeyStore.getInstance("PKCS11", p11).load(null, PKIBaseConfig.getP11Password().toCharArray());
            Security.addProvider(p11);
        } catch (Exception e) {
            throw new PKIException("850005", "初始化设备失败 打开PKCS#11设备失败 " + name, e);
        }
    }

    public synchronized Session openSession(String deviceType) throws PKIException {
        Session session = sessions.get(deviceType);
        if (session == null) {
            // Raised when the device was never initialised or was removed by finalize.
            throw new PKIException("850004", "打开会话失败 设备未初始化 " + deviceType);
        }
        return session;
    }

    /**
     * 结束设备的使用；之后须重新初始化才能打开会话。
     */
    public synchronized boolean finalize(String deviceType, Object param) throws PKIException {
        // The entry is removed first, so openSession fails from now on even if the native shutdown
        // below throws.
        Session session = sessions.remove(deviceType);
        if (session instanceof JHARDLib) {
            JHARDLib.finalizeHardProvider();
        } else if (session instanceof PBOCHardLib) {
            PBOCHardLib.finalizeHardProvider();
        } else if (session instanceof PBOCHardLibForRacal) {
            PBOCHardLibForRacal.finalizeHardProvider();
        }
        // False means the device was not initialised; JSOFT_LIB and JCE_HARD_LIB have no shutdown
        // step here.
        return session != null;
    }
}
