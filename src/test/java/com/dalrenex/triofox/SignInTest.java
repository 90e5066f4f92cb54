/*
 * Drives the login screen against a StubServer made before each test and stopped after it: a full
 * sign-in and the session it stores, a wrong password, an empty e-mail, and the forgot-password
 * link. Dialogs and toasts are read through Robolectric shadows, and results that come after a
 * click are awaited through AppHarness.waitUntil.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Sign in from the login screen against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHarness.server(AppHarness.dataDir()).start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInKeepsTheSessionAndShowsTheFiles() {
        MainActivity a = AppHarness.signIn(server);
        // The stored endpoint is the test server's address plus the namespace path, so the saved
        // session points at this server.
        assertEquals(server.url() + "/namespace/n.svc/", AppHarness.setting("lendpoint"));
        assertNotNull(AppHarness.setting("ltoken"));
        // The full name is the user's first and last names joined by one space.
        assertEquals("Ann Lee", a.getMainAppcalition().getFullName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        MainActivity a = AppHarness.launch();
        AppHarness.enterPassword(a, server.url(), AppHarness.EMAIL, "wrong");
        AppHarness.waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The wait above was on the latest AlertDialog, and the cast assumes that the latest
        // dialog of any kind is that same one.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertEquals(a.getString(R.string.login_failed_user_pass), msg);
        // After the refusal the password step stays on screen and the file pager stays hidden.
        assertTrue(AppHarness.shown(a, R.id.loginBtn));
        assertFalse(AppHarness.shown(a, R.id.pager));
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyCall() {
        MainActivity a = AppHarness.launch();
        // Only the access point is typed, so the e-mail field is empty when Continue is pressed.
        AppHarness.type(a, R.id.loginAccessPoint, server.url());
        a.findViewById(R.id.Btn_Continue).performClick();
        // The refusal is a toast checked right after the click with no wait, and the password step
        // never opens.
        assertEquals(a.getString(R.string.missing_username), AppHarness.lastToast());
        assertFalse(AppHarness.shown(a, R.id.loginBtn));
    }

    @Test
    public void forgotPasswordOpensTheServersPage() {
        MainActivity a = AppHarness.launch();
        AppHarness.enterEmail(a, server.url(), AppHarness.EMAIL);
        AppHarness.waitUntil("the password step", () -> AppHarness.shown(a, R.id.linkForgotPassword));
        a.findViewById(R.id.linkForgotPassword).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The link joins the typed access point and the fixed ForgotPassword.aspx path.
        assertEquals(server.url() + "/portal/ForgotPassword.aspx", i.getDataString());
    }
}
