/*
 * Reads an ini file into a map from section name to a map of key to value, with section names and
 * keys stored in lower case. load fills the map, and getValue lowercases its arguments the same
 * way before looking them up. Calling load again, or repeating a section within a file, merges
 * into the same inner map, and a later value for a key replaces the earlier one. Lines before the
 * first header go into the section named "", which getValue also reaches with a null section.
 */
package com.lorvatix.util.ini;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * ini 配置文件：[节] 下的 键=值 行；以 ; 或 # 开头的行为注释。节名和键名不区分大小写，
 * 找不到的键返回空串。
 */
public class ProFile {
    private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

    public ProFile() {
    }

    /**
     * 读入 ini 文件；文件读不出时保持已读到的内容（即找不到的键都为空串）。
     */
    public void load(String path) {
        BufferedReader reader = null;
        try {
            // The file is read as UTF-8 whatever the platform default is.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            Map<String, String> current = section("");
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Header names are trimmed and lowercased, so "[ Net ]" and "[net]" fill the
                    // same section, and "[]" is the "" section.
                    current = section(line.substring(1, line.length() - 1).trim());
                    continue;
                }
                int pos = line.indexOf('=');
                // The line is split at the first '=', so "Url = a=b" stores key "url" with value
                // "a=b". A line with no '=', or with nothing before it, is ignored.
                if (pos > 0) {
                    current.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
                }
            }
        } catch (IOException e) {
            // 读不出的文件同没有配置
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public String getValue(String section, String key) {
        Map<String, String> values = sections.get(section == null ? "" : section.toLowerCase());
        String value = (values == null || key == null) ? null : values.get(key.toLowerCase());
        return value == null ? "" : value;
    }

    private Map<String, String> section(String name) {
        String lower = name.toLowerCase();
        Map<String, String> values = sections.get(lower);
        if (values == null) {
            values = new HashMap<String, String>();
            sections.put(lower, values);
        }
        return values;
    }
}
