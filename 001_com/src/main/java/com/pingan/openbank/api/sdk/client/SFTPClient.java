/*
 * Holds one shared, mutable SftpInfo instance reached through the SFTP_INFO constant. Its four
 * fields are plain strings, including the port, set and read only through setters and getters.
 * Every reader sees the same object, so a value set anywhere is seen everywhere, and each field
 * stays null until set.
 */
package com.pingan.openbank.api.sdk.client;

/**
 * SFTP下载服务器信息（密码为3DES加密后的Base64）
 */
public class SFTPClient {

    public static final SftpInfo SFTP_INFO = new SftpInfo();

    public static class SftpInfo {
        private String sftpIp;
        private String sftpPort;
        private String sftpUser;
        private String sftpPwd;

        public String getSftpIp() {
            return sftpIp;
        }

        public void setSftpIp(String sftpIp) {
            this.sftpIp = sftpIp;
        }

        public String getSftpPort() {
            return sftpPort;
        }

        public void setSftpPort(String sftpPort) {
            this.sftpPort = sftpPort;
        }

        public String getSftpUser() {
            return sftpUser;
        }

        public void setSftpUser(String sftpUser) {
            this.sftpUser = sftpUser;
        }

        public String getSftpPwd() {
            return sftpPwd;
        }

        public void setSftpPwd(String sftpPwd) {
            this.sftpPwd = sftpPwd;
        }
    }
}
