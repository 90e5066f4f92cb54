/*
 * Detects whether a document opened in a writable mode was changed while open by comparing MD5
 * digests of the local file taken at open and at close. When the digests differ, the document is
 * marked dirty and its id, with the namespace-root prefix stripped, is queued for upload together
 * with the file path.
 */
package com.dalrenex.triofox;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

class CloseListener implements ParcelFileDescriptor.OnCloseListener {
	private static final String ROOT = "GladNameSpaceRoot";
	String mDocId;
	String mFilePath;
	String mMode;
	String mCheckSum;

	/**
	 * Reads the file in 1 KB chunks until read returns -1, feeding only the bytes actually read
	 * into the digest.
	 */
	public static byte[] createChecksum(String filename) throws Exception {
		InputStream fis = new FileInputStream(filename);
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		fis.close();
		return complete.digest();
	}

	// converts the MD5 digest of the file to a HEX string
	public static String getMD5Checksum(String filename) throws Exception {
		byte[] b = createChecksum(filename);
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving a
			// zero-padded pair: byte 0x0a gives 266, then "10a", then "0a".
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	public CloseListener(String pDocId, String pFilePath, String pMode) {
		mDocId = pDocId;
		mFilePath = pFilePath;
		mMode = pMode;
		// read original file md5
		try {
			// Left null if the file cannot be read, which later makes onClose skip the comparison.
			mCheckSum = getMD5Checksum(mFilePath);
		} catch (Exception e) {
			Log.e("GladProvider", "GladDocumentProvider, CloseListener: "
					+ e.getMessage());
		}
	}

	@Override
	public void onClose(IOException e) {
		Log.w("GladProvider", "---Close Document:" + mDocId + ","
				+ mFilePath + ",closed:" + mMode);
		// 1. check file type, if it is w, check MD5 has been changed or not
		if (mMode.indexOf('w') != -1) {
			String currentChecksum = "";
			try {
				currentChecksum = getMD5Checksum(mFilePath);
			} catch (Exception e1) {
				Log.e("GladProvider", "GladDocumentProvider, onClose: "
						+ e1.getMessage());
			}
			if (currentChecksum != null && mCheckSum != null) {
				if (currentChecksum.compareTo(mCheckSum) != 0) {
					// 2. if changed, mark dirty flag using docId and start
					// upload(update) item to server
					Log.w("GladProvider", "openDocument:" + mDocId + ","
							+ mFilePath + "," + currentChecksum + ","
							+ mCheckSum
							+ ",closed, file changed****");
					GladFileMgr.GFMUpdateItemDirtyFlag(mDocId,
							1, true);
					String id = mDocId;
					if (id.startsWith(ROOT)) {
						// ROOT has 17 characters, so "GladNameSpaceRoot/abc" becomes "abc", with
						// the separator dropped as well.
						id = id.substring(ROOT.length() + 1);
					} else if (id.startsWith("/" + ROOT)) {
						id = id.substring(ROOT.length() + 1);
					}
					AsyncUpload.UploadFile(id, mFilePath);
				}
			}
		}
	}
}
