/*
 * Runs the account settings screen. It shows the user's name, email, quota and app version, and
 * lets the user edit the name or email, change the password, pick a theme and clear the preview
 * and file caches. It also turns biometric login or a four-digit PIN on and off. Account values
 * are read from GladSettings when the view is built, and again in FillAccountInfo after each
 * server task finishes. The swfpdismiss and swpindismiss flags are set around programmatic switch
 * changes so the switch listeners ignore them. The phase field steps the PIN dialogs through their
 * entry stages, and the "Pin", "PinCode" and "Fingerprint" settings keep the PIN and biometric
 * login from both being enabled.
 */
package com.dalrenex.triofox;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibStorage;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

/**
 * Fragment that also receives three kinds of callbacks: the cache-deletion tasks report completion
 * so the size labels and clear buttons can be refreshed, and the theme spinner reports selections
 * through onItemSelected.
 */
public class Settings extends Fragment implements AsyncDeletePreviewCache.DeletePreviewCacheListener, AsyncDeleteFileCache.DeleteFileCacheListener, AdapterView.OnItemSelectedListener {

    /**
     * Each view row has a matching edit panel; the click handlers toggle visibility between them
     * so that at most one edit panel is open at a time.
     */
    private ConstraintLayout viewuser, edituser, viewemail, editemailconfirm, fingerprint;

    private TextView account_user, account_email, version, account_fp_warning, quotaDisplay, account_pin_reset;
    private SwitchMaterial account_fp_switch, account_switch_pin_code;
    private EditText account_user_first, account_user_last, account_email_edit, account_email_edit_repeat;
    private ImageButton resetPasswordBtn, editEmailbtn;

    /**
     * After onCreateView or FillAccountInfo, quota and quotaUsed hold formatted display text, not
     * raw numbers, and are only concatenated for the quota label.
     */
    private String userFirstName = "", userLastName = "", userEmail = "", userGuid = "", quota = "", quotaUsed = "";

    /**
     * Values taken from the edit fields on submit; they are trimmed only after the emptiness
     * checks pass.
     */
    private String submitFirstName, submitLastName, submitEmail, submitEmailRepeat;

    /**
     * True only when the stored "IsADUser" setting is the string "true"; it hides the
     * password-reset and email-edit buttons.
     */
    private boolean isADUser = false;

    private ImageView avatar, fingerprintImage, pincodeImage;

    private TextView previewCacheSize, fileCacheSize, favoriteCacheSize;
    private Button previewCacheClearButton, fileCacheClearButton;

    /**
     * State of the active PIN dialog's text watcher: setPin uses "create" then "confirm", and
     * resetPin uses "reset", then "create", then "confirm". Each dialog sets its starting phase
     * when it opens, so only one PIN entry dialog should be active at a time.
     */
    private String phase = "saved";

    /**
     * Holds either the first entry during PIN creation or the decrypted stored PIN while resetting
     * or confirming; the watchers compare each four-digit entry against it.
     */
    private String pincode;

    /**
     * Kept as fields so that a success in one dialog can dismiss the others, for example a correct
     * PIN in confirmDialog also closes pinPasswordDialog.
     */
    private AlertDialog pinDlg, confirmDialog, fpPasswordDialog, pinPasswordDialog;

    private Spinner spinner;

    /**
     * Guard flags: while true, the matching switch listener ignores check changes, so setChecked
     * calls that only mirror stored state don't open the enable or disable dialogs again.
     */
    private Boolean swfpdismiss = false, swpindismiss = false;

    /**
     * Raw byte counts stored as a side effect of the size getters; the clear-button rules read
     * them, so the getters must run first.
     */
    private long previewCacheSizeVal = 0, fileCacheSizeVal = 0, favoriteCacheSizeVal = 0;
    private TaskRunner taskRunner = new TaskRunner();

    private UserDevice[] userDevices;

    public Settings() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fills the screen from stored settings first, then starts a server refresh whose
        // completion renders the account again through FillAccountInfo.
        View rootView = inflater.inflate(R.layout.settings, container, false);

        MainActivity.mThisActivity.ShowUpButtonInstead(false);

        GladSettings sObj = new GladSettings();
        userEmail = sObj.GetSetting("UserName");
        userGuid = sObj.GetSetting("UserGuid");
        // Any value other than the exact string "true", including a missing setting, counts as a
        // non-AD user.
        isADUser = sObj.GetSetting("IsADUser") != null && sObj.GetSetting("IsADUser").equals("true");
        quota = sObj.GetSetting("Quota");
        // The stored quota is multiplied by 1024 three times before formatting, e.g. "5" becomes
        // 5368709120 bytes. A missing value or "0" shows the unlimited-quota text. The value must
        // parse as a long.
        quota = (quota != null && !quota.equals("0")) ? Common.formatBytes(Long.parseLong(quota) * 1024 * 1024 * 1024) : MainActivity.mThisActivity.getString(R.string.quota_unlimited);
        // QuotaUsed is already in bytes; a missing value is treated as "0" so formatBytes gets
        // zero.
        quotaUsed = sObj.GetSetting("QuotaUsed") == null ? "0" : sObj.GetSetting("QuotaUsed");
        quotaUsed = Common.formatBytes(Long.parseLong(quotaUsed));
        sObj.Close();

        spinner = rootView.findViewById(R.id.theme_spinner);
        ThemeAdapter adapter = new ThemeAdapter(getContext(), ThemeColor.getAllColors(getContext()));
        spinner.setAdapter(adapter);

        // Converts the current theme's display name back to its ThemeColor to find the spinner
        // position. The listener is attached afterwards, and onItemSelected compares against the
        // stored theme, so reselecting the current theme does not restart the activity.
        spinner.setSelection(adapter.getPosition(ThemeColor.getThemeColorByUIName(getContext(), getUserTheme())));
        spinner.setOnItemSelectedListener(this);

        avatar = rootView.findViewById(R.id.avatar);
        account_user = rootView.findViewById(R.id.account_user);
        account_email = rootView.findViewById(R.id.account_email);
        account_fp_switch = rootView.findViewById(R.id.account_fp_switch);
        account_switch_pin_code = rootView.findViewById(R.id.account_pin_code_switch);
        account_fp_warning = rootView.findViewById(R.id.account_fp_warning);
        resetPasswordBtn = rootView.findViewById(R.id.account_email_reset_ic);
        editEmailbtn = rootView.findViewById(R.id.account_email_edit_ic);
        account_pin_reset = rootView.findViewById(R.id.account_pin_reset);

        account_user_first = rootView.findViewById(R.id.account_user_first_name_edit);
        account_user_last = rootView.findViewById(R.id.account_user_last_name_edit);
        account_email_edit = rootView.findViewById(R.id.account_email_edit);
        account_email_edit_repeat = rootView.findViewById(R.id.account_email_edit_confirm);
        version = rootView.findViewById(R.id.textViewVersion);
        viewuser = rootView.findViewById(R.id.viewUser);
        edituser = rootView.findViewById(R.id.editUser);
        viewemail = rootView.findViewById(R.id.viewEmail);
        editemailconfirm = rootView.findViewById(R.id.editEmailConfirm);
        fingerprint = rootView.findViewById(R.id.account_fingerprint);

        previewCacheSize = rootView.findViewById(R.id.cachePreviewSize);
        fileCacheSize = rootView.findViewById(R.id.cacheFileSize);
        favoriteCacheSize = rootView.findViewById(R.id.cacheFavoriteFileSize);

        previewCacheClearButton = rootView.findViewById(R.id.cachePreviewClear);
        fileCacheClearButton = rootView.findViewById(R.id.cacheFileClear);

        quotaDisplay = rootView.findViewById(R.id.quota);

        // Starting the guards at the current enabled states means the first setChecked(true) in
        // FillAccountInfo, which moves an unchecked switch to match an enabled setting, does not
        // open a disable dialog. FillAccountInfo clears both flags afterwards.
        swfpdismiss = BiometricUtils.isBiometricEnabled();
        swpindismiss = BiometricUtils.isPinEnabled();

        if (isADUser) {
            resetPasswordBtn.setVisibility(View.INVISIBLE);
            editEmailbtn.setVisibility(View.INVISIBLE);
        }

        // Shows the stored email and quota at once; the name row stays empty until
        // AccountInfoLoadAsyncTask completes and FillAccountInfo runs.
        account_email.setText(userEmail);
        quotaDisplay.setText(quotaUsed + "/" + quota);

        loadAvatar();
        setCacheSizes();

        AccountInfoLoadAsyncTask loadAsync = new AccountInfoLoadAsyncTask();
        loadAsync.execute(userGuid, userEmail);

        FloatingActionButton btn = rootView.findViewById(R.id.sync);
        // Each listener is attached inside its own try so that a failure on one button is logged
        // and the remaining buttons are still wired.
        try {
            btn.setOnClickListener(view -> onSync());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView syncBtn: " + e.getMessage());
        }

        ImageButton editUserIC = rootView.findViewById(R.id.account_user_ic);
        try {
            editUserIC.setOnClickListener(v -> editUserclick());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView editUserIC: " + e.getMessage());
        }

        try {
            editEmailbtn.setOnClickListener(v -> editEmailclick());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView editEmailIC: " + e.getMessage());
        }

        try {
            resetPasswordBtn.setOnClickListener(v -> setCheckOldPassword());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView editPasswordIC: " + e.getMessage());
        }

        ImageButton submitNameIC = rootView.findViewById(R.id.account_user_edit_ic);
        try {
            submitNameIC.setOnClickListener(v -> submitNameclick());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView submitNameIC: " + e.getMessage());
        }

        ImageButton submitEmailIC = rootView.findViewById(R.id.account_email_edit_edit_ic);
        try {
            submitEmailIC.setOnClickListener(v -> submitEmailclick());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView submitEmailIC: " + e.getMessage());
        }

        ImageButton cancelNameIC = rootView.findViewById(R.id.account_user_cancel_ic);
        try {
            cancelNameIC.setOnClickListener(v -> cancelNameclick());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView cancelNameIC: " + e.getMessage());
        }

        ImageButton cancelEmailIC = rootView.findViewById(R.id.account_email_edit_cancel_ic);
        try {
            cancelEmailIC.setOnClickListener(v -> cancelEmailclick());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView cancelEmailIC: " + e.getMessage());
        }

        try {
            // The isChecked argument is ignored. The stored state decides the action: if
            // biometrics is enabled, the password or biometric disable dialog opens; if not, the
            // biometric prompt opens to enable it.
            account_fp_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!swfpdismiss) {
                    if (BiometricUtils.isBiometricEnabled()) {
                        removeBiometric();
                    } else {
                        account_switch_fp(true);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView switch: " + e.getMessage());
        }

        try {
            // Same pattern as the fingerprint switch: an enabled PIN leads to removePin, which
            // asks for a password or PIN, and a disabled PIN leads to setPin, which collects a new
            // four-digit code.
            account_switch_pin_code.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!swpindismiss) {
                    if (BiometricUtils.isPinEnabled()) {
                        removePin();
                    } else {
                        setPin();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView switchpincode: " + e.getMessage());
        }

        try {
            // The reset link only appears when a PIN is saved, per FillAccountInfo, so resetPin
            // can assume a stored encrypted PIN exists.
            account_pin_reset.setOnClickListener(v -> resetPin());
        } catch (Exception e) {
            Log.e("GladProvider", "Settings, onCreateView switchpincode: " + e.getMessage());
        }

        previewCacheClearButton.setOnClickListener(view -> clearPreviewCacheClick());
        fileCacheClearButton.setOnClickListener(view -> clearFileCacheClick());

        return rootView;
    }

    /**
     * Loads the avatar in two stages. First it asks the server for a 128 by 128 image, decoded
     * only as a Size, to learn whether a real picture exists. Then it loads the picture as a
     * drawable into the avatar view, or falls back to the default user icon.
     */
    private void loadAvatar() {
        getResources().getDisplayMetrics();
        GladSettings sObj = new GladSettings();
        String userguid = sObj.GetSetting("UserGuid");
        String mWidthPixels = String.valueOf(128);
        String mHeightPixels = String.valueOf(128);
        // The size parameters are appended to the avatar URL as "&w=128&h=128".
        String urlParams = "&w=" + mWidthPixels + "&h=" + mHeightPixels;

        GlideUrl avatarURL = ((MainApplication) getActivity().getApplication()).getClient().getAvatarURL(userguid, urlParams);

        // The memory cache is skipped so each visit checks the server again, while
        // DiskCacheStrategy.DATA keeps the downloaded bytes on disk for the second, drawable load
        // in loadAvatarFromURL.
        GlideApp.with(this).as(Size.class).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA).load(avatarURL).fitCenter().into(new CustomTarget<Size>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onResourceReady(@NonNull Size resource, @Nullable Transition<? super Size> transition) {
                Log.d("Glide", "onResourceReady width: " + resource.getWidth() + " height: " + resource.getHeight());
                // A returned width of 1 or less, e.g. a 1x1 image, is taken to mean the user has
                // no avatar, so the local icon is shown instead of a second request.
                if (resource.getWidth() > 1) {
                    loadAvatarFromURL(avatarURL);
                } else {
                    Log.d("Glide", "onResourceReady load user ");
                    avatar.setImageResource(R.drawable.ic_menu_user);
                }
            }
        });
    }

    private void loadAvatarFromURL(GlideUrl avatarURL) {
        // Both listener methods return false, so Glide still applies its own placeholder and error
        // drawables; the failure branch only adds a toast and logging.
        GlideApp.with(this).load(avatarURL).placeholder(R.drawable.ic_menu_user_white).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.d("Glide", "onLoadFailed: ");
                Toast.makeText(getContext(), R.string.preview_failed, Toast.LENGTH_LONG).show();
                e.printStackTrace();
                e.logRootCauses("glide");

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).error(R.drawable.ic_menu_user_white).into(avatar);


    }

    /**
     * Sizes are computed before the button states because the button checks read the byte-count
     * fields that the size getters set.
     */
    private void setCacheSizes() {
        setPreviewCacheSize();
        setFileCacheSize();
        setFavoriteCacheSize();

        setFileCacheClearButton();
        setPreviewCacheClearButton();
    }

    /**
     * The preview clear button is enabled only when the preview and icon cache holds at least one
     * byte.
     */
    private void setPreviewCacheClearButton() {
        if (previewCacheSizeVal == 0) {
            Common.disableView(previewCacheClearButton);
        } else {
            Common.enableView(previewCacheClearButton);
        }
    }

    /**
     * Favorite files are subtracted from the file cache total, so the button is disabled when
     * favorites make up the whole cache; e.g. 10 MB cached with 10 MB of favorites gives 0 and
     * disables it.
     */
    private void setFileCacheClearButton() {
        if (fileCacheSizeVal - favoriteCacheSizeVal == 0) {
            Common.disableView(fileCacheClearButton);
        } else {
            Common.enableView(fileCacheClearButton);
        }
    }

    private void setPreviewCacheSize() {
        String previewCacheSizeStr = getPreviewFolderSize();
        previewCacheSize.setText(previewCacheSizeStr);
    }

    private void setFileCacheSize() {
        String fileCacheSizeStr = getFileCacheSize();
        fileCacheSize.setText(fileCacheSizeStr);
    }

    private void setFavoriteCacheSize() {
        String favoriteCacheSizeStr = getFavoriteFilesSize();
        favoriteCacheSize.setText(favoriteCacheSizeStr);
    }

    private void clearPreviewCacheClick() {
        deletePreviewCacheDialog();
    }

    private void clearFileCacheClick() {
        deleteFileCacheDialog();
    }

    /**
     * Asks for confirmation before purging the file cache. The toast appears as soon as the task
     * starts, not when it ends; onFileCacheDelete updates the label and button after the task
     * reports back.
     */
    private void deleteFileCacheDialog() {
        new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.error)
                .setTitle(getContext().getString(R.string.purge_file_cache_title))
                .setMessage(getContext().getString(R.string.purge_file_cache_message))
                .setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), (dialog, which) -> {
                    new AsyncDeleteFileCache(this).execute();
                    Toast.makeText(getContext(), getString(R.string.cleared_file_cache), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null)
                .show();
    }

    /**
     * Same confirmation flow for the preview and icon cache; completion arrives through
     * onPreviewCacheDelete, which refreshes only the preview label and button.
     */
    private void deletePreviewCacheDialog() {
        new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.error)
                .setTitle("Purge Preview Cache")
                .setMessage(getString(R.string.purge_preview_cache_message))
                .setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), (dialog, which) -> {
                    new AsyncDeletePreviewCache(this, getContext()).execute();
                    Toast.makeText(getContext(), getString(R.string.cleared_preview_cache), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null)
                .show();
    }

    /**
     * Stores the raw byte count in previewCacheSizeVal before formatting, which
     * setPreviewCacheClearButton depends on.
     */
    private String getPreviewFolderSize() {
        previewCacheSizeVal = OfflineManager.getPreviewAndIconCacheSize(getContext());
        String retval = Common.formatBytes(previewCacheSizeVal);
        return retval;
    }

    /**
     * Stores the raw count in fileCacheSizeVal for setFileCacheClearButton, which subtracts the
     * favorite count from it.
     */
    private String getFileCacheSize() {
        fileCacheSizeVal = OfflineManager.getFileCacheSize();
        String retval = Common.formatBytes(fileCacheSizeVal);
        return retval;
    }

    /**
     * Favorite bytes are part of the file cache figure; this value is used to work out how much of
     * that cache is not favorites.
     */
    private String getFavoriteFilesSize() {
        favoriteCacheSizeVal = OfflineManager.getFavoriteCacheSize();
        return Common.formatBytes(favoriteCacheSizeVal);
    }

    /**
     * The sync button re-reads the account from the server and recomputes all three cache sizes
     * and both button states.
     */
    private void onSync() {
        LoadAccountInfo();
        setCacheSizes();
    }

    private void LoadAccountInfo() {
        AccountInfoLoadAsyncTask loadAsync = new AccountInfoLoadAsyncTask();
        loadAsync.execute(userGuid, userEmail);
    }

    /**
     * Returns the localized display name of the active theme. A user-chosen theme takes priority
     * over the tenant theme, and the display-name string is what onItemSelected compares against.
     */
    private String getUserTheme() {
        GladSettings settings = new GladSettings();
        String theme = settings.GetSetting(GladSettings.USER_THEME);
        if (theme == null) {
            theme = settings.GetSetting(GladSettings.TENANT_THEME);
        }
        settings.Close();
        Log.d("Theme", "getUserTheme: " + theme);
        ThemeColor.getThemeColor(theme);
        return getString(ThemeColor.getThemeColor(theme).getStringId());
    }

    /**
     * Renders all account fields from GladSettings, not from a task result, and returns the screen
     * to view mode. It also resyncs both security switches to the stored flags and clears the
     * biometric warning. It is the completion step of all three account tasks, so it runs on the
     * UI thread.
     */
    private void FillAccountInfo() {
        GladSettings sObj = new GladSettings();
        userEmail = sObj.GetSetting("UserName");
        userFirstName = sObj.GetSetting("FirstName");
        userFirstName = userFirstName == null ? "" : userFirstName;
        userLastName = sObj.GetSetting("LastName");
        userLastName = userLastName == null ? "" : userLastName;
        quota = sObj.GetSetting("Quota");
        quota = (quota != null && !quota.equals("0")) ? Common.formatBytes(Long.parseLong(quota) * 1024 * 1024 * 1024) : MainActivity.mThisActivity.getString(R.string.quota_unlimited);
        quotaUsed = sObj.GetSetting("QuotaUsed") == null ? "0" : sObj.GetSetting("QuotaUsed");
        quotaUsed = Common.formatBytes(Long.parseLong(quotaUsed));
        sObj.Close();

        // Null checks let a late task completion run without touching these two labels if they
        // were never bound.
        if (account_user != null) {
            account_user.setText(userFirstName + " " + userLastName);
        }
        if (account_email != null) {
            account_email.setText(userEmail);
        }

        quotaDisplay.setText(quotaUsed + "/" + quota);

        try {
            // The version label combines a localized prefix with versionName from the package
            // manager; on failure it is left empty.
            PackageInfo pinf = MainActivity.mThisActivity.getPackageManager().getPackageInfo(MainActivity.mThisActivity.getPackageName(), 0);
            String versionNumber = MainActivity.mThisActivity.getString(R.string.login_version) + " " + pinf.versionName;
            version.setText(versionNumber);
        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, onCreateView package: " + e.getMessage());
            version.setText("");
        }
        // Closing both edit panels here means a successful or failed name or email submit always
        // ends in view mode with the refreshed values.
        viewuser.setVisibility(View.VISIBLE);
        edituser.setVisibility(View.GONE);
        viewemail.setVisibility(View.VISIBLE);
        editemailconfirm.setVisibility(View.INVISIBLE);

        // The fingerprint row is shown only when biometric hardware exists. setChecked only
        // notifies the listener when the state actually changes. When swfpdismiss was started as
        // true it absorbs that first change, and clearing it afterwards lets real user toggles
        // through.
        if (BiometricUtils.isHardwareSupported()) {
            account_fp_switch.setChecked(BiometricUtils.isBiometricEnabled());
            if (swfpdismiss) swfpdismiss = false;
            fingerprint.setVisibility(View.VISIBLE);
        } else {
            fingerprint.setVisibility(View.GONE);
        }

        // Unlike the fingerprint row, the PIN switch is always shown and synced, with no hardware
        // check.
        account_switch_pin_code.setChecked(BiometricUtils.isPinEnabled());

        if (swpindismiss) {
            swpindismiss = false;
        }

        if (BiometricUtils.isPinSaved()) {
            account_pin_reset.setVisibility(View.VISIBLE);
        } else {
            account_pin_reset.setVisibility(View.INVISIBLE);
        }

        if (account_fp_warning != null) {
            account_fp_warning.setText("");
            account_fp_warning.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The server call runs in the background with the user's GUID, the first name and the last
     * name, in that order.
     */
    private void EditName(String First, String Last) {
        AccountInfoEditNameAsyncTask editName = new AccountInfoEditNameAsyncTask();
        editName.execute(userGuid, First, Last);
    }

    private void EditEmail(String email) {
        AccountInfoEditEmailAsyncTask editEmail = new AccountInfoEditEmailAsyncTask();
        editEmail.execute(userGuid, email);
    }

    /**
     * Called when the preview cache deletion finishes; only the preview label and its button are
     * refreshed.
     */
    @Override
    public void onPreviewCacheDelete() {
        setPreviewCacheSize();
        setPreviewCacheClearButton();
    }

    /**
     * File cache counterpart. The favorite size is not recomputed, so the button check uses the
     * favorite value from the last full refresh.
     */
    @Override
    public void onFileCacheDelete() {
        setFileCacheSize();
        setFileCacheClearButton();
    }

    /**
     * The spinner item is a ThemeColor. If its display name differs from the current theme,
     * ignoring case, its enum name is saved as the user theme and the activity is finished and
     * restarted with its own intent so every screen picks up the new theme.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ThemeColor themeColor = (ThemeColor) parent.getItemAtPosition(position);
        Log.d("Theme", "onItemSelected: ");
        if (!getUserTheme().equalsIgnoreCase(getString(themeColor.getStringId()))) {
            GladSettings sObj = new GladSettings();
            sObj.SetSettings(GladSettings.USER_THEME, themeColor.toString());
            sObj.Close();

            getActivity().setTheme(themeColor.getThemeId());
            Intent i = getActivity().getIntent();
            getActivity().finish();
            getActivity().startActivity(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Creates a PIN in two steps. The first four digits are kept in pincode and the phase becomes
     * "confirm". A matching second entry is encrypted and saved with "Pin" set to "true". A
     * mismatch shows an error and stays in "confirm".
     */
    private void setPin() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.pincode, null);
        TextView mPinDesc = dialoglayout.findViewById(R.id.login_pin_code_desc);
        TextInputEditText mPinEdit = dialoglayout.findViewById(R.id.login_pin_code_txt);
        TextView mPinMsg = dialoglayout.findViewById(R.id.login_pin_code_msg);

        mPinDesc.setText(MainActivity.mThisActivity.getString(R.string.pin_code_create));
        mPinEdit.requestFocus();
        phase = "create";

        pinDlg = (new AlertDialog.Builder(MainActivity.mThisActivity))
                .setTitle(R.string.pin_code)
                .setView(dialoglayout)
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    GladSettings sObj = new GladSettings();
                    sObj.SetSettings("PinCode", "");
                    sObj.SetSettings("Pin", "false");
                    sObj.Close();
                    dialog.cancel();
                })
                .setOnDismissListener(dialog -> {
                            mPinEdit.setText("");
                            swpindismiss = true;
                            account_switch_pin_code.setChecked(BiometricUtils.isPinEnabled());
                            swpindismiss = false;
                        })
                .create();

        pinDlg.show();

        mPinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Acts only when exactly four characters are present. Clearing the field at the
                // end fires this callback again with length 0, which does nothing, so there is no
                // loop.
                if (mPinEdit.getText().length() == 4) {

                    String pincodeValue = mPinEdit.getText().toString();

                    if (phase.equals("create")) {
                        pincode = pincodeValue;
                        phase = "confirm";
                        mPinDesc.setText(MainActivity.mThisActivity.getString(R.string.pin_code_confirm));
                        mPinMsg.setText("");
                    } else if (phase.equals("confirm")) {

                        if (pincode.equals(pincodeValue)) {

                            String encryptPin = Common.AesEncrypt(pincodeValue);

                            // An empty encryption result is treated as a save failure: the dialog
                            // closes and nothing is stored, so the PIN stays disabled.
                            if (!TextUtils.isEmpty(encryptPin)) {
                                GladSettings settings = new GladSettings();
                                settings.SetSettings("PinCode", encryptPin);
                                settings.SetSettings("Pin", "true");
                                // PIN and biometric login are mutually exclusive. Enabling the PIN
                                // clears "Fingerprint" and unchecks its switch under the guard so
                                // removeBiometric is not triggered.
                                if (BiometricUtils.isBiometricEnabled()) {
                                    settings.SetSettings("Fingerprint", "false");
                                    swfpdismiss = true;
                                    account_fp_switch.setChecked(false);
                                    swfpdismiss = false;
                                }
                                settings.Close();

                                account_pin_reset.setVisibility(View.VISIBLE);

                                pinDlg.dismiss();

                                Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.pin_code_enabled), Toast.LENGTH_LONG).show();
                            } else {
                                pinDlg.dismiss();
                                Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.pin_failed_save), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            mPinMsg.setText(MainActivity.mThisActivity.getString(R.string.pin_failed_check));
                        }
                    }
                    mPinEdit.setText("");
                    mPinEdit.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Changes an existing PIN in three steps. "reset" checks the entry against the decrypted
     * stored PIN, "create" takes a new PIN that must differ from the old one, and "confirm" saves
     * the new PIN encrypted. The "Pin" flag is not touched. The positive button leaves this flow
     * and opens removePin instead.
     */
    protected void resetPin() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.pincode, null);
        TextView mPinDesc = dialoglayout.findViewById(R.id.login_pin_code_desc);
        TextInputEditText mPinEdit = dialoglayout.findViewById(R.id.login_pin_code_txt);
        TextView mPinMsg = dialoglayout.findViewById(R.id.login_pin_code_msg);

        mPinDesc.setText(MainActivity.mThisActivity.getString(R.string.pin_code_confirm));
        mPinEdit.requestFocus();

        GladSettings sObj = new GladSettings();
        // The stored value is decrypted once when the dialog opens; every "reset" entry is
        // compared with this plain value.
        pincode = sObj.GetSetting("PinCode");
        pincode = Common.AesDecrypt(pincode);
        sObj.Close();

        phase = "reset";

        pinDlg = (new AlertDialog.Builder(MainActivity.mThisActivity))
                .setTitle(R.string.pin_code)
                .setView(dialoglayout)
                .setPositiveButton(R.string.pin_remove, (dialog, id) -> {
                    dialog.cancel();
                    removePin();
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                .setOnDismissListener(dialog -> {
                    mPinEdit.setText("");
                    swpindismiss = true;
                    account_switch_pin_code.setChecked(BiometricUtils.isPinEnabled());
                    swpindismiss = false;
                })
                .create();

        pinDlg.show();

        mPinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mPinEdit.getText().length() == 4) {

                    String pincodeValue = mPinEdit.getText().toString();

                    if (phase.equals("reset")) {
                        if (pincode.equals(pincodeValue)) {
                            mPinDesc.setText(MainActivity.mThisActivity.getString(R.string.pin_code_create));
                            phase = "create";
                            mPinMsg.setText("");
                        } else {
                            mPinMsg.setText(MainActivity.mThisActivity.getString(R.string.pin_failed_check));
                        }
                    } else if (phase.equals("create")) {

                        // In "create", pincode still holds the old PIN from the reset check, so
                        // equality means the user re-entered the current PIN, which is rejected.
                        // Otherwise the new PIN replaces it for the confirm step.
                        if (!pincode.equals(pincodeValue)) {
                            pincode = pincodeValue;
                            phase = "confirm";
                            mPinDesc.setText(MainActivity.mThisActivity.getString(R.string.pin_code_confirm));
                            mPinMsg.setText("");
                        } else {
                            mPinMsg.setText(getString(R.string.error_reset_pin_to_old_pin));
                        }
                    } else if (phase.equals("confirm")) {
                        if (pincode.equals(pincodeValue)) {
                            String encryptPin = Common.AesEncrypt(pincodeValue);
                            // The early return also skips the field clear below, but the dialog is
                            // already dismissed.
                            if (TextUtils.isEmpty(encryptPin)) {
                                pinDlg.dismiss();
                                Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.pin_failed_save), Toast.LENGTH_LONG).show();
                                return;
                            }

                            GladSettings settings = new GladSettings();
                            settings.SetSettings("PinCode", encryptPin);
                            settings.Close();

                            pinDlg.dismiss();

                            Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.pin_code_reset_done), Toast.LENGTH_LONG).show();
                        } else {
                            mPinMsg.setText(MainActivity.mThisActivity.getString(R.string.pin_failed_check));
                        }
                    }
                    mPinEdit.setText("");
                    mPinEdit.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Disables the PIN in one of two ways. A password dialog checks the account password on the
     * server, and a PIN dialog from confirmPin is opened straight away on top of it. Whichever
     * succeeds first deletes PinCode, sets "Pin" to "false" and closes the other dialogs.
     */
    protected void removePin() {

        View dialoglayout = requireActivity().getLayoutInflater().inflate(R.layout.fp_pincode_disable, null);
        TextInputLayout oldPasswordInputLayout = dialoglayout.findViewById(R.id.input_layout_password);
        TextInputEditText oldPasswordView = dialoglayout.findViewById(R.id.loginPassword);
        TextView loginFingerprintInfo = dialoglayout.findViewById(R.id.login_fp_desc);

        fingerprintImage = dialoglayout.findViewById(R.id.reset_fp_img);
        fingerprintImage.setVisibility(View.INVISIBLE);

        loginFingerprintInfo.setText(MainActivity.mThisActivity.getString(R.string.pin_disable));

        // The positive button gets an empty handler here, and a real click listener is installed
        // after show() at the getButton call, because getButton returns a button only once the
        // dialog is shown. That listener replaces the default one that would close the dialog on
        // every press.
        pinPasswordDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.pin_code).setView(dialoglayout).setPositiveButton(R.string.ok, (dialog, id) -> {
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            if (pinDlg != null) pinDlg.dismiss();
            if (confirmDialog != null) confirmDialog.dismiss();

            swpindismiss = true;
            account_switch_pin_code.setChecked(BiometricUtils.isPinEnabled());
            swpindismiss = false;


        }).create();

        // Snaps the switch back to the stored state, which is still enabled, so it shows "on"
        // until a disable path actually succeeds.
        account_switch_pin_code.setChecked(BiometricUtils.isPinEnabled());

        pinPasswordDialog.show();

        // The PIN icon at the end of the password field reopens the PIN confirm dialog, for users
        // who closed it with the use-password button.
        if (BiometricUtils.isPinEnabled()) {
            oldPasswordInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            oldPasswordInputLayout.setEndIconDrawable(R.drawable.ic_login_pin_black);
            oldPasswordInputLayout.setEndIconContentDescription(R.string.pin_code);
            oldPasswordInputLayout.setEndIconVisible(true);
            oldPasswordInputLayout.setEndIconOnClickListener(v -> confirmPin());
        }

        pinPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            oldPasswordInputLayout.setError(null);

            // An empty password is rejected locally with the wrong-password message, without a
            // server call.
            if (TextUtils.isEmpty(oldPasswordView.getText())) {
                oldPasswordInputLayout.setError(getString(R.string.wrong_password));
                return;
            }

            // On success the PIN settings are cleared and all three PIN dialogs closed. On failure
            // the field is emptied and the dialog stays open for another try.
            AsyncValidatePassword.AsyncValidatePasswordListener asyncValidatePasswordListener = new AsyncValidatePassword.AsyncValidatePasswordListener() {
                @Override
                public void onSuccess(Result result) {
                    GladSettings settings = new GladSettings();
                    if (confirmDialog != null) confirmDialog.dismiss();
                    if (pinDlg != null) pinDlg.dismiss();
                    pinPasswordDialog.dismiss();

                    settings.DelSettings("PinCode");
                    settings.SetSettings("Pin", "false");

                    account_pin_reset.setVisibility(View.INVISIBLE);

                    String msg = MainActivity.mThisActivity.getString(R.string.pin_code_disabled);
                    Toast.makeText(MainActivity.mThisActivity.getBaseContext(), msg, Toast.LENGTH_LONG).show();

                    swpindismiss = true;
                    account_switch_pin_code.setChecked(false);
                    swpindismiss = false;

                    settings.Close();
                }

                @Override
                public void onFail(Result result) {
                    oldPasswordInputLayout.setError(getString(R.string.wrong_password));
                    oldPasswordView.getText().clear();
                }
            };
            checkPassword(userGuid, oldPasswordView.getText().toString(), asyncValidatePasswordListener);
        });

        confirmPin();

    }

    /**
     * Checks a four-digit entry against the decrypted stored PIN. A match disables the PIN exactly
     * as a correct password would. The use-password button only closes this dialog and leaves the
     * password dialog underneath.
     */
    private void confirmPin() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.pincode, null);
        TextView mPinDesc = dialoglayout.findViewById(R.id.login_pin_code_desc);
        TextInputEditText mPinEdit = dialoglayout.findViewById(R.id.login_pin_code_txt);
        TextView mPinMsg = dialoglayout.findViewById(R.id.login_pin_code_msg);

        mPinDesc.setText(MainActivity.mThisActivity.getString(R.string.pin_code_confirm));
        mPinEdit.requestFocus();

        GladSettings sObj = new GladSettings();
        pincode = sObj.GetSetting("PinCode");
        pincode = Common.AesDecrypt(pincode);
        sObj.Close();

        confirmDialog = (new AlertDialog.Builder(MainActivity.mThisActivity))
                .setTitle(R.string.pin_code)
                .setView(dialoglayout)
                .setPositiveButton(R.string.use_password, (dialog, id) -> dialog.cancel())
                .setOnDismissListener(dialog -> {
                    mPinEdit.setText("");
                    swpindismiss = true;
                    account_switch_pin_code.setChecked(BiometricUtils.isPinEnabled());
                    swpindismiss = false;
                })
                .create();

        confirmDialog.show();

        mPinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mPinEdit.getText().length() == 4) {

                    String pincodeValue = mPinEdit.getText().toString();
                    // A wrong entry shows an error and clears the field, leaving the dialog open
                    // for any number of further attempts.
                    if (pincode.equals(pincodeValue)) {
                        mPinMsg.setText("");

                        if (pinPasswordDialog != null) pinPasswordDialog.dismiss();
                        if (pinDlg != null) pinDlg.dismiss();

                        confirmDialog.dismiss();

                        account_pin_reset.setVisibility(View.INVISIBLE);

                        GladSettings settings = new GladSettings();
                        settings.SetSettings("Pin", "false");
                        settings.DelSettings("PinCode");
                        settings.Close();

                        String msg = MainActivity.mThisActivity.getString(R.string.pin_code_disabled);
                        Toast.makeText(MainActivity.mThisActivity.getBaseContext(), msg, Toast.LENGTH_LONG).show();
                    } else {
                        mPinMsg.setText(MainActivity.mThisActivity.getString(R.string.pin_failed_check));
                    }
                    mPinEdit.setText("");
                    mPinEdit.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Disables biometric login in one of two ways: the account password checked on the server, or
     * a successful biometric prompt, which opens at once through account_switch_fp(false) at the
     * end. The fingerprint icon in the password field reopens that prompt.
     */
    protected void removeBiometric() {

        View dialoglayout = requireActivity().getLayoutInflater().inflate(R.layout.fp_pincode_disable, null);
        TextInputLayout oldPasswordInputLayout = dialoglayout.findViewById(R.id.input_layout_password);
        TextInputEditText oldPasswordView = dialoglayout.findViewById(R.id.loginPassword);
        TextView loginFingerprintInfo = dialoglayout.findViewById(R.id.login_fp_desc);

        pincodeImage = dialoglayout.findViewById(R.id.reset_pin_img);
        pincodeImage.setVisibility(View.INVISIBLE);

        loginFingerprintInfo.setText(MainActivity.mThisActivity.getString(R.string.biometrics_disable));

        fpPasswordDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.biometrics_authentication).setView(dialoglayout).setPositiveButton(R.string.ok, (dialog, id) -> {
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();

            swfpdismiss = true;
            account_fp_switch.setChecked(BiometricUtils.isBiometricEnabled());
            swfpdismiss = false;
        }).create();

        // Restores the switch to the stored state, still enabled, while the dialogs are pending.
        account_fp_switch.setChecked(BiometricUtils.isBiometricEnabled());

        fpPasswordDialog.show();

        if (BiometricUtils.isBiometricEnabled()) {
            oldPasswordInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            oldPasswordInputLayout.setEndIconDrawable(R.drawable.ic_login_fingerprint_black);
            oldPasswordInputLayout.setEndIconContentDescription(R.string.biometrics_authentication);
            oldPasswordInputLayout.setEndIconVisible(true);
            // Opens the biometric prompt again, then shows the switch as off under the guard. The
            // prompt callbacks call readChanges, which sets the switch back to the stored value if
            // authentication does not succeed.
            oldPasswordInputLayout.setEndIconOnClickListener(v -> {
                account_switch_fp(false);

                swfpdismiss = true;
                account_fp_switch.setChecked(false);
                swfpdismiss = false;
            });
        }

        fpPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            oldPasswordInputLayout.setError(null);

            if (TextUtils.isEmpty(oldPasswordView.getText())) {
                oldPasswordInputLayout.setError(getString(R.string.wrong_password));
                return;
            }

            // Password success sets "Fingerprint" to "false" and turns the switch off. Failure
            // shows the wrong-password error and clears the field.
            AsyncValidatePassword.AsyncValidatePasswordListener asyncValidatePasswordListener = new AsyncValidatePassword.AsyncValidatePasswordListener() {
                @Override
                public void onSuccess(Result result) {
                    GladSettings settings = new GladSettings();

                    fpPasswordDialog.dismiss();

                    settings.SetSettings("Fingerprint", "false");

                    String msg = MainActivity.mThisActivity.getString(R.string.biometrics_disabled);
                    Toast.makeText(MainActivity.mThisActivity.getBaseContext(), msg, Toast.LENGTH_LONG).show();

                    swfpdismiss = true;
                    account_fp_switch.setChecked(false);
                    swfpdismiss = false;

                    settings.Close();
                }

                @Override
                public void onFail(Result result) {
                    oldPasswordInputLayout.setError(getString(R.string.wrong_password));
                    oldPasswordView.getText().clear();
                }
            };
            checkPassword(userGuid, oldPasswordView.getText().toString(), asyncValidatePasswordListener);
        });

        account_switch_fp(false);
    }

    /**
     * Opens the name editor filled with the current first and last names, and forces the email row
     * back to view mode so only one editor is open.
     */
    private void editUserclick() {
        viewuser.setVisibility(View.GONE); //this is the layout
        account_user_first.setText(userFirstName);
        account_user_last.setText(userLastName);
        edituser.setVisibility(View.VISIBLE);
        viewemail.setVisibility(View.VISIBLE);
        editemailconfirm.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the email editor filled with the current email, and closes the name editor for the
     * same reason.
     */
    private void editEmailclick() {
        viewemail.setVisibility(View.GONE); //this is the layout
        account_email_edit.setText(userEmail);
        editemailconfirm.setVisibility(View.VISIBLE);
        viewuser.setVisibility(View.VISIBLE);
        edituser.setVisibility(View.GONE);
    }

    /**
     * Both name fields must be non-empty. The values are trimmed and sent to the server, and
     * FillAccountInfo then closes the editor. If either is empty, a toast appears and focus moves
     * to the first empty field.
     */
    private void submitNameclick() {
        submitFirstName = account_user_first.getText().toString();
        submitLastName = account_user_last.getText().toString();
        if (!TextUtils.isEmpty(submitFirstName) & !TextUtils.isEmpty(submitLastName)) {
            submitFirstName = submitFirstName.trim();
            submitLastName = submitLastName.trim();
            EditName(submitFirstName, submitLastName);
            // Puts the password-reset button back, except for AD users, who never see it.
            if (isADUser) {
                resetPasswordBtn.setVisibility(View.INVISIBLE);
            } else {
                resetPasswordBtn.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.missing_username), Toast.LENGTH_LONG).show();
            if (TextUtils.isEmpty(submitFirstName)) {
                account_user_first.requestFocus();
            } else {
                account_user_last.requestFocus();
            }
        }
    }

    /**
     * Three cases. If both fields are filled, the trimmed values must match before the change is
     * sent. If only the first is filled, the check-email toast appears and focus moves to the
     * repeat field. If the first is empty, the missing-email toast appears, whatever the repeat
     * field holds.
     */
    private void submitEmailclick() {
        submitEmail = account_email_edit.getText().toString();
        submitEmailRepeat = account_email_edit_repeat.getText().toString();
        if (!TextUtils.isEmpty(submitEmail) & !TextUtils.isEmpty(submitEmailRepeat)) {
            submitEmail = submitEmail.trim();
            submitEmailRepeat = submitEmailRepeat.trim();
            if (submitEmail.equals(submitEmailRepeat)) {
                EditEmail(submitEmail);
            } else {
                Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.share_failed_check_email), Toast.LENGTH_LONG).show();
                account_email_edit_repeat.requestFocus();
            }
        } else if (!TextUtils.isEmpty(submitEmail) & TextUtils.isEmpty(submitEmailRepeat)) {
            Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.share_failed_check_email), Toast.LENGTH_LONG).show();
            account_email_edit_repeat.requestFocus();
        } else {
            Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.share_email_missing), Toast.LENGTH_LONG).show();
            account_email_edit.requestFocus();
        }
    }

    /**
     * Closes the name editor without saving; the fields are refilled from userFirstName and
     * userLastName next time it opens.
     */
    private void cancelNameclick() {
        edituser.setVisibility(View.GONE);
        viewuser.setVisibility(View.VISIBLE);
        if (isADUser) {
            resetPasswordBtn.setVisibility(View.INVISIBLE);
        } else {
            resetPasswordBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the email editor without saving; the typed text is replaced by userEmail when it next
     * opens.
     */
    private void cancelEmailclick() {
        editemailconfirm.setVisibility(View.INVISIBLE);
        viewemail.setVisibility(View.VISIBLE);
        resetPasswordBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Runs a biometric prompt that enables biometric login when FP is true and disables it when FP
     * is false. If biometrics is unavailable, the reason is shown for 7 seconds and the switch
     * reverts to the stored state. Otherwise a key is generated and the prompt is shown with a
     * CryptoObject built on BiometricUtils.cipher.
     */
    private void account_switch_fp(final boolean FP) {
        String result = BiometricUtils.isBiometricPossible(MainActivity.mThisActivity);

        // A non-empty string from isBiometricPossible is the reason biometrics can't be used; an
        // empty one means the prompt can go ahead.
        if (!TextUtils.isEmpty(result)) {
            account_fp_warning.setText(result);
            account_fp_warning.setVisibility(View.VISIBLE);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    TextView warning = account_fp_warning;
                    if (warning != null) {
                        // Timer runs off the UI thread; views must be touched on it
                        warning.post(() -> {
                            warning.setText("");
                            warning.setVisibility(View.INVISIBLE);
                        });
                    }
                }
            }, 7000);

            // Reverts the switch under the guard so the failed attempt does not fire the listener
            // and start another prompt.
            swfpdismiss = true;
            account_fp_switch.setChecked(BiometricUtils.isBiometricEnabled());
            swfpdismiss = false;

        } else {
            account_fp_warning.setVisibility(View.INVISIBLE);

            // The key is generated before the CryptoObject is built from BiometricUtils.cipher
            // below.
            BiometricUtils.generateKey();

            // The main-thread executor delivers every authentication callback on the UI thread, so
            // the callbacks can update views and show toasts directly.
            Executor executor = ContextCompat.getMainExecutor(MainActivity.mThisActivity);

            final BiometricPrompt biometricPrompt = new BiometricPrompt(Settings.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    readChanges();
                    // Every error resyncs the switches. A toast follows for any error code other
                    // than 15, using the library's message, or a generic failure text when that
                    // message is empty.
                    if (errorCode != 15) {
                        String msg = errString != null && !TextUtils.isEmpty(errString) ? errString.toString() : MainActivity.mThisActivity.getString(R.string.failed_complete_operation);
                        Toast.makeText(MainActivity.mThisActivity.getBaseContext(), msg, Toast.LENGTH_LONG).show();
                    }
                    Log.d("GladProvider", "Settings, account_switch_fp: " + errString);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull final BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Log.d("GladProvider", "Settings, account_switch_fp: Biometric recognized successfully");

                    if (fpPasswordDialog != null) fpPasswordDialog.dismiss();

                    GladSettings sObj = new GladSettings();
                    String msg;

                    // Enabling biometrics also turns the PIN off and deletes PinCode, keeping the
                    // two login methods exclusive. Disabling only clears "Fingerprint".
                    if (FP) {
                        sObj.SetSettings("Fingerprint", "true");
                        if (BiometricUtils.isPinEnabled()) {
                            sObj.SetSettings("Pin", "false");
                            sObj.DelSettings("PinCode");
                        }

                        msg = MainActivity.mThisActivity.getString(R.string.biometrics_enabled);
                    } else {
                        sObj.SetSettings("Fingerprint", "false");
                        msg = MainActivity.mThisActivity.getString(R.string.biometrics_disabled);
                    }
                    sObj.Close();
                    Toast.makeText(MainActivity.mThisActivity.getBaseContext(), msg, Toast.LENGTH_LONG).show();

                    account_pin_reset.setVisibility(View.INVISIBLE);
                    readChanges();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // Called for each rejected attempt while the prompt stays open; resyncing here
                    // keeps the switch at the stored state during retries.
                    readChanges();
                    Log.d("GladProvider", "Settings, SetBiometricLogin: Fingerprint no match");
                }
            });
            // The cancel button reads "use password" when biometrics is already enabled, since the
            // disable flow offers the password dialog underneath.
            final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(MainActivity.mThisActivity.getString(R.string.biometrics_authentication))
                    .setNegativeButtonText(BiometricUtils.isBiometricEnabled() ? MainActivity.mThisActivity.getString(R.string.use_password) : MainActivity.mThisActivity.getString(R.string.cancel))
                    .build();

            BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(BiometricUtils.cipher);

            biometricPrompt.authenticate(promptInfo, cryptoObject);
        }
    }

    /**
     * Checks a password on the server off the UI thread. It expects the user id in params[0] and
     * the password in params[1], then calls onSuccess or onFail depending on isSuccess of the
     * result.
     */
    public static class AsyncValidatePassword extends AdvancedAsyncTask<String, Void, Result> {

        private AsyncValidatePasswordListener listener;

        public interface AsyncValidatePasswordListener {
            void onSuccess(Result result);

            void onFail(Result result);
        }

        AsyncValidatePassword(AsyncValidatePasswordListener listener) {
            this.listener = listener;
        }

        @Override
        protected Result doInBackground(String... params) {
            WcfClientLibStorage client = AsyncDir.getClient();
            return client.ValidateUserPassword(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result.isSuccess()) {
                listener.onSuccess(result);
            } else {
                listener.onFail(result);
            }

        }

        @Override
        protected void onBackgroundError(Exception e) {

        }
    }

    /**
     * Sends a new password for a user id, passed as params[0] and params[1], through
     * PatchUserPassword; the listener gets the result, split by isSuccess.
     */
    public static class AsyncResetPassword extends AdvancedAsyncTask<String, Void, Result> {

        private AsyncResetPasswordListener listener;

        public interface AsyncResetPasswordListener {
            void onSuccess(Result result);

            void onFail(Result result);
        }

        AsyncResetPassword(AsyncResetPasswordListener listener) {
            this.listener = listener;
        }

        @Override
        protected Result doInBackground(String... params) {
            WcfClientLibStorage client = AsyncDir.getClient();
            return client.PatchUserPassword(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result.isSuccess()) {
                listener.onSuccess(result);
            } else {
                listener.onFail(result);
            }

        }

        @Override
        protected void onBackgroundError(Exception e) {

        }
    }

    private void resetPassword(String id, String newPassword, AsyncResetPassword.AsyncResetPasswordListener listener) {
        new AsyncResetPassword(listener).execute(id, newPassword);
    }

    /**
     * Second stage of the password change, reusing the same dialog: it shows the two new-password
     * fields and replaces the OK handler. The checks run in order: both fields filled, fields
     * equal, different from the already-validated old password. Only then is the reset sent.
     */
    private void setNewPasswordView(final AlertDialog dialog, final View dialoglayout, final String oldPassword) {
        TextInputLayout passwordInputLayout1 = dialoglayout.findViewById(R.id.new_password_input_layout_1);
        TextInputLayout passwordInputLayout2 = dialoglayout.findViewById(R.id.new_password_input_layout_2);
        TextInputEditText passwordView1 = dialoglayout.findViewById(R.id.new_password_1);
        TextInputEditText passwordView2 = dialoglayout.findViewById(R.id.new_password_2);
        ProgressBar progressBar = dialoglayout.findViewById(R.id.progressBar);

        passwordInputLayout1.setVisibility(View.VISIBLE);
        passwordInputLayout2.setVisibility(View.VISIBLE);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            passwordInputLayout1.setErrorEnabled(false);
            passwordInputLayout2.setErrorEnabled(false);

            if (TextUtils.isEmpty(passwordView1.getText())) {
                passwordInputLayout1.setError(getString(R.string.enter_new_password));
                passwordInputLayout1.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(passwordView2.getText())) {
                passwordInputLayout2.setError(getString(R.string.enter_new_password));
                passwordInputLayout2.requestFocus();
                return;
            }

            if (!passwordView1.getText().toString().equals(passwordView2.getText().toString())) {
                passwordInputLayout2.setError(getString(R.string.passwords_dont_match));
                return;
            }

            // Reusing the old password clears both fields and returns focus to the first one
            // without contacting the server.
            if (passwordView1.getText().toString().equals(oldPassword)) {
                passwordInputLayout1.setError(getString(R.string.new_password_same_as_old));
                passwordView1.getText().clear();
                passwordView2.getText().clear();
                passwordInputLayout1.requestFocus();
                return;
            }

            AsyncResetPassword.AsyncResetPasswordListener asyncResetPasswordListener = new AsyncResetPassword.AsyncResetPasswordListener() {
                @Override
                public void onSuccess(Result result) {
                    Toast.makeText(getContext(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }

                @Override
                public void onFail(Result result) {
                    // The server reason "Access Denied" is replaced with a localized message that
                    // the server version doesn't support this. An empty reason falls back to an
                    // unknown-error message.
                    if (!result.isSuccess() && result.getReason().equals("Access Denied"))
                        result.setReason(getString(R.string.server_version_doesnt_support));

                    progressBar.setVisibility(View.GONE);

                    if (TextUtils.isEmpty(result.getReason())) {
                        passwordInputLayout1.setError(getString(R.string.unknown_error));
                    } else {
                        passwordInputLayout1.setError(result.getReason());
                    }

                    passwordView1.getText().clear();
                    passwordView2.getText().clear();
                    passwordInputLayout1.requestFocus();
                }
            };
            // The progress bar is hidden only on failure; on success the whole dialog is
            // dismissed.
            progressBar.setVisibility(View.VISIBLE);
            resetPassword(userGuid, passwordView1.getText().toString(), asyncResetPasswordListener);
        });
    }

    /**
     * First stage of the password change. The old password is checked on the server, and on
     * success the old-password field is hidden and setNewPasswordView takes over the same dialog,
     * receiving the old password so it can reject reusing it.
     */
    private void setCheckOldPassword() {
        View dialoglayout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_new_password, null);
        TextInputLayout oldPasswordInputLayout = dialoglayout.findViewById(R.id.old_password_input_layout);
        TextInputEditText oldPasswordView = dialoglayout.findViewById(R.id.old_password);
        ProgressBar progressBar = dialoglayout.findViewById(R.id.progressBar);

        final AlertDialog dialog = new AlertDialog
                .Builder(getContext())
                .setTitle(R.string.reset_password)
                .setView(dialoglayout)
                .setPositiveButton(R.string.ok, (dialog1, id) -> {
                })
                .setNegativeButton(R.string.cancel, (dialog1, id) -> dialog1.cancel())
                .create();

        dialog.show();

        // Installed after show() so a press runs validation instead of the default handler that
        // would close the dialog; only cancel or a successful reset closes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            oldPasswordInputLayout.setError(null);
            if (TextUtils.isEmpty(oldPasswordView.getText())) {
                oldPasswordInputLayout.setError(getString(R.string.enter_old_password));
                return;
            }

            AsyncValidatePassword.AsyncValidatePasswordListener asyncValidatePasswordListener = new AsyncValidatePassword.AsyncValidatePasswordListener() {
                @Override
                public void onSuccess(Result result) {
                    progressBar.setVisibility(View.GONE);
                    oldPasswordInputLayout.setVisibility(View.GONE);
                    // The old password is read from the field at this point; it has not been
                    // cleared on the success path.
                    setNewPasswordView(dialog, dialoglayout, oldPasswordView.getText().toString());
                }

                @Override
                public void onFail(Result result) {
                    if (!result.isSuccess() && result.getReason().equals("Access Denied"))
                        result.setReason(getString(R.string.server_version_doesnt_support));

                    progressBar.setVisibility(View.GONE);

                    if (TextUtils.isEmpty(result.getReason())) {
                        oldPasswordInputLayout.setError(getString(R.string.unknown_error));
                    } else {
                        oldPasswordInputLayout.setError(result.getReason());
                    }
                    oldPasswordView.getText().clear();
                }
            };
            progressBar.setVisibility(View.VISIBLE);
            checkPassword(userGuid, oldPasswordView.getText().toString(), asyncValidatePasswordListener);
        });
    }

    /**
     * Starts a background password check with the user's id and the typed password; the listener
     * receives the result on completion.
     */
    private void checkPassword(String id, String oldPassword, AsyncValidatePassword.AsyncValidatePasswordListener listener) {
        new AsyncValidatePassword(listener).execute(id, oldPassword);
    }

    /**
     * Sets both switches to the stored flags with both guards raised, so neither listener opens a
     * dialog, then lowers the guards for user input.
     */
    public void readChanges() {
        swfpdismiss = true;
        swpindismiss = true;
        account_fp_switch.setChecked(BiometricUtils.isBiometricEnabled());
        account_switch_pin_code.setChecked(BiometricUtils.isPinEnabled());
        swfpdismiss = false;
        swpindismiss = false;
    }

    /**
     * Fetches the user from the server, by GUID when one is stored and otherwise by email, and
     * returns null on any failure. Completion ignores the returned result and re-renders from
     * GladSettings through FillAccountInfo, logging any exception.
     */
    public class AccountInfoLoadAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            WcfClientLibStorage client = AsyncDir.getClient();
            // Without a client the task returns null at once, and completion still re-renders the
            // stored values.
            if (client == null) return null;
            String userGuid = params[0];
            if (!TextUtils.isEmpty(userGuid)) result = client.GetUserbyID(params[0]);
            else result = client.GetUserbyEmail(params[1]);
            if (result == null || result.isSuccess() == false) {
                return null;
            }
            return result;
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }

        @Override
        protected void onPostExecute(Result result) {
            try {
                FillAccountInfo();
            } catch (Exception e) {
                Log.e("GladProvider", "AccountInformation, onPostExecute Load: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the name change with the GUID, first name and last name. On completion the screen is
     * refreshed first, and a server rejection's reason is then shown as a toast. A null result,
     * returned when there is no client, shows nothing.
     */
    public class AccountInfoEditNameAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected Result doInBackground(String... params) {
            Result result;
            WcfClientLibStorage client = AsyncDir.getClient();
            if (client == null) return null;
            result = client.ChangeUserName(params[0], params[1], params[2]);
            if (result == null) {
                return null;
            }
            return result;
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }

        @Override
        protected void onPostExecute(Result result) {
            try {
                FillAccountInfo();
                if (result != null && !result.isSuccess()) {
                    Toast.makeText(MainActivity.mThisActivity.getBaseContext(), result.getReason(), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("GladProvider", "AccountInformation, onPostExecute EditName: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the email change with the GUID and the new address. A rejection's reason is toasted
     * before FillAccountInfo re-renders the screen from the stored settings.
     */
    public class AccountInfoEditEmailAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected Result doInBackground(String... params) {
            Result result;
            WcfClientLibStorage client = AsyncDir.getClient();
            if (client == null) return null;

            result = client.jsonChangeEmail(params[0], params[1]);
            if (result == null) {
                return null;
            }
            return result;
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }

        @Override
        protected void onPostExecute(Result result) {
            try {
                if (result != null && !result.isSuccess()) {
                    Toast.makeText(MainActivity.mThisActivity.getBaseContext(), result.getReason(), Toast.LENGTH_LONG).show();
                }
                FillAccountInfo();
            } catch (Exception e) {
                Log.e("GladProvider", "AccountInformation, onPostExecute EditEmail: " + e.getMessage());
            }
        }
    }
}
