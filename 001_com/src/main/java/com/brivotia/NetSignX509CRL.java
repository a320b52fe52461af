/*
 * Reduces an X509CRL to a sorted array of revoked serial numbers. Revocation checks then become
 * binary searches, and the rest of the CRL can be dropped.
 */
package com.brivotia;

import cn.com.brivotia.netsigninterface.util.ConsoleLogger;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;

public class NetSignX509CRL {
	private BigInteger[] ids = new BigInteger[0];
	public static NetSignX509CRL getInstance(X509CRL crl)
	{
		NetSignX509CRL nscrl = new NetSignX509CRL();
		try
		{
			// A null CRL, or one where getRevokedCertificates returns null, leaves ids as the
			// empty array; exceptions are swallowed.
			if (crl != null)
			{
				Set crls = crl.getRevokedCertificates();
				nscrl.ids = new BigInteger[crls.size()];
				Object[] os = crls.toArray();
				crls = null;
				int size = os.length;
				for (int i = 0; i < size; i++)
				{
					nscrl.ids[i] = ((X509CRLEntry)os[i]).getSerialNumber();
					os[i] = null;
				}
				os = null;
				// sorted so isRevoked can use a binary search
				Arrays.sort(nscrl.ids);
			}
		}
		catch (Exception e)
		{
		}
		return nscrl;
	}
	

public boolean isRevoked (X509Certificate cert)
{
	// binarySearch returns the index when the serial is found and a negative insertion point
	// otherwise, so only a match gives a value above -1.
	if (Arrays.binarySearch (ids, cert.getSerialNumber()) > -1)
		return true;
	return false;
}

public int size()
{
	return ids == null ? 0 : ids.length;
}

void write(OutputStream out) 
{
	if (ids != null)
	{
		int length = ids.length;
		for (int i = 0; i < length; i++)
		{	try
			{
				out.write(("\t\t" + ids[i].toString() + "\n").getBytes());
			}
			catch (Exception e)
			{
				ConsoleLogger.logException(e);
			}
		}
	}
}

}
