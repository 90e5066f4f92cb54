package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    /** The file's text, or null when it cannot be read. */
    public static String readFile(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A call to the server's API as another device makes it; the answer's body. */
    public static String serverCall(StubServer server, String token, String method, String path, String altPath, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        if (token != null)
            c.setRequestProperty("x-glad-token", token);
        if (altPath != null)
            c.setRequestProperty("x-glad-altpath", URLEncoder.encode(altPath, "UTF-8"));
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Runs the step while the server holds back every answer; true when the step came back before
     * the server was let go, which happens after five seconds at the latest.
     */
    public static boolean returnsWhileServerWaits(StubServer server, Runnable step) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1), stepDone = new CountDownLatch(1);
        boolean[] timedOut = new boolean[1];
        Thread holder = new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    timedOut[0] = !stepDone.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        holder.start();
        held.await();
        step.run();
        stepDone.countDown();
        holder.join();
        return !timedOut[0];
    }

    /** Another session at the server (another device or user): its token. */
    public static String otherSessionToken(StubServer server, String email, String password) throws Exception {
        String r = serverCall(server, null, "POST", "/namespace/n.svc/jsonlogin", null,
                "<JsonLogin><username>" + email + "</username><password>" + password + "</password></JsonLogin>");
        return new JSONObject(r).getJSONObject("JsonLoginResult").getString("Cookie");
    }

    /** Starts MainActivity as the launcher does; a device with no managed configuration hands an empty bundle. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        freshInstall();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        RestrictionsManager rm = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        if (rm.getApplicationRestrictions() == null)
            shadowOf(rm).setApplicationRestrictions(new Bundle());
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The process state a fresh install starts with. The data on disk stays, so a relaunch keeps
     * it; each test has a new data folder.
     */
    private static void freshInstall() {
        GladSettings.mTableCreated.clear(); // only re-runs CREATE TABLE IF NOT EXISTS
        MainActivity.ShowDeletedMode = 1;
        try {
            // lifecycle keeps the first Application's view-model factory, FileProvider the last test's folders
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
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

    /** The device's network is lost. */
    public static void noNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /** On an AC charger: the service's threads skip their battery back-off. */
    public static void onCharger() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100));
    }

    /** The service MainActivity binds to. Robolectric never creates it: the caller does, as the system would on the bind. */
    public static ServiceController<DropFolderService> bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DropFolderService> service = Robolectric.buildService(DropFolderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DropFolderService.class), service.get().onBind(null));
        return service;
    }

    /** The service's worker threads; on a device they end with the process. */
    public static Thread[] serviceThreads(DropFolderService s) {
        return new Thread[]{s.mTaskThread, s.mScanThread, s.mPollThread, s.mCmdThread};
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

    /** The sign-in screen's first step: server address and e-mail, then Continue. */
    public static void enterEmail(MainActivity a, String url, String email) {
        type(a, R.id.loginAccessPoint, url);
        type(a, R.id.loginUser, email);
        a.findViewById(R.id.Btn_Continue).performClick();
    }

    /** The sign-in screen: server address and e-mail, Continue, then the password and Sign in. */
    public static void enterPassword(MainActivity a, String url, String email, String password) {
        enterEmail(a, url, email);
        waitUntil("the password step", () -> shown(a, R.id.loginBtn));
        type(a, R.id.loginPassword, password);
        a.findViewById(R.id.loginBtn).performClick();
    }

    /** Signs in and waits for the folder page of the root. */
    public static MainActivity signIn(StubServer server) {
        return signIn(launch(), server);
    }

    /** Signs in on the started app and waits for the folder page of the root. */
    public static MainActivity signIn(MainActivity a, StubServer server) {
        enterPassword(a, server.url(), EMAIL, PASSWORD);
        waitUntil("the file list", () -> a.findViewById(R.id.pager) != null && MainActivity.mThisActivity.getMainAppcalition().getClient() != null);
        return a;
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String setting(String name) {
        GladSettings gs = new GladSettings();
        String v = gs.GetSetting(name);
        gs.Close();
        return v;
    }

    /** The tasks the app has queued. */
    public static ArrayList<GladTask> queuedTasks() {
        TaskManager tm = new TaskManager(MainActivity.mThisActivity);
        tm.Open();
        ArrayList<GladTask> l = tm.GetAllTasks();
        tm.Close();
        return l;
    }

    /** The latest dialog's positive button; its click reaches the listener through the main looper. */
    public static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the view out on a 1000x2000 screen, so that a list has its rows. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
    }

    /** The added fragments of that class, the activity's and their children's. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> fragments(FragmentManager fm, Class<T> c, List<T> out) {
        for (Fragment f : fm.getFragments()) {
            if (!f.isAdded())
                continue;
            if (c.isInstance(f))
                out.add((T) f);
            fragments(f.getChildFragmentManager(), c, out);
        }
        return out;
    }

    /** The last added fragment of that class, or null. */
    public static <T> T findFragment(MainActivity a, Class<T> c) {
        List<T> l = fragments(a.getSupportFragmentManager(), c, new ArrayList<>());
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public static <T extends Fragment> T waitForFragment(MainActivity a, Class<T> c) {
        waitUntil(c.getSimpleName(), () -> {
            T f = findFragment(a, c);
            return f != null && f.getView() != null;
        });
        return findFragment(a, c);
    }

    /** The folder page of that folder ("" the root), or null while it has no view. */
    public static DirListFragment folderPage(MainActivity a, String dir) {
        for (DirListFragment f : fragments(a.getSupportFragmentManager(), DirListFragment.class, new ArrayList<>()))
            if (dir.equals(f.getCurrentDir()) && f.getView() != null)
                return f;
        return null;
    }

    /** The item's row in the folder page's list, laid out; -1 while it is not listed. */
    private static int rowIndex(MainActivity a, String dir, String name) {
        DirListFragment f = folderPage(a, dir);
        if (f == null)
            return -1;
        layout(f.mList);
        for (int i = 0; i < f.listAdapter.getCount(); i++)
            if (name.equals(f.listAdapter.getItem(i).Key))
                return i;
        return -1;
    }

    public static int waitForRow(MainActivity a, String dir, String name) {
        waitUntil("the row " + name, () -> rowIndex(a, dir, name) >= 0);
        return rowIndex(a, dir, name);
    }

    public static View rowView(MainActivity a, String dir, String name) {
        int i = waitForRow(a, dir, name);
        return folderPage(a, dir).mList.getChildAt(i);
    }

    public static void clickRow(MainActivity a, String dir, String name) {
        int i = waitForRow(a, dir, name);
        ListView l = folderPage(a, dir).mList;
        l.performItemClick(l.getChildAt(i), i, i);
    }

    /** The row's more-options button, then the shown item of its popup with that title. */
    public static void rowPopup(MainActivity a, String dir, String name, int title) {
        rowView(a, dir, name).findViewById(R.id.moreOptions).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < p.getMenu().size(); i++) {
            MenuItem item = p.getMenu().getItem(i);
            if (item.isVisible() && a.getString(title).contentEquals(item.getTitle())) {
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no popup item " + a.getString(title));
    }

    /** Opens a file of a folder of the root (the folder first, unless its page is there) and waits for its page. */
    public static FileFragment openFile(MainActivity a, String folder, String file) {
        if (folderPage(a, folder) == null)
            clickRow(a, "", folder);
        clickRow(a, folder, file);
        return waitForFragment(a, FileFragment.class);
    }

    /** The file page's menu button, then one item of its popup, shown or hidden as expected. */
    public static void fileMenu(FileFragment ff, int id, boolean shown) {
        ff.getView().findViewById(R.id.btn_menu).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = p.getMenu().findItem(id);
        assertEquals(shown, item.isVisible());
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
    }
}
