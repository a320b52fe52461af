package com.pingan.b2bic.Util;

public class DNUtil {

    /**
     * 取DN中第一个包含指定部分的项，去掉该部分长度的前缀后返回
     * 
     * @param dn
     * @param part
     * @return
     */
    public static String getPartInfoFromDN(String dn, String part) {

        // Stays empty when no item matches, so callers get "" rather than null.
        String partInfo = ""; // just return the part of the DN

        int pLength = part.length(); // part length

        // A plain comma split does not honour escaped commas inside a value, so such a value ends
        // up in two pieces.
        String aList[] = dn.split(",");

        for (int i = 0; i < aList.length; i++) {
            String sd = aList[i].trim();
            // The match is case-insensitive and can sit anywhere in the item, but the prefix
            // removed is always the first part.length() characters; for "CN=x, O=SM2 CA" and "o="
            // this returns "SM2 CA".
            if (sd.toLowerCase().indexOf(part.toLowerCase()) > -1) {
                partInfo = sd.substring(pLength);
                break;
            }
        }
        return partInfo;
    }

    /**
     * 判断是否是国密CA证书
     * 
     * @param dn
     * @return
     */
    public static boolean isSM2DN(String dn) {
        // Only the first item containing "o=" is checked, case-insensitively, for "sm2" anywhere
        // in its value.
        String part = DNUtil.getPartInfoFromDN(dn, "o=");
        part = part.toLowerCase();
        return part.indexOf("sm2") != -1;
    }
}
