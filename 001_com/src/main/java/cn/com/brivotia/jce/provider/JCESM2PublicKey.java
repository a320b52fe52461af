/*
 * SM2 public key built from encoded curve point bytes, with the point and parameters held by a
 * wrapped Kona SM2PublicKey. InfosecCertificateFactory returns it for certificates on the SM2
 * curve.
 */
package cn.com.brivotia.jce.provider;

import com.tencent.kona.crypto.provider.SM2PublicKey;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * 国密SM2公钥（X.509编码：id-ecPublicKey，曲线 1.2.156.10197.1.301）
 */
public class JCESM2PublicKey implements ECPublicKey {
	/** SM2曲线的OID */
	public static final String SM2_CURVE_OID = "1.2.156.10197.1.301";

	private final SM2PublicKey key;

	/**
	 * @param point 未压缩的公钥点 04||x||y
	 */
	public JCESM2PublicKey(byte[] point) {
		key = new SM2PublicKey(point);
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "X.509";
	}

	/**
	 * Re-encodes on each call as a SubjectPublicKeyInfo with id-ecPublicKey and SM2_CURVE_OID,
	 * taking the point bytes from the wrapped key. This is the same algorithm pairing that
	 * InfosecCertificateFactory and PKCS12KeyStore test for.
	 */
	public byte[] getEncoded() {
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(
				X9ObjectIdentifiers.id_ecPublicKey, new DERObjectIdentifier(
						SM2_CURVE_OID)), key.getEncoded()).getDEREncoded();
	}

	public ECPoint getW() {
		return key.getW();
	}

	public ECParameterSpec getParams() {
		return key.getParams();
	}
}
