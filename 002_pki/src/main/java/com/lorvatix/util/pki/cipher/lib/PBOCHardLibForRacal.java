/*
 * Bridges the Session interface to a native cryptographic library loaded through JNI. Each
 * supported public operation follows the same path. It checks the mechanism string against a
 * per-method list, then maps the mechanism to a long code with JavaToJNIMechanismType and the key
 * type to an int code with JavaToJNIKeyType. It calls the matching native method and reads the
 * returned bytes as java.util.Properties text. It returns the hex-decoded result property only
 * when the "Error" property is "0"; otherwise errorDesc turns the code into a described
 * PKIException. The singleton Instance and the isInit flag are static state shared by getInstance,
 * initHardProvider and finalizeHardProvider.
 */
package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.MainKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.TransKey;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * Only one object of this class is meant to exist, because the constructor is private and creation
 * goes through getInstance or initHardProvider. The public methods are instance methods on that
 * object, while the initialize and finalize calls on the native side are static and act through
 * Instance.
 */
public class PBOCHardLibForRacal implements Session {
  /**
   * These status codes are strings, not ints, because the native replies carry their code as text
   * in the "Error" property and errorDesc compares codes with String.equals. A code matches only
   * if its text is exactly the same, so "0" matches but "00" or "+0" would not. Each value here
   * also appears in the first column of hardException.
   */
  private static final String CFCA_CKR_OK = "0";
  private static final String CFCA_CKR_HOST_MEMORY = "2";
  private static final String CFCA_CKR_SLOT_ID_INVALID = "3";
  private static final String CFCA_CKR_GENERAL_ERROR = "5";
  private static final String CFCA_CKR_FUNCTION_FAILED = "6";
  private static final String CFCA_CKR_ARGUMENTS_BAD = "7";
  private static final String CFCA_CKR_NO_EVENT = "8";
  private static final String CFCA_CKR_NEED_TO_CREATE_THREADS = "9";
  private static final String CFCA_CKR_CANT_LOCK = "10";
  private static final String CFCA_CKR_ATTRIBUTE_READ_ONLY = "16";
  private static final String CFCA_CKR_ATTRIBUTE_SENSITIVE = "17";
  private static final String CFCA_CKR_ATTRIBUTE_TYPE_INVALID = "18";
  private static final String CFCA_CKR_ATTRIBUTE_VALUE_INVALID = "19";
  private static final String CFCA_CKR_DATA_INVALID = "32";
  private static final String CFCA_CKR_DATA_LEN_RANGE = "33";
  private static final String CFCA_CKR_DEVICE_ERROR = "48";
  private static final String CFCA_CKR_DEVICE_MEMORY = "49";
  private static final String CFCA_CKR_DEVICE_REMOVED = "50";
  private static final String CFCA_CKR_ENCRYPTED_DATA_INVALID = "64";
  private static final String CFCA_CKR_ENCRYPTED_DATA_LEN_RANGE = "65";
  private static final String CFCA_CKR_FUNCTION_CANCELED = "80";
  private static final String CFCA_CKR_FUNCTION_NOT_PARALLEL = "81";
  private static final String CFCA_CKR_FUNCTION_NOT_SUPPORTED = "84";
  private static final String CFCA_CKR_KEY_HANDLE_INVALID = "96";
  private static final String CFCA_CKR_KEY_SIZE_RANGE = "98";
  private static final String CFCA_CKR_KEY_TYPE_INCONSISTENT = "99";
  private static final String CFCA_CKR_KEY_NOT_NEEDED = "100";
  private static final String CFCA_CKR_KEY_CHANGED = "101";
  private static final String CFCA_CKR_KEY_NEEDED = "102";
  private static final String CFCA_CKR_KEY_INDIGESTIBLE = "103";
  private static final String CFCA_CKR_KEY_FUNCTION_NOT_PERMITTED = " 104";
  private static final String CFCA_CKR_KEY_NOT_WRAPPABLE = "105";
  private static final String CFCA_CKR_KEY_UNEXTRACTABLE = "106";
  private static final String CFCA_CKR_MECHANISM_INVALID = "112";
  private static final String CFCA_CKR_MECHANISM_PARAM_INVALID = "113";
  private static final String CFCA_CKR_OBJECT_HANDLE_INVALID = "130";
  private static final String CFCA_CKR_OPERATION_ACTIVE = "144";
  private static final String CFCA_CKR_OPERATION_NOT_INITIALIZED = "145";
  private static final String CFCA_CKR_PIN_INCORRECT = "160";
  private static final String CFCA_CKR_PIN_INVALID = "161";
  private static final String CFCA_CKR_PIN_LEN_RANGE = "162";
  private static final String CFCA_CKR_PIN_EXPIRED = "163";
  private static final String CFCA_CKR_PIN_LOCKED = "164";
  private static final String CFCA_CKR_SESSION_CLOSED = "176";
  private static final String CFCA_CKR_SESSION_COUNT = "177";
  private static final String CFCA_CKR_SESSION_HANDLE_INVALID = "179";
  private static final String CFCA_CKR_SESSION_PARALLEL_NOT_SUPPORTED = "180";
  private static final String CFCA_CKR_SESSION_READ_ONLY = "181";
  private static final String CFCA_CKR_SESSION_EXISTS = "182";
  private static final String CFCA_CKR_SESSION_READ_ONLY_EXISTS = "183";
  private static final String CFCA_CKR_SESSION_READ_WRITE_SO_EXISTS = "184";
  private static final String CFCA_CKR_SIGNATURE_INVALID = "192";
  private static final String CFCA_CKR_SIGNATURE_LEN_RANGE = "193";
  private static final String CFCA_CKR_TEMPLATE_INCOMPLETE = "208";
  private static final String CFCA_CKR_TEMPLATE_INCONSISTENT = "209";
  private static final String CFCA_CKR_TOKEN_NOT_PRESENT = "224";
  private static final String CFCA_CKR_TOKEN_NOT_RECOGNIZED = "225";
  private static final String CFCA_CKR_TOKEN_WRITE_PROTECTED = "226";
  private static final String CFCA_CKR_UNWRAPPING_KEY_HANDLE_INVALID = "240";
  private static final String CFCA_CKR_UNWRAPPING_KEY_SIZE_RANGE = "241";
  private static final String CFCA_CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = "242";
  private static final String CFCA_CKR_USER_ALREADY_LOGGED_IN = "256";
  private static final String CFCA_CKR_USER_NOT_LOGGED_IN = "257";
  private static final String CFCA_CKR_USER_PIN_NOT_INITIALIZED = "258";
  private static final String CFCA_CKR_USER_TYPE_INVALID = "259";
  private static final String CFCA_CKR_USER_ANOTHER_ALREADY_LOGGED_IN = " 260";
  private static final String CFCA_CKR_USER_TOO_MANY_TYPES = "261";
  private static final String CFCA_CKR_WRAPPED_KEY_INVALID = "272";
  private static final String CFCA_CKR_WRAPPED_KEY_LEN_RANGE = "274";
  private static final String CFCA_CKR_WRAPPING_KEY_HANDLE_INVALID = "275";
  private static final String CFCA_CKR_WRAPPING_KEY_SIZE_RANGE = "276";
  private static final String CFCA_CKR_WRAPPING_KEY_TYPE_INCONSISTENT = "277";
  private static final String CFCA_CKR_RANDOM_SEED_NOT_SUPPORTED = "288";
  private static final String CFCA_CKR_RANDOM_NO_RNG = "289";
  private static final String CFCA_CKR_DOMAIN_PARAMS_INVALID = "304";
  private static final String CFCA_CKR_BUFFER_TOO_SMALL = "336";
  private static final String CFCA_CKR_SAVED_STATE_INVALID = "352";
  private static final String CFCA_CKR_INFORMATION_SENSITIVE = "368";
  private static final String CFCA_CKR_STATE_UNSAVEABLE = "384";
  private static final String CFCA_CKR_CRYPTOKI_NOT_INITIALIZED = "400";
  private static final String CFCA_CKR_CRYPTOKI_ALREADY_INITIALIZED = "401";
  private static final String CFCA_CKR_MUTEX_BAD = "416";
  private static final String CFCA_CKR_MUTEX_NOT_LOCKED = "417";
  /**
   * The methods below use this value as a literal "4096" when Properties.load cannot read a native
   * reply. They build a PKIException with this code and errorDesc's text for it, then attach it as
   * the cause of the operation-level exception.
   */
  private static final String CFCA_PARSE_FAIL = "4096";
  private static final String CFCA_CKR_OUTOFMEMORY = "4097";
  private static final String CFCA_CKR_MEMORYNOTNULL = "4098";
  private static final String CFCA_CKR_NOTSUPPORT = "4099";
  private static final String CFCA_LOADLIBRARY_FAIL = "4353";
  private static final String CFCA_GEFUNCTIONLIST_FAIL = "4354";
  private static final String CFCA_HANDLE_NULL = "4609";
  private static final String CFCA_FUNCTIONLISTPTR_NULL = "4610";
  private static final String CFCA_ENCRYPTLENGTH_NULL = "4611";
  private static final String CFCA_DECRYPTLENGTH_NULL = "4612";
  private static final String CFCA_CUSTOM_PRIVATEKEY_ERR = "4865";
  private static final String CFCA_CUSTOM_PUBLICKEY_ERR = "4866";
  private static final String CFCA_CUSTOM_LENGTH_INVALID = "5121";
  private static final String CFCA_KEYTYPE_INVALID = "5122";
  private static final String CFCA_KEYLENGTHE_INVALID = "5123";
  private static final String CFCA_MECHANISM_INVALID = "5124";
  private static final String CFCA_GETUNEXPORTPUBLICKEY_FAIL = "5377";
  private static final String CFCA_GETUNEXPORTPRIVATEKEY_FAIL = "5378";
  private static final String CFCA_GETMASTERKEY_FAIL = "5379";
  private static final String CFCA_GETKEYLENGTH_FAIL = "5380";
  private static final String CFCA_GETKEY_FAIL = "5381";
  private static final String CFCA_GETPUBLICKEY_FAIL = "5382";
  private static final String CFCA_GETPRIVATEKEY_FAIL = "5383";
  private static final String CFCA_GETCERT_FAIL = "5384";
  private static final String CFCA_CREATEPRIVATEKEY_FAIL = "5385";
  private static final String CFCA_ENCRYPTINIT_FAIL = "5386";
  private static final String CFCA_ENCRYPTUPDATE_FAIL = "5403";
  private static final String CFCA_ENCRYPTFINAL_FAIL = "5404";
  private static final String CFCA_DECRYPTINIT_FAIL = "5405";
  private static final String CFCA_DECRYPTUPDATE_FAIL = "5406";
  private static final String CFCA_DECRYPTFINAL_FAIL = "5407";
  private static final String CFCA_QUERYKEY_FAIL = "5501";
  private static final String CFCA_KEYDIV_FAIL = "5502";
  private static final String CFCA_DIVFACTOR_ERR = "5503";
  private static final String CFCA_GENTRANSFERKEY_FAIL = "5504";
  private static final String CFCA_GENWORKKEY_FAIL = "5505";
  private static final String CFCA_INDEXNOTEXIST_FAIL = "5506";
  private static final String CFCA_IMPORTKEY_FAIL = "5507";
  private static final String CFCA_EXPORTKEY_FAIL = "5508";
  /**
   * The codes in this last group are negative. They are still compared as text, so the leading
   * minus sign is part of the match key in errorDesc.
   */
  private static final String CFCA_KEYID_LIMITED = "-5601";
  private static final String CFCA_KEYID_NONE = "-5602";
  private static final String CFCA_KEYID_EXIST = "-5603";
  private static final String CFCA_KEY_DSPLIMIT = "-5610";
  private static final String CFCA_DERCODE_FAIL = "-5620";
  private static final String CFCA_RSAKEY_LABELINVALID = "-5630";
  /**
   * JavaToJNIKeyType turns these strings into ints with Integer.parseInt, so each one must stay
   * plain decimal integer text. For example, a key typed "MASTERKEY" resolves to "153" and is
   * passed to the native side as 153. Changing one of these values changes what the native layer
   * receives for that key type.
   */
  private static final String CKC_KEYTYPE_RSA_PUBLICKEY = "1";
  private static final String CKC_KEYTYPE_RSA_PRIVATEKEY = "2";
  private static final String CKC_KEYTYPE_RSA_PUBLICKEYID = "16";
  private static final String CKC_KEYTYPE_RSA_PRIVATEKEYID = "32";
  private static final String CKC_KEYTYPE_RSA_ID = "152";
  private static final String CKC_KEYTYPE_MASTERKEYID = "153";
  private static final String CKC_KEYTYPE_TRANSFERKEYID = "154";
  private static final String CKC_KEYTYPE_TRANSFERKEYID_ENC = "155";
  private static final String CKC_KEYTYPE_TRANSFERKEYID_MAC = "156";
  private static final String CKC_KEYTYPE_WORKKEYID = "157";
  private static final String CKC_KEYTYPE_WORKKEYID_AC = "158";
  private static final String CKC_KEYTYPE_WORKKEYID_ENC = "159";
  private static final String CKC_KEYTYPE_WORKKEYID_MAC = "160";
  private static final String CKC_KEYTYPE_WORKKEYID_KMU = "161";

  /*
   * 错误码对应的描述
   */
  private static final String[][] hardException = {
      {"0", "\u6210\u529f"},
      {"2", "\u5185\u5b58\u9519\u8bef"},
      {"3", "SLOTID\u65e0\u6548"},
      {"5", "\u4e00\u822c\u7684\u9519\u8bef"},
      {"6", "\u51fd\u6570\u9519\u8bef"},
      {"7", "\u53c2\u6570\u9519\u8bef"},
      {"8", "\u6ca1\u6709\u4e8b\u4ef6"},
      {"9", "\u9700\u8981\u521b\u5efa\u7ebf\u7a0b"},
      {"10", "\u503e\u659c\u9501\u5b9a"},
      {"16", "\u5c5e\u6027\u53ea\u8bfb"},
      {"17", "\u5c5e\u6027\u654f\u611f"},
      {"18", "\u5c5e\u6027\u7c7b\u578b\u975e\u6cd5"},
      {"19", "\u5c5e\u6027\u503c\u65e0\u6548"},
      {"32", "\u6570\u636e\u65e0\u6548"},
      {"33", "\u6570\u636e\u957f\u5ea6\u9519\u8bef"},
      {"48", "\u8bbe\u5907\u9519\u8bef"},
      {"49", "\u8bbe\u5907\u5185\u5b58\u51fa\u9519"},
      {"50", "\u8bbe\u5907\u5df2\u5220\u9664"},
      {"64", "\u52a0\u5bc6\u7684\u6570\u636e\u65e0\u6548"},
      {"65", "\u52a0\u5bc6\u7684\u6570\u636e\u957f\u5ea6\u9519\u8bef"},
      {"80", "\u63a5\u53e3\u5df2\u53d6\u6d88"},
      {"81", "\u63a5\u53e3\u4e0d\u80fd\u5e76\u884c"},
      {"84", "\u4e0d\u652f\u6301\u6b64\u63a5\u53e3"},
      {"96", "\u975e\u6cd5\u7684\u5bc6\u94a5\u53e5\u67c4"},
      {"98", "\u5bc6\u94a5\u7684\u957f\u5ea6\u9519\u8bef"},
      {"99", " \u5bc6\u94a5\u7c7b\u578b\u77db\u76fe"},
      {"100", "\u4e0d\u9700\u8981\u9644\u52a0\u7684\u5bc6\u94a5"},
      {"101", "\u5bc6\u94a5\u5df2\u66f4\u6539"},
      {"102", "\u9700\u8981\u9644\u52a0\u5bc6\u94a5"},
      {"103", "\u5bc6\u94a5\u4e0d\u80fd\u88ab\u89e3\u6790"},
      {" 104", "\u63a5\u53e3\u4e0d\u5141\u8bb8"},
      {"105", "\u5bc6\u94a5\u4e0d\u80fd\u6253\u5305"},
      {"106", "\u6307\u5b9a\u7684\u79c1\u6709\u6216\u4fdd\u5bc6\u5bc6\u94a5\u4e0d\u80fd\u88ab\u6253\u5305"},
      {"112", "\u65e0\u6548\u7684\u673a\u5236"},
      {"113", "\u65e0\u6548\u7684\u673a\u5236\u53c2\u6570"},
      {"130", "\u975e\u6cd5\u7684\u5bf9\u8c61\u53e5\u67c4"},
      {"144", "\u64cd\u4f5c\u5df2\u6fc0\u6d3b"},
      {"145", "\u64cd\u4f5c\u6ca1\u6709\u521d\u59cb\u5316"},
      {"160", "\u9519\u8bef\u7684PIN\u7801"},
      {"161", "\u65e0\u6548\u7684PIN"},
      {"162", "\u65e0\u6548\u7684PIN\u7684\u957f\u5ea6"},
      {"163", "PIN\u7801\u5df2\u7ecf\u8fc7\u671f"},
      {"164", "PIN\u7801\u88ab\u9501\u5b9a"},
      {"176", "\u4f1a\u8bdd\u5df2\u7ecf\u5173\u95ed"},
      {"177", "\u4f1a\u8bdd\u8d85\u51fa\u603b\u6570"},
      {"179", "\u65e0\u6548\u7684\u4f1a\u8bdd\u53e5\u67c4"},
      {"180", "\u4e0d\u652f\u6301\u5e76\u884c"},
      {"181", "\u4f1a\u8bdd\u53ea\u8bfb"},
      {"182", "\u4f1a\u8bdd\u5df2\u7ecf\u5b58\u5728"},
      {"183", "\u4f1a\u8bdd\u5df2\u7ecf\u53ea\u8bfb"},
      {"184", "\u4f1a\u8bdd\u5df2\u7ecf\u652f\u6301\u8bfb\u5199"},
      {"192", "\u7b7e\u540d\u65e0\u6548"},
      {"193", "\u7b7e\u540d\u957f\u5ea6\u65e0\u6548"},
      {"208", "\u6a21\u677f\u672a\u5b8c\u6210"},
      {"209", "\u6a21\u677f\u4e0d\u4e00\u81f4"},
      {"224", "TOKEN\u4e0d\u5b58\u5728"},
      {"225", "TOKEN\u672a\u8bc6\u522b"},
      {"226", "TOKEN\u5199\u4fdd\u62a4"},
      {"240", "\u65e0\u6548\u7684\u89e3\u5305\u5bc6\u94a5\u53e5\u67c4"},
      {"241", "\u63a5\u9a73\u963f\u5bc6\u94a5\u5c3a\u5bf8\u8fc7\u5927"},
      {"242", "\u89e3\u5305\u5bc6\u94a5\u7c7b\u578b\u4e0d\u4e00\u81f4"},
      {"256", "\u7528\u6237\u5df2\u767b\u9646"},
      {"257", "\u7528\u6237\u672a\u767b\u9646"},
      {"258", "\u7528\u6237PIN\u7801\u672a\u521d\u59cb\u5316"},
      {"259", "\u7528\u6237\u7c7b\u578b\u975e\u6cd5"},
      {" 260", "\u53e6\u5916\u7528\u6237\u5df2\u767b\u9646"},
      {"261", "\u7528\u6237\u7c7b\u578b\u592a\u591a"},
      {"272", "\u6253\u5305\u5bc6\u94a5\u65e0\u6548"},
      {"274", "\u6253\u5305\u5bc6\u94a5\u8fc7\u957f"},
      {"275", "\u6253\u5305\u5bc6\u94a5\u7684\u53e5\u67c4\u65e0\u6548"},
      {"276", "\u6253\u5305\u5bc6\u94a5\u5c3a\u5bf8\u8fc7\u5927"},
      {"277", "\u6253\u5305\u5bc6\u94a5\u7c7b\u578b\u4e0d\u4e00\u81f4"},
      {"288", "\u4e0d\u652f\u6301\u968f\u673a\u79cd\u5b50"},
      {"289", "\u6ca1\u6709\u968f\u673a\u6570\u5b57\u4ea7\u751f\u5668"},
      {"304", "DOMAIN\u53c2\u6570\u65e0\u6548"},
      {"336", "\u5206\u914d\u7684\u7a7a\u95f4\u5c0f"},
      {"352", "\u4fdd\u5b58\u7684\u72b6\u6001\u65e0\u6548"},
      {"368", "\u4fe1\u606f\u654f\u611f"},
      {"384", "\u72b6\u6001\u4e0d\u80fd\u4fdd\u5b58"},
      {"400", "\u52a0\u5bc6\u5e93\u672a\u521d\u59cb\u5316"},
      {"401", "\u52a0\u5bc6\u5e93\u5df2\u7ecf\u521d\u59cb\u5316"},
      {"416", "\u4e92\u65a5\u4f53\u574f"},
      {"417", "\u4e92\u65a5\u4f53\u672a\u9501\u5b9a"},
      {"4096", "\u89e3\u6790\u52a0\u5bc6\u673a\u8fd4\u56de\u6570\u636e\u5931\u8d25"},
      {"4097", "\u5185\u5b58\u4e0d\u8db3"},
      {"4098", "\u4f20\u5165\u5185\u5b58\u53c2\u6570\u4e0d\u4e3a\u7a7a"},
      {"4099", "\u5f53\u524d\u7248\u672c\u6ca1\u6709\u652f\u6301"},
      {"4353", "\u52a0\u8f7dP11\u5e93\u5931\u8d25"},
      {"4354", "\u83b7\u53d6\u52a8\u6001\u5e93\u51fd\u6570\u5217\u8868\u5931\u8d25"},
      {"4609", "\u53e5\u67c4\u53c2\u6570\u4e3a\u7a7a"},
      {"4610", "P11\u51fd\u6570\u5217\u8868\u6307\u9488\u4e3a\u7a7a"},
      {"4611", "\u52a0\u5bc6\u540e\u957f\u5ea6\u4e3a\u96f6"},
      {"4612", "\u89e3\u5bc6\u540e\u957f\u5ea6\u4e3a\u96f6"},
      {"4865", "\u83b7\u53d6\u5230\u7684\u81ea\u5b9a\u4e49\u79c1\u94a5\u4fe1\u606f\u9519\u8bef"},
      {"4866", "\u83b7\u53d6\u5230\u7684\u81ea\u5b9a\u4e49\u516c\u94a5\u4fe1\u606f\u9519\u8bef"},
      {"5121", "\u83b7\u53d6\u5230\u7684\u81ea\u5b9a\u4e49\u6570\u636e\u957f\u5ea6\u975e\u6cd5"},
      {"5122", "\u5bc6\u94a5\u7c7b\u578b\u4e0d\u652f\u6301"},
      {"5123", "\u5bc6\u94a5\u957f\u5ea6\u4e0d\u652f\u6301"},
      {"5124", "\u7b97\u6cd5\u4e0d\u652f\u6301"},
      {"5377", "\u6ca1\u6709\u627e\u5230\u4e0d\u53ef\u5bfc\u51fa\u5bc6\u94a5\u5bf9\u4e2d\u7684\u516c\u94a5"},
      {"5378", "\u6ca1\u6709\u627e\u5230\u4e0d\u53ef\u5bfc\u51fa\u5bc6\u94a5\u5bf9\u4e2d\u7684\u79c1\u94a5"},
      {"5379", "\u83b7\u53d6\u5bf9\u79f0\u5bc6\u94a5\u4fe1\u606f\u957f\u5ea6\u5931\u8d25"},
      {"5380", "\u83b7\u53d6\u5bf9\u79f0\u5bc6\u94a5\u4fe1\u606f\u957f\u5ea6\u5931\u8d25"},
      {"5381", "\u83b7\u53d6\u5bf9\u79f0\u5bc6\u94a5\u4fe1\u606f\u5931\u8d25"},
      {"5382", "\u83b7\u53d6\u516c\u94a5\u4fe1\u606f\u5931\u8d25"},
      {"5383", "\u83b7\u53d6\u79c1\u94a5\u4fe1\u606f\u5931\u8d25"},
      {"5384", "\u83b7\u53d6\u8bc1\u4e66\u5bf9\u8c61\u5931\u8d25"},
      {"5385", "\u5efa\u7acb\u79c1\u94a5\u5bf9\u8c61\u5931\u8d25"},
      {"5386", "\u52a0\u5bc6\u64cd\u4f5c\u521d\u59cb\u5316\u5931\u8d25"},
      {"5403", "\u52a0\u5bc6\u64cd\u4f5c\u5931\u8d25"},
      {"5404", "\u52a0\u5bc6\u64cd\u4f5c\u7ed3\u675f\u5931\u8d25"},
      {"5405", "\u89e3\u5bc6\u64cd\u4f5c\u521d\u59cb\u5316\u5931\u8d25"},
      {"5406", "\u89e3\u5bc6\u64cd\u4f5c\u5931\u8d25"},
      {"5407", "\u89e3\u5bc6\u64cd\u4f5c\u7ed3\u675f\u5931\u8d25"},
      {"5501", "\u67e5\u8be2\u5bc6\u94a5\u4fe1\u606f\u5931\u8d25"},
      {"5502", "\u5bc6\u94a5\u5206\u6563\u5931\u8d25"},
      {"5503", "\u5bf9\u79f0\u4e3b\u5bc6\u94a5\u5206\u6563\u56e0\u5b50\u957f\u5ea6\u9519\u8bef"},
      {"5504", "\u4ea7\u751f\u4f20\u8f93\u5bc6\u94a5\u5931\u8d25"},
      {"5505", "\u4ea7\u751f\u5bf9\u79f0\u4e3b\u5bc6\u94a5\u5931\u8d25"},
      {"5506", "\u627e\u4e0d\u5230\u8be5\u7d22\u5f15\u5bf9\u79f0\u7684\u5bc6\u94a5"},
      {"5507", "\u5bfc\u5165\u5bf9\u79f0\u5bc6\u94a5\u5931\u8d25"},
      {"5508", "\u5bfc\u51fa\u5bf9\u79f0\u5bc6\u94a5\u5931\u8d25"},
      {"-5601", "\u5bc6\u94a5\u7d22\u5f15\u8d8a\u754c"},
      {"-5602", "\u8be5\u5bc6\u94a5\u7d22\u5f15\u5185\u65e0\u5bc6\u94a5"},
      {"-5603", "\u8be5\u5bc6\u94a5\u7d22\u5f15\u5185\u5df2\u5b58\u5728\u5bc6\u94a5"},
      {"-5610", "\u5bc6\u94a5\u5206\u6563\u7ea7\u6570\u8d85\u9650"},
      {"-5620", "DER\u7f16\u7801\u64cd\u4f5c\u5931\u8d25"},
      {"-5630", "RSA\u5bc6\u94a5\u6807\u7b7e\u975e\u6cd5"}};

  /**
   * These numeric mechanism codes are what JavaToJNIMechanismType returns and what every native
   * call receives as mechType. encrypt and decrypt test for the value of RSA_PKCS (1L) directly to
   * choose the asymmetric native path over the symmetric one.
   */
  private static final long RSA = 0L;
  private static final long RSA_PKCS = 1L;
  private static final long MD2_RSA_PKCS = 4L;
  private static final long MD5_RSA_PKCS = 5L;
  private static final long SHA1_RSA_PKCS = 6L;
  private static final long ECC = 7L;
  private static final long DES_KEY = 288L;
  private static final long DES_ECB = 289L;
  private static final long DES_CBC = 290L;
  private static final long MD2 = 512L;
  private static final long MD5 = 528L;
  private static final long SHA1 = 544L;
  private static final long RC2_KEY = 256L;
  private static final long RC2_ECB = 257L;
  private static final long RC2_CBC = 258L;
  private static final long RC4_KEY = 272L;
  private static final long RC4 = 273L;
  private static final long DES3_KEY = 305L;
  private static final long DES3_ECB = 306L;
  private static final long DES3_CBC = 307L;
  /**
   * These three values are larger than Integer.MAX_VALUE (2147483647), so they only fit because
   * these fields, and the mechType parameters of the native methods, are long rather than int.
   */
  private static final long SSF33_KEY_GEN = 2147483696L;
  private static final long CKM_SSF33_ECB = 2147483697L;
  private static final long CKM_SSF33_CBC = 2147483698L;

  /**
   * Initialize and Finalize dereference this field without checking it. They depend on
   * initHardProvider, or a non-null Instance in finalizeHardProvider, to have set it first.
   * finalizeHardProvider sets it back to null so that a later call creates a new object.
   */
  private static PBOCHardLibForRacal Instance = null;

  public static final String PROVIDER = "PBOCHardLib";

  /**
   * This flag becomes true only after Initialize returns without throwing. If the native
   * initialization fails, the flag stays false and a later initHardProvider call tries again.
   * finalizeHardProvider clears the flag after a successful native finalize.
   */
  private static boolean isInit = false;

  /**
   * System.loadLibrary takes a bare library name and resolves it against java.library.path with
   * the platform's own prefix and suffix. If no such library is found, it throws
   * UnsatisfiedLinkError, which is an Error rather than the declared PKIException.
   */
  private PBOCHardLibForRacal() throws PKIException {

    System.loadLibrary(PKIBaseConfig.getJniLibFile());

  }

  /**
   * Creates the object on first use, which also loads the JNI library, and returns the same object
   * afterwards. It does not call the native initializeLib; only initHardProvider runs that step.
   */
  public static PBOCHardLibForRacal getInstance() throws PKIException {

    if (Instance == null) {
      Instance = new PBOCHardLibForRacal();
    }
    return Instance;
  }

  /**
   * Passes the configured P11 library path to the native initializeLib as bytes in the platform
   * default charset, from String.getBytes(). The native side returns 0 on success. Any other value
   * is converted to a string and looked up, so a return of 4353 produces a PKIException with code
   * "4353" and the text of that row in hardException.
   */
  private static void Initialize() throws PKIException {
    byte[] libPath = new String(PKIBaseConfig.getP11File()).getBytes();
    int errnum = Instance.initializeLib(libPath);
    if (errnum != 0) {
      PKIException ex = new PKIException(Integer.toString(errnum), PBOCHardLibForRacal
          .errorDesc(Integer.toString(errnum)));
      throw ex;
    }
  }

  /**
   * Calling this more than once has no extra effect while isInit is true. The first call creates
   * Instance if needed and then runs the native initialization. Because isInit is set only after
   * Initialize succeeds, a failed attempt can simply be repeated.
   */
  public static void initHardProvider() throws PKIException {

    if (!isInit) {
      if (Instance == null) {
        Instance = new PBOCHardLibForRacal();
      }
      Initialize();
      isInit = true;
    }
  }

  /*
   * 错误码对应的含义
   */
  private static String errorDesc(String errCode) {
    // Scans hardException from top to bottom and stops at the first row whose code equals errCode
    // exactly. With a null errCode, String.equals(null) is false for every row, so the lookup
    // falls through to the fallback text below, as it does for any code that is not in the table.
    String code = null;
    for (int i = 0; i < hardException.length; i++) {
      if (hardException[i][0].equals(errCode)) {
        code = hardException[i][1];
        break;
      }
    }

    if (code == null) {
      code = "系统内部错误!!!";
    }
    return code;
  }

  /**
   * Does nothing when Instance is null. If the native finalize reports an error, Finalize throws
   * before isInit and Instance are reset, so both keep their old values and the caller can retry.
   */
  public static void finalizeHardProvider() throws PKIException {
    if (Instance != null) {
      Finalize();
      isInit = false;
      Instance = null;
    }
  }

  /**
   * Mirrors Initialize: a native return of 0 means success, and any other value becomes a
   * PKIException whose code is that number and whose message comes from errorDesc.
   */
  private static void Finalize() throws PKIException {
    int errnum = Instance.p11Finalize();
    if (errnum != 0) {
      PKIException ex = new PKIException(Integer.toString(errnum), PBOCHardLibForRacal
          .errorDesc(Integer.toString(errnum)));
      throw ex;
    }
  }

  /**
   * Returns an int status directly, unlike the other natives used below, which return
   * Properties-formatted bytes containing an "Error" entry together with a result entry.
   */
  private native int initializeLib(byte[] libPath);

  /**
   * getMainKeyInfo and getTransKeyInfo call this with a key-type code and a key index. The reply
   * carries either Worker_* or Transfer_* properties, depending on the kind of key being read.
   */
  private native byte[] getKeyInfoByIndex(int keyType, int keyId);

  /**
   * generateKeyPair calls this. Its reply holds "Error", "Modulus" and "PublicExponent", plus
   * either "PrivateKey" or the separate private components, depending on the isNotEncExp flag
   * passed in.
   */
  private native byte[] generateKeyPair(long mechType, int keyLength, int keyE,
      boolean isNotEncExp);

  /**
   * Used only for the RSA_PKCS mechanism. The reply's result property is "EncData"; the native
   * decrypt below answers with "DecData".
   */
  private native byte[] encrypt(long mechType, int keyType, byte[] key, byte[] data);

  private native byte[] decrypt(long mechType, int keyType, byte[] key, byte[] data);

  /**
   * Its reply's result property is "DivData". The work key's type code is passed separately from
   * its key bytes so that the native side knows what kind of key the bytes hold.
   */
  private native byte[] keyDiv(long mechType, byte[] workKey, int keyType, byte[] TransKey,
      byte[] data);

  /**
   * Called by transKeyToLMKEnc. The symmetricLMK2KeyEnc native below is called by
   * lmkTotransKeyEnc. Both answer with "EncData".
   */
  private native byte[] symmetricKey2LMKEnc(long mechType, byte[] TransKey, byte[] data);

  private native byte[] symmetricLMK2KeyEnc(long mechType, byte[] TransKey, byte[] data);

  /**
   * Used by encrypt and decrypt for every accepted mechanism except RSA_PKCS, and only for the
   * symmetric key types those methods allow.
   */
  private native byte[] symmetricEncrypt(long mechType, int keyType, byte[] key, byte[] data);

  private native byte[] symmetricDecrypt(long mechType, int keyType, byte[] key, byte[] data);

  /**
   * Receives only the key bytes, not the key's type code; its reply's result property is
   * "MacData".
   */
  private native byte[] generateMac(long mechType, byte[] key, byte[] data);

  /**
   * Shares its name with the public digest(Mechanism, byte[]), but Java resolves the two by their
   * parameter types, long versus Mechanism. The reply's result property is "DigestData".
   */
  private native byte[] digest(long mechType, byte[] data);

  /**
   * generateRandom(Mechanism, int) passes the requested byte count through unchanged and reads
   * "RandomData" from the reply.
   */
  private native byte[] generateRandom(int length);

  private native byte[] getVersion();

  private native int p11Finalize();

  private native byte[] sign(long mechType, int keyType, byte[] key, byte[] data);

  private native byte[] verifySign(long mechType, int keyType, byte[] key, byte[] data, byte[] sign);

  private native byte[] importSymmetricKey(long mechType, int keyIndex, int keyType, boolean MAC,
      byte[] value, int length);

  private native byte[] delSymmetricKey(long mechType, int keyIndex, int keyType);

  public byte[] digest(Mechanism mechanism, InputStream sourceData, int bufferSize)
      throws PKIException {
    throw new PKIException("850102",
        "文摘操作失败 digest() JHardLib didn't support Stream-Operation yet. ");
  }

  public byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData) throws PKIException {
    throw new PKIException("850103",
        "MAC操作失败 mac() JHardLib didn't support Stream-Operation yet. ");
  }

  public boolean verifyMac(Mechanism mechanism, JKey key, InputStream sourceData, byte[] macData)
      throws PKIException {

    throw new PKIException("850104",
        "验证MAC操作失败 verifyMac() JHardLib didn't support Stream-Operation yet. ");
  }

  public byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData)
      throws PKIException {
    throw new PKIException("850105",
        "签名操作失败 sign() JHardLib didn't support Stream-Operation yet. ");
  }

  public boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream sourceData, byte[] signData)
      throws PKIException {
    throw new PKIException("850106",
        "验证签名操作失败 verifySign() JHardLib didn't support Stream-Operation yet. ");
  }

  public void encrypt(Mechanism mechanism, JKey enKey, String sourceData, String encFile,
      int bufferSize) throws PKIException {
    throw new PKIException("850100",
        "加密操作失败 encrypt() JHardLib didn't support Stream-Operation yet. ");

  }

  public void decrypt(Mechanism mechanism, JKey deKey, String encryptedData, String srcFile,
      int bufferSize) throws PKIException {
    throw new PKIException("850101",
        "解密操作失败 decrypt() JHardLib didn't support Stream-Operation yet. ");
  }

  /**
   * Runs a sample sequence against a session opened through JCrypto. The steps are random bytes,
   * RSA key generation, RSA encrypt and decrypt, reading stored key sets by index, key
   * diversification, a MAC, encrypt and decrypt with the master key, re-encryption between the two
   * key forms, and a digest. Each step prints its result in Base64, and any Throwable is printed
   * rather than rethrown.
   */
  public static void main(String[] args) throws Exception {
    JCrypto crypto = null;
    PBOCHardLibForRacal session = null;
    try {
      long start = System.currentTimeMillis();
      crypto = JCrypto.getInstance();
      crypto.initialize("PBOCHardLibForRacal", null);
      session = (PBOCHardLibForRacal) crypto.openSession("PBOCHardLibForRacal");
      System.out.println("last:" + (System.currentTimeMillis() - start));

      byte[] random = session.generateRandom(new Mechanism("Random"), 8);
      System.out.println("random:" + new String(Base64.encode(random)));

      // keyE is the public exponent and keyLength is in bits. The GenKeyAttribute settings travel
      // inside the Mechanism as its parameter, which generateKeyPair reads back to get
      // isNotEncExp.
      int keyLength = 1984;
      int keyE = 3;
      boolean IsExport = true;
      boolean isNotEncExp = Boolean.parseBoolean(PKIBaseConfig.getP11IsNotEncExp());
      boolean isNotExportGenKey = Boolean.parseBoolean(PKIBaseConfig.getP11IsNotExportGenKey());
      GenKeyAttribute attr = new GenKeyAttribute();
      attr.setIsExport(IsExport);
      attr.SetIsNotExportGenKey(isNotExportGenKey);
      attr.setKeyNum(3);
      attr.setNotEncExp(isNotEncExp);
      Mechanism mechanism = new Mechanism("RSA", attr);
      JKeyPair pair = session.generateKeyPair(mechanism, keyLength, keyE);
      System.out.println("pubKey:" + new String(Base64.encode(pair.getPublicKey().getKey())));

      mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
      JKey enKey = pair.getPublicKey();
      // Fills 248 bytes with the value 1 as sample plaintext for the RSA encrypt and decrypt round
      // trip that follows.
      byte[] sourceData = new byte[248];
      for (int i = 0; i < sourceData.length; i++) {
        sourceData[i] = 1;
      }
      byte[] ciperData = null;
      ciperData = session.encrypt(mechanism, enKey, sourceData);
      System.out.println("ciperData:" + new String(Base64.encode(ciperData)));

      JKey deKey = pair.getPrivateKey();
      sourceData = session.decrypt(mechanism, deKey, ciperData);
      System.out.println("sourceData:" + new String(sourceData));

      // These JKey objects carry a type name and an index (1) rather than key bytes.
      // getMainKeyInfo and getTransKeyInfo use that index to read the stored keys from the device.
      JKey workKey = new JKey("WORKMASTERKEY", 1L);
      MainKey mainKey = session.getMainKeyInfo(workKey);
      JKey transKey = new JKey("TRANSKEY", 1L);
      TransKey pbocTransKey = session.getTransKeyInfo(transKey);
      Mechanism des3 = new Mechanism("DESede/ECB/PKCS7Padding");
      // Diversifies the eight bytes of "01234567" with the KMU work key and the encryption
      // transfer key. The result is then decrypted with the TRANSKEY handle.
      byte[] divData = session.keyDiv(des3, mainKey.getKmuKey(), pbocTransKey.getKekEnc(),
          "01234567".getBytes());
      System.out.println("divData:" + new String(Base64.encode(divData)));

      mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
      sourceData = session.decrypt(mechanism, transKey, divData);
      System.out.println("sourceData:" + new String(Base64.encode(sourceData)));

      mechanism = new Mechanism("DESede/CBC/PKCS7Padding");
      byte[] macData = session.mac(mechanism, pbocTransKey.getKekMac(), "dhslhdjksh".getBytes());
      System.out.println("macData:" + new String(Base64.encode(macData)));

      mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
      enKey = new JKey("MASTERKEY", new byte[0]);
      ciperData = session.encrypt(mechanism, enKey, sourceData);
      System.out.println("ciperData:" + new String(Base64.encode(ciperData)));

      enKey = new JKey("MASTERKEY", new byte[0]);
      sourceData = session.decrypt(mechanism, enKey, ciperData);
      System.out.println("decodeData:" + new String(Base64.encode(ciperData)));

      // Feeds the master-key ciphertext into lmkTotransKeyEnc, then passes that output to
      // transKeyToLMKEnc, so the two conversions run one after the other on the same data.
      byte[] tkCiperData = session.lmkTotransKeyEnc(mechanism, pbocTransKey.getKekEnc(), ciperData);
      System.out.println("tkCiperData:" + new String(Base64.encode(tkCiperData)));

      sourceData = session.transKeyToLMKEnc(mechanism, pbocTransKey.getKekEnc(), tkCiperData);
      System.out.println("sourceData:" + new String(Base64.encode(sourceData)));

      FileInputStream fis = new FileInputStream("c:/6666-REQPB001AA-20110211100137.zip");
      sourceData = new byte[fis.available()];
      fis.read(sourceData);
      fis.close();
      mechanism = new Mechanism("SHA1");
      byte[] digestData = session.digest(mechanism, sourceData);
      System.out.println("digestData:" + new String(Base64.encode(digestData)));
    } catch (Throwable ex) {
      ex.printStackTrace();
    } finally {
      // The finally block waits ten seconds and then calls the static Finalize directly, which
      // dereferences Instance.
      Thread.sleep(10000L);
      Finalize();
    }
  }

  public boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId) throws PKIException {

    throw new UnsupportedOperationException("Method createCertObject() not yet implemented.");
  }

  /**
   * Runs the mechanism string as a JCE transformation on the provider registered under the name
   * "BC". The key comes from Parser.convertKey. The mode is chosen by isEncrypt, and doFinal
   * handles all of the data in one call. Any exception from provider lookup, key conversion or the
   * cipher is wrapped as code 850101.
   */
  private byte[] doCipher(Mechanism mechanism, JKey jkey, boolean isEncrypt, byte[] data)
      throws PKIException {
    String mType = mechanism.getMechanismType();
    try {
      Cipher cipher = Cipher.getInstance(mType, "BC");
      int cipherMode = 0;
      if (isEncrypt) {
        cipherMode = Cipher.ENCRYPT_MODE;
      } else {
        cipherMode = Cipher.DECRYPT_MODE;
      }
      cipher.init(cipherMode, Parser.convertKey(jkey));
      byte[] res = cipher.doFinal(data);
      return res;
    } catch (Exception ex) {
      throw new PKIException("850101", "解密操作失败", ex);
    }
  }

  /**
   * Allows the listed RSA, DES, DESede, RC2 and RC4 mechanisms, plus the two SSF33 modes, which
   * the empty branch lets through. Any other mechanism is rejected before the native layer is
   * called.
   */
  public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData)
      throws PKIException {
    String mType = mechanism.getMechanismType();
    if (mType.equals("SSF33_ECB") || mType.equals("SSF33_CBC")) {
      // SSF33 is accepted and handed on to the device below
    } else if (!(mType.equals("RSA/ECB/PKCS1PADDING"))
        && !(mType.equals("DES/ECB/PKCS7Padding")) && !(mType.equals("DES/CBC/PKCS7Padding"))
        && !(mType.equals("DESede/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/CBC/PKCS7Padding")) && !(mType.equals("RC4"))
        && !(mType.equals("RC2/ECB/PKCS7Padding")) && !(mType.equals("RC2/CBC/PKCS7Padding"))) {
      throw new PKIException("850101", "解密操作失败 本操作不支持此种机制类型 " + mType);
    }

    long mechType = this.JavaToJNIMechanismType(mType);
    byte[] decData = null;
    // 1L is the value of RSA_PKCS, so only "RSA/ECB/PKCS1PADDING" takes the asymmetric native
    // path. Every other accepted mechanism needs a MASTERKEY or TRANSKEY key. Unlike encrypt, this
    // method does not accept TRANSENCKEY or TRANSMACKEY, so those fall to the exception.
    if (mechType == 1L) {
      decData = decrypt(mechType, JavaToJNIKeyType(deKey.getKeyType()), deKey.getKey(),
          encryptedData);
    } else if (deKey.getKeyType().equalsIgnoreCase("MASTERKEY")
        || deKey.getKeyType().equalsIgnoreCase("TRANSKEY")) {
      decData = symmetricDecrypt(mechType, JavaToJNIKeyType(deKey.getKeyType()), deKey.getKey(),
          encryptedData);
    } else {
      throw new PKIException("8501本操作不支持此种机制类型", "本操作不支持此种机制类型");
    }

    // Properties.load reads key=value lines as ISO 8859-1, which is enough for the hex text and
    // numeric codes the native reply holds.
    ByteArrayInputStream in = new ByteArrayInputStream(decData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850101", "解密操作失败", e);
    }

    String recvDec = recvData.getProperty("DecData");
    String error = recvData.getProperty("Error");

    // Both conditions must hold: Error is "0" and DecData is present. Hex.decode turns each pair
    // of hex digits into one byte, so "0A1B" becomes the two bytes 0x0A and 0x1B.
    if (error.equals("0") && recvDec != null) {
      byte[] dec = Hex.decode(recvDec);
      return dec;
    }
    // On failure the device's own code and description go into the inner PKIException, and the
    // outer exception always carries 850101.
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));

    throw new PKIException("850101", "解密操作失败", e);

  }

  public boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException {

    throw new UnsupportedOperationException("Method destroyCertObject() not yet implemented.");
  }

  public boolean destroyKeyPair(Mechanism mechanism) throws PKIException {

    throw new UnsupportedOperationException("Method destroyKeyPair() not yet implemented.");
  }

  /**
   * Accepts only "MD2", "MD5" and "SHA1", matched case-sensitively. If the reply cannot be parsed,
   * the load exception itself becomes the cause, not the "4096" PKIException that encrypt and
   * decrypt use.
   */
  public byte[] digest(Mechanism mechanism, byte[] sourceData) throws PKIException {
    String mType = mechanism.getMechanismType();
    if (!mType.equals("MD2") && !mType.equals("MD5") && !mType.equals("SHA1")) {
      throw new PKIException("850102", "文摘操作失败 本操作不支持此种机制类型 " + mType);
    }

    long mechType = this.JavaToJNIMechanismType(mType);
    byte[] digestData = digest(mechType, sourceData);

    ByteArrayInputStream in = new ByteArrayInputStream(digestData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      throw new PKIException("850102", "文摘操作失败", ex);
    }

    String recvEnc = recvData.getProperty("DigestData");
    String error = recvData.getProperty("Error");
    // A reply without DigestData is treated as a failure even when its Error is "0".
    if (error.equals("0") && recvEnc != null) {
      digestData = Hex.decode(recvEnc);
      return digestData;
    }
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));

    throw new PKIException("850102", "文摘操作失败", e);

  }

  /**
   * Accepts the same mechanisms as decrypt. It accepts more symmetric key types, though:
   * TRANSENCKEY and TRANSMACKEY, as returned by getTransKeyInfo, are allowed alongside MASTERKEY
   * and TRANSKEY.
   */
  public byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData) throws PKIException {
    String mType = mechanism.getMechanismType();
    if (mType.equals("SSF33_ECB") || mType.equals("SSF33_CBC")) {
      // SSF33 is accepted and handed on to the device below
    } else if (!(mType.equals("RSA/ECB/PKCS1PADDING"))
        && !(mType.equals("DES/CBC/PKCS7Padding")) && !(mType.equals("DES/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/CBC/PKCS7Padding")) && !(mType.equals("RC4"))
        && !(mType.equals("RC2/ECB/PKCS7Padding")) && !(mType.equals("RC2/CBC/PKCS7Padding"))) {
      throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
    }

    long mechType = this.JavaToJNIMechanismType(mType);
    byte[] encData = null;
    // As in decrypt, 1L selects the RSA path. There the key's type code, such as RSA_Public
    // resolving to 1, tells the native side how to read the key bytes.
    if (mechType == 1L) {
      encData = encrypt(mechType, JavaToJNIKeyType(enKey.getKeyType()), enKey.getKey(), sourceData);
    } else if (enKey.getKeyType().equalsIgnoreCase("MASTERKEY")
        || enKey.getKeyType().equalsIgnoreCase("TRANSKEY")
        || enKey.getKeyType().equalsIgnoreCase("TRANSENCKEY")
        || enKey.getKeyType().equalsIgnoreCase("TRANSMACKEY")) {
      encData = symmetricEncrypt(mechType, JavaToJNIKeyType(enKey.getKeyType()), enKey.getKey(),
          sourceData);
    } else {
      throw new PKIException("8501本操作不支持此种机制类型", "本操作不支持此种机制类型");
    }

    ByteArrayInputStream in = new ByteArrayInputStream(encData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850100", "加密操作失败", e);
    }

    String recvEnc = recvData.getProperty("EncData");
    String error = recvData.getProperty("Error");
    // Success needs Error "0" and an EncData value; the hex text is then decoded into the returned
    // ciphertext bytes.
    if (error.equals("0") && recvEnc != null) {
      byte[] enc = Hex.decode(recvEnc);
      return enc;
    }
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));

    throw new PKIException("850100", "加密操作失败", e);
  }

  public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {

    throw new PKIException("850100",
        "产生对称密钥操作失败 generateKey() PBOCHardLib didn't support sign yet. ");
  }

  /**
   * Delegates with a public exponent of 3 and leaves the zero-length default to the three-argument
   * overload.
   */
  public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
    return generateKeyPair(mechanism, keyLength, 3);
  }

  /**
   * Each string is compared exactly and case-sensitively in this chain, so
   * "DESede/CBC/PKCS7Padding" gives DES3_CBC but "desede/cbc/pkcs7padding" reaches the exception.
   * The per-method lists in the public methods are checked first, so a mechanism must pass both
   * checks to reach the native layer.
   */
  private long JavaToJNIMechanismType(String mechanismType) throws PKIException {
    if (mechanismType.equals("RSA")) {
      return RSA;
    }
    if (mechanismType.equals("RSA/ECB/PKCS1PADDING")) {
      return RSA_PKCS;
    }
    if (mechanismType.equals("MD2")) {
      return MD2;
    }
    if (mechanismType.equals("MD2withRSAEncryption")) {
      return MD2_RSA_PKCS;
    }
    if (mechanismType.equals("SM2")) {
      return ECC;
    }
    if (mechanismType.equals("MD5")) {
      return MD5;
    }
    if (mechanismType.equals("MD5withRSAEncryption")) {
      return MD5_RSA_PKCS;
    }
    if (mechanismType.equals("SHA1")) {
      return SHA1;
    }
    if (mechanismType.equals("SHA1withRSAEncryption")) {
      return SHA1_RSA_PKCS;
    }
    if (mechanismType.equals("DES")) {
      return DES_KEY;
    }
    if (mechanismType.equals("DES/ECB/PKCS7Padding")) {
      return DES_ECB;
    }
    if (mechanismType.equals("DES/CBC/PKCS7Padding")) {
      return DES_CBC;
    }
    if (mechanismType.equals("DESede")) {
      return DES3_KEY;
    }
    if (mechanismType.equals("DESede/ECB/PKCS7Padding")) {
      return DES3_ECB;
    }
    if (mechanismType.equals("DESede/CBC/PKCS7Padding")) {
      return DES3_CBC;
    }
    if (mechanismType.equals("RC2")) {
      return RC2_KEY;
    }
    if (mechanismType.equals("RC2/ECB/PKCS7Padding")) {
      return RC2_ECB;
    }
    if (mechanismType.equals("RC2/CBC/PKCS7Padding")) {
      return RC2_CBC;
    }
    if (mechanismType.equals("RC4_KEY")) {
      return RC4_KEY;
    }
    if (mechanismType.equals("RC4")) {
      return RC4;
    }
    if (mechanismType.equals("SSF33")) {
      return SSF33_KEY_GEN;
    }
    if (mechanismType.equals("SSF33_ECB")) {
      return CKM_SSF33_ECB;
    }
    if (mechanismType.equals("SSF33_CBC")) {
      return CKM_SSF33_CBC;
    }

    throw new PKIException("850100", "本操作不支持此种机制类型");
  }

  /**
   * Only "RSA" actually produces a key pair below. The mechanism parameter, if present, is cast to
   * GenKeyAttribute, so any other parameter type fails with ClassCastException.
   */
  public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength, int keyE)
      throws PKIException {
    String mType = mechanism.getMechanismType();
    if (!(mType.equals("RSA")) && !(mType.equals("SM2"))) {
      throw new PKIException("850101", "产生非对称密钥对失败 本操作不支持此种机制类型 " + mType);
    }
    long mechType = this.JavaToJNIMechanismType(mType);
    // With no mechanism parameter, isNotEncExp stays true, which selects the branch that takes the
    // private key from the single PrivateKey property.
    boolean isNotEncExp = true;
    if (mechanism.getParam() != null) {
      Object ob = mechanism.getParam();
      GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
      isNotEncExp = keyAtt.getIsNotEncExp();
    }
    // A keyLength of 0 means use the default of 1024 bits; any other value goes to the native side
    // unchanged.
    if (keyLength == 0) {
      keyLength = 1024;
    }
    byte[] keyData = this.generateKeyPair(mechType, keyLength, keyE, isNotEncExp);
    ByteArrayInputStream in = new ByteArrayInputStream(keyData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850101", "产生非对称密钥对失败", e);
    }

    String error = recvData.getProperty("Error");
    String modulus = recvData.getProperty("Modulus");
    String pubExponent = recvData.getProperty("PublicExponent");
    // Because && binds tighter than ||, this rejects the reply when both Modulus and
    // PublicExponent are missing, or when Error is anything other than "0". For example, Error "0"
    // with a Modulus present passes, while Error "5" throws with the description for "5".
    if ((modulus == null) && (pubExponent == null) || !(error.equals("0"))) {
      PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));
      throw new PKIException("850101", "产生非对称密钥对失败", e);
    }
    String priKeyID = recvData.getProperty("priKeyID");
    String privateExponent = recvData.getProperty("PrivateExponent");
    String prime1 = recvData.getProperty("Prime1");
    String prime2 = recvData.getProperty("Prime2");
    String exponent1 = recvData.getProperty("Exponent1");
    String exponent2 = recvData.getProperty("Exponent2");
    String coefficient = recvData.getProperty("Coefficient");
    String privateKeyStr = recvData.getProperty("PrivateKey");
    String publicKeyStr = recvData.getProperty("PublicKey");

    // This second check throws without a device code. It applies only when every listed key
    // property is absent, which can happen even after Error was "0".
    if ((priKeyID == null) && (modulus == null) && (privateExponent == null)
        && (pubExponent == null) && (prime1 == null) && (prime2 == null)
        && (exponent1 == null) && (exponent2 == null) && (coefficient == null)) {
      throw new PKIException("850101", "产生非对称密钥对失败");
    }

    JKey publicKey = null;
    JKey privateKey = null;

    // The public key is always rebuilt in software from the hex Modulus and PublicExponent through
    // Parser.customData2SoftPublicKey.
    if (mType.equals("RSA")) {
      publicKey = new JKey("RSA_Public", Parser.customData2SoftPublicKey("RSA_Public",
          Hex.decode(modulus), Hex.decode(pubExponent)));

      // When isNotEncExp is true, the hex PrivateKey property is decoded and used as the key bytes
      // directly. When it is false, the private key is assembled from the modulus, both exponents,
      // the two primes, the two CRT exponents and the coefficient.
      if (isNotEncExp == true) {
        privateKey = new JKey("RSA_Private", Hex.decode(privateKeyStr));
      } else {
        privateKey = new JKey("RSA_Private", Parser.customData2SoftPrivateKey(
            "RSA_Private", Hex.decode(modulus), Hex.decode(privateExponent), Hex
                .decode(pubExponent), Hex.decode(prime1), Hex.decode(prime2), Hex
                .decode(exponent1), Hex.decode(exponent2), Hex.decode(coefficient)));
      }
    } else {
      throw new PKIException("850101", "产生非对称密钥对失败 本操作不支持此种机制类型 " + mType);
    }
    return new JKeyPair(publicKey, privateKey);
  }

  public JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException {
    throw new UnsupportedOperationException("Method generatePBEKey() not yet implemented.");
  }

  /**
   * The mechanism type must be exactly "Random"; length is the number of random bytes requested
   * from the device.
   */
  public byte[] generateRandom(Mechanism mechanism, int length) throws PKIException {
    if (!(mechanism.getMechanismType().equals("Random"))) {
      throw new PKIException("850103", "产生随机数失败 本操作不支持此种机制类型 Random");
    }

    byte[] randomData = generateRandom(length);

    ByteArrayInputStream in = new ByteArrayInputStream(randomData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      throw new PKIException("850103", "产生随机数失败", ex);
    }

    String recvEnc = recvData.getProperty("RandomData");
    String error = recvData.getProperty("Error");
    // Unlike the other operations, a failure here throws 850103 without the device's error code or
    // description attached.
    if (error.equals("0") && recvEnc != null) {
      randomData = Hex.decode(recvEnc);
      return randomData;
    }

    throw new PKIException("850103", "产生随机数失败");
  }

  public byte[] getCertObject(byte[] keyId) throws PKIException {
    throw new UnsupportedOperationException("Method getCertObject() not yet implemented.");
  }

  /**
   * Accepts only the four DES and DESede ECB and CBC mechanisms. The work key's bytes and type
   * code, the transfer key's bytes and the diversification data all go to the native keyDiv. The
   * result is read from DivData.
   */
  public byte[] keyDiv(Mechanism mechanism, JKey workKey, JKey transKey, byte[] sourceData)
      throws PKIException {
    String mType = mechanism.getMechanismType();
    if (!(mType.equals("DES/CBC/PKCS7Padding")) && !(mType.equals("DES/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/CBC/PKCS7Padding"))) {
      throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
    }

    long mechType = this.JavaToJNIMechanismType(mType);
    byte[] encData = keyDiv(mechType, workKey.getKey(), JavaToJNIKeyType(workKey.getKeyType()),
        transKey.getKey(), sourceData);

    ByteArrayInputStream in = new ByteArrayInputStream(encData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850100", "加密操作失败", e);
    }

    String recvEnc = recvData.getProperty("DivData");
    String error = recvData.getProperty("Error");
    if (error.equals("0") && recvEnc != null) {
      byte[] enc = Hex.decode(recvEnc);
      return enc;
    }
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));

    throw new PKIException("850100", "加密操作失败", e);
  }

  /**
   * Accepts the same four DES and DESede mechanisms as keyDiv. It sends only the transfer key's
   * bytes, not its type code, with the ciphertext, and reads the converted ciphertext from
   * EncData.
   */
  public byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData)
      throws PKIException {
    String mType = mechanism.getMechanismType();
    if (!(mType.equals("DES/CBC/PKCS7Padding")) && !(mType.equals("DES/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/CBC/PKCS7Padding"))) {
      throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
    }

    long mechType = this.JavaToJNIMechanismType(mType);
    byte[] encData = symmetricLMK2KeyEnc(mechType, transKey.getKey(), encryptedData);

    ByteArrayInputStream in = new ByteArrayInputStream(encData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850100", "加密操作失败", e);
    }

    String recvEnc = recvData.getProperty("EncData");
    String error = recvData.getProperty("Error");
    if (error.equals("0") && recvEnc != null) {
      byte[] enc = Hex.decode(recvEnc);
      return enc;
    }
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));
    throw new PKIException("850100", "加密操作失败", e);
  }

  /**
   * Accepts the listed mechanisms and both SSF33 modes, but only the key bytes go to the native
   * MAC call. The rejection uses code 850101, a parse failure uses 850100, and a device error uses
   * 850103.
   */
  public byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException {
    String mType = mechanism.getMechanismType();
    if (mType.equals("SSF33_ECB") || mType.equals("SSF33_CBC")) {
      // SSF33 is accepted and handed on to the device below
    } else if (!(mType.equals("RSA/ECB/PKCS1PADDING"))
        && !(mType.equals("DES/ECB/PKCS7Padding")) && !(mType.equals("DES/CBC/PKCS7Padding"))
        && !(mType.equals("DESede/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/CBC/PKCS7Padding")) && !(mType.equals("RC4"))) {
      throw new PKIException("850101", "解密操作失败 本操作不支持此种机制类型 " + mType);
    }

    long mechType = this.JavaToJNIMechanismType(mType);
    byte[] macData = null;
    macData = generateMac(mechType, key.getKey(), sourceData);

    ByteArrayInputStream in = new ByteArrayInputStream(macData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850100", "加密操作失败", e);
    }

    String recvMac = recvData.getProperty("MacData");
    String error = recvData.getProperty("Error");
    if (error.equals("0") && recvMac != null) {
      byte[] enc = Hex.decode(recvMac);
      return enc;
    }
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));
    throw new PKIException("850103", "MAC操作失败", e);
  }

  public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData) throws PKIException {

    throw new PKIException("850105",
        "签名操作失败 sign() PBOCHardLib didn't support sign yet. ");
  }

  /**
   * Takes the same four mechanisms and input shape as lmkTotransKeyEnc but calls the opposite
   * native conversion. In main, the output of lmkTotransKeyEnc is passed straight into this
   * method.
   */
  public byte[] transKeyToLMKEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData)
      throws PKIException {
    String mType = mechanism.getMechanismType();
    if (!(mType.equals("DES/CBC/PKCS7Padding")) && !(mType.equals("DES/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/ECB/PKCS7Padding"))
        && !(mType.equals("DESede/CBC/PKCS7Padding"))) {
      throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
    }

    long mechType = this.JavaToJNIMechanismType(mType);
    byte[] encData = symmetricKey2LMKEnc(mechType, transKey.getKey(), encryptedData);

    ByteArrayInputStream in = new ByteArrayInputStream(encData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850100", "加密操作失败", e);
    }

    String recvEnc = recvData.getProperty("EncData");
    String error = recvData.getProperty("Error");
    if (error.equals("0") && recvEnc != null) {
      byte[] enc = Hex.decode(recvEnc);
      return enc;
    }
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));
    throw new PKIException("850100", "加密操作失败", e);
  }

  public boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData)
      throws PKIException {
    throw new UnsupportedOperationException("Method verifyMac() not yet implemented.");
  }

  public boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] sourceData, byte[] signData)
      throws PKIException {

    throw new PKIException("850106",
        "验证签名操作失败 verifySign() JHardLib didn't support Stream-Operation yet. ");
  }

  /**
   * Matching ignores case, so "transkey" and "TRANSKEY" both resolve to 154. Each constant is
   * parsed from its decimal string. "NOTEXPORTEDKEY" maps to the CKC_KEYTYPE_RSA_ID code 152. Any
   * name not listed throws 850100.
   */
  private int JavaToJNIKeyType(String keyType) throws PKIException {
    if (keyType.equalsIgnoreCase("RSA_Public"))
      return Integer.parseInt(CKC_KEYTYPE_RSA_PUBLICKEY);
    if (keyType.equalsIgnoreCase("RSA_Private"))
      return Integer.parseInt(CKC_KEYTYPE_RSA_PRIVATEKEY);
    if (keyType.equalsIgnoreCase("RSA_PublicID"))
      return Integer.parseInt(CKC_KEYTYPE_RSA_PUBLICKEYID);
    if (keyType.equalsIgnoreCase("RSA_PrivateID"))
      return Integer.parseInt(CKC_KEYTYPE_RSA_PRIVATEKEYID);
    if (keyType.equalsIgnoreCase("MASTERKEY"))
      return Integer.parseInt(CKC_KEYTYPE_MASTERKEYID);
    if (keyType.equalsIgnoreCase("TRANSKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_TRANSFERKEYID);
    }

    if (keyType.equalsIgnoreCase("TRANSENCKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_TRANSFERKEYID_ENC);
    }
    if (keyType.equalsIgnoreCase("TRANSMACKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_TRANSFERKEYID_MAC);
    }

    if (keyType.equalsIgnoreCase("WORKMASTERKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_WORKKEYID);
    }

    if (keyType.equalsIgnoreCase("WORKMASTERACKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_AC);
    }

    if (keyType.equalsIgnoreCase("WORKMASTERENCKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_ENC);
    }

    if (keyType.equalsIgnoreCase("WORKMASTERMACKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_MAC);
    }
    if (keyType.equalsIgnoreCase("WORKMASTERKMU")) {
      return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_KMU);
    }

    if (keyType.equalsIgnoreCase("NOTEXPORTEDKEY")) {
      return Integer.parseInt(CKC_KEYTYPE_RSA_ID);
    }
    throw new PKIException("850100", "本操作不支持此种机制类型");
  }

  public JKey getKeyInfo(JKey key) throws PKIException {
    throw new UnsupportedOperationException("Method getKeyInfo() not yet implemented");
  }

  public MainKey getMainKeyInfo(JKey key) throws PKIException {
    // The key index is cast from long to int, which keeps only the low 32 bits, so it must fit in
    // an int to reach the intended slot.
    byte[] keyData = getKeyInfoByIndex(JavaToJNIKeyType(key.getKeyType()), (int) key.getKeyID());
    ByteArrayInputStream in = new ByteArrayInputStream(keyData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850101", "产生非对称密钥对失败", e);
    }

    String error = recvData.getProperty("Error");
    String appKey = recvData.getProperty("Worker_AppKey");
    String kmuKey = recvData.getProperty("Worker_KmuKey");
    String encKey = recvData.getProperty("Worker_EncKey");
    String macKey = recvData.getProperty("Worker_MacKey");
    // All four Worker_* values must be present along with Error "0". Each is wrapped under a type
    // name that JavaToJNIKeyType recognises, so the returned keys can go straight back into other
    // calls; for example, the KMU key used in keyDiv resolves to 161.
    if (error.equals("0") && appKey != null && kmuKey != null && encKey != null && macKey != null) {
      MainKey mainKey = new MainKey();
      mainKey.setAcKey(new JKey("WORKMASTERACKEY", Hex.decode(appKey)));
      mainKey.setEncKey(new JKey("WORKMASTERENCKEY", Hex.decode(encKey)));
      mainKey.setKmuKey(new JKey("WORKMASTERKMU", Hex.decode(kmuKey)));
      mainKey.setMacKey(new JKey("WORKMASTERMACKEY", Hex.decode(macKey)));
      return mainKey;
    }
    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));
    throw new PKIException("850100", "获取密钥信息失败", e);
  }

  public TransKey getTransKeyInfo(JKey key) throws PKIException {
    byte[] keyData = getKeyInfoByIndex(JavaToJNIKeyType(key.getKeyType()), (int) key.getKeyID());

    ByteArrayInputStream in = new ByteArrayInputStream(keyData);
    Properties recvData = new Properties();
    try {
      recvData.load(in);
    } catch (Exception ex) {
      PKIException e = new PKIException("4096", PBOCHardLibForRacal.errorDesc("4096"));
      throw new PKIException("850101", "产生非对称密钥对失败", e);
    }

    String error = recvData.getProperty("Error");
    String encKey = recvData.getProperty("Transfer_EncKey");
    String macKey = recvData.getProperty("Transfer_MacKey");
    // Only Error is checked here. The Transfer_EncKey and Transfer_MacKey values are then decoded
    // into TRANSENCKEY and TRANSMACKEY keys, which encrypt accepts as symmetric keys and main
    // passes to mac, keyDiv and the conversion methods.
    if (error.equals("0")) {
      TransKey transKey = new TransKey();
      transKey.setKekEnc(new JKey("TRANSENCKEY", Hex.decode(encKey)));
      transKey.setKekMac(new JKey("TRANSMACKEY", Hex.decode(macKey)));
      return transKey;
    }

    PKIException e = new PKIException(error, PBOCHardLibForRacal.errorDesc(error));
    throw new PKIException("850100", "获取密钥信息失败", e);
  }
}
