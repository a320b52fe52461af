/*
 * Reads ASN.1 objects through a wrapped ASN1InputStream and rebuilds each one. Every SEQUENCE and
 * SET, at any depth, becomes a DERConstructedSequence or DERConstructedSet, and every tagged
 * object is recreated as a DERTaggedObject around its converted content. readObject sends each
 * top-level object through the recursive convert, and returns a null result without converting it.
 */
package cn.com.brivotia.asn1;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * 读取DER编码对象：SEQUENCE 和 SET 以 DERConstructedSequence / DERConstructedSet 返回，
 * 标记对象以 DERTaggedObject 返回，其内容同样转换。
 */
public class DERInputStream {
	private ASN1InputStream in;

	public DERInputStream(InputStream is) {
		in = new ASN1InputStream(is);
	}

	public DERObject readObject() throws IOException {
		DERObject obj = in.readObject();
		return obj == null ? null : convert(obj);
	}

	/**
	 * Children are converted before they are added, so element order is kept at every level.
	 * Objects that are neither constructed nor tagged, such as INTEGER or OCTET STRING, are
	 * returned unchanged.
	 */
	private static DERObject convert(DERObject obj) {
		if (obj instanceof ASN1Sequence) {
			DERConstructedSequence seq = new DERConstructedSequence();
			for (Enumeration e = ((ASN1Sequence) obj).getObjects(); e.hasMoreElements();)
				seq.addObject(convert(((org.bouncycastle.asn1.DEREncodable) e.nextElement()).getDERObject()));
			return seq;
		}
		if (obj instanceof ASN1Set) {
			DERConstructedSet set = new DERConstructedSet();
			for (Enumeration e = ((ASN1Set) obj).getObjects(); e.hasMoreElements();)
				set.addObject(convert(((org.bouncycastle.asn1.DEREncodable) e.nextElement()).getDERObject()));
			return set;
		}
		if (obj instanceof ASN1TaggedObject) {
			ASN1TaggedObject tagged = (ASN1TaggedObject) obj;
			// An empty tagged object has no inner object to convert, so only its tag number is
			// carried over.
			if (tagged.isEmpty())
				return new DERTaggedObject(tagged.getTagNo());
			return new DERTaggedObject(tagged.isExplicit(), tagged.getTagNo(), convert(tagged.getObject()));
		}
		return obj;
	}
}
