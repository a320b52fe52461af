/*
 * Turns a Base64 file password into key bytes, decrypts an encrypted file into another file
 * through a streaming cipher, and unpacks a zip archive into a folder. decrypt and zipUncompress
 * both move bytes through copy, an 8 KB buffer loop. No state is kept between calls.
 */
package com.pingan.openbank.api.sdk.common.verify;

import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件解密与解压
 */
public class FileHelper {

    /**
     * 文件密码（Base64）解码为密钥
     */
    public static byte[] decode(byte[] pwd) {
        return Base64.getDecoder().decode(pwd);
    }

    /**
     * 解密文件；iv为空时用全零向量（分组长度）
     */
    public static void decrypt(String src, String dst, byte[] key, String alg, String keyAlg, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(alg);
        // With no iv, a zero-filled array the length of the cipher's block is used (16 bytes for
        // AES); because init always gets an IvParameterSpec, alg must name a mode that accepts
        // one.
        if (iv == null) {
            iv = new byte[cipher.getBlockSize()];
        }
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlg), new IvParameterSpec(iv));
        // CipherInputStream decrypts as it is read; both streams close even if copying throws, but
        // a partly written dst is left in place.
        try (InputStream in = new CipherInputStream(new FileInputStream(src), cipher);
             OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    public static void zipUncompress(String zip, String dir) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Canonical paths resolve .. and links, so an entry such as ../x.txt resolves outside
            // prefix and is rejected before anything is written.
            String base = new File(dir).getCanonicalPath();
            // The trailing separator keeps a sibling folder such as /data/out2 from matching the
            // prefix /data/out.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(prefix)) {
                    throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL, "压缩包内文件名不合法");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // File entries get their parent folders made here, because an archive may list a
                // file before its folder or may not list the folder at all.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // ZipInputStream returns -1 at the end of each entry, so copy writes just the
                    // current entry.
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
