/*
 * Runs a single sign-on web login off the UI thread and routes the outcome to the main activity.
 * The background step logs in with the stored SSO id and, on success, saves the product name. The
 * completion step then keeps the progress UI for a pending result, switches to two-factor entry,
 * shows the failure reason, or registers the client and reports success.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class ClientWebLoginAsyncTask extends
		AdvancedAsyncTask<String, Integer, LoginResult> {
	String mLocalId;
	WcfClientLibStorage mclient;

	public ClientWebLoginAsyncTask(WcfClientLibStorage pclient) {
		mclient = pclient;
	}

	@Override
	protected void onPreExecute() {
		MainActivity.mThisActivity.showLoginProgress();
	}

	@Override
	protected LoginResult doInBackground(String... localFilePaths) {
		LoginResult result = new LoginResult();
		mLocalId = MainActivity.ssoguid;
		try {
			// If this call throws, only a log line is written and result keeps the LoginResult
			// built above.
			result = mclient.ClientWebLogin(mLocalId);
		} catch (Exception e) {
			try {
				Log.e("GladProvider", "ClientWebLoginAsyncTask, doInBackground: "
						+ e.getMessage());
			} catch (Exception e1) {
				Log.e("GladProvider", "ClientWebLoginAsyncTask, doInBackground: "
						+ e1.getMessage());
				result = new LoginResult();
				result.setSuccess(false);
			}
		}

		if (result != null && result.isSuccess()) {
			GladSettings st = new GladSettings();
			// A null name or the literal text "null" leaves the stored setting untouched; an empty
			// name or the placeholder is stored as the default product name instead.
			if (result.BrandingProductName != null
					&& !result.BrandingProductName.equalsIgnoreCase("null")) {
				if (result.BrandingProductName.length() == 0
						|| result.BrandingProductName
								.equals("CloudName_Place_Holder")) {
					// if no productName use default triofox
					result.BrandingProductName = MainActivity.mThisActivity
							.getString(R.string.productname);
				}
				st.SetSettings("ProductName", result.BrandingProductName);
			}
			st.Close();
		}
		return result;
	}

	/**
	 * A null result is replaced by one carrying the generic login-failed text; a result whose
	 * reason is null shows nothing.
	 */
	void showAlert(Result result) {
		if (result == null) {
			result = new Result();
			result.setReason(MainActivity.mThisActivity
					.getString(R.string.login_failed_null));
		}

		if (result.getReason() != null) {
			if (MainActivity.mThisActivity != null) {
				MainActivity.mThisActivity.msbox("", result.getReason());
			} else {
				Toast.makeText(MainActivity.mThisActivity.getBaseContext(),
						result.getReason(), Toast.LENGTH_LONG).show();
			}
			return;
		}
	}

	@Override
	protected void onPostExecute(LoginResult result) {
		try {
			// A pending result keeps the progress UI up and does nothing else, waiting for a later
			// completion; a null reason is treated as not pending.
			if ((!result.isSuccess())
					&& "PENDING_LOGIN_RESULT".equals(result.getReason())) {
				Log.d("GladProvider",
						"ClientWebLoginAsyncTask, onPostExecute 1: PENDING_LOGIN_RESULT");
			} else {
				MainActivity.mThisActivity.hideLoginProgress();
				MainActivity.mThisActivity.enableLoginAgain();
				// The two-factor branch returns early, so the keyboard is not hidden there; any
				// other failure shows the alert and then reaches the keyboard step.
				if (!result.isSuccess()) {
					String context = result.getContext();
					// The comparison ignores case, so "auth_code_needed" also opens the two-factor
					// UI.
					if ((context != null) && (!context.isEmpty())
							&& (context.compareToIgnoreCase("AUTH_CODE_NEEDED") == 0)) {
						MainActivity.mThisActivity.changemSecondContext(result
								.getContext1());
						MainActivity.mThisActivity.ShowTwoFactorUI("true");
						MainActivity.secondauthtoken = result.SecondAuthToken;
						return;
					} else {
						showAlert(result);
					}
				} else {
					try {
						// Setting the client and reporting success sit in separate try blocks, so
						// an exception in the first still lets OnLoginSuccess run.
						if (null != MainActivity.mThisActivity
								.getApplicationContext()) {
							((MainApplication) MainActivity.mThisActivity
									.getApplicationContext()).setClient(mclient);
						}
					} catch (Exception e) {
						Log.e("GladProvider", "ClientWebLoginAsyncTask, onPostExecute 2: "
								+ e.getMessage());
					}
					try {
						MainActivity.mThisActivity.mDone = true;
						MainActivity.mThisActivity.OnLoginSuccess();
					} catch (Exception e) {
						Log.e("GladProvider", "ClientWebLoginAsyncTask, onPostExecute 3: "
								+ e.getMessage());
					}
				}

				try {
					// hide soft keyboard
					InputMethodManager inputManager = (InputMethodManager) MainActivity.mThisActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						// getCurrentFocus can return null when no view has focus; the resulting
						// exception is caught and logged below.
						inputManager.hideSoftInputFromWindow(
								MainActivity.mThisActivity.getCurrentFocus()
										.getWindowToken(), 0);
					}
				} catch (Exception e) {
					Log.e("GladProvider", "ClientWebLoginAsyncTask, onPostExecute 4: "
							+ e.getMessage());
				}
			}
		} catch (Exception e) {
			// Any exception above, including one from a null result, ends here and is only logged,
			// leaving the progress UI as it was at that moment.
			Log.e("GladProvider", "ClientWebLoginAsyncTask, onPostExecute 5: "
					+ e.getMessage());
		}
	}

	@Override
	protected void onBackgroundError(Exception e) {

	}
}
