package cn.com.brivotia.asn1;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSet;

/**
 * DER SET built element by element, as DERInputStream hands it back; the elements keep their
 * encoded order.
 */
public class DERConstructedSet extends DERSet {

	/**
	 * Public so DERInputStream can append each converted element as read.
	 */
	public void addObject(DEREncodable obj) {
		super.addObject(obj);
	}
}
