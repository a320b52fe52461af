/*
 * Tests the SDK's SFTP download against an Apache SSHD server that starts once for the class on a
 * loopback port. The server's file system is rooted in a temporary directory. Setup writes a
 * known-hosts line for the server's generated key and publishes that file and a DESede key through
 * system properties. It then fills SFTPClient.SFTP_INFO with the server address, the user and the
 * password encrypted under that key. Each test places its own encrypted zip under out, calls the
 * download, and checks either the extracted file or that a failure left nothing behind.
 */
package com.pingan.openbank.api.sdk.common.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.pingan.openbank.api.sdk.client.SFTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SftpSDK.downloadFile against an in-process SFTP server holding an encrypted zip. */
public class SftpSDKTest {

    /**
     * A new folder for each test serves as the download target, so files left by one test cannot
     * satisfy another test's assertions.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static SshServer sshd;
    private static File root;
    /**
     * Every zip entry is written with these bytes, so each extracted entry must equal them.
     */
    private static final byte[] CONTENT = "回单 2024-01-01 100.00".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("sftp-root").toFile();
        // the server's own crypto from the JDK: BouncyCastle 1.46 on the class path is too old for it
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS choose a free port. After start, getPort returns the real port, which
        // both the known-hosts line and SFTP_INFO use.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this user and password pair is accepted; SFTP_INFO below carries the same two
        // values, with the password in encrypted form.
        sshd.setPasswordAuthenticator((user, password, session) -> "bank".equals(user) && "s3cret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Remote paths are resolved inside root, so /out on the server is root/out on disk, where
        // serveEncryptedZip writes.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        // The known-hosts file sits next to the root directory, not inside it, so the server does
        // not expose it.
        File knownHosts = new File(root.getParentFile(), root.getName() + ".known_hosts");
        Files.write(knownHosts.toPath(), ("[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(
                sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n").getBytes());
        // SftpHelper reads this property on every download, which lets a test swap the file for a
        // while.
        System.setProperty("sftp.knownHosts", knownHosts.getPath());

        // The key is 24 bytes as UTF-8, a full three-key DESede key. It is published as
        // sftp.desKey next to the password it encrypts below.
        String desKey = "0123456789abcdefghijklmn";
        System.setProperty("sftp.desKey", desKey);
        Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey.getBytes(StandardCharsets.UTF_8), "DESede"));
        SFTPClient.SFTP_INFO.setSftpIp("127.0.0.1");
        SFTPClient.SFTP_INFO.setSftpPort(String.valueOf(sshd.getPort()));
        SFTPClient.SFTP_INFO.setSftpUser("bank");
        // The stored password is the Base64 of DESede/ECB/PKCS5 ciphertext, not the plain
        // password.
        SFTPClient.SFTP_INFO.setSftpPwd(Base64.getEncoder().encodeToString(des.doFinal("s3cret".getBytes(StandardCharsets.UTF_8))));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sshd.stop(true);
    }

    /** Puts out/name.enc = DESede-CBC (zero IV) of a zip holding the entries; returns the file password. */
    private static String serveEncryptedZip(String name, String... entries) throws Exception {
        File zip = new File(root, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(CONTENT);
            }
        }
        // Each call draws a fresh random 24-byte key, so every file has its own password: the
        // Base64 string this method returns.
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);
        // The transformation is taken from SftpSDK.ALG rather than named here; the IV is eight
        // zero bytes.
        Cipher cipher = Cipher.getInstance(SftpSDK.ALG);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DesEde"), new IvParameterSpec(new byte[8]));
        // All tests share the out directory, so each one uses a different name (R1 to R4) to keep
        // its files apart.
        new File(root, "out").mkdirs();
        Files.write(new File(root, "out/" + name + ".enc").toPath(), cipher.doFinal(Files.readAllBytes(zip.toPath())));
        return Base64.getEncoder().encodeToString(key);
    }

    @Test
    public void downloadsDecryptsAndUnzips() throws Exception {
        String pwd = serveEncryptedZip("R1", "receipt.txt");
        // The target ends in a separator and so does the sub-directory argument dl/; the
        // assertions then look under target/dl.
        String target = tmp.getRoot().getPath() + File.separator;
        SftpSDK.downloadFile("/out", "R1", pwd, target, "dl" + File.separator);
        File dl = new File(target, "dl");
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(dl, "receipt.txt").toPath()));
        // Only one file may remain: neither the encrypted download nor the zip may be left next to
        // the extracted entry.
        assertEquals(1, dl.list().length);
    }

    @Test
    public void serverWhoseKeyIsNotKnownIsRefused() throws Exception {
        String pwd = serveEncryptedZip("R4", "receipt.txt");
        String target = tmp.getRoot().getPath() + File.separator;
        String knownHosts = System.getProperty("sftp.knownHosts");
        // An empty known-hosts file holds no key for this server, so the strict host check must
        // refuse the connection.
        System.setProperty("sftp.knownHosts", tmp.newFile("known_hosts").getPath());
        try {
            assertThrows(RuntimeException.class, () -> SftpSDK.downloadFile("/out", "R4", pwd, target, "dl" + File.separator));
        } finally {
            // The property is global, so it is restored in finally; the other tests need the real
            // file.
            System.setProperty("sftp.knownHosts", knownHosts);
        }
        assertFalse(new File(target, "dl/receipt.txt").exists());
    }

    @Test
    public void wrongFilePasswordLeavesNothingExtracted() throws Exception {
        serveEncryptedZip("R2", "receipt.txt");
        String target = tmp.getRoot().getPath() + File.separator;
        // Any key other than the one serveEncryptedZip returned must make the download throw.
        assertThrows(RuntimeException.class, () -> SftpSDK.downloadFile("/out", "R2",
                Base64.getEncoder().encodeToString(new byte[24]), target, "dl" + File.separator));
        assertFalse(new File(target, "dl/receipt.txt").exists());
        // After a failure, the downloaded .enc file must be gone as well.
        assertFalse(new File(target, "dl/R2.enc").exists());
    }

    @Test
    public void zipEntryOutsideTheTargetIsRefused() throws Exception {
        // The first entry leads out of dl through ..; the normal entry comes after it.
        String pwd = serveEncryptedZip("R3", "../evil.txt", "receipt.txt");
        String target = tmp.getRoot().getPath() + File.separator;
        assertThrows(RuntimeException.class, () -> SftpSDK.downloadFile("/out", "R3", pwd, target, "dl" + File.separator));
        // This path under target is where ../evil.txt would land relative to dl.
        assertFalse(new File(target, "evil.txt").exists());
        // extraction stops at the bad entry
        assertFalse(new File(target, "dl/receipt.txt").exists());
    }
}
