/*
 * Runs the app's single main screen: a two-stage login (server address and user name, then
 * password, fingerprint, PIN or single sign-on), followed by a drawer and a ViewPager2 that shows
 * folders and feature pages. Every page change goes through setCurrentDir, which hands a directory
 * string to SectionsPagerAdapter and moves the pager to the position the adapter reports; page
 * keys start with "@" or are fixed identifier strings. The share, revision and upload flows keep
 * their state in instance fields. Share pages read those fields back, and onSaveInstanceState
 * carries them across recreation. Incoming share intents, pickers, camera and scanner results
 * arrive through activity-result launchers that feed the upload tasks. Static fields such as
 * mThisActivity, mSelectedFiles and the cut state are shared with other classes, so whichever
 * instance set them last wins.
 */
package com.dalrenex.triofox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibStorage;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.scanlibrary.ScanActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The interfaces let the file chooser, contact list, download task and share-check task call back
 * into this activity. Most of those callbacks end by navigating with setCurrentDir.
 */
public class MainActivity extends AppCompatActivity implements
        MainActivityCallBack,
        ChoseFileCallBack,
        ContactFragment.OnListFragmentInteractionListener,
        AsyncDownloadFileWithCallback.DownloadCallback,
        AsyncCanShare.ShareableListener {
    static final int REQUEST_SHARE_FILE = 2;
    public static final String DATA = "_data";
    static final int REQUEST_TAKE_PHOTO = 1;
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 0;
    /**
     * REQUEST_UPDATE_FILE (2) and REQUEST_ADDFILE_TO_FOLDER (1) are the only codes that
     * OnFileChosed and OnFilesChosed act on. FinishUploadIntent passes the literal 1 to
     * OnFilesChosed, which means add to the current folder.
     */
    private static final int REQUEST_UPDATE_FILE = 2;
    static final int REQUEST_SCAN_PHOTO = 99;
    public final static int REQUEST_ATTACH_FOLDER = 3;
    private static final int REQUEST_ADDFILE_TO_FOLDER = 1;
    /**
     * These view and upload settings are static, so they are kept per process and outlive any
     * single activity instance.
     */
    public static int ViewMode = 1;
    public static int ViewRc = R.layout.listrow;
    public static int ShowDeletedMode = 1;
    public static int ViewModeUpload = 1;
    public static int ViewUpload = R.layout.filerowselected;
    /**
     * updateBatteryStatus overwrites these battery flags. Until then the level reads 50 and the
     * charging flags read false.
     */
    public static boolean androidAcCharging = false;
    /**
     * The value is the raw EXTRA_LEVEL from the battery intent. It is not divided by EXTRA_SCALE,
     * so it is a percentage only when the scale is 100.
     */
    public static int androidBatteryLevel = 50;
    public static boolean androidIsCharging = false;
    public static boolean androidUsbCharing = false;
    public static String accesspoint = "";
    public static String macAddress = "";
    public static String phoneNumber = "";
    public static String productName = "";
    public static String configStore = ".config_triofoxdrive";
    public static String secondauthtoken = "";
    public static String webuitheme = "";
    public static String versionString = "";
    /**
     * These intervals are in milliseconds: 60 * 60 * 1000 = 3,600,000 ms (one hour) for the long
     * wait and 10,000 ms (ten seconds) for the normal one.
     */
    public static long remoteWipeExtraLongSleepingTime = 60 * 60 * 1000;
    public static long remoteWipeSleepingTime = 10000;
    public static SortMode sortMode = SortMode.NAME_DSC;
    /**
     * LoadCertPinning fills this list with the trimmed lines of the raw resource that are longer
     * than 80 characters. It is set to null when no line qualifies or the resource cannot be
     * opened.
     */
    public static List<String> m_certpins;
    /**
     * The usable window size in pixels. On API 30 and later the system bar insets are subtracted;
     * earlier versions use the display metrics.
     */
    public static int DeviceWidth;
    public static int DeviceHeight;
    public static FileNode mCurrentFileNode = null;
    /**
     * The current multi-selection is static and shared. The cancel menu item clears it before it
     * would cancel an upload intent.
     */
    public static ArrayList<FileNode> mSelectedFiles = new ArrayList<FileNode>();
    public static boolean mShowHint = false;
    /**
     * When cutComplete is true and the user backs into cutFromFolder, refreshAfterCut reloads that
     * folder once. restoreDeletedFile also builds its version path from cutFromFolder.
     */
    public static boolean cutComplete = false;
    public static String cutFromFolder;
    public static boolean mIsCopyFile;
    public static ArrayList<String> files = new ArrayList<String>();
    /**
     * Set to the live instance in onCreateMainActivity. Dialog lambdas and callbacks go through
     * this reference, so it must be assigned before any of them can run.
     */
    public static MainActivity mThisActivity = null;
    public static String PACKAGE_NAME;
    /**
     * The single sign-on settings. ssolink is loaded into the web view, ssoname labels the sign-on
     * button, and the logout dialog clears all of them.
     */
    public static String ssolink = "";
    public static String ssoname = "";
    public static String ssoguid = "";
    public static String ssoap = "";
    public static byte[] iv;
    /**
     * Maps a lowercase extension, including its leading dot, to a MIME type, for GetMimeType. It
     * uses double-brace initialisation, which creates an anonymous HashMap subclass; that is why
     * it declares serialVersionUID.
     */
    public static final HashMap<String, String> MimeTypes = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(".doc", "application/msword");
            put(".docx", "application/msword");

            put(".csv", "text/csv");
            put(".tsv", "text/tab-separated-values");
            put(".tab", "text/tab-separated-values");

            put(".xls", "application/vnd.ms-excel");
            put(".ppt", "application/vnd.ms-powerpoint");
            put(".pps", "application/vnd.ms-powerpoint");

            put(".ods#", "application/x-vnd.oasis.opendocument.spreadsheet");
            put(".odt#", "application/vnd.oasis.opendocument.text");

            put(".ods", "application/x-vnd.oasis.opendocument.spreadsheet");
            put(".odt", "application/vnd.oasis.opendocument.text");

            put(".rtf", "application/rtf");
            put(".sxw", "application/vnd.sun.xml.writer");

            put(".txt", "text/plain");
            put(".log", "text/plain");

            put(".pdf", "application/pdf");

            put(".vsd", "application/vnd.visio");

            put(".htm", "text/html");
            put(".xml", "text/xml");

            put(".h", "text/plain");
            put(".m", "text/plain");
            put(".c", "text/plain");
            put(".cs", "text/plain");
            put(".cpp", "text/plain");
            put(".js", "text/javascript");
            put(".css", "text/css");
            put(".html", "text/html");

            put(".jpg", "image/jpeg");
            put(".png", "image/png");
            put(".tif", "image/tiff");
            put(".bmp", "image/bmp");
            put(".jpeg", "image/jpeg");
            put(".gif", "image/gif");

            put(".mpeg", "video/mpeg");
            put(".mpg", "video/mpeg");
            put(".mpe", "video/mpeg");
            put(".avi", "video/x-msvideo");
            put(".wmv", "video/x-ms-wmv");
            put(".asf", "video/x-ms-asf");
            put(".asx", "video/x-ms-asx");
            put(".wm", "video/x-ms-wm");
            put(".swf", "application/x-shockwave-flash");
        }
    };
    /**
     * The file URI shared through getCurrentFileUri and setCurrentFileUri. It is static and is
     * also saved in onSaveInstanceState.
     */
    static String mFileUri = "";
    /**
     * Filled by resolveRestrictions from the managed-app restrictions. When set, these values
     * prefill the login fields ahead of both the QR values and the saved preferences.
     */
    public String mAccessPoint;
    public String mUserEmail;
    public DialogLoading dialog;
    /**
     * True when the activity was started by ACTION_SEND or ACTION_SEND_MULTIPLE. It changes the
     * title, toolbar subtitle and home buttons, and it is cleared when the upload finishes or is
     * cancelled.
     */
    public boolean mUploadAction = false;
    public String mUploadFile = "";
    /**
     * For multi-file sends this holds the stream URIs. FinishUploadIntent uploads them in
     * preference to the single mUploadFile path.
     */
    public ArrayList<Uri> mUploadFiles = null;
    public boolean mUploadOfflineAction = false;
    /**
     * The search button fills searchInFolder and sets searchModeLocal, which makes
     * refreshCurrentFragment run RefreshDirSearch. globalSearch hands the text to
     * WcfClientLibStorage.Filter and resets both fields.
     */
    public String searchInFolder = null;
    public boolean searchModeLocal = false;
    public boolean savePwdChecked = false;
    /**
     * Guards afterTokenExpired so the automatic re-login is tried at most once per activity
     * instance; nothing in this class sets it back to false.
     */
    public boolean autoLogin = false;
    public String marker = "";
    public DirResult dirResult = null;
    /**
     * The share-flow state, set by ShareFileFolder, InviteUser, RequestFile and GetPublicLink and
     * read by the share pages and the commit methods. All of these fields are written in
     * onSaveInstanceState.
     */
    public String mCurrentShareUri = "";
    public String mCurrentVersionUri = "";
    public boolean mCurrentShareIsFolder = false;
    public String mShareEmails = "";
    public String mShareNotes = "";
    /**
     * ShareUserClicked sets these three flags and CanGrantShareWrite combines them. When the
     * recipients need new accounts, write access depends on mCreateGuestUser; otherwise it depends
     * on mCanWrite.
     */
    public boolean mNeedsCreateAccount = true;
    public boolean mCanWrite = true;
    public boolean mCreateGuestUser = false;
    public long mShareSize = 0;
    public String mActualPath = "";
    public String mCurrentViewShareUri = "";
    public String mCurrentViewRevisionUri = "";
    public String mCurrentAppId = "";
    public BroadcastReceiver mBroadcastReceiver;
    /**
     * createDownloadFile sets these values. mKey is both the name suggested to the document picker
     * and the file name under the app's external files directory that the download result copies
     * from.
     */
    public String mUserData = "";
    public long mUserDataLong = 0;
    public String mKey = "";
    public boolean MobileJSExist = false;
    /**
     * TwoBtnClicked reads the entered code from this dialog's view, so the field must point at the
     * dialog currently showing.
     */
    AlertDialog twofactorDlg;
    DialogLoading dialogLoading;
    /**
     * Parsed from the launch URI's query string in onCreateMainActivity. They prefill the login
     * form and are compared with the stored account in showLogoutDialog.
     */
    String QRAccesspoint;
    String QRUsername;
    Uri QRUri;
    String queryString;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager2 mViewPager2;
    /**
     * OnLoginSuccess unregisters the previous callback before it registers a new one, so repeated
     * logins do not stack page listeners.
     */
    ViewPager2.OnPageChangeCallback mainPageChangeCallback;
    ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * globalSearch skips the explicit refresh on its first call and clears this flag afterwards.
     */
    boolean mFirst = true;
    NetworkStateReceiver mNetworkReceiver = null;
    boolean mDone = false;
    /**
     * SetLoginView toasts this hint once and then clears it.
     */
    String sLoginReasonHint = null;
    boolean bKeepSignedIn = false;
    private String CustomUrlEndpoint = null;
    /**
     * Set through changemSecondContext and passed to SecondLoginAsyncTask as its third argument.
     */
    String mSecondContext = null;
    /**
     * The reason the access-point check failed. It is appended to the toast in checkAccessPoint
     * and then reset.
     */
    public String invalidReason = null;
    Toolbar toolbar = null;
    private CustomDrawerLayout mDrawerLayout = null;
    private ActionBarDrawerToggle mToggle = null;
    /**
     * Records whether a share sub-page was opened from the sharing (ACL) page. CancelShare then
     * returns to that page instead of to the parent folder.
     */
    boolean mInShareAcls = false;
    /**
     * The last page index seen by the page-change callback. A new index lower than this one counts
     * as a backward move.
     */
    int m_LastPageSelected = -1;
    /**
     * The page key that opened the contact list; contactToAdd returns there after an address is
     * added.
     */
    private String contactFragmentCaller;
    private String shareRequestWithContactsEmails;
    private String sharedFileName;
    private String shareUserWithContactsEmails = null;

    /**
     * Calling registerReceiver with a null receiver and the sticky ACTION_BATTERY_CHANGED filter
     * returns the last battery intent at once, without registering anything.
     */
    public void getBatteryStatus() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = this.registerReceiver(null, intentFilter);

        updateBatteryStatus(batteryStatus);

    }

    /**
     * Reads charging state, plug type and level from a battery intent into the static fields. A
     * null intent or a missing extra throws inside the try; that is only logged, and the fields
     * keep their previous values.
     */
    public void updateBatteryStatus(Intent batteryStatus) {
        try {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A battery that is full while still plugged in counts as charging, as well as one
            // that is actively charging.
            androidIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // A missing extra defaults to -1, which matches neither USB nor AC, so both flags
            // become false.
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            androidUsbCharing = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            androidAcCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            Log.d("Power", "androidIsCharging " + androidIsCharging);
            Log.d("Power", "androidUsbCharing " + androidUsbCharing);
            Log.d("Power", "androidAcCharging " + androidAcCharging);

            // The level defaults to 0 when the extra is absent.
            int androidLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            MainActivity.androidBatteryLevel = androidLevel;
            Log.d("Power", "androidLevel = " + androidLevel);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, updateBatteryStatus: " + e.getMessage());
        }
    }

    String mCurrentUri = "";
    /**
     * Looks the extension up in MimeTypes. Null input, a name without a dot, or an unknown
     * extension all give "application/octet-stream".
     */
    public static String GetMimeType(String name) {
        if (name == null)
            return "application/octet-stream";
        int pos = name.lastIndexOf('.');
        if (pos == -1)
            return "application/octet-stream";
        // Takes the text from the last dot and lowercases it. For example "Report.DOCX" becomes
        // ".docx", which maps to "application/msword", while "a.tar.gz" becomes ".gz", which is
        // not in the table and falls back to octet-stream.
        String fileNameExt = name.substring(pos).toLowerCase();
        String mime = null;
        try {
            mime = MimeTypes.get(fileNameExt);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, GetMimeType: " + e.getMessage());
        }
        if (mime == null)
            return "application/octet-stream";
        return mime;
    }

    /**
     * Relies on the JDK's name-based guess, which can return null. createIntent then falls back to
     * GetMimeType.
     */
    public static String GetMimeTypeGuess(String fileName) {

        String type = null;

        type = URLConnection.guessContentTypeFromName(fileName);

        return type;
    }

    private void SetStrictMode() {
        // Disable the file URI exposure check
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The method is static, so it is invoked with a null target.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, SetStrictMode: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a Glide request for a cloud path that carries the session token as a header. Returns
     * null if the endpoint has no "/namespace" part or encoding fails, because the exception is
     * caught and logged.
     */
    public GlideUrl getGlideUrlByPath(String dalrenexPath) {
        WcfClientLibStorage client = getMainAppcalition().getClient();

        GlideUrl glideUrl = null;
        try {
            // Build the download URL for the path
            String endPoint = client.UserEndPoint;
            int indx = endPoint.indexOf("/namespace");
            endPoint = endPoint.substring(0, indx);
            String viewPath = dalrenexPath;
            // '+' is turned into ':' and '#' into '|' before URL encoding, so the path reaches the
            // server in that form.
            viewPath = viewPath.replace('+', ':');
            viewPath = viewPath.replace('#', '|');
            String dnUrl = endPoint + "/storage/u.svc/download.dn?f=" + URLEncoder.encode(viewPath, "UTF-8");

            Log.i("Glide", "Uri is " + dnUrl);
            // LazyHeaders attaches the client's token header to every load made with this URL.
            glideUrl = new GlideUrl(dnUrl,
                    new LazyHeaders.Builder()
                            .addHeader("x-glad-token", mThisActivity.getMainAppcalition().getClient().x_glad_token)
                            .build());
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, getGlideUrlByPath: " + e.getMessage());
        }
        return glideUrl;
    }

    /**
     * Masks the screen-size bits of screenLayout; any size class from LARGE up, including XLARGE,
     * counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Loads pinning entries from the raw resource. Lines that stay 80 characters or shorter after
     * trimming, such as blank lines or short notes, are skipped.
     */
    public void LoadCertPinning() {
        try {
            List<String> pins = new ArrayList<String>();

            InputStream fis = this.getResources().openRawResource(R.raw.certpin);
            if (fis == null) {
                m_certpins = null;
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = null;

            try {
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // The length test is the only filter, so any longer line is accepted as a pin.
                    if (line.length() <= 80)
                        continue;
                    pins.add(line);
                }

                fis.close();
                br.close();
            } catch (IOException e) {
                Log.e("GladProvider", "MainActivity, LoadCertPinning 1: " + e.getMessage());
            }
            // If reading stops with an IOException, the lines read before it are still used. An
            // empty list is stored as null, not as an empty list.
            if (pins.size() > 0) {
                m_certpins = pins;
            } else {
                m_certpins = null;
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, LoadCertPinning 2: " + e.getMessage());
        }

    }

    /**
     * Turns the "@" page keys that setCurrentDir also uses into localized titles. Any other string
     * is shown unchanged. Without an action bar nothing happens.
     */
    public void setPageTitle(String title) {
        ActionBar ab = getSupportActionBar();
        if (ab == null)
            return;
        // compareTo(...) == 0 is an exact, case-sensitive match, so "@settings" in lower case
        // would be shown literally.
        if (title.compareTo("@taskman") == 0) {
            ab.setTitle(R.string.menu_taskman);
        } else if (title.compareTo("@offlinemgr") == 0) {
            ab.setTitle(R.string.page_offline_favorites);
        } else if (title.compareTo("@attachedfolders") == 0) {
            ab.setTitle(this.getString(R.string.locally_synchronized_folders));
        } else if (title.compareTo("@ShareAcls") == 0) {
            ab.setTitle(R.string.sharing);
        } else if (title.compareTo("@sharedlg") == 0) {
            ab.setTitle(R.string.page_share);
        } else if (title.compareTo("@shareContacts") == 0) {
            ab.setTitle(getString(R.string.share_contact_title));
        } else if (title.compareTo("@shareacct") == 0) {
            ab.setTitle(R.string.page_share_acct);
        } else if (title.compareTo("@shareprotect") == 0) {
            ab.setTitle(R.string.page_share_protect);
        } else if (title.compareTo("@sharerf") == 0) {
            ab.setTitle(R.string.page_share_request);
        } else if (title.compareTo("@VersionFileRevisions") == 0) {
            ab.setTitle(R.string.page_history_revisions);
        } else if (title.compareTo("@addfolder") == 0) {
            ab.setTitle(R.string.menu_createfolder);
        } else if (title.compareTo("@Settings") == 0) {
            ab.setTitle(this.getString(R.string.menu_settings));
        } else if (title.compareTo("@myDevices") == 0) {
            ab.setTitle(R.string.my_devices);
        } else {
            ab.setTitle(title);
        }
    }

    /**
     * Unbinds the service and unregisters both receivers in one try block. The first call that
     * throws skips the remaining steps, and the exception is only logged.
     */
    @Override
    public void onDestroy() {
        Log.i("main", "onDestroy ");
        try {
            if (mConnection != null)
                unbindService(mConnection);
            if (mNetworkReceiver != null) {
                unregisterReceiver(mNetworkReceiver);
            }
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, onDestroy: " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.i("main", "onPause ");
        super.onPause();
    }

    /**
     * Releases the service binding and both receivers. mServiceUnbound tells onStart to bind
     * again, and nulling the receivers lets onStart register them anew.
     */
    @Override
    public void onStop() {
        Log.i("main", "onStop ");
        try {
            if (mConnection != null) {
                unbindService(mConnection);
                mService = null;
                // The flag is set only here, which is what makes onStart rebind after a stop
                // instead of on the first start.
                mServiceUnbound = true;
            }
            if (mNetworkReceiver != null) {
                unregisterReceiver(mNetworkReceiver);
                mNetworkReceiver = null;
            }
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, onStop: " + e.getMessage());
        }
        super.onStop();
    }

    /**
     * A new restrictions receiver is registered on every start, so changes to managed
     * configuration while the screen is visible refill the login defaults. super.onStart runs
     * after this setup.
     */
    @Override
    public void onStart() {
        Log.i("main", "onStart ");
        try {
            // Each start builds a fresh receiver object, because onStop unregisters the old one
            // and sets the field to null.
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    resolveRestrictions();
                }
            };
            registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            // onCreateMainActivity already binds on first creation, so binding here happens only
            // after onStop has unbound.
            if (mServiceUnbound) {
                mServiceUnbound = false;
                doBindService();
            }
            // The null check prevents a second registration on the first start, since onCreate has
            // already registered a network receiver on API 25 and later.
            if (mNetworkReceiver == null && Build.VERSION.SDK_INT >= 25) {
                mNetworkReceiver = new NetworkStateReceiver();
                registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, onStart: " + e.getMessage());
        }


        super.onStart();
    }

    /**
     * Restrictions are read again on every resume, because they may change while the activity is
     * paused.
     */
    @Override
    public void onResume() {
        Log.i("main", "onResume ");

        resolveRestrictions();

        super.onResume();
    }

    /**
     * Each key written here is read back near the top of onCreate. A field added to one method
     * without the other is lost on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mCurrentShareUri", mCurrentShareUri);
        outState.putString("mCurrentVersionUri", mCurrentVersionUri);
        outState.putBoolean("mCurrentShareIsFolder", mCurrentShareIsFolder);
        outState.putString("mShareEmails", mShareEmails);
        outState.putString("mShareNotes", mShareNotes);
        outState.putBoolean("mNeedsCreateAccount", mNeedsCreateAccount);
        outState.putBoolean("mCanWrite", mCanWrite);
        outState.putBoolean("mCreateGuestUser", mCreateGuestUser);
        outState.putLong("mShareSize", mShareSize);
        outState.putString("mActualPath", mActualPath);
        outState.putString("mCurrentViewShareUri", mCurrentViewShareUri);
        outState.putString("mCurrentViewRevisionUri", mCurrentViewRevisionUri);
        outState.putString("mCurrentAppId", mCurrentAppId);
        outState.putString("mFileUri", mFileUri);
        outState.putString("mCurrentFile", mCurrentFile);
    }

    /**
     * The order matters: StrictMode and certificate pins first, then the restored state, battery,
     * network receiver, version and Wi-Fi details. The window feature has to be requested before
     * super.onCreate and before any content view. After that, onCreateMainActivity decides between
     * the login screen and the main screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("main", "OnCreate ");
        SetStrictMode();
        LoadCertPinning();
        if (savedInstanceState != null) {
            mCurrentShareUri = savedInstanceState.getString("mCurrentShareUri");
            mCurrentShareIsFolder = savedInstanceState.getBoolean("mCurrentShareIsFolder");
            mShareEmails = savedInstanceState.getString("mShareEmails");
            mShareNotes = savedInstanceState.getString("mShareNotes");
            mNeedsCreateAccount = savedInstanceState.getBoolean("mNeedsCreateAccount");
            mCanWrite = savedInstanceState.getBoolean("mCanWrite");
            mCreateGuestUser = savedInstanceState.getBoolean("mCreateGuestUser");
            mShareSize = savedInstanceState.getLong("mShareSize");
            mActualPath = savedInstanceState.getString("mActualPath");
            mCurrentViewShareUri = savedInstanceState.getString("mCurrentViewShareUri");
            mCurrentViewRevisionUri = savedInstanceState.getString("mCurrentViewRevisionUri");
            mCurrentAppId = savedInstanceState.getString("mCurrentAppId");
            mFileUri = savedInstanceState.getString("mFileUri");
            mCurrentFile = savedInstanceState.getString("mCurrentFile");
            webuitheme = savedInstanceState.getString("webuitheme");
            ssoname = savedInstanceState.getString("ssoname");
            ssoguid = savedInstanceState.getString("ssoguid");
            ssolink = savedInstanceState.getString("ssolink");
        }

        getBatteryStatus();

        // Registered only on API 25 and later. onStart relies on the field being non-null to avoid
        // registering the receiver twice.
        if (Build.VERSION.SDK_INT >= 25) {
            mNetworkReceiver = new NetworkStateReceiver();
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString = pInfo.versionName;
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, onCreate version: " + e.getMessage());
        }

        // The MAC address is read from the Wi-Fi connection info. Any failure, such as a missing
        // Wi-Fi service, is logged and leaves the previous value in place.
        try {
            WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);

            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddress = wifiInf.getMacAddress();
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, onCreate WiFi: " + e.getMessage());
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            try {
                // requestWindowFeature is used only when the launch intent has an action, and it
                // has to come before any setContentView call.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, onCreate no file: " + e.getMessage());
                mUploadAction = false;
                mUploadFile = null;
            }
        }

        // super.onCreate runs after the window feature request, as the framework requires.
        super.onCreate(savedInstanceState);

        // The same setup runs again from onNewIntent with the boolean argument set to true.
        onCreateMainActivity(intent, false);


    }

    /**
     * Shared by onCreate and onNewIntent. It reads incoming share data and QR parameters, migrates
     * old folders, applies the branded theme, measures the window, binds the service and then
     * shows either the login view or the main view.
     */
    private void onCreateMainActivity(Intent intent, boolean isTriofoxLogin) {


        String action = intent.getAction();
        QRUri = intent.getData();

        if (action != null) {
            try {
                // A single-item send stores one local path. A multi-item send stores the URI list
                // instead, and FinishUploadIntent checks the list first.
                if (Intent.ACTION_SEND.equals(action)) {
                    mUploadAction = true;
                    // Get resource path from intent callee
                    Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String finalPath = "";
                    // When FileUtils.getPath cannot resolve a real path, the content is copied
                    // into the cache. OnFinishUploadIntent later deletes that copy through
                    // deleteFileIfInCache.
                    if (uri != null) {
                        finalPath = FileUtils.getPath(this, uri);
                        if (TextUtils.isEmpty(finalPath)) {
                            finalPath = FileUtils.getPathCopiedToCache(this, uri);
                        }
                    }
                    mUploadFile = finalPath;

                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    mUploadAction = true;
                    ArrayList<Uri> MultipleUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (MultipleUri != null) {
                        mUploadFiles = MultipleUri;
                    }
                }
                // This dialog theme applies to any non-null action, including a normal launch.
                // setTheme(getBrandedTheme(gs)) below replaces it before any content view is set.
                setTheme(android.R.style.Theme_Dialog);
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, onCreate no file: " + e.getMessage());
                mUploadAction = false;
                mUploadFile = null;
            }
        }
        // The query must contain both parameter names; otherwise the QR fields stay as they were.
        if (QRUri != null) {
            queryString = QRUri.getQuery();
            if (queryString != null && queryString.contains("accesspoint") && queryString.contains("username")) {
                QRAccesspoint = queryString.substring(queryString.indexOf("accesspoint=") + 12, queryString.indexOf("&username="));
                QRUsername = queryString.substring(queryString.indexOf("&username=") + 10);
            }
        }


        // Both values are reset from resources on every pass. This replaces any access point kept
        // from an earlier login attempt until SetLoginView or ContinueBtnClicked sets it again.
        productName = getResources().getString(R.string.productname);
        accesspoint = getResources().getString(R.string.accesspoint);


        // Must be assigned before the login or main view is built, because their listeners and
        // dialogs use mThisActivity.
        mThisActivity = this;

        // The folder migration runs before the settings are read below.
        migrateConfigFolder();

        //Settings and WcfClient object
        GladSettings gs = new GladSettings();
        // A stored endpoint and token together mean a session already exists; ProductName supplies
        // the window title.
        String title = gs.GetSetting("ProductName");
        String userEP = gs.GetSetting("lendpoint");
        String userToken = gs.GetSetting("ltoken");

        // Applying the branded theme here, before setContentView in SetLoginView or SetNormalView,
        // replaces the dialog theme set earlier.
        setTheme(getBrandedTheme(gs));
        gs.Close();

        PACKAGE_NAME = getApplicationContext().getPackageName();

        // This is the same window calculation as getDeviceInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            DeviceWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
            DeviceHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            DeviceHeight = displayMetrics.heightPixels;
            DeviceWidth = displayMetrics.widthPixels;
        }

        // This first bind is the reason onStart only binds again after onStop has unbound.
        doBindService();
        if (title != null) {
            setTitle(title);
        }

        // In upload mode the title is prefixed with the upload-to text, or falls back to a plain
        // upload title when no product name is stored.
        if (mUploadAction) {
            if (title != null) {
                setTitle(this.getString(R.string.mainactivity_upload_to) + " " + title);
            } else {
                setTitle(R.string.upload);
            }
        }

        // With a stored endpoint and token, a client is rebuilt and installed on the application.
        // Biometric or PIN users still go through SetLoginView, which continues automatically. A
        // relaunch through onNewIntent with ACTION_VIEW compares the QR account with the stored
        // one. Every other case goes straight to OnLoginSuccess.
        if (userEP != null && userToken != null) {
            WcfClientLibStorage client = new WcfClientLibStorage(this, userToken, null);
            client.updateUserEndPoint(userEP);
            getMainAppcalition().setClient(client);

            // Auto Login can only be used without biometric or pin login
            if (BiometricUtils.isBiometricEnabled() || BiometricUtils.isPinEnabled()) {
                SetLoginView();
            } else {
                // Only an onNewIntent call carrying an ACTION_VIEW intent, such as an opened QR
                // link, takes this branch.
                if (isTriofoxLogin && Intent.ACTION_VIEW.equals(action)) {
                    showLogoutDialog();
                } else {
                    OnLoginSuccess();
                }
            }
        } else {
            SetLoginView();
        }

    }

    /**
     * setIntent makes getIntent return the new intent. DeleteFile and the other delete methods
     * stash their extras on getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This has to run before onCreateMainActivity so that later getIntent calls see the new
        // intent.
        setIntent(intent);
        onCreateMainActivity(intent, true);
    }

    /**
     * Does nothing unless a QR URI with a query was received. A differing user name is reported
     * before a differing access point, so at most one dialog appears.
     */
    private void showLogoutDialog() {
        if (QRUri != null && queryString != null) {
            GladSettings gs = new GladSettings();
            String lUsername = gs.GetSetting("UserName");
            String lAccesspoint = gs.GetSetting("accessP");
            gs.Close();
            // Compares against the user name and access point stored at the last login in the
            // "UserName" and "accessP" settings.
            if (!QRUsername.equals(lUsername)) {
                logoutDialog(R.string.login_conflict, R.string.different_username);
            } else if (!QRAccesspoint.equals(lAccesspoint)) {
                logoutDialog(R.string.login_conflict, R.string.different_accesspoint);
            }
        }
    }

    /**
     * Shows a yes/no dialog; the exit drawer row also uses it. Choosing yes clears the PIN and
     * fingerprint settings and the SSO fields, and then signs out.
     */
    private void logoutDialog(int title, int message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setIcon(R.drawable.error)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The PIN code is removed and both login-method flags are set to empty
                    // strings, so BiometricUtils should not offer PIN or fingerprint login on the
                    // next start.
                    GladSettings gs = new GladSettings();
                    gs.DelSettings("PinCode");
                    gs.SetSettings("Pin", "");
                    gs.SetSettings("Fingerprint", "");
                    gs.Close();
                    MainActivity.ssoname = "";
                    MainActivity.ssoguid = "";
                    MainActivity.ssolink = "";
                    mThisActivity.ExitIntentLogout();
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Picks the theme name from the user setting, then the tenant setting, then "mtorange", and
     * converts it to a style id through ThemeColor.
     */
    private int getBrandedTheme(GladSettings gs) {
        String theme = gs.GetSetting(GladSettings.USER_THEME);
        if (theme == null) {
            theme = gs.GetSetting(GladSettings.TENANT_THEME);
        }
        if (theme == null) {
            theme = "mtorange";
        }

        ThemeColor color = ThemeColor.getThemeColor(theme);
        Log.d("MainActivity", "getBrandedTheme: " + theme);
        return color.getThemeId();
    }

    /**
     * Recomputes DeviceWidth and DeviceHeight. For example, window bounds of 1080x2400 with an 80
     * px top bar and a 48 px bottom bar give 1080x2272 on API 30 and later.
     */
    public void getDeviceInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            DeviceWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
            DeviceHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            DeviceHeight = displayMetrics.heightPixels;
            DeviceWidth = displayMetrics.widthPixels;
        }
    }

    /**
     * Only the contacts request code is handled. When permission is granted, shareGetContacts runs
     * again and now passes its check; when it is denied, nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_READ_CONTACTS) {
            // An empty results array, which the framework can deliver when the request is
            // interrupted, is treated as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareGetContacts();
            }
        }
    }

    /**
     * Builds stage one of the login: only the access point and user name fields and the Continue
     * button are visible. Prefill order is managed restrictions, then QR values, then saved
     * preferences, then the resource default.
     */
    public void SetLoginView() {
        setContentView(R.layout.login);
        this.setTitle(R.string.login_please_login);
        // The reason hint is consumed here, so it shows at most once.
        if (sLoginReasonHint != null) {
            Toast.makeText(getBaseContext(), sLoginReasonHint, Toast.LENGTH_SHORT).show();
            sLoginReasonHint = null;
        }

        // Creating all the item handler
        Button loginBtn = ((Button) findViewById(R.id.loginBtn));
        Button btnContinue = ((Button) findViewById(R.id.Btn_Continue));
        Button btnSingleSignOn = ((Button) findViewById(R.id.linkSingleSignOn));
        ImageView passwordIcon = (ImageView) findViewById(R.id.passwrodIcon);
        TextInputLayout passwordTextInputLayout = ((TextInputLayout) findViewById(R.id.input_layout_password));
        TextInputEditText accessPointEditText = ((TextInputEditText) findViewById(R.id.loginAccessPoint));
        TextInputEditText usernameEditText = ((TextInputEditText) findViewById(R.id.loginUser));
        CheckBox savePassword = (CheckBox) findViewById(R.id.savePasswordCheckBox);
        Button forgotPasswordTextView = (Button) findViewById(R.id.linkForgotPassword);

        // set initial visibilities
        loginBtn.setVisibility(View.GONE);
        // Hides every stage-two control, so the screen resets correctly even when it is rebuilt
        // after a sign-out.
        passwordIcon.setVisibility(View.GONE);
        btnContinue.setVisibility(View.VISIBLE);
        passwordTextInputLayout.setVisibility(View.GONE);
        accessPointEditText.setClickable(true);
        accessPointEditText.setAlpha(1.0f);
        usernameEditText.setClickable(true);
        usernameEditText.setAlpha(1.0f);
        savePassword.setVisibility(View.INVISIBLE);
        forgotPasswordTextView.setVisibility(View.INVISIBLE);
        btnSingleSignOn.setVisibility(View.GONE);
        // Restrictions are read before the fields are filled, so mAccessPoint and mUserEmail are
        // up to date.
        resolveRestrictions();


        // A managed value wins here; the preference and QR branches below only run when the
        // managed value is null.
        if (mAccessPoint != null) {
            accessPointEditText.setText(mAccessPoint);
        }


        if (mUserEmail != null) {
            usernameEditText.setText(mUserEmail);
        }
        // The preferences were written by ContinueBtnClicked. Within each branch, a QR value
        // overwrites the saved one because it is set second.
        SharedPreferences prefs = getSharedPreferences("dalrenex", 0);
        if (prefs != null) {
            String username = prefs.getString("username", "");
            String customurl = prefs.getString("customurl", "");

            // For example, with saved user "ann", QR user "bob" and no managed email, the field
            // ends up showing "bob".
            if (!TextUtils.isEmpty(username) || QRUsername != null) {

                if (mUserEmail == null) {
                    usernameEditText.setText(username);
                    if (QRUsername != null) {
                        usernameEditText.setText(QRUsername);
                    }
                }
            }

            // Loading the saved URL also updates the static accesspoint, even when a QR access
            // point then replaces the field's text.
            if (!TextUtils.isEmpty(customurl) || QRAccesspoint != null) {
                if (mAccessPoint == null) {
                    accessPointEditText.setText(customurl);
                    accesspoint = customurl;
                    if (QRAccesspoint != null) {
                        accessPointEditText.setText(QRAccesspoint);
                    }
                }
            }
        }

        // When no address has been found, the packaged access point is used unless it equals the
        // fixed default string tested here.
        if (TextUtils.isEmpty(accessPointEditText.getText()) && !this.getString(R.string.accesspoint).equals("https://default-cloud.example")) {
            accessPointEditText.setText(this.getString(R.string.accesspoint));
            accesspoint = this.getString(R.string.accesspoint);
        }

        if (TextUtils.isEmpty(accessPointEditText.getText())) {
            accessPointEditText.append("https://");
        } else if (accessPointEditText.getText().toString().equals("https://")) {
            accessPointEditText.requestFocus();
        } else if (TextUtils.isEmpty(usernameEditText.getText())) {
            usernameEditText.requestFocus();
        }

        TextView t1 = (TextView) findViewById(R.id.textcopyright);

        String CopyRight = null;

        GladSettings gs = new GladSettings();
        CopyRight = gs.GetSetting("CopyRight");
        gs.Close();

        if (CopyRight == null) {
            CopyRight = this.getString(R.string.copyrightstr);
        }

        t1.setText(CopyRight);


        // version show on login page
        TextView v = (TextView) findViewById(R.id.textViewVersion);
        // The version name is read from the package manager. If the lookup fails, the label is
        // left empty.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            v.setText(getString(R.string.login_version) + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GladProvider", "MainActivity, SetLoginView: " + e.getMessage());
            v.setText("");
        }


        // Set click listener for the button
        btnContinue.setOnClickListener(v1 -> ContinueBtnClicked());

        // When fingerprint or PIN login is enabled, the Continue step runs at once with the
        // prefilled values, moving straight on to the server check.
        if (BiometricUtils.isBiometricEnabled() || BiometricUtils.isPinEnabled()) {
            ContinueBtnClicked();
        }

        // Called last, after the button listener and any automatic continue.
        ShowBasicLoginUI();


    }

    /**
     * Returns to stage one after the user touches a dimmed field. Unlike SetLoginView it keeps the
     * entered text and does not refill anything.
     */
    public void EditLoginView() {
        ImageView passwordIcon = (ImageView) findViewById(R.id.passwrodIcon);
        TextInputLayout passwordTextInputLayout = ((TextInputLayout) findViewById(R.id.input_layout_password));
        Button btnContinue = ((Button) findViewById(R.id.Btn_Continue));
        Button loginBtn = ((Button) findViewById(R.id.loginBtn));
        Button btnSingleSignOn = ((Button) findViewById(R.id.linkSingleSignOn));
        TextInputEditText accessPointEditText = ((TextInputEditText) findViewById(R.id.loginAccessPoint));
        TextInputEditText usernameEditText = ((TextInputEditText) findViewById(R.id.loginUser));
        CheckBox savePassword = (CheckBox) findViewById(R.id.savePasswordCheckBox);
        Button forgotPasswordTextView = (Button) findViewById(R.id.linkForgotPassword);

        loginBtn.setVisibility(View.GONE);
        btnContinue.setVisibility(View.VISIBLE);
        passwordIcon.setVisibility(View.GONE);
        passwordTextInputLayout.setVisibility(View.GONE);
        btnSingleSignOn.setVisibility(View.GONE);
        savePassword.setVisibility(View.INVISIBLE);
        forgotPasswordTextView.setVisibility(View.INVISIBLE);

        accessPointEditText.setClickable(true);
        accessPointEditText.setAlpha(1f);
        usernameEditText.setClickable(true);
        usernameEditText.setAlpha(1f);
    }

    /**
     * The string flag is "false" when the first factor came from stored credentials. In that case
     * the dialog cannot be dismissed and cancelling logs out. With any other flag, cancelling only
     * closes the dialog.
     */
    public void ShowTwoFactorUI(String isPasswordLoggedBoolean) {
        LayoutInflater inflater = getLayoutInflater();
        View twofactor = inflater.inflate(R.layout.twofactor, null);
        TextInputEditText two_factor_code = (TextInputEditText) twofactor.findViewById(R.id.twocode);
        two_factor_code.requestFocus();

        Button two_factor_send_code = (Button) twofactor.findViewById(R.id.two_factor_send_code);
        // Without a second-auth token the resend button is hidden, although its click listener is
        // still set.
        if (secondauthtoken.isEmpty()) {
            two_factor_send_code.setVisibility(View.INVISIBLE);
        }
        // The resend runs as an async task. A failure with an empty reason shows the generic
        // failure text instead.
        two_factor_send_code.setOnClickListener(v -> {
            AsyncSend2FCodeToEmail.Send2FCodeToEmailListener mCallback = new AsyncSend2FCodeToEmail.Send2FCodeToEmailListener() {

                @Override
                public void onSuccess(final Result result) {
                    Toast.makeText(MainActivity.this.getBaseContext(), R.string.code_sent, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFail(final Result result) {
                    String resultreason = result.getReason();
                    if (resultreason.isEmpty())
                        resultreason = MainActivity.this.getString(R.string.failed_complete_operation);
                    Toast.makeText(MainActivity.this.getBaseContext(), resultreason, Toast.LENGTH_LONG).show();
                }
            };
            new AsyncSend2FCodeToEmail(mCallback, secondauthtoken).execute("");
        });

        // "false" pairs with the stored-credentials branch in TwoBtnClicked.
        if (isPasswordLoggedBoolean.equals("false")) {
            this.twofactorDlg = new AlertDialog.Builder(mThisActivity)
                    .setTitle(R.string.two_factor)
                    .setView(twofactor)
                    .setPositiveButton(R.string.login_sign_in, (dialog, which) -> {
                        mThisActivity.TwoBtnClicked(isPasswordLoggedBoolean);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        Toast.makeText(mThisActivity, mThisActivity.getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                        mThisActivity.ExitIntentLogout();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // This branch takes its credentials from the login form, so the user can cancel and
            // edit them.
            this.twofactorDlg = new AlertDialog.Builder(mThisActivity)
                    .setTitle(R.string.two_factor)
                    .setView(twofactor)
                    .setPositiveButton(R.string.login_sign_in, (dialog, which) -> {
                        mThisActivity.TwoBtnClicked(isPasswordLoggedBoolean);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.cancel();
                    })
                    .show();
        }
    }

    public void ShowBasicLoginUI() {
        try {
            SharedPreferences prefs = getSharedPreferences("dalrenex", 0);
            if (prefs != null) {
                String username = prefs.getString("username", "");
                String customurl = prefs.getString("customurl", "");
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, ShowBasicLoginUI: " + e.getMessage());
        }
    }

    /**
     * Reads the two-factor code and starts SecondLoginAsyncTask with, in order: code, access
     * point, second context, user, password and the mode flag.
     */
    public void TwoBtnClicked(String mode) {
        // getCurrentFocus can be null, and the resulting exception is caught, so hiding the
        // keyboard is best effort.
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, TwoBtnClicked: " + e.getMessage());
        }

        String scode = "";

        // If no dialog is set, the code stays empty and the empty-code message is shown.
        AlertDialog dlg = mThisActivity.twofactorDlg;
        if (dlg != null) {
            TextInputEditText code = (TextInputEditText) dlg.findViewById(R.id.twocode);
            code.clearFocus();

            scode = code.getText().toString();
        }

        // An empty code stops here, before any network call.
        if (scode.isEmpty()) {
            msbox("", "Bad code");
            return;
        }

        // For mode "false", the access point, user name and password come from the stored
        // settings.
        if (mode.equals("false")) {

            GladSettings gs = new GladSettings();

            String lPassword = gs.GetSetting("Pass");
            String lUsername = gs.GetSetting("UserName");
            String lAccesspoint = gs.GetSetting("accessP");
            gs.Close();
            new SecondLoginAsyncTask().execute(scode, lAccesspoint, mSecondContext, lUsername, lPassword, "false");
        } else {
            // Otherwise the values come from the login form that is still on screen.
            SecondLoginAsyncTask stask = new SecondLoginAsyncTask();

            String apis = ((TextInputEditText) findViewById(R.id.loginAccessPoint)).getText().toString();
            String defaultap = accesspoint;

            // An empty access point field falls back to the static accesspoint. The value is then
            // trimmed, as the user name is below.
            if (apis == null || apis.length() == 0)
                apis = defaultap;
            if (apis != null)
                apis = apis.trim();

            String lUsername = ((TextView) findViewById(R.id.loginUser)).getText().toString();
            if (lUsername != null)
                lUsername = lUsername.trim();


            String lPassword = ((TextInputEditText) findViewById(R.id.loginPassword)).getText().toString();

            stask.execute(scode, apis, mSecondContext, lUsername, lPassword, "true");
        }
    }

    /**
     * Starts the password login and then saves the save-password choice. The login button stays
     * disabled until the password check fails or another method, such as enableLoginAgain,
     * re-enables it.
     */
    public void LoginBtnClicked() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, LoginBtnClicked: " + e.getMessage());
        }

        TextInputEditText user = (TextInputEditText) findViewById(R.id.loginUser);
        TextInputEditText password = (TextInputEditText) findViewById(R.id.loginPassword);
        TextInputEditText AccessPoint = (TextInputEditText) findViewById(R.id.loginAccessPoint);
        Button loginBtn = (Button) findViewById(R.id.loginBtn);
        CheckBox savePassword = (CheckBox) findViewById(R.id.savePasswordCheckBox);

        user.clearFocus();
        password.clearFocus();
        // Disabling the button before validation prevents a second tap from starting a second
        // login task.
        loginBtn.setEnabled(false);

        String u = user.getText().toString();
        String p = password.getText().toString();
        String ap = AccessPoint.getText().toString();


        // Password is required
        if (TextUtils.isEmpty(p)) {
            Toast.makeText(getBaseContext(), R.string.share_password_missing, Toast.LENGTH_LONG).show();
            loginBtn.setEnabled(true);
            password.requestFocus();
            return;
        }

        // The login task is started before the settings below are written, so it takes its values
        // from the arguments and not from the stored settings.
        LoginAsyncTask ltask = new LoginAsyncTask();
        ltask.execute(u, p, ap, "true");
        // "Pass" holds the encrypted password only when the box is ticked; otherwise it becomes
        // "". "PassSaved" records "true" or "false", which afterTokenExpired checks.
        GladSettings gs = new GladSettings();
        String encryptedPassword = "";
        // savePwdChecked is updated to match the box on every attempt.
        if (savePassword.isChecked()) {
            savePwdChecked = true;
            encryptedPassword = Common.AesEncrypt(p);
        } else {
            savePwdChecked = false;
        }
        gs.SetSettings("PassSaved", String.valueOf(savePwdChecked));
        gs.SetSettings("Pass", encryptedPassword);
        gs.SetSettings("accessP", ap);
        gs.Close();

    }

    /**
     * Runs when the session token has expired. With a saved password, it shows a loading dialog
     * and logs in again in mode "false". Without one, it shows a toast and signs out.
     */
    public void afterTokenExpired() {
        // Because autoLogin is never reset here, a second expiry in the same instance does
        // nothing.
        if (!autoLogin) {
            autoLogin = true;
            GladSettings gs = new GladSettings();
            String lPassword = gs.GetSetting("Pass");
            String UserName = gs.GetSetting("UserName");
            String lRemoteEndPoint = gs.GetSetting("accessP");
            String passSaved = gs.GetSetting("PassSaved");
            gs.Close();
            // The password is decrypted before the saved flag is checked, but it is used only in
            // the "true" case.
            String lAesDecryptPassword = Common.AesDecrypt(lPassword);
            // Only the exact string "true" written by LoginBtnClicked enables the automatic
            // re-login.
            if ("true".equals(passSaved)) {

                dialog = new DialogLoading.Builder(mThisActivity)
                        .setTitle(mThisActivity.getString(R.string.token_expired))
                        .setMessage(mThisActivity.getString(R.string.auto_login))
                        .create();
                dialog.show();
                LoginAsyncTask ltask = new LoginAsyncTask();
                ltask.execute(UserName, lAesDecryptPassword, lRemoteEndPoint, "false");
            } else {
                Toast.makeText(mThisActivity, mThisActivity.getString(R.string.token_expired), Toast.LENGTH_LONG).show();
                ExitIntentLogout();
            }
        }
    }

    /**
     * Validates and normalizes the access point, saves it with the user name, and checks the
     * server on a background thread. The Continue button stays disabled until that check
     * re-enables the form.
     */
    public void ContinueBtnClicked() {
        // Hiding the keyboard is best effort; a null current focus throws and is caught.
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, PreLoginBtnClicked inm: " + e.getMessage());
        }

        TextInputEditText user = (TextInputEditText) findViewById(R.id.loginUser);
        TextInputEditText AccessPoint = (TextInputEditText) findViewById(R.id.loginAccessPoint);
        Button btnContinue = (Button) findViewById(R.id.Btn_Continue);

        user.clearFocus();
        AccessPoint.clearFocus();
        String ap = AccessPoint.getText().toString();

        // The static accesspoint and CustomUrlEndpoint receive the trimmed, lowercased text even
        // when validation below rejects it.
        if (ap != null) {
            ap = ap.trim().toLowerCase();
            accesspoint = ap;
            CustomUrlEndpoint = ap;
        }


        if (TextUtils.isEmpty(ap)) {
            Toast.makeText(getBaseContext(), R.string.missing_accesspoint, Toast.LENGTH_LONG).show();
            AccessPoint.requestFocus();
            return;

        } else if (ap.equals("http://") || ap.equals("https://")) {
            Toast.makeText(getBaseContext(), R.string.missing_accesspoint, Toast.LENGTH_LONG).show();
            AccessPoint.requestFocus();
            return;

        } else {
            // Normalize the scheme; default to https:// when none is given
            if (ap.startsWith("http://")) {

                String apContent = ap.substring("http://".length());
                if (apContent == null || apContent.length() == 0)
                    apContent = "";
                ap = "http://" + apContent.trim();
            } else if (ap.startsWith("https://")) {

                String apContent = ap.substring("https://".length());
                if (apContent == null || apContent.length() == 0)
                    apContent = "";

                ap = "https://" + apContent.trim();

            } else {
                ap = "https://" + ap;
            }

            // Both fields are assigned again with the normalized address.
            accesspoint = ap;
            CustomUrlEndpoint = ap;

            // The user name is checked only after the address is valid. An empty name returns
            // without disabling Continue.
            String lUsername = user.getText().toString();
            if (TextUtils.isEmpty(lUsername)) {
                Toast.makeText(getBaseContext(), R.string.missing_username, Toast.LENGTH_LONG).show();
                user.requestFocus();
                return;
            }
            lUsername = lUsername.trim();

            user.setText(lUsername.trim());
            // Disabled here; enablePreLoginAgain or SetContinueView turns it back on.
            btnContinue.setEnabled(false);
            // The address and name are saved before the server is checked, so a rejected address
            // is still remembered for the next launch.
            try {// save config for recalling
                SharedPreferences prefs = mThisActivity.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("customurl", ap);
                    editor.putString("username", lUsername);
                    editor.commit();
                }
                // These settings are saved before the server check runs.
                GladSettings gs = new GladSettings();
                gs.SetSettings("UserName", lUsername);
                gs.SetSettings("lendpoint", ap + "/namespace/n.svc/");
                gs.Close();

                if (getApplicationContext() != null) {
                    ((MainApplication) getApplicationContext()).setUsername(lUsername);
                }

                // The client is built after the settings are saved.
                WcfClientLibStorage client = new WcfClientLibStorage(mThisActivity);
                checkAccessPoint(client, lUsername);
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, PreLoginBtnClicked: " + e.getMessage());
            }
            return;
        }
    }

    /**
     * Calls helloWorld on a new thread, because it is a network call. Both outcomes are posted to
     * the main looper, since they touch views.
     */
    private void checkAccessPoint(final WcfClientLibStorage client, final String lUsername) {
        // On success the next step is BrandingSettingsAsyncTask with the normalized address and
        // the user name. On failure the form is re-enabled and a toast shows the stored reason.
        Runnable action = () -> {
            boolean isValid = client.helloWorld();

            if (isValid) {
                // Next stage: load branding settings
                Handler mainThread = new Handler(Looper.getMainLooper());
                // AsyncTask.execute is called from the main thread here, by posting it to the main
                // handler.
                mainThread.post(() -> new BrandingSettingsAsyncTask(client, getApplicationContext()).execute(accesspoint, lUsername));
                return;

            } else {
                // invalidReason is read and cleared on the main thread, after the failure was
                // posted.
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(() -> {
                    enablePreLoginAgain();
                    Toast.makeText(MainActivity.this, getString(R.string.invalid_access_point) + ": " + invalidReason, Toast.LENGTH_LONG).show();
                    invalidReason = null;
                    return;
                });
            }
        };

        Thread t = new Thread(action);
        t.start();
    }

    /**
     * Builds stage two of the login: the address and user name are dimmed to alpha 0.35 and made
     * unclickable, and the password, save box, forgot-password link and login button appear. With
     * a stored session, fingerprint or PIN is offered at once.
     */
    public void SetContinueView() {
        TextInputEditText usernameEditText = ((TextInputEditText) findViewById(R.id.loginUser));
        TextInputEditText accessPointEditText = ((TextInputEditText) findViewById(R.id.loginAccessPoint));
        TextInputEditText passwordEditText = ((TextInputEditText) findViewById(R.id.loginPassword));
        ImageView passwordIcon = (ImageView) findViewById(R.id.passwrodIcon);
        TextInputLayout passwordTextInputLayout = ((TextInputLayout) findViewById(R.id.input_layout_password));
        Button loginBtn = ((Button) findViewById(R.id.loginBtn));
        Button btnContinue = ((Button) findViewById(R.id.Btn_Continue));
        Button btnSingleSignOn = ((Button) findViewById(R.id.linkSingleSignOn));
        CheckBox savePassword = (CheckBox) findViewById(R.id.savePasswordCheckBox);
        Button forgotPasswordTextView = (Button) findViewById(R.id.linkForgotPassword);

        // Any failure while laying out this stage is logged, and the listeners below are still
        // attached.
        try {
            usernameEditText.setClickable(false);
            usernameEditText.setAlpha(0.35f);
            accessPointEditText.setClickable(false);
            accessPointEditText.setAlpha(0.35f);
            passwordIcon.setVisibility(View.VISIBLE);
            passwordTextInputLayout.setVisibility(View.VISIBLE);
            savePassword.setVisibility(View.VISIBLE);
            forgotPasswordTextView.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
            loginBtn.setEnabled(true);
            btnContinue.setEnabled(true);
            btnContinue.setVisibility(View.GONE);

            // isTokenValid only checks that an endpoint and a token are stored. Fingerprint is
            // preferred over PIN, and the chosen prompt opens immediately as well as from the end
            // icon.
            if (isTokenValid()) {
                if (BiometricUtils.isBiometricEnabled()) {
                    passwordTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    passwordTextInputLayout.setEndIconDrawable(R.drawable.ic_login_fingerprint_black);
                    passwordTextInputLayout.setEndIconContentDescription(R.string.biometrics_authentication);
                    passwordTextInputLayout.setEndIconVisible(true);

                    // END_ICON_NONE first removes the field's built-in end icon, so the custom
                    // icon and its click listener take its place.
                    passwordTextInputLayout.setEndIconOnClickListener(view -> {
                        SetBiometricLogin();
                    });
                    SetBiometricLogin();
                } else if (BiometricUtils.isPinEnabled()) {
                    passwordTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    passwordTextInputLayout.setEndIconDrawable(R.drawable.ic_login_pin_black);
                    passwordTextInputLayout.setEndIconContentDescription(R.string.pin_code);
                    passwordTextInputLayout.setEndIconVisible(true);

                    passwordTextInputLayout.setEndIconOnClickListener(view -> {
                        SetPinLogin();
                    });
                    SetPinLogin();
                }
            } else {
                passwordTextInputLayout.setEndIconVisible(false);
            }

            String forgotPasswordLink = "";

            if (accessPointEditText.getText().toString() == "") {
                forgotPasswordLink = accesspoint;
            } else {
                forgotPasswordLink = accessPointEditText.getText().toString();
            }

            // The lambda needs an effectively final copy, which is why the next line makes one.
            forgotPasswordLink = forgotPasswordLink + "/portal/ForgotPassword.aspx";
            String finalForgotPasswordLink = forgotPasswordLink;
            forgotPasswordTextView.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(finalForgotPasswordLink));
                startActivity(intent);
            });
            String link;
            String name;
            // The SSO button appears only when an SSO link is set. An empty name shows as "Single
            // Sign On" inside the formatted label.
            link = ssolink;
            name = ssoname;
            if (link != null && !link.isEmpty()) {
                if (name == null || name.isEmpty()) {
                    name = "Single Sign On";
                }
                btnSingleSignOn.setText(String.format(getString(R.string.single_sign_on), name));
                btnSingleSignOn.setVisibility(View.VISIBLE);
            } else {
                btnSingleSignOn.setVisibility(View.GONE);
            }
            passwordEditText.requestFocus();


            TextView t1 = (TextView) findViewById(R.id.textcopyright);

            String CopyRight = null;

            GladSettings gs = new GladSettings();
            CopyRight = gs.GetSetting("CopyRight");
            gs.Close();

            if (CopyRight == null) {
                CopyRight = this.getString(R.string.copyrightstr);
            }

            t1.setText(CopyRight);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, SetContinueView: " + e.getMessage());
        }

        // Set again after the try block, so the icon works even if that block failed. The choice
        // between fingerprint and PIN is made when the icon is clicked.
        passwordTextInputLayout.setEndIconOnClickListener(view -> {
            if (BiometricUtils.isBiometricEnabled()) {
                SetBiometricLogin();
            } else if (BiometricUtils.isPinEnabled()) {
                SetPinLogin();
            }
        });

        // The login and SSO buttons are wired every time stage two is shown.
        loginBtn.setOnClickListener(v -> LoginBtnClicked());
        btnSingleSignOn.setOnClickListener(v -> SSOBtnClicked());
        // One-shot listener: the first touch on either field returns to stage one and removes both
        // listeners. Returning false lets the field still handle the touch.
        usernameEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                EditLoginView();
            }
            v.setOnTouchListener(null);
            accessPointEditText.setOnTouchListener(null);
            return false;
        });

        // This mirrors the user name listener, so whichever field is touched first clears both.
        accessPointEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                EditLoginView();
            }
            v.setOnTouchListener(null);
            usernameEditText.setOnTouchListener(null);
            return false;
        });
    }

    /**
     * Looks the container up each time and skips it when missing, because the current content view
     * may not be the login layout.
     */
    public void hideLoginProgress() {
        try {
            ConstraintLayout clayout = (ConstraintLayout) findViewById(R.id.loginProgressContainer);
            if (clayout != null)
                clayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, hideLoginProgress: " + e.getMessage());
        }
    }

    public void showLoginProgress() {
        try {
            ConstraintLayout clayout = (ConstraintLayout) findViewById(R.id.loginProgressContainer);
            if (clayout != null)
                clayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, showLoginProgress: " + e.getMessage());
        }
    }

    /**
     * Both buttons are null-checked, because this can run when the login layout is no longer
     * shown.
     */
    public void enableLoginAgain() {
        Button loginBtn = (Button) findViewById(R.id.loginBtn);
        Button btnContinue = (Button) findViewById(R.id.Btn_Continue);

        if (loginBtn != null)
            loginBtn.setEnabled(true);
        if (btnContinue != null)
            btnContinue.setEnabled(true);
    }


    /**
     * Unlike enableLoginAgain, this assumes the login layout is the current content view.
     */
    public void enablePreLoginAgain() {
        Button btnContinue = (Button) findViewById(R.id.Btn_Continue);
        TextInputEditText user = (TextInputEditText) findViewById(R.id.loginUser);
        TextInputEditText ap = (TextInputEditText) findViewById(R.id.loginAccessPoint);

        btnContinue.setEnabled(true);
        user.setEnabled(true);
        ap.setEnabled(true);
    }


    //Callback from Contact Fragment
    @Override
    public void contactToAdd(String email) {
        // The chosen address joins the share-with list, and the user returns to the page recorded
        // by setContactCaller.
        addToShareUserWithContactsEmails(email);
        setCurrentDir(this.contactFragmentCaller);
    }


    //Allows contacts to return back to where they came from
    public void setContactCaller(String caller) {
        // Must be called before the contact page is opened; otherwise contactToAdd navigates to
        // null, which setCurrentDir treats as the root.
        this.contactFragmentCaller = caller;
    }

    public String getContactFragmentCaller() {
        return this.contactFragmentCaller;
    }

    //Callback after checking whether the item can be shared
    @Override
    public void canShare(Result result, String uri, FileNode fileNode, String shareType) {
        // The item may be shared only when the result context equals "True", ignoring case.
        // Otherwise a toast shows the text from getContext1.
        if (result.getContext() != null && result.getContext().equalsIgnoreCase("True")) {

            // shareType picks the share page. An unknown type does nothing.
            switch (shareType) {
                case "SHARE_FILE": {
                    String fullPath = fileNode.cloudFullPath;
                    // The parent folder becomes the page to return to. For example "a/b/c.txt"
                    // gives "a/b", and a name without a slash gives "".
                    int pos = fullPath.lastIndexOf('/');
                    String destDir = "";
                    if (pos != -1) {
                        destDir = fullPath.substring(0, pos);
                    }
                    InviteUser(
                            fileNode.cloudFullPath,
                            fileNode.IsFolder,
                            destDir,
                            fileNode.Size);
                    break;
                }
                case "REQUEST_FILE": {
                    String fullPath = fileNode.cloudFullPath;
                    int pos = fullPath.lastIndexOf('/');
                    String destDir = "";
                    if (pos != -1) {
                        destDir = fullPath.substring(0, pos);
                    }
                    RequestFile(
                            fileNode.cloudFullPath,
                            fileNode.IsFolder,
                            destDir,
                            fileNode.Size);
                    break;
                }
                case "PUBLIC_LINK": {
                    String fullPath = fileNode.cloudFullPath;
                    int pos = fullPath.lastIndexOf('/');
                    String destDir = "";
                    if (pos != -1) {
                        destDir = fullPath.substring(0, pos);
                    }
                    GetPublicLink(
                            fileNode.cloudFullPath,
                            fileNode.IsFolder,
                            destDir,
                            fileNode.Size);
                    break;
                }
                case "SHARE_MANAGER": {
                    String fullPath = fileNode.cloudFullPath;
                    int pos = fullPath.lastIndexOf('/');
                    String destDir = "";
                    if (pos != -1) {
                        destDir = fullPath.substring(0, pos);
                    }
                    ShareFileFolder(
                            fileNode.cloudFullPath,
                            fileNode.IsFolder,
                            destDir,
                            fileNode.Size);
                    break;
                }
            }
        } else {
            // The share-disabled message is formatted with the second context value.
            Toast.makeText(getBaseContext(), getString(R.string.share_disabled, result.getContext1()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches the action bar between the up arrow (true) and the drawer icon (false). mToggle
     * must exist, so this works only after SetNormalView.
     */
    public void ShowUpButtonInstead(boolean boUp) {
        ActionBar ab = getSupportActionBar();
        if (ab == null)
            return;

        // The drawer indicator is turned off before the up affordance is turned back on, so the
        // arrow replaces the menu icon.
        if (boUp) {
            ab.setDisplayHomeAsUpEnabled(false);
            mToggle.setDrawerIndicatorEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        } else {
            mToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Builds the logged-in layout: toolbar, drawer toggle and drawer row listeners. Each row
     * closes the drawer and calls setCurrentDir with a page key or a fixed identifier string.
     */
    public void SetNormalView() {
        setContentView(R.layout.activity_main);

        // Navigation drawer widgets
        CustomDrawerLayout mDrawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
        // Calling this here reports a QR account mismatch once the main screen is built.
        showLogoutDialog();
        this.mDrawerLayout = mDrawerLayout;
        this.toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle(productName);
        // The toolbar must be the support action bar before the toggle and the getSupportActionBar
        // calls below.
        this.setSupportActionBar(toolbar);
        // syncState makes the icon match the drawer's current open or closed state.
        mToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.string.drawer_open, R.string.close);
        this.mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();

        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().show();
        // In upload mode the home and up controls are removed and the subtitle tells the user to
        // pick a target.
        if (mThisActivity.mUploadAction) {
            toolbar.setSubtitle(R.string.mainactivity_click_upload);

            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            this.getSupportActionBar().setHomeButtonEnabled(false);
        }
        // The listener's methods do no visible work.
        mDrawerLayout.addDrawerListener(
                new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        float density = getResources().getDisplayMetrics().density;
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }
                }
        );
        // Get Setting for attached Folders
        GladSettings gs = new GladSettings();

        // The attached-folders row appears only when a "LocalFolders" setting exists.
        String bt = gs.GetSetting("LocalFolders");
        gs.Close();

        ConstraintLayout att = (ConstraintLayout) findViewById(R.id.attachrow);
        // When the setting is missing, the row is hidden and has no listener.
        if (bt != null) {
            att.setOnClickListener(view -> {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                mThisActivity.setCurrentDir("@attachedfolders");
            });
        } else {
            att.setVisibility(View.GONE);
        }

        // Navigation drawer onclick listeners
        ConstraintLayout myaccount = (ConstraintLayout) findViewById(R.id.myaccount);
        // Opens the settings page through setCurrentDir("@Settings").
        myaccount.setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            mThisActivity.setCurrentDir("@Settings");
        });
        ConstraintLayout myfiles = (ConstraintLayout) findViewById(R.id.myfiles);
        // Leaves search mode, resets lastPageSelected, returns to the root and reloads it.
        myfiles.setOnClickListener(view -> {
            searchModeLocal = false;
            mDrawerLayout.closeDrawer(GravityCompat.START);
            lastPageSelected = -1;
            mThisActivity.setCurrentDir("");
            refreshCurrentFragment();

        });
        ImageButton btn_search = (ImageButton) findViewById(R.id.btn_search);
        TextInputEditText searchbox = (TextInputEditText) findViewById(R.id.editSearchText);
        // Starts a local search: the text goes into searchInFolder, the box is cleared, and
        // refreshCurrentFragment takes the RefreshDirSearch path because searchModeLocal is true.
        btn_search.setOnClickListener(view -> {
            searchModeLocal = true;
            mDrawerLayout.closeDrawer(GravityCompat.START);
            try {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, SetNormalView inm: " + e.getMessage());
            }

            // The text is read before the box is cleared.
            searchInFolder = searchbox.getText().toString();
            searchbox.getText().clear();
            refreshCurrentFragment();
        });

        ConstraintLayout recentrow = (ConstraintLayout) findViewById(R.id.recent);
        recentrow.setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            FragmentManager fragmentManager = mThisActivity.getSupportFragmentManager();
            // The fixed identifier string is passed to setCurrentDir like any directory key; the
            // unused fragment manager reference has no effect.
            mThisActivity.setCurrentDir("ACBCC443-8F37-42EE-B2F2-7B9F222E4602");
        });

        ConstraintLayout myshares = (ConstraintLayout) findViewById(R.id.myshares);
        myshares.setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            FragmentManager fragmentManager = mThisActivity.getSupportFragmentManager();
            mThisActivity.setCurrentDir("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8");
        });

        ConstraintLayout offlinerow = (ConstraintLayout) findViewById(R.id.offlinerow);
        offlinerow.setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            FragmentManager fragmentManager = mThisActivity.getSupportFragmentManager();
            mThisActivity.setCurrentDir("@offlinemgr");
        });

        ConstraintLayout taskmanager = (ConstraintLayout) findViewById(R.id.taskmanrow);
        taskmanager.setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            FragmentManager fragmentManager = mThisActivity.getSupportFragmentManager();
            mThisActivity.setCurrentDir("@taskman");
        });

        ConstraintLayout myDevicesRow = (ConstraintLayout) findViewById(R.id.myDevicesRow);
        myDevicesRow.setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            FragmentManager fragmentManager = mThisActivity.getSupportFragmentManager();
            mThisActivity.setCurrentDir("@myDevices");
        });

        ConstraintLayout exit = (ConstraintLayout) findViewById(R.id.exitrow);
        // Exit asks for confirmation through logoutDialog, which also clears the PIN and SSO data.
        exit.setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);

            logoutDialog(R.string.exit, R.string.exit_now);
        });
    }

    /**
     * Moves the search text into the static WcfClientLibStorage.Filter, opens the fixed identifier
     * page and clears searchInFolder. The first call skips the explicit refresh.
     */
    public void globalSearch() {
        searchModeLocal = false;
        WcfClientLibStorage.Filter = searchInFolder;
        mThisActivity.setCurrentDir("4A1ADDAD-93CF-4F43-A7F3-D1036A522665");
        searchInFolder = null;
        if (!mFirst) {
            refreshCurrentFragment();
        }

        mFirst = false;
    }

    public void OpenWebApplication(String shareUri, String parentUri, String appId) {
        mCurrentShareUri = shareUri;
        if (mCurrentShareUri.startsWith("/")) {
            mCurrentShareUri = mCurrentShareUri.substring(1);
        }
        mCurrentViewShareUri = parentUri;
        mCurrentAppId = appId;
        setCurrentDir("@webapp");
    }


    /**
     * Lists installed, launchable apps whose package name starts with one of the fixed prefixes
     * for the file's type (doc/docx, xls/xlsx, ppt/pptx or pdf). An app can match only one type,
     * so it appears at most once.
     */
    public ArrayList<ApplicationInfo> GetApplications(String file) {

        final PackageManager pm = this.getPackageManager();
        ArrayList<ApplicationInfo> packages = new ArrayList<ApplicationInfo>();
        Uri uri = Uri.fromFile(new File(file));
        // The extension is taken from the file URI string. A file without an extension gives ""
        // and matches no type.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        // GET_META_DATA loads each app's metadata; only the package name and its launch intent are
        // used.
        List<ApplicationInfo> installedPackages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : installedPackages) {

            // Apps without a launch intent are skipped, so only openable apps are offered.
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) == null) {
                continue;
            }

            Log.d("LoadApps", "Installed package-xxx :" + packageInfo.packageName);
            // Extensions are compared ignoring case, so "DOCX" counts as "docx".
            if (ext.compareToIgnoreCase("doc") == 0 || ext.compareToIgnoreCase("docx") == 0) {
                if (packageInfo.packageName.startsWith("com.microsoft.office.word") ||
                        packageInfo.packageName.startsWith("cn.wps.moffice_eng") ||
                        packageInfo.packageName.startsWith("com.mobisystems.office") ||
                        packageInfo.packageName.startsWith("com.dataviz.docstogo") ||
                        packageInfo.packageName.startsWith("com.microsoft.office.officehubrow")) {
                    Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
                    Log.d("LoadApps", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
                    packages.add(packageInfo);
                }
            }

            if (ext.compareToIgnoreCase("xls") == 0 || ext.compareToIgnoreCase("xlsx") == 0) {
                if (packageInfo.packageName.startsWith("com.microsoft.office.excel") ||
                        packageInfo.packageName.startsWith("cn.wps.moffice_eng") ||
                        packageInfo.packageName.startsWith("com.mobisystems.office") ||
                        packageInfo.packageName.startsWith("com.dataviz.docstogo") ||
                        packageInfo.packageName.startsWith("com.microsoft.office.officehubrow")) {
                    Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
                    Log.d("LoadApps", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
                    packages.add(packageInfo);
                }
            }
            if (ext.compareToIgnoreCase("ppt") == 0 || ext.compareToIgnoreCase("pptx") == 0) {
                if (packageInfo.packageName.startsWith("com.microsoft.office.powerpoint") ||
                        packageInfo.packageName.startsWith("cn.wps.moffice_eng") ||
                        packageInfo.packageName.startsWith("com.mobisystems.office") ||
                        packageInfo.packageName.startsWith("com.dataviz.docstogo") ||
                        packageInfo.packageName.startsWith("com.microsoft.office.officehubrow")) {
                    Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
                    Log.d("LoadApps", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
                    packages.add(packageInfo);
                }
            }
            if (ext.compareToIgnoreCase("pdf") == 0) {
                if (packageInfo.packageName.startsWith("cn.wps.moffice_eng") ||
                        packageInfo.packageName.startsWith("com.mobisystems.office") ||
                        packageInfo.packageName.startsWith("com.dataviz.docstogo")) {
                    Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
                    Log.d("LoadApps", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
                    packages.add(packageInfo);
                }
            }
        }
        return packages;
    }


    /**
     * Builds a relative file-operator URL. The share URI is cut at its last "_***" marker, so
     * "docs/a.docx_***7" gives "docs/a.docx". It is then followed by the fixed app id parameter.
     */
    public String GetWebApplicationUrl() {

        // With no marker, the whole share URI is used.
        int pos = mCurrentShareUri.lastIndexOf("_***");
        String urlSuffix = "/management/builtinapps/fileoperator.aspx?f=/" +
                (pos == -1 ? mCurrentShareUri : mCurrentShareUri.substring(0, pos)) + "&a=47AC8B28-84C0-4B27-A58B-219504ACA965";

        return urlSuffix;
    }

    /**
     * Stores the item's path, folder flag, parent and size, and derives mActualPath by cutting at
     * the last "_***", then opens the sharing (ACL) page. mInShareAcls is left unchanged here.
     */
    public void ShareFileFolder(String shareUri, boolean isFolder, String parentUri, long size) {
        mCurrentShareUri = shareUri;
        if (mCurrentShareUri.startsWith("/")) {
            mCurrentShareUri = mCurrentShareUri.substring(1);
        }
        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = parentUri;
        mShareSize = size;
        // For example "team/plan.xlsx_***3" gives mActualPath "team/plan.xlsx".
        int pos = mCurrentShareUri.lastIndexOf("_***");
        if (pos == -1) {
            mActualPath = mCurrentShareUri;
        } else {
            mActualPath = mCurrentShareUri.substring(0, pos);
        }
        setCurrentDir("@ShareAcls");
    }

    /**
     * Same field setup as ShareFileFolder, but opens the request-file page directly.
     */
    public void RequestFile(String shareUri, boolean isFolder, String parentUri, long size) {
        mCurrentShareUri = shareUri;
        if (mCurrentShareUri.startsWith("/")) {
            mCurrentShareUri = mCurrentShareUri.substring(1);
        }
        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = parentUri;
        mShareSize = size;
        int pos = mCurrentShareUri.lastIndexOf("_***");
        if (pos == -1) {
            mActualPath = mCurrentShareUri;
        } else {
            mActualPath = mCurrentShareUri.substring(0, pos);
        }
        // Entered directly, so CancelShare goes back to the parent folder and not to the ACL page.
        mInShareAcls = false;
        setCurrentDir("@sharerf");
    }

    /**
     * Same setup, opening the invite page directly. CancelShare then returns to the parent.
     */
    public void InviteUser(String shareUri, boolean isFolder, String parentUri, long size) {
        mCurrentShareUri = shareUri;
        if (mCurrentShareUri.startsWith("/")) {
            mCurrentShareUri = mCurrentShareUri.substring(1);
        }
        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = parentUri;
        mShareSize = size;
        int pos = mCurrentShareUri.lastIndexOf("_***");
        if (pos == -1) {
            mActualPath = mCurrentShareUri;
        } else {
            mActualPath = mCurrentShareUri.substring(0, pos);
        }
        mInShareAcls = false;
        setCurrentDir("@sharedlg");
    }

    /**
     * After the same field setup, the public link is created by EnablePublicLinkAsyncTask instead
     * of by opening a page.
     */
    public void GetPublicLink(String shareUri, boolean isFolder, String parentUri, long size) {
        mCurrentShareUri = shareUri;
        if (mCurrentShareUri.startsWith("/")) {
            mCurrentShareUri = mCurrentShareUri.substring(1);
        }
        mCurrentShareIsFolder = isFolder;
        mCurrentViewShareUri = parentUri;
        mShareSize = size;
        int pos = mCurrentShareUri.lastIndexOf("_***");
        if (pos == -1) {
            mActualPath = mCurrentShareUri;
        } else {
            mActualPath = mCurrentShareUri.substring(0, pos);
        }
        mInShareAcls = false;
        // The task reads the share fields set just above, so those assignments must come first.
        new EnablePublicLinkAsyncTask().execute("");
        Log.d("DirArray", "DirFragment just start async execute");

    }

    /**
     * Used from the ACL page. It reuses the share fields already stored and marks the flow as
     * coming from that page.
     */
    public void GetPublicLink() {
        mInShareAcls = true;
        new EnablePublicLinkAsyncTask().execute("");
        Log.d("DirArray", "DirFragment just start async execute");
    }

    /**
     * Keeps the version path and its return folder in their own fields, separate from the share
     * fields. mActualPath is shared with the share flow and is overwritten here.
     */
    public void GetFileRevisions(String shareUri, String parentUri) {
        mCurrentVersionUri = shareUri;
        if (mCurrentVersionUri.startsWith("/")) {
            mCurrentVersionUri = mCurrentVersionUri.substring(1);
        }
        mCurrentViewRevisionUri = parentUri;

        int pos = mCurrentVersionUri.lastIndexOf("_***");
        if (pos == -1) {
            mActualPath = mCurrentVersionUri;
        } else {
            mActualPath = mCurrentVersionUri.substring(0, pos);
        }

        setCurrentDir("@VersionFileRevisions");
    }


    /**
     * Replaces the login layout with a web view that loads the SSO link. Every page finish starts
     * ClientWebLoginAsyncTask with a fresh client. Back rebuilds the login view.
     */
    public void SSOBtnClicked() {

        // After this call, the login widgets are gone until SetLoginView runs again.
        setContentView(R.layout.web_app);

        WebView myWebView = (WebView) findViewById(R.id.webView1);
        if (myWebView != null) {
            // Returning false from both overloads keeps every navigation inside this web view. Two
            // overloads are needed because older API levels call only the String version.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs on every finished page, including redirects, so the task can start
                    // several times during one sign-on.
                    WcfClientLibStorage client = new WcfClientLibStorage(mThisActivity);
                    new ClientWebLoginAsyncTask(client).execute();
                }

                // This overload is the one called on API 24 and later.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            // Get the reference to the Back button and set the onClickListener
            Button btnContinue = (Button) findViewById(R.id.Btn_Continue);
            Button btnBack = (Button) findViewById(R.id.Btn_Back);
            Button btnCancel = (Button) findViewById(R.id.Btn_Cancel);


            btnContinue.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);


            // Back reinflates the login layout through SetLoginView, which runs the restriction
            // and prefill logic again.
            btnBack.setOnClickListener(v -> SetLoginView());
            // JavaScript is enabled and the cache cleared before the first load, so the sign-on
            // page starts without cached content.
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.clearCache(true);
            myWebView.loadUrl(ssolink);
        }

    }


    /**
     * Opens the invite page from the ACL page using the stored share fields. mInShareAcls makes
     * cancel return to the ACL page.
     */
    public void InviteUser() {
        mInShareAcls = true;
        setCurrentDir("@sharedlg");
    }

    /**
     * Opens the request-file page from the ACL page; cancelling returns there.
     */
    public void RequestFile() {
        mInShareAcls = true;
        setCurrentDir("@sharerf");
    }

    /**
     * Returns to the folder recorded when the share flow started.
     */
    public void CloseShare() {
        setCurrentDir(mCurrentViewShareUri);
    }

    public void CloseRevisions() {
        setCurrentDir(mCurrentViewRevisionUri);
    }

    /**
     * Picks the return target by how the share page was entered: the ACL page when mInShareAcls is
     * set, otherwise the parent folder.
     */
    public void CancelShare() {
        if (mInShareAcls) {
            setCurrentDir("@ShareAcls");
        } else {
            CloseShare();
        }
    }

    /**
     * Returns to the guest-account page when the recipients needed accounts, otherwise to the
     * invite page.
     */
    public void BackToGuestAccount() {
        if (mNeedsCreateAccount) {
            setCurrentDir("@shareacct");
        } else {
            setCurrentDir("@sharedlg");
        }
    }

    /**
     * When permission is missing, the request is made and nothing else happens;
     * onRequestPermissionsResult calls this again after a grant.
     */
    public void shareGetContacts() {
        if (getPermissionForContacts()) {
            setCurrentDir("@shareContacts");
        }
    }

    public String getShareUserWithContactsEmails() {
        return shareUserWithContactsEmails;
    }

    public void setShareUserWithContactsEmails(String emails) {
        this.shareUserWithContactsEmails = emails;
    }

    /**
     * Appends to the semicolon-separated list. "a@x" plus "b@y" gives "a@x;b@y", "a@x;" plus "b@y"
     * gives "a@x;b@y", and a null or blank list is replaced by "b@y".
     */
    public void addToShareUserWithContactsEmails(String email) {
        // A list that is only whitespace counts as empty and is replaced, not appended to.
        if (getShareUserWithContactsEmails() != null && !getShareUserWithContactsEmails().trim().equals("")) {
            if (!getShareUserWithContactsEmails().endsWith(";")) {
                //Begin with adding delimiting ;
                setShareUserWithContactsEmails(getShareUserWithContactsEmails() + ";" + email);
            } else {
                //User already seperated the email addresses, do not seperate with ;
                setShareUserWithContactsEmails(getShareUserWithContactsEmails() + email);
            }
        } else {
            // The new address replaces a null or blank list.
            setShareUserWithContactsEmails(email);
        }
    }

    public String getShareRequestWithContactsEmails() {
        return shareRequestWithContactsEmails;
    }

    public void setShareRequestWithContactsEmails(String emails) {
        this.shareRequestWithContactsEmails = emails;
    }

    /**
     * Same joining rule as addToShareUserWithContactsEmails, but for the request list.
     */
    public void addToShareRequestWithContactsEmails(String email) {
        if (getShareRequestWithContactsEmails() != null && !getShareRequestWithContactsEmails().trim().equals("")) {
            if (!getShareRequestWithContactsEmails().endsWith(";")) {
                //Begin with adding delimiting ;
                setShareRequestWithContactsEmails(getShareRequestWithContactsEmails() + ";" + email);
            } else {
                //User already seperated the email addresses, do not seperate with ;
                setShareRequestWithContactsEmails(getShareRequestWithContactsEmails() + email);
            }
        } else {
            setShareRequestWithContactsEmails(email);
        }
    }

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it may request the
     * permission and returns false.
     */
    public boolean getPermissionForContacts() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, no request is made, so the call
            // returns false without any prompt.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_READ_CONTACTS);
            }
            return false;
        }
        return true;
    }

    /**
     * Unlike the inline versions elsewhere, this checks for a null current focus instead of
     * relying on a caught exception.
     */
    public void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        if ((inputManager != null) && (MainActivity.this.getCurrentFocus() != null)) {
            inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Stores the addresses and notes for CommitShare, then checks the accounts on the server. The
     * result chooses between the protection page and the guest-account page.
     */
    public void ShareUserClicked(String email, String notes) {

        mShareEmails = email;
        mShareNotes = notes;
        // An empty address is rejected before any request, but the empty values have already been
        // stored.
        if (email == null || email.isEmpty()) {
            showAlert(getString(R.string.share_email_missing));
            return;
        }
        // check email first; the result is handled when the task posts it
        AsyncCheckEmailAccounts task = new AsyncCheckEmailAccounts() {
            @Override
            protected void onPostExecute(Result result) {
                super.onPostExecute(result);
                // A null result and a failed result show the same message; only the failed one
                // adds its reason.
                if (result == null) {
                    showAlert(getString(R.string.share_failed_check_email));
                    return;
                }

                if (!result.isSuccess()) {
                    showAlert(getString(R.string.share_failed_check_email) + ": " + result.getReason());
                    return;
                }


                // An empty context means every recipient already has an account, so the flow skips
                // account creation.
                if (result.getContext() == null || result.getContext().isEmpty()) {
                    // all already has account, move to share protect
                    mNeedsCreateAccount = false;
                    setCurrentDir("@shareprotect"); // go to share protect page
                } else {
                    mNeedsCreateAccount = true;
                    setCurrentDir("@shareacct"); // go to create account page
                }

                // A context1 of "False", ignoring case, turns off write permission for this share.
                // No other value changes mCanWrite here.
                if (result.getContext1() != null && result.getContext1().compareToIgnoreCase("False") == 0)
                    mCanWrite = false;
            }
        };
        // The addresses go on the task field, and the share path is passed as the execute
        // argument.
        task.mEmails = email;
        task.execute(mCurrentShareUri);
    }

    /**
     * Records the guest-account choice and moves on to the protection page.
     */
    public void ShareAccountClicked(boolean isChecked) {
        mCreateGuestUser = isChecked;
        setCurrentDir("@shareprotect");
    }

    /**
     * When accounts must be created, write access is allowed only if guest users will be created.
     * Otherwise it follows the server's answer stored in mCanWrite.
     */
    public boolean CanGrantShareWrite() {
        if (mNeedsCreateAccount)
            return mCreateGuestUser;
        return mCanWrite;
    }


    /**
     * Sends the share with the stored path, emails, notes, size and guest flag plus the chosen
     * options, and waits for the result, because JsonShareFileFolder is called directly. On
     * success it shows a toast and leaves through CancelShare.
     */
    public void CommitShare(int perm, boolean advancedPermissions, boolean passwordprotected, boolean blockpublicaccess,
                            String password, boolean allowdl, boolean notify, boolean onetime, boolean inherit) {

        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, CommitShare: " + e.getMessage());
        }

        String lPassword = password;

        // A password-protected share with no password stops here, before the network call.
        if (passwordprotected && (lPassword == null || lPassword.isEmpty())) {
            showAlert(getString(R.string.share_password_missing));
            return;
        }
        // The "_***" suffix is cut off the share path before it is sent.
        int pos = mCurrentShareUri.lastIndexOf("_***");
        Result result = AsyncShareFileFolder.JsonShareFileFolder(pos == -1 ? mCurrentShareUri : mCurrentShareUri.substring(0, pos),
                mShareEmails, mCurrentShareIsFolder, "" + mShareSize, mShareNotes, mCreateGuestUser, perm, advancedPermissions, blockpublicaccess, passwordprotected, lPassword, allowdl, notify, onetime, inherit);
        if (result == null) {
            showAlert(getString(R.string.share_failed_share));
            return;
        }
        if (!result.isSuccess()) {
            showAlert(getString(R.string.share_failed_share) + ": " + result.getReason());
            return;
        }

        // Success also leaves the share flow, returning to the ACL page or the parent folder.
        showAlert(getString(R.string.share_email_sent));
        CancelShare();
    }

    /**
     * Sends a file request for the stored path with the sender list in mShareEmails and the given
     * emails, and waits for the result. Failures leave the user on the page.
     */
    public void CommitShareRequest(int perm, String emails) {
        // Share File Request
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, CommitShareRequest: " + e.getMessage());
        }

        // The path is cut at "_***" as in CommitShare.
        int pos = mCurrentShareUri.lastIndexOf("_***");
        Result result = AsyncShareRequestFile.JsonShareRequestFile(pos == -1 ? mCurrentShareUri : mCurrentShareUri.substring(0, pos),
                mShareEmails, emails, perm, mShareNotes);

        if (result == null) {
            showAlert(getString(R.string.share_failed_share));
            return;
        }
        if (!result.isSuccess()) {
            showAlert(getString(R.string.share_failed_share) + ": " + result.getReason());
            return;
        }

        showAlert(getString(R.string.share_email_sent));
        CancelShare();
    }

    /**
     * Builds the logged-in screen: layout, ping, pager adapter and page callback, a one-time
     * LocalHostId, the title, avatar and drawer name, and finally the root folder.
     */
    public void OnLoginSuccess() {
        // SetNormalView has to come first, because the pager, drawer title and avatar views exist
        // only in that layout.
        SetNormalView();

        try {
            // A failure to start the ping is logged and does not block the login.
            new PingAsyncTask().execute("");
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, OnLoginSuccess pingMobile: " + e.getMessage());
        }

        // A new adapter is tied to this activity's lifecycle on every successful login.
        mSectionsPagerAdapter = new SectionsPagerAdapter(this.getSupportFragmentManager(), getLifecycle());
        mViewPager2 = (ViewPager2) findViewById(R.id.pager);
        mViewPager2.setAdapter(mSectionsPagerAdapter);
        mViewPager2.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        // The first time, the callback is still null and there is nothing to unregister.
        mViewPager2.unregisterOnPageChangeCallback(mainPageChangeCallback);

        // Updates the title on every page change. On a backward move (new index below the last),
        // it refreshes a directory page's action buttons and drops the page just left, unless the
        // move came from the back button or a setCurrentDir jump.
        mainPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pos) {
                super.onPageSelected(pos);

                int prevpos = MainActivity.this.m_LastPageSelected;
                MainActivity.this.m_LastPageSelected = pos;
                Log.i("pager", "onPageSelected " + pos + "," + prevpos + "," + MainActivity.this.mSectionsPagerAdapter.getCurrentDir());
                String title = (String) MainActivity.this.mSectionsPagerAdapter.getPageTitle(pos);
                setPageTitle(title);
                // For example, swiping from page 3 to page 2 with neither flag set destroys page
                // 3.
                if (pos < prevpos) { // back action
                    Log.i("pager", "onPageSelected,back, " + pos + "," + prevpos + "," + MainActivity.this.mSectionsPagerAdapter.getCurrentDir());
                    DirListFragment pageFragment = MainActivity.this.mSectionsPagerAdapter.getFragment(pos);
                    if (pageFragment != null) {
                        Log.i("pager", "onPageSelected, dir frag: " + pos + "," + prevpos + "," + MainActivity.this.mSectionsPagerAdapter.getCurrentDir());
                        pageFragment.updateFabButtonStatusAndActionBarStatus();

                        // We need to clean up the last entry
                        if (MainActivity.this.backPressed) {
                            // Each flag exempts exactly one backward move and is cleared when it
                            // is used.
                            MainActivity.this.backPressed = false;
                        } else if (pageChanged) {
                            pageChanged = false;
                        } else {
                            MainActivity.this.mSectionsPagerAdapter.destroyItem(prevpos);
                        }
                    } else {
                        Log.i("pager", "onPageSelected, file frag: " + pos + "," + prevpos + "," + MainActivity.this.mSectionsPagerAdapter.getCurrentDir());
                    }
                }
            }
        };
        mViewPager2.registerOnPageChangeCallback(mainPageChangeCallback);

        // Make sure we have a valid LocalHostId
        try {
            // LocalHostId is generated once and kept. GetLocalHostId in the attach flow depends on
            // it existing.
            GladSettings gs = new GladSettings();
            String localHostId = gs.GetSetting("LocalHostId");
            if (localHostId == null) {
                gs.SetSettings("LocalHostId", UUID.randomUUID().toString());
            }
            gs.Close();
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, OnLoginSuccess: " + e.getMessage());

        }


        // Page 0's title is applied now, because the callback fires only on later page changes.
        String title = (String) this.mSectionsPagerAdapter.getPageTitle(0);
        setPageTitle(title);
        // Navigation drawer setup
        TextView drawerTitle = (TextView) findViewById(R.id.drawerTitle);

        // setup user icon loading
        ImageView userIconView = (ImageView) findViewById(R.id.userIcon);

        // The avatar loads asynchronously; see loadAvatar.
        loadAvatar(userIconView);

        // The drawer shows the full name, or the saved user name when no full name is known. If
        // neither exists, the title is left unchanged.
        String fullName = ((MainApplication) getApplicationContext()).getFullName();
        if (fullName == null || fullName.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences("dalrenex", 0);
            if (prefs != null) {
                String username = prefs.getString("username", "");
                if (username != null && username.length() > 0) {
                    drawerTitle.setText(username);
                }
            }
        } else {
            drawerTitle.setText(fullName);
        }

        // Opens the root; setCurrentDir also sets the product title.
        this.setCurrentDir("");
    }


    /**
     * Probes the avatar URL, sized 64 px by the query "&w=64&h=64", by decoding it as a Size. A
     * width above 1 counts as a real picture and triggers loadAvatarFromURL; anything else shows
     * the default icon.
     */
    private void loadAvatar(ImageView userIconView) {
        GladSettings gs = new GladSettings();
        String userGuid = gs.GetSetting("UserGuid");

        // The size goes into the query string, so the server is asked for a 64x64 image.
        int size = 64;
        String argStr = "&w=" + size + "&h=" + size;


        // The memory cache is skipped, so a changed avatar is fetched again. DATA disk caching
        // stores the downloaded bytes, so the second load can reuse them.
        final GlideUrl url = getMainAppcalition().getClient().getAvatarURL(userGuid, argStr);

        // load if it exists
        GlideApp.with(this)
                .as(Size.class)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .load(url)
                .fitCenter()
                .into(new CustomTarget<Size>() {
                    @Override
                    public void onResourceReady(@NonNull final Size resource, @Nullable final Transition<? super Size> transition) {
                        // A width of 1 or less is treated as "no avatar".
                        if (resource.getWidth() > 1) {
                            loadAvatarFromURL(url, userIconView);
                        } else {
                            Log.d("Glide", "load User Icon ");
                            // no avatar, use default
                            userIconView.setImageResource(R.drawable.ic_menu_user_white);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable final Drawable placeholder) {
                    }
                });

    }

    /**
     * The second load decodes into the ImageView. The default icon shows while loading and after
     * an error.
     */
    private void loadAvatarFromURL(GlideUrl url, ImageView userIconView) {

        GlideApp.with(this)
                .load(url)
                .placeholder(R.drawable.ic_menu_user_white)
                .error(R.drawable.ic_menu_user_white)
                .fitCenter()
                .into(userIconView);

    }

    @Override
    public MainApplication getMainAppcalition() {
        return (MainApplication) getApplicationContext();
    }

    /**
     * Attaching the adapter again rebuilds the pages, and the saved directory is then restored.
     * setCurrentDir calls this when the target page needs rebuilding.
     */
    public void Reset() {
        String lCurrentDir = GetCurrentDir();
        mViewPager2.setAdapter(mSectionsPagerAdapter);
        setCurrentDir(lCurrentDir);
    }

    /**
     * Ends an upload intent with RESULT_CANCELED and an empty result intent.
     */
    public void CancelIntent() {
        Intent intent = new Intent();
        mUploadAction = false;
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Signs out and returns to the login screen.
     */
    public void ExitIntentLogout() {
        signoutAndRestart();
    }

    /**
     * For a multi-file send, each URI is resolved (copied to cache if needed) into a FileNode path
     * and handed to OnFilesChosed with code 1. For a single send, the path is uploaded under
     * altName.
     */
    public void FinishUploadIntent(String altName) {
        if (mUploadFiles != null) {
            ArrayList<FileNode> files = new ArrayList<FileNode>();

            // Each URI gets its own path, so one unresolved URI gives a node with a null path,
            // which OnFilesChosed reports.
            for (int i = 0; i < mUploadFiles.size(); i++) {
                FileNode file = new FileNode();
                String finalPath = FileUtils.getPath(this, mUploadFiles.get(i));
                if (TextUtils.isEmpty(finalPath)) {
                    finalPath = FileUtils.getPathCopiedToCache(this, mUploadFiles.get(i));
                }
                file.setOrigKey(finalPath);
                files.add(file);
            }
            // 1 is the add-to-folder code, the only one OnFilesChosed accepts.
            OnFilesChosed(1, files);
        } else {
            // A null or empty path is ignored by OnFileChosedAddFileToFolder.
            OnFileChosedAddFileToFolder(mUploadFile, altName);
        }
    }


    /**
     * The file that both the camera and scanner results write to or read from. A launch must
     * create it through createImageFile first.
     */
    File mLastPhoto = null;

    /**
     * Creates a uniquely named JPEG in the app's external Pictures folder: the time-stamp prefix
     * plus random digits from createTempFile. The file is remembered in mLastPhoto.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile creates an empty file, which is why the camera result waits for a
        // non-zero length.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Overwrites the previous photo reference, so only the latest capture or scan can be
        // completed.
        mLastPhoto = image;
        return image;
    }

    public void loadImageFolder() {
        String[] mimeTypes = new String[] {"image/*", "video/*", "audio/*"};
        Intent mediaTypesIntent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mediaTypesIntent.setType("*/*");
        // Multiple selection is not requested here, so the launcher normally receives a single
        // URI.
        mediaTypesIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        uploadFilesIntentLauncher.launch(Intent.createChooser(mediaTypesIntent, "Select Media"));
    }

    /**
     * Starts the camera on a FileProvider URI for a new mLastPhoto and grants the camera write
     * access. If no camera app exists or the file cannot be created, nothing happens.
     */
    public void FinishCameraIntent() {

        // Installs a VM policy built from an empty builder, which replaces whatever checks were
        // set before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Pass the photo file to the camera as a content URI
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("GladProvider", "MainActivity, FinishCameraIntent: " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.dalrenex.triofox.provider",
                        photoFile);
                // Write permission lets the camera app store the photo in this app's file.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntentLauncher.launch(takePictureIntent);

            }
        }
    }

    /**
     * Creates mLastPhoto first, so the scan result can write its JPEG there, and then opens the
     * scanner activity with a fixed "selectContent" extra.
     */
    public void FinishScanIntent() {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // An explicit intent to the scanner class normally resolves, so the checks guard mainly
        // against file-creation failure.
        Intent takePictureIntent = new Intent(this, ScanActivity.class);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("GladProvider", "MainActivity, FinishCameraIntent: " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The scanner reads this fixed value as its starting mode.
                takePictureIntent.putExtra("selectContent", 4);
                scanPhotoIntentLauncher.launch(takePictureIntent);
            }
        }
    }

    /**
     * Allows several files. The launcher handles either a single URI or ClipData.
     */
    public void uploadFilesFromStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("*/*");
        // With several selections, the result arrives as ClipData and getData is null.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        uploadFilesIntentLauncher.launch(Intent.createChooser(intent, "Select Files"));
    }

    /**
     * Lets the user pick a folder tree. The attach launcher converts it to a path and registers
     * it.
     */
    public void choseAttachFolder() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        attachFolderIntentLauncher.launch(intent);
    }

    /**
     * Removes the cached copy of a single shared file if it lives in the cache, then returns
     * RESULT_OK and finishes.
     */
    public void OnFinishUploadIntent() {
        if (!TextUtils.isEmpty(mUploadFile))
            FileUtils.deleteFileIfInCache(mUploadFile);

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);


        finish();
        // finish() does not stop this method, so the flag is still cleared.
        mUploadAction = false;
    }

    /**
     * A null message is ignored.
     */
    public void showAlert(String msg) {
        // show toast
        if (msg != null)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // DirFragment Way
    public Object GetCurrentItem() {
        // Returns the adapter's directory string typed as Object.
        return mSectionsPagerAdapter.getCurrentDir();
    }

    public int GetCurrentIndex() {
        return mViewPager2.getCurrentItem();
    }

    // DirFragment Way End

    public String GetCurrentDir() {
        return mSectionsPagerAdapter.getCurrentDir();
    }

    /**
     * Returns the directory of the fragment on the current page. If that page is not a directory
     * list, it falls back to the adapter's current directory.
     */
    public String getCurrentDirEx() {
        int pos = this.mViewPager2.getCurrentItem();
        DirListFragment frag = mSectionsPagerAdapter.getFragment(pos);

        if (frag == null)
            return GetCurrentDir();
        return frag.currentDir;
    }

    /**
     * Unlike getCurrentDirEx, this returns null when the current page is not a directory list.
     * Uploads then go to the root.
     */
    public String GetCurDirEx() {
        int lCurId = mViewPager2.getCurrentItem();

        DirListFragment dlf = mSectionsPagerAdapter.getFragment(lCurId);
        String lCurDir = null;
        if (dlf != null) {
            lCurDir = dlf.currentDir;
        } else {
            return null;
        }
        return lCurDir;
    }

    /**
     * Forwards to the directory fragment on the current page. It does nothing on other pages, and
     * exceptions are logged.
     */
    public void changeViewCurrentFragment() {
        try {
            int pos = this.mViewPager2.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(pos);
            if (frag == null)
                return;
            frag.changeViewMode();
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, changeViewCurrentFragment: " + e.getMessage());
        }
    }

    public void showDeletedCurrentFragment() {
        try {
            int pos = this.mViewPager2.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(pos);
            if (frag == null)
                return;
            frag.showDeletedDir();
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, showDeletedCurrentFragment: " + e.getMessage());
        }
    }

    public void changeSortCurrentFragment() {
        try {
            int pos = this.mViewPager2.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(pos);
            if (frag == null)
                return;
            frag.changeSortMode();
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, changeSortCurrentFragment: " + e.getMessage());
        }
    }


    /**
     * Refreshes the action buttons of the current directory page, then rebuilds the options menu
     * so its items match.
     */
    public void refreshCurrentFragmentFabStatus() {
        try {
            int pos = this.mViewPager2.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(pos);
            if (frag == null)
                return;
            frag.updateFabButtonStatusAndActionBarStatus();

            // Invalidate Menu options on the action bar
            this.invalidateOptionsMenu();
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, refreshCurrentFragmentFabStatus: " + e.getMessage());
        }
    }

    /**
     * Reloads the current directory page, or runs the search when in local search mode. File pages
     * are refused. The settings entry keyed by user id and directory is deleted before the reload.
     */
    @Override
    public void refreshCurrentFragment() {
        try {
            // Before login there is no pager, so the call does nothing.
            if (mViewPager2 == null)
                return;
            int pos = this.mViewPager2.getCurrentItem();
            DirListFragment frag = mSectionsPagerAdapter.getFragment(pos);
            if (frag == null)
                return;

            String CurDir = frag.currentDir;
            // A "_***" marker identifies a file page, which cannot be refreshed.
            if (CurDir != null) {
                int lastLoc = CurDir.lastIndexOf("_***");
                if (-1 != lastLoc) {
                    showAlert(this.getString(R.string.mainactivity_cannot_refresh_file_page));
                    return;
                }
            }

            // The settings cleanup is wrapped separately, so a failure there does not stop the
            // reload.
            try {
                GladSettings gs = new GladSettings();
                // The key is the user id, a slash and the directory. For example user "u1" and
                // directory "docs" give "u1/docs".
                gs.DelSettings(getMainAppcalition().getClient().UserId + "/" + CurDir);
                gs.Close();
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, refreshCurrentFragment gladsettings: " + e.getMessage());
            }
            // The adapter is notified before the fragment for that directory is looked up.
            mSectionsPagerAdapter.notifyDataSetChanged();

            // The position is looked up again from the directory, because the adapter change can
            // move the page.
            int position = SectionsPagerAdapter.getCurrentPosition(CurDir);
            DirListFragment f = mSectionsPagerAdapter.getFragment(position);
            if (f != null) {
                try {
                    f.setListShown(false);
                    // Local search reuses the text kept in searchInFolder.
                    if (searchModeLocal) {
                        f.RefreshDirSearch(searchInFolder);
                    } else {
                        f.RefreshDir();
                    }
                    f.updateDisconnectRow();
                } catch (Exception e) {
                    Log.e("GladProvider", "MainActivity, refreshCurrentFragment DirList: " + e.getMessage());
                }
            }
            // The action buttons and menu are updated after the reload starts.
            refreshCurrentFragmentFabStatus();
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, refreshCurrentFragment: " + e.getMessage());
        }
    }

    /**
     * The lock guards the in-memory bitmap map and the disk writes in CachedBitmap.
     */
    ReentrantLock mlock = new ReentrantLock();
    private Map<String, Bitmap> mBmpMap = new HashMap<String, Bitmap>();

    /**
     * Checks the memory map, holding the lock only for that read, then the disk file. The disk
     * name replaces '/' with '_' and adds ".png", so "docs/a.png" becomes
     * "iconcache/docs_a.png.png". Returns null if neither exists.
     */
    public Bitmap GetCachedBitmap(String Fullpath) {
        Bitmap btmp = null;
        mlock.lock();
        try {
            btmp = mBmpMap.get(Fullpath);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, GetCashedBitmap 1: " + e.getMessage());
        } finally {
            mlock.unlock();
        }
        // The disk read is outside the lock, so it can overlap with a write in CachedBitmap.
        if (btmp == null) {
            try {
                // cache directory on disk
                String path = FileUtils.GetCacheRoot() + "iconcache";
                // The name has to match the one CachedBitmap and CacheExist build, or the lookups
                // miss.
                String localpath = path + "/" + Fullpath.replace('/', '_') + ".png";
                File file = new File(localpath);
                if (file.exists())
                    btmp = BitmapFactory.decodeFile(localpath);
            } catch (Exception e) {
                Log.e("GladProvider", "MainActivity, GetCachedBitmap 2: " + e.getMessage());
            }
        }
        return btmp;
    }

    // Save the bitmap to the icon cache on disk
    public void CachedBitmap(String Fullpath, Bitmap bmp) {
        // Writes the bitmap as PNG under the same name GetCachedBitmap reads, creating the cache
        // folder if needed. The whole write happens under the lock.
        mlock.lock();
        try {
            // cache directory on disk
            String path = FileUtils.GetCacheRoot() + "iconcache";
            // mkdirs also creates any missing parent folders.
            File dirFile = new File(path);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            String localpath = path + "/" + Fullpath.replace('/', '_') + ".png";
            File file = new File(localpath);
            // createNewFile returns false when the file already exists, so an existing icon is
            // never overwritten.
            if (file.createNewFile() == true) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, CachedBitmap: " + e.getMessage());
        } finally {
            mlock.unlock();
        }
    }

    /**
     * Tests only that the disk file exists; the memory map is not checked.
     */
    public boolean CacheExist(String Fullpath) {
        // cache directory on disk
        String path = FileUtils.GetCacheRoot() + "iconcache";
        String localpath = path + "/" + Fullpath.replace('/', '_') + ".png";
        File file = new File(localpath);

        if (!file.exists())
            return false;
        return true;

    }

    /**
     * Moves the icon cache, the preview cache and the config folder from the old location to the
     * new one. Each move happens only when the new folder is missing and the old one exists, and
     * the old folder is then deleted.
     */
    void migrateConfigFolder() {
        // Both cache moves are skipped when no cache root is available.
        if (FileUtils.GetCacheRoot() != null) {
            String newPath = FileUtils.GetCacheRoot() + "iconcache/";
            File dir = new File(newPath);
            if (!dir.exists()) {
                String legacyPath = FileUtils.GetOldConfigRoot() + "/iconcache/";
                File legacyDir = new File(legacyPath);
                if (legacyDir.exists()) {
                    FileUtils.moveFolder(legacyPath, newPath);
                    FileUtils.recurDelFolder(legacyPath);
                }
            }
            String newPath2 = FileUtils.GetCacheRoot() + "previewcache/";
            File dir2 = new File(newPath2);
            if (!dir2.exists()) {
                String legacyPath2 = FileUtils.GetOldConfigRoot() + "/previewcache/";
                File legacyDir2 = new File(legacyPath2);
                if (legacyDir2.exists()) {
                    FileUtils.moveFolder(legacyPath2, newPath2);
                    FileUtils.recurDelFolder(legacyPath2);
                }
            }
        }
        // The config folder is migrated separately, with its own null check.
        String newPath3 = FileUtils.GetConfigRoot();
        if (newPath3 != null) {
            File dir3 = new File(newPath3);
            if (!dir3.exists()) {
                String legacyPath3 = FileUtils.GetOldConfigRoot();
                File legacyDir3 = new File(legacyPath3);
                if (legacyDir3.exists()) {
                    FileUtils.moveFolder(legacyPath3, newPath3);
                    FileUtils.recurDelFolder(legacyPath3);
                }
            }
        }
    }

    /**
     * The single entry point for navigation. It normalizes the key, sets the adapter's directory
     * and moves the pager to the reported position, rebuilding pages where needed.
     */
    @Override
    public void setCurrentDir(String dir) {
        // null is treated as the root, "".
        if (dir == null)
            dir = "";

        if (dir == null || dir.length() == 0) {
            GladSettings gs = new GladSettings();
            String title = gs.GetSetting("ProductName");
            gs.Close();
            if (title != null) {
                setTitle(title);
                setPageTitle(title);
            }
            // In upload mode the root title is replaced with the fixed title strings used here.
            if (mUploadAction) {
                if (title != null) {
                    setTitle("2131755310 " + title);
                } else {
                    setTitle("2131755604 ...");
                }
            }
        }
        // Keys are stored without a leading slash, so "/docs" and "docs" reach the same page.
        if (dir.startsWith("/"))
            dir = dir.substring(1);

        // The adapter must receive the directory before the position is looked up.
        mSectionsPagerAdapter.setCurrentDir(dir);
        int pos = SectionsPagerAdapter.getCurrentPosition(dir);
        try {
            // previousItem records the page index before the move.
            int curItem = this.mViewPager2.getCurrentItem();
            previousItem = curItem;
            // Moving to the same non-root page rebuilds the pages through Reset. Moving to an
            // earlier page also sets pageChanged, so the page callback does not destroy the page
            // being left.
            if (curItem == pos && pos != 0)
                Reset();
            else if (curItem > pos) {
                // Consumed once by the page callback in OnLoginSuccess.
                pageChanged = true;
                Reset();
            }
            // Any exception here, for example before the pager exists, is logged and navigation is
            // skipped.
            mViewPager2.setCurrentItem(pos);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, setCurrentDir: " + e.getMessage());
        }
    }

    /**
     * Changes directory without Reset, for back navigation. A null or empty key sets the root
     * title. Unlike setCurrentDir, it does not strip a leading slash.
     */
    public void setCurrentDirNoRefresh(String dir) {
        if (dir == null || dir.length() == 0) {
            GladSettings gs = new GladSettings();
            String title = gs.GetSetting("ProductName");
            gs.Close();
            if (title != null) {
                setTitle(title);
            }
            if (mUploadAction) {
                if (title != null) {
                    setTitle("2131755310 " + title);
                } else {
                    setTitle("2131755604 ...");
                }
            }
        }
        // The adapter is notified after the jump, not before.
        mSectionsPagerAdapter.setCurrentDirNoRefresh(dir);

        mViewPager2.setCurrentItem(SectionsPagerAdapter.getCurrentPosition(dir));
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Reset to -1 by the My Files drawer row.
     */
    int lastPageSelected = -1;
    /**
     * Set by onBackPressed and consumed by the page callback, so a back-button move does not
     * destroy a page.
     */
    boolean backPressed = false;
    /**
     * Set by setCurrentDir when it moves to an earlier page and consumed by the page callback.
     */
    public boolean pageChanged = false;
    /**
     * Written by setCurrentDir with the page index before each move.
     */
    int previousItem = -1;

    /**
     * The offline page handles back first. Other fragments that implement BackPressed are told but
     * do not stop the rest. Before login the default behavior runs. Otherwise the activity goes up
     * one folder, to page 0, or finishes.
     */
    @Override
    public void onBackPressed() {

        try {
            // Set before any return, so the next backward page change is not treated as a page to
            // destroy.
            backPressed = true;
            // Returning true from goBack means the offline page moved within itself, so nothing
            // else happens.
            if (topMostFragment != null && topMostFragment instanceof OfflineItemsDlgFragment) {
                OfflineItemsDlgFragment offlinefrag = (OfflineItemsDlgFragment) topMostFragment;
                if (offlinefrag != null) {
                    if (offlinefrag.goBack()) {
                        return;
                    }
                }
            }

            // This notification is one-way; navigation below still runs.
            if (topMostFragment instanceof BackPressed) {
                BackPressed backPressedFragment = (BackPressed) topMostFragment;
                backPressedFragment.onBackPressed();
            }

            Log.d("OnBackPressed", "after offline ");
            // No pager means the login screen is showing, so the default back behavior applies.
            if (mViewPager2 == null) {
                super.onBackPressed();
                return;
            }

            // The adapter's directory decides the action; the pager index matters only at the
            // root.
            int pos = mViewPager2.getCurrentItem();
            String dir = mSectionsPagerAdapter.getCurrentDir();
            // At the root on page 0 the activity finishes; at the root on a later page it returns
            // to page 0.
            if (dir == "") {// we are at root
                if (pos == 0) {
                    finish();
                } else {//go to the root
                    mViewPager2.setCurrentItem(0);
                }
            } else if (dir == null) {
                finish();
            } else {
                // Goes up one level. "a/b/c" goes to "a/b", and "a" goes to the root. The parent
                // is then reloaded if it is the folder a cut came from.
                int pos2 = dir.lastIndexOf('/');
                if (pos2 == -1) {
                    setCurrentDirNoRefresh("");
                    refreshAfterCut("");
                } else {
                    String newDir = dir.substring(0, pos2);
                    setCurrentDirNoRefresh(newDir);
                    refreshAfterCut(newDir);
                }
            }

        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, onBackPressed: " + e.getMessage());
            e.printStackTrace();
            showAlert(e.getLocalizedMessage());
        }
    }

    /**
     * Reloads dir only when it is the folder a completed cut came from, and clears cutComplete so
     * this happens once per cut.
     */
    public void refreshAfterCut(String dir) {

        // equals on dir means a null dir throws; callers pass "" for the root.
        if (dir.equals(MainActivity.cutFromFolder) && MainActivity.cutComplete == true) {
            MainActivity.cutComplete = false;
            int position = SectionsPagerAdapter.getCurrentPosition(MainActivity.cutFromFolder);

            DirListFragment f = mSectionsPagerAdapter.getFragment(position);
            if (f != null) {
                try {
                    f.setListShown(false);
                    f.RefreshDir();
                    f.updateDisconnectRow();
                } catch (Exception e) {
                    Log.e("GladProvider", "MainActivity, refreshCurrentFragment DirList: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_main, menu);
        return true;
    }

    /**
     * The page index is read but does not change the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mViewPager2 != null) {
            int pos = mViewPager2.getCurrentItem();

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows a cancelable message box whose OK button only closes it.
     */
    public void msbox(String t, String msg) {
        try {
            AlertDialog.Builder mSettingsMsgBox = new AlertDialog.Builder(this);
            mSettingsMsgBox.setTitle(t);
            mSettingsMsgBox.setMessage(msg);
            mSettingsMsgBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            mSettingsMsgBox.setCancelable(true);
            AlertDialog alert = mSettingsMsgBox.create();
            alert.show();
        } catch (Exception e) {
            Log.e("GladProvider", "FileFragment, msbox: " + e.getMessage());
        }
    }

    /**
     * Edits the custom-URL preferences. The URL field is prefilled only when custom mode is on. OK
     * saves the toggle state and the field text; cancel saves nothing.
     */
    public void showSettingsDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.customurl, null);

        SharedPreferences prefs = getSharedPreferences("dalrenex", 0);
        if (prefs != null) {
            Boolean bIsCustom = prefs.getBoolean("iscustom", false);

            String customurl = prefs.getString("customurl", "");
            ToggleButton isCustom = (ToggleButton) textEntryView.findViewById(R.id.toggleButtonCustom);
            if (isCustom != null)
                isCustom.setChecked(bIsCustom);

            // With custom mode off, the field starts empty even if a URL is stored.
            if (bIsCustom) {
                TextInputEditText mCustomUrlEdit = (TextInputEditText) textEntryView.findViewById(R.id.editTextAccessPoint);
                if (customurl != null && mCustomUrlEdit != null)
                    mCustomUrlEdit.setText(customurl);
            }
        }

        // The dialog writes to the same preferences file SetLoginView reads, so the next login
        // screen picks up the saved URL.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_settings)
                .setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences prefs = getSharedPreferences("dalrenex", 0);
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();

                            // The URL is saved only together with the toggle, and even when custom
                            // mode is switched off.
                            ToggleButton isCustom = (ToggleButton) textEntryView.findViewById(R.id.toggleButtonCustom);
                            if (isCustom != null) {
                                editor.putBoolean("iscustom", isCustom.isChecked());

                                TextInputEditText mCustomUrlEdit = (TextInputEditText) textEntryView.findViewById(R.id.editTextAccessPoint);
                                if (mCustomUrlEdit != null)
                                    editor.putString("customurl", mCustomUrlEdit.getText().toString());
                            }
                            editor.commit();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //note: nothing breaks if the user changes their setting w/o saving
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Returns the static mFileUri, which survives recreation through the saved state.
     */
    public String getCurrentFileUri() {
        return mFileUri;
    }

    /**
     * Returns 0 while showRightPanel is false. Otherwise it returns 57.5% of the display width, so
     * 1080 px gives 621.
     */
    public int getRightPanelWidth() {

        // showRightPanel returns false in every case, so this method returns 0.
        if (this.showRightPanel() == false)
            return 0;

        WindowManager wm = (WindowManager) mThisActivity.getSystemService(mThisActivity.WINDOW_SERVICE);
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The int cast drops the fraction, for example 1080 * 0.575 = 621.0 gives 621.
        double ratio = 0.575;
        int pwidth = (int) (width * ratio);

        return pwidth;
    }

    /**
     * Returns false in every case, which keeps the right panel off.
     */
    public boolean showRightPanel() {
        return false;
    }

    public void setCurrentFileUri(String uri) {
        mFileUri = uri;
    }

    /**
     * The cloud path that OnFileChosedUpdateFile uploads to. It is saved and restored with the
     * instance state.
     */
    private String mCurrentFile = null;

    /**
     * Joins the new name to the adapter's directory: "docs" plus "new" gives "docs/new", and the
     * root gives just "new". MDAsyncTask then creates it.
     */
    public void CreateFolder(String folder) {
        String CurDir = mSectionsPagerAdapter.getCurrentDir();
        String newFolder = "";
        if (CurDir == null || CurDir.equals("")) {
            newFolder = folder;
        } else {
            newFolder = CurDir + "/" + folder;
        }

        new MDAsyncTask(getMainAppcalition().getClient()).execute(newFolder);
    }

    public void showCreateFolderDialog() {
        addFolder();
    }

    /**
     * Uploads one local file into the current directory page, under its own name or the alternate
     * name, using the proxied upload URL built from the user endpoint.
     */
    private void OnFileChosedAddFileToFolder(String chosenFile, String altPath) {
        // A failed cache copy arrives as null or "" and is ignored without a message.
        if (chosenFile == null || chosenFile.length() == 0)
            return;

        FileUploadTask uploadtask = new FileUploadTask();
        uploadtask.mActivity = this;
        uploadtask.mToken = getMainAppcalition().getClient().x_glad_token;
        // mNewFile is set only when an alternate name is given.
        if (!TextUtils.isEmpty(altPath))
            uploadtask.mNewFile = altPath;
        // The cloud name is the text after the last slash. For example "/cache/x/photo.jpg" gives
        // "photo.jpg".
        int pos = chosenFile.lastIndexOf('/');
        String File = null;
        if (pos < 0) {
            File = chosenFile;
        } else {
            File = chosenFile.substring(pos + 1);
        }

        // GetCurDirEx returns null off directory pages, and the file then goes to the root. "docs"
        // gives "docs/photo.jpg".
        String CurDir = GetCurDirEx();
        if (CurDir == null || CurDir.equals("")) {
            uploadtask.mAltPath = File;
        } else {
            uploadtask.mAltPath = CurDir + "/" + File;
        }

        String endPoint = getMainAppcalition().getClient().UserEndPoint;
        endPoint = endPoint.substring(0, endPoint.indexOf("/namespace"));
        uploadtask.mUrl = endPoint + "/storage/proxiedupload.up";

        uploadtask.execute(chosenFile);
    }

    /**
     * Uploads a local file to mCurrentFile, so mCurrentFile must already hold the target path.
     */
    private void OnFileChosedUpdateFile(String file) {
        FileUploadTask uploadtask = new FileUploadTask();
        uploadtask.mActivity = this;
        uploadtask.mToken = getMainAppcalition().getClient().x_glad_token;
        uploadtask.mAltPath = mCurrentFile;

        String endPoint = getMainAppcalition().getClient().UserEndPoint;
        endPoint = endPoint.substring(0, endPoint.indexOf("/namespace"));
        uploadtask.mUrl = endPoint + "/storage/proxiedupload.up";

        uploadtask.execute(file);
    }

    /**
     * Code 1 adds the file to the current folder, code 2 replaces mCurrentFile, and any other code
     * is ignored.
     */
    @Override
    public void OnFileChosed(int RequestCode, String chosenFile) {
        // REQUEST_SHARE_FILE has the same value as REQUEST_UPDATE_FILE, so it would also take the
        // update branch.
        if (RequestCode == REQUEST_ADDFILE_TO_FOLDER) {
            OnFileChosedAddFileToFolder(chosenFile, "");
        } else if (RequestCode == REQUEST_UPDATE_FILE) {// Update file
            OnFileChosedUpdateFile(chosenFile);
        }
    }

    /**
     * Builds one upload item per node with its local path and a cloud path in the adapter's
     * directory, then sends them all in one FileMultiUploadTask. Codes other than 1 are ignored.
     */
    @Override
    public void OnFilesChosed(int requestCode, ArrayList<FileNode> files) {
        // Only the add-to-folder code is handled.
        if (requestCode != REQUEST_ADDFILE_TO_FOLDER) {
            return;
        }
        ArrayList<UploadItem> mulFiles = new ArrayList<UploadItem>();
        for (int i = 0; i < files.size(); i++) {
            UploadItem item = new UploadItem();
            FileNode node = files.get(i);
            String localPath = node.OrigKey;
            // A node without a path shows a failure toast and calls OnFinishUploadIntent, which
            // finishes the activity. The loop still continues with the remaining nodes.
            if (localPath == null) {
                Toast.makeText(mThisActivity.getBaseContext(), mThisActivity.getString(R.string.failed_upload), Toast.LENGTH_LONG).show();
                OnFinishUploadIntent();
                continue;
            }
            String file = localPath;
            int pos = localPath.lastIndexOf('/');
            if (pos >= 0) {
                file = localPath.substring(pos + 1);
            }

            // Unlike the single-file path, the target folder comes from the adapter and not from
            // the page's fragment.
            String CurDir = this.mSectionsPagerAdapter.getCurrentDir();
            if (CurDir != null && !CurDir.equals("")) {
                file = CurDir + "/" + file;
            }
            item.CloudFilePath = file;
            item.LocalFilePath = localPath;
            mulFiles.add(item);
        }

        // A single task receives the whole list, including the case where every node was skipped
        // and the list is empty.
        FileMultiUploadTask uploadtask = new FileMultiUploadTask();
        uploadtask.mActivity = this;
        uploadtask.mToken = getMainAppcalition().getClient().x_glad_token;
        String endPoint = getMainAppcalition().getClient().UserEndPoint;
        endPoint = endPoint.substring(0, endPoint.indexOf("/namespace"));
        uploadtask.mUrl = endPoint + "/storage/proxiedupload.up";
        uploadtask.execute(mulFiles);
    }

    //When Add Button is Clicked
    @Override
    public void addFolder() {
        // The current directory is saved before the add-folder page opens, so RestoreUI can return
        // to it.
        mCurrentUri = this.GetCurrentDir();
        setCurrentDir("@addfolder");
    }

    /**
     * Restores the drawer icon and goes back to the directory saved by addFolder.
     */
    public void RestoreUI() {
        ShowUpButtonInstead(false);
        setCurrentDir(mCurrentUri);
    }

    /**
     * Starts the download into the app's external files folder and opens the document picker at
     * the same time. The picker result copies the finished file to the chosen document. A loading
     * dialog stays up until the picker returns.
     */
    public void createDownloadFile(String path, String userdata, long size) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, path);

        // The dialog is created before either action starts. The picker result dismisses it
        // whether the user chose a place or cancelled.
        dialogLoading = new DialogLoading.Builder(mThisActivity)
                .setTitle(mThisActivity.getString(R.string.downloading))
                .setMessage(mThisActivity.getString(R.string.please_wait))
                .create();
        dialogLoading.show();
        this.mUserData = userdata;
        this.mUserDataLong = size;
        this.mKey = path;
        // The MIME type comes from the extension of the path, which is also the suggested document
        // name.
        String mimeType = GetMimeType(this.mKey);
        // Kept in mDownloadTask so the picker result can wait on this exact download.
        mDownloadTask = new DownloadAsyncTask3(mUserDataLong);
        mDownloadTask.mDstFolder = mThisActivity.getExternalFilesDir(null).getPath();
        mDownloadTask.execute(this.mUserData);
        Toast.makeText(mThisActivity.getBaseContext(), mThisActivity.getString(R.string.select_a_folder_to_download_to), Toast.LENGTH_LONG).show();


        // EXTRA_TITLE is set a second time with the same name, together with the type.
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, this.mKey);

        // The result is handled by downloadFileIntentLauncher.
        downloadFileIntentLauncher.launch(intent);
    }

    /**
     * While the drawer icon is active, the toggle gets the first chance at the home tap. Menu ids
     * then map to refresh, view, deleted-items and cancel actions, followed by the settings menu
     * actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        // When the up arrow replaced the icon, the toggle is skipped and the home tap falls
        // through.
        if (mToggle.isDrawerIndicatorEnabled() == true) {
            if (mToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        id = item.getItemId();
        if (id == R.id.dirfrag_refresh) {
            refreshCurrentFragment();
            return true;
        } else if (id == R.id.dirfrag_change_view) {
            changeViewCurrentFragment();
            return true;
        } else if (id == R.id.dirfrag_show_deleted) {
            showDeletedCurrentFragment();
            return true;
        } else if (id == R.id.dirfrag_cancel_intent) {
            // The cancel item first clears a multi-selection. Only with nothing selected does it
            // cancel the upload intent.
            if (!(mSelectedFiles.isEmpty())) {
                mSelectedFiles.clear();
                refreshCurrentFragmentFabStatus();
            }
            else {
                mThisActivity.CancelIntent();
            }
        }

        // The second group of actions returns false after handling.
        if (id == R.id.menu_refresh) {
            refreshCurrentFragment();
            return false;
        } else if (id == R.id.menu_upload) {
        } else if (id == R.id.menu_signout) {
            signoutAndRestart();
            return false;
        } else if (id == R.id.menu_settings) {
            showSettingsDialog();
            return false;
        } else if (id == R.id.menu_createfolder) {
            showCreateFolderDialog();
            return false;
        } else if (id == R.id.menu_attach) {
            // The attach picker opens only when the group policy does not disable attaching; a
            // disabled policy goes through onFail.
            new AttachedFolders.CheckDisableAttachAsyncTask(new AttachedFolders.CheckDisableAttachAsyncTask.CheckDisableAttachAsyncTaskListener() {
                @Override
                public void onSuccess(GetGroupPolicyResult result) {
                    if (Boolean.parseBoolean(result.getDisableattach()))
                        onFail();
                    else
                        choseAttachFolder();
                }

                @Override
                public void onFail() {
                    msbox(getString(R.string.attach), getString(R.string.failed));
                }
            }).execute();
            return false;
        } else if (id == R.id.menu_taskman) {
            mThisActivity.setCurrentDir("@taskman");
            return false;
        } else if (id == R.id.menu_offline) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
        }
        return false;
    }

    /**
     * Starts the logout without waiting for it, deletes the stored token so the next launch shows
     * the login, and rebuilds the login view.
     */
    private void signoutAndRestart() {
        GladSettings gs = new GladSettings();
        //Log out from Client and close network stream. Don't wait
        WcfClientLibStorage client = getMainAppcalition().getClient();
        // The logout task is skipped when no client is installed.
        if (client != null)
            new LogoutAsyncTask().execute(client);
        // Only the token is removed. The endpoint stays, and onCreateMainActivity needs both to
        // skip the login.
        gs.DelSettings("ltoken");
        gs.Close();
        // The "@logout2login" key is passed to the adapter before the login layout replaces the
        // pager.
        mThisActivity.setCurrentDir("@logout2login");
        this.invalidateOptionsMenu();
        this.SetLoginView();
    }

    /**
     * Asks for confirmation, then deletes through DeleteAsyncTask. The path and size are stashed
     * as extras on the activity's intent and read back in the yes handler.
     */
    @Override
    public void DeleteFile(final String FilePath, long size) {
        // The extras are keyed on getIntent(). onNewIntent's setIntent changes which intent holds
        // them.
        getIntent().putExtra("com.dalrenex.triofox.Dest", FilePath);
        getIntent().putExtra("com.dalrenex.triofox.DestSize", size);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.error)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_deleting_this_file)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The size defaults to 0 if the extra is missing.
                        DeleteAsyncTask task = new DeleteAsyncTask(getMainAppcalition().getClient(),
                                getIntent().getLongExtra("com.dalrenex.triofox.DestSize", 0));
                        task.execute(getIntent().getStringExtra("com.dalrenex.triofox.Dest"));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Navigates to the deleted file's parent ("a/b.txt" goes to "a", and a bare name goes to the
     * root) and reloads it.
     */
    public void OnFileDeleted(String FilePath, long size) {
        int pos = FilePath.lastIndexOf('/');
        String NewDir = "";
        if (pos < 0) {
            NewDir = "";
        } else {
            NewDir = FilePath.substring(0, pos);
        }

        setCurrentDir(NewDir);
        this.mSectionsPagerAdapter.notifyDataSetChanged();
        refreshCurrentFragment();
    }

    /**
     * Same confirmation pattern for a folder: the path is stored as an intent extra and read back
     * on yes.
     */
    public void DeleteFolder(final String FolderPath) {
        getIntent().putExtra("com.dalrenex.triofox.Dest", FolderPath);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.error)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_deleting_this_folder)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncDeleteFolderTask task = new AsyncDeleteFolderTask(getMainAppcalition().getClient());
                        task.execute(getIntent().getStringExtra("com.dalrenex.triofox.Dest"));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public ArrayList<FileNode> getSelectedFiles() {
        return mSelectedFiles;
    }

    /**
     * Stashes the names and the matching is-folder flags on the intent, confirms with a
     * count-based plural message, then deletes them all in one task.
     */
    public void DeleteMultipleFiles(ArrayList<String> mArrayList, boolean [] is_folder) {
        // The flag array is passed alongside the names to AsyncDeleteMultipleFilesOrFoldersTask,
        // which receives both.
        getIntent().putExtra("com.dalrenex.triofox.is.folder", is_folder);
        getIntent().putStringArrayListExtra("com.dalrenex.triofox.filenames", mArrayList);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        alertDialog.setIcon(R.drawable.error)
                .setTitle(R.string.delete)
                .setMessage(getResources().getQuantityString(R.plurals.confirm_deleting_files_and_folders, mArrayList.size(), mArrayList.size()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Delete Multiple Files or Folders in this asynchronous task
                        AsyncDeleteMultipleFilesOrFoldersTask task = new AsyncDeleteMultipleFilesOrFoldersTask(getMainAppcalition().getClient(),
                                getIntent().getStringArrayListExtra("com.dalrenex.triofox.filenames"),
                                getIntent().getBooleanArrayExtra("com.dalrenex.triofox.is.folder"));
                        task.execute();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Navigates to the deleted folder's parent and reloads it, as OnFileDeleted does.
     */
    public void OnFolderDeleted(String FolderPath) {
        int pos = FolderPath.lastIndexOf('/');
        String NewDir = "";
        if (pos < 0) {
            NewDir = "";
        } else {
            NewDir = FolderPath.substring(0, pos);
        }

        setCurrentDir(NewDir);
        this.mSectionsPagerAdapter.notifyDataSetChanged();
        refreshCurrentFragment();
    }

    /**
     * Prefills the dialog with the last path segment ("docs/a.txt" gives "a.txt"). On OK it starts
     * RenAsyncTask with the full old path and the new name.
     */
    @Override
    public void RenameFile(final String DstFile) {
        if (DstFile == null || DstFile.length() == 0)
            return;

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.rename, null);

        // A path without a slash is used whole as the old name.
        int pos = DstFile.lastIndexOf("/");
        String OldFile = "";
        if (pos < 0) {
            OldFile = DstFile;
        } else {
            OldFile = DstFile.substring(pos + 1);
        }

        TextInputEditText nameText = (TextInputEditText) textEntryView.findViewById(R.id.editNewFileName);
        if (nameText != null)
            nameText.setText(OldFile);

        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_file)
                .setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextInputEditText nameText = (TextInputEditText) textEntryView.findViewById(R.id.editNewFileName);
                        if (nameText == null)
                            return;

                        // An empty name shows a message box; the rename dialog closes anyway.
                        if (nameText.getText().toString().length() == 0) {
                            msbox(getString(R.string.rename), getString(R.string.mainactivity_name_required));
                            return;
                        }
                        String newName = nameText.getText().toString();
                        RenAsyncTask task = new RenAsyncTask(getMainAppcalition().getClient());
                        task.execute(DstFile, newName);

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    /**
     * A null or failed result shows a failure box, with the reason when present. Success opens the
     * parent of the returned path and reloads it.
     */
    public void onFileRenamed(Result result, String newOldFilePath) {

        // A null result is handled in both branches: the reason is read only when the result
        // exists.
        if (result == null || result.isSuccess() == false) {
            if (result != null && result.getReason() != null)
                msbox(getString(R.string.rename), getString(R.string.failed) + ": " + result.getReason());
            else
                msbox(getString(R.string.rename), getString(R.string.failed));
            return;
        }
        int pos = newOldFilePath.lastIndexOf('/');
        String NewDir = "";
        if (pos < 0) {
            NewDir = "";
        } else {
            NewDir = newOldFilePath.substring(0, pos);
        }

        setCurrentDir(NewDir);
        this.mSectionsPagerAdapter.notifyDataSetChanged();
        refreshCurrentFragment();// refresh again
    }


    /**
     * Wraps the service binder in a Messenger for the notify methods. It is reset to null when the
     * service disconnects.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called on the main thread after bindService succeeds. Until then, the notify methods
            // do nothing.
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };


    /**
     * BIND_AUTO_CREATE starts the drop-folder service if it is not running. A failure to bind is
     * only logged.
     */
    void doBindService() {
        // Bind to the drop folder service
        try {


            // The binding lasts until onStop or onDestroy unbinds mConnection.
            bindService(new Intent(this,
                            DropFolderService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, doBindService: " + e.getMessage());
        }

    }

    /**
     * Null until the service connects and after it disconnects or is unbound; both notify methods
     * test it.
     */
    Messenger mService = null;
    /**
     * Set in onStop and tested in onStart to decide whether to bind again.
     */
    boolean mServiceUnbound = false;

    /**
     * Passed as replyTo, so the service can answer through IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Sends message 1 to the service with this activity's reply Messenger. It does nothing while
     * the service is not connected.
     */
    public void NotifyServiceAttachedFolderChanged() {
        if (mService != null) {
            try {
                // Message.obtain takes the message from the framework pool.
                Message msg = Message.obtain(null, 1);
                // Assign the handler to send messages to the activity
                msg.replyTo = mMessenger;
                if (mService != null)
                    mService.send(msg);
            } catch (RemoteException e) {
                Log.e("GladProvider", "MainActivity, NotifyServiceAttachedFolderChanged: " + e.getMessage());
            }
        }
    }

    public void NotifyServiceSyncAttachFolder() {
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, 2);
                // Assign the handler to send messages to the activity
                msg.replyTo = mMessenger;
                if (mService != null)
                    mService.send(msg);
            } catch (RemoteException e) {
                Log.e("GladProvider", "MainActivity, NotifyServiceSyncAttachFolder: " + e.getMessage());
            }
        }
    }

    /**
     * Handles service replies on the main looper; it reads the command code but takes no action.
     */
    class IncomingHandler extends Handler {

        public IncomingHandler() {
            // The explicit main looper ties replies to the UI thread, whichever thread created the
            // handler.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // The code is read and then passed to the base handler only.
            int cmd = msg.what;
            super.handleMessage(msg);
        }
    }

    /**
     * The most recently attached fragment, which onBackPressed checks first.
     */
    private Fragment topMostFragment = null;

    /**
     * Records every newly attached fragment as the topmost one, so onBackPressed can give it the
     * first chance. The tag, or toString when there is none, is only logged.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {

        String tag = null;

        if (fragment.getTag() != null) {
            tag = fragment.getTag();
        }

        if (tag == null) {
            tag = fragment.toString();
        }
        // The field holds the fragment most recently attached, which may not be the one currently
        // visible.
        topMostFragment = fragment;
        Log.d("FragmentMgr", tag);
    }

    /**
     * The second-factor context that TwoBtnClicked sends to SecondLoginAsyncTask.
     */
    public void changemSecondContext(String context) {
        mSecondContext = context;
    }

    /**
     * Prepares the key and cipher. If biometrics are possible, it opens the prompt bound to that
     * cipher; success shows a short confirmation dialog and logs in.
     */
    public void SetBiometricLogin() {
        BiometricUtils.generateKey();
        // When the cipher cannot be initialized, no prompt or message appears.
        if (BiometricUtils.cipherInit()) {
            String isPossible = BiometricUtils.isBiometricPossible(mThisActivity);
            // A non-empty string from isBiometricPossible explains why biometrics cannot be used
            // and is shown instead of the prompt.
            if (!TextUtils.isEmpty(isPossible)) {
                Toast.makeText(mThisActivity.getBaseContext(), isPossible, Toast.LENGTH_LONG).show();
            } else {
                // The main executor delivers the callbacks on the UI thread, where they touch
                // views and start OnLoginSuccess.
                Executor executor = ContextCompat.getMainExecutor(mThisActivity);
                BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Errors with code 15 are only logged; all other errors are also shown to
                        // the user, with a generic text when the message is empty.
                        if (errorCode != 15) {
                            String errorMessage;
                            if (!TextUtils.isEmpty(errString)) {
                                errorMessage = errString.toString();
                            } else {
                                errorMessage = mThisActivity.getString(R.string.failed_complete_operation);
                            }
                            Toast.makeText(mThisActivity.getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                        Log.d("GladProvider", "MainActivity, SetBiometricLogin: " + errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Log.d("GladProvider", "MainActivity, SetBiometricLogin: Biometric recognized successfully");
                        View biometricDlg = getLayoutInflater().inflate(R.layout.fingerprint, null);

                        // The confirmation dialog is shown before OnLoginSuccess replaces the
                        // layout and is dismissed separately.
                        AlertDialog dlgResult = new AlertDialog.Builder(mThisActivity)
                                .setTitle(R.string.biometrics_authentication)
                                .setView(biometricDlg)
                                .create();
                        dlgResult.show();
                        // The login view is replaced by the main screen while the dialog is still
                        // showing.
                        mThisActivity.OnLoginSuccess();

                        // Closed dialog in 1.25 sec
                        Timer t = new Timer();
                        // Timer runs the dismissal on its own background thread after 1250 ms.
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (dlgResult != null) {
                                    dlgResult.dismiss();
                                }
                            }
                        }, 1250);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Log.d("GladProvider", "MainActivity, SetBiometricLogin: Fingerprint no match");
                    }
                });

                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(mThisActivity.getString(R.string.biometrics_authentication))
                        .setNegativeButtonText(mThisActivity.getString(R.string.cancel))
                        .build();

                // The CryptoObject ties the authentication to BiometricUtils.cipher, so the prompt
                // needs cipherInit to have succeeded.
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(BiometricUtils.cipher));
            }

        }
    }

    /**
     * Shows a PIN dialog and compares every 4-character entry with the decrypted stored PIN. A
     * match logs in and closes the dialog after 1150 ms; a mismatch shows a message and clears the
     * field.
     */
    public void SetPinLogin() {
        View pinDlg = getLayoutInflater().inflate(R.layout.pincode, null);
        TextView pinDesc = (TextView) pinDlg.findViewById(R.id.login_pin_code_desc);
        TextInputEditText pinTxt = (TextInputEditText) pinDlg.findViewById(R.id.login_pin_code_txt);
        TextView pinMsg = (TextView) pinDlg.findViewById(R.id.login_pin_code_msg);
        ImageView pinImg = (ImageView) pinDlg.findViewById(R.id.login_pin_code_img);

        pinDesc.setText(mThisActivity.getString(R.string.pin_code_confirm));
        pinTxt.requestFocus();

        GladSettings gs = new GladSettings();
        // The stored PIN is decrypted once, when the dialog opens.
        String pincode = Common.AesDecrypt(gs.GetSetting("PinCode"));
        gs.Close();
        // The negative button only cancels; the dismiss listener then clears the typed digits.
        final AlertDialog dlgPin = new AlertDialog.Builder(mThisActivity)
                .setTitle(R.string.pin_code)
                .setView(pinDlg)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                })
                .setOnDismissListener(dlg -> {
                    // The field is cleared however the dialog closes.
                    pinTxt.setText("");
                })
                .show();

        // Checks the PIN after each change, once the text reaches 4 characters.
        pinTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            // check pincode to perform action
                if (pinTxt.getText().length() == 4) {
                    // For example, a stored "1234" matches only the entry "1234"; "1243" shows the
                    // failure message and clears the field.
                    String checkPinCode = pinTxt.getText().toString();
                    if (pincode.equals(checkPinCode)) {
                        if (dlgPin != null) {
                            hideKeyboardFrom(dlgPin.getContext(), pinTxt);
                        }
                        pinTxt.setVisibility(View.GONE);
                        pinMsg.setVisibility(View.GONE);
                        pinDesc.setText(R.string.biometrics_access_app);
                        pinDesc.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
                        pinImg.setImageResource(R.drawable.ic_login_pin_done);

                        // An empty label leaves the negative button with no text during the short
                        // success display.
                        dlgPin.getButton(DialogInterface.BUTTON_NEGATIVE).setText("");
                        // Login starts at once; the dialog closes later, from the timer.
                        MainActivity.this.OnLoginSuccess();

                        // Closed dialog in 1.15 sec
                        Timer t = new Timer();
                        // The dismissal runs on the Timer's background thread after 1150 ms.
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (dlgPin != null) {
                                    dlgPin.dismiss();
                                }
                            }
                        }, 1150);
                    } else {
                        // Clearing the field triggers onTextChanged again, but a length of 0 does
                        // nothing.
                        pinMsg.setText(getString(R.string.pin_failed_check));
                        pinTxt.setText("");
                        pinTxt.requestFocus();
                    }
                }

            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when both a stored endpoint and a stored token exist. It checks only that they exist,
     * not their age or validity.
     */
    public Boolean isTokenValid() {
        GladSettings gs = new GladSettings();
        String lRemoteEndPoint = gs.GetSetting("lendpoint");
        String lToken = gs.GetSetting("ltoken");
        gs.Close();
        // The non-short-circuit & evaluates both sides, which gives the same result here as &&
        // because neither side has side effects.
        return !TextUtils.isEmpty(lRemoteEndPoint) & !TextUtils.isEmpty(lToken);
    }

    /**
     * Downloads the cloud file; downloadCallBack receives the path when the download ends.
     */
    public void beginCreateShareIntent(String path) {
        new AsyncDownloadFileWithCallback(this).execute(path);
    }

    /**
     * A non-null path opens the share chooser. If the task marked the copy for deletion, its name
     * is kept so chooserLauncher can queue the cache cleanup. A null path shows a failure toast on
     * the UI thread.
     */
    @Override
    public void downloadCallBack(String cloudPath, boolean delete) {
        Log.d("Intent", "delete after: " + delete + " cloudpath: " + cloudPath);
        try {
            // The chooser opens whether or not the local copy will be deleted afterwards.
            if (cloudPath != null) {
                createIntent(cloudPath);
                // Only a copy marked for deletion is remembered. The next chooser result with
                // RESULT_OK queues its removal.
                if (delete) {
                    sharedFileName = cloudPath;
                }
            } else {
                runOnUiThread(() -> Toast.makeText(getBaseContext(), getString(R.string.failed_complete_operation), Toast.LENGTH_LONG).show());
            }
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, downloadCallBack: " + e.getMessage());
        }
    }

    /**
     * Finds the local copy of the cloud file, picks a MIME type and opens the share chooser with a
     * file URI and read permission.
     */
    private void createIntent(String cloudPath) {
        // Works from the offline copy's location, which the download step filled.
        String localFilePath = OfflineManager.getLocalFilePathByCloudFullPath(cloudPath);
        File filePath = new File(localFilePath);
        Uri fileToShare = Uri.fromFile(filePath);
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileToShare.toString());
        // Three lookups are tried in order: the platform's extension table, then the JDK name
        // guess, then this class's table, which ends in "application/octet-stream".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            // The guess is made on the whole URI string, so it too depends only on the extension.
            mimeType = GetMimeTypeGuess(fileToShare.toString());
            if (mimeType == null) {
                mimeType = GetMimeType(localFilePath);
            }
        }
        Log.d("CreateIntent", "mimetype Dalrenex: " + mimeType);
        String title = getResources().getString(R.string.share_via);

        // Create intent to show chooser
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileToShare);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.setType(mimeType);
        Intent chooser = Intent.createChooser(shareIntent, title);

        // Verify the intent will resolve to at least one activity
        if (chooser.resolveActivity(getPackageManager()) != null) {
            // chooserLauncher's result triggers the cache cleanup for a copy marked for deletion.
            chooserLauncher.launch(chooser);
        }
    }

    /**
     * Reads the managed-app restrictions bundle and copies "AccessPoint" and "UserEmail" when
     * present. Missing keys leave the previous values untouched.
     */
    public void resolveRestrictions() {
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) mThisActivity.getSystemService(mThisActivity.RESTRICTIONS_SERVICE);

        // This reads the restrictions bundle on the calling thread, which is the main thread from
        // onResume and the receiver.
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();


        // When the key is present its value is copied, even if that value is null.
        if (appRestrictions.containsKey("AccessPoint")) {
            //company server url
            mAccessPoint = appRestrictions.getString("AccessPoint");
        }

        if (appRestrictions.containsKey("UserEmail")) {
            //user email
            mUserEmail = appRestrictions.getString("UserEmail");
        }

    }

    /**
     * Folders are refused. A file is restored synchronously from the versions folder under
     * cutFromFolder. Success reloads the page; failure shows a toast ending in the node's Key.
     */
    public void restoreDeletedFile(FileNode node) {
        if (node.isIsFolder()) {
            Toast.makeText(mThisActivity, R.string.cannot_restore_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, cutFromFolder "docs" and OrigKey "a.txt" give "docs/__vers__/a.txt".
        String versionsPath = cutFromFolder + "/__vers__/";
        // The call waits for the result, so the calling thread blocks until it returns.
        Result result = AsyncRestoreDeletedFile.RestoreDeletedFile(versionsPath + node.OrigKey);
        if (result != null && result.isSuccess()) {
            refreshCurrentFragment();
            return;
        }
        // The fixed prefix is followed directly by the node's Key.
        Toast.makeText(mThisActivity, "2131755182" + node.Key, Toast.LENGTH_SHORT).show();
    }

    /**
     * Launchers must be registered before the activity starts, which field initializers guarantee.
     */
    ActivityResultLauncher<Intent> takePictureIntentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // On RESULT_OK it polls mLastPhoto every 500 ms on the calling thread until the
                // camera has written data, then uploads it to the current folder. A cancelled
                // capture leaves the empty file.
                if (result.getResultCode() == Activity.RESULT_OK) {

                    // Wait until the camera app has written the photo
                    while (mLastPhoto.length() == 0) {

                        Log.i("mycam", "get file:" + mLastPhoto.length());
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Log.e("GladProvider", "MainActivity, onActivityResult: " + e.getMessage());
                        }
                    }


                    // The photo is uploaded under its generated name into the current directory
                    // page.
                    OnFileChosedAddFileToFolder(mLastPhoto.getAbsolutePath(), "");
                    Log.i("mycam", "get file-1:" + mLastPhoto.length());

                }
            }
    );

    /**
     * Decodes the scanner's "scannedResult" image URI into a bitmap, writes it as a JPEG over
     * mLastPhoto, uploads it and deletes the source URI. An IOException is only printed.
     */
    ActivityResultLauncher<Intent> scanPhotoIntentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // getData and getExtras are assumed to be present whenever the result is
                    // RESULT_OK.
                    Uri scannedUri = result.getData().getExtras().getParcelable("scannedResult");
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), scannedUri);
                        // Writes into the file made by createImageFile in FinishScanIntent, which
                        // must run before this result arrives.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mLastPhoto));

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        bos.close();

                        OnFileChosedAddFileToFolder(mLastPhoto.getAbsolutePath(), "");
                        // The scanner's copy is deleted only after the upload has started.
                        getContentResolver().delete(scannedUri, null, null);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    );

    /**
     * Each picked item is copied into the cache and uploaded with its own single-file task. A
     * single pick arrives as getData and several as ClipData.
     */
    ActivityResultLauncher<Intent> uploadFilesIntentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {

                    // getData is tested first; only when it is null is the ClipData list used.
                    Uri uri = result.getData().getData();
                    ClipData clipData = result.getData().getClipData();
                    //If the data is single, use getData by file uri
                    if (uri != null) {
                        // A null path from a failed copy is ignored by
                        // OnFileChosedAddFileToFolder.
                        OnFileChosedAddFileToFolder(FileUtils.getPathCopiedToCache(getApplicationContext(), uri), "");
                    } else if (clipData != null) {
                        //If the data is clip data, use getItemAt to access multiple files
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            // Every clip item becomes its own upload into the same current folder.
                            uri = clipData.getItemAt(i).getUri();
                            OnFileChosedAddFileToFolder(FileUtils.getPathCopiedToCache(getApplicationContext(), uri), "");
                        }
                    }
                }
            }
    );

    /**
     * Turns the picked tree URI into a file-system path and registers it as an attached folder.
     * The display name is the last path segment plus the device model.
     */
    ActivityResultLauncher<Intent> attachFolderIntentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The tree URI from ACTION_OPEN_DOCUMENT_TREE.
                        Uri uri = result.getData().getData();
                        String name = "";
                        String fullPath = "";
                        // The full path comes from FileUtils; a path without a slash stops the
                        // attach quietly.
                        fullPath = FileUtils.getFullPathFromTreeUri(uri, getApplicationContext());
                        try {
                            // For example, a folder path ending in "/Docs" on model "X1" gives the
                            // name "Docs (X1)".
                            name = " (" + Build.MODEL + ")";
                        } catch (Exception e) {
                            Log.e("GladProvider", "MainActivity, onFileChosed: " + e.getMessage());
                            name = " (Android)";
                        }

                        //Get the last position of /
                        int index = fullPath.lastIndexOf('/');
                        // The parent segment is required for the name, so a path without a slash
                        // is not attached.
                        if (index == -1) {
                            return;
                        } else {
                            //add the device model to the parent folder name
                            name = fullPath.substring(index + 1) + name;
                        }

                        AttachAsyncTask addHostTask = new AttachAsyncTask(mThisActivity.getMainAppcalition().getClient(), true);
                        // Passes the display name, the path and the LocalHostId created at login.
                        addHostTask.execute(name, fullPath, new TaskManager(mThisActivity).GetLocalHostId());
                    }
                }
            }
    );

    /**
     * The most recent download, kept so the picker result can wait for it; a new download replaces
     * it.
     */
    DownloadAsyncTask3 mDownloadTask;

    /**
     * Closes the loading dialog, then on RESULT_OK waits on a worker thread for the download,
     * copies the file into the chosen document and deletes the local copy.
     */
    ActivityResultLauncher<Intent> downloadFileIntentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The dialog is closed whether the user chose a place or cancelled.
                    if (dialogLoading.isShowing()) {
                        dialogLoading.dismiss();
                    }
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The place may be chosen before the download ends, so the copy waits for
                        // it on a worker thread. A failed download has shown its own alert.
                        DownloadAsyncTask3 download = mDownloadTask;
                        // The task is captured in a local before the thread starts, so a later
                        // download cannot replace the one being waited on.
                        new Thread(() -> {
                            try {
                                // AsyncTask.get blocks this worker thread until the download
                                // finishes. An unsuccessful result ends the thread without
                                // copying.
                                if (!download.get().isSuccess())
                                    return;
                                // Copy the downloaded file to the chosen document
                                String localPath = mThisActivity.getExternalFilesDir(null).getPath() + "/" + mKey;
                                // Reads the file named mKey from the same external files folder
                                // the download wrote to.
                                InputStream in = new FileInputStream(localPath);
                                Uri uri = result.getData().getData();
                                File localFile = new File(localPath);
                                OutputStream out = getContentResolver().openOutputStream(uri);
                                FileUtils.copy(in, out);
                                in.close();
                                out.close();
                                // The local copy is deleted only after both streams close. Any
                                // exception on the way shows a failure toast on the UI thread.
                                localFile.delete();
                            } catch (Exception e) {
                                runOnUiThread(() -> Toast.makeText(mThisActivity.getBaseContext(), mThisActivity.getString(R.string.failed), Toast.LENGTH_LONG).show());
                                Log.e("GladProvider", "MainActivity, downloadFileIntentLauncherResult: " + e.getMessage());
                            }
                        }).start();
                    }
                }
            }
    );

    /**
     * After a successful share, queues a "CACHEDELETE" task for the copy marked in
     * downloadCallBack and clears the marker. A cancelled chooser keeps the marker for the next
     * share.
     */
    ActivityResultLauncher<Intent> chooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Remove the cached copy of the shared file
                    if (result.getResultCode() == Activity.RESULT_OK && sharedFileName != null) {
                        Log.d("IntentResult", sharedFileName);
                        // The cleanup goes through TaskManager's queue instead of deleting the
                        // file directly.
                        TaskManager.TMAddTask("CACHEDELETE", sharedFileName, null, null, 0);
                        sharedFileName = null;
                    }
                }
            }
    );

}
