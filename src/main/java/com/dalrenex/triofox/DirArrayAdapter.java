/*
 * Renders each row of a directory listing from a FileNode. A row is inflated or reused, and its
 * child views are cached in a ViewHolder stored as the row's tag. Each bind sets the name
 * (splitting off a trailing PC name), deleted-item styling, the folder or file icon, size and date
 * text, and a thumbnail taken from the bitmap cache, Glide, or a per-suffix drawable. It then
 * applies the favorite tint, selection-mode visibility and the parent-path line. Rendering reads
 * shared static state from MainActivity (ViewMode, ShowDeletedMode, mThisActivity, mSelectedFiles)
 * and DirListFragment.isActionMode. The listener must be set before rows are drawn, because every
 * bind calls it.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Guideline;

import com.bumptech.glide.load.model.GlideUrl;
import com.dalrenex.client.WcfClientLibStorage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class DirArrayAdapter extends ArrayAdapter<FileNode> {
    /**
     * Used on every bind for checkbox state and on more-options clicks, so it has to be assigned
     * through setDirAdapterListener before the list first renders.
     */
    DirArrayAdapterListener callback;

    /**
     * isCheckBoxChecked is asked for each row's checked state on every bind; showPopup receives
     * the row's node and the tapped view when the more-options icon is clicked.
     */
    public interface DirArrayAdapterListener {
        boolean isCheckBoxChecked(int position);
        void showPopup(FileNode node, View v);
    }

    public void setDirAdapterListener(DirArrayAdapterListener callback) {
        this.callback = callback;
    }

    public boolean mLocal = false;
    /**
     * Assigned in the constructor and passed to Glide as the request context for thumbnail loads.
     */
    public Context mContext = null;
    public WcfClientLibStorage mClient = null;
    private static String TAG = "DirArrayAdapter";
    /**
     * When this folder is a favorite, the per-row favorite icons are hidden, since each item
     * inside is already covered by it.
     */
    private FileNode parentFolder;

    /**
     * Compared against FULL_PATH_VIEWS_SET to decide whether rows show their parent folder; a null
     * value simply never matches.
     */
    private String currentDir;

    // Folders whose listings show each item's parent path
    private static final String[] SET_VALUES = {
            "4A1ADDAD-93CF-4F43-A7F3-D1036A522665",
            "ACBCC443-8F37-42EE-B2F2-7B9F222E4602",
    };

    /**
     * Built once per adapter so the per-row membership test on currentDir is a hash lookup.
     */
    private final HashSet<String> FULL_PATH_VIEWS_SET = new HashSet<>(Arrays.asList(SET_VALUES));


    /**
     * The super call gives ArrayAdapter the row layout MainActivity.ViewRc and the filename
     * TextView, so super.getView inflates the row and writes the item's toString there; getView
     * then overwrites that text with the split name.
     */
    public DirArrayAdapter(Context context, FileNode parentFolder, String currentDir) {
        super(context, MainActivity.ViewRc, R.id.filename);
        this.parentFolder = parentFolder;
        Log.d(TAG, "DirArrayAdapter: current dir " + currentDir);
        this.currentDir = currentDir;
        mContext = context;
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById. mPosition records which
     * list position the row currently shows, letting late async results check that they still
     * belong to it.
     */
    private static class ViewHolder {
        public View mfInfo;
        public TextView mFileName;
        public TextView mPCName;
        public ImageView micon;
        public ImageView mticon;
        public int mPosition;
        public ImageView msicon;
        public ImageView mcicon;
        public ImageView mficon;
        public TextView mfileAttr;
        public TextView mversionIcon;
        public CheckBox mCheckbox;
        public ImageView mMoreOptions;
        public Guideline guideline;
        public TextView searchPath;
    }

    /**
     * Binds one row in a fixed order: obtain the views, sync alias flags, set text and styling,
     * set icons and thumbnails, then set visibility by mode. Later visibility steps deliberately
     * override earlier ones, so the order of the final blocks matters.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileNode node = getItem(position);

        ViewHolder mholder;
        View rowView = convertView;
        TextView vfinfo, vversionIcon;
        ImageView vicon, vticon, vcicon, vficon, vMoreOptions;
        TextView vFileName;
        TextView vPCName;
        CheckBox vCheckbox;
        Guideline guideline;
        TextView vSearchPath;

        // A fresh row is inflated by ArrayAdapter; every lookup is done once here and kept in the
        // holder.
        if (convertView == null) {
            rowView = super.getView(position, convertView, parent);
            vfinfo = (TextView) rowView.findViewById(R.id.fileattr);
            vversionIcon = (TextView) rowView.findViewById(R.id.versionIcon);
            vicon = (ImageView) rowView.findViewById(R.id.fileIcon);
            vticon = (ImageView) rowView.findViewById(R.id.thumbIcon);
            vFileName = (TextView) rowView.findViewById(R.id.filename);
            vPCName = (TextView) rowView.findViewById(R.id.textViewPCName);
            vcicon = (ImageView) rowView.findViewById(R.id.cachedIcon);
            vficon = (ImageView) rowView.findViewById(R.id.favIcon);
            vMoreOptions = (ImageView) rowView.findViewById(R.id.moreOptions);
            vCheckbox = (CheckBox) rowView.findViewById(R.id.dirListCheckbox);
            guideline = rowView.findViewById(R.id.guideline);
            vSearchPath = rowView.findViewById(R.id.searchFullPath);

            // These tags are set only when the row is created; the click handlers installed below
            // capture the current node directly instead of reading them.
            if (vCheckbox != null) {
                vCheckbox.setTag(position);
            }
            vMoreOptions.setTag(node);

            mholder = new ViewHolder();
            mholder.mfileAttr = vfinfo;
            mholder.mversionIcon = vversionIcon;
            mholder.micon = vicon;
            mholder.mticon = vticon;
            mholder.mFileName = vFileName;
            mholder.mPCName = vPCName;
            mholder.mcicon = vcicon;
            mholder.mficon = vficon;
            mholder.mMoreOptions = vMoreOptions;
            mholder.mCheckbox = vCheckbox;
            mholder.guideline = guideline;
            mholder.searchPath = vSearchPath;


            // An alias item takes its favorite and cache flags from the node its cloud path
            // resolves to, so its star and cache icon match the target; if no node is found, the
            // flags stay as they were.
            if (node.HasAliasLocation) {
                Log.i("Alias", node.cloudFullPath + "");
                FileNode fileNode = GladFileMgr.GFMGetFileNode(node.cloudFullPath);
                if (fileNode != null) {
                    node.isFavorite = fileNode.isFavorite;
                    node.isCacheItem = fileNode.isCacheItem;
                } else {
                    Log.i("Alias", "not found node:" + node.cloudFullPath);
                }
            }

            // Stored so that a later reuse of this row can recover the cached views without
            // another lookup.
            rowView.setTag(mholder);

        } else { // reuse
            // convertView was produced by this method, so its tag is the ViewHolder set on
            // creation.
            mholder = (ViewHolder) convertView.getTag();
            vfinfo = mholder.mfileAttr;
            vversionIcon = mholder.mversionIcon;
            vicon = mholder.micon;
            vticon = mholder.mticon;
            vFileName = mholder.mFileName;
            vPCName = mholder.mPCName;
            vficon = mholder.mficon;
            vcicon = mholder.mcicon;
            vMoreOptions = mholder.mMoreOptions;
            vCheckbox = mholder.mCheckbox;
            guideline = mholder.guideline;
            vSearchPath = mholder.searchPath;

            // The same alias sync as on creation; it runs on every bind because a recycled row may
            // now show a different node.
            if (node.HasAliasLocation) {
                Log.i("Alias", "-:" + node.cloudFullPath);
                FileNode fileNode = GladFileMgr.GFMGetFileNode(node.cloudFullPath);
                if (fileNode != null) {
                    node.isFavorite = fileNode.isFavorite;
                    node.isCacheItem = fileNode.isCacheItem;
                } else {
                    Log.i("Alias", "not found node:" + node.cloudFullPath);
                }
            }
        }

        // A BadgeView may be attached as the icon's tag; it is hidden so that a badge left from a
        // previous item doesn't linger on a reused row.
        BadgeView bv = (BadgeView) vicon.getTag();
        if (bv != null)
            bv.hide();

        // Updated on each bind so that ThumbnailTask can tell whether this holder still shows the
        // position it was started for.
        mholder.mPosition = position;

        String sName = node.toString();
        String sPCName = "";

        // Attached folders carry the PC name as a trailing "(...)" part
        if (node.Attribute == FileNode.ATTR_LOCAL) {
            // Example: "Docs (HOME-PC)" gives pos 5, so the name becomes "Docs " and the PC name
            // "(HOME-PC)". Requiring pos >= 1 keeps a name that starts with "(" whole.
            int pos = sName.lastIndexOf("(");
            if (pos >= 1) {
                sPCName = sName.substring(pos);
                sName = sName.substring(0, pos);
            }
        }

        vFileName.setText(sName);

        // Italic and strike-through are cleared first because a recycled row may have been styled
        // for a deleted item; only items whose LastOp is 'd' are restyled while ShowDeletedMode is
        // 0.
        vFileName.setTypeface(null, 0);
        vFileName.setPaintFlags(vFileName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        if ((MainActivity.ShowDeletedMode == 0) && (node.LastOp == 'd')) {
            vFileName.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            vFileName.setTypeface(null, Typeface.ITALIC);
        }

        // The PC-name view is collapsed when nothing was split off, so that rows without one take
        // no extra space.
        if (sPCName.isEmpty()) {
            vPCName.setVisibility(View.GONE);
        } else {
            vPCName.setVisibility(View.VISIBLE);
            vPCName.setText(sPCName);
        }

        @SuppressWarnings("unused")
        int fileclass = SuffixMap.staticMap.GetIconClassByDifferentState(node.isCacheItem, false, false, 0);
        // The first matching Attribute chooses the folder icon; the global-search entry is
        // recognised by a key equal to the localized string, and any other folder gets the plain
        // icon.
        if (node.IsFolder) {
            int directoryIconId;
            if (node.Attribute == FileNode.ATTR_LOCAL)
                directoryIconId = R.drawable.ic_folder_attached;
            else if (node.Attribute == FileNode.ATTR_PEERSHARE)
                directoryIconId = R.drawable.ic_folder_shared;
            else if (node.Attribute == FileNode.ATTR_SHARE)
                directoryIconId = R.drawable.ic_folder_team;
            else if (node.Attribute == FileNode.ATTR_PEERSHAREROOT)
                directoryIconId = R.drawable.ic_folder_shared;
            else if (node.Attribute == FileNode.ATTR_VERSIONED)
                directoryIconId = R.drawable.ic_folder_versioned;
            else if (node.Attribute == FileNode.ATTR_ATTACHED)
                directoryIconId = R.drawable.ic_folder_cloud;
            else if (node.getKey().equals(MainActivity.mThisActivity.getString(R.string.global_search))) {
                directoryIconId = R.drawable.ic_global_search;
            } else {
                directoryIconId = R.drawable.ic_folder_plain;
            }

            // ViewMode 1 uses the list icon only; any other mode shows the folder icon in the
            // thumbnail slot and hides the list icon.
            if (MainActivity.ViewMode == 1) {
                vticon.setVisibility(View.GONE);
                vfinfo.setVisibility(View.GONE);
            } else {
                vticon.setImageResource(directoryIconId);
                vicon.setVisibility(View.GONE);
                vfinfo.setVisibility(View.VISIBLE);
                vfinfo.setText("");
            }
            int folderIconHeight = vticon.getLayoutParams().height;
            // The padding on each side is 2/7 of the layout height. For example, height 140 gives
            // offset 40, leaving 60 px for the icon. A MATCH_PARENT or WRAP_CONTENT height (-1 or
            // -2) gives 0 by integer division.
            int offset = (folderIconHeight * 2) / 7;
            vticon.setPadding(offset, offset, offset, offset);
            vticon.setScaleType(ScaleType.FIT_CENTER);

            vfinfo.setText("");
            vversionIcon.setVisibility(View.GONE);
            vMoreOptions.setVisibility(View.VISIBLE);
            vicon.setImageResource(directoryIconId);

            // Some row layouts have no guideline, hence the null check.
            if (guideline != null) {
                guideline.setVisibility(View.GONE);
            }
            vSearchPath.setVisibility(View.GONE);

        } else {
            vfinfo.setVisibility(View.VISIBLE);
            vficon.setVisibility(View.VISIBLE);
            vMoreOptions.setVisibility(View.VISIBLE);

            if (guideline != null) {
                guideline.setVisibility(View.VISIBLE);
            }
            vSearchPath.setVisibility(View.VISIBLE);


            // In ViewMode 0 a file shows its thumbnail instead of the list icon, and more-options
            // is hidden at this step.
            if (MainActivity.ViewMode == 0) {
                vicon.setVisibility(View.GONE);
                vticon.setVisibility(View.VISIBLE);
                vMoreOptions.setVisibility(View.GONE);
            } else {
                vticon.setVisibility(View.GONE);
            }

            // The file-class drawable id serves as the list icon, is stored on the node, and is
            // the fallback whenever no thumbnail or suffix drawable is found.
            int fileclassa = SuffixMap.staticMap.GetFileClass(node.Key);

            String lastModefied = node.LastModified;
            // A value containing "Z" is treated as UTC. Every "Z" is stripped, the rest is parsed
            // with "yyyy-MM-dd HH:mm:ss", node.LastModified is rewritten in local time as
            // "MM-dd-yyyy HH:mm:ss", and a locale-formatted copy is stored. Because the node is
            // changed in place, later binds find no "Z" and skip the conversion. The Z is removed
            // before parsing, so a value that fails to parse is logged and not retried.
            try {
                String Z = "Z";
                if (node.LastModified.contains(Z)) {
                    Log.i("DateTime", "Before:" + node.LastModified);
                    node.LastModified = node.LastModified.replace(Z, "");
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date parsedDate = sdf1.parse(node.LastModified);
                    SimpleDateFormat print_format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                    print_format.setTimeZone(TimeZone.getDefault());
                    node.LastModified = print_format.format(parsedDate);

                    Context appContext = MainActivity.mThisActivity.getApplicationContext();
                    java.text.DateFormat longDateFormat = DateFormat.getMediumDateFormat(appContext);
                    java.text.DateFormat longTimeFormat = DateFormat.getTimeFormat(appContext);
                    String formattedDateTime = longDateFormat.format(parsedDate) + " " + longTimeFormat.format(parsedDate);
                    node.LastModifiedWithLocale = formattedDateTime;

                    Log.i("DateTime", "After:" + node.LastModified + ", " + formattedDateTime);
                } else {
                    Log.i("DateTime", "no z contained" + node.LastModified);
                }
            } catch (Exception ex) {
                Log.e("GladProvider", "DirArrayAdapter, getView DateTime: " + ex.getMessage() + "," + node.LastModified);
            }
            // The locale string is preferred; without one, the raw LastModified text is shown
            // after the size.
            if (node.LastModifiedWithLocale != null && node.LastModifiedWithLocale.length() != 0) {
                vfinfo.setText(FormatBytes(node.Size) + " , " + node.LastModifiedWithLocale);
            } else {
                vfinfo.setText(FormatBytes(node.Size) + " , " + node.LastModified);
            }

            node.mFileClass = fileclassa;
            vicon.setImageResource(fileclassa);

            // The version badge appears only when more than one version exists, for example "v3".
            if (node.VersionCount > 1) {
                vversionIcon.setText("v" + node.VersionCount);
                vversionIcon.setVisibility(View.VISIBLE);
            } else {
                vversionIcon.setVisibility(View.GONE);
            }

            if (node.thumbNailKey != null) {
                Log.i("Glide", "fileclass is " + fileclassa);
                // Picture files use a cached bitmap in both image views when there is one;
                // otherwise Glide loads the image for the cloud path into the thumbnail view only.
                if (fileclassa == R.drawable.picture) {
                    Log.i("Glide", "it is filepic");

                    Bitmap thbn = MainActivity.mThisActivity.GetCachedBitmap(node.thumbNailKey);
                    if (thbn != null) {
                        vticon.setImageBitmap(thbn);
                        vticon.setScaleType(ScaleType.CENTER_INSIDE);

                        vicon.setImageBitmap(thbn);
                        vicon.setScaleType(ScaleType.CENTER_CROP);
                    } else {
                        GlideUrl glideUrl = MainActivity.mThisActivity.getGlideUrlByPath(node.cloudFullPath);

                        GlideApp.
                                with(mContext).
                                load(glideUrl).
                                fitCenter().
                                into(vticon);

                    }
                } else {
                    Bitmap thbn = MainActivity.mThisActivity.GetCachedBitmap(node.thumbNailKey);
                    if (thbn != null) {
                        // Preview bitmaps taller than 256 px are cut to their top 256 rows at full
                        // width, so a 300x900 bitmap becomes 300x256 and is then center-cropped.
                        if (node.mFilePreView) {
                            int height = thbn.getHeight();
                            if (height > 256) {
                                int width = thbn.getWidth();
                                int h = 256;
                                thbn = Bitmap.createBitmap(thbn, 0, 0, width, h);
                            }
                            vticon.setScaleType(ScaleType.CENTER_CROP);
                        } else {
                            vticon.setScaleType(ScaleType.CENTER_INSIDE);
                        }
                        vticon.setImageBitmap(thbn);
                        vicon.setImageBitmap(thbn);
                    } else {
                        vticon.setScaleType(ScaleType.CENTER_INSIDE);

                        // Without a cached bitmap, a drawable named "<suffix>_128" is looked up,
                        // for example "report.pdf" gives "pdf_128". A dot at index 0 (".hidden")
                        // or no dot leaves the suffix empty; getIdentifier returns 0 when nothing
                        // matches, which falls back to the file-class icon.
                        int dotinx1 = node.Key.lastIndexOf('.');
                        String suffix = "";
                        if (dotinx1 > 0)
                            suffix = node.Key.substring(dotinx1 + 1);

                        String str_size = "128";

                        String typeAndSize = suffix + "_" + str_size;

                        String packageName = MainActivity.PACKAGE_NAME;
                        int drawableResourceId = 0;
                        if (packageName != null) {
                            drawableResourceId = MainActivity.mThisActivity.
                                    getResources().
                                    getIdentifier(typeAndSize, "drawable", packageName);
                        }
                        if (drawableResourceId == 0) {
                            vticon.setImageResource(fileclassa);
                        } else {
                            vticon.setImageResource(drawableResourceId);
                        }
                    }
                }
            } else {
                // Files with no thumbnail key use the same "<suffix>_128" lookup, with the
                // file-class icon as the fallback.
                vticon.setScaleType(ScaleType.CENTER_INSIDE);

                int dotinx = node.Key.lastIndexOf('.');
                String str_suffix = "";
                if (dotinx > 0)
                    str_suffix = node.Key.substring(dotinx + 1);

                String str_size = "128";

                String typeAndSize = str_suffix + "_" + str_size;
                int drawableResourceId = 0;

                String packageName = MainActivity.PACKAGE_NAME;

                if (packageName != null) {
                    drawableResourceId = MainActivity.mThisActivity.
                            getResources().
                            getIdentifier(typeAndSize, "drawable", packageName);
                }
                if (drawableResourceId == 0) {
                    vticon.setImageResource(fileclassa);
                } else {
                    vticon.setImageResource(drawableResourceId);
                }
            }
            // Layout is requested again after the image and scale-type changes so that both views
            // are measured with their new content.
            vticon.requestLayout();

            vicon.requestLayout();
        }

        boolean isSelectMode = MainActivity.mThisActivity.mUploadAction;
        // The filter is set on every bind because views are recycled. Saturation 0 renders the
        // star in grey for non-favorites, and 1 keeps its original colors.
        if (!node.isFavorite) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            vficon.setColorFilter(cf);
        } else {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(1);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            vficon.setColorFilter(cf);
        }

        // Normal browsing (no action mode and nothing selected) shows the star, shows the cache
        // icon for files only, and hides the checkbox. A deleted folder keeps the more-options
        // slot as INVISIBLE so the layout doesn't shift.
        if (!DirListFragment.isActionMode && MainActivity.mSelectedFiles.isEmpty()) {

            vficon.setVisibility(View.VISIBLE);
            if (!node.isIsFolder()) {
                vcicon.setVisibility(View.VISIBLE);
            }

            if (vCheckbox != null) {
                vCheckbox.setVisibility(View.GONE);
            }
            if (node.isIsFolder() && (MainActivity.ShowDeletedMode == 0) && (node.LastOp == 'd')) {
                vMoreOptions.setVisibility(View.INVISIBLE);
            } else {
                vMoreOptions.setVisibility(View.VISIBLE);
            }

        } else {
            // In selection mode the per-row action icons are removed, and the checkbox appears
            // only when action mode is on.
            vMoreOptions.setVisibility(View.GONE);
            vversionIcon.setVisibility(View.INVISIBLE);
            vcicon.setVisibility(View.GONE);
            vficon.setVisibility(View.GONE);
            if (DirListFragment.isActionMode && vCheckbox != null) {
                vCheckbox.setVisibility(View.VISIBLE);
            } else if (!DirListFragment.isActionMode) {
                vCheckbox.setVisibility(View.GONE);
            }
        }


        try {
            // The star toggles on the node's isFavorite at click time. For an alias, the parent
            // directory (the path up to the last '/') is listed again through AsyncDir.Dir first.
            vficon.setOnClickListener((favClickView -> {
                        Log.i("Row", "click Fav:" + node.cloudFullPath);

                        if (node.HasAliasLocation) {
                            int pos = node.cloudFullPath.lastIndexOf('/');
                            if (pos != -1) {
                                String ppath = node.cloudFullPath.substring(0, pos);
                                AsyncDir.Dir(ppath);
                            }
                        }

                        if (!node.isFavorite) {
                            Toast.makeText(getContext(), getContext().getString(R.string.favoriting), Toast.LENGTH_LONG).show();
                            // GFMUpdateItemOfflineFlag is called off the UI thread with 1 to set
                            // or 0 to clear. Only on success is the tint and node.isFavorite
                            // updated, via post, because views may be touched only on the main
                            // thread; if the call fails, the row stays unchanged.
                            Thread mThread = new Thread(
                                    () -> {
                                        if (GladFileMgr.GFMUpdateItemOfflineFlag(node.cloudFullPath, 1, true)) {
                                            ColorMatrix matrix = new ColorMatrix();
                                            matrix.setSaturation(1);
                                            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                                            favClickView.post(() -> {
                                                vficon.setColorFilter(cf);
                                                node.isFavorite = true;
                                            });
                                        }
                                    });
                            mThread.start();
                        } else {
                            Toast.makeText(getContext(), getContext().getString(R.string.unfavoriting), Toast.LENGTH_LONG).show();
                            Thread mThread = new Thread(
                                    () -> {
                                        if (GladFileMgr.GFMUpdateItemOfflineFlag(node.cloudFullPath, 0, true)) {
                                            ColorMatrix matrix = new ColorMatrix();
                                            matrix.setSaturation(0);
                                            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                                            favClickView.post(() -> {
                                                vficon.setColorFilter(cf);
                                                node.isFavorite = false;
                                            });
                                        }
                                    });
                            mThread.start();
                        }
                    })
            );
        } catch (Exception ex) {
            Log.e("GladProvider", "DirArrayAdapter, getView favIcon: " + ex.getMessage());
        }

        try {
            // The more-options tap is handed to the listener with the current node and the tapped
            // view.
            vMoreOptions.setOnClickListener(moreView -> callback.showPopup(node, moreView));
        } catch (Exception ex) {
            Log.e("GladProvider", "DirArrayAdapter, getView shareIcon: " + ex.getMessage());
        }

        try {
            vversionIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View versionView) {
                    // The parent path is everything before the last '/', for example "/a/b.txt"
                    // gives "/a"; a path with no slash passes "" as the parent.
                    Log.i("Row", "click revision history: " + node.cloudFullPath);
                    String rtoo = "";
                    int pos = node.cloudFullPath.lastIndexOf('/');
                    if (pos != -1) {
                        rtoo = node.cloudFullPath.substring(0, pos);
                    }
                    MainActivity.mThisActivity.GetFileRevisions(node.cloudFullPath, rtoo);
                }
            });
        } catch (Exception ex) {
            Log.e("GladProvider", "DirArrayAdapter, getView versionIcon: " + ex.getMessage());
        }

        // The cache icon is hidden for items not in the cache, overriding the visibility set
        // earlier.
        if (!node.fileinCache) {
            (vcicon).setVisibility(ImageView.GONE);
        }

        // Inside a favorite folder the row's star is hidden whatever mode is active.
        if (parentFolder != null && parentFolder.isFavorite) {
            vficon.setVisibility(View.GONE);
        }

        // The checked state comes from the listener on every bind, since a recycled checkbox would
        // otherwise keep the previous item's state.
        boolean val = callback.isCheckBoxChecked(position);
        vCheckbox.setChecked(val);
        Log.d("Cache", "filename: " + node.cloudFullPath + " is in cache " + node.fileinCache);

        // The global-search entry gets neither star nor more-options. In the folders listed in
        // FULL_PATH_VIEWS_SET, each row shows its parent folder, or "/" when that is empty;
        // elsewhere the path line is cleared and collapsed.
        if (node.getKey().equals(MainActivity.mThisActivity.getString(R.string.global_search))) {
            vficon.setVisibility(View.GONE);
            vMoreOptions.setVisibility(View.INVISIBLE);
        }
        else if (FULL_PATH_VIEWS_SET.contains(currentDir)) {
            String parentFolder = GladFileMgr.getParentFolder(node.cloudFullPath);
            vSearchPath.setText(TextUtils.isEmpty(parentFolder) ? "/" : parentFolder);
            vSearchPath.setVisibility(View.VISIBLE);
        } else {
            vSearchPath.setText("");
            vSearchPath.setVisibility(View.GONE);
        }

        // Runs last so that deleted items lose the star and the version badge whatever the earlier
        // steps set.
        if (MainActivity.ShowDeletedMode == 0 && node.LastOp == 'd') {
            vficon.setVisibility(View.GONE);
            vversionIcon.setVisibility(View.GONE);
        }

        return rowView;
    }


    public void onClick(View v) {

    }


    /**
     * Divides by 1024^3, then 1024^2, 1024 and 1 until bytes reach the divisor, with at most two
     * decimals. For example 1536 fails the GB and MB tests and gives "1.5 KB", and 512 gives "512
     * Bytes". Zero or negative input matches nothing and returns "0 Bytes"; values beyond GB stay
     * in GB, such as "5120 GB". DecimalFormat uses the default locale's decimal separator.
     */
    public static String FormatBytes(long bytes) {
        String retStr = "0 Bytes";
        long divisor = (long) Math.pow(1024, 3);      // start with the 1024^3 for gigabytes
        String map[] = {"GB", "MB", "KB", "Bytes"};    // megabytes, kilobytes...
        String result1 = "";

        for (int i = 0; i < 4; i++) {
            if (bytes >= divisor) {
                result1 = new DecimalFormat("##.##").format((double) bytes / (double) divisor);
                retStr = String.format("%s %s", result1, map[i]);
                break;
            }
            divisor = divisor / 1024;
        }
        return retStr;
    }


    /**
     * Carries the row position and holder so that a bitmap finished in the background is applied
     * only if the row still shows that position.
     */
    private static class ThumbnailTask extends
            AdvancedAsyncTask<FileNode, Integer, Bitmap> {

        private int mPosition;
        private ViewHolder mHolder;

        public ThumbnailTask(int position, ViewHolder holder) {
            this.mPosition = position;
            this.mHolder = holder;
        }

        @Override
        protected Bitmap doInBackground(FileNode... params) {
            Bitmap thumbnail = null;

            return thumbnail;
        }

        @Override
        protected void onBackgroundError(Exception ex) {

        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Guards against recycling: if the holder was rebound to another position in the
            // meantime, the result is dropped rather than shown on the wrong item.
            if (mHolder.mPosition == mPosition) {
                mHolder.mticon.setScaleType(ScaleType.CENTER_CROP);
                mHolder.mticon.setImageBitmap(result);
            }
        }

    }

}
