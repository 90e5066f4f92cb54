package com.dalrenex.triofox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Drives the app as a user does: the server replacement, MainActivity as the launcher starts it, the sign-in screen. */
public class AppHarness {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "s3cret-pass";

    public static File dataDir() throws Exception {
        return Files.createTempDirectory("stubdata").toFile();
    }

    /** A server with one user and a few files: Documents/notes.txt, Documents/plan.txt, report.txt. */
    public static StubServer server(File data) throws Exception {
        write(data, "files/Documents/notes.txt", "notes");
        write(data, "files/Documents/plan.txt", "the plan");
        write(data, "files/report.txt", "report body");
        return new StubServer(data).addUser(EMAIL, PASSWORD, "Ann", "Lee");
    }

    public static void write(File data, String path, String text) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts MainActivity as the launcher does; a device with no managed configuration hands an empty bundle. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        RestrictionsManager rm = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        if (rm.getApplicationRestrictions() == null)
            shadowOf(rm).setApplicationRestrictions(new Bundle());
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The device's network: validated, over the given transport. */
    public static void network(int transport) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    public static MainActivity launch() {
        return launch(null).get();
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static void type(MainActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static boolean shown(MainActivity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** The sign-in screen: server address and e-mail, Continue, then the password and Sign in. */
    public static void enterPassword(MainActivity a, String url, String email, String password) {
        type(a, R.id.loginAccessPoint, url);
        type(a, R.id.loginUser, email);
        a.findViewById(R.id.Btn_Continue).performClick();
        waitUntil("the password step", () -> shown(a, R.id.loginBtn));
        type(a, R.id.loginPassword, password);
        a.findViewById(R.id.loginBtn).performClick();
    }

    /** Signs in and waits for the folder page of the root. */
    public static MainActivity signIn(StubServer server) {
        MainActivity a = launch();
        enterPassword(a, server.url(), EMAIL, PASSWORD);
        waitUntil("the file list", () -> a.findViewById(R.id.pager) != null && MainActivity.mThisActivity.getMainAppcalition().getClient() != null);
        return a;
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
