/*
 * Exposes the cloud drive to the system document picker as one root whose id is GladNameSpaceRoot.
 * Document ids are slash-separated cloud paths relative to that root, and the root's children are
 * listed with an empty base, so a top-level folder gets the id "Docs" and a file in it
 * "Docs/report.txt". Child listing, document queries and opens first check that a login token and
 * endpoint are stored in settings, and throw FileNotFoundException otherwise. Listing goes through
 * AsyncDir and node lookups and placeholder creation through GladFileMgr. openDocument takes a
 * file lock, downloads or locates a local copy, and returns a descriptor whose CloseListener runs
 * when the caller closes it.
 */
package com.dalrenex.triofox;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GladDocumentProvider extends DocumentsProvider {

    private static final String Summary = "Triofox Drive Root";
    /**
     * Serves as both the root id and the document id of the root folder; the path helpers strip it
     * together with the character that follows.
     */
    private static final String ROOT = "GladNameSpaceRoot";

    /**
     * Root columns returned when the caller passes a null projection.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
            Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS,
            Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES };

        /**
         * Document columns returned for a null projection; COLUMN_ICON is not among them, so the
         * icon includeFile adds is kept only when a caller's projection asks for it.
         */
        private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE };

        /**
         * Turns a document id into the path form LockMgr uses, e.g. "GladNameSpaceRoot/Docs/a.txt"
         * becomes "Docs/a.txt", then asks for that file's lock; openDocument refuses the open when
         * this returns false.
         */
        boolean LockFile(String cmd){
        	if (cmd.startsWith(ROOT))
        		cmd = cmd.substring(ROOT.length() + 1);
        	else if (cmd.startsWith("/" + ROOT))
        		cmd = cmd.substring(ROOT.length() + 1);
           return LockMgr.mLockMgr.GrabFileLock(cmd);
        }
        
        
        /**
         * Strips the prefix the same way LockFile does, then passes the path to LockMgr.Touch;
         * queryDocument calls it only for files.
         */
        void TouchFile(String cmd){
        	if (cmd.startsWith(ROOT))
        		cmd = cmd.substring(ROOT.length() + 1);
        	else if (cmd.startsWith("/" + ROOT))
        		cmd = cmd.substring(ROOT.length() + 1);
        	LockMgr.mLockMgr.Touch(cmd);
        }

        /**
         * Nothing is prepared here; each query opens and closes its own GladSettings.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Builds the single root row. The title falls back to the productname string resource when
         * settings hold none, and the summary falls back to an empty string. If reading settings
         * throws before the fallback, the exception is only logged and the row is still returned,
         * with a null title.
         */
        @Override
        public Cursor queryRoots(String[] projection) {
    		String rootProductName = null;
    		String userName = "";
    		
    		Log.w("GladProvider", "Query Roots");

            final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
            GladSettings sett = new GladSettings();
            String localToken = null;
            try {
            	rootProductName = sett.GetSetting("ProductName");
        		if (rootProductName == null)
        			rootProductName = getContext().getString(R.string.productname);

        		String t = sett.GetSetting("UserName");
        		if (t != null)
        			userName = t;
        		localToken = sett.GetSetting("ltoken");
            }
            catch(Exception ep)
            {
            	Log.e("GladProvider", "GladDocumentProvider, queryRoots: " +ep.getMessage());
            }
            // Placed after the try so the settings are closed whether or not a read failed.
            sett.Close();
            
            // The token only picks the log message here; the root is reported whether or not a
            // login exists.
            if (localToken == null || localToken.isEmpty())
            	Log.w("GladProvider", "Query Roots:no application");
            else
            	Log.w("GladProvider", "Query Roots:has application");
            
            // RowBuilder.add by column name fills only columns present in the cursor, so values
            // for columns outside the projection are dropped; the available bytes value is a fixed
            // 1000000, not a measured figure.
            final MatrixCursor.RowBuilder row = result.newRow();
            // Adding a row with its root id
            row.add(Root.COLUMN_ROOT_ID, ROOT);
            // You can provide extra information on how to treat this root in DocumentsUI
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
            // Title for the root
            row.add(Root.COLUMN_TITLE, rootProductName);
            // Summary for this root
            row.add(Root.COLUMN_SUMMARY, userName);
            // Document id for the root folder
            row.add(Root.COLUMN_DOCUMENT_ID, ROOT);
            // in mime types, we can include multiple types delimited by \n
            row.add(Root.COLUMN_MIME_TYPES, getChildMimeTypes());
            // Free space reported for this root
            row.add(Root.COLUMN_AVAILABLE_BYTES, 1000000);
            // An icon for the root
            row.add(Root.COLUMN_ICON, R.drawable.ic_logo);
            return result;
        }

        /**
         * Lists one folder through AsyncDir.Dir after mapping the document id to its cloud path. A
         * null or unsuccessful result becomes FileNotFoundException. An exception while adding
         * rows is only logged, so the cursor may return with just the entries added before it.
         */
        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
                String sortOrder) throws FileNotFoundException {
        	
            final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
            Log.w("GladProvider", "queryChildDocuments:" + parentDocumentId);
            
            if (HasApplication() == false)
            {
                Log.w("GladProvider", "queryChildDocuments:"+parentDocumentId+",not application");
            	throw new FileNotFoundException("Client is not runing");
            }
            String realDocId = parentDocumentId;
            // The root id is listed as the empty path, and child ids are then built with no
            // leading prefix. Ids that still carry the root prefix are stripped as well.
            if (parentDocumentId.compareTo(ROOT) == 0) {
            	realDocId = "";
            } else if (parentDocumentId.startsWith(ROOT + "/")) {
            	realDocId = parentDocumentId.substring(ROOT.length() + 1);
            }
        	
        	// Rows are added with realDocId as their base, so entries at the root get their bare
        	// names as ids, matching the empty path used for the root.
        	DirResult dr = AsyncDir.Dir(realDocId);
            if (dr == null){
            	Log.w("GladProvider", "queryChildDocuments:failed to list dir");
            	throw new FileNotFoundException();
            }
            
            
            if (dr.isSuccess() == false) {
            	Log.w("GladProvider", "queryChildDocuments:failed to list dir:"+dr.getReason());
            	throw new FileNotFoundException();
            }
            try {
                for(int i=0;i<dr.Contents.size();i++) {
                   includeFile(result, realDocId, dr.Contents.get(i));
                } 
            	
            }
            catch(Exception ep)
            {
            	Log.e("GladProvider", "GladDocumentProvider, queryChildDocuments: " +ep.getMessage());
            }
            return result;
        }

        /**
         * Registers a new folder or file under the parent and returns its id without checking
         * mimeType beyond the "/directory" test.
         */
        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) {
        	// The new document id is the parent id plus "/" plus the display name, e.g. "Docs" +
        	// "report.txt" gives "Docs/report.txt". At the root it is the display name alone.
        	String newFullPath = (parentDocumentId.compareTo(ROOT) == 0 ? "" : parentDocumentId + "/") + displayName;
            Log.w("GladProvider", "createDocument:"+newFullPath+","+mimeType);
            
        	// An existing node at that path ends the call with null instead of an id.
        	FileNode fn = GladFileMgr.GFMGetFileNode(newFullPath);
        	if (fn != null)
        		return null;
        	
        	// Folders go to AsyncMD.CreateDir with any root prefix removed, then the parent is
        	// passed to AsyncDir.SyncedDir, as the empty path when it is the root.
        	if (mimeType.contains("/directory"))
        	{
        		AsyncMD.CreateDir(newFullPath.startsWith(ROOT) ? newFullPath.substring(ROOT.length() + 1) : newFullPath);
        		AsyncDir.SyncedDir(parentDocumentId.compareTo(ROOT) == 0 ? "" : parentDocumentId);
        	}
        	else
        	{
        		// Files are only registered through GFMInsertFileItem with the same numeric
        		// arguments openDocument uses for an unknown file; the returned id is newFullPath,
        		// which keeps any root prefix that realId drops.
        		String realId = newFullPath;
        		if (newFullPath.startsWith(ROOT))
        			realId = newFullPath.substring(ROOT.length() + 1);
        		else if (newFullPath.startsWith("/" + ROOT))
        			realId = newFullPath.substring(ROOT.length() + 1);
        		
                GladFileMgr.GFMInsertFileItem(realId, 0, 120, 0, 1, 0, true, 0, 0L, 0L);
        		
        	}
        	return newFullPath;
        }
        
        /**
         * Only logs the request and returns null; nothing is renamed.
         */
        @Override
        public String renameDocument(String documentId, String displayName) {
            Log.w("GladProvider", "renameDocument:" + documentId + "," + displayName);
            return null;
        }

        /**
         * Builds one row for a document id. Either root id gets a synthetic folder node stamped
         * with the current time. Any other id must be known to GladFileMgr; its id is split at the
         * last '/' so includeFile can rebuild it from the parent path and the name.
         */
        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            Log.w("GladProvider", "queryDocument:" + documentId);
            
            if (HasApplication() == false)
            {
                Log.w("GladProvider", "queryDocument:"+documentId+",not application");
            	throw new FileNotFoundException("Client is not runing");
            }
            
            final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
            // If documentId is for the tree root
            if (documentId.compareTo("GladCloudRoot") == 0 || documentId.compareTo(ROOT) == 0) {
            	FileNode tn = new FileNode();
            	tn.Key = ROOT;
            	tn.Size = 0;
            	tn.IsFolder = true;
            	tn.LastModified = new Date().toGMTString();
                // The base is empty, so the row's document id is the node key, ROOT.
                includeFile(result, "", tn);
            }
            // If documentId is for a file or folder
            else {
                FileNode fnode = GladFileMgr.GFMGetFileNode(documentId);
                if (fnode == null){
                	Log.w("GladProvider", "queryDocument:" + documentId+",failed to get file info");
                	throw new FileNotFoundException();
                }
                String leftPath = "";
                FileNode dv = new FileNode();
                // E.g. "Docs/sub/a.txt" splits into leftPath "Docs/sub" and key "a.txt", and
                // includeFile joins them back into the same id; an id without '/' keeps an empty
                // leftPath.
                int found = documentId.lastIndexOf('/');
                if (found == -1){
                	dv.Key = documentId;
                }
                else {
	                leftPath = documentId.substring(0,found);
	                dv.Key = documentId.substring(found+1);                
	            	Log.w("GladProvider", "queryDocument:" + documentId+","+leftPath + "," + dv.Key);                
                }
                dv.Size = fnode.getSize();
                dv.LastModified = fnode.getLastModified();
                dv.setIsFolder(fnode.isIsFolder());
                // Only files are touched, and only after the lookup succeeded.
                if (fnode.IsFolder == false)
                	TouchFile(documentId);
            	
                includeFile(result, leftPath, dv);
            }       
			return result;
        }
        
        /**
         * Returns a descriptor on a local copy of the cloud file. Read modes download the file
         * first. Write modes register a placeholder for an unknown file, download only when the
         * mode also has 'r' or 'a', and otherwise use the offline path for the cloud path. The
         * lock must be granted first, and every failure reaches the caller as
         * FileNotFoundException.
         */
        @Override
        public ParcelFileDescriptor openDocument(final String documentId,
                final String mode, CancellationSignal signal) throws FileNotFoundException {
            Log.w("GladProvider", "+++openDocument:" + documentId + "," + mode);
            
            // A null mode is treated as "r", so realMode is never null below.
            String realMode = mode;
            if (realMode == null)
            	realMode = "r";
            
            if (HasApplication() == false)
            {
                Log.w("GladProvider", "openDocument:"+documentId+",not application");
            	throw new FileNotFoundException("Client is not runing");
            }
            
            // The lock is requested before any download, so a refusal stops the open with nothing
            // fetched.
            if (LockFile(documentId) == false)
    			throw new FileNotFoundException();
    		
            try {
        		String localFullPath = null;
                // E.g. mode "w" on an existing file skips the download and uses the offline path,
                // "rw" downloads first, and for a new file both modes use the offline path after
                // the placeholder insert.
                if (realMode != null && (realMode.indexOf('w') != -1)) {
                	FileNode fn = GladFileMgr.GFMGetFileNode(documentId);
                    if (fn == null)
                    	GladFileMgr.GFMInsertFileItem(documentId, 0, 120, 0, 1, 0, true, 0, 0L, 0L);
                    else if (realMode.indexOf('a') != -1 || realMode.indexOf('r') != -1)
                    	localFullPath = AsyncDownloadFile.DownloadFile(documentId);
                    
                    if (localFullPath == null)
                    	localFullPath = OfflineManager.getLocalFilePathByCloudFullPath(documentId);
                }
                else {
                	// Read modes need a downloaded copy; a null path means the file cannot be
                	// opened.
                	localFullPath = AsyncDownloadFile.DownloadFile(documentId);
                    if (localFullPath == null)
                    	throw new FileNotFoundException();
                }
               
            	// The handler makes the close callback run on the main looper.
            	Handler handler = new Handler(getContext().getMainLooper());
            	final File file = new File(localFullPath);
                try {
                    // An empty local file is created when none exists, so a new document can be
                    // opened.
                    if (file.exists() == false)
                    	file.createNewFile();
                    Log.w("GladProvider", "openDocument:" + documentId+","+realMode + "," + localFullPath+"," + file.length());
                    // Read modes still receive a read-write descriptor with the same close
                    // listener.
                    if (realMode != null && (realMode.indexOf('w') != -1)) {
                    	// Only truncating modes truncate the local copy. The CloseListener runs on the main
                    	// looper once the caller closes the descriptor.
                    	int pfdMode = ParcelFileDescriptor.MODE_READ_WRITE;
                    	// E.g. "w" and "rwt" give READ_WRITE with TRUNCATE, "wa" gives READ_WRITE
                    	// with APPEND, and "rw" gives READ_WRITE alone.
                    	if (realMode.indexOf('t') != -1 || realMode.equals("w"))
                    		pfdMode |= ParcelFileDescriptor.MODE_TRUNCATE;
                    	if (realMode.indexOf('a') != -1)
                    		pfdMode |= ParcelFileDescriptor.MODE_APPEND;
                    	return ParcelFileDescriptor.open(file, pfdMode, handler, new CloseListener(documentId, localFullPath, realMode));
                    }
                    else
                    	return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE, handler, new CloseListener(documentId, localFullPath, realMode));
                } 
                catch (IOException ex) {
                    // IOException from creating or opening the file becomes FileNotFoundException,
                    // which the outer catch then handles too.
                    Log.e("GladProvider", "GladDocumentProvider, openDocument: " +ex.getMessage());
                    throw new FileNotFoundException();
                }
            }
            catch(Exception ep)
            {
            	// Catches every failure, including the FileNotFoundExceptions thrown above, logs
            	// it with the id and mode, and throws a fresh FileNotFoundException with no
            	// message.
            	Log.e("GladProvider", "GladDocumentProvider, openDocument: "+documentId+"," +ep.getMessage()+","+realMode);
            	throw new FileNotFoundException();
            	
            }
        }
    	
        /**
         * Joins the accepted MIME patterns into one newline-separated string; since they come from
         * a HashSet their order is unspecified, and every entry, the last included, ends with a
         * newline.
         */
        private String getChildMimeTypes() {
            // We can list multiple mime types, delimited by newlines.
            final Set<String> mimeTypes = new HashSet<String>();
            mimeTypes.add("application/*");
            mimeTypes.add("image/*");
            mimeTypes.add("text/*");
            mimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");

            final StringBuilder mimeTypesBuilder = new StringBuilder();
            for (String mimeType : mimeTypes) {
                mimeTypesBuilder.append(mimeType).append("\n");
            }

            return mimeTypesBuilder.toString();
        }

        /**
         * A null projection selects every default document column.
         */
        private static String[] resolveDocumentProjection(String[] projection) {
            return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
        }
        
        /**
         * True only when both the ltoken and lendpoint settings are non-null and non-empty; the
         * settings are read once and closed before the checks.
         */
        private boolean HasApplication() {
        	GladSettings settings = new GladSettings();
        	String token = settings.GetSetting("ltoken");
        	String endpoint = settings.GetSetting("lendpoint");
        	settings.Close();
        	if (token == null)
        		return false;
        	if (token.isEmpty() == true)
        		return false;
        	
        	if (endpoint == null)
        		return false;
        	if (endpoint.isEmpty() == true)
        		return false;
        	return true;
        }
        private static String[] resolveRootProjection(String[] projection) {
            return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
        }
        
        /**
         * Adds one row for a node. Folders get MIME_TYPE_DIR and create support; files get write
         * and delete flags and a type from their extension, keeping "text/log" when the name has
         * no dot. The id is baseId + "/" + key, or the key alone when baseId is empty, and the
         * display name is always the key alone.
         */
        private void includeFile(final MatrixCursor result, String baseId, FileNode fd){
        	int flags = 0;
        	String mimeType = "text/log";
        	if (fd.IsFolder)
        	{
        		flags = Document.FLAG_DIR_SUPPORTS_CREATE;
    	        mimeType = Document.MIME_TYPE_DIR;
        	}
        	else
        	{
        		flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
                try {
                	// Uses only the text after the last dot, so "archive.tar.gz" is looked up as
                	// "gz". An unknown extension falls back to a generic binary type.
                	int found = fd.Key.lastIndexOf('.');
                	if (found != -1)
                	{
                		String ext = fd.Key.substring(found + 1).toLowerCase(Locale.ROOT);
                		MimeTypeMap map = MimeTypeMap.getSingleton();
                		mimeType = map.getMimeTypeFromExtension(ext);
                		if (mimeType == null)
                			mimeType = "application/octet-stream";
                	}
                }     
               catch(Exception ep)
               {
               	// A failure in the type lookup is only logged; the row is still added with
               	// whatever mimeType holds.
               	Log.e("GladProvider", "GladDocumentProvider, includeFile: " + fd.Key+", excep:"+ep.getMessage());
               }
        	}
        	
            // Adding a row and its corresponding document id
            String displayName = fd.Key;
            final MatrixCursor.RowBuilder row = result.newRow();
            if (baseId.compareTo("") == 0)
            	row.add(Document.COLUMN_DOCUMENT_ID, fd.Key);
            else
            	row.add(Document.COLUMN_DOCUMENT_ID, baseId + "/" + fd.Key);
            // Display name
            row.add(Document.COLUMN_DISPLAY_NAME, displayName);
            // Size
            row.add(Document.COLUMN_SIZE, fd.Size);
            // Type
            row.add(Document.COLUMN_MIME_TYPE, mimeType);
            // Last modified
            row.add(Document.COLUMN_LAST_MODIFIED, fd.LastModified);
            // Combine all of the options that apply
            row.add(Document.COLUMN_FLAGS, flags);
            
            // Add a custom icon
            int iconId = SuffixMap.staticMap.GetFileClass(fd.Key);
            // The icon comes from SuffixMap by file name.
            row.add(Document.COLUMN_ICON, iconId);
        }
}
