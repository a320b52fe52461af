/*
 * Builds a version string, adding the hardware library's own version first when a JHARDLib
 * instance exists.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.cipher.lib.JHARDLib;

public class Version {

    public static String getVersion() {
        String pkibaseversion = "PKIBASE-1.1.5.2";
        try {
            JHARDLib jhardlib = JHARDLib.getInstance();
            if(jhardlib == null)
			{
				return pkibaseversion;
			}
            else
            {
			    return new StringBuffer("HardLib ").append(jhardlib.Version()).append("\r\n").append(pkibaseversion).toString();
            }
        }
        catch(Throwable ex) {
        	return pkibaseversion;
        }
    }
}
