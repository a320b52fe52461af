/*
 * SM2 private key that hands the scalar and curve parameters to a wrapped Kona SM2PrivateKey and
 * builds its own PKCS#8 encoding. PKCS12KeyStore produces it, and the signature and cipher code
 * recognise it as an ECKey.
 */
package cn.com.brivotia.jce.provider;

import com.tencent.kona.crypto.provider.SM2PrivateKey;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * 国密SM2私钥（PKCS#8编码：id-ecPublicKey，曲线 1.2.156.10197.1.301）
 */
public class JCESM2PrivateKey implements ECPrivateKey {
	private final SM2PrivateKey key;

	public JCESM2PrivateKey(BigInteger s) {
		key = new SM2PrivateKey(s);
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	/**
	 * Builds the encoding afresh on each call. The algorithm identifier names id-ecPublicKey with
	 * the SM2 curve OID as parameters, and the private key field holds only the scalar.
	 */
	public byte[] getEncoded() {
		return new PrivateKeyInfo(new AlgorithmIdentifier(
				X9ObjectIdentifiers.id_ecPublicKey, new DERObjectIdentifier(
						JCESM2PublicKey.SM2_CURVE_OID)), new ECPrivateKeyStructure(
				key.getS()).getDERObject()).getDEREncoded();
	}

	public BigInteger getS() {
		return key.getS();
	}

	public ECParameterSpec getParams() {
		return key.getParams();
	}
}
