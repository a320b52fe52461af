/*
 * Streams the file in 8192-byte chunks through MD5 and returns 32 lowercase hex characters. A
 * missing file rethrows FileNotFoundException unchanged, and other read errors become
 * UncheckedIOException. Every Java platform must provide MD5, so the IllegalStateException branch
 * is not expected to run.
 */
package com.pingan.openbank.api.sdk.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5（小写十六进制）
 */
public class Md5Util {

    public static String getFileMd5(File file) throws FileNotFoundException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md5.digest()) {
            // Negative bytes print as their unsigned value, so the byte 0xAB gives "ab" and each
            // byte always yields exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
