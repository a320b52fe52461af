/*
 * Looks up a download task by its name and save folder; both are plain strings that nothing here
 * checks.
 */
package com.pingan.openbank.api.sdk.entity;

/**
 * 下载进度查询请求
 */
public class ProgressRequest {

    /**
     * 任务名称
     */
    private String taskName;
    /**
     * 文件保存目录
     */
    private String downPath;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getDownPath() {
        return downPath;
    }

    public void setDownPath(String downPath) {
        this.downPath = downPath;
    }
}
