/*
 * Extracts strings from DER-encoded X.509 extension values by reading an outer OCTET STRING and
 * then parsing its octets as a second DER object. getcrldp walks each distribution point down to
 * directory-name GeneralNames and returns the common name found there, lowercased. getExtern
 * returns any inner value as text or hex and reports failures as null.
 */
package cn.com.brivotia.netsigninterface;

import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERConstructedSet;
import cn.com.brivotia.asn1.DERInputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;

public class CRLDPNEWDEC {
	private static final String COMMON_NAME_OID = "2.5.4.3";

	public static String getcrldp(byte[] crldp) throws Exception {

		String crldpvalue = null;
		ByteArrayInputStream bint = new ByteArrayInputStream(crldp);

		DERInputStream dint = new DERInputStream(bint);
		// 首先获得最外层的OCTET STRING
		DEROctetString doct = (DEROctetString) dint.readObject();

		// The octets are themselves a complete DER encoding, so a fresh stream is opened over
		// them; an inner object that is not a sequence throws ClassCastException.
		byte[] tmp = doct.getOctets();
		bint = new ByteArrayInputStream(tmp);
		dint = new DERInputStream(bint);
		DERConstructedSequence dconstr = (DERConstructedSequence) dint
				.readObject();
		int count = dconstr.size();

		for (int i = 0; i < count; i++) { // 循环分析出各种项目
			DERConstructedSequence dconstr0 = (DERConstructedSequence) dconstr
					.getObjectAt(i);
			// Each point is expected to begin with a tagged field nested twice more, unwrapped
			// here to reach a GeneralName.
			DERTaggedObject dert = (DERTaggedObject) dconstr0.getObjectAt(0);
			DERTaggedObject dert1 = (DERTaggedObject) dert.getObject();
			DERTaggedObject dert2 = (DERTaggedObject) dert1.getObject();
			// Tag 4 is the directoryName choice of GeneralName, so other name forms such as URIs
			// are skipped.
			if (dert2.getTagNo() == 4) {
				DERConstructedSequence dconstr2 = (DERConstructedSequence) dert2
						.getObject();
				int count2 = dconstr2.size();
				// A Name is a sequence of RDN sets, and only the first attribute of each set is
				// read.
				for (int j = 0; j < count2; j++) {
					DERConstructedSet dconsettmp = (DERConstructedSet) dconstr2
							.getObjectAt(j);
					DERConstructedSequence dconsequencetmp = (DERConstructedSequence) dconsettmp
							.getObjectAt(0);
					// 只处理CN
					if (COMMON_NAME_OID
							.equals(((DERObjectIdentifier) dconsequencetmp
									.getObjectAt(0)).getId())) {
						// A later CN overwrites an earlier one, so with CNs in two points the last
						// is returned; null means none matched.
						crldpvalue = ((DERString) dconsequencetmp
								.getObjectAt(1)).getString().toLowerCase();
					}
				}
			}
		}

		return crldpvalue;
	}

	/**
	 * 取证书扩展项的值：字符串类型的值返回其内容，其他类型返回其DER编码的十六进制串；
	 * 没有该扩展项或无法解码时返回null。
	 */
	public static String getExtern(byte[] extValue) {
		if (extValue == null)
			return null;
		try {
			DEROctetString doct = (DEROctetString) new DERInputStream(
					new ByteArrayInputStream(extValue)).readObject();
			DERObject obj = new DERInputStream(new ByteArrayInputStream(
					doct.getOctets())).readObject();
			if (obj instanceof DERString)
				return ((DERString) obj).getString();
			// Non-string values such as a SEQUENCE come back as lowercase hex of their full
			// encoding, tag and length included.
			return new String(Hex.encode(obj.getEncoded()));
		} catch (Exception e) {
			// Any parse or cast failure, including a non-OCTET STRING outer layer, yields null
			// instead of an exception.
			return null;
		}
	}

}
