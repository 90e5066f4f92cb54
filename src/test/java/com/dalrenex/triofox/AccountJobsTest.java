/*
 * Each test starts a stub server with a fresh data folder, signs in through the sign-in screen
 * with AppHarness, then opens a page from the drawer and drives its views, dialogs and prompts as
 * a user would. Results are checked in three places: the page's views, the app's stored settings
 * read back through GladSettings, and the server itself, through a sync or a direct client call.
 * Work that reaches the server or a background thread is awaited with AppHarness.waitUntil, which
 * idles the main looper between checks, so each such step is followed by a wait before asserting.
 * The private helpers at the end find the shown fragment, read and type into its views, and feed
 * PIN codes, a biometric result and a PATCH allowance into the app.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.triofox.deviceInfo.DevicesFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import stubserver.StubServer;

/** The account page (profile, password, theme, PIN and fingerprint lock, caches) and my devices, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The temporary folder behind the stub server, new for each test; tests also write into it to
     * change what the server holds.
     */
    private File data;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        data = AppHarness.dataDir();
        // The seeded server holds Documents/notes.txt (5 bytes), Documents/plan.txt (8) and
        // report.txt (11), the 24 bytes that the quota and cache checks below count.
        server = AppHarness.server(data).start(0);
    }

    @After
    public void stopServer() {
        // Runs after every test, a failed one too, so the server started in startServer never
        // outlives its test.
        server.stop();
    }

    @Test
    public void accountPageShowsTheUserAndSyncsFromTheServer() throws Exception {
        Settings s = openAccount(AppHarness.signIn(server));
        assertEquals("Ann Lee", text(s, R.id.account_user));
        assertEquals(AppHarness.EMAIL, text(s, R.id.account_email));
        ImageView avatar = s.getView().findViewById(R.id.avatar);
        // The avatar loads in the background, so the test keeps idling the main looper until the
        // image view holds a bitmap of the checked width.
        AppHarness.waitUntil("the avatar", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96);
        // 24 Bytes is the sum of the three seeded files, 5 + 8 + 11.
        assertEquals("24 Bytes/Unlimited", text(s, R.id.quota));
        // 5000 NUL characters, which UTF-8 writes as 5000 bytes: after the sync the server holds
        // 24 + 5000 = 5024 bytes, and 5024 / 1024 rounds to 4.91 KB.
        AppHarness.write(data, "files/big.bin", new String(new char[5000]));
        click(s, R.id.sync);
        AppHarness.waitUntil("the synced quota", () -> text(s, R.id.quota).equals("4.91 KB/Unlimited"));
    }

    @Test
    public void nameAndEmailAreChangedOnTheServer() {
        MainActivity a = AppHarness.signIn(server);
        Settings s = openAccount(a);
        click(s, R.id.account_user_ic);
        setText(s, R.id.account_user_first_name_edit, "Bea");
        // An empty last name is refused on the click itself, since the toast is checked without
        // any wait.
        setText(s, R.id.account_user_last_name_edit, "");
        click(s, R.id.account_user_edit_ic);
        assertEquals(a.getString(R.string.missing_username), AppHarness.lastToast());
        setText(s, R.id.account_user_last_name_edit, "Kim");
        click(s, R.id.account_user_edit_ic);
        AppHarness.waitUntil("the new name", () -> text(s, R.id.account_user).equals("Bea Kim"));

        click(s, R.id.account_email_edit_ic);
        setText(s, R.id.account_email_edit, "bea@example.com");
        // The confirmation differs from the new address, which the page rejects on the click.
        setText(s, R.id.account_email_edit_confirm, "bee@example.com");
        click(s, R.id.account_email_edit_edit_ic);
        assertEquals(a.getString(R.string.share_failed_check_email), AppHarness.lastToast());
        // Matching but malformed: this pair passes the page's own check and is refused by the
        // server, whose error code comes back as the toast, while the page and the stored UserName
        // keep the old address.
        setText(s, R.id.account_email_edit, "bea");
        setText(s, R.id.account_email_edit_confirm, "bea");
        click(s, R.id.account_email_edit_edit_ic);
        AppHarness.waitUntil("the refusal", () -> "INVALID_EMAIL".equals(AppHarness.lastToast()));
        assertEquals(AppHarness.EMAIL, text(s, R.id.account_email));
        assertEquals(AppHarness.EMAIL, AppHarness.setting("UserName"));

        click(s, R.id.account_email_edit_ic);
        setText(s, R.id.account_email_edit, "bea@example.com");
        setText(s, R.id.account_email_edit_confirm, "bea@example.com");
        click(s, R.id.account_email_edit_edit_ic);
        AppHarness.waitUntil("the new e-mail", () -> text(s, R.id.account_email).equals("bea@example.com"));
        // Putting the old name and address back into the local settings shows that a sync takes
        // the account from the server: the page ends with the server's values, not these.
        GladSettings gs = new GladSettings();
        gs.SetSettings("FirstName", "Ann");
        gs.SetSettings("UserName", AppHarness.EMAIL);
        gs.Close();
        click(s, R.id.sync);
        AppHarness.waitUntil("the synced account", () -> text(s, R.id.account_user).equals("Bea Kim"));
        assertEquals("bea@example.com", text(s, R.id.account_email));
    }

    @Test
    public void passwordIsChangedAfterTheOldOneIsChecked() throws Exception {
        // Comes before any request, so the PATCH that the password change sends is accepted by the
        // time it goes out.
        allowPatch();
        Settings s = openAccount(AppHarness.signIn(server));
        click(s, R.id.account_email_reset_ic);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong old password is reported as an error on this input layout, not as a toast, and
        // the dialog stays open for another try.
        TextInputLayout old = d.findViewById(R.id.old_password_input_layout);
        ((TextView) d.findViewById(R.id.old_password)).setText("wrong");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the refusal", () -> old.getError() != null);
        assertEquals("Incorrect password", old.getError().toString());
        ((TextView) d.findViewById(R.id.old_password)).setText(AppHarness.PASSWORD);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same dialog switches to the new-password fields once the old password is accepted.
        AppHarness.waitUntil("the new password step", () -> d.findViewById(R.id.new_password_input_layout_1).isShown());
        ((TextView) d.findViewById(R.id.new_password_1)).setText("n3w-pass");
        ((TextView) d.findViewById(R.id.new_password_2)).setText("n3w-pass");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the change", () -> !d.isShowing());
        assertEquals(s.getString(R.string.password_changed), AppHarness.lastToast());
        // Asks the server, with the user's GUID from the settings, whether the new password is now
        // accepted.
        assertTrue(AsyncDir.getClient().ValidateUserPassword(AppHarness.setting("UserGuid"), "n3w-pass").isSuccess());
    }

    @Test
    public void themeChoiceRestartsTheAppInThatTheme() {
        MainActivity a = AppHarness.signIn(server);
        // The spinner's items are ThemeColor values, so the loop below compares them by identity
        // and selects the blue one, which fires the spinner's listener.
        Spinner sp = openAccount(a).getView().findViewById(R.id.theme_spinner);
        for (int i = 0; i < sp.getCount(); i++)
            if (sp.getItemAtPosition(i) == ThemeColor.BLUE) sp.setSelection(i);
        // The choice is saved and the activity finishes itself; the relaunch uses the intent it
        // started.
        AppHarness.waitUntil("the restart", a::isFinishing);
        assertEquals("blue", AppHarness.setting(GladSettings.USER_THEME));
        // launch resets the process state as on a fresh start but keeps the data on disk, so the
        // new activity reads the saved theme.
        MainActivity b = AppHarness.launch(shadowOf(a).getNextStartedActivity()).get();
        assertEquals(R.style.BlueTheme, b.getThemeResId());
        Spinner again = openAccount(b).getView().findViewById(R.id.theme_spinner);
        assertEquals(ThemeColor.BLUE, again.getSelectedItem());
        assertFalse(b.isFinishing());
    }

    @Test
    public void pinIsSetResetAndRemovedWithThePin() {
        Settings s = openAccount(AppHarness.signIn(server));
        CompoundButton pinSwitch = s.getView().findViewById(R.id.account_pin_code_switch);
        // Turning the switch on asks for a new PIN and its confirmation in a dialog; the pin
        // helper types each code.
        pinSwitch.performClick();
        pin("1234");
        // A confirmation that differs is rejected with a message in the dialog, and the first code
        // stays: typing 1234 again completes the setup.
        pin("9999");
        assertEquals(s.getString(R.string.pin_failed_check), dialogText(R.id.login_pin_code_msg));
        pin("1234");
        assertEquals("true", AppHarness.setting("Pin"));
        // The PIN is stored encrypted, so it is read back through Common.AesDecrypt.
        assertEquals("1234", Common.AesDecrypt(AppHarness.setting("PinCode")));
        assertTrue(pinSwitch.isChecked());

        // A reset takes the current PIN, then the new one twice.
        click(s, R.id.account_pin_reset);
        pin("1234");
        pin("5678");
        pin("5678");
        assertEquals(s.getString(R.string.pin_code_reset_done), AppHarness.lastToast());
        assertEquals("5678", Common.AesDecrypt(AppHarness.setting("PinCode")));

        // Turning the switch off takes the current PIN and then removes the stored code entirely.
        pinSwitch.performClick();
        pin("5678");
        assertEquals("false", AppHarness.setting("Pin"));
        assertNull(AppHarness.setting("PinCode"));
        assertFalse(pinSwitch.isChecked());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fingerprintReplacesThePinAndIsRemovedWithThePassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fake device reports a fingerprint sensor, the biometric permission and a usable
        // biometric, so the page can start the prompt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        MainActivity a = AppHarness.signIn(server);
        // A PIN is written straight into the settings before the page opens, so the page reads it
        // and the test can see fingerprint replace it.
        GladSettings gs = new GladSettings();
        gs.SetSettings("Pin", "true");
        gs.SetSettings("PinCode", Common.AesEncrypt("1234"));
        gs.Close();
        Settings s = openAccount(a);
        CompoundButton fp = s.getView().findViewById(R.id.account_fp_switch);
        fp.performClick();
        // The androidx biometric library adds its fragment under this tag to the host fragment's
        // child manager once the prompt starts.
        AppHarness.waitUntil("the biometric prompt", () -> s.getChildFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        // The system prompt never shows under Robolectric; the helper calls the success callback
        // as a recognised finger would.
        promptSucceeds(a);
        assertEquals("true", AppHarness.setting("Fingerprint"));
        assertEquals("false", AppHarness.setting("Pin"));
        assertNull(AppHarness.setting("PinCode"));
        assertTrue(fp.isChecked());
        assertFalse(((CompoundButton) s.getView().findViewById(R.id.account_pin_code_switch)).isChecked());

        // Turning fingerprint off asks for the account password in a dialog.
        fp.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.loginPassword)).setText(AppHarness.PASSWORD);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("fingerprint off", () -> "false".equals(AppHarness.setting("Fingerprint")));
        assertFalse(d.isShowing());
        assertFalse(fp.isChecked());
    }

    @Test
    public void clearingTheCachesKeepsFavorites() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        // Cached copies sit under the root cache folder with their server paths; the preview cache
        // is a separate folder.
        File root = new File(OfflineManager.getDalrenexRootCacheFolder());
        File preview = new File(GladFileMgr.getFilePreviewCachePath(a), "p1.png");
        AppHarness.write(root, "Documents/plan.txt", "the plan");
        AppHarness.write(root, "Documents/notes.txt", "notes");
        AppHarness.write(root, "report.txt", "report body");
        AppHarness.write(preview.getParentFile(), preview.getName(), "png");
        // Lists Documents first, so the app knows its items; the flag call is then asserted to
        // succeed for notes.txt.
        GladFileMgr.GFMListDir("Documents", true);
        assertTrue(GladFileMgr.GFMUpdateItemOfflineFlag("Documents/notes.txt", 1, true));
        Settings s = openAccount(a);
        // The file cache counts every cached file, 8 + 5 + 11 = 24; the favorite size is
        // notes.txt's 5 bytes alone.
        assertEquals("24 Bytes", text(s, R.id.cacheFileSize));
        assertEquals("5 Bytes", text(s, R.id.cacheFavoriteFileSize));

        // Each clear asks for confirmation; afterwards its size shows 0 Bytes and its button is
        // disabled.
        click(s, R.id.cachePreviewClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the preview cache cleared", () -> text(s, R.id.cachePreviewSize).equals("0 Bytes"));
        assertFalse(preview.exists());
        assertFalse(s.getView().findViewById(R.id.cachePreviewClear).isEnabled());

        click(s, R.id.cacheFileClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The favorite survives: 5 Bytes remain, the size of notes.txt, while the other two files
        // are gone.
        AppHarness.waitUntil("the file cache cleared", () -> text(s, R.id.cacheFileSize).equals("5 Bytes"));
        assertTrue(new File(root, "Documents/notes.txt").exists());
        assertFalse(new File(root, "Documents/plan.txt").exists());
        assertFalse(new File(root, "report.txt").exists());
        assertFalse(s.getView().findViewById(R.id.cacheFileClear).isEnabled());
    }

    @Test
    public void myDevicesListsTheDeviceThatSignedIn() {
        MainActivity a = AppHarness.signIn(server);
        a.findViewById(R.id.myDevicesRow).performClick();
        RecyclerView rv = page(a, DevicesFragment.class).getView().findViewById(R.id.devices);
        // The fresh server knows only the device of this sign-in, so exactly one row is expected.
        AppHarness.waitUntil("the devices", () -> rv.getChildCount() == 1);
        assertEquals("android", ((TextView) rv.getChildAt(0).findViewById(R.id.clientType)).getText().toString());
        assertEquals(1, rv.getAdapter().getItemCount());
        // the server reports sync status 1: syncing, not synced
        ImageView status = rv.getChildAt(0).findViewById(R.id.syncStatus);
        assertEquals(R.drawable.ic_play_solid, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    /** Opens the account page from the drawer and waits for the account load to fill it. */
    private static Settings openAccount(MainActivity a) {
        a.findViewById(R.id.myaccount).performClick();
        Settings s = page(a, Settings.class);
        AppHarness.waitUntil("the account info", () -> !text(s, R.id.account_user).isEmpty());
        return s;
    }

    private static <T extends Fragment> T page(MainActivity a, Class<T> c) {
        // A one-element array because the lambda cannot assign a local; once a shown fragment of
        // the class is found it stays, and a later match in the same pass replaces it.
        Object[] found = new Object[1];
        AppHarness.waitUntil("the page " + c.getSimpleName(), () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (c.isInstance(f) && f.getView() != null && f.getView().isShown()) found[0] = f;
            return found[0] != null;
        });
        return c.cast(found[0]);
    }

    private static String text(Fragment f, int id) {
        // Throws a NullPointerException while the fragment has no view, so callers first wait
        // through page or openAccount.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static void setText(Fragment f, int id, String t) {
        ((TextView) f.getView().findViewById(id)).setText(t);
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    /**
     * Reads from whichever dialog Robolectric saw shown last, here the PIN dialog.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    /**
     * Typing the code alone moves the PIN dialog on, with no button click; the always-true wait
     * idles the main looper once, so the dialog handles the text before the next step.
     */
    private static void pin(String code) {
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.login_pin_code_txt)).setText(code);
        AppHarness.waitUntil("the PIN step", () -> true);
    }

    /** Hands the app's prompt callback a recognised fingerprint, as the system prompt would. */
    private static void promptSucceeds(MainActivity a) throws Exception {
        // Looks the view model up on the activity, where the test finds the callback the app
        // registered with its prompt.
        BiometricViewModel vm = new ViewModelProvider(a).get(BiometricViewModel.class);
        // getClientCallback and the AuthenticationResult constructor are not public, hence the
        // reflection; the result carries no crypto object and the biometric type.
        Method cb = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        cb.setAccessible(true);
        Constructor<BiometricPrompt.AuthenticationResult> r = BiometricPrompt.AuthenticationResult.class.getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        r.setAccessible(true);
        ((BiometricPrompt.AuthenticationCallback) cb.invoke(vm)).onAuthenticationSucceeded(r.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        // Idles the main looper once, so the app's success handling runs before the assertions.
        AppHarness.waitUntil("the prompt result", () -> true);
    }

    /** The JDK's HttpURLConnection refuses PATCH, which a device's accepts: PATCH takes TRACE's place in the JDK's list. */
    private static void allowPatch() throws Exception {
        // staticFieldBase and staticFieldOffset locate HttpURLConnection's static methods array,
        // and getObject reads the array itself.
        Class<?> uc = Class.forName("sun.misc.Unsafe");
        Field uf = uc.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        Object u = uf.get(null);
        Field f = HttpURLConnection.class.getDeclaredField("methods");
        Object base = uc.getMethod("staticFieldBase", Field.class).invoke(u, f);
        long off = (Long) uc.getMethod("staticFieldOffset", Field.class).invoke(u, f);
        String[] m = (String[]) uc.getMethod("getObject", Object.class, long.class).invoke(u, base, off);
        // The array is changed in place, so the change is shared static state that lasts beyond
        // this test; setRequestMethod checks a method name against this list.
        m[m.length - 1] = "PATCH";
    }
}
