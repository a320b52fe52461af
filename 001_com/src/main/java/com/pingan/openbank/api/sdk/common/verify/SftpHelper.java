/*
 * Downloads one file from a remote directory over SFTP with JSch into a local directory. It
 * connects only to a server whose host key is already listed in the known-hosts file. The host,
 * user and port are fixed per instance. Each call opens its own session and channel and closes
 * both before it returns or throws.
 */
package com.pingan.openbank.api.sdk.common.verify;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;

/**
 * SFTP下载（jsch）
 */
public class SftpHelper {

    private final String ip;
    private final String user;
    private final int port;

    public SftpHelper(String ip, String user, int port) {
        this.ip = ip;
        this.user = user;
        this.port = port;
    }

    /**
     * 下载远程目录下的文件到本地目录
     */
    public void downLoad(String remoteDir, String file, AuthTypeMode authTypeMode, String localDir) throws Exception {
        JSch jsch = new JSch();
        // 只连已知主机：服务器公钥须在 known_hosts 中（系统属性 sftp.knownHosts，默认 ~/.ssh/known_hosts）
        jsch.setKnownHosts(System.getProperty("sftp.knownHosts", "~/.ssh/known_hosts"));
        Session session = jsch.getSession(user, ip, port);
        // A credential is set only for the password code; for any other code the session connects
        // with no password.
        if (AuthTypeEnum.PASSWORD.getCode().equals(authTypeMode.code)) {
            session.setPassword(authTypeMode.secret);
        }
        // With strict checking on, connect fails when the server's key is missing from the
        // known-hosts entries loaded above or differs from them.
        session.setConfig("StrictHostKeyChecking", "yes");
        session.connect();
        // The nested finally blocks close the channel before the session, also when cd or get
        // throws.
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            try {
                sftp.cd(remoteDir);
                // The local copy keeps the remote name: localDir /tmp/dl and file R1.enc give
                // /tmp/dl/R1.enc.
                sftp.get(file, localDir + File.separator + file);
            } finally {
                sftp.disconnect();
            }
        } finally {
            session.disconnect();
        }
    }

    /**
     * 认证方式与凭据
     */
    public class AuthTypeMode {
        /**
         * Compared by string equality with AuthTypeEnum codes in downLoad; secret is used only
         * when that comparison matches the password code.
         */
        private final String code;
        private final String secret;

        public AuthTypeMode(String code, String secret) {
            this.code = code;
            this.secret = secret;
        }
    }

    public enum AuthTypeEnum {
        PASSWORD("password");

        private final String code;

        AuthTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
