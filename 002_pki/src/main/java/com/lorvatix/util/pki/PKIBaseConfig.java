/*
 * Reads PKI settings once, when the class is initialised, and exposes them through static getters.
 * It looks for pkibase.ini first in the working directory and then in its config subfolder. The
 * [PKIBASE] section gives three flags and a device id, and that id names the section that holds
 * every device setting. The ini's P11ConfigFile entry points to a properties file, which supplies
 * the PKCS#11 name, library, description and slot. The flags iniExists and p11ConfigExists record
 * what was found, so most getters throw PKIException "8599" when their file is missing. The flag
 * getters, getJniUse and getProviderName return their values without that check.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.ini.ProFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PKIBaseConfig {
	/**
	 * Name of the ini section that holds the global flags and the DeviceID key.
	 */
	private static final String PKIBASE = "PKIBASE";
	private static final String VERIFY_P10 = "VerifyP10Signature";
	private static final String REVERSE_DN = "ReverseDN";
	private static final String CERT_ZH_ENCODE = "X509CertZHEncode";
	
	/**
	 * Key in [PKIBASE] whose value is used as the section name for all of the device keys below.
	 */
	private static final String DeviceID= "DeviceID";
	
	private static final String JNI_LIB_FILE = "JNILibFile";
	private static final String P11_LIB_FILE = "P11LibFile";
	private static final String P11_CONFIG_FILE = "P11ConfigFile";
	private static final String P11_PASSWORD = "P11Password";
	private static final String MASTERKEY_ENC = "MasterKeyEnc";
	private static final String MASTERKEY_TYPE = "MasterKeyType";
	private static final String MASTERKEY_VALUE = "MasterKeyValue";
	private static final String NOEXPORT_RSA_KEYTYPE = "NoExportRSAKeyType";
	private static final String NOEXPORT_RSA_KEYVALUE = "NoExportRSAKeyValue";
	private static final String NOEXPORT_RSA_PUBKEYVALUE = "NoExportRSAPubKeyValue";
	private static final String NOEXPORT_RSA_PRVKEYVALUE = "NoExportRSAPriKeyValue";
	private static final String NOEXPORT_ECC_PUBKEYVALUE = "NoExportECCPubKeyValue";
	private static final String NOEXPORT_ECC_PRVKEYVALUE = "NoExportECCPriKeyValue";
	private static final String CKM_SM3_SM2 = "CkmSm3Sm2";
	private static final String CKM_SHA256_SM2 = "CkmSha256Sm2";
	private static final String CKM_SHA1_SM2 = "CkmSha1Sm2";

	
	
	/**
	 * Keys read from the PKCS#11 properties file named by P11ConfigFile, not from the ini.
	 */
	private static final String P11_CFG_LIBRARY = "library";
	private static final String P11_CFG_NAME = "name";
	private static final String P11_CFG_DESCRIPTION = "description";
	private static final String P11_CFG_SLOTLISTINDEX = "slotListIndex";
	private static final String ISNOTENCEXP = "IsNotEncExp";
	private static final String ISNOTEXPORTGENKEY = "IsNotExportGenKey";
	
	/**
	 * These defaults hold when the ini is absent or a key is missing, because each flag is changed
	 * only by an explicit opposite value.
	 */
	private static boolean verifyP10Signature = false;
	private static boolean reverseDN = true;
	private static boolean useUTF8String = true;
	

	/**
	 * When the ini exists, this field is overwritten with whatever the DeviceID lookup gives, so
	 * the default survives only when no ini was found.
	 */
	private static String deviceID = "Device1";
	
	private static String jniLibFile = null;
	private static String p11File = null;
	private static String p11Config = null;
	private static String masterKeyEnc = null;
	private static String masterKeyType = null;
	private static String masterKeyValue = null;
	private static String noExportRSAKeyType = null;
	
	private static String noExportRSAPubKeyValue = null; 
	private static String noExportRSAPriKeyValue = null;
	private static String noExportECCPubKeyValue = null; 
	private static String noExportECCPriKeyValue = null;
	
	private static String noExportRSAKeyValue = null;
	private static String p11Password = null;
	private static String p11ProviderName = null;
	private static String p11Description = null;
	private static String p11SlotListIndex = null;
	/**
	 * Starts as "" rather than null, so a P11 config read that fails with IOException leaves
	 * isReLoaded comparing "" with p11File.
	 */
	private static String p11Library = "";
	private static String p11IsNotEncExp = null;
	private static String p11IsNotExportGenKey = null;
	
	private static String ckmSm3Sm2 = null;
	private static String ckmSha256Sm2 = null;
	private static String ckmSha1Sm2 = null;
	
	
	/**
	 * Both flags start true and are cleared only by the static block; p11ConfigExists is tested
	 * only when the ini was found.
	 */
	private static boolean iniExists = true;
	private static boolean p11ConfigExists = true;
	
	static {
		// The working-directory path wins, so if both files exist, ./config/pkibase.ini is never
		// read.
		String path1 = "./pkibase.ini";
		String path2 = "./config/pkibase.ini";
		boolean usePath1 = true;
		
		File file =new File(path1);
		if(!file.exists()){
			usePath1 = false;
			file = new File(path2);
			if(!file.exists()){
				iniExists = false;
			}
		}
		
		if(iniExists){
			ProFile proFile=new ProFile();
			
			if(usePath1){
				proFile.load(path1);
			}else{
				proFile.load(path2);
			}
			
			String strVerifyP10Sig = proFile.getValue(PKIBASE, VERIFY_P10);
			// Calling equalsIgnoreCase on the literal keeps this safe when the key is absent; only
			// a value such as "TRUE" or "true" enables verification.
			if("true".equalsIgnoreCase(strVerifyP10Sig)){
				verifyP10Signature = true;
			}

			String strReverseDN = proFile.getValue(PKIBASE, REVERSE_DN);
			// Only an explicit "false", in any case, turns DN reversal off.
			if("false".equalsIgnoreCase(strReverseDN)){
				reverseDN = false;
			}

			String strUseUTF8 = proFile.getValue(PKIBASE, CERT_ZH_ENCODE);
			// An absent key keeps UTF8String on; any present value other than "UTF8String"
			// (ignoring case) turns it off.
			if(strUseUTF8!=null && !strUseUTF8.equalsIgnoreCase("UTF8String")){
				useUTF8String = false;
			}
			
			// Everything below is looked up in the section named by this value, so it must be read
			// first.
			deviceID = proFile.getValue(PKIBASE, DeviceID);
			
			jniLibFile = proFile.getValue(deviceID, JNI_LIB_FILE);
			if(jniLibFile!=null){
				jniLibFile.replaceAll("\\\\\\\\","/");
			}
			p11File = proFile.getValue(deviceID, P11_LIB_FILE);
			if(p11File!=null){
				p11File.replaceAll("\\\\\\\\","/");
			}
			p11Config = proFile.getValue(deviceID, P11_CONFIG_FILE);
			masterKeyEnc = proFile.getValue(deviceID, MASTERKEY_ENC);
			masterKeyType = proFile.getValue(deviceID, MASTERKEY_TYPE);
			masterKeyValue = proFile.getValue(deviceID, MASTERKEY_VALUE);
			noExportRSAKeyType = proFile.getValue(deviceID, NOEXPORT_RSA_KEYTYPE);
			

			noExportRSAPubKeyValue = proFile.getValue(deviceID, NOEXPORT_RSA_PUBKEYVALUE);
			noExportRSAPriKeyValue = proFile.getValue(deviceID, NOEXPORT_RSA_PRVKEYVALUE);
			noExportECCPubKeyValue = proFile.getValue(deviceID, NOEXPORT_ECC_PUBKEYVALUE);
			noExportECCPriKeyValue = proFile.getValue(deviceID, NOEXPORT_ECC_PRVKEYVALUE);
			noExportRSAKeyValue = proFile.getValue(deviceID, NOEXPORT_RSA_KEYVALUE);
			ckmSm3Sm2 = proFile.getValue(deviceID, CKM_SM3_SM2);
			ckmSha256Sm2 = proFile.getValue(deviceID, CKM_SHA256_SM2);
			ckmSha1Sm2 = proFile.getValue(deviceID, CKM_SHA1_SM2);
			p11Password = proFile.getValue(deviceID, P11_PASSWORD);
			p11IsNotEncExp = proFile.getValue(deviceID, ISNOTENCEXP);
			p11IsNotExportGenKey = proFile.getValue(deviceID, ISNOTEXPORTGENKEY);

			// The config counts as missing both when P11ConfigFile is absent and when its path
			// does not exist; a relative path resolves against the working directory.
			file = p11Config == null ? null : new File(p11Config);
			if(file == null || !file.exists()){
				p11ConfigExists = false;
			}
			
			if(p11ConfigExists){
				Properties props = new Properties();
				// A read failure leaves the name, description and slot fields null and p11Library
				// at "" while p11ConfigExists stays true.
				try {
					props.load(new FileInputStream(p11Config));
					p11ProviderName = props.getProperty(P11_CFG_NAME);
					p11Library = props.getProperty(P11_CFG_LIBRARY);
					p11Description = props.getProperty(P11_CFG_DESCRIPTION);
					p11SlotListIndex = props.getProperty(P11_CFG_SLOTLISTINDEX);
					if(p11Library!=null){
						p11Library.replaceAll("\\\\\\\\\\\\", "/");
					}
				}catch (IOException e) {
					
				}
			}
		}
	}

	/**
	 * Returns true when the library named in the P11 properties file equals the P11LibFile value
	 * from the ini. It checks the ini first and then the P11 config, so a missing ini is reported
	 * before a missing P11 file.
	 */
	public static boolean isReLoaded() throws PKIException{
		if(!iniExists){
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		if(!p11ConfigExists){
			throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
		}
		
		return p11Library.equals(p11File);
	}

	public static boolean isReverseDN() {
		return reverseDN;
	}

	public static boolean isUseUTF8String() {
		return useUTF8String;
	}

	public static boolean isVerifyP10Signature() {
		return verifyP10Signature;
	}
	
	
	/**
	 * Returns the device id, which is also the ini section that the device settings were read
	 * from, without checking iniExists.
	 */
	public static String getJniUse(){
		return deviceID;
	}

	
	/**
	 * This and the other ini-backed getters return null when the key was absent from the device
	 * section; only a missing ini throws.
	 */
	public static String getMasterKeyEnc() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return masterKeyEnc;
	}

	
	public static String getNoExportRSAKeyType() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return noExportRSAKeyType;
	}

	public static String getNoExportRSAKeyValue() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return noExportRSAKeyValue;
	}
	
	
	public static String getNoExportRSAPriKeyValue() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return noExportRSAPriKeyValue;
	}
	
	public static String getNoExportRSAPubKeyValue() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return noExportRSAPubKeyValue;
	}
	
	public static String getP11Config() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return p11Config;
	}

	public static String getP11File() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return p11File;
	}

	public static String getP11Password() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return p11Password;
	}

	/**
	 * The JCE provider for JCEHardLib: the SunPKCS11 provider when the P11 config was read, else "BC".
	 */
	public static String getProviderName() {
		// All three conditions are needed: with name=HSM1 the result is "SunPKCS11-HSM1", but a
		// missing ini, a missing config or a missing name key gives "BC".
		if (iniExists && p11ConfigExists && p11ProviderName != null) {
			return new StringBuffer("SunPKCS11-").append(p11ProviderName).toString();
		}
		return "BC";
	}

	/**
	 * Unlike getProviderName, this checks only p11ConfigExists and never falls back to "BC"; this
	 * check is shared by the description, library and slot getters.
	 */
	public static String getP11ProviderName() throws PKIException{
		if (!p11ConfigExists) {
			throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
		}
		return new StringBuffer("SunPKCS11-").append(p11ProviderName).toString();
	}

	/**
	 * Appends the numeric id to the configured key value; String.valueOf turns an absent value
	 * into the text "null". For example, a value of RSAKEY with keyID 3 gives "RSAKEY3".
	 */
	public static String getNoExportRSAKey(int keyID) throws PKIException {
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return new StringBuffer(String.valueOf(noExportRSAKeyValue)).append(keyID).toString();
	}

	public static String getMasterKeyType() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return masterKeyType;
	}

	public static String getMasterKeyValue() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return masterKeyValue;
	}

	public static String getP11Description() throws PKIException{
		if (!p11ConfigExists) {
			throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
		}
		return p11Description;
	}

	/**
	 * Returns "" if reading the P11 properties file failed, and null if the file lacked a library
	 * key.
	 */
	public static String getP11Library() throws PKIException{
		if (!p11ConfigExists) {
			throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
		}
		return p11Library;
	}

	public static String getP11SlotListIndex() throws PKIException{
		if (!p11ConfigExists) {
			throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
		}
		return p11SlotListIndex;
	}

	public static String getP11IsNotEncExp() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return p11IsNotEncExp;
	}

	public static String getP11IsNotExportGenKey() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return p11IsNotExportGenKey;
	}

	public static String getJniLibFile() throws PKIException{
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return jniLibFile;
	}

	/**
	 * 获取noExportECCPubKeyValue
	 */
	public static String getNoExportECCPubKeyValue() throws PKIException {
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return noExportECCPubKeyValue;
	}
	
	/**
	 * 获取noExportECCPriKeyValue
	 */
	public static String getNoExportECCPriKeyValue() throws PKIException {
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return noExportECCPriKeyValue;
	}
	
	public static String getCkmSm3Sm2() throws PKIException {
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return ckmSm3Sm2;
	}
	
	public static String getCkmSha256Sm2() throws PKIException {
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return ckmSha256Sm2;
	}
	
	public static String getCkmSha1Sm2() throws PKIException {
		if (!iniExists) {
			throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
		}
		return ckmSha1Sm2;
	}
}
