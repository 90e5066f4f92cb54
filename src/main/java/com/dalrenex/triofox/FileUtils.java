/*
 * Resolves the app's storage roots and turns picked content or tree Uris into file-system paths,
 * copying content into the upload cache when a path cannot be read directly. The config,
 * old-config and cache roots all go through getExtStorage. It uses the given directory when
 * external storage is mounted or no activity exists, and the activity's cache dir otherwise,
 * creating the directory if needed. Tree Uris are split into a volume id and a document path, and
 * the id is matched against StorageManager volumes: through the public API from Android R, and
 * through reflection before it. Most helpers read MainActivity.mThisActivity, so they need it to
 * be set first.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Objects;

public class FileUtils {

    /**
     * Chunk size in bytes for the read buffers and the buffered stream wrappers in copy; each loop
     * pass moves at most this many bytes.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Volume id that getVolumeIdFromTreeUri yields for a document id such as "primary:Download",
     * matched against the volume whose isPrimary is true.
     */
    private static final String PRIMARY_VOLUME_NAME="primary";

    private FileUtils() {
        /* Private constructor to prevent instantiation */
    }


    /**
     * Builds the config path under the directory found by getExternalStorage, appending
     * MainActivity.configStore to the slash-terminated path from getExtStorage.
     */
    public static String GetOldConfigRoot() {
        File streamStorage = getExternalStorage();
        return getExtStorage(streamStorage) + MainActivity.configStore;
    }

    /**
     * Returns the config path inside the app-specific external files dir. It returns null after
     * showing a Toast when that dir is unavailable or any step throws, so callers must handle
     * null.
     */
    public static String GetConfigRoot(){
        try {
            MainActivity.mThisActivity.getExternalFilesDir(null);
            File streamStorage = MainActivity.mThisActivity.getExternalFilesDir(null);
            if (streamStorage != null)
                return getExtStorage(streamStorage) + MainActivity.configStore;
            else {
                Toast.makeText(MainActivity.mThisActivity.getBaseContext(), "GetConfigRoot failed: Couldn't get ExternalFilesDir", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.mThisActivity.getBaseContext(), "GetConfigRoot failed: " + e, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Returns a base path that always ends in a slash, so callers append names directly. The
     * directory is created if absent, and a mkdirs failure is not reported.
     */
    public static String getExtStorage(File streamStorage) {
        String path;
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (state != null) {
            // Using contains rather than equals also accepts MEDIA_MOUNTED_READ_ONLY, whose value
            // "mounted_ro" includes "mounted".
            externalStorageAvailable = state.contains(Environment.MEDIA_MOUNTED);
        }
        if (externalStorageAvailable == true || MainActivity.mThisActivity == null){
            path = streamStorage + "/";
        } else{
            //external storage not mounted, fall back to the app cache dir
            path = MainActivity.mThisActivity.getCacheDir() + "/";
        }
        File dalrenexRoot = new File(path);
        if (!dalrenexRoot.exists())
            dalrenexRoot.mkdirs();
        return path;
    }


    /**
     * Starts at the app's external files dir and climbs parents while the absolute path contains
     * "/Android". For /storage/emulated/0/Android/data/<pkg>/files the loop visits <pkg>, data and
     * Android, then stops at /storage/emulated/0. A null files dir, or running out of parents,
     * throws NullPointerException through requireNonNull instead of looping.
     */
    public static File getExternalStorage(){
        File streamStorage = MainActivity.mThisActivity.getApplicationContext().getExternalFilesDir(null);

        // walk up until the path no longer contains "/Android"
        do {
            Objects.requireNonNull(streamStorage);
            streamStorage = streamStorage.getParentFile();
            streamStorage = Objects.requireNonNull(streamStorage);
        } while (streamStorage.getAbsolutePath().contains("/Android"));

        return streamStorage;
    }

    /**
     * Same base-directory choice as the config roots but with nothing appended, so the result is
     * the files dir, or the cache dir, plus a slash.
     */
    public static String GetCacheRoot(){
        return getExtStorage(MainActivity.mThisActivity.getExternalFilesDir(null));
    }

    //the following methods are used to get a useful path for the picked file

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Queries the Uri for the single "_data" column and returns the first row's value. It returns
     * null when there is no cursor, no row or no column. The cursor is closed in finally on every
     * path. getColumnIndexOrThrow throws if the provider returns columns but not _data.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                if(cursor.getColumnNames().length == 0) return null;
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Content Uris from the isGooglePhotosUri authority return their last path segment as is, and
     * other content Uris go through the _data lookup. File Uris return their path, and every other
     * scheme yields null.
     */
    public static String getPath(final Context context, final Uri uri) {
        // content provider
        if ("content".equalsIgnoreCase(uri.getScheme())) {

            // Google Photos
            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    //copy to newFile from file picked by user, and return the copy's path
    public static String getPathCopiedToCache(Context context, Uri uri) {
        try {
            // fromSingleUri can return null, and a null or unusable display name leads to null
            // without any copy being made.
            DocumentFile file = DocumentFile.fromSingleUri(context, uri);
            if (file != null) {
                String name = file.getName();
                if (!TextUtils.isEmpty(name)) {
                    // Keeps only the last path element of the display name, so a name containing
                    // slashes still maps to a single file directly inside the upload cache.
                    name = new File(name).getName();
                }
                // An existing file with the same name in the upload cache is overwritten, since
                // FileOutputStream truncates it.
                if (!TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)) {
                    File newFile = new File(GladSettings.GetUploadCacheRoot() + "/" + name);
                    if (!copyFile(context, uri, newFile)) return null;
                    return newFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and turned into a null result.
            e.printStackTrace();
        }
        return null;
    }

    // Copies fromUri into newFile and reports whether the whole stream was written; a partial
    // target file is removed.
    public static boolean copyFile(Context context, Uri fromUri, File newFile) {
        try (InputStream in = context.getContentResolver().openInputStream(fromUri)) {
            // openInputStream can return null; that counts as failure, and the target file is
            // never created.
            if (in == null ) return false;
            try (OutputStream out = new FileOutputStream(newFile)) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Covers read and write errors inside the inner block, including a failing close
                // of out. The exception is rethrown so the outer catch turns it into false.
                newFile.delete();
                throw e;
            }
            // Reached only after read returned -1 and out was closed, so true means the whole
            // stream is in newFile.
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Streams input to output through buffered wrappers and returns the number of bytes written; a
     * 5000-byte input is read as 2048, 2048 and 904. Both wrappers, and with them the streams
     * passed in, are closed in finally, and close failures are logged. On a read or write error
     * the exception is printed and the count reached so far is returned.
     */
    public static int copy(InputStream input, OutputStream output ) {
        int result = 0;
        try {
            final byte[] buffer = new byte[BUFFER_SIZE];
            BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE );
            BufferedOutputStream out = new BufferedOutputStream( output, BUFFER_SIZE );
            try {
                int n;
                while( (n = in.read(buffer, 0, BUFFER_SIZE)) != -1 ) {
                    out.write( buffer, 0, n );
                    result += n;
                }
                // Pushes the last partial buffer before the closes in finally run.
                out.flush();
            } finally {
                try { out.close(); }
                catch(IOException e){ Log.e( e.getMessage(), e.toString() ); }
                try { in.close(); }
                catch(IOException e){ Log.e( e.getMessage(), e.toString() ); }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the path only when it contains the upload cache root as a substring; any other path
     * is left alone and false is returned. A null path throws inside the try and also yields
     * false.
     */
    public static boolean deleteFileIfInCache(String fileWholePath) {
        try {
            if (fileWholePath.contains(GladSettings.GetUploadCacheRoot())) {
                return new File(fileWholePath).delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Joins the matching volume root and the part of the tree document id after the colon,
     * trimming one trailing separator from each. Volume "primary" at /storage/emulated/0 with id
     * "primary:Download/Sub" gives /storage/emulated/0/Download/Sub, and id "primary:" gives
     * /storage/emulated/0. When no volume matches, File.separator is returned rather than null.
     */
    @Nullable
    public static String getFullPathFromTreeUri(@Nullable final Uri uri, Context context) {
        if (uri == null) return  null;
        String volumePath = getVolumePath(getVolumeIdFromTreeUri(uri), context);
        if (volumePath == null) return File.separator;
        if (volumePath.endsWith(File.separator)) volumePath = volumePath.substring(0, volumePath.length() - 1);

        String documentPath = getDocumentPathFromTreeUri(uri);
        // The default "/" from getDocumentPathFromTreeUri trims to an empty string, which selects
        // the bare volume path below.
        if (documentPath.endsWith(File.separator)) documentPath = documentPath.substring(0, documentPath.length() - 1);

        if (documentPath.length() > 0) {
            if (documentPath.startsWith(File.separator)) return volumePath + documentPath;
            else return volumePath + File.separator + documentPath;
        }
        else return volumePath;
    }

    /**
     * Get Volume path
     *
     * return Path represents Storage.
     */
    private static String getVolumePath(final String volumeId, Context context) {
        // Below Lollipop no lookup is attempted, so getFullPathFromTreeUri returns File.separator.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return  null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getVolumePathForAndroid11AndAbove(volumeId, context);
        } else {
            return getVolumePathBeforeAndroid11(volumeId, context);
        }
    }

    /**
     * The primary volume matches the id "primary", and any other volume matches by UUID. Any
     * exception, such as a null StorageManager or a volume whose getDirectory returns null, yields
     * null.
     */
    private static String getVolumePathForAndroid11AndAbove(final String volumeId, Context context) {
        try {
            final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                if (volume.isPrimary() && PRIMARY_VOLUME_NAME.equals(volumeId)) {
                    return volume.getDirectory().getPath();
                }

                final String uuid = volume.getUuid();
                if (uuid != null && uuid.equals(volumeId)) return volume.getDirectory().getPath();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does the same matching as the Android R path, but looks up getVolumeList, getUuid, getPath
     * and isPrimary by reflection; any lookup or invoke failure returns null.
     */
    private static String getVolumePathBeforeAndroid11(final String volumeId, Context context) {
        try {
            final StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            final Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            final Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            final Method getUuid = storageVolumeClazz.getMethod("getUuid");
            final Method getPath = storageVolumeClazz.getMethod("getPath");
            final Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            final Object result = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                final Object storageVolumeElement = Array.get(result, i);
                final String uuid = (String) getUuid.invoke(storageVolumeElement);
                // A null Boolean would throw on unboxing in the check below and end in the catch,
                // which returns null.
                final Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && PRIMARY_VOLUME_NAME.equals(volumeId)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }

                // other volumes?
                if (uuid != null && uuid.equals(volumeId)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }
            }
            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the text before the first colon of the tree document id, so "1A2B-3C4D:Music" gives
     * "1A2B-3C4D"; an id without a colon is returned whole.
     */
    private static String getVolumeIdFromTreeUri(@NonNull final Uri uri) {
        final String docId = DocumentsContract.getTreeDocumentId(uri);
        final String[] split = docId.split(":");

        if (split.length > 0) return split[0];
        else return null;
    }

    /**
     * Returns the text between the first and second colon of the document id. When the id has
     * nothing after its colon, File.separator is returned.
     */
    private static String getDocumentPathFromTreeUri(@NonNull final Uri uri) {
        final String docId = DocumentsContract.getTreeDocumentId(uri);
        final String[] split = docId.split(":");
        if (split.length >= 2 && split[1] != null) return split[1];
        else return File.separator;
    }

    /**
     * Copies every direct child of fromPath into newDir through copyFile, deleting each source
     * child after its copy call, then deletes the source folder. newDir is concatenated directly
     * with each child name, so it must end with a separator. The copy uses
     * MainActivity.mThisActivity as its Context.
     */
    public static void moveFolder(String fromPath, String newDir){
        DocumentFile srcfolder = DocumentFile.fromFile(new File(fromPath));
        DocumentFile[] contents = srcfolder.listFiles();
        File dir = new File(newDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        for (DocumentFile tocopy: contents){
            String tocopyNew = newDir + tocopy.getName();
            File newFile = new File(tocopyNew);
            FileUtils.copyFile(MainActivity.mThisActivity, tocopy.getUri(), newFile);
            //delete file (move operation)
            tocopy.delete();
        }
        srcfolder.delete();
    }

    /**
     * Recursive Delete for Local Folder
     * @param fromFileFolder the current folder for deletion
     */
    static void recurDelFolder(String fromFileFolder) {
        // Deletes depth-first, so children are removed before the folder itself. An item that
        // cannot be deleted now is scheduled with deleteOnExit instead of failing the call. A
        // missing path or an empty folder goes straight to the final delete.
        File file = new File(fromFileFolder);

        String[] files = file.list();//file.list method returns an array of strings naming the files and directories in the directory denoted by this abstract pathname.

        if (files == null || files.length == 0) {
            // File does not exist and return null OR Folder being deleted is already empty - empty folders cannot be "deleted recursively"

        } else {
            //tra qua het file cua cai can xoa neu file lai tiep tuc la folder thi se quet tiep con file cua chung cho den khi tra ve cac blob
            for (String child : files) {
                File childFile = new File(file, child);
                if (childFile.isDirectory()) {
                    FileUtils.recurDelFolder(childFile.getPath());
                } else {
                    if (!childFile.delete()) {
                        childFile.deleteOnExit();
                    }
                }
            }
        }

        if (!file.delete()) { //delete() method of File class Java method to delete a file or a directory denoted by the specified abstract pathname.
            file.deleteOnExit();
        }
    }





}
