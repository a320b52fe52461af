/*
 * Stand-in for the third-party cipher library's cn.com.agree.cipher.bc.BouncyCastleProviderSingleton
 * (no public artifact): one shared BouncyCastle 1.46 provider.
 */
package cn.com.agree.cipher.bc;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class BouncyCastleProviderSingleton {

    private static final Provider INSTANCE = new BouncyCastleProvider();

    private BouncyCastleProviderSingleton() {
    }

    public static Provider getInstance() {
        return INSTANCE;
    }
}
