/*
 * Holds a TrustConfigTable per instance, stored by setTrustCertConfig and returned unchanged by
 * getCerts; loading the class registers InfosecProvider with Security.
 */
package cn.com.brivotia.netsigninterface.util;

import cn.com.brivotia.jce.provider.InfosecProvider;

import com.brivotia.TrustConfigTable;

import java.security.Security;

public class TrustCerts {
    private TrustConfigTable TrustConfigtalbe;

    static {
        //加密算法验证算法初始化
        Security.addProvider(new InfosecProvider());
    }//static code

    private String _certDirPath;

	public void setTrustCertConfig(TrustConfigTable _hash){
        TrustConfigtalbe = _hash;
    }

    /**
     * Returns null until setTrustCertConfig has been called on this instance.
     */
    public TrustConfigTable getCerts() {
        return TrustConfigtalbe;
    }
}
