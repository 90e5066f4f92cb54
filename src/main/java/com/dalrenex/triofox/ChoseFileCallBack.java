/*
 * Receives chosen files, as a node list or one path, with the request code.
 */
package com.dalrenex.triofox;

import java.util.ArrayList;

public interface ChoseFileCallBack {
	public void OnFilesChosed(int requestCode, ArrayList<FileNode> files);

	public void OnFileChosed(int requestCode, String filePath);
}
