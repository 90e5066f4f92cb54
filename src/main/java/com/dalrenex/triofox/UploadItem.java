package com.dalrenex.triofox;

/**
 * Pairs a local source file with its destination path in the cloud.
 */
public class UploadItem {
    /**
     * Upload local file path
     */
    public String LocalFilePath;
    /**
     * Cloud side upload file path
     */
    public String CloudFilePath;
}
