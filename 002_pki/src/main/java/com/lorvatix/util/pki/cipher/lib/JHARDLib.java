/*
 * Connects the Session operations to a native hardware-crypto library through JNI, using one
 * shared instance that is created lazily. Each public operation checks the mechanism name against
 * its own allowed list and maps the mechanism and key-type names to the numeric codes the native
 * side expects. It then sends either exported key bytes or a device key ID written as decimal
 * text. Most native calls return a block of Properties text. The caller loads it, reads an "Error"
 * entry and a result entry, hex-decodes the result, and turns any code other than "0" into a
 * nested PKIException whose message comes from the error table. Initialize and Finalize work only
 * through the shared instance, which initHardProvider creates before initializing and
 * finalizeHardProvider clears afterwards.
 */
package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.MainKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.TransKey;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 用来与硬加密机系列底层语言进行转化与交互的类
 * 用户不应该直接使用该类
 * 请使用Session类下的方法
 */

public class JHARDLib implements Session {

    /* JNI接口返回值类型 */
    private static final String CFCA_CKR_OK = "0";
    /**
     * Native result codes are kept as decimal strings because they are compared with String.equals
     * against the text of the "Error" property. A code written in another form, such as with a
     * leading zero, will not match its table entry.
     */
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
     * Codes from 4096 up cover parsing, memory, library loading, null handles, custom key data and
     * per-step encrypt and decrypt failures, as their table entries describe. CFCA_PARSE_FAIL is
     * also raised on the Java side whenever a response cannot be loaded as Properties.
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
    /**
     * This is the one code destroyCertObject treats as an ordinary outcome: it returns false
     * instead of throwing.
     */
    private static final String CFCA_GETCERT_FAIL = "5384";
    private static final String CFCA_CREATEPRIVATEKEY_FAIL = "5385";
    private static final String CFCA_ENCRYPTINIT_FAIL = "5386";

    /**
     * The numbering jumps from 5386 to 5403. Lookups depend only on the exact strings, so gaps do
     * not matter.
     */
    private static final String CFCA_ENCRYPTUPDATE_FAIL = "5403";
    private static final String CFCA_ENCRYPTFINAL_FAIL = "5404";
    private static final String CFCA_DECRYPTINIT_FAIL = "5405";
    private static final String CFCA_DECRYPTUPDATE_FAIL = "5406";
    private static final String CFCA_DECRYPTFINAL_FAIL = "5407";

    /*CKC key type define*/
    private static final String CKC_KEYTYPE_SYMMETRY = "145";
    /**
     * Key-type codes exchanged with the native side. JNIToJavaKeyType and JavaToJNIKeyType
     * translate between these codes and the Java key-type names, for example "2" and
     * "RSA_Private", or "257" and "ECDES_Private".
     */
    private static final String CKC_KEYTYPE_RSA_PUBLICKEY = "1";
    private static final String CKC_KEYTYPE_RSA_PRIVATEKEY = "2";
    private static final String CKC_KEYTYPE_RSA_PUBLICKEYID = "16";
    private static final String CKC_KEYTYPE_RSA_PRIVATEKEYID = "32";
    private static final String CKC_KEYTYPE_MASTERKEYID = "153";
    private static final String CKC_KEYTYPE_ECC_PUBLICKEY = "256";
    private static final String CKC_KEYTYPE_ECC_PRIVATEKEY = "257";
    private static final String CKC_KEYTYPE_ECC_PUBLICKEYID = "258";
    private static final String CKC_KEYTYPE_ECC_PRIVATEKEYID = "259";


    /* JNI错误信息描述 */
    private static final String[][] hardException =
            {{CFCA_CKR_OK, "成功"},
                    {CFCA_CKR_HOST_MEMORY, "内存错误"},
                    {CFCA_CKR_SLOT_ID_INVALID, "SLOTID无效"},
                    {CFCA_CKR_GENERAL_ERROR, "一般的错误"},
                    {CFCA_CKR_FUNCTION_FAILED, "函数错误"},
                    {CFCA_CKR_ARGUMENTS_BAD, "参数错误"},
                    {CFCA_CKR_NO_EVENT, "没有事件"},
                    {CFCA_CKR_NEED_TO_CREATE_THREADS, "需要创建线程"},
                    {CFCA_CKR_CANT_LOCK, "倾斜锁定"},
                    {CFCA_CKR_ATTRIBUTE_READ_ONLY, "属性只读"},
                    {CFCA_CKR_ATTRIBUTE_SENSITIVE, "属性敏感"},
                    {CFCA_CKR_ATTRIBUTE_TYPE_INVALID, "属性类型非法"},
                    {CFCA_CKR_ATTRIBUTE_VALUE_INVALID, "属性值无效"},
                    {CFCA_CKR_DATA_INVALID, "数据无效"},
                    {CFCA_CKR_DATA_LEN_RANGE, "数据长度错误"},
                    {CFCA_CKR_DEVICE_ERROR, "设备错误"},
                    {CFCA_CKR_DEVICE_MEMORY, "设备内存出错"},
                    {CFCA_CKR_DEVICE_REMOVED, "设备已删除"},
                    {CFCA_CKR_ENCRYPTED_DATA_INVALID, "加密的数据无效"},
                    {CFCA_CKR_ENCRYPTED_DATA_LEN_RANGE, "加密的数据长度错误"},
                    {CFCA_CKR_FUNCTION_CANCELED, "接口已取消"},
                    {CFCA_CKR_FUNCTION_NOT_PARALLEL, "接口不能并行"},
                    {CFCA_CKR_FUNCTION_NOT_SUPPORTED, "不支持此接口"},
                    {CFCA_CKR_KEY_HANDLE_INVALID, "非法的密钥句柄"},
                    {CFCA_CKR_KEY_SIZE_RANGE, "密钥的长度错误"},
                    {CFCA_CKR_KEY_TYPE_INCONSISTENT, " 密钥类型矛盾"},
                    {CFCA_CKR_KEY_NOT_NEEDED, "不需要附加的密钥"},
                    {CFCA_CKR_KEY_CHANGED, "密钥已更改"},
                    {CFCA_CKR_KEY_NEEDED, "需要附加密钥"},
                    {CFCA_CKR_KEY_INDIGESTIBLE, "密钥不能被解析"},
                    {CFCA_CKR_KEY_FUNCTION_NOT_PERMITTED, "接口不允许"},
                    {CFCA_CKR_KEY_NOT_WRAPPABLE, "密钥不能打包"},
                    {CFCA_CKR_KEY_UNEXTRACTABLE, "指定的私有或保密密钥不能被打包"},
                    {CFCA_CKR_MECHANISM_INVALID, "无效的机制"},
                    {CFCA_CKR_MECHANISM_PARAM_INVALID, "无效的机制参数"},
                    {CFCA_CKR_OBJECT_HANDLE_INVALID, "非法的对象句柄"},
                    {CFCA_CKR_OPERATION_ACTIVE, "操作已激活"},
                    {CFCA_CKR_OPERATION_NOT_INITIALIZED, "操作没有初始化"},
                    {CFCA_CKR_PIN_INCORRECT, "错误的PIN码"},
                    {CFCA_CKR_PIN_INVALID, "无效的PIN"},
                    {CFCA_CKR_PIN_LEN_RANGE, "无效的PIN的长度"},
                    {CFCA_CKR_PIN_EXPIRED, "PIN码已经过期"},
                    {CFCA_CKR_PIN_LOCKED, "PIN码被锁定"},
                    {CFCA_CKR_SESSION_CLOSED, "会话已经关闭"},
                    {CFCA_CKR_SESSION_COUNT, "会话超出总数"},
                    {CFCA_CKR_SESSION_HANDLE_INVALID, "无效的会话句柄"},
                    {CFCA_CKR_SESSION_PARALLEL_NOT_SUPPORTED, "不支持并行"},
                    {CFCA_CKR_SESSION_READ_ONLY, "会话只读"},
                    {CFCA_CKR_SESSION_EXISTS, "会话已经存在"},
                    {CFCA_CKR_SESSION_READ_ONLY_EXISTS, "会话已经只读"},
                    {CFCA_CKR_SESSION_READ_WRITE_SO_EXISTS, "会话已经支持读写"},
                    {CFCA_CKR_SIGNATURE_INVALID, "签名无效"},
                    {CFCA_CKR_SIGNATURE_LEN_RANGE, "签名长度无效"},
                    {CFCA_CKR_TEMPLATE_INCOMPLETE, "模板未完成"},
                    {CFCA_CKR_TEMPLATE_INCONSISTENT, "模板不一致"},
                    {CFCA_CKR_TOKEN_NOT_PRESENT, "TOKE" + "N不存在"},
                    {CFCA_CKR_TOKEN_NOT_RECOGNIZED, "TOKE" + "N未识别"},
                    {CFCA_CKR_TOKEN_WRITE_PROTECTED, "TOKE" + "N写保护"},
                    {CFCA_CKR_UNWRAPPING_KEY_HANDLE_INVALID, "无效的解包密钥句柄"},
                    {CFCA_CKR_UNWRAPPING_KEY_SIZE_RANGE, "接驳阿密钥尺寸过大"},
                    {CFCA_CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT, "解包密钥类型不一致"},
                    {CFCA_CKR_USER_ALREADY_LOGGED_IN, "用户已登陆"},
                    {CFCA_CKR_USER_NOT_LOGGED_IN, "用户未登陆"},
                    {CFCA_CKR_USER_PIN_NOT_INITIALIZED, "用户PIN码未初始化"},
                    {CFCA_CKR_USER_TYPE_INVALID, "用户类型非法"},
                    {CFCA_CKR_USER_ANOTHER_ALREADY_LOGGED_IN, "另外用户已登陆"},
                    {CFCA_CKR_USER_TOO_MANY_TYPES, "用户类型太多"},
                    {CFCA_CKR_WRAPPED_KEY_INVALID, "打包密钥无效"},
                    {CFCA_CKR_WRAPPED_KEY_LEN_RANGE, "打包密钥过长"},
                    {CFCA_CKR_WRAPPING_KEY_HANDLE_INVALID, "打包密钥的句柄无效"},
                    {CFCA_CKR_WRAPPING_KEY_SIZE_RANGE, "打包密钥尺寸过大"},
                    {CFCA_CKR_WRAPPING_KEY_TYPE_INCONSISTENT, "打包密钥类型不一致"},
                    {CFCA_CKR_RANDOM_SEED_NOT_SUPPORTED, "不支持随机种子"},
                    {CFCA_CKR_RANDOM_NO_RNG, "没有随机数字产生器"},
                    {CFCA_CKR_DOMAIN_PARAMS_INVALID, "DOMAIN参数无效"},
                    {CFCA_CKR_BUFFER_TOO_SMALL, "分配的空间小"},
                    {CFCA_CKR_SAVED_STATE_INVALID, "保存的状态无效"},
                    {CFCA_CKR_INFORMATION_SENSITIVE, "信息敏感"},
                    {CFCA_CKR_STATE_UNSAVEABLE, "状态不能保存"},
                    {CFCA_CKR_CRYPTOKI_NOT_INITIALIZED, "加密库未初始化"},
                    {CFCA_CKR_CRYPTOKI_ALREADY_INITIALIZED, "加密库已经初始化"},
                    {CFCA_CKR_MUTEX_BAD, "互斥体坏"},
                    {CFCA_CKR_MUTEX_NOT_LOCKED, "互斥体未锁定"},

                    {CFCA_PARSE_FAIL, "解析加密机返回数据失败"},
                    {CFCA_CKR_OUTOFMEMORY, "内存不足"},
                    {CFCA_CKR_MEMORYNOTNULL, "传入内存参数不为空"},
                    {CFCA_CKR_NOTSUPPORT, "当前版本没有支持"},

                    {CFCA_LOADLIBRARY_FAIL, "加载P11库失败"},
                    {CFCA_GEFUNCTIONLIST_FAIL, "获取动态库函数列表失败"},

                    {CFCA_HANDLE_NULL, "句柄参数为空"},
                    {CFCA_FUNCTIONLISTPTR_NULL, "P11函数列表指针为空"},
                    {CFCA_ENCRYPTLENGTH_NULL, "加密后长度为零"},
                    {CFCA_DECRYPTLENGTH_NULL, "解密后长度为零"},

                    {CFCA_CUSTOM_PRIVATEKEY_ERR, "获取到的自定义私钥信息错误"},
                    {CFCA_CUSTOM_PUBLICKEY_ERR, "获取到的自定义公钥信息错误"},

                    {CFCA_CUSTOM_LENGTH_INVALID, "获取到的自定义数据长度非法"},
                    {CFCA_KEYTYPE_INVALID, "密钥类型不支持"},
                    {CFCA_KEYLENGTHE_INVALID, "密钥长度不支持"},
                    {CFCA_MECHANISM_INVALID, "算法不支持"},

                    {CFCA_GETUNEXPORTPUBLICKEY_FAIL, "没有找到不可导出密钥对中的公钥"},
                    {CFCA_GETUNEXPORTPRIVATEKEY_FAIL, "没有找到不可导出密钥对中的私钥"},
                    {CFCA_GETMASTERKEY_FAIL, "获取对称密钥信息长度失败"},
                    {CFCA_GETKEYLENGTH_FAIL, "获取对称密钥信息长度失败"},
                    {CFCA_GETKEY_FAIL, "获取对称密钥信息失败"},
                    {CFCA_GETPUBLICKEY_FAIL, "获取公钥信息失败"},
                    {CFCA_GETPRIVATEKEY_FAIL, "获取私钥信息失败"},
                    {CFCA_GETCERT_FAIL, "获取证书对象失败"},
                    {CFCA_CREATEPRIVATEKEY_FAIL, "建立私钥对象失败"},
                    {CFCA_ENCRYPTINIT_FAIL, "加密操作初始化失败"},

                    {CFCA_ENCRYPTUPDATE_FAIL, "加密操作失败"},
                    {CFCA_ENCRYPTFINAL_FAIL, "加密操作结束失败"},
                    {CFCA_DECRYPTINIT_FAIL, "解密操作初始化失败"},
                    {CFCA_DECRYPTUPDATE_FAIL, "解密操作失败"},
                    {CFCA_DECRYPTFINAL_FAIL, "解密操作结束失败"},
            };


    /*   机制类型定义   */
    private static final long RSA = 0x00000000;
    /**
     * Mechanism codes passed to the native calls, chosen from Java mechanism names by
     * JavaToJNIMechanismType. The SHA1withSM2, SHA256withSM2 and SM3withSM2 codes are not
     * constants here; they are read from PKIBaseConfig at each lookup.
     */
    private static final long RSA_PKCS = 0x00000001;
    private static final long MD2_RSA_PKCS = 0x00000004;
    private static final long MD5_RSA_PKCS = 0x00000005;
    private static final long SHA1_RSA_PKCS = 0x00000006;
    private static final long SHA256_RSA_PKCS = 0x00000040;
    private static final long DES_KEY = 0x00000120;
    private static final long DES_ECB = 0x00000121;
    private static final long DES_CBC = 0x00000122;
    private static final long MD2 = 0x00000200;
    private static final long MD2_HMAC = 0x00000201;
    private static final long MD5 = 0x00000210;
    private static final long MD5_HMAC = 0x00000211;
    private static final long SHA1 = 0x00000220;
    private static final long SHA256 = 0x00000250;

    private static final long SHA1_HMAC = 0x00000221;
    private static final long RC2_KEY = 0x00000100;
    private static final long RC2_ECB = 0x00000101;
    private static final long RC2_CBC = 0x00000102;
    private static final long RC4_KEY = 0x00000110;
    private static final long RC4 = 0x00000111;
    private static final long DES3_KEY = 0x00000131;
    private static final long DES3_ECB = 0x00000132;
    private static final long DES3_CBC = 0x00000133;
    /**
     * Codes with the top bit set carry an L suffix so they stay positive longs. Without it,
     * 0x80000030 would be a negative int and would widen to the long 0xFFFFFFFF80000030.
     */
    private static final long SSF33_KEY_GEN = 0x80000030L;
    private static final long CKM_SSF33_ECB = 0x80000031L;
    private static final long CKM_SSF33_CBC = 0x80000032L;
    private static final long SM2_KEY_PAIR_GEN = 0x80008001L;
    private static final long SM2_DSA = 0x80008200L;
    private static final long SHA1_ECDSA = 0x00001042;
    private static final long SCH_ECDSA = 0x800000FFL;
    private static final long SHA224_ECDSA = 0x800000FBL;
    private static final long SHA256_ECDSA = 0x800000FCL;

    public static final String PROVIDER = "HARDLIB";
    /**
     * Set only after Initialize succeeds, so a failed initialization leaves it false and the next
     * initHardProvider call tries again. finalizeHardProvider clears it.
     */
    private static boolean isInit = false;
    /**
     * The single shared instance. Creating it loads the native library, which every native method
     * below needs before it can be called; otherwise the JVM throws UnsatisfiedLinkError.
     */
    private static JHARDLib Instance = null;

    /**
     * Private, so instances come only from getInstance or initHardProvider. System.loadLibrary
     * turns the base name into the platform file name, searches java.library.path, and throws
     * UnsatisfiedLinkError if the file is absent.
     */
    private JHARDLib() {
        System.loadLibrary("HardLib");
    }

    /**
     * Returns at once while isInit is true, so repeated calls after a success are harmless. An
     * instance already made by getInstance is reused rather than replaced.
     */
    public static void initHardProvider() throws PKIException {
        if (!isInit) {
            //如果这个Instance对象不存在，就取建立一个对象
            if (Instance == null) {
                Instance = new JHARDLib();
            }
            // Runs before the flag is set, so a PKIException from Initialize propagates with
            // isInit still false.
            Initialize();
            isInit = true;
        }
    }

    /**
     * Does nothing when no instance exists. Finalize runs first; if it throws, isInit and Instance
     * keep their values and the provider still counts as initialized.
     */
    public static void finalizeHardProvider() throws PKIException {
        if (Instance != null) {
            Finalize();
            isInit = false;
            // Clearing the reference makes the next getInstance build a new object. Its
            // System.loadLibrary call is a no-op for a library the same class loader already
            // loaded.
            Instance = null;
        }
    }

    /**
     * Returns the shared instance, creating it if needed, but never calls Initialize. Callers that
     * need an initialized device go through initHardProvider.
     */
    public static JHARDLib getInstance() {
        if (Instance == null) {
            Instance = new JHARDLib();
        }
        return Instance;
    }

    /* Initialize initialize the hardprovider */
    private static void Initialize() throws PKIException {
        // The P11 library path comes from configuration and is sent to the native side as bytes in
        // the platform default charset.
        byte[] libPath = new String(PKIBaseConfig.getP11File()).getBytes();
        // A non-zero return is a native result code. It is turned into decimal text so errorDesc
        // can look it up; for example 4353 becomes "4353", the library-load failure entry.
        int errnum = Instance.p11Initialize(libPath);
        if (errnum != 0) {
            PKIException ex = new PKIException(Integer.toString(errnum),
                    errorDesc(Integer.toString(errnum)));
            throw ex;
        }
    }

    /* Finalize finalize the hardprovider */
    private static void Finalize() throws PKIException {
        // Same convention as Initialize: zero means success, and any other value is looked up by
        // its decimal text.
        int errnum = Instance.p11Finalize();
        if (errnum != 0) {
            PKIException ex = new PKIException(Integer.toString(errnum),
                    errorDesc(Integer.toString(errnum)));
            throw ex;
        }
    } //end of Finalize

    /**
     * Generates a symmetric key on the device for DES, SSF33, DESede, RC2 or RC4_KEY. keyLength is
     * in bits and is divided by 8 with integer division before the native call, so 128 asks for 16
     * bytes and 100 asks for 12. The response must hold Error "0" and a hex pKey. The key bytes
     * are hex-decoded and their type is taken from lType through JNIToJavaKeyType.
     */
    public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("DES") &&
                !mType.equals("SSF33") &&
                !mType.equals("DESede") &&
                !mType.equals("RC2") &&
                !mType.equals("RC4_KEY")) {
            // Unsupported names fail here before any native call, with the rejected mechanism name
            // appended to the message.
            throw new PKIException("850100", new StringBuffer(64).
                    append("产生对称密钥操作失败 ").append("本操作不支持此种机制类型 ").append(mType).toString());
        }
        long mechType = JavaToJNIMechanismType(mType);
        byte[] keyData = generateKey(mechType, keyLength / 8);
        // The native response is Properties text made of key=value lines. Properties.load reads
        // the bytes as ISO-8859-1, so ASCII keys and hex values read back unchanged.
        ByteArrayInputStream in = new ByteArrayInputStream(keyData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            // A load failure is reported with the parse-failure code; the caught exception itself
            // is not attached.
            PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "产生对称密钥操作失败", e);
        }
        // Property keys are case-sensitive. Error carries the result code, and lType carries the
        // numeric key type that JNIToJavaKeyType translates.
        String error = recvData.getProperty("Error");
        String lType = recvData.getProperty("lType");
        String pKey = recvData.getProperty("pKey");
        // Both conditions are required. A success code without pKey, or a pKey with a failure
        // code, goes to the else branch and is reported with the returned code.
        if (pKey != null && error.equals(CFCA_CKR_OK)) {
            Hex hex = new Hex();
            JKey key = new JKey(JNIToJavaKeyType(lType),
                    hex.decode(pKey));
            return key;
        } else {
            PKIException ex = new PKIException(error, errorDesc(error));
            throw new PKIException("850100", "产生对称密钥操作失败", ex);
        }
    }

    /**
     * Generates an RSA or SM2 key pair. An optional GenKeyAttribute decides whether the keys are
     * exported and which number is appended to the configured key names. The two branches differ
     * in the name prefixes, the response fields they read and how exported keys are rebuilt in
     * software.
     */
    public JKeyPair generateKeyPair(Mechanism mechanism,
                                    int keyLength) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("RSA") &&
                !mType.equals("SM2")) {
            throw new PKIException("850101",
                    new StringBuffer(64).
                            append("产生非对称密钥对失败 ").
                            append("本操作不支持此种机制类型 ").
                            append(mType).toString());
        }
        if (mType.equals("RSA")) {
            long mechType = JavaToJNIMechanismType(mType);
            boolean isExport = true;
            int keyNum = 0;
            boolean isNotExportGenKey = false;
            if (mechanism.getParam() != null) {
                Object ob = mechanism.getParam();
                // The parameter object must be a GenKeyAttribute; any other type fails here with
                // ClassCastException. Without a parameter the defaults are isExport true, keyNum 0
                // and isNotExportGenKey false.
                GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
                isExport = keyAtt.getIsExport();
                keyNum = keyAtt.getKeyNum();
                isNotExportGenKey = keyAtt.getIsNotExportGenKey();
            }
            // Zero selects a 1024-bit key. Any other value is passed through unchanged for the
            // device to accept or reject.
            if (keyLength == 0) {
                keyLength = 1024;
            }
            // Passed to the native call unchanged. The same value is used in the SM2 branch and in
            // destroyKeyPair.
            int keyType = 0x00010001;
            // Names for the pair are the configured prefix with keyNum appended as decimal text; a
            // prefix "RSAPUB" with keyNum 3 gives "RSAPUB3". destroyKeyPair builds its names the
            // same way, so the same keyNum addresses the same pair.
            byte[] pubKeyValue = new StringBuffer(String.valueOf(PKIBaseConfig.
                    getNoExportRSAPubKeyValue())).
                    append(String.valueOf(keyNum)).toString().getBytes();
            byte[] priKeyValue = new StringBuffer(String.valueOf(PKIBaseConfig.
                    getNoExportRSAPriKeyValue())).
                    append(String.valueOf(keyNum)).toString().getBytes();
            // The export flags and both names are sent on every call. Whether they take effect is
            // decided on the native side.
            byte[] keyData = generateKeyPair(mechType, keyLength, isExport,
                    isNotExportGenKey, keyType,
                    pubKeyValue, priKeyValue);

            ByteArrayInputStream in = new ByteArrayInputStream(keyData);
            Properties recvData = new Properties();
            try {
                recvData.load(in);
            } catch (Exception ex) {
                PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
                throw new PKIException("850101", "产生非对称密钥对失败", e);
            }
            // pubType is read in both cases. Either pubKeyID, or the hex Pub_Modulus and
            // Pub_Exponent, identify the public key.
            String error = recvData.getProperty("Error");
            String pubType = recvData.getProperty("pubType");
            String pubKeyID = recvData.getProperty("pubKeyID");
            String pubModulus = recvData.getProperty("Pub_Modulus");
            String pubExponent = recvData.getProperty("Pub_Exponent");
            // The public half fails this check only when pubKeyID, Pub_Modulus and Pub_Exponent
            // are all absent, or when the code is not "0".
            if (((pubKeyID == null) && (pubModulus == null) &&
                    (pubExponent == null)) || !error.equals(CFCA_CKR_OK)) {
                PKIException e = new PKIException(error, errorDesc(error));
                throw new PKIException("850101", "产生非对称密钥对失败", e);
            }

            // An exported private key arrives as the nine RSA private-key fields: modulus, both
            // exponents, both primes, both CRT exponents and the coefficient, each hex-encoded.
            String priType = recvData.getProperty("priType");
            String priKeyID = recvData.getProperty("priKeyID");
            String modulus = recvData.getProperty("Modulus");
            String privateExponent = recvData.getProperty("PrivateExponent");
            String publicExponent = recvData.getProperty("PublicExponent");
            String prime1 = recvData.getProperty("Prime1");
            String prime2 = recvData.getProperty("Prime2");
            String exponent1 = recvData.getProperty("Exponent1");
            String exponent2 = recvData.getProperty("Exponent2");
            String coefficient = recvData.getProperty("Coefficient");
            // The private half is rejected only when its ID and every component are all absent.
            // This failure carries no nested device code, because Error was already checked to be
            // "0".
            if (((priKeyID == null) && (modulus == null) &&
                    (privateExponent == null) && (publicExponent == null) &&
                    (prime1 == null) && (prime2 == null) &&
                    (exponent1 == null) && (exponent2 == null) &&
                    (coefficient == null))) {
                throw new PKIException("850101", "产生非对称密钥对失败");
            }

            JKey publicKey = null;
            JKey privateKey = null;
            // With no ID, the public key came back as components. The hex modulus and exponent are
            // decoded, and Parser turns them into a software key. With an ID, the JKey is built
            // from the parsed long handle instead. The other operations in this class send the key
            // ID whenever getKey() returns null.
            if (pubKeyID == null) {
                publicKey = new JKey(JNIToJavaKeyType(pubType),
                        Parser.customData2SoftPublicKey(
                                JNIToJavaKeyType(pubType),
                                Hex.decode(pubModulus),
                                Hex.decode(pubExponent)));
            } else {
                // Long.parseLong throws the unchecked NumberFormatException if the returned ID is
                // not decimal text.
                publicKey = new JKey(JNIToJavaKeyType(pubType),
                        Long.parseLong(pubKeyID));
            }
            // The private key follows the same choice as the public key: components for an
            // exported key, or the device ID otherwise. Each half is decided on its own response
            // fields.
            if (priKeyID == null) {
                privateKey = new JKey(JNIToJavaKeyType(priType),
                        Parser.customData2SoftPrivateKey(
                                JNIToJavaKeyType(priType), Hex.decode(modulus),
                                Hex.decode(privateExponent),
                                Hex.decode(publicExponent),
                                Hex.decode(prime1),
                                Hex.decode(prime2),
                                Hex.decode(exponent1),
                                Hex.decode(exponent2),
                                Hex.decode(coefficient)));
            } else {
                privateKey = new JKey(JNIToJavaKeyType(priType),
                        Long.parseLong(priKeyID));
            }
            // JKeyPair pairs the two halves as built, whether each is a software key or a device
            // ID.
            JKeyPair keyPair = new JKeyPair(publicKey, privateKey);
            return keyPair;
        } else {
            // SM2 branch. Parameter handling matches RSA, but keyLength is passed exactly as given
            // with no default, and the names use the ECC prefixes from configuration.
            long mechType = JavaToJNIMechanismType(mType);
            boolean isExport = true;
            int keyNum = 0;
            boolean isNotExportGenKey = false;
            if (mechanism.getParam() != null) {
                Object ob = mechanism.getParam();
                GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
                isExport = keyAtt.getIsExport();
                keyNum = keyAtt.getKeyNum();
                isNotExportGenKey = keyAtt.getIsNotExportGenKey();
            }

            int keyType = 0x00010001;
            //根据产生的密钥类型的不同，改变生成密钥的格式
            byte[] pubKeyValue = new StringBuffer(String.valueOf(PKIBaseConfig.
                    getNoExportECCPubKeyValue())).
                    append(String.valueOf(keyNum)).toString().getBytes();
            byte[] priKeyValue = new StringBuffer(String.valueOf(PKIBaseConfig.
                    getNoExportECCPriKeyValue())).
                    append(String.valueOf(keyNum)).toString().getBytes();
            byte[] keyData = generateKeyPair(mechType, keyLength, isExport,
                    isNotExportGenKey, keyType,
                    pubKeyValue, priKeyValue);
            ByteArrayInputStream in = new ByteArrayInputStream(keyData);
            Properties recvData = new Properties();
            try {
                recvData.load(in);
            } catch (Exception ex) {
                PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
                throw new PKIException("850101", "产生非对称密钥对失败", e);
            }
            String error = recvData.getProperty("Error");
            String pubType = recvData.getProperty("pubType");
            String pubKeyID = recvData.getProperty("pubKeyID");
            String pubECPoint = recvData.getProperty("Pub_ecPoint");
            // Curve parameters come from Parser's default curve constant, not from the response.
            // They reach Parser as that string's default-charset bytes.
            String pubECParameters = Parser.DEFAULT_EC_CURVE;

            if (((pubECParameters == null) && (pubECPoint == null))
                    || !error.equals(CFCA_CKR_OK)) {
                PKIException e = new PKIException(error, errorDesc(error));
                throw new PKIException("850101", "产生非对称密钥对失败", e);
            }

            String priType = recvData.getProperty("priType");
            String priKeyID = recvData.getProperty("priKeyID");
            String priECValue = recvData.getProperty("pri_ecValue");

            JKey publicKey = null;
            JKey privateKey = null;

            // An exported SM2 public key is rebuilt from the hex Pub_ecPoint and the curve string;
            // otherwise only the device ID is kept.
            if (pubKeyID == null) {
                publicKey = new JKey(JNIToJavaKeyType(pubType),
                        Parser.customData2SoftPublicKey(
                                JNIToJavaKeyType(pubType),
                                Hex.decode(pubECPoint),
                                pubECParameters.getBytes()));
            } else {
                publicKey = new JKey(JNIToJavaKeyType(pubType),
                        Long.parseLong(pubKeyID));
            }
            if (priKeyID == null) {
                // An exported SM2 private key is rebuilt from the hex pri_ecValue alone.
                privateKey = new JKey(JNIToJavaKeyType(priType),
                        Parser.customData2SoftPrivateKey(
                                Hex.decode(priECValue)));
                // The public point is attached as the private key's parameter because sign passes
                // getKeyParam() to the native call for SM3withSM2. A private key held by ID gets
                // no parameter.
                if (pubECPoint != null) {
                    privateKey.setKeyParam(Hex.decode(pubECPoint));
                }
            } else {
                privateKey = new JKey(JNIToJavaKeyType(priType),
                        Long.parseLong(priKeyID));
            }
            JKeyPair keyPair = new JKeyPair(publicKey, privateKey);
            return keyPair;
        }
    }

    /**
     * Signs with one of six RSA or SM2 mechanisms. A key holding bytes is converted by
     * Parser.softKey2HardCustomKey into the native custom format. A key without bytes is sent as
     * its device ID in decimal text, so ID 7 becomes the bytes of "7". The signature comes back
     * hex-encoded under SignData.
     */
    public byte[] sign(Mechanism mechanism, JKey prvKey,
                       byte[] sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD5withRSAEncryption") &&
                !mType.equals("SHA1withRSAEncryption") &&
                !mType.equals("SHA256withRSAEncryption") &&
                !mType.equals("SHA1withSM2") &&
                !mType.equals("SHA256withSM2") &&
                !mType.equals("SM3withSM2")) {
            throw new PKIException("850105",
                    new StringBuffer(64).
                            append("签名操作失败 ").
                            append("本操作不支持此种机制类型 ").
                            append(mType).toString());
        }
        long mechType = JavaToJNIMechanismType(mType);
        byte[] signData = null;
        if (prvKey.getKey() != null) {
            // Only SM3withSM2 with an exported key sends the key parameter, which is the public
            // point stored by generateKeyPair. The other calls send an empty array in its place.
            if (mType.equals("SM3withSM2")) {
                signData = sign(mechType, JavaToJNIKeyType(prvKey.
                                getKeyType()),
                        Parser.softKey2HardCustomKey(prvKey.getKeyType(),
                                prvKey.getKey()),
                        sourceData, prvKey.getKeyParam());
            } else {
                signData = sign(mechType, JavaToJNIKeyType(prvKey.
                                getKeyType()),
                        Parser.softKey2HardCustomKey(prvKey.getKeyType(),
                                prvKey.getKey()),
                        sourceData, "".getBytes());
            }
        } else {
            // A key held on the device is sent by ID, with an empty key parameter even for
            // SM3withSM2.
            signData = sign(mechType, JavaToJNIKeyType(prvKey.
                            getKeyType()),
                    Long.toString(prvKey.getKeyID()).getBytes(),
                    sourceData, "".getBytes());
        }
        ByteArrayInputStream in = new ByteArrayInputStream(signData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850105", "签名操作失败", e);
        }

        String recvSign = recvData.getProperty("SignData");
        String error = recvData.getProperty("Error");
        // A success code without SignData still throws; the nested exception then carries code
        // "0".
        if (error.equals(CFCA_CKR_OK) && recvSign != null) {
            byte[] sign = Hex.decode(recvSign);
            return sign;
        } else {
            PKIException e = new PKIException(error, errorDesc(error));
            throw new PKIException("850105", "签名操作失败", e);
        }
    }

    /**
     * Accepts the same six mechanisms as sign and sends the key the same way, with the signature
     * in place of the key parameter. It returns true on code "0" and throws on any other code, so
     * a rejected signature shows up as an exception and the method never returns false.
     */
    public boolean verifySign(Mechanism mechanism, JKey pubKey,
                              byte[] sourceData, byte[] signData) throws
            PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD5withRSAEncryption") &&
                !mType.equals("SHA1withRSAEncryption") &&
                !mType.equals("SHA256withRSAEncryption") &&
                !mType.equals("SHA1withSM2") &&
                !mType.equals("SHA256withSM2") &&
                !mType.equals("SM3withSM2")) {
            throw new PKIException("850106",
                    new StringBuffer(64).
                            append("验证签名操作失败 ").
                            append("本操作不支持此种机制类型 ").
                            append(mType).toString());
        }
        // The mechanism name maps to the same code as in sign, including the SM2 codes read from
        // configuration.
        long mechType = JavaToJNIMechanismType(mType);
        byte[] keyData = null;
        if (pubKey.getKey() != null) {
            keyData = verifySign(mechType,
                    JavaToJNIKeyType(pubKey.getKeyType()),
                    Parser.softKey2HardCustomKey(pubKey.getKeyType(),
                            pubKey.getKey()),
                    sourceData, signData);
        } else {
            keyData = verifySign(mechType,
                    JavaToJNIKeyType(pubKey.getKeyType()),
                    Long.toString(pubKey.getKeyID()).getBytes(),
                    sourceData, signData);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(keyData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850105", "签名操作失败", e);
        }
        String error = recvData.getProperty("Error");
        if (error.equals(CFCA_CKR_OK)) {
            return true;
        } else {
            PKIException e = new PKIException(error, errorDesc(error));
            throw new PKIException("850106", "验证签名操作失败", e);
        }
    }

    /**
     * Encrypts with the listed symmetric, RSA PKCS#1 or SM2 mechanisms. The branch depends on the
     * mechanism code and on whether the key carries bytes. The result is hex-decoded from EncData.
     */
    public byte[] encrypt(Mechanism mechanism, JKey enKey,
                          byte[] sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("SSF33_ECB") &&
                !mType.equals("SSF33_CBC") &&
                !mType.equals("RSA/ECB/PKCS1PADDING") &&
                !mType.equals("DES/CBC/PKCS7Padding") &&
                !mType.equals("DES/ECB/PKCS7Padding") &&
                !mType.equals("DESede/ECB/PKCS7Padding") &&
                !mType.equals("DESede/CBC/PKCS7Padding") &&
                !mType.equals("RC4") &&
                !mType.equals("RC2/ECB/PKCS7Padding") &&
                !mType.equals("RC2/CBC/PKCS7Padding") &&
                !mType.equals("SM2_DSA")) {
            throw new PKIException("850100",
                    new StringBuffer(64).
                            append("加密操作失败 ").
                            append("本操作不支持此种机制类型 ").
                            append(mType).toString());
        }
        long mechType = JavaToJNIMechanismType(mType);
        byte[] encData = null;
        // RSA with a device-held key sends its ID as decimal text. RSA with an exported key is
        // first converted by Parser into the native custom format.
        if ((mechType == RSA_PKCS) && (enKey.getKey() == null)) {
            encData = encrypt(mechType, JavaToJNIKeyType(enKey.getKeyType()),
                    Long.toString(enKey.getKeyID()).getBytes(),
                    sourceData);
        } else if (mechType == RSA_PKCS) {
            encData = encrypt(mechType, JavaToJNIKeyType(enKey.getKeyType()),
                    Parser.softKey2HardCustomKey(enKey.getKeyType(),
                            enKey.getKey()),
                    sourceData);
        } else if (mechType == SM2_DSA) {
            // SM2 encryption here sends the key's bytes after Parser conversion.
            encData = encrypt(mechType, JavaToJNIKeyType(enKey.getKeyType()),
                    Parser.softKey2HardCustomKey(enKey.getKeyType(),
                            enKey.getKey()),
                    sourceData);
        } else {
            // All symmetric mechanisms arrive here. A key typed MASTERKEY ignores its own bytes
            // and the requested mechanism; the master-key handle, type and value all come from
            // PKIBaseConfig, parsed as long and int.
            if (enKey.getKeyType().equalsIgnoreCase("MASTERKEY")) {
                Long.parseLong(PKIBaseConfig.getMasterKeyEnc());
                encData = masterEncrypt(Long.parseLong(PKIBaseConfig.getMasterKeyEnc()),
                        Integer.parseInt(PKIBaseConfig.getMasterKeyType()),
                        PKIBaseConfig.getMasterKeyValue().getBytes(), sourceData);
            } else {
                // Any other symmetric key passes its raw bytes without Parser conversion.
                // JavaToJNIKeyType accepts SYMMETRY, DES or DESede here and throws 850100 for
                // other names.
                encData = encrypt(mechType,
                        JavaToJNIKeyType(enKey.getKeyType()),
                        enKey.getKey(),
                        sourceData);
            }
        }
        //byte型转换成字符型
        ByteArrayInputStream in = new ByteArrayInputStream(encData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "加密操作失败", e);
        }

        // Same success rule as sign: code "0" with EncData present, otherwise the returned code is
        // thrown.
        String recvEnc = recvData.getProperty("EncData");
        String error = recvData.getProperty("Error");
        if (error.equals(CFCA_CKR_OK) && recvEnc != null) {
            byte[] enc = Hex.decode(recvEnc);
            return enc;
        } else {
            PKIException e = new PKIException(error, errorDesc(error));
            throw new PKIException("850100", "加密操作失败", e);
        }
    }

    /**
     * Decrypts with the same mechanism list as encrypt and reads DecData. RSA and SM2 each choose
     * the ID path or the Parser path by whether the key holds bytes. Symmetric keys follow the
     * same MASTERKEY rule as encrypt.
     */
    public byte[] decrypt(Mechanism mechanism, JKey deKey,
                          byte[] encryptedData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("SSF33_ECB") &&
                !mType.equals("SSF33_CBC") &&
                !mType.equals("RSA/ECB/PKCS1PADDING") &&
                !mType.equals("DES/ECB/PKCS7Padding") &&
                !mType.equals("DES/CBC/PKCS7Padding") &&
                !mType.equals("DESede/ECB/PKCS7Padding") &&
                !mType.equals("DESede/CBC/PKCS7Padding") &&
                !mType.equals("RC4") &&
                !mType.equals("RC2/ECB/PKCS7Padding") &&
                !mType.equals("RC2/CBC/PKCS7Padding") &&
                !mType.equals("SM2_DSA")) {
            throw new PKIException("850101",
                    new StringBuffer(64).
                            append("解密操作失败 ").
                            append("本操作不支持此种机制类型 ").
                            append(mType).toString());
        }
        long mechType = JavaToJNIMechanismType(mType);
        byte[] decData = null;
        if ((mechType == RSA_PKCS) && (deKey.getKey() == null)) {
            decData = decrypt(mechType,
                    JavaToJNIKeyType(deKey.getKeyType()),
                    Long.toString(deKey.getKeyID()).getBytes(),
                    encryptedData);
        } else if ((mechType == RSA_PKCS) && (deKey.getKey() != null)) {
            decData = decrypt(mechType,
                    JavaToJNIKeyType(deKey.getKeyType()),
                    Parser.softKey2HardCustomKey(deKey.getKeyType(),
                            deKey.getKey()), encryptedData);
        } else if ((mechType == SM2_DSA) && (deKey.getKey() == null)) {
            decData = decrypt(mechType,
                    JavaToJNIKeyType(deKey.getKeyType()),
                    Long.toString(deKey.getKeyID()).getBytes(),
                    encryptedData);
        } else if ((mechType == SM2_DSA) && (deKey.getKey() != null)) {
            decData = decrypt(mechType,
                    JavaToJNIKeyType(deKey.getKeyType()),
                    Parser.softKey2HardCustomKey(deKey.getKeyType(),
                            deKey.getKey()), encryptedData);
        } else {
            // MASTERKEY decryption takes the master key from configuration, as encrypt does. Data
            // encrypted under MASTERKEY therefore decrypts here only while the same configuration
            // values are in place.
            if (deKey.getKeyType().equalsIgnoreCase("MASTERKEY")) {
                Long.parseLong(PKIBaseConfig.getMasterKeyEnc());
                decData = masterDecrypt(Long.parseLong(PKIBaseConfig.getMasterKeyEnc()),
                        Integer.parseInt(PKIBaseConfig.getMasterKeyType()),
                        PKIBaseConfig.getMasterKeyValue().getBytes(), encryptedData);
            } else {
                decData = decrypt(mechType,
                        JavaToJNIKeyType(deKey.getKeyType()),
                        deKey.getKey(),
                        encryptedData);
            }
        }
        //byte型转换成字符型
        ByteArrayInputStream in = new ByteArrayInputStream(decData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850101", "解密操作失败", e);
        }
        String recvDec = recvData.getProperty("DecData");
        String error = recvData.getProperty("Error");
        if (error.equals(CFCA_CKR_OK) && recvDec != null) {
            byte[] dec = Hex.decode(recvDec);
            return dec;
        } else {
            PKIException e = new PKIException(error, errorDesc(error));
            throw new PKIException("850101", "解密操作失败", e);
        }
    }

    /**
     * Stores a certificate on the device under dn and keyId through importCert. It returns true on
     * code "0" and never returns false. An unreadable response throws with outer code 850100,
     * while a device error throws with 850101.
     */
    public boolean createCertObject(byte[] dn,
                                    byte[] certData,
                                    byte[] keyId) throws
            PKIException {
        byte[] keyData = importCert(dn, certData, keyId);
        ByteArrayInputStream in = new ByteArrayInputStream(keyData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "装载证书信息失败", e);
        }
        String error = recvData.getProperty("Error");
        if (error.equals(CFCA_CKR_OK)) {
            return true;
        } else {
            PKIException e = new PKIException(error, errorDesc(error));
            throw new PKIException("850101", "创建证书对象失败", e);
        }
    }

    /**
     * Removes certificates bound to keyId. A null dn removes every certificate for that ID through
     * destroyCerts; otherwise only the one matching dn is removed. It returns true on "0", false
     * on CFCA_GETCERT_FAIL ("5384"), and throws on any other code.
     */
    public boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException {
        //根据dn判断是要删除所有证书还是删除指定证书
        byte[] keyData = null;
        if (dn == null) {
            keyData = destroyCerts(keyId);
        } else {
            keyData = destroyCert(dn, keyId);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(keyData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850102", "装载要删除的证书信息失败", e);
        }
        String error = recvData.getProperty("Error");
        if (error.equals(CFCA_CKR_OK)) {
            return true;
        }
        //证书对象不存在时返回false
        if (error.equals(CFCA_GETCERT_FAIL)) {
            return false;
        }
        PKIException e = new PKIException(error, errorDesc(error));
        throw new PKIException("850103", "删除的证书对象失败", e);
    }

    /**
     * Reads the certificate stored for keyId and returns the hex-decoded certObject bytes. main
     * passes such bytes straight to X509Cert.
     */
    public byte[] getCertObject(byte[] keyId) throws PKIException {
        byte[] keyData = getCert(keyId);
        ByteArrayInputStream in = new ByteArrayInputStream(keyData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL, errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850104", "得到证书对象失败", e);
        }
        String error = recvData.getProperty("Error");
        String certObject = recvData.getProperty("certObject");
        if (error.equals(CFCA_CKR_OK) && certObject != null) {
            byte[] enc = Hex.decode(certObject);
            return enc;
        } else {
            PKIException e = new PKIException(error, errorDesc(error));
            throw new PKIException("850104", "得到证书对象失败", e);
        }
    }

    /**
     * Hashes on the device with MD2, MD5 or SHA1. JavaToJNIMechanismType also maps SHA256, but
     * this check rejects that name first. A load failure here wraps the caught exception rather
     * than the parse-failure code.
     */
    public byte[] digest(Mechanism mechanism,
                         byte[] sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD2") &&
                !mType.equals("MD5") &&
                !mType.equals("SHA1")) {
            throw new PKIException("850102",
                    new StringBuffer(64).
                            append("文摘操作失败 ").
                            append("本操作不支持此种机制类型 ").
                            append(mType).toString());
        }
        long mechType = JavaToJNIMechanismType(mType);
        //byte,JNI返回的为字符型
        byte[] digestData = digest(mechType, sourceData);
        //byte型转换成字符型
        ByteArrayInputStream in = new ByteArrayInputStream(digestData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            throw new PKIException("850102", "文摘操作失败", ex);
        }
        String recvEnc = recvData.getProperty("DigestData");
        String error = recvData.getProperty("Error");
        if (error.equals(CFCA_CKR_OK) && recvEnc != null) {
            digestData = Hex.decode(recvEnc);
            return digestData;
        } else {
            PKIException e = new PKIException(error, errorDesc(error));
            throw new PKIException("850102", "文摘操作失败", e);
        }
    }

    public byte[] mac(Mechanism mechanism, JKey key,
                      byte[] sourceData) throws PKIException {
        // Throws the unchecked UnsupportedOperationException rather than PKIException, so callers
        // that catch only PKIException do not intercept it.
        throw new java.lang.UnsupportedOperationException(
                "Method mac() not yet implemented.");
    }

    public boolean verifyMac(Mechanism mechanism, JKey key,
                             byte[] sourceData,
                             byte[] macData) throws PKIException {
        // Like mac, this throws UnsupportedOperationException unconditionally.
        throw new java.lang.UnsupportedOperationException(
                "Method verifyMac() not yet implemented.");
    }

    public JKey generatePBEKey(Mechanism mechanism,
                               char[] password) throws PKIException {
        // Throws UnsupportedOperationException; password-based keys are not produced here.
        throw new java.lang.UnsupportedOperationException(
                "Method generatePBEKey() not yet implemented.");
    }

    /**
     * Requires the mechanism name Random. length goes to the native side unchanged, and the bytes
     * come back hex-encoded under RandomData.
     */
    public byte[] generateRandom(Mechanism mechanism,
                                 int length) throws PKIException {
        if (!mechanism.getMechanismType().equals("Random")) {
            throw new PKIException("850103", "产生随机数失败 本操作不支持此种机制类型 Random");
        }
        byte[] randomData = generateRandom(length);
        //byte型转换成字符型
        ByteArrayInputStream in = new ByteArrayInputStream(randomData);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            throw new PKIException("850103", "产生随机数失败", ex);
        }
        String recvEnc = recvData.getProperty("RandomData");
        String error = recvData.getProperty("Error");
        if (error.equals(CFCA_CKR_OK) && recvEnc != null) {
            randomData = Hex.decode(recvEnc);
            return randomData;
        } else {
            // The device's own code is not kept on this path; the exception carries only 850103
            // and its fixed message.
            PKIException e = new PKIException("850103", "产生随机数失败");
            throw e;
        }
    }

    /**
     * 返回指定错误码的错误描述
     * @param errCode String
     * @return String
     */
    private static String errorDesc(String errCode) {
        // Linear search over the table by exact string equality; the first match wins. A null or
        // unknown code finds no entry and gets the generic internal-error text, so the result is
        // never null. For example "5384" returns the certificate-object failure text, while "9999"
        // returns the fallback.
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
     * Maps the numeric key-type text from a response to a Java key-type name. equalsIgnoreCase
     * behaves like equals for these digit strings. An unknown code throws 850100 with the generic
     * unsupported-type message.
     */
    private String JNIToJavaKeyType(String keyType) throws PKIException {
        if (keyType.equalsIgnoreCase(CKC_KEYTYPE_SYMMETRY)) {
            return new String("SYMMETRY");
        } //对称密钥
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_RSA_PUBLICKEY)) {
            return new String("RSA_Public");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_RSA_PRIVATEKEY)) {
            return new String("RSA_Private");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_RSA_PUBLICKEYID)) {
            return new String("RSA_PublicID");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_RSA_PRIVATEKEYID)) {
            return new String("RSA_PrivateID");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_MASTERKEYID)) {
            return new String("MASTERKEY");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_ECC_PUBLICKEY)) {
            return new String("ECDES_Public");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_ECC_PUBLICKEYID)) {
            return new String("ECDES_PublicID");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_ECC_PRIVATEKEY)) {
            return new String("ECDES_Private");
        }
        else if (keyType.equalsIgnoreCase(CKC_KEYTYPE_ECC_PRIVATEKEYID)) {
            return new String("ECDES_PrivateID");
        }
        else {
            throw new PKIException("850100", "本操作不支持此种机制类型");
        }
    }

    /**
     * Inverse of JNIToJavaKeyType, returning the code as an int and comparing names without regard
     * to case. SYMMETRY, DES and DESede all map to 145. Unknown names throw 850100.
     */
    private int JavaToJNIKeyType(String keyType) throws
            PKIException {
        if (keyType.equalsIgnoreCase("SYMMETRY")) {
            return Integer.parseInt(CKC_KEYTYPE_SYMMETRY); //对称密钥
        }
        if (keyType.equalsIgnoreCase("DES")) {
            return Integer.parseInt(CKC_KEYTYPE_SYMMETRY); //对称密钥
        }
        else if (keyType.equalsIgnoreCase("DESede")) {
            return Integer.parseInt(CKC_KEYTYPE_SYMMETRY); //对称密钥
        }
        else if (keyType.equalsIgnoreCase("RSA_Public")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PUBLICKEY);
        }
        else if (keyType.equalsIgnoreCase("RSA_Private")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PRIVATEKEY);
        }
        else if (keyType.equalsIgnoreCase("RSA_PublicID")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PUBLICKEYID);
        }
        else if (keyType.equalsIgnoreCase("RSA_PrivateID")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PRIVATEKEYID);
        }
        else if (keyType.equalsIgnoreCase("MASTERKEY")) {
            return Integer.parseInt(CKC_KEYTYPE_MASTERKEYID);
        }
        else if (keyType.equalsIgnoreCase("ECDES_Public")) {
            return Integer.parseInt(CKC_KEYTYPE_ECC_PUBLICKEY);
        }
        else if (keyType.equalsIgnoreCase("ECDES_PublicID")) {
            return Integer.parseInt(CKC_KEYTYPE_ECC_PUBLICKEYID);
        }
        else if (keyType.equalsIgnoreCase("ECDES_Private")) {
            return Integer.parseInt(CKC_KEYTYPE_ECC_PRIVATEKEY);
        }
        else if (keyType.equalsIgnoreCase("ECDES_PrivateID")) {
            return Integer.parseInt(CKC_KEYTYPE_ECC_PRIVATEKEYID);
        }
        else {
            throw new PKIException("850100", "本操作不支持此种机制类型");
        }
    }

    /**
     * JavaToJNIMechanismType
     *
     * @param mechanismType String
     * @return long
     */
    private long JavaToJNIMechanismType(String mechanismType) throws
            PKIException {
        // Maps a Java mechanism name to its native code by exact, case-sensitive comparison; all
        // names are distinct, so their order does not affect the result. The three SM2 signature
        // codes are parsed from PKIBaseConfig on every call, so a missing or non-numeric setting
        // throws an unchecked exception here. Any other name throws 850100.
        if (mechanismType.equals("RSA")) {
            return RSA;
        }
        if (mechanismType.equals("RSA/ECB/PKCS1PADDING")) {
            return RSA_PKCS;
        } //RSA公钥加密
        if (mechanismType.equals("MD2")) {
            return MD2;
        } //MD2算法
        if (mechanismType.equals("MD2withRSAEncryption")) {
            return MD2_RSA_PKCS;
        }
        if (mechanismType.equals("MD5")) {
            return MD5;
        } //MD5算法
        if (mechanismType.equals("MD5withRSAEncryption")) {
            return MD5_RSA_PKCS;
        }
        if (mechanismType.equals("SHA1")) {
            return SHA1;
        } //SHA1算法
        if (mechanismType.equals("SHA256")) {
            return SHA256;
        } //SHA256算法
        if (mechanismType.equals("SHA1withRSAEncryption")) {
            return SHA1_RSA_PKCS;
        }
        if (mechanismType.equals("SHA256withRSAEncryption")) {
            return SHA256_RSA_PKCS;
        }
        if (mechanismType.equals("DES")) {
            return DES_KEY;
        } //DES算法
        if (mechanismType.equals("DES/ECB/PKCS7Padding")) {
            return DES_ECB;
        } //DES_ALGORITHM算法模式加密
        if (mechanismType.equals("DES/CBC/PKCS7Padding")) {
            return DES_CBC;
        }
        if (mechanismType.equals("DESede")) {
            return DES3_KEY;
        } //DES-EDE3算法
        if (mechanismType.equals("DESede/ECB/PKCS7Padding")) {
            return DES3_ECB;
        }
        if (mechanismType.equals("DESede/CBC/PKCS7Padding")) {
            return DES3_CBC;
        }
        if (mechanismType.equals("RC2")) {
            return RC2_KEY;
        } //RC2算法
        if (mechanismType.equals("RC2/ECB/PKCS7Padding")) {
            return RC2_ECB;
        } //RC2算法模式加密
        if (mechanismType.equals("RC2/CBC/PKCS7Padding")) {
            return RC2_CBC;
        }
        if (mechanismType.equals("RC4_KEY")) {
            return RC4_KEY;
        } //RC4算法

        if (mechanismType.equals("RC4")) {
            return RC4;
        } //RC4算法
        if (mechanismType.equals("SSF33")) {
            return SSF33_KEY_GEN;
        } //SSF33
        if (mechanismType.equals("SSF33_ECB")) {
            return CKM_SSF33_ECB;
        }
        if (mechanismType.equals("SSF33_CBC")) {
            return CKM_SSF33_CBC;
        }
        if (mechanismType.equals("SM2")) {
            return SM2_KEY_PAIR_GEN;
        } //SM2算法
        if (mechanismType.equals("SHA1withSM2")) {
            return Long.parseLong(PKIBaseConfig.getCkmSha1Sm2());
        }
        if (mechanismType.equals("SHA256withSM2")) {
            return Long.parseLong(PKIBaseConfig.getCkmSha256Sm2());
        }
        if (mechanismType.equals("SM2_DSA")) {
            return SM2_DSA;
        }
        if (mechanismType.equals("SM3withSM2")) {
            return Long.parseLong(PKIBaseConfig.getCkmSm3Sm2());
        }
        throw new PKIException("850100", "本操作不支持此种机制类型");
    }

    /**
     * Deletes a non-exported RSA pair on the device. Only RSA is accepted. keyNum from an optional
     * GenKeyAttribute selects the pair through the same prefix-plus-number names that
     * generateKeyPair builds. Unlike most native calls, this one returns the result code directly
     * rather than Properties text.
     */
    public boolean destroyKeyPair(Mechanism mechanism) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("RSA")) {
            throw new PKIException("850101",
                    new StringBuffer(64).
                            append("产生非对称密钥对失败 ").
                            append("本操作不支持此种机制类型 ").
                            append(mType).toString());
        }
        long mechType = JavaToJNIMechanismType(mType);
        int keyNum = 0;
        if (mechanism.getParam() != null) {
            Object ob = mechanism.getParam();
            GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
            keyNum = keyAtt.getKeyNum();
        }
        int keyType = 0x00010001;
        byte[] pubKeyValue = new StringBuffer(String.valueOf(PKIBaseConfig.
                getNoExportRSAPubKeyValue())).
                append(String.valueOf(keyNum)).toString().getBytes();
        byte[] priKeyValue = new StringBuffer(String.valueOf(PKIBaseConfig.
                getNoExportRSAPriKeyValue())).
                append(String.valueOf(keyNum)).toString().getBytes();
        int rv = destroyKeyPair(mechType, keyType, pubKeyValue, priKeyValue);
        // Zero means success. Any other code is thrown with its table description nested under
        // 850105.
        if (rv == 0) {
            return true;
        }
        else if (errorDesc(String.valueOf(rv)) != null) {
            PKIException e = new PKIException(String.valueOf(rv), errorDesc(String.valueOf(rv)));
            throw new PKIException("850105", "删除的密钥对失败", e);
        }
        else {
            PKIException e = new PKIException(String.valueOf(rv));
            throw new PKIException("850105", "删除的密钥对失败", e);
        }
    }

    /**
     * 取得设备版本信息
     * @return String
     * @throws PKIException
     */
    public String Version() throws PKIException {
        // Returns the Version entry of the native response, or null when that entry is absent. No
        // Error code is checked.
        byte[] Version = getVersion();
        ByteArrayInputStream in = new ByteArrayInputStream(Version);
        Properties recvData = new Properties();
        try {
            recvData.load(in);
        } catch (Exception ex) {
            throw new PKIException("850103", "产生随机数失败", ex);
        }
        return recvData.getProperty("Version");
    }

    /**
     * 取版本号
     * @return byte[]
     */
    private native byte[] getVersion();

    /**
     * Initialize
     * @param libPath byte[]
     * @return int
     */
    private native int p11Initialize(byte[] libPath);

    /**
     * generateKey
     *
     * @param mechType long
     * @param keyLength int
     * @return byte[]
     */
    private native byte[] generateKey(long mechType, int keyLength);

    /**
     * generateKeyPair
     *
     * @param mechType long
     * @param keyLength int
     * @param isExport boolean
     * @param isNotExportGenKey boolean
     * @param keyType int
     * @param pubKeyValue byte[]
     * @param priKeyValue byte[]
     * @return byte[]
     */
    private native byte[] generateKeyPair(long mechType, int keyLength,
                                          boolean isExport,
                                          boolean isNotExportGenKey,
                                          int keyType, byte[] pubKeyValue,
                                          byte[] priKeyValue);

    /**
     * destroyKeyPair
     *
     * @param mechType long
     * @param keyType int
     * @param pubKeyValue byte[]
     * @param priKeyValue byte[]
     * @return int
     */
    private native int destroyKeyPair(long mechType, int keyType,
                                      byte[] pubKeyValue, byte[] priKeyValue);

    /**
     * sign
     *
     * @param mechType long
     * @param keyType int
     * @param key byte[]
     * @param sourceData byte[]
     * @param keyParam byte[]
     * @return byte[]
     */
    private native byte[] sign(long mechType, int keyType,
                               byte[] key, byte[] sourceData,
                               byte[] keyParam);

    /**
     * verifySign
     *
     * @param mechType long
     * @param keyType int
     * @param key byte[]
     * @param sourceData byte[]
     * @param signData byte[]
     * @return byte[]
     */
    private native byte[] verifySign(long mechType, int keyType,
                                     byte[] key,
                                     byte[] sourceData, byte[] signData);

    /**
     * encrypt
     *
     * @param mechType long
     * @param keyType int
     * @param key byte[]
     * @param sourceData byte[]
     * @return byte[]
     */
    private native byte[] encrypt(long mechType, int keyType,
                                  byte[] key,
                                  byte[] sourceData);

    /**
     * master key encrypt
     *
     * @param masterKeyEnc long
     * @param masterKeyType int
     * @param masterKeyValue byte[]
     * @param sourceData byte[]
     * @return byte[]
     */
    private native byte[] masterEncrypt(long masterKeyEnc,
                                        int masterKeyType,
                                        byte[] masterKeyValue,
                                        byte[] sourceData);

    /**
     * master key Decrypt
     *
     * @param masterKeyEnc long
     * @param masterKeyType int
     * @param masterKeyValue byte[]
     * @param sourceData byte[]
     * @return byte[]
     */
    private native byte[] masterDecrypt(long masterKeyEnc,
                                        int masterKeyType,
                                        byte[] masterKeyValue, byte[] sourceData);

    /**
     * decrypt
     *
     * @param mechType long
     * @param keyType int
     * @param key byte[]
     * @param encryptedData byte[]
     * @return byte[]
     */
    private native byte[] decrypt(long mechType, int keyType,
                                  byte[] key,
                                  byte[] encryptedData);

    /**
     * importCert
     *
     * @param dn byte[]
     * @param certData byte[]
     * @param keyId byte[]
     * @return byte[]
     */
    private native byte[] importCert(byte[] dn, byte[] certData,
                                     byte[] keyId);

    /**
     * getCert
     *
     * @param keyId byte[]
     * @return byte[]
     */
    private native byte[] getCert(byte[] keyId);

    /**
     * destroyCert
     *
     * @param dn byte[]
     * @param keyId byte[]
     * @return byte[]
     */
    private native byte[] destroyCert(byte[] dn, byte[] keyId);

    /**
     * destroyCerts
     *
     * @param keyId byte[]
     * @return byte[]
     */
    private native byte[] destroyCerts(byte[] keyId);

    /**
     * p11Finalize
     *
     * @return int
     */
    private native int p11Finalize();

    /**
     * digest
     *
     * @param mechType long
     * @param sourceData byte[]
     * @return byte[]
     */
    private native byte[] digest(long mechType, byte[] sourceData);

    /**
     * generateRandom
     *
     * @param length int
     * @return byte[]
     */
    private native byte[] generateRandom(int length);

    //-------------------- main (for test) --------------------
    public static void main(String[] args) {
        // Builds the instance without initHardProvider, prints the device version, then fetches
        // the certificate stored under a fixed key ID and parses it as X.509. Any failure is
        // printed rather than rethrown.
        JHARDLib instance = null;
        try {
            instance = JHARDLib.getInstance();
            System.out.println("HardLib " + instance.Version() + "\r\n" +
                    "CFCA-PKITool2_0_0_9-lastmodification_200510121606");
            byte[] pubcert = instance.getCertObject("DA_SJY_RSA_1".getBytes());
            X509Cert pubCert = new X509Cert(pubcert);
            pubCert.getSubject();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The digest, sign, verifySign, encrypt and decrypt stream variants each throw PKIException
     * with the same outer code as their byte-array forms. The stream mac throws 850103.
     */
    public byte[] digest(Mechanism mechanism, InputStream sourceData,
                         int bufferSize) throws PKIException {

        throw new PKIException("850102", "文摘操作失败 digest() JHardLib didn't" +
                               " support Stream-Operation yet. ");
    }

    public byte[] mac(Mechanism mechanism, JKey key,
                      InputStream sourceData) throws PKIException {

        throw new PKIException("850103", "MAC操作失败 mac() JHardLib didn't " +
                               "support Stream-Operation yet. ");
    }

    public boolean verifyMac(Mechanism mechanism, JKey key,
                             InputStream sourceData,
                             byte[] macData) throws PKIException {

        throw new PKIException("850104", "验证MAC操作失败 verifyMac() JHardLib" +
                               " didn't support Stream-Operation yet. ");
    }

    public byte[] sign(Mechanism mechanism, JKey prvKey,
                       InputStream sourceData) throws PKIException {

        throw new PKIException("850105", "签名操作失败 sign() JHardLib " +
                               "didn't support Stream-Operation yet. ");
    }

    public boolean verifySign(Mechanism mechanism, JKey pubKey,
                              InputStream sourceData,
                              byte[] signData) throws PKIException {

        throw new PKIException("850106", "验证签名操作失败 verifySign() JHardLib " +
                               "didn't support Stream-Operation yet. ");
    }

    public void encrypt(Mechanism mechanism, JKey enKey,
                        String sourceData, String encFile, int bufferSize) throws
            PKIException {

        throw new PKIException("850100", "加密操作失败 encrypt() JHardLib didn't" +
                               " support Stream-Operation yet. ");
    }

    public void decrypt(Mechanism mechanism, JKey deKey,
                        String encryptedData, String srcFile, int bufferSize) throws PKIException {
        throw new PKIException("850101", "解密操作失败 decrypt() JHardLib didn't" +
                               " support Stream-Operation yet. ");
    }

    /**
     * This and the key-translation methods below throw UnsupportedOperationException
     * unconditionally.
     */
    public JKey getKeyInfo(JKey key) throws PKIException {
        throw new java.lang.UnsupportedOperationException(
                "Method getKeyInfo() not yet implemented in JHARDLib.");
    }

    public byte[] keyDiv(Mechanism mechanism, JKey workKey,
                         JKey transKey, byte[] sourceData) throws PKIException {

        throw new java.lang.UnsupportedOperationException(
                "Method keyDiv() not yet implemented in JHARDLib.");
    }

    public byte[] transKeyToLMKEnc(Mechanism mechanism, JKey transKey,
                                   byte[] encryptedData) throws PKIException {

        throw new java.lang.UnsupportedOperationException(
                "Method transKeyToLMKEnc() not yet implemented in JHARDLib.");
    }

    public byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey transKey,
                                   byte[] encryptedData) throws PKIException {

        throw new java.lang.UnsupportedOperationException(
                "Method lmkTotransKeyEnc() not yet implemented in JHARDLib.");
    }

    /**
     * keyE is ignored; the pair is generated exactly as by the two-argument form.
     */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength, int keyE) throws PKIException {
        return generateKeyPair(mechanism, keyLength);
    }

    public MainKey getMainKeyInfo(JKey key) throws PKIException {
        throw new java.lang.UnsupportedOperationException(
                "Method getMainKeyInfo() not yet implemented in JHARDLib.");
    }

    public TransKey getTransKeyInfo(JKey key) throws PKIException {
        throw new java.lang.UnsupportedOperationException(
                "Method getTransKeyInfo() not yet implemented in JHARDLib.");
    }

}
