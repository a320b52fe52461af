/*
 * Bridges the library's Session interface to a native hardware crypto library through JNI, with
 * one shared instance per class loader. Callers first run initHardProvider, which loads the JNI
 * library and asks the native side to initialize the PKCS#11 library named in configuration;
 * finalizeHardProvider undoes this. Each device operation checks the mechanism string, maps
 * mechanism and key type names to numeric codes, and calls a native method. The native method
 * returns bytes in java.util.Properties text, with an "Error" entry holding a numeric status and a
 * data entry in hex. Non-zero statuses are turned into messages from the hardException table and
 * wrapped in a PKIException. Digests and RSA decryption with a key ID of -1 run in Java; many
 * other Session methods throw as soon as they are called.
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
import java.security.MessageDigest;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * 本类完成的功能如下：<br>
 * 调用底层动态库
 * {@link com.lorvatix.util.pki.cipher.lib.PBOCHardLib} 完成加解密操作。
 *
 */

public class PBOCHardLib implements com.lorvatix.util.pki.cipher.Session {
	/**
     * 硬件错误码。
     * 操作成功。
     */
    private static final String CFCA_CKR_OK =  "0";
    /**
     * 操作系统内存分配错误。
     */
    private static final String CFCA_CKR_HOST_MEMORY =  "2";
    /**
     * 插槽id错误。
     */
    private static final String CFCA_CKR_SLOT_ID_INVALID =  "3";
    /**
     * 一般的错误，没有指定的错误码。
     */
    private static final String CFCA_CKR_GENERAL_ERROR =  "5";
    /**
     * 函数错误，没有指定的错误码。
     */
    private static final String CFCA_CKR_FUNCTION_FAILED =  "6";
    /**
     * 参数错误。
     */
    private static final String CFCA_CKR_ARGUMENTS_BAD =  "7";
    /**
     * 没有事件。
     */
    private static final String CFCA_CKR_NO_EVENT =  "8";
    /**
     * 需要创建线程。
     */
    private static final String CFCA_CKR_NEED_TO_CREATE_THREADS =  "9";
    /**
     * 库不能锁定。
     */
    private static final String CFCA_CKR_CANT_LOCK =  "10";

    /**
     * 试图修改一个只读的属性。
     */
    private static final String CFCA_CKR_ATTRIBUTE_READ_ONLY =  "16";
    /**
     * 试图修改一个敏感属性。
     */
    private static final String CFCA_CKR_ATTRIBUTE_SENSITIVE =  "17";
    /**
     * 属性类型无效。
     */
    private static final String CFCA_CKR_ATTRIBUTE_TYPE_INVALID =  "18";
    /**
     * 属性值无效。
     */
    private static final String CFCA_CKR_ATTRIBUTE_VALUE_INVALID =  "19";
    /**
     * 无效的数据。
     */
    private static final String CFCA_CKR_DATA_INVALID =  "32";
    /**
     * 非法数据长度。
     */
    private static final String CFCA_CKR_DATA_LEN_RANGE =  "33";
    /**
     * 设备错误已经发生。
     */
    private static final String CFCA_CKR_DEVICE_ERROR =  "48";
    /**
     * 设备内存错误。
     */
    private static final String CFCA_CKR_DEVICE_MEMORY =  "49";
    /**
     * 设备被删除。
     */
    private static final String CFCA_CKR_DEVICE_REMOVED =  "50";

    /**
     * 加密数据无效。
     */
    private static final String CFCA_CKR_ENCRYPTED_DATA_INVALID =  "64";
    /**
     * 加密数据长度错误。
     */
    private static final String CFCA_CKR_ENCRYPTED_DATA_LEN_RANGE =  "65";

    /**
     * 函数取消。
     */
    private static final String CFCA_CKR_FUNCTION_CANCELED =  "80";
    /**
     * 接口不能被并行。
     */
    private static final String CFCA_CKR_FUNCTION_NOT_PARALLEL =  "81";
    /**
     * 接口不支持。
     */
    private static final String CFCA_CKR_FUNCTION_NOT_SUPPORTED =  "84";
    /**
     * 密钥句柄无效。
     */
    private static final String CFCA_CKR_KEY_HANDLE_INVALID =  "96";
    /**
     * 密钥的长度错误。
     */
    private static final String CFCA_CKR_KEY_SIZE_RANGE =  "98";
    /**
     * 密钥类型矛盾。
     */
    private static final String CFCA_CKR_KEY_TYPE_INCONSISTENT =  "99";
    /**
     * 不需要附加的密钥。
     */
    private static final String CFCA_CKR_KEY_NOT_NEEDED =  "100";
    /**
     * 密钥已更改。
     */
    private static final String CFCA_CKR_KEY_CHANGED =  "101";
    /**
     * 需要附加密钥。
     */
    private static final String CFCA_CKR_KEY_NEEDED =  "102";
    /**
     * 密钥不能被解析。
     */
    private static final String CFCA_CKR_KEY_INDIGESTIBLE =  "103";
    /**
     * 接口不允许。
     */
    private static final String CFCA_CKR_KEY_FUNCTION_NOT_PERMITTED =  " 104";
    /**
     * 密钥不能打包。
     */
    private static final String CFCA_CKR_KEY_NOT_WRAPPABLE =  "105";
    /**
     * 指定的私有或保密密钥不能被打包。
     */
    private static final String CFCA_CKR_KEY_UNEXTRACTABLE =  "106";
    /**
     * 无效的机制。
     */
    private static final String CFCA_CKR_MECHANISM_INVALID =  "112";
    /**
     * 无效的机制参数。
     */
    private static final String CFCA_CKR_MECHANISM_PARAM_INVALID =  "113";
    /**
     * 非法的对象句柄。
     */
    private static final String CFCA_CKR_OBJECT_HANDLE_INVALID =  "130";
    /**
     * 操作已激活。
     */
    private static final String CFCA_CKR_OPERATION_ACTIVE =  "144";
    /**
     * 操作没有初始化。
     */
    private static final String CFCA_CKR_OPERATION_NOT_INITIALIZED =  "145";
    /**
     * 错误的PIN码。
     */
    private static final String CFCA_CKR_PIN_INCORRECT =  "160";
    /**
     * 无效的PIN。
     */
    private static final String CFCA_CKR_PIN_INVALID =  "161";
    /**
     * 无效的PIN的长度。
     */
    private static final String CFCA_CKR_PIN_LEN_RANGE =  "162";
    /**
     * PIN码已经过期。
     */
    private static final String CFCA_CKR_PIN_EXPIRED =  "163";
    /**
     * PIN码被锁定。
     */
    private static final String CFCA_CKR_PIN_LOCKED =  "164";
    /**
     * 会话已经关闭。
     */
    private static final String CFCA_CKR_SESSION_CLOSED =  "176";
    /**
     * 会话超出总数。
     */
    private static final String CFCA_CKR_SESSION_COUNT =  "177";
    /**
     * 无效的会话句柄。
     */
    private static final String CFCA_CKR_SESSION_HANDLE_INVALID =  "179";
    /**
     * 不支持并行。
     */
    private static final String CFCA_CKR_SESSION_PARALLEL_NOT_SUPPORTED =  "180";
    /**
     * 会话只读。
     */
    private static final String CFCA_CKR_SESSION_READ_ONLY =  "181";
    /**
     * 会话已经存在。
     */
    private static final String CFCA_CKR_SESSION_EXISTS =  "182";
    /**
     * 会话已经只读。
     */
    private static final String CFCA_CKR_SESSION_READ_ONLY_EXISTS =  "183";
    /**
     * 会话已经支持读写。
     */
    private static final String CFCA_CKR_SESSION_READ_WRITE_SO_EXISTS =  "184";
    /**
     * 签名无效。
     */
    private static final String CFCA_CKR_SIGNATURE_INVALID =  "192";
    /**
     * 签名长度无效。
     */
    private static final String CFCA_CKR_SIGNATURE_LEN_RANGE =  "193";
    /**
     * 模板未完成。
     */
    private static final String CFCA_CKR_TEMPLATE_INCOMPLETE =  "208";
    /**
     * 模板不一致。
     */
    private static final String CFCA_CKR_TEMPLATE_INCONSISTENT =  "209";
    /**
     * TOKEN不存在。
     */
    private static final String CFCA_CKR_TOKEN_NOT_PRESENT =  "224";
    /**
     * TOKEN未识别。
     */
    private static final String CFCA_CKR_TOKEN_NOT_RECOGNIZED =  "225";
    /**
     * TOKEN写保护。
     */
    private static final String CFCA_CKR_TOKEN_WRITE_PROTECTED =  "226";
    /**
     * 无效的解包密钥句柄。
     */
    private static final String CFCA_CKR_UNWRAPPING_KEY_HANDLE_INVALID =  "240";
    /**
     * 接驳阿密钥尺寸过大。
     */
    private static final String CFCA_CKR_UNWRAPPING_KEY_SIZE_RANGE =  "241";
    /**
     * 解包密钥类型不一致。
     */
    private static final String CFCA_CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT =  "242";
    /**
     * 用户已登陆。
     */
    private static final String CFCA_CKR_USER_ALREADY_LOGGED_IN =  "256";
    /**
     * 用户未登陆。
     */
    private static final String CFCA_CKR_USER_NOT_LOGGED_IN =  "257";
    /**
     * 用户PIN码未初始化。
     */
    private static final String CFCA_CKR_USER_PIN_NOT_INITIALIZED =  "258";
    /**
     * 用户类型非法。
     */
    private static final String CFCA_CKR_USER_TYPE_INVALID =  "259";
    /**
     * 另外用户已登陆。
     */
    private static final String CFCA_CKR_USER_ANOTHER_ALREADY_LOGGED_IN =  " 260";
    /**
     * 用户类型太多。
     */
    private static final String CFCA_CKR_USER_TOO_MANY_TYPES =  "261";
    /**
     * 打包密钥无效。
     */
    private static final String CFCA_CKR_WRAPPED_KEY_INVALID =  "272";
    /**
     * 打包密钥过长。
     */
    private static final String CFCA_CKR_WRAPPED_KEY_LEN_RANGE =  "274";
    /**
     * 打包密钥的句柄无效。
     */
    private static final String CFCA_CKR_WRAPPING_KEY_HANDLE_INVALID =  "275";
    /**
     * 打包密钥尺寸过大。
     */
    private static final String CFCA_CKR_WRAPPING_KEY_SIZE_RANGE =  "276";
    /**
     * 打包密钥类型不一致。
     */
    private static final String CFCA_CKR_WRAPPING_KEY_TYPE_INCONSISTENT =  "277";
    /**
     * 不支持随机种子。
     */
    private static final String CFCA_CKR_RANDOM_SEED_NOT_SUPPORTED =  "288";
    /**
     * 没有随机数字产生器。
     */
    private static final String CFCA_CKR_RANDOM_NO_RNG =  "289";
    /**
     * DOMAIN参数无效。
     */
    private static final String CFCA_CKR_DOMAIN_PARAMS_INVALID =  "304";
    /**
     * 分配的空间小。
     */
    private static final String CFCA_CKR_BUFFER_TOO_SMALL =  "336";
    /**
     * 保存的状态无效。
     */
    private static final String CFCA_CKR_SAVED_STATE_INVALID =  "352";
    /**
     * 信息敏感。
     */
    private static final String CFCA_CKR_INFORMATION_SENSITIVE =  "368";
    /**
     * 状态不能保存。
     */
    private static final String CFCA_CKR_STATE_UNSAVEABLE =  "384";
    /**
     * 加密库未初始化。
     */
    private static final String CFCA_CKR_CRYPTOKI_NOT_INITIALIZED =  "400";
    /**
     * 加密库已经初始化。
     */
    private static final String CFCA_CKR_CRYPTOKI_ALREADY_INITIALIZED =  "401";
    /**
     * 互斥体坏。
     */
    private static final String CFCA_CKR_MUTEX_BAD =  "416";
    /**
     * 互斥体未锁定。
     */
    private static final String CFCA_CKR_MUTEX_NOT_LOCKED =  "417";

    /**
     * 解析加密机返回数据失败。
     */
    private static final String CFCA_PARSE_FAIL =  "4096";
    /**
     * 内存不足。
     */
    private static final String CFCA_CKR_OUTOFMEMORY =  "4097";

    /**
     * 传入内存参数不为空。
     */
    private static final String CFCA_CKR_MEMORYNOTNULL =  "4098";

    /**
     * 当前版本没有支持。
     */
    private static final String CFCA_CKR_NOTSUPPORT =  "4099";

    /**
     * 加载PKCS#11库失败。
     */
    private static final String CFCA_LOADLIBRARY_FAIL =  "4353";
    /**
     * 获取动态库函数列表失败。
     */
    private static final String CFCA_GEFUNCTIONLIST_FAIL =  "4354";
    /**
     * 句柄参数为空。
     */
    private static final String CFCA_HANDLE_NULL =  "4609";
    /**
     * PKCS#11函数列表指针为空。
     */
    private static final String CFCA_FUNCTIONLISTPTR_NULL =  "4610";

    /**
     * 加密后长度为零。
     */
    private static final String CFCA_ENCRYPTLENGTH_NULL =  "4611";

    /**
     * 解密后长度为零。
     */
    private static final String CFCA_DECRYPTLENGTH_NULL =  "4612";

    /**
     * 获取到的自定义私钥信息错误。
     */
    private static final String CFCA_CUSTOM_PRIVATEKEY_ERR =  "4865";

    /**
     * 获取到的自定义公钥信息错误。
     */
    private static final String CFCA_CUSTOM_PUBLICKEY_ERR =  "4866";

    /**
     * 获取到的自定义数据长度非法。
     */
    private static final String CFCA_CUSTOM_LENGTH_INVALID = "5121";

    /**
     * 密钥类型不支持。
     */
    private static final String CFCA_KEYTYPE_INVALID = "5122";

    /**
     * 密钥长度不支持。
     */
    private static final String CFCA_KEYLENGTHE_INVALID = "5123";

    /**
     * 算法不支持。
     */
    private static final String CFCA_MECHANISM_INVALID =  "5124";

    /**
     * 没有找到不可导出密钥对中的公钥。
     */
    private static final String CFCA_GETUNEXPORTPUBLICKEY_FAIL =  "5377";

    /**
     * 没有找到不可导出密钥对中的私钥。
     */
    private static final String CFCA_GETUNEXPORTPRIVATEKEY_FAIL =  "5378";

    /**
     * 获取主密钥信息失败。
     */
    private static final String CFCA_GETMASTERKEY_FAIL =  "5379";

    /**
     * 获取密钥长度失败。
     */
    private static final String CFCA_GETKEYLENGTH_FAIL = "5380";

    /**
     * 获取密钥信息失败。
     */
    private static final String CFCA_GETKEY_FAIL = "5381";

    /**
     * 获取公钥信息失败。
     */
    private static final String CFCA_GETPUBLICKEY_FAIL = "5382";

    /**
     * 获取私钥信息失败。
     */
    private static final String CFCA_GETPRIVATEKEY_FAIL = "5383";

    /**
     * 获取证书对象信息失败。
     */
    private static final String CFCA_GETCERT_FAIL = "5384";

    /**
     * 建立私钥对象失败。
     */
    private static final String CFCA_CREATEPRIVATEKEY_FAIL = "5385";

    /**
     * 加密操作初始化失败。
     */
    private static final String CFCA_ENCRYPTINIT_FAIL =  "5386";

    /**
     * 加密操作失败。
     */
    private static final String CFCA_ENCRYPTUPDATE_FAIL =   "5403";
    /**
     * 加密操作结束失败。
     */
    private static final String CFCA_ENCRYPTFINAL_FAIL  =   "5404";
    /**
     * 解密操作初始化失败。
     */
    private static final String CFCA_DECRYPTINIT_FAIL =  "5405";
    /**
     * 解密操作失败。
     */
    private static final String CFCA_DECRYPTUPDATE_FAIL =  "5406";
    /**
     * 解密操作结束失败。
     */
    private static final String CFCA_DECRYPTFINAL_FAIL  =   "5407";
    /**
     * 查询密钥信息失败。
     */
    private static final String CFCA_QUERYKEY_FAIL =   "5501";
    /**
     * 密钥分散失败。
     */
    private static final String CFCA_KEYDIV_FAIL =   "5502";

    /**
     * 对称主密钥分散因子长度错误。
     */
    private static final String CFCA_DIVFACTOR_ERR =   "5503";

    /**
     * 产生传输密钥失败。
     */
    private static final String CFCA_GENTRANSFERKEY_FAIL =   "5504";
    /**
     * 产生对称主密钥失败。
     */
    private static final String CFCA_GENWORKKEY_FAIL =   "5505";
    /**
     * 找不到该索引对称的密钥。
     */
    private static final String CFCA_INDEXNOTEXIST_FAIL =  "5506";
    /**
     * 导入对称密钥失败。
     */
    private static final String CFCA_IMPORTKEY_FAIL =  "5507";
    /**
     * 导出对称密钥失败。
     */
    private static final String CFCA_EXPORTKEY_FAIL =  "5508";
	
    /**
     * 密钥索引越界。
     */
    private static final String CFCA_KEYID_LIMITED =  "-5601";

    /**
     * 该密钥索引内无密钥。
     */
    private static final String CFCA_KEYID_NONE =  "-5602";

    /**
     * 该密钥索引内已存在密钥。
     */
    private static final String CFCA_KEYID_EXIST =  "-5603";

    /**
     * 密钥分散级数超限。
     */
    private static final String CFCA_KEY_DSPLIMIT =  "-5610";

    /**
     * DER编码操作失败。
     */
    private static final String CFCA_DERCODE_FAIL =  "-5620";

    /**
     * RSA密钥标签非法。
     */
    private static final String CFCA_RSAKEY_LABELINVALID =  "-5630";

    /**
     * 加密机密钥类型：可导出RSA公钥。
     */
    private static final String CKC_KEYTYPE_RSA_PUBLICKEY = "1";
    /**
     * 加密机密钥类型：可导出RSA私钥。
     */
    private static final String CKC_KEYTYPE_RSA_PRIVATEKEY = "2";
    /**
     * 加密机密钥类型：RSA公钥索引。
     */
    private static final String CKC_KEYTYPE_RSA_PUBLICKEYID = "16";
    /**
     * 加密机密钥类型：RSA私钥索引。
     */
    private static final String CKC_KEYTYPE_RSA_PRIVATEKEYID = "32";
    /**
     * 加密机密钥类型：不可导出RSA密钥索引。
     */
    private static final String CKC_KEYTYPE_RSA_ID = "152";
    /**
     * 加密机密钥类型：主密钥索引。
     */
    private static final String CKC_KEYTYPE_MASTERKEYID = "153";
    /**
     * 加密机密钥类型：传输密钥索引。
     */
    private static final String CKC_KEYTYPE_TRANSFERKEYID = "154";
    /**
     * 加密机密钥类型：传输加密密钥索引。
     */
    private static final String CKC_KEYTYPE_TRANSFERKEYID_ENC = "155";
    /**
     * 加密机密钥类型：传输MAC密钥索引。
     */
    private static final String CKC_KEYTYPE_TRANSFERKEYID_MAC = "156";
    /**
     * 加密机密钥类型：工作主密钥索引。
     */
    private static final String CKC_KEYTYPE_WORKKEYID = "157";
    /**
     * 加密机密钥类型：工作主密钥AC索引。
     */
    private static final String CKC_KEYTYPE_WORKKEYID_AC = "158";
    /**
     * 加密机密钥类型：工作主密钥加密索引。
     */
    private static final String CKC_KEYTYPE_WORKKEYID_ENC = "159";
    /**
     * 加密机密钥类型：工作主密钥MAC索引。
     */
    private static final String CKC_KEYTYPE_WORKKEYID_MAC = "160";
    /**
     * 加密机密钥类型：工作主密钥KMU索引。
     */
    private static final String CKC_KEYTYPE_WORKKEYID_KMU = "161";

    /**
     * 硬件P11错误码列表。
     */
    private static final String[][] hardException =
            {
                    {CFCA_CKR_OK, "成功"},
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

                    {CFCA_CKR_TOKEN_NOT_PRESENT, "TOKEN不存在"},
                    {CFCA_CKR_TOKEN_NOT_RECOGNIZED, "TOKEN未识别"},
                    {CFCA_CKR_TOKEN_WRITE_PROTECTED, "TOKEN写保护"},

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
                    {CFCA_ENCRYPTINIT_FAIL,"加密操作初始化失败"},
                    {CFCA_ENCRYPTUPDATE_FAIL,"加密操作失败"},
                    {CFCA_ENCRYPTFINAL_FAIL,"加密操作结束失败"},
                    {CFCA_DECRYPTINIT_FAIL,"解密操作初始化失败"},
                    {CFCA_DECRYPTUPDATE_FAIL,"解密操作失败"},
                    {CFCA_DECRYPTFINAL_FAIL,"解密操作结束失败"},
                    {CFCA_QUERYKEY_FAIL,"查询密钥信息失败"},
                    {CFCA_KEYDIV_FAIL,"密钥分散失败"},
                    {CFCA_DIVFACTOR_ERR,"对称主密钥分散因子长度错误"},
                    {CFCA_GENTRANSFERKEY_FAIL,"产生传输密钥失败"},
                    {CFCA_GENWORKKEY_FAIL,"产生对称主密钥失败"},
                    {CFCA_INDEXNOTEXIST_FAIL,"找不到该索引对称的密钥"},                    
                    {CFCA_IMPORTKEY_FAIL,"导入对称密钥失败"},
                    {CFCA_EXPORTKEY_FAIL,"导出对称密钥失败"},
                    {CFCA_KEYID_LIMITED, "密钥索引越界"},
                    {CFCA_KEYID_NONE, "该密钥索引内无密钥"},
                    {CFCA_KEYID_EXIST, "该密钥索引内已存在密钥"},
                    {CFCA_KEY_DSPLIMIT,"密钥分散级数超限"},
                    {CFCA_DERCODE_FAIL, "DER编码操作失败"},
                    {CFCA_RSAKEY_LABELINVALID, "RSA密钥标签非法"},

            };

    /**
     * 标识非对称加密机制。
     */
    private static final long    RSA                     = 0L;
    /**
     * encrypt and decrypt compare the mapped mechanism against this value to route
     * RSA/ECB/PKCS1PADDING to the asymmetric native calls. Every other accepted mechanism takes
     * the symmetric path, or is rejected by key type.
     */
    private static final long    RSA_PKCS                = 1L;

    /**
     * 标识签名机制，基于CKM_MD2_RSA_PKCS算法。
     */
    private static final long    MD2_RSA_PKCS            = 4L;

    /**
     * 标识签名机制，基于CKM_MD5_RSA_PKCS算法。
     */
    private static final long    MD5_RSA_PKCS            = 5L;

    /**
     * 标识签名机制，基于CKM_SHA1_RSA_PKCS算法。
     */
    private static final long    SHA1_RSA_PKCS           = 6L;

    /**
     * 标识国密SM2机制。
     */
    private static final long    ECC                     = 7L;

    /**
     * 标识DES对称密钥算法。
     */
    private static final long    DES_KEY                 = 288L;

    /**
     * 标识DES带ECB模式加密机制。
     */
    private static final long    DES_ECB                 = 289L;

    /**
     * 标识DES带CBC模式加密机制。
     */
    private static final long    DES_CBC                 = 290L;

    /**
     * 标识消息摘要算法，基于CKM_MD2算法。
     */
    private static final long    MD2                     = 512L;

    /**
     * 标识消息摘要算法，基于CKM_MD5算法。
     */
    private static final long    MD5                     = 528L;

    /**
     * 标识消息摘要算法，基于CKM_SHA1算法。
     */
    private static final long    SHA1                    = 544L;


    /**
     * 标识RC2密钥算法。
     */
    private static final long    RC2_KEY                 = 256L;

    /**
     * 标识RC2带ECB模式加密机制。
     */
    private static final long    RC2_ECB                 = 257L;

    /**
     * 标识RC2带CBC模式加密机制。
     */
    private static final long    RC2_CBC                 = 258L;

    /**
     * 标识RC4密钥算法。
     */
    private static final long    RC4_KEY                 = 272L;

    /**
     * 标识对称RC4加密机制。
     */
    private static final long    RC4                     = 273L;

    /**
     * 标识对称3DES密钥算法。
     */
    private static final long    DES3_KEY                = 305L;

    /**
     * 标识对称3DES带ECB模式加密机制。
     */
    private static final long    DES3_ECB                = 306L;

    /**
     * 标识对称3DES带CBC模式加密机制。
     */
    private static final long    DES3_CBC                = 307L;

    /**
     * 标识对称SSF33密钥算法。
     */
    private static final long    SSF33_KEY_GEN           = 2147483696L;

    /**
     * 标识对称SSF33带ECB模式加密机制。
     */
    private static final long CKM_SSF33_ECB = 2147483697L;

    /**
     * 标识对称SSF33带CBC模式加密机制。
     */
    private static final long CKM_SSF33_CBC = 2147483698L;

    /**
     * 单例实例。
     */
    private static PBOCHardLib Instance = null;

    /**
     * 标识PBOC硬件的提供者名称。
     */
    public static final String   PROVIDER      = "PBOCHardLib";

    //本类布尔变量，默认为未初始化
    private static boolean isInit = false;

    //构造实例
    private PBOCHardLib() throws PKIException {
        //加载本地包
        System.loadLibrary(PKIBaseConfig.getJniLibFile());
    }

    //初始化硬件提供者
    public static void initHardProvider() throws PKIException {
        // isInit stops a second native initialization. Once a call succeeds, later calls do
        // nothing until finalizeHardProvider clears the flag.
        if (!isInit) {
            // An instance may already exist from getInstance, which creates one without
            // initializing the native library, so it is reused instead of replaced.
            if (Instance == null) {
                // The constructor loads the JNI library named by PKIBaseConfig.getJniLibFile().
                // That load has to happen before any native method on this class can be called.
                Instance = new PBOCHardLib();
            }
            // Initialize reads the static Instance, so it must run after the instance exists. If
            // it throws, isInit stays false, and the next call retries initialization with the
            // same instance.
            Initialize();
            // The flag is set only after the native initialization returned 0, so a failed attempt
            // is never recorded as done.
            isInit = true;
        }
    }

    //注销硬件驱动
    public static void finalizeHardProvider() throws PKIException {
        // This acts only when an instance exists; calling it before any initialization, or a
        // second time, does nothing.
        if (Instance != null) {
            // If the native finalize returns non-zero, the exception leaves both isInit and
            // Instance unchanged, so the provider still counts as initialized.
            Finalize();
            isInit = false;
            // With the instance dropped, the next initHardProvider or getInstance builds a new one
            // and calls System.loadLibrary again. The JVM treats a repeat load of a library
            // already loaded by the same class loader as a no-op.
            Instance = null;
        }
    }

    //得到实例
    public static PBOCHardLib getInstance() throws PKIException {
        // The instance created here has only loaded the JNI library. The PKCS#11 library itself is
        // initialized only through initHardProvider.
        if (Instance == null) {
            Instance = new PBOCHardLib();
        }
        return Instance;
    }

    //初始化PKCS#11库
    private static void Initialize() throws PKIException {
        //得到文件路径
        byte[] libPath = new String(PKIBaseConfig.getP11File()).getBytes();
        //取得返回码
        int errnum = Instance.initializeLib(libPath);
        //判断返回码
        if (errnum != 0) {
            // The native int status becomes a string so it can be looked up in hardException. For
            // example, 3 maps to the SLOTID-invalid message, and a code missing from the table
            // gets the generic internal-error text.
            PKIException ex = new PKIException(Integer.toString(errnum),
                    PBOCHardLib.errorDesc(Integer.toString(errnum)));
            throw ex;
        }
    }


    //注销操作
    private static void Finalize() throws PKIException {
        //取得返回码
        int errnum = Instance.p11Finalize();
        //判断返回码
        if (errnum != 0) {
            // Translated the same way as in Initialize: the status string serves both as the
            // exception code and as the lookup key for errorDesc.
            PKIException ex = new PKIException(Integer.toString(errnum),
                    PBOCHardLib.errorDesc(Integer.toString(errnum)));
            throw ex;
        }
    }


    /**
     * 产生对称密钥。此操作并不支持。
     *
     * @param mechanism 机制
     * @param keyLength 密钥长度
     * @throws PKIException 对称密钥产生错误
     * @return 一个对称密钥
     */
    public JKey generateKey(Mechanism mechanism, int keyLength)
            throws PKIException {
        // Always throws with code 850100, whatever the arguments; this provider never returns a
        // generated symmetric key.
        throw new PKIException("850100","产生对称密钥操作失败 generateKey() PBOCHardLib didn't support sign yet. ");
    }

    /**
     * 产生非对称密钥对，此操作默认生成指数为3的RSA密钥。
     *
     * @param mechanism 密钥对产生机制
     * @param keyLength  密钥长度
     * @throws PKIException 密钥对产生出现错误
     * @return JKeyPair 一个非对称密钥对
     */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength)
            throws PKIException {
        // Delegates with public exponent 3. Callers that need another exponent use the
        // three-argument overload.
        return generateKeyPair(mechanism, keyLength, 3);
    }

    /**
     * 产生非对称密钥对，密钥由底层加密设备生成。
     *
     * @param mechanism 密钥对产生机制
     * @param keyLength  密钥长度
     * @param keyE       密钥指数
     * @throws PKIException 密钥对产生出现错误
     * @return JKeyPair 一个非对称密钥对
     */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength, int keyE)
            throws PKIException {
        // The mechanism type must be non-null, since its equals method is called right away.
        String mType = mechanism.getMechanismType();
        // Only the exact string RSA is accepted. The comparison is case-sensitive, so rsa fails
        // with 850101 before any native call.
        if (!mType.equals("RSA")) {
            throw new PKIException("850101", "产生非对称密钥对失败 本操作不支持此种机制类型 " + mType);
        }
        // RSA maps to the RSA constant 0, which the native generator receives as mechType.
        long mechType = JavaToJNIMechanismType(mType);
        // Defaults when the mechanism has no parameter: an exportable pair, isNotEncExp true, key
        // number 0 and isNotExportGenKey false.
        boolean isExport = true;
        boolean isNotEncExp = true;
        int keyNum = 0;
        boolean isNotExportGenKey = false;

        //获取参数
        if (mechanism.getParam() != null) {
            Object ob = mechanism.getParam();
            // A non-null parameter must be a GenKeyAttribute; any other type fails this cast with
            // ClassCastException.
            GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
            isExport = keyAtt.getIsExport();
            isNotEncExp = keyAtt.getIsNotEncExp();
            // keyNum does not reach the native call directly. It only becomes the suffix of the
            // two key labels built below.
            keyNum = keyAtt.getKeyNum();
            isNotExportGenKey = keyAtt.getIsNotExportGenKey();
        }

        // A zero length selects 1024 bits. Any other value, including a negative one, goes to the
        // native layer unchanged.
        if (keyLength == 0) {
            keyLength = 1024;
        }

        // Each label is the configured prefix with keyNum appended, encoded with the platform
        // default charset. For example, a prefix P and keyNum 3 give the bytes of P3.
        // destroyKeyPair builds its labels the same way, so both calls need the same keyNum to
        // address one pair.
        byte[] pubKeyValue = (PKIBaseConfig.getNoExportRSAPubKeyValue() + String.valueOf(keyNum)).getBytes();
        byte[] priKeyValue = (PKIBaseConfig.getNoExportRSAPriKeyValue() + String.valueOf(keyNum)).getBytes();
        //调用P11的JNI生成密钥
        byte[] keyData = generateKeyPair(mechType, keyLength, keyE, isExport, isNotExportGenKey, isNotEncExp, pubKeyValue, priKeyValue);
        // The native generator returns Properties text rather than raw key material, so the reply
        // is parsed as key=value lines.
        ByteArrayInputStream in = new ByteArrayInputStream(keyData);
        Properties recvData = new Properties();

        //解析返回的结果
        try {
            // Properties.load(InputStream) reads the bytes as ISO 8859-1. A read failure is
            // reported as the parse-failure code 4096, nested under 850101.
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850101", "产生非对称密钥对失败", e);
        }

        //赋值
        String error = recvData.getProperty("Error");
        // Modulus and PublicExponent are hex strings; together with Error they decide whether the
        // reply counts as a success.
        String modulus = recvData.getProperty("Modulus");
        String pubExponent = recvData.getProperty("PublicExponent");
        // && binds tighter than ||, so this fails when Modulus and PublicExponent are both
        // missing, or when Error is not 0. With Error 0 and only one of the two present, the check
        // passes.
        if ((modulus == null) && (pubExponent == null) || (!error.equals("0"))) {
            // The device status string becomes the inner exception code, with its table message,
            // wrapped under 850101.
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            throw new PKIException("850101", "产生非对称密钥对失败", e);
        }
        // If priKeyID is present, the private key stays inside the device and is referred to by
        // that number. If it is absent, the private components come back as hex fields.
        String priKeyID = recvData.getProperty("priKeyID");
        String privateExponent = recvData.getProperty("PrivateExponent");
        String prime1 = recvData.getProperty("Prime1");
        String prime2 = recvData.getProperty("Prime2");
        String exponent1 = recvData.getProperty("Exponent1");
        String exponent2 = recvData.getProperty("Exponent2");
        String coefficient = recvData.getProperty("Coefficient");
        // Throws 850101 with no nested cause only when all nine fields are missing from the reply.
        if ((priKeyID == null) && (modulus == null) &&
                (privateExponent == null) && (pubExponent == null) && (prime1 == null) && (prime2 == null) && (exponent1 == null) && (exponent2 == null) && (coefficient == null)) {
            throw new PKIException("850101", "产生非对称密钥对失败");
        }
        JKey publicKey = null;
        JKey privateKey = null;
        //保存密钥
        if (mType.equals("RSA")) {
            // The public key is built from the hex Modulus and PublicExponent decoded to bytes and
            // passed to Parser.customData2SoftPublicKey. For example, exponent hex 03 decodes to
            // the single byte 3.
            publicKey = new JKey("RSA_Public", Parser.customData2SoftPublicKey
                    ("RSA_Public", Hex.decode(modulus), Hex.decode(pubExponent)));
            // With no device ID, the eight hex CRT components (private exponent, both primes, both
            // prime exponents and the coefficient, plus modulus and public exponent) are decoded
            // and passed to Parser.customData2SoftPrivateKey.
            if (priKeyID == null) {
                privateKey = new JKey("RSA_Private", Parser.customData2SoftPrivateKey
                        ("RSA_Private", Hex.decode(modulus), Hex.decode(privateExponent),
                                Hex.decode(pubExponent), Hex.decode(prime1), Hex.decode(prime2), Hex.decode(exponent1),
                                Hex.decode(exponent2), Hex.decode(coefficient)));
            } else {
                // With an ID, the JKey carries only the number parsed from priKeyID. encrypt and
                // decrypt later pass that number to the device as keyId after narrowing it to int.
                privateKey = new JKey("RSA_Private", Long.parseLong(priKeyID));
            }
        }
        // The pair always holds a public key built from the reply; the private key is either built
        // from the components or refers to the device by ID.
        return new JKeyPair(publicKey, privateKey);
    }


    /**
     * 数字签名。此操作并不支持。
     *
     * @param mechanism  数字签名的机制
     * @param prvKey     用于签名的私钥
     * @param sourceData 输入的数据
     * @throws PKIException 签名错误
     * @return 签名后的数据
     */

    public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData)
            throws PKIException {
        // Always throws with 850105; this provider does no byte-array signing.
        throw new PKIException("850105","签名操作失败 sign() PBOCHardLib didn't support sign yet. ");
    }

    /**
     * 签名验证。此操作并不支持。
     * @param mechanism  验证机制
     * @param pubKey     需要验证的公钥
     * @param sourceData 需要被验证的数据
     * @param signData   签名数据
     * @return 验证结果
     * @throws PKIException 验证出现错误
     */

    public boolean verifySign(Mechanism mechanism, JKey pubKey,
                              byte[] sourceData, byte[] signData)
            throws PKIException {
        // Always throws with 850106; this provider does no byte-array signature verification.
        throw new PKIException("850106","验证签名操作失败 verifySign() PBOCHardLib didn't support verifySign yet. ");
    }

    /**
     * 数据加密，本接口用于RSA（公私钥）和对称算法（SSF33、DES、TRDES、RC2、RC4）的加密
     *
     * @param mechanism  加密机制
     * @param enKey      用于执行数据加密的密钥
     * @param sourceData 输入的数据
     * @throws PKIException 加密操作出现错误
     * @return 加密后的结果
     */
    public byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData)
            throws PKIException {
        // The mechanism type is matched exactly and case-sensitively against the names below.
        String mType = mechanism.getMechanismType();
        // Ten mechanism names are accepted; anything else fails with 850100 before any native
        // call.
        if (!mType.equals("SSF33_ECB")
                && !mType.equals("SSF33_CBC")
                && !mType.equals("RSA/ECB/PKCS1PADDING")
                && !mType.equals("DES/CBC/PKCS7Padding")
                && !mType.equals("DES/ECB/PKCS7Padding")
                && !mType.equals("DESede/ECB/PKCS7Padding")
                && !mType.equals("DESede/CBC/PKCS7Padding")
                && !mType.equals("RC4")
                && !mType.equals("RC2/ECB/PKCS7Padding")
                && !mType.equals("RC2/CBC/PKCS7Padding")
                ) {
            throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
        }

        // Every name that passed the check above has an entry in JavaToJNIMechanismType, so this
        // mapping does not throw here.
        long mechType = JavaToJNIMechanismType(mType);

        byte[] encData = null;
        // Only RSA/ECB/PKCS1PADDING maps to RSA_PKCS. It always takes the asymmetric native call,
        // and the key type is still translated, so an unknown key type raises 850100 from
        // JavaToJNIKeyType.
        if (mechType == RSA_PKCS) {
            //非对称加密调用底层公私钥库加密
            encData = encrypt(mechType, JavaToJNIKeyType(enKey.getKeyType()), (int) enKey.getKeyID(), sourceData);
        } else if (enKey.getKeyType().equalsIgnoreCase("MASTERKEY") || enKey.getKeyType().equalsIgnoreCase("TRANSKEY")) {
            //对称加密调用（SSF33，DES，TRDES）
            encData = symmetricEncrypt(mechType, JavaToJNIKeyType(enKey.getKeyType()), (int) enKey.getKeyID(), sourceData);
        } else {
            // A symmetric mechanism with a key type other than MASTERKEY or TRANSKEY (compared
            // ignoring case) ends here, before any native call.
            throw new PKIException("8501本操作不支持此种机制类型", "本操作不支持此种机制类型");
        }

        //加密后的数据生成流
        ByteArrayInputStream in = new ByteArrayInputStream(encData);
        Properties recvData = new Properties();
        //解析返回的数据
        try {
            // A reply that cannot be read as Properties text is reported as code 4096 under
            // 850100.
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "加密操作失败", e);
        }
        //赋值错误信息
        String recvEnc = recvData.getProperty("EncData");
        // Success requires Error to equal 0 and EncData to be present; the Error entry must be in
        // the reply for this comparison.
        String error = recvData.getProperty("Error");
        //判断返回码
        if (error.equals("0") && recvEnc != null) {
            // Hex.decode turns each pair of hex digits into one byte; for example, 0A1B becomes
            // the two bytes 0x0A and 0x1B.
            byte[] enc = Hex.decode(recvEnc);
            return enc;
        } else {
            // Any non-zero status, or a 0 with no EncData, is reported with that status and its
            // table message, nested under 850100.
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            throw new PKIException("850100", "加密操作失败", e);
        }
    }


    /**
     * 数据解密，本接口用于（SSF33、DES、TRDES、RC2、RC4）和RSA（公私钥）的解密
     *
     * @param mechanism     解密机制
     * @param deKey         解密操作的密钥
     * @param encryptedData 解密数据
     * @throws PKIException 解密操作出错
     * @return 解密后的数据
     */
    public byte[] decrypt(Mechanism mechanism, JKey deKey,
                          byte[] encryptedData)
            throws PKIException {
        // The accepted names are the same ten as in encrypt, matched exactly and case-sensitively.
        String mType = mechanism.getMechanismType();
        // Anything outside the list fails with 850101 before any key lookup or native call.
        if (!mType.equals("SSF33_ECB")
                && !mType.equals("SSF33_CBC")
                && !mType.equals("RSA/ECB/PKCS1PADDING")
                && !mType.equals("DES/ECB/PKCS7Padding")
                && !mType.equals("DES/CBC/PKCS7Padding")
                && !mType.equals("DESede/ECB/PKCS7Padding")
                && !mType.equals("DESede/CBC/PKCS7Padding")
                && !mType.equals("RC4")
                && !mType.equals("RC2/ECB/PKCS7Padding")
                && !mType.equals("RC2/CBC/PKCS7Padding")) {
            throw new PKIException("850101", "解密操作失败 本操作不支持此种机制类型 " + mType);
        }
        // Every accepted name has a mapping, so this call does not throw here.
        long mechType = JavaToJNIMechanismType(mType);
        byte[] decData = null;
        // For RSA/ECB/PKCS1PADDING, the key ID decides whether the device or Java does the
        // decryption.
        if (mechType == RSA_PKCS) {
            //非对称加密调用底层公私钥库解密，无密钥索引时使用软件解密
            if (deKey.getKeyID() == -1) {
                // A key ID of -1 marks a key not held by the device. Decryption then runs in Java
                // through doCipher, with the plain RSA transformation under the BC provider.
                return doCipher(new Mechanism("RSA"), deKey, false, encryptedData);
            }
            // Device keys pass their type code and their ID narrowed to int, so IDs must fit in an
            // int.
            decData = decrypt(mechType, JavaToJNIKeyType(deKey.getKeyType()), (int) deKey.getKeyID(), encryptedData);
        } else if (deKey.getKeyType().equalsIgnoreCase("MASTERKEY") || deKey.getKeyType().equalsIgnoreCase("TRANSKEY")) {
            //对称加密调用（SSF33，DES，TRDES）
            decData = symmetricDecrypt(mechType, JavaToJNIKeyType(deKey.getKeyType()), (int) deKey.getKeyID(), encryptedData);
        } else {
            // A symmetric mechanism with a key type other than MASTERKEY or TRANSKEY fails here
            // without contacting the device.
            throw new PKIException("8501本操作不支持此种机制类型", "本操作不支持此种机制类型");
        }
        //生成流
        ByteArrayInputStream in = new ByteArrayInputStream(decData);
        Properties recvData = new Properties();
        //解析返回数据
        try {
            // Parse failures become code 4096 nested under 850101, matching the error code of the
            // rest of this method.
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850101",
                    "解密操作失败", e);
        }
        //赋值
        String recvDec = recvData.getProperty("DecData");
        // A successful reply carries the plaintext in hex under DecData, with Error equal to 0.
        String error = recvData.getProperty("Error");
        //判断返回码
        if (error.equals("0") && recvDec != null) {
            // The hex is decoded to the plaintext bytes; for example, 414243 becomes the three
            // bytes of ABC.
            byte[] dec = Hex.decode(recvDec);
            return dec;
        } else {
            // A non-zero status, or success without DecData, is reported with the device status
            // and its message under 850101.
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            throw new PKIException("850101",
                    "解密操作失败", e);
        }
    }



    /**
     * 生成证书对象。此操作并不支持。
     *
     * @param dn          证书DN
     * @param certData    证书数据
     * @param keyId       密钥标识
     * @throws PKIException 操作出现错误
     * @return true 创建成功, false 创建失败
     */
    public boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId)
            throws PKIException {
        // Throws the unchecked UnsupportedOperationException rather than PKIException, so callers
        // that catch only PKIException will not intercept it.
        throw new UnsupportedOperationException("Method "
                + "createCertObject() not yet implemented.");
    }

    /**
     * 销毁证书对象。此操作并不支持。
     *
     * @param dn      证书DN
     * @param keyId   密钥标识
     * @throws PKIException 操作出现错误
     * @return true 销毁成功, false 销毁失败
     */
    public boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException {
        // Also throws the unchecked UnsupportedOperationException on every call.
        throw new UnsupportedOperationException("Method "
                + "destroyCertObject() not yet implemented.");
    }

    /**
     * 获取证书对象。此操作并不支持。
     *
     * @param keyId   密钥标识
     * @throws PKIException 操作出现错误
     * @return 证书数据
     */
    public byte[] getCertObject(byte[] keyId) throws PKIException {
        // Also throws the unchecked UnsupportedOperationException on every call; no certificate
        // data is returned.
        throw new UnsupportedOperationException("Method "
                + "getCertObject() not yet implemented.");
    }

    /**
     * 生成摘要，本接口用于生成MD2，MD5，SHA1，SHA256摘要
     *
     * @param mechanism  摘要机制
     * @param sourceData 输入数据
     * @throws PKIException 摘要操作出现错误
     * @return 摘要后的数据
     */
    public byte[] digest(Mechanism mechanism, byte[] sourceData)
            throws PKIException {
        // Only the mechanism name matters; its parameter is ignored.
        String mType = mechanism.getMechanismType();

        // MD2, MD5, SHA1 and SHA256 are accepted as spelled here; anything else fails with 850102.
        if (!mType.equals("MD2") && !mType.equals("MD5") &&
                !mType.equals("SHA1") && !mType.equals("SHA256")
           ) {
            throw new PKIException("850102", "文摘操作失败 本操作不支持此种机制类型 " + mType);
        }
        // The hash is computed in Java with MessageDigest, not by the device. The name goes
        // straight to MessageDigest.getInstance, so whether it resolves depends on the installed
        // providers, and a lookup failure is wrapped as 850102.
        try {
            //取得hash引擎
            MessageDigest m = MessageDigest.getInstance(mType);
            //计算摘要
            m.update(sourceData);
            //构造返回值
            byte[] digest = m.digest();
            // The output length follows the algorithm: 16 bytes for MD5, 20 for SHA1 and 32 for
            // SHA256.
            return digest;
        } catch (Exception ex) {
            throw new PKIException("850102", "文摘操作失败", ex);
        }
    }

    /**
     * 产生Mac值。
     *
     * @param mechanism  Mac算法
     * @param key        Mac所用的对称密钥
     * @param sourceData 需要处理的数据
     * @throws PKIException Mac计算出错
     * @return 数据的mac值
     */
    public byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData)
            throws PKIException {
        // The mechanism is checked, then the key ID alone is sent to the device.
        String mType = mechanism.getMechanismType();
        // Eight names are accepted, the encrypt list minus the two RC2 modes; others fail with
        // 850101.
        if (!mType.equals("SSF33_ECB") && !mType.equals("SSF33_CBC")&&!mType.equals("RSA/ECB/PKCS1PADDING") && 
                !mType.equals("DES/ECB/PKCS7Padding") && !mType.equals("DES/CBC/PKCS7Padding") &&
                !mType.equals("DESede/ECB/PKCS7Padding") && !mType.equals("DESede/CBC/PKCS7Padding") &&
                !mType.equals("RC4")) {
            throw new PKIException("850101", "解密操作失败 本操作不支持此种机制类型 " + mType);
        }
        long mechType = JavaToJNIMechanismType(mType);
        byte[] macData = null;
        // Unlike encrypt, no key type is passed, only the key's ID narrowed to int, so the key's
        // type name is never checked here.
        macData = generateMac(mechType, (int) key.getKeyID(), sourceData);

        //生成mac流
        ByteArrayInputStream in = new ByteArrayInputStream(macData);
        Properties recvData = new Properties();
        //解析返回结果
        try {
            // A reply that cannot be parsed is reported as code 4096 under 850100.
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "加密操作失败", e);
        }
        //赋值
        String recvMac = recvData.getProperty("MacData");
        // A successful reply has Error 0 and the MAC in hex under MacData.
        String error = recvData.getProperty("Error");
        //判断返回码
        if (error.equals("0") && recvMac != null) {
            byte[] enc = Hex.decode(recvMac);
            return enc;
        } else {
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            // Status failures use 850103, while a parse failure above uses 850100, so callers that
            // check codes see two different codes for MAC failures.
            throw new PKIException("850103", "MAC操作失败", e);
        }
    }

    /**
     * mac验证。此操作并不支持。
     *
     * @param mechanism  Mac机制
     * @param key        Mac的密钥
     * @param sourceData 需要验证的数据
     * @param macData    mac密文
     * @throws PKIException 验证操作出现错误
     * @return true 验证成功, false 验证失败
     */
    public boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData)
            throws PKIException {
        // Throws the unchecked UnsupportedOperationException; no MAC comparison is done for byte
        // arrays.
        throw new UnsupportedOperationException("Method "
                + "verifyMac() not yet implemented.");
    }

    /**
     * 根据PBE算法得到一个PBE类型的密钥。此操作并不支持。
     *
     * @param mechanism PBE机制类型
     * @param password  PBE的密码
     * @throws PKIException 产生密钥操作出现错误
     * @return 一个PBE类型的密钥
     */

    public JKey generatePBEKey(Mechanism mechanism, char[] password)
            throws PKIException {
        // Throws the unchecked UnsupportedOperationException; no password-based key is derived.
        throw new UnsupportedOperationException("Method "
                + "generatePBEKey() not yet implemented.");
    }

    /**
     * 由底层设备产生随机数。
     *
     * @param mechanism 产生随机数所需要的机制
     * @param length     产生随机数字的长度
     * @throws PKIException 产生随机数的错误
     * @return 指定长度的随机数字
     */

    public byte[] generateRandom(Mechanism mechanism, int length)
            throws PKIException {
        // The mechanism type must be exactly Random; the requested length goes to the device
        // without being checked.
        if (!mechanism.getMechanismType().equals("Random")) {
            throw new PKIException("850103",
                    "产生随机数失败 本操作不支持此种机制类型 Random");
        }
        //调用JNI接口产生随机数
        byte[] randomData = generateRandom(length);
        //生成流
        ByteArrayInputStream in = new ByteArrayInputStream(randomData);
        Properties recvData = new Properties();

        //解析返回结果
        try {
            // Unlike the other methods here, a parse failure wraps the original exception directly
            // instead of the 4096 code.
            recvData.load(in);
        } catch (Exception ex) {
            throw new PKIException("850103", "产生随机数失败", ex);
        }

        //赋值
        String recvEnc = recvData.getProperty("RandomData");
        // A successful reply has Error 0 and the random bytes in hex under RandomData.
        String error = recvData.getProperty("Error");
        //返回成功
        if (error.equals("0") && recvEnc != null) {
            // The decoded array is returned as it came; its length is not compared with the
            // requested length.
            randomData = Hex.decode(recvEnc);
            return randomData;
        } else {
            // The failure carries only 850103, without the device status or its table message.
            throw new PKIException("850103", "产生随机数失败");
        }
    }

    /**
     * 根据密钥索引获取密钥信息。
     * @param key 密钥
     * @return 公钥，或带密钥长度的公钥
     * @throws PKIException 获取密钥信息出错
     */

    public JKey getKeyInfo(JKey key) throws PKIException {
        // The key type is translated first, so an unknown type throws 850100 before the native
        // lookup by index.
        byte[] keyData = getKeyInfoByIndex(JavaToJNIKeyType(key.getKeyType()), (int) key.getKeyID());
        //生成流
        ByteArrayInputStream in = new ByteArrayInputStream(keyData);
        Properties recvData = new Properties();
        //解析返回结果
        try {
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            // A parse failure is reported as code 4096 under 850101.
            throw new PKIException("850101", "产生非对称密钥对失败", e);
        }

        String error = recvData.getProperty("Error");
        // The names of these reply fields differ from generateKeyPair's: Pub_Modulus, Pub_Exponent
        // and Key_Length.
        String modulus = recvData.getProperty("Pub_Modulus");
        String pubExponent = recvData.getProperty("Pub_Exponent");
        String keyLength = recvData.getProperty("Key_Length");

        // With the same && over || grouping as in generateKeyPair, this fails when all three
        // fields are missing or when Error is not 0, and reports it as 850104.
        if ((modulus == null) && (pubExponent == null) && (keyLength == null) || (!error.equals("0"))) {
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            throw new PKIException("850104", "获取密钥信息失败", e);
        }
        JKey publicKey = null;

        // For NOTEXPORTEDKEY (compared ignoring case), the RSA public key is built from the hex
        // modulus and exponent of the reply.
        if (key.getKeyType().equalsIgnoreCase("NOTEXPORTEDKEY")) {
            publicKey = new JKey("RSA_Public", Parser.customData2SoftPublicKey
                    ("RSA_Public", Hex.decode(modulus), Hex.decode(pubExponent)));
        } else {
            // Any other key type returns a JKey built from Key_Length parsed as a long, for
            // example 1024, through the same (String, long) constructor that generateKeyPair uses
            // for device key IDs.
            publicKey = new JKey("RSA_Public", Long.parseLong(keyLength));
        }

        return publicKey;
    }

    /**
     *密钥分散
     * @param mechanism 机制
     * @param workKey  工作密钥
     * @param transKey  传输密钥
     * @param sourceData 需要处理的数据
     * @throws PKIException 密钥分散错误
     * @return 密钥分散后的传输密钥
     */
    public byte[] keyDiv(Mechanism mechanism, JKey workKey, JKey transKey,
    		byte[] sourceData) throws PKIException {
        // Diversification accepts a narrower set of mechanisms than encrypt.
        String mType = mechanism.getMechanismType();
        // Only the four DES and DESede ECB/CBC names are accepted; others fail with 850100.
        if (!mType.equals("DES/CBC/PKCS7Padding")
                && !mType.equals("DES/ECB/PKCS7Padding") 
                && !mType.equals("DESede/ECB/PKCS7Padding") 
                && !mType.equals("DESede/CBC/PKCS7Padding")) {
            throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
        }
        // After mapping, the native call gets the work key's ID and translated type, but only the
        // transport key's ID; the transport key's type is never translated or checked.
        long mechType = JavaToJNIMechanismType(mType);
        //调用接口，返回分散后的传输密钥（暗文）
        byte[] encData = keyDiv(mechType, (int) workKey.getKeyID(), JavaToJNIKeyType(workKey.getKeyType()),(int) transKey.getKeyID(), sourceData);
        //生成分散后的密钥流
        ByteArrayInputStream in = new ByteArrayInputStream(encData);
        Properties recvData = new Properties();

        //解析返回结果
        try {
            // A parse failure becomes code 4096 under 850100.
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "加密操作失败", e);
        }

        //赋值
        String recvEnc = recvData.getProperty("DivData");
        // A successful reply carries the hex result under DivData, with Error equal to 0.
        String error = recvData.getProperty("Error");

        //判断返回结果
        if (error.equals("0") && recvEnc != null) {
            // The decoded bytes are returned without further checks; main passes them to decrypt
            // with the same transport key.
            byte[] enc = Hex.decode(recvEnc);
            return enc;
        } else {
            // A non-zero status, or a missing DivData, is reported with the device status and its
            // message under 850100.
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            throw new PKIException("850100", "加密操作失败", e);
        }
    }
    
    /**
     *传输密钥LMK对称加密
     * @param mechanism 机制
     * @param transKey  传输密钥
     * @param encryptedData 需要处理的数据
     * @throws PKIException 密钥加密错误
     * @return 密钥加密后的传输密钥
     */
    public byte[] transKeyToLMKEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData) throws PKIException {
        // Pairs with lmkTotransKeyEnc: this one calls the native symmetricKey2LMKEnc, and the
        // other calls symmetricLMK2KeyEnc.
        String mType = mechanism.getMechanismType();
        // The same four DES and DESede names as keyDiv; anything else fails with 850100.
        if (!mType.equals("DES/CBC/PKCS7Padding")
                && !mType.equals("DES/ECB/PKCS7Padding") 
                && !mType.equals("DESede/ECB/PKCS7Padding") 
                && !mType.equals("DESede/CBC/PKCS7Padding")) {
            throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
        }
        // Only the transport key's ID, narrowed to int, and the data go to the native call; the
        // key type is not used.
        long mechType = JavaToJNIMechanismType(mType);
        //调用接口，返回LMK加密后的密钥
        byte[] encData = symmetricKey2LMKEnc(mechType, (int) transKey.getKeyID(),encryptedData);
        //生成加密后的密钥流
        ByteArrayInputStream in = new ByteArrayInputStream(encData);
        Properties recvData = new Properties();

        //解析返回结果
        try {
            // A parse failure becomes code 4096 under 850100.
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "加密操作失败", e);
        }

        //赋值
        String recvEnc = recvData.getProperty("EncData");
        // A successful reply uses the same EncData field as encrypt, with Error equal to 0.
        String error = recvData.getProperty("Error");

        //判断返回结果
        if (error.equals("0") && recvEnc != null) {
            byte[] enc = Hex.decode(recvEnc);
            return enc;
        } else {
            // A non-zero status, or a missing EncData, is reported with the device status under
            // 850100.
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            throw new PKIException("850100", "加密操作失败", e);
        }
    }
    
    /**
     *LMK传输密钥对称加密
     * @param mechanism 机制
     * @param transKey  传输密钥
     * @param encryptedData 需要处理的数据
     * @throws PKIException 密钥加密错误
     * @return 密钥加密后的传输密钥
     */
    public byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData)throws PKIException {
        // Mirrors transKeyToLMKEnc except for the native call, which is symmetricLMK2KeyEnc here.
        String mType = mechanism.getMechanismType();
        // The same four DES and DESede names are accepted; anything else fails with 850100.
        if (!mType.equals("DES/CBC/PKCS7Padding")
                && !mType.equals("DES/ECB/PKCS7Padding") 
                && !mType.equals("DESede/ECB/PKCS7Padding") 
                && !mType.equals("DESede/CBC/PKCS7Padding")) {
            throw new PKIException("850100", "加密操作失败 本操作不支持此种机制类型 " + mType);
        }
        // The mapped mechanism and the transport key ID go to the device; the key's type name is
        // ignored.
        long mechType = JavaToJNIMechanismType(mType);
        //调用接口，返回传输密钥加密后的密钥
        byte[] encData = symmetricLMK2KeyEnc(mechType, (int) transKey.getKeyID(),encryptedData);
        //生成加密后的密钥流
        ByteArrayInputStream in = new ByteArrayInputStream(encData);
        Properties recvData = new Properties();

        //解析返回结果
        try {
            // A parse failure becomes code 4096 under 850100.
            recvData.load(in);
        } catch (Exception ex) {
            PKIException e = new PKIException(CFCA_PARSE_FAIL,
                    PBOCHardLib.errorDesc(CFCA_PARSE_FAIL));
            throw new PKIException("850100", "加密操作失败", e);
        }

        //赋值
        String recvEnc = recvData.getProperty("EncData");
        // The reply format matches transKeyToLMKEnc: hex under EncData, with Error equal to 0.
        String error = recvData.getProperty("Error");

        //判断返回结果
        if (error.equals("0") && recvEnc != null) {
            byte[] enc = Hex.decode(recvEnc);
            return enc;
        } else {
            // The status string and its table message are nested under 850100.
            PKIException e = new PKIException(error,
                    PBOCHardLib.errorDesc(error));
            throw new PKIException("850100", "加密操作失败", e);
        }
    }

    /**
     * 返回错误信息处理
     *
     * @param errCode 错误码
     * @return 返回错误信息
     */
    private static String errorDesc(String errCode) {
        // Scans hardException in order and compares the first column with String.equals. Codes are
        // compared as text, so 160 returns the incorrect-PIN message, while 0160 finds no entry.
        String code = null;
        //转换错误码 0表示无错误
        for (int i = 0; i < hardException.length; i++) {
            if (hardException[i][0].equals(errCode)) {
                code = hardException[i][1];
                // Stops at the first match, so if two entries share a code, the earlier message
                // wins.
                break;
            }
        }
        //处理不可识别错误
        if (code == null) {
            // Unlisted codes, including a null errCode, get this fixed text, so the method never
            // returns null.
            code = "系统内部错误!!!";
        }
        return code;
    }

    /**
     * Java密钥转加密机keytype
     *
     * @param keyType Java密钥值
     * @throws PKIException Java密钥转加密机keytype发生错误
     * @return 硬件密钥值
     */
    private int JavaToJNIKeyType(String keyType) throws PKIException {
        // Maps the key's type name, ignoring case, to a device code stored as a string and parsed
        // to int. For example, TRANSKEY becomes 154, and notexportedkey becomes 152.
        if (keyType.equalsIgnoreCase("RSA_Public")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PUBLICKEY);

        } else if (keyType.equalsIgnoreCase("RSA_Private")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PRIVATEKEY);

        } else if (keyType.equalsIgnoreCase("RSA_PublicID")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PUBLICKEYID);

        } else if (keyType.equalsIgnoreCase("RSA_PrivateID")) {
            return Integer.parseInt(CKC_KEYTYPE_RSA_PRIVATEKEYID);

        } else if (keyType.equalsIgnoreCase("MASTERKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_MASTERKEYID);
        	
        }else if (keyType.equalsIgnoreCase("TRANSKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_TRANSFERKEYID);
        	
        }else if (keyType.equalsIgnoreCase("TRANSENCKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_TRANSFERKEYID_ENC);
        	
        }else if (keyType.equalsIgnoreCase("TRANSMACKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_TRANSFERKEYID_MAC);
        	
        }else if (keyType.equalsIgnoreCase("WORKMASTERKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_WORKKEYID);
        	
        }else if (keyType.equalsIgnoreCase("WORKMASTERACKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_AC);
        	
        }else if (keyType.equalsIgnoreCase("WORKMASTERENCKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_ENC);
        	
        }else if (keyType.equalsIgnoreCase("WORKMASTERMACKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_MAC);
        	
        }else if (keyType.equalsIgnoreCase("WORKMASTERKMU")) {
        	return Integer.parseInt(CKC_KEYTYPE_WORKKEYID_KMU);
        	
        }else if (keyType.equalsIgnoreCase("NOTEXPORTEDKEY")) {
        	return Integer.parseInt(CKC_KEYTYPE_RSA_ID);
        	
        } else {
            // Any name outside the twelve listed fails with 850100. encrypt, decrypt and
            // getKeyInfo all depend on this before reaching the device.
            throw new PKIException("850100", "本操作不支持此种机制类型");
        }
    }


    /**
     * Java密钥转加密机mechanism type
     *
     * @param mechanismType Java机制类型
     * @throws PKIException 机制类型不支持
     * @return 硬件机制值
     */
    private long JavaToJNIMechanismType(String mechanismType) throws PKIException {
        // Exact, case-sensitive matching: DESede/CBC/PKCS7Padding yields DES3_CBC, while
        // rsa/ecb/pkcs1padding falls through to the exception. SHA256 and Random have no entry
        // here, and digest and generateRandom never call this method.
        if (mechanismType.equals("RSA")) {
            return RSA;
        } else if (mechanismType.equals("RSA/ECB/PKCS1PADDING")) {
            return RSA_PKCS;
        } else if (mechanismType.equals("MD2")) {
            return MD2;
        } else if (mechanismType.equals("MD2withRSAEncryption")) {
            return MD2_RSA_PKCS;
        } else if (mechanismType.equals("SM2")) {
            return ECC;
        } else if (mechanismType.equals("MD5")) {
            return MD5;
        } else if (mechanismType.equals("MD5withRSAEncryption")) {
            return MD5_RSA_PKCS;
        } else if (mechanismType.equals("SHA1")) {
            return SHA1;
        } else if (mechanismType.equals("SHA1withRSAEncryption")) {
            return SHA1_RSA_PKCS;
        } else if (mechanismType.equals("DES")) {
            return DES_KEY;
        } else if (mechanismType.equals("DES/ECB/PKCS7Padding")) {
            return DES_ECB;
        } else if (mechanismType.equals("DES/CBC/PKCS7Padding")) {
            return DES_CBC;
        } else if (mechanismType.equals("DESede")) {
            return DES3_KEY;
        } else if (mechanismType.equals("DESede/ECB/PKCS7Padding")) {
            return DES3_ECB;
        } else if (mechanismType.equals("DESede/CBC/PKCS7Padding")) {
            return DES3_CBC;
        } else if (mechanismType.equals("RC2")) {
            return RC2_KEY;
        } else if (mechanismType.equals("RC2/ECB/PKCS7Padding")) {
            return RC2_ECB;
        } else if (mechanismType.equals("RC2/CBC/PKCS7Padding")) {
            return RC2_CBC;
        } else if (mechanismType.equals("RC4_KEY")) {
            return RC4_KEY;
        } else if (mechanismType.equals("RC4")) {
            return RC4;
        } else if (mechanismType.equals("SSF33")) {
            return SSF33_KEY_GEN;
        } else if (mechanismType.equals("SSF33_ECB")) {
            return CKM_SSF33_ECB;
        } else if (mechanismType.equals("SSF33_CBC")) {
            return CKM_SSF33_CBC;
        } else {
            // Unlisted names throw 850100. Every public caller checks its own allowed list first,
            // so only names in both lists reach the device.
            throw new PKIException("850100", "本操作不支持此种机制类型");
        }
    }

    /**
     * 使用软件密钥对数据进行加解密。
     *
     * @param mechanism     加密的机制类型
     * @param jkey            密钥
     * @param isEncrypt        加密或解密
     * @param data        输入的待加密或解密的数据
     * @return  加密或解密的数据。
     * @throws PKIException 异常信息包装
     */
    private byte[] doCipher(Mechanism mechanism, JKey jkey, boolean isEncrypt, byte[] data) throws PKIException {
        // The transformation name comes straight from the mechanism; decrypt passes RSA.
        String mType = mechanism.getMechanismType();
        try {
            // Uses Bouncy Castle by the provider name BC, which must already be registered with
            // java.security.Security, or getInstance throws NoSuchProviderException.
            Cipher cipher = Cipher.getInstance(mType, "BC");
            int cipherMode = 0;
            if (isEncrypt) {
                cipherMode = Cipher.ENCRYPT_MODE;
            } else {
                cipherMode = Cipher.DECRYPT_MODE;
            }
            // Parser.convertKey turns the JKey into a key object that Cipher.init accepts.
            cipher.init(cipherMode, Parser.convertKey(jkey));
            // The whole input is processed in one doFinal call, so the data has to fit in a single
            // cipher block call.
            byte[] res = cipher.doFinal(data);
            return res;
        } catch (Exception ex) {
            // Every failure, from provider lookup to doFinal, is wrapped as 850101 with the
            // original cause.
            throw new PKIException("850101", "解密操作失败", ex);
        }
    }


    /**
     * 销毁密钥对
     *
     * @param mechanism 密钥对机制
     * @return 删除密钥对成功或失败
     * @throws PKIException 删除密钥对发生错误
     */
    public boolean destroyKeyPair(Mechanism mechanism) throws PKIException {
        // Uses the same mechanism check and error code as generateKeyPair: only the exact string
        // RSA passes.
        String mType = mechanism.getMechanismType();
        if (!mType.equals("RSA")) {
            throw new PKIException("850101", "产生非对称密钥对失败 本操作不支持此种机制类型 " + mType);
        }
        long mechType = JavaToJNIMechanismType(mType);
        int keyNum = 0;
        //获取参数
        if (mechanism.getParam() != null) {
            // keyNum must equal the value used at generation, so that the labels built below
            // address the same pair.
            Object ob = mechanism.getParam();
            GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
            keyNum = keyAtt.getKeyNum();
        }
        //获取密钥参数
        int keyType = Integer.parseInt(PKIBaseConfig.getNoExportRSAKeyType());
        // The key type comes from configuration, parsed as an int just above, not from
        // JavaToJNIKeyType. The labels are rebuilt exactly as in generateKeyPair: configured
        // prefix plus keyNum.
        byte[] pubKeyValue = (PKIBaseConfig.getNoExportRSAPubKeyValue() + String.valueOf(keyNum)).getBytes();
        byte[] priKeyValue = (PKIBaseConfig.getNoExportRSAPriKeyValue() + String.valueOf(keyNum)).getBytes();

        //调用删除密钥对动态库方法
        int rv = destroyKeyPair(keyType, pubKeyValue, priKeyValue);

        // Unlike most native calls here, this one returns a plain int status rather than
        // Properties text, and 0 means deleted.
        if (rv == 0) {
            return true;
        }

        if (PBOCHardLib.errorDesc(String.valueOf(rv)) != null) {
            // A non-zero status becomes the inner exception code with its table message, wrapped
            // under 850105.
            PKIException e = new PKIException(String.valueOf(rv),
                    PBOCHardLib.errorDesc(String.valueOf(rv)));
            throw new PKIException("850105", "删除的密钥对失败", e);
        }

        PKIException e = new PKIException(String.valueOf(rv));
        throw new PKIException("850105", "删除的密钥对失败", e);
    }

    //获取版本信息
    public String Version() throws PKIException{
        // Parses the native reply as Properties and returns its Version entry, which is null if
        // absent; the Error entry is not checked.
        byte[] Version = getVersion();
        ByteArrayInputStream in = new ByteArrayInputStream(Version);
        Properties recvData = new Properties();
        //解析返回结果
        try {
            recvData.load(in);
        } catch (Exception ex) {
            // A parse failure is wrapped with its original cause under 850103.
            throw new PKIException("850103", "产生随机数失败", ex);
        }
        //赋值
        String Ver = recvData.getProperty("Version");
        return Ver;
    }

    //获取版本信息
    private native byte[] getVersion();

    //初始化PKCS#11库
    private native int initializeLib(byte[] libPath);

    //取得PKCS#11库密钥信息
    private native byte[] getKeyInfoByIndex(int keyType, int keyValue);

    //取得PKCS#11库产生密钥对
    private native byte[] generateKeyPair(long mechType, int keyLength, int keyE, boolean isExport, boolean isNotExportGenKey, boolean isNotEncExp, byte[] pubKeyValue, byte[] priKeyValue);

    //取得PKCS#11库删除密钥对
    private native int destroyKeyPair(int keyType, byte[] pubKeyValue, byte[] priKeyValue);

    //取得PKCS#11库公私钥加密
    private native byte[] encrypt(long mechType, int keyType, int keyId, byte[] sourceData);

    //取得PKCS#11库公私钥解密
    private native byte[] decrypt(long mechType, int keyType, int keyId, byte[] encryptedData);
    
    //取得PKCS#11库密钥分散
    private native byte[] keyDiv(long mechType, int workKeyId, int workKeyType, int transKeyId, byte[] sourceData);
    
    //取得PKCS#11库传输密钥LMK加密
    private native byte[] symmetricLMK2KeyEnc(long mechType, int transKeyId,  byte[] encryptedData);
    
    //取得PKCS#11库密钥LMK加密
    private native byte[] symmetricKey2LMKEnc(long mechType, int transKeyId,  byte[] encryptedData);

    //取得PKCS#11库对称加密
    private native byte[] symmetricEncrypt(long mechType, int keyType, int keyId, byte[] sourceData);

    //取得PKCS#11库对称解密
    private native byte[] symmetricDecrypt(long mechType, int keyType, int keyId, byte[] encryptedData);

    //取得PKCS#11库产生mac值
    private native byte[] generateMac(long mechType, int keyId, byte[] sourceData);

    //取得PKCS#11库签名
    private native byte[] sign(long mechType, int keyType, int keyId, byte[] sourceData);

    //取得PKCS#11库验证签名
    private native byte[] verifySign(long mechType, int keyType, int keyId, byte[] sourceData, byte[] signData);

    //导入PKCS#11库对称密钥
    private native byte[] importSymmetricKey(long mechType, int keyType, int keyValue, boolean isExportKey, byte[] encryptKeyValue, int encryptKeyId);

    //删除PKCS#11库对称密钥
    private native byte[] delSymmetricKey(long mechType, int keyType, int keyValue);

    //取得PKCS#11库消息摘要
    private native byte[] digest(long mechType, byte[] sourceData);

    //取得PKCS#11库随机数
    private native byte[] generateRandom(int length);

    //关闭PKCS#11库
    private native int p11Finalize();

    /**
     * 对输入流进行消息摘要。此操作并不支持
     *
     * @param mechanism  摘要机制
     * @param bufferSize 输入流读取的缓冲区大小
     * @param sourceData 输入的待消息摘要的输入流
     * @throws PKIException 消息摘要错误
     * @return 消息摘要完成的密文
     */

    public byte[] digest(Mechanism mechanism, InputStream sourceData, int bufferSize)
            throws PKIException {
        // Stream digests always throw 850102; the byte-array digest overload is the one that
        // works.
        throw new PKIException("850102", "文摘操作失败 digest() JHardLib didn't support Stream-Operation yet. ");
    }

    /**
     * 根据传入的流生成mac值。此操作并不支持
     *
     * @param mechanism  Mac算法
     * @param key        Mac的密钥
     * @param sourceData 以流的形式输入的待产生mac的数据输入流
     * @throws PKIException 计算mac出现错误
     * @return 计算完成的密文
     */

    public byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData)
            throws PKIException {
        // Stream MACs always throw 850103; only the byte-array mac overload reaches the device.
        throw new PKIException("850103", "MAC操作失败 mac() JHardLib didn't support Stream-Operation yet. ");
    }

    /**
     * 根据传入的流进行mac验证。此操作并不支持
     *
     * @param mechanism  Mac算法
     * @param key        Mac的密钥
     * @param sourceData 以流方式输入的待验证mac值的数据输入流
     * @param macData    待校验的mac值
     * @throws PKIException 校验出现错误
     * @return true验证成功false验证失败
     */
    public boolean verifyMac(Mechanism mechanism, JKey key, InputStream sourceData, byte[] macData)
            throws PKIException {
        // Always throws 850104; no MAC is verified for streams.
        throw new PKIException("850104", "验证MAC操作失败 verifyMac() JHardLib didn't support Stream-Operation yet. ");
    }

    /**
     * 对输入流进行数字签名。此操作并不支持
     *
     * @param mechanism  数字签名的机制
     * @param prvKey     用于签名的私钥
     * @param sourceData 需要的签名流
     * @throws PKIException 签名错误
     * @return 签名后的数据
     */

    public byte[] sign(Mechanism mechanism, JKey prvKey,
                       InputStream sourceData) throws PKIException {
        // Always throws 850105, the same code as the byte-array sign.
        throw new PKIException("850105", "签名操作失败 sign() JHardLib didn't support Stream-Operation yet. ");
    }

    /**
     * 对输入流进行数字签名验证。此操作并不支持
     *
     * @param mechanism  摘要机制
     * @param pubKey     用于签名验证的公钥
     * @param sourceData 需要被验证的原文
     * @param signData   数字签名后的结果
     * @throws PKIException 签名验证错误
     * @return true 签名验证成功,false 签名验证失败
     */
    public boolean verifySign(Mechanism mechanism, JKey pubKey,
                              InputStream sourceData, byte[] signData)
            throws PKIException {
        // Always throws 850106, the same code as the byte-array verifySign.
        throw new PKIException("850106",
                "验证签名操作失败 verifySign() JHardLib didn't support Stream-Operation yet. ");
    }

    /**
     * 对一个大文件进行加密。此操作并不支持
     *
     * @param mechanism  加密机制
     * @param enKey      用来加密的密钥
     * @param sourceData 源文件
     * @param encFile    输出密文文件
     * @param bufferSize 缓冲区大小
     * @throws PKIException 加密操作失败
     */

    public void encrypt(Mechanism mechanism, JKey enKey, String sourceData, String encFile, int bufferSize)
            throws PKIException {
        // File encryption always throws 850100; the paths and buffer size are not read.
        throw new PKIException("850100", "加密操作失败 encrypt() JHardLib didn't support Stream-Operation yet. ");
    }

    /**
     * 对一个大文件进行解密。此操作并不支持
     *
     * @param mechanism     解密机制
     * @param deKey         用户解密的密钥
     * @param encryptedData 密文文件
     * @param srcFile       明文输出文件
     * @param bufferSize    缓冲区大小
     * @throws PKIException 解密出错
     */

    public void decrypt(Mechanism mechanism, JKey deKey, String encryptedData, String srcFile, int bufferSize)
            throws PKIException {
        // File decryption always throws 850101; the paths and buffer size are not read.
        throw new PKIException("850101", "解密操作失败 decrypt() JHardLib didn't support Stream-Operation yet. ");
    }

    /**
     * Sample run against a live device. It opens a session under this provider's name, diversifies
     * a key, decrypts the result with the transport key, and hashes a file, printing each result
     * in Base64.
     */
    public static void main(String[] args) {
        try {
            // JCrypto is initialized and a session opened by the provider name PBOCHardLib; the
            // calls below go through the Session interface.
            JCrypto crypto = JCrypto.getInstance();
            crypto.initialize(PROVIDER, null);
            com.lorvatix.util.pki.cipher.Session session = crypto.openSession(PROVIDER);

            JKey workKey = new JKey("WORKMASTERKEY", 1L);
            
            //产生RSA密钥 开始===================================

            int keyLength = 1984; //密钥长度
            int keyE = 3;//密钥指数
    	    boolean IsExport = false;//true 产生可导出密钥中的加密密钥对，false 产生不可导出密钥中的加密密钥对
    	    // Boolean.parseBoolean yields true only for the text true in any letter case, so a
    	    // missing or different setting gives false.
    	    boolean isNotEncExp = Boolean.parseBoolean(PKIBaseConfig.getP11IsNotEncExp());
    	    boolean isNotExportGenKey = Boolean.parseBoolean(PKIBaseConfig.getP11IsNotExportGenKey());

    	    GenKeyAttribute attr = new GenKeyAttribute();
            attr.setIsExport(IsExport );
            attr.SetIsNotExportGenKey(isNotExportGenKey);  //加密密钥是否设置为不可导出

            // Key number 3 would make the generation labels the configured prefixes followed by 3.
            attr.setKeyNum(3);
            attr.setNotEncExp(isNotEncExp);

            Mechanism mechanism = new Mechanism("RSA", attr);
            mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
            JKey jKey = new JKey("RSA_Private", 6L);
            byte[] sourceData = new byte[256];
            byte[] ciperData = null;
           
            //产生RSA密钥 结束===================================

            workKey = new JKey("WORKMASTERACKEY", 0L);
            JKey transKey = new JKey("TRANSKEY", 0L);
           
            // DESede ECB is one of the four modes that keyDiv and the LMK conversions accept.
            Mechanism des3 = new Mechanism("DESede/ECB/PKCS7Padding");


            //密钥分散 开始===================================
          byte[] divData = session.keyDiv(des3, workKey, transKey, "01234567890123456789".getBytes());
          // The 20-byte ASCII text 01234567890123456789 was passed as the diversification data;
          // the hex-decoded result is shown in Base64.
          System.out.println("divData:"+new String(Base64.encode(divData)));
          //密钥分散 结束===================================
          
          //密钥解密 开始===================================
          mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
          // A TRANSKEY with a non-RSA mechanism takes the symmetric native path in decrypt.
          sourceData = session.decrypt(mechanism, transKey, divData);
          //密钥解密 结束===================================
          System.out.println("sourceData:"+new String(Base64.encode(sourceData)));

          //数据文摘输入  开始===================================
          String fileName = "c:/0001-REQPB012000001-20090611_C.zip";
           
            // The file is loaded into one array sized by available(), then hashed in a single
            // digest call.
            FileInputStream fis = new FileInputStream(fileName);
           sourceData = new byte[fis.available()] ;
           fis.read(sourceData);
           fis.close();
            // SHA1 is hashed in Java through MessageDigest, not by the device.
            mechanism = new Mechanism("SHA1");
            byte[] digestData = session.digest(mechanism, sourceData );
            System.out.println("digestData:" + new String(Base64.encode(digestData)));
          //数据文摘输入 结束===================================
            
          crypto.finalize(PROVIDER, null);
          
        } catch (Exception ex) {
            // Any failure, native or Java, is only printed, so finalize is skipped when an earlier
            // step throws.
            ex.printStackTrace();
        }
    }

	/**
	 * Always throws the unchecked UnsupportedOperationException; no MainKey is built.
	 */
	public MainKey getMainKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException("Method getMainKeyInfo() not yet implemented");
	}

	/**
	 * Always throws the unchecked UnsupportedOperationException; no TransKey is built.
	 */
	public TransKey getTransKeyInfo(JKey key) throws PKIException {
		throw new UnsupportedOperationException("Method getTransKeyInfo() not yet implemented.");
	}
}
