/*
 * Downloads an encrypted ".enc" file over SFTP, decrypts it with triple DES in CBC mode into a
 * ".zip", and unpacks that zip into a local working directory. Connection settings come from the
 * shared SFTPClient.SFTP_INFO, whose stored password is decoded and decrypted before login. Any
 * failure is rethrown as a RuntimeException. If the working directory was set, the finally block
 * removes the ".enc" files there, whether or not the download succeeded.
 */
package com.pingan.openbank.api.sdk.common.verify;

import com.pingan.openbank.api.sdk.client.SFTPClient;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SftpSDK {

	private static final Log log = LogFactory.getLog(SftpSDK.class);

	/**
	 * This is the cipher transformation passed to FileHelper.decrypt, together with the "DesEde"
	 * key algorithm name.
	 */
	public static final String ALG = "DesEde/CBC/PKCS5Padding";
	/**
	 * 从sftp文件下载服务器中下载指定路径下的文件 该方法为下载sftp+加密方式的文件
	 *
	 * @param downPath 远程下载路径
	 * @param downFile 要下载的文件名，实际下载的是加上.enc后缀的加密文件
	 * @param targetPath 下载文件保存的位置
	 * @param FilePwd 加密密码
	 * @param tempPath 本地临时路径
	 */
	public static void downloadFile(String downPath, String downFile, String FilePwd,
									String targetPath, String tempPath) {

		File file = null;
		// Declared outside the try so finally can read it. It is assigned before file, so whenever
		// finally sees a non-null file the suffix is set too.
		String encSuffix = null;

		try {
			//获取sftp相关参数
			String SFtpIp = SFTPClient.SFTP_INFO.getSftpIp();
			String SFtpPort = SFTPClient.SFTP_INFO.getSftpPort();
			String SFtpUser = SFTPClient.SFTP_INFO.getSftpUser();
			String strPwd = SFTPClient.SFTP_INFO.getSftpPwd();

			//初始化sftp客户端
			SftpHelper sftpHelper = new SftpHelper(SFtpIp, SFtpUser, Integer.parseInt(SFtpPort));

			Base64 base64 = new Base64();
			// The stored SFTP password is Base64 text of 3DES ciphertext under Des.getDesKey().
			// The decrypted bytes become a String in the platform default charset.
			byte[] pwdBytes = Des.decrypt3DES(base64.decode(strPwd.getBytes()), Des.getDesKey());
			strPwd = new String(pwdBytes);
			//设定后缀
			encSuffix = ".enc";
			String zipSuffix = ".zip";

			// The two paths are joined as plain strings, so targetPath must end with a separator.
			// mkdir creates only the last level and does not report failure here.
			file = new File(targetPath + tempPath);
			if (!file.exists()) {
				file.mkdir();
			}
			//完整的文件名
			String fullDownLoadFile = downFile + encSuffix;
			//目标路径
			String path = file.getPath();
			//下载文件
			sftpHelper.downLoad(downPath, fullDownLoadFile, sftpHelper.new AuthTypeMode(SftpHelper.AuthTypeEnum.PASSWORD.getCode(), strPwd), path);

			// The file key bytes come from FilePwd via FileHelper.decode and are used as the
			// DesEde key for the downloaded file.
			byte[] bkey = FileHelper.decode(FilePwd.getBytes());

			//fsrc全路径,不包含后续匹配因子
			String fsrc =  targetPath + tempPath + downFile;
			//原始加密文件+.enc
			String srcFile = fsrc + encSuffix;
			//解密后文件+.zip
			String zipFile = srcFile + zipSuffix;
			//解压后目标路径
			String desFile = path;
			//解密文件
			FileHelper.decrypt(srcFile, zipFile, bkey, ALG, "DesEde", null);
			//解压文件
			FileHelper.zipUncompress(zipFile, desFile);
			log.info("downloadFile()文件下载成功");
		} catch (Exception ex) {
			log.error("down()下载失败{}", ex);
			throw new RuntimeException("downloadFile()文件下载失败", ex);
		} finally {
			// Any name containing ".enc" matches, so both the download and the ".enc.zip"
			// intermediate are removed, while extracted files stay. Results of delete are ignored.
			if (file != null) {
				//删除文件
				File[] files = file.listFiles();
				if (files != null) {
					for (File deleteFile : files
							) {
						if (deleteFile.getName().contains(encSuffix)) {
							deleteFile.delete();
						}
					}
				}
			}
		}
	}
}
