package cn.com.brivotia.asn1;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * DER SEQUENCE built element by element, as DERInputStream hands it back.
 */
public class DERConstructedSequence extends DERSequence {

	/**
	 * Public so DERInputStream can append each converted element in the order read.
	 */
	public void addObject(DEREncodable obj) {
		super.addObject(obj);
	}
}
