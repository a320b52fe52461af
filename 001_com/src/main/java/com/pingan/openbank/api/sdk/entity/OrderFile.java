/*
 * Describes one receipt file by id, name and size; it is the element type of FileRsp's list and of
 * OrderFileRequest's download list.
 */
package com.pingan.openbank.api.sdk.entity;

/**
 * 回单文件信息
 */
public class OrderFile {

    /**
     * 文件编号
     */
    private String docId;
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 文件大小
     */
    private String fileSize;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The size is stored as the string it arrives as and is not parsed into a number.
     */
    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
