/*
 * Callbacks an implementer provides: application access, setting the current directory, file
 * delete and rename, adding folders, and refreshing.
 */
package com.dalrenex.triofox;

public abstract interface MainActivityCallBack {
	public MainApplication getMainAppcalition();
	public void setCurrentDir(String currentDir);
	public void DeleteFile(String fullRemoteFile, long fileId);
	public void RenameFile(String fullRemoteFile);
	public void addFolder();
	public void refreshCurrentFragment();
}
