/*
 * Walks the network interfaces in the order the JDK lists them, skips loopback interfaces and any
 * without a hardware address, and formats the first remaining address. An IOException is thrown
 * when no interface qualifies.
 */
package com.lorvatix.util.ini;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 本机 MAC 地址：第一个非回环、带硬件地址的网卡，形如 00-1A-2B-3C-4D-5E。
 */
public class MACAddressUtil {

    public static String getMacAddress() throws IOException {
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        // The JDK may return null when the machine has no interfaces at all, so null is handled
        // the same as an empty list.
        while (nets != null && nets.hasMoreElements()) {
            NetworkInterface net = nets.nextElement();
            byte[] mac = net.isLoopback() ? null : net.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                continue;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                if (i > 0) {
                    sb.append('-');
                }
                // Masking turns the signed byte into 0–255 before formatting, so byte -1 becomes
                // 255 and prints "FF".
                sb.append(String.format("%02X", mac[i] & 0xFF));
            }
            return sb.toString();
        }
        throw new IOException("没有找到本机网卡的MAC地址");
    }
}
