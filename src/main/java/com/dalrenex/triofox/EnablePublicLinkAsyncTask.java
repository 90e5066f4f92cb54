/*
 * Enables the public link for the item currently selected in MainActivity and copies the resulting
 * link to the clipboard. A loading dialog is shown before the background step, which asks the
 * storage client to turn the link on for mActualPath and mCurrentShareIsFolder. The background
 * step returns the link only when the result reports one. The final step closes the dialog and
 * either copies the link with a confirmation toast or shows a failure toast.
 */
package com.dalrenex.triofox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class EnablePublicLinkAsyncTask extends AdvancedAsyncTask<String, Integer, String> {
    DialogLoading dialogLoading;
    /**
     * Holds the last non-null reply from the client, kept even when it carries no public link.
     */
    PeerACLResult mRes = null;
    @Override
    protected void onPreExecute() {
        dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity).setMessage(MainActivity.mThisActivity.getString(R.string.loading)).create();
        dialogLoading.show();
    }
    @Override
    protected String doInBackground(String... arg0) {
        String publicUri = null;
        WcfClientLibStorage client = AsyncDir.getClient();
        if (client == null)
            return null;
        // The true argument asks the server to enable, not disable, the public link.
        PeerACLResult res = client.PeerEnableDisableSharePublicLink(MainActivity.mThisActivity.mActualPath, MainActivity.mThisActivity.mCurrentShareIsFolder, true);
        if (res == null)
            return null;
        mRes = res;
        if (res.mHasPublicUri == true) {
            publicUri = res.mPublicUri;
            return publicUri;
        }
        // A missing client, a null reply and a reply without a link all end as null, which the
        // final step reports with the same failure toast.
        return null;
    }
    
    @Override
    protected void onBackgroundError(Exception ee) {

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(String publicUri) {
        if (dialogLoading.isShowing())
            dialogLoading.dismiss();
        // Clipboard and toast errors are caught here and only logged.
        try {
            if (publicUri != null) {
                ClipboardManager clipboard = (ClipboardManager) MainActivity.mThisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("PublicLink", publicUri);
                clipboard.setPrimaryClip(clip);
                try {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.public_link_copied), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("GladProvider", "EnablePublicLinkAsyncTask, onPostExecute 1: " + e.getMessage());
                }
            } else {
                Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.public_link_toggle_fail), Toast.LENGTH_LONG).show();
                Log.d("GladProvider", "EnablePublicLinkAsyncTask, onPostExecute 2: Public Link may be denied");
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "EnablePublicLinkAsyncTask, onPostExecute 3: " + ex.getMessage());
        }
    }
}
;
