/*
 * Callback through which a download reports its maximum and current progress.
 */
package com.dalrenex.triofox;

public interface DownloadStatusCallBack {

    public void OnDownLoadStatusChanged(Integer max, Integer progress);

}
