/*
 * Runs the second step of a login, taking params in the order code, access point, Context1, user
 * name, password and a first-login flag. doInBackground builds a fresh storage client, points it
 * at the access point when one is given, calls JsonSecondLogin and, on success, saves the branding
 * product name to settings. onPostExecute hides the login progress, reports a failure or finishes
 * the login, keeps the new client in the application on success, hides the keyboard and clears
 * autoLogin. The flag "true" selects the full post-login flow; otherwise a success refreshes the
 * current page and shows a toast.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class SecondLoginAsyncTask extends AdvancedAsyncTask<String, Integer, LoginResult> {
    WcfClientLibStorage client;
    String code = null;
    String Context1 = null;
    String accessp = null;
    String firstlogin;
    String username = null;
    String password = null;

    @Override
    protected void onBackgroundError(Exception e) {
    }

    @Override
    protected void onPreExecute() {
        MainActivity.mThisActivity.showLoginProgress();
    }

    @Override
    protected LoginResult doInBackground(String... params) {
        // Starts as a failure so an exception before JsonSecondLogin returns still yields a failed
        // result, with the exception's message set as reason in the catch below.
        LoginResult result = new LoginResult();
        result.setSuccess(false);
        try {
            // A new client per run; onPostExecute stores it in the application only when the login
            // succeeded.
            client = new WcfClientLibStorage(MainActivity.mThisActivity);
            code = params[0];
            accessp = params[1];
            Context1 = params[2];
            username = params[3];
            password = params[4];
            firstlogin = params[5];

            // A null or empty access point leaves the client's endpoint unchanged.
            if (accessp != null && accessp.length() > 0)
                client.updateUserEndPoint(accessp);

            result = client.JsonSecondLogin(username, code, Context1, password);
        } catch (Exception e) {
            Log.e("GladProvider", "SecondLoginAsyncTask, doInBackground 2: " + e.getMessage());
            result.setSuccess(false);
            result.setReason(e.getLocalizedMessage());
            Log.d("SecondLoginAsyncTask", e.getMessage());
        }
        if (null != result && result.isSuccess()) {
            GladSettings settings = new GladSettings();
            // A name of "null" in any case counts as absent and nothing is saved; an empty name or
            // the placeholder text is replaced by the app's own productname string before saving.
            if (null != result.BrandingProductName && !result.BrandingProductName.equalsIgnoreCase("null")) {
                if (result.BrandingProductName.length() == 0 ||
                        result.BrandingProductName.equals("CloudName_Place_Holder"))
                    result.BrandingProductName =
                            MainActivity.mThisActivity.getString(R.string.productname);

                settings.SetSettings("ProductName",
                        result.BrandingProductName);
            }
            settings.Close();
        }
        return result;
    }

    //show the login error message for the given result
    void showAlert(Result result) {
        // A null result is shown as the login_failed_null message.
        if (null == result) {
            result = new Result();
            result.setReason(MainActivity.mThisActivity.getString(R.string.login_failed_null));
        }

        if (result.getReason() != null) {
            if (MainActivity.mThisActivity != null) {
                String msg = result.getReason();
                // NOT_FOUND and AUTH_FAILED, in any case, become the user/password message; any
                // other reason is shown as given.
                if (result.getReason().equalsIgnoreCase("NOT_FOUND") ||
                        result.getReason().equalsIgnoreCase("AUTH_FAILED"))
                    msg = MainActivity.mThisActivity.getResources().getString(R.string.login_failed_user_pass);
                MainActivity.mThisActivity.msbox("", msg);
            } else
                Toast.makeText(MainActivity.mThisActivity.getBaseContext(), result.getReason(), Toast.LENGTH_LONG).show();
        }
    }

    protected void onPostExecute(LoginResult result) {
        try {
            MainActivity.mThisActivity.hideLoginProgress();
            MainActivity.mThisActivity.enableLoginAgain();
        } catch (Exception e) {
            Log.e("GladProvider", "SecondLoginAsyncTas, onPostExecute 1: " + e.getMessage());
        }

        if (!result.isSuccess()) {
            //null reference error
            if (result.getReason().equals("Object reference not set to an instance of an object.")) {
                // This reason gets a generic toast instead of the alert; when firstlogin is
                // "false" the user is also sent back to login, and the early return skips hiding
                // the keyboard and clearing autoLogin.
                Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                //back to login
                if (firstlogin.equals("false"))
                    MainActivity.mThisActivity.ExitIntentLogout();
                return;
            }

            showAlert(result);
        } else {
            try {
                if (MainActivity.mThisActivity.getApplicationContext() != null)
                    ((MainApplication) MainActivity.mThisActivity.getApplicationContext()).setClient(client);
            } catch (Exception e) {
                Log.e("GladProvider", "SecondLoginAsyncTask, onPostExecute 2: " + e.getMessage());
            }
            try {
                // Set before either branch, so it is true even if the calls below throw.
                MainActivity.mThisActivity.mDone = true;
                if (firstlogin.equals("true"))
                    MainActivity.mThisActivity.OnLoginSuccess();
                else {
                    MainActivity.mThisActivity.refreshCurrentFragment();
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.auto_login_success), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("GladProvider", "SecondLoginAsyncTask, onPostExecute 3: " + e.getMessage());
            }
        }
        try {
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and logged.
            InputMethodManager imm = (InputMethodManager) MainActivity.mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(MainActivity.mThisActivity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Log.e("GladProvider", "SecondLoginAsyncTask, onPostExecute 4: " + e.getMessage());
        }

        MainActivity.mThisActivity.autoLogin = false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }
}
