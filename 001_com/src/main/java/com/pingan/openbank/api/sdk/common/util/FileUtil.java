/*
 * Opens the path as a file when one exists there; otherwise it loads the path as a class-path
 * resource with any leading "/" removed, because ClassLoader resource names take no leading slash.
 * For example, "/conf/a.properties" becomes "conf/a.properties". It throws FileNotFoundException
 * when neither is found and reads the properties as UTF-8.
 */
package com.pingan.openbank.api.sdk.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置文件读取：先按文件路径，再按类路径，UTF-8
 */
public class FileUtil {

    public static Properties getProperties(String path) throws Exception {
        InputStream in;
        File file = new File(path);
        if (file.isFile()) {
            in = new FileInputStream(file);
        } else {
            in = FileUtil.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
            if (in == null) {
                throw new FileNotFoundException(path);
            }
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }
}
