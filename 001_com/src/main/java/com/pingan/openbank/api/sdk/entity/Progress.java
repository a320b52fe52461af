/*
 * Reports one file's download progress as its path, size and percentage, each held as a string.
 */
package com.pingan.openbank.api.sdk.entity;

/**
 * 文件下载进度
 */
public class Progress {

    /**
     * 文件路径
     */
    private String fileName;
    /**
     * 文件大小
     */
    private String fileSize;
    /**
     * 下载进度（百分比）
     */
    private String progress;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The percentage is stored as text and has to be parsed before it can be compared as a number.
     */
    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
