/*
 * Reads a common name from the directory name of the first distribution point in a DER-encoded
 * extension value, after unwrapping an outer OCTET STRING and parsing its octets as a sequence.
 * Structures that differ from this shape fail at the casts with ClassCastException.
 */
package com.brivotia;

import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERConstructedSet;
import cn.com.brivotia.asn1.DERInputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

import java.io.ByteArrayInputStream;

public class CRLDPDEC {
	private static final String COMMON_NAME_OID = "2.5.4.3";

	public static String getcrldp(byte[] crldp) throws Exception {

		String crldpvalue = null;
		ByteArrayInputStream bint = new ByteArrayInputStream(crldp);

		DERInputStream dint = new DERInputStream(bint);
		// 首先获得最外层的OCTET STRING
		DEROctetString doct = (DEROctetString) dint.readObject();

		byte[] tmp = doct.getOctets();
		bint = new ByteArrayInputStream(tmp);
		dint = new DERInputStream(bint);
		DERConstructedSequence dconstr = (DERConstructedSequence) dint
				.readObject();
		// Only index 0 is read, so any further distribution points are ignored, and the
		// GeneralName tag is never checked before its contents are cast to a sequence.
		DERConstructedSequence dconstr0 = (DERConstructedSequence) dconstr
				.getObjectAt(0);
		DERTaggedObject dert = (DERTaggedObject) dconstr0.getObjectAt(0);
		DERTaggedObject dert1 = (DERTaggedObject) dert.getObject();
		DERTaggedObject dert2 = (DERTaggedObject) dert1.getObject();
		DERConstructedSequence dconstr2 = (DERConstructedSequence) dert2
				.getObject();
		int count2 = dconstr2.size();
		// Every RDN set is scanned but only its first attribute is read; the last CN wins, and
		// null is returned if none is found.
		for (int j = 0; j < count2; j++) {
			DERConstructedSet dconsettmp = (DERConstructedSet) dconstr2
					.getObjectAt(j);
			DERConstructedSequence dconsequencetmp = (DERConstructedSequence) dconsettmp
					.getObjectAt(0);
			// 只处理CN
			if (COMMON_NAME_OID.equals(((DERObjectIdentifier) dconsequencetmp
					.getObjectAt(0)).getId())) {
				// Case is kept. A UTF8String is read directly and any other type is cast to
				// PrintableString, so a BMPString would throw.
				Object cnvalue = dconsequencetmp.getObjectAt(1);
				crldpvalue = cnvalue instanceof DERUTF8String ? ((DERUTF8String) cnvalue)
						.getString() : ((DERPrintableString) cnvalue).getString();
			}
		}

		return crldpvalue;
	}

}
