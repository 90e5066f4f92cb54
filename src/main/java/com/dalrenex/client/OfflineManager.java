/*
 * Maps cloud paths to files under one local cache root, reports how much space that cache and the
 * preview and icon caches use, and deletes them on request. getDalrenexRootCacheFolder picks the
 * root (external Downloads plus "/gcachedir", or the activity's cache dir when storage is not
 * mounted) and stores it in a shared static only once the folder exists. The other methods build
 * on that root. Size and clear operations ask GladFileMgr for offline items, turn each into its
 * local path, and spare or count only files whose path string matches exactly.
 */
package com.dalrenex.client;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dalrenex.triofox.FileNode;
import com.dalrenex.triofox.FileUtils;
import com.dalrenex.triofox.GladFileMgr;
import com.dalrenex.triofox.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class OfflineManager extends WcfClientLibBase {

    private String canonicalUserName = "";

    public static final String OfflineMetaDir = ".keep";
    public static final String FileCacheMetaDir = ".fcache";
    public static final String DirCacheMetaDir = ".dcache";

    /**
     * Keeps only ASCII letters and digits and stops once the result is longer than 10, so at most
     * 11 characters survive; e.g. "ab-cd_0123456789" becomes "abcd0123456". Null leaves the
     * previous value in place.
     */
    public void setCanonicalUserName(String userName) {
        if (userName == null)
            return;
        String result = "";
        for (int i = 0; i < userName.length(); i++) {
            char cur = userName.charAt(i);
            if ((cur >= 'a' && cur <= 'z') || (cur >= 'A' && cur <= 'Z') || (cur >= '0' && cur <= '9')) {
                result += Character.toString(cur);
                if (result.length() > 10)
                    break;
            }
        }
        this.canonicalUserName = result;
    }

    //initialized lazily on first use
    static String m_DalrenexRootCacheFolder;
    public static String getDalrenexRootCacheFolder(){
        if (m_DalrenexRootCacheFolder != null)
            return m_DalrenexRootCacheFolder;
        String rootCacheDir = FileUtils.getExternalStorage().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        String state = Environment.getExternalStorageState();
        // contains() also matches the read-only mounted state, since its name starts with the
        // mounted state's name.
        boolean extExist = (state != null && state.contains(Environment.MEDIA_MOUNTED));
        // Without a live activity the external path is kept even though storage is not mounted.
        if (!extExist){
            if (MainActivity.mThisActivity != null)
                rootCacheDir = MainActivity.mThisActivity.getCacheDir().getPath();
        }
        rootCacheDir = rootCacheDir + "/gcachedir";
        File dir = new File(rootCacheDir);
        if (!dir.exists()){
            // mkdir fails if the parent is missing or another caller created the folder first, so
            // isDirectory is checked before falling back to mkdirs.
            if (!dir.mkdir()){
                //can't make directory
                if (!dir.isDirectory()){
                    //retry creating the parent directories too
                    dir.mkdirs();
                    if (!dir.isDirectory()){
                        // Returns the path uncached so callers still get a string, even though the
                        // folder could not be made.
                        return rootCacheDir;
                    }
                }
            }   
        }
        if (!dir.isDirectory())
        {
            return rootCacheDir;
        }
        m_DalrenexRootCacheFolder = rootCacheDir;
        return rootCacheDir;
    }
    
    /**
     * Deletes depth-first so each folder is empty before its own delete; delete results are
     * ignored. If listFiles returns null this throws, which clearEverything catches and reports as
     * false.
     */
    static void clearDalrenexCacheFolder(File folder){
    	if (folder.isDirectory()){
    		File[] files = folder.listFiles();
    		for (File file: files){
    			clearDalrenexCacheFolder(file);
    		}
    	}
    	folder.delete();
    }
    
    
    
    public static boolean clearPreviewAndIconCache(Context context) {
        // The && short-circuits, so the icon cache is cleared only when the preview cache was
        // fully cleared.
        return clearPreviewCache(context) && clearIconCache(context);
    }
    
    
    private static boolean clearIconCache(Context context) {
        String filePath = GladFileMgr.getIconCachePath(context);
        return deleteFilesInDir(new File(filePath));
    }
    
    private static boolean clearPreviewCache(Context context) {
        String filePath = GladFileMgr.getFilePreviewCachePath(context);
        return deleteFilesInDir(new File(filePath));
    }
    
    /**
     * Returns the total bytes of regular files under both cache folders; the folders' own entry
     * sizes are not counted.
     */
    public static long getPreviewAndIconCacheSize(Context context)
    {
    	File previewDir = new File(GladFileMgr.getFilePreviewCachePath(context));
    	long previewSize = getFolderSize(previewDir);
    	File iconCacheDir = new File(GladFileMgr.getIconCachePath(context));
    	long iconSize = getFolderSize(iconCacheDir);
    	return (previewSize + iconSize);
    }
    
    public static long getFileCacheSize(){
    	File cacheDir = new File(OfflineManager.getDalrenexRootCacheFolder());
    	return getFolderSize(cacheDir);
    }
    
    public static long getFavoriteCacheSize(){
    	// Building each local path also creates its parent folders as a side effect of
    	// getLocalFilePathByCloudFullPath.
    	ArrayList<FileNode> favList = GladFileMgr.GFMListAllOfflineItems();
		ArrayList<String> favPathList = new ArrayList<String>();
		for (FileNode node : favList){
        	String cachePath = getLocalFilePathByCloudFullPath(node.cloudFullPath);
			favPathList.add(cachePath);
			Log.d("Offline", "clearFileCache: fav list: " + cachePath);
		}
		return getFavoriteFolderSize(new HashSet<String>(favPathList), 
				new File(OfflineManager.getDalrenexRootCacheFolder()));
    }
    
    /**
     * Sums only files whose path string is in the set, so a match depends on both sides using the
     * same root and "/" joins.
     */
    private static long getFavoriteFolderSize(Set<String> localPathSet, File root){
    	long size = 0;
    	if (root.isDirectory())
    	{
    		File[] files = root.listFiles();
    		for (File f : files)
    		{
    			size += getFavoriteFolderSize(localPathSet, f);
    		}
    	}
        else
        {
        	if (localPathSet.contains(root.toString()))
        		size += root.length();
        }
    	return size;        
    }
    
    /**
     * Recurses into directories and adds file lengths at the leaves; for a missing file, length()
     * gives 0.
     */
    public static long getFolderSize(File root)
    {
        long size = 0;
    	if (root.isDirectory())
    	{
    		if (root != null && root.listFiles().length > 0)
            {
                File[] files = root.listFiles();
                for (File f : files)
                {
                    size += getFolderSize(f);
                }
            }            
    	}
        else
        {
        	size = root.length();
        }
        return size;        
    }
    
    
    public static boolean deleteFilesInDir(File fileOrDirectory) {
        // A null listing means the path is not a directory or could not be read; this is treated
        // as nothing to delete.
        if (fileOrDirectory.listFiles() == null)
            return true;
        File[] files = fileOrDirectory.listFiles();
        boolean result = true;
        for (File file : files) {
            if (file.isDirectory()) {
                if (!deleteFilesInDir(file))
                    result = false;
            }
            // After the first failure, later entries in this folder are left in place, but
            // subfolders are still recursed.
            if (result){
            	if ( !file.delete())
                    result = false;
            }
        }
        // Removes only the contents; deleteDir also removes the folder itself, and only when all
        // of its contents went first.
        return result;
    }
    
    public static boolean deleteDir(File fileOrDirectory){
        return deleteFilesInDir(fileOrDirectory) && fileOrDirectory.delete();
    }
    
    /**
     * Deletes every cached file that is not an offline item, so offline copies survive a cache
     * clear.
     */
    public static boolean clearFileCache(){
    	ArrayList<FileNode> favList = GladFileMgr.GFMListAllOfflineItems();
		ArrayList<String> favPathList = new ArrayList<String>();
		for (FileNode node : favList){
        	String cachePath = getLocalFilePathByCloudFullPath(node.cloudFullPath);
			favPathList.add(cachePath);
			Log.d("Offline", "clearFileCache: fav list: " + cachePath);
		}
    	return deleteNonFavorites(new HashSet<String>(favPathList), 
    			new File(OfflineManager.getDalrenexRootCacheFolder()));
    }
    
    private static boolean deleteNonFavorites(Set<String> localPathSet, File rootFile){
        File[] files = rootFile.listFiles();
        if (files == null)
            return true;
		boolean isSuccess = true;
        for (File file : files) {
        	// Entries in the keep set are skipped whole, directories included.
        	if (!localPathSet.contains(file.toString()))
        	{
	            if (file.isDirectory()) {
	                if (!deleteNonFavorites(localPathSet, file))
	                	isSuccess = false;
	            }
	            // A folder that still holds a kept file cannot be deleted, so it makes the overall
	            // result false.
	            if ( !file.delete())
	            	isSuccess = false;
	            // Strips the root prefix to get the cloud-relative path, e.g. root + "/docs/a.txt"
	            // gives "/docs/a.txt". It is sent even when the delete failed.
	            GladFileMgr.GFMUpdateFileInCacheFlag(file.toString().substring(OfflineManager.getDalrenexRootCacheFolder().length()), 0, true);
	            Log.d("Offline", "deleteNonFavorites: " + file.toString());
            }
        }        
        return isSuccess;
    }
    
    
    public static boolean clearEverything(){
    	String rootCacheDir = OfflineManager.getDalrenexRootCacheFolder();
    	File cacheDir=new File(rootCacheDir);
    	try{
    		clearDalrenexCacheFolder(cacheDir);
    	}catch(Exception e)
    	{
    		Log.e("GladProvider", "OfflineManager, clearEverything: " + e.getMessage());
    		return false;
    	}
    	return true;
    } 

    /**
     * Joins folder and name with "/" and prefixes the root, e.g. "docs" and "a.txt" give
     * root/docs/a.txt, or root/a.txt for an empty folder. Unlike the full-path variants, it
     * creates no folders.
     */
    public static String getLocalFilePathByCloudPath(String folderPath, String fileName) {
        String cloudFullPath = folderPath;
        if ((cloudFullPath == null) || (cloudFullPath.length() == 0)) {
            cloudFullPath = fileName;
        } else {
            cloudFullPath = String.format("%s/%s", cloudFullPath, fileName);
        }
        String st = String.format("%s/%s", OfflineManager.getDalrenexRootCacheFolder(), cloudFullPath);
        return st;
    }

    public static String getLocalFilePathByCloudFullPath(String cloudFullPath) {
        try {
            String rootCacheDir = OfflineManager.getDalrenexRootCacheFolder();

            String localFilePath = rootCacheDir;
            // A leading slash already separates root and path, so only paths without one get "/"
            // added; e.g. "/docs/a.txt" becomes root/docs/a.txt.
            if (cloudFullPath.startsWith("/")) {
                localFilePath = String.format("%s%s", localFilePath, cloudFullPath);
            } else {
                localFilePath = String.format("%s/%s", localFilePath, cloudFullPath);
            }
            int index = localFilePath.lastIndexOf('/');
            String foldername = localFilePath.substring(0, index);
            File folder = new File(foldername);
            if (folder.exists() == false)
            {
                // The parent folder is created so a caller can write the file straight away.
                folder.mkdirs();
            }
            return localFilePath;
        } catch (Exception e) {
            Log.e("GladProvider", "OfflineManager, getLocalFilePathByCloudFullPath: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the same local path as getLocalFilePathByCloudFullPath but returns the absolute path
     * of its parent folder, creating that folder if needed.
     */
    public static String getLocalFileConatinerByCloudFullPath(String cloudFullPath) {
        try {
            String rootCacheDir = OfflineManager.getDalrenexRootCacheFolder();

            String localFilePath = rootCacheDir;
            if (cloudFullPath.startsWith("/")) {
                localFilePath = String.format("%s%s", localFilePath, cloudFullPath);
            } else {
                localFilePath = String.format("%s/%s", localFilePath, cloudFullPath);
            }
            int index = localFilePath.lastIndexOf('/');
            String foldername = localFilePath.substring(0, index);
            File folder = new File(foldername);
            if (folder.exists() == false)
            {
                folder.mkdirs();
            }
            // container
            String container = folder.getAbsolutePath();
            Log.i("openin", "GetContainer - " + container);
            return container;
        } catch (Exception e) {
            Log.e("GladProvider", "OfflineManager, getLocalFileConatinerByCloudFullPath: " + e.getMessage());
            return null;
        }
    }

}
