/*
 * Loads tenant branding for a custom URL and an email through the client while the login progress
 * is shown. In the background it stores the brand name, tenant theme and SSO link in settings and
 * notes whether the tenant theme changed. Afterwards it hides the progress. On success it may
 * offer to restart the activity when the new tenant theme should apply, and then calls
 * SetContinueView. On failure it re-enables the pre-login step and shows the reason.
 */
package com.dalrenex.triofox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class BrandingSettingsAsyncTask extends AdvancedAsyncTask<String, Integer, BrandingSettingsResult> {
    WcfClientLibStorage mclient;
    private String mCustomURL = null;
    private String mEmail = null;
    private boolean savedTheme;
    private Context context;

    public BrandingSettingsAsyncTask(WcfClientLibStorage client, Context context) {
        mclient = client;
        this.context = context;
    }

    @Override
    protected void onBackgroundError(Exception e) {
    }

    @Override
    protected void onPreExecute() {
        MainActivity.mThisActivity.showLoginProgress();
    }

    /**
     * params[0] is the custom URL and params[1] the email. Both are read before the try, so both
     * must be supplied.
     */
    @Override
    protected BrandingSettingsResult doInBackground(String... params) {
        BrandingSettingsResult result = new BrandingSettingsResult();

        String customUrl = params[0];
        String email = params[1];

        mCustomURL = customUrl;
        mEmail = email;

        try {
            // If this call throws, the exception is logged and the empty BrandingSettingsResult
            // created above is returned.
            result = mclient.GetBrandingSettings(customUrl, email, context);

            if (result.isSuccess()) {
                // savedTheme becomes true only when saveBrandingToDB stored a tenant theme that
                // differs from the saved one.
                if (saveBrandingToDB(result))
                    savedTheme = true;

            } else {
                Log.d("BrandingSettings", "is fail");
            }

        } catch (Exception e) {
            try {
                Log.e("GladProvider", "BrandingSettingsAsyncTask, doInBackground 1: " + e.getMessage());
            } catch (Exception ex) {
                Log.e("GladProvider", "BrandingSettingsAsyncTask, doInBackground: " + ex.getMessage());
                result = new BrandingSettingsResult();
                result.setSuccess(false);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(BrandingSettingsResult result) {
        try {
            MainActivity.mThisActivity.hideLoginProgress();
            if (result.isSuccess()) {
                GladSettings settings = new GladSettings();
                if (savedTheme) {
                    String userTheme = settings.GetSetting(GladSettings.USER_THEME);
                    String tenantTheme = settings.GetSetting(GladSettings.TENANT_THEME);

                    // The prompt appears only when no user theme is set and a tenant theme exists.
                    // That tenant theme must either not be CUSTOM, or be CUSTOM with a colour
                    // value that differs from ORANGE.
                    if (TextUtils.isEmpty(userTheme) && !TextUtils.isEmpty(tenantTheme)) {
                        if (!ThemeColor.getThemeColor(tenantTheme).equals(ThemeColor.CUSTOM) || (ThemeColor.getThemeColor(tenantTheme).equals(ThemeColor.CUSTOM) && !ThemeColor.isColorValueSame(context, ThemeColor.CUSTOM, ThemeColor.ORANGE))) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.mThisActivity);
                            alert.setIcon(R.drawable.ic_branding);
                            alert.setTitle(context.getString(R.string.apply_theme_dialog_title));
                            alert.setMessage(context.getString(R.string.apply_theme_message));
                            // Yes finishes the activity and starts it again with the same intent.
                            // Later just closes the dialog.
                            alert.setPositiveButton(context.getString(R.string.yes), (dialog, whichButton) -> {
                                Intent intent = MainActivity.mThisActivity.getIntent();
                                MainActivity.mThisActivity.finish();
                                MainActivity.mThisActivity.startActivity(intent);
                            });
                            alert.setNegativeButton(MainActivity.mThisActivity.getString(R.string.later), null);
                            alert.show();
                        }
                    }
                }

                settings.Close();

                // Runs on every success straight after show(), without waiting for the answer to
                // the theme dialog.
                MainActivity.mThisActivity.SetContinueView();


            } else {
                MainActivity.mThisActivity.enablePreLoginAgain();
                // result.getReason() is shown as a long toast. Any exception in this method is
                // caught and dropped.
                Toast toastMessage = Toast.makeText(MainActivity.mThisActivity.getBaseContext(), result.getReason().toString(), Toast.LENGTH_LONG);
                toastMessage.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes only the fields the result returned as non-null. Returns true only when a new tenant
     * theme was stored.
     */
    private boolean saveBrandingToDB(BrandingSettingsResult result) {

        GladSettings settings = new GladSettings();

        if (null != result.getBrandName()) {
            settings.SetSettings("ProductName", result.getBrandName());
        }

        boolean themeFlag = false;
        if (null != result.getTheme()) {
            // check if the theme is changed, then set restart flag to be true.
            String theme = result.getTheme();
            // The comparison ignores case, so a stored "Blue" and a new "blue" count as unchanged
            // and nothing is written. With no stored theme, equalsIgnoreCase(null) is false, so
            // the theme is saved and the flag is set.
            if (!theme.equalsIgnoreCase(settings.GetSetting(GladSettings.TENANT_THEME))) {
                settings.SetSettings(GladSettings.TENANT_THEME, result.getTheme());
                themeFlag = true;
            }
        }

        if (null != result.getSsoLink()) {
            settings.SetSettings(GladSettings.SSO_LINK, result.getSsoLink());
        }

        settings.Close();

        return themeFlag;
    }
}
