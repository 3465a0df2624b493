/*
 * Holds the cloud's reply to a version check: a status code, a message and the update details, as
 * plain fields with getters and setters. Callers branch on isSuccess and hasNewVersion.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

/**
 * 云端应答（版本检查）：code为0表示成功。
 */
public class ApiResponse implements Serializable {

    /**
     * An object whose code was never set holds 0 and so reports success.
     */
    private int code; // 0为成功
    private String msg;
    /**
     * Read through hasNewVersion; it has no getter in the bean form.
     */
    private boolean newVersion; // 是否有新版本
    private String versionName; // 最新版本号
    private String newVersionName; // 新版本名称
    private String title; // 更新提示标题
    private String content; // 更新提示内容
    private String type; // 更新方式
    private String updateContent; // 更新说明
    /**
     * Kept as text, so no number or unit parsing happens here.
     */
    private String apkSize; // 安装包大小
    private String downloadUrl; // 安装包地址
    private String currentVersion; // 本机版本

    /**
     * Success means exactly 0; any other code, negative ones included, is a failure.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public boolean hasNewVersion() {
        return newVersion;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Pairs with hasNewVersion, which returns the value stored here.
     */
    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getNewVersionName() {
        return newVersionName;
    }

    public void setNewVersionName(String newVersionName) {
        this.newVersionName = newVersionName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getApkSize() {
        return apkSize;
    }

    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
