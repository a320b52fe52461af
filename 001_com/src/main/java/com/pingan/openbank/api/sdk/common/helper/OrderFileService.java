/*
 * Prepares and runs a receipt-file download job for one request. The constructor checks the
 * download directory and the file list, renames the current thread, and creates progress.log in
 * that directory if it is absent. It then records each file's starting progress through
 * FileService.changeProgress. run walks the same list and downloads each file not yet on disk
 * through FileService.fileDownLoadOrderFile, passing it the same progress path. Both phases build
 * paths through resolveOrderFilePath, so a name that resolves outside the directory stops the job.
 */
package com.pingan.openbank.api.sdk.common.helper;

import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.entity.OrderFile;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderFileService implements Runnable {

    private static Logger log = LoggerFactory.getLogger(OrderFileService.class);
    private OrderFileRequest request;
    private String threadName;

    public OrderFileService(OrderFileRequest request, String threadName) {
        this.request = request;
        this.threadName = threadName;

        // Runs inside the constructor, so a bad request throws a runtime exception and no task
        // object is ever created.
        constructProgress();
    }

    /**
     * 构建进度记录文件
     */
    private void constructProgress() {
        String downPath = request.getDownPath();
        File file = new File(downPath);
        //获取文件不存在,直接退出
        if (StringUtil.isEmpty(downPath) || file.isDirectory() != true) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL, "文件下载目录为空或不存在");
        }
        // Renames the thread that builds the object, which may differ from the one that later
        // calls run; run sets the name again on its own thread.
        Thread.currentThread().setName(threadName);
        log.info("当前线程name:" + Thread.currentThread().getName());
        //文件信息为空,直接退出
        List<OrderFile> orderFiles = request.getOrderFiles();
        if (orderFiles == null || orderFiles.isEmpty()) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL, "文件下载任务,文件下载列表为空!");
        }

        String appId = request.getAppId();
        String progressPath = downPath + File.separator + "progress.log";
        file = new File(progressPath);
        if (file.exists() != true) {
            try {
                //直接创建进度日志文件文件.
                file.createNewFile();
            } catch (IOException e) {
                log.error("进度记录文件创建失败,{}", e);
                throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL, "进度记录文件创建失败");
            }
        }

        String absoluteFile = null;
        int range = 0;
        for (OrderFile f : orderFiles) {
            // Reset for each file so that a missing file records 0 rather than the previous file's
            // size.
            range = 0;
            absoluteFile = resolveOrderFilePath(downPath, f.getFileName());
            file = new File(absoluteFile);
            if (file.exists()) {
                log.info("{}回单文件已下载", absoluteFile);
                //当文件存在时,更新已下载文件大小为回单文件大小
                range = Integer.valueOf(f.getFileSize());
            }
            // Called for every listed file, so each gets a progress entry: its full size if
            // already present on disk, otherwise 0.
            FileService.changeProgress(absoluteFile, f.getFileSize(), progressPath, range);
        }
    }

    /**
     * 拼接回单文件路径,并确认其位于下载目录内
     */
    private static String resolveOrderFilePath(String downPath, String fileName) {
        File base = new File(downPath);
        File target = new File(base, fileName);
        try {
            // Canonical paths resolve "." and ".." segments, so with base /data/down the name
            // ../x.pdf becomes /data/x.pdf and fails the prefix check.
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/downloads from passing as if it
            // were inside /data/down.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.getCanonicalPath().startsWith(prefix)) {
                throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL, "回单文件名不合法");
            }
        } catch (IOException e) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_DOWN_FILE_PATH_FAIL, "回单文件路径解析失败");
        }
        // Returns the plain joined path; the canonical form is used only for the check.
        return downPath + File.separator + fileName;
    }

    @Override
    public void run() {

        Thread.currentThread().setName(threadName);
        List<OrderFile> orderFiles = request.getOrderFiles();
        String downPath = request.getDownPath();
        String absoluteFile = null;
        File file = null;

        String appId = request.getAppId();
        String progressPath = downPath + File.separator + "progress.log";
        // Files are handled in list order, and the first failure stops the remaining files.
        for (OrderFile f : orderFiles) {
            try {
                absoluteFile = resolveOrderFilePath(downPath, f.getFileName());
                file = new File(absoluteFile);
                // A file already on disk is skipped, in line with the full-size progress the
                // constructor recorded for it.
                if (file.exists() != true) {
                    FileService.fileDownLoadOrderFile(appId, f.getDocId(), absoluteFile, progressPath, f.getFileSize());
                    log.info("文件{}下载完成", f.getFileName());
                } else {
                    log.info("{}回单文件已下载", absoluteFile);
                }
            } catch (Exception e) {
                log.error("文件{}下载错误：{}", f.getFileName(), e);
                // Any failure, including a rejected file name, is rethrown as a download-server
                // error that wraps the cause.
                throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL, "文件下载异常!", e);
            }
        }
    }
}
