/*
 * Runs whole session flows in Robolectric against a StubServer made for each test: restoring a
 * saved session, PIN and fingerprint unlock, two-factor codes, single sign-on, automatic sign-in
 * after tokens expire, sign-out, and login fields preset by managed configuration, links and the
 * settings menu. Tests act through AppHarness to launch, type and wait, and read the screen
 * through the helpers at the end, which look at the latest AlertDialog and the file ListView. The
 * nested provider registers under the AndroidKeyStore name so that fingerprint unlock can create
 * and look up AES keys on the JVM.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer;

/** Start, two-factor code, single sign-on, PIN unlock, re-login, sign out, preset address. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * Set in startServer and stopped in stopServer, so each test talks to its own server instance.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // The server is built over the harness data directory, and the object that start returns
        // is the one the tests keep and later stop.
        server = AppHarness.server(AppHarness.dataDir()).start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startShowsLoginThenTheSavedSessionsFiles() {
        MainActivity first = AppHarness.launch();
        // With no saved session the first screen is the e-mail step: Continue is shown and the
        // password button is not.
        assertTrue(AppHarness.shown(first, R.id.Btn_Continue));
        assertFalse(AppHarness.shown(first, R.id.loginBtn));
        AppHarness.signIn(server);
        // A second launch after signIn finds the stored session, so the login screen is skipped
        // and the listing loads without any typing.
        MainActivity a = AppHarness.launch();
        assertFalse(AppHarness.shown(a, R.id.Btn_Continue));
        AppHarness.waitUntil("the saved session's files", () -> listed(a).contains("Documents"));
    }

    @Test
    public void pinUnlocksOnlyWithTheRightCode() {
        AppHarness.signIn(server);
        GladSettings gs = new GladSettings();
        // The PIN is stored in the same AesEncrypt form the app saves, and the settings are closed
        // before the activity starts.
        gs.SetSettings("PinCode", Common.AesEncrypt("1234"));
        gs.SetSettings("Pin", "true");
        gs.Close();
        MainActivity a = AppHarness.launch();
        AppHarness.waitUntil("the PIN dialog", () -> dialogView(R.id.login_pin_code_txt) != null);
        TextView pin = dialogView(R.id.login_pin_code_txt);
        // The code is checked as soon as the text is set, with no button press: a wrong four-digit
        // code shows the failure text and keeps the pager hidden.
        pin.setText("9999");
        assertEquals(a.getString(R.string.pin_failed_check), ((TextView) dialogView(R.id.login_pin_code_msg)).getText().toString());
        assertFalse(AppHarness.shown(a, R.id.pager));
        // Setting the right code shows the pager at once; the dialog closing is waited for
        // separately below.
        pin.setText("1234");
        assertTrue(AppHarness.shown(a, R.id.pager));
        AppHarness.waitUntil("the PIN dialog to close", () -> dialogView(R.id.login_pin_code_txt) == null);
    }

    @Test
    public void fingerprintUnlocksAfterTheBiometricPrompt() {
        AppHarness.signIn(server);
        GladSettings gs = new GladSettings();
        gs.SetSettings("Fingerprint", "true");
        gs.Close();
        // Registers the in-memory key provider; Security.addProvider returns -1 and changes
        // nothing if a provider of that name is already installed.
        Security.addProvider(new DeviceKeyStore());
        // Both the permission and the shadow BiometricManager's answer are set before launch, so
        // the app finds biometrics usable and shows the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        MainActivity a = AppHarness.launch();
        AppHarness.waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The file list stays hidden while the prompt is open and appears only after it reports
        // success.
        assertFalse(AppHarness.shown(a, R.id.pager));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHarness.waitUntil("the file list", () -> AppHarness.shown(a, R.id.pager));
        AppHarness.waitUntil("the notice to close", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void twoFactorCodeCompletesTheSignIn() {
        // The server will demand a second factor for this user and accept only this code.
        server.setSecondFactorCode(AppHarness.EMAIL, "246810");
        MainActivity a = AppHarness.launch();
        AppHarness.enterPassword(a, server.url(), AppHarness.EMAIL, AppHarness.PASSWORD);
        AppHarness.waitUntil("the code dialog", () -> dialogView(R.id.twocode) != null);
        dialogView(R.id.two_factor_send_code).performClick();
        // Pressing the send button asks the server to send a code, and success is seen only as the
        // code_sent toast.
        AppHarness.waitUntil("the code e-mail", () -> a.getString(R.string.code_sent).equals(AppHarness.lastToast()));
        ((TextView) dialogView(R.id.twocode)).setText("111111");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong code is refused with the same message as a wrong password, and sign-in does not
        // go through.
        AppHarness.waitUntil("the refusal", () -> message() != null && message().equals(a.getString(R.string.login_failed_user_pass)));
        assertFalse(AppHarness.shown(a, R.id.pager));

        // Pressing the login button again restarts the sign-in, which opens a fresh code dialog.
        a.findViewById(R.id.loginBtn).performClick();
        // The empty code field tells the new dialog apart from the first one, which would
        // otherwise still match as the latest.
        AppHarness.waitUntil("the second code dialog", () -> dialogView(R.id.twocode) != null && ((TextView) dialogView(R.id.twocode)).length() == 0);
        ((TextView) dialogView(R.id.twocode)).setText("246810");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the file list", () -> AppHarness.shown(a, R.id.pager));
        // Only a correct code leads to a stored session token.
        assertNotNull(AppHarness.setting("ltoken"));
    }

    @Test
    public void singleSignOnWaitsForTheWebPageAndHasNoPasswordForReLogin() throws Exception {
        // The link already has a query, so the app has to add its own parameter with &, as the
        // assertion below checks.
        server.setSsoLink(server.url() + "/portal/sso.aspx?t=1");
        MainActivity a = AppHarness.launch();
        AppHarness.enterEmail(a, server.url(), AppHarness.EMAIL);
        AppHarness.waitUntil("the sign-on button", () -> AppHarness.shown(a, R.id.linkSingleSignOn));
        a.findViewById(R.id.linkSingleSignOn).performClick();
        WebView web = a.findViewById(R.id.webView1);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.url() + "/portal/sso.aspx?t=1&lsid="));

        // The page-finished callback is called by hand, as the shadow WebView runs no client on
        // its own.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        // The app logs PENDING_LOGIN_RESULT under GladProvider while the server has not yet
        // finished the sign-on, and it shows no dialog and keeps the web page up.
        AppHarness.waitUntil("the pending answer", () -> ShadowLog.getLogsForTag("GladProvider").stream().anyMatch(l -> l.msg.contains("PENDING_LOGIN_RESULT")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppHarness.shown(a, R.id.webView1));

        // Robolectric's WebView loads nothing, so the test requests the page itself over HTTP and
        // expects 200 before reporting the page finished again.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, c.getResponseCode());
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        AppHarness.waitUntil("the file list", () -> listed(a).contains("Documents"));

        // After single sign-on no password is saved, so an expired token sends the user back to
        // the login screen with the token_expired toast.
        server.expireTokens();
        open(a, "Documents");
        AppHarness.waitUntil("the login screen", () -> AppHarness.shown(a, R.id.Btn_Continue));
        assertEquals(a.getString(R.string.token_expired), AppHarness.lastToast());
    }

    @Test
    public void expiredTokenSignsInAgainWithTheSavedPassword() {
        MainActivity a = AppHarness.launch();
        AppHarness.enterEmail(a, server.url(), AppHarness.EMAIL);
        AppHarness.waitUntil("the password step", () -> AppHarness.shown(a, R.id.loginBtn));
        ((CheckBox) a.findViewById(R.id.savePasswordCheckBox)).setChecked(true);
        // The save-password box was ticked just above, and the saved password is what lets the app
        // sign in again by itself after the tokens expire.
        AppHarness.type(a, R.id.loginPassword, AppHarness.PASSWORD);
        a.findViewById(R.id.loginBtn).performClick();
        AppHarness.waitUntil("the file list", () -> listed(a).contains("Documents"));
        // Kept so the wait below can tell a new token from the old one.
        String old = AppHarness.setting("ltoken");

        server.expireTokens();
        open(a, "Documents");
        // Opening a folder with an expired token makes the app sign in again, which stores a
        // different, non-null ltoken.
        AppHarness.waitUntil("the new session", () -> AppHarness.setting("ltoken") != null && !AppHarness.setting("ltoken").equals(old));
        AppHarness.waitUntil("the notice", () -> a.getString(R.string.auto_login_success).equals(AppHarness.lastToast()));
    }

    @Test
    public void signOutEndsTheSessionAndShowsLogin() {
        MainActivity a = AppHarness.signIn(server);
        String token = AppHarness.setting("ltoken");
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer row asks for confirmation, and the positive button signs out.
        a.findViewById(R.id.exitrow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the login screen", () -> AppHarness.shown(a, R.id.Btn_Continue));
        // Signing out removes the stored token but keeps the e-mail in the login field.
        assertNull(AppHarness.setting("ltoken"));
        assertEquals(AppHarness.EMAIL, ((TextView) a.findViewById(R.id.loginUser)).getText().toString());
        // The old token is tried against the server until the server rejects it with 401, which
        // shows that the server ended the session too.
        AppHarness.waitUntil("the server session ended", () -> status(token) == 401);
    }

    @Test
    public void managedConfigurationPresetsTheLoginFields() {
        Bundle b = new Bundle();
        // AccessPoint and UserEmail are the restriction keys the app reads; they must be set
        // before launch to show in the fields.
        b.putString("AccessPoint", server.url());
        b.putString("UserEmail", AppHarness.EMAIL);
        RestrictionsManager rm = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(rm).setApplicationRestrictions(b);
        MainActivity a = AppHarness.launch();
        assertEquals(server.url(), ((TextView) a.findViewById(R.id.loginAccessPoint)).getText().toString());
        assertEquals(AppHarness.EMAIL, ((TextView) a.findViewById(R.id.loginUser)).getText().toString());
        // With both fields preset, Continue goes straight to the password step.
        a.findViewById(R.id.Btn_Continue).performClick();
        AppHarness.waitUntil("the password step", () -> AppHarness.shown(a, R.id.loginBtn));
    }

    @Test
    public void linkPresetsTheLoginFields() {
        // The link's accesspoint and username parameters fill the login fields when no session
        // exists.
        ActivityController<MainActivity> c = AppHarness.launch(link("ben@example.com"));
        MainActivity a = c.get();
        assertEquals(server.url(), ((TextView) a.findViewById(R.id.loginAccessPoint)).getText().toString());
        assertEquals("ben@example.com", ((TextView) a.findViewById(R.id.loginUser)).getText().toString());
    }

    @Test
    public void linkForAnotherUserOffersToSignOut() {
        // Starts with no intent so that a link can be delivered later through newIntent to the
        // running activity.
        ActivityController<MainActivity> c = AppHarness.launch(null);
        MainActivity a = c.get();
        AppHarness.enterPassword(a, server.url(), AppHarness.EMAIL, AppHarness.PASSWORD);
        AppHarness.waitUntil("the file list", () -> AppHarness.shown(a, R.id.pager));
        // A link for a different user while signed in brings up the different_username dialog
        // instead of changing the fields.
        c.newIntent(link("ben@example.com"));
        assertEquals(a.getString(R.string.different_username), message());
        // Confirming signs out and fills the login field with the link's user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the login screen", () -> AppHarness.shown(a, R.id.Btn_Continue));
        assertEquals("ben@example.com", ((TextView) a.findViewById(R.id.loginUser)).getText().toString());
    }

    @Test
    public void settingsMenuSetsTheServerAddress() {
        MainActivity a = AppHarness.signIn(server);
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((ToggleButton) d.findViewById(R.id.toggleButtonCustom)).setChecked(true);
        ((TextView) d.findViewById(R.id.editTextAccessPoint)).setText("http://files.example");
        // Saving the custom address and then idling the main looper lets the posted work finish
        // before sign-out.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Signing out from the menu needs no confirm click here, unlike the drawer row, and the
        // login screen then shows the custom address.
        shadowOf(a).clickMenuItem(R.id.menu_signout);
        AppHarness.waitUntil("the login screen", () -> AppHarness.shown(a, R.id.Btn_Continue));
        assertEquals("http://files.example", ((TextView) a.findViewById(R.id.loginAccessPoint)).getText().toString());
    }

    /** Stand-in for the device's AndroidKeyStore, which the JVM host lacks: AES keys kept in memory. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Static and shared by every Gen and Store instance, so a key made by Gen is what Store
         * later returns; nothing here clears it.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            // The name must be AndroidKeyStore because that is the provider name the app asks for.
            super("AndroidKeyStore", 1.0, "stand-in");
            // JCA finds these by type and algorithm, so KeyStore.getInstance("AndroidKeyStore")
            // gives Store, and KeyGenerator.getInstance("AES", "AndroidKeyStore") gives Gen.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Gen.class.getName());
        }

        /**
         * Generates a 16-byte AES key and records it under the alias taken from the
         * KeyGenParameterSpec.
         */
        public static final class Gen extends KeyGeneratorSpi {
            String alias;
            protected void engineInit(SecureRandom r) { }
            /**
             * Only this form of init records an alias; the other two ignore their arguments, so a
             * key generated after them is stored under a null alias.
             */
            protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { alias = ((KeyGenParameterSpec) p).getKeystoreAlias(); }
            protected void engineInit(int size, SecureRandom r) { }
            protected SecretKey engineGenerateKey() {
                SecretKey k = new SecretKeySpec(new byte[16], "AES");
                KEYS.put(alias, k);
                return k;
            }
        }

        /**
         * A KeyStore backed by the KEYS map that holds only secret keys: certificate calls give
         * null or false, and the byte[] entry form stores nothing.
         */
        public static final class Store extends KeyStoreSpi {
            public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            /**
             * Any alias, known or not, gets the current time as its creation date.
             */
            public Date engineGetCreationDate(String alias) { return new Date(); }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            public void engineSetCertificateEntry(String alias, Certificate cert) { }
            public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            public int engineSize() { return KEYS.size(); }
            public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            /**
             * Loading and storing do nothing, so load(null) succeeds and no key outlives the JVM.
             */
            public void engineStore(OutputStream stream, char[] password) { }
            public void engineLoad(InputStream stream, char[] password) { }
        }
    }

    /**
     * Builds a view intent whose accesspoint and username query parameters carry the test server's
     * address and the given user.
     */
    private Intent link(String user) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/open?accesspoint=" + server.url() + "&username=" + user));
    }

    /**
     * Fetches a thumbnail with the given token and returns the HTTP status; HttpURLConnection
     * returns 401 as a code rather than throwing, and other failures are rethrown unchecked.
     */
    private int status(String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/storage/thumb.dn?f=report.txt").openConnection();
            c.setRequestProperty("x-glad-token", token);
            return c.getResponseCode();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Text of the latest AlertDialog's message, or null when there is no dialog or it has no
     * message view, so it can be polled before any dialog exists.
     */
    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /**
     * Null when the latest dialog is missing or already dismissed, which lets waits check for a
     * dialog to open or close.
     */
    private static <T extends android.view.View> T dialogView(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : d.findViewById(id);
    }

    /**
     * Clicks every entry whose Key equals name, passing the index as both position and id.
     */
    private static void open(MainActivity a, String name) {
        ListView l = a.findViewById(android.R.id.list);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (((FileNode) l.getAdapter().getItem(i)).Key.equals(name))
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    /**
     * Names of the listed entries, one per line, or an empty string while the list or its adapter
     * is missing, so contains() checks simply fail until the listing is shown.
     */
    private static String listed(MainActivity a) {
        ListView l = a.findViewById(android.R.id.list);
        StringBuilder s = new StringBuilder();
        if (l != null && l.getAdapter() != null)
            for (int i = 0; i < l.getAdapter().getCount(); i++)
                s.append(((FileNode) l.getAdapter().getItem(i)).Key).append('\n');
        return s.toString();
    }
}
