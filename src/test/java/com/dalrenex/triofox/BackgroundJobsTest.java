/*
 * Drives the signed-in app against a local stub server together with a hand-built
 * DropFolderService. It covers attached local folders syncing up and down, the Wi-Fi-only setting,
 * the task manager's retry and delete actions, favorites refreshed by the poll, and wipe commands
 * sent by the server. Each test starts from a fresh data folder and a charging-battery broadcast,
 * then calls signInWithService, which wires the service to the activity's bind and wakes its four
 * threads. The service's threads are the shared state across helpers: wake interrupts their sleeps
 * so waits stay short, closeWrite feeds the first local folder's observer directly, and stop ends
 * the threads after each test.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.FileObserver;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Attached folders, the task manager, the background service, remote wipe. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private StubServer server;
    private File data;
    /**
     * Set only in signInWithService; stop uses it after every test, and every test here calls
     * signInWithService first.
     */
    private ServiceController<DropFolderService> service;

    @Before
    public void start() throws Exception {
        GladSettings.mTableCreated.clear(); // each test has a new data folder, as a fresh install would
        data = AppHarness.dataDir();
        server = AppHarness.server(data).start(0);
        // On an AC charger: the service's threads skip their battery back-off.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100));
    }

    /**
     * The app's onDestroy leaves the service's threads running; they end with the process. They
     * are stopped here as that would, so they do not reach into the next test's fresh install.
     */
    @After
    @SuppressWarnings("deprecation")
    public void stop() {
        // Thread.stop is deprecated, hence the suppression; it ends each thread wherever it is,
        // whereas the interrupt in wake only cuts a sleep short.
        service.destroy();
        for (Thread t : threads())
            t.stop();
        server.stop();
    }

    /**
     * Starts the app and signs in. Robolectric delivers to MainActivity.doBindService only a
     * binder registered for it and never creates the service, so the service is built and created
     * here as the system does on that bind.
     */
    private MainActivity signInWithService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DropFolderService.class);
        // The binder is taken from this service instance before create runs, so the activity's
        // bind resolves to the same object the test later reads through service.get(); onBind
        // receives a null Intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DropFolderService.class), service.get().onBind(null));
        MainActivity a = AppHarness.launch();
        // Created only after launch, so it follows the activity's bind as the method comment
        // describes.
        service.create();
        AppHarness.enterPassword(a, server.url(), AppHarness.EMAIL, AppHarness.PASSWORD);
        // Sign-in counts as finished once the pager view exists and the application holds a
        // client; waking the threads before that would give them no session to work with.
        AppHarness.waitUntil("the file list", () -> a.findViewById(R.id.pager) != null && a.getMainAppcalition().getClient() != null);
        // The threads may already be in a long sleep, such as waiting for a token, so they are
        // interrupted to start on the new session at once.
        wake();
        return a;
    }

    private Thread[] threads() {
        // Read from the service's fields on each call, so wake and stop reach whatever threads the
        // service holds at that moment.
        DropFolderService s = service.get();
        return new Thread[]{s.mTaskThread, s.mScanThread, s.mPollThread, s.mCmdThread};
    }

    /** Cuts short the service threads' current sleep (30 s waiting for a token, the Wi-Fi-only wait). */
    private void wake() {
        // Interrupting a thread that is not asleep only sets its interrupt flag, and its next
        // sleep then returns at once.
        for (Thread t : threads())
            t.interrupt();
    }

    /** The user attaches a local folder from the options menu; the system picker hands back its tree Uri. */
    private File attach(MainActivity a, String folder, String... files) throws Exception {
        // A new temporary directory is registered as the mounted primary volume, so the document
        // id "primary:" plus the folder name resolves to a real folder on disk.
        File sdcard = Files.createTempDirectory("sdcard").toFile();
        StorageManager sm = (StorageManager) a.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", sdcard, "Internal", UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        File local = new File(sdcard, folder);
        local.mkdirs();
        for (String f : files)
            write(local, f, f.startsWith("empty") ? "" : f);
        shadowOf(a).clickMenuItem(R.id.menu_attach);
        // The picker may not be started by the time the click returns, so the test waits before
        // taking it off the shadow's queue.
        AppHarness.waitUntil("the folder picker", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The result mimics the system picker: an empty Intent whose data is the tree Uri for the
        // external storage provider's "primary:" + folder document.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + folder)));
        // Attaching is finished, for the caller, once the AttachedFolders page has a view.
        AppHarness.waitUntil("the attached folders page", () -> page(a, AttachedFolders.class) != null);
        return local;
    }

    /** A closed write in an attached folder: Robolectric's FileObserver reports no CLOSE_WRITE, so it is handed over as the kernel would. */
    private void closeWrite(File local, String name, String text) throws Exception {
        // The file is written before the event, so the service reads the full content when it
        // handles it.
        write(local, name, text);
        // Only the first watched folder receives the event, so this helper suits tests that attach
        // a single folder.
        service.get().m_LocalFolders.get(0).onEvent(FileObserver.CLOSE_WRITE, name);
    }

    private static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String setting(String name) {
        // Opens and closes a settings store on each read, so each poll inside a wait sees the
        // current stored value; the tests compare the result with null to detect a cleared
        // setting.
        GladSettings gs = new GladSettings();
        String v = gs.GetSetting(name);
        gs.Close();
        return v;
    }

    /** Another device of the same user changes a file on the server. */
    private void otherDeviceWrites(String path, String text) throws Exception {
        // Uploads straight to the stub server with the session token this device saved, so the
        // change never passes through the app.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/storage/proxiedupload.up").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("x-glad-token", setting("ltoken"));
        // The target path is URL-encoded into the header; the request body is the new content.
        c.setRequestProperty("x-glad-altpath", URLEncoder.encode(path, "UTF-8"));
        c.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request; any code but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(MainActivity a, Class<T> c) {
        // Returns the first fragment of type c that has a view, or null, so a fragment that is
        // added but not yet laid out counts as absent and waits on it also cover its view.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.getView() != null)
                return (T) f;
        return null;
    }

    private static ArrayList<GladTask> tasks() {
        // Each call opens its own TaskManager on the activity in MainActivity.mThisActivity and
        // closes it after reading, so the list is a snapshot of the store.
        TaskManager tm = new TaskManager(MainActivity.mThisActivity);
        tm.Open();
        ArrayList<GladTask> l = tm.GetAllTasks();
        tm.Close();
        return l;
    }

    private static List<Long> states() {
        // The status codes in the order GetAllTasks returns the tasks, for example [3, 3] for two
        // tasks with status 3.
        List<Long> l = new ArrayList<>();
        for (GladTask t : tasks())
            l.add(t.mTaskStatus);
        return l;
    }

    private static void confirm() {
        // Presses the positive button of the most recently shown dialog; used after each delete or
        // exit that asks first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void attachedFolderSyncsBothWaysAndDetaches() throws Exception {
        MainActivity a = signInWithService();
        File local = attach(a, "Sync", "a.txt");
        // The setting holds "cloud name,local path", and the cloud name is the local folder name
        // followed by " (robolectric)", so "Sync" gives "Sync (robolectric)".
        assertEquals("Sync (robolectric)," + local.getPath(), setting("LocalFolders"));
        File cloud = new File(data, "files/Sync (robolectric)");
        // Up-sync is checked on the server's disk, which the stub server keeps under the data
        // folder's files directory.
        AppHarness.waitUntil("a.txt synced up", () -> new File(cloud, "a.txt").isFile());
        closeWrite(local, "b.txt", "bee");
        AppHarness.waitUntil("b.txt synced up", () -> new File(cloud, "b.txt").isFile());
        // No FileObserver event is handed over for this delete, so the wait shows that the service
        // finds the removal by itself.
        assertTrue(new File(local, "a.txt").delete());
        AppHarness.waitUntil("a.txt deleted in the cloud", () -> !new File(cloud, "a.txt").exists());

        // The server-side change does not appear locally until the page's sync button is pressed.
        otherDeviceWrites("Sync (robolectric)/c.txt", "from the cloud");
        AttachedFolders p = page(a, AttachedFolders.class);
        p.getView().findViewById(R.id.syncAttach).performClick();
        AppHarness.waitUntil("c.txt synced down", () -> new File(local, "c.txt").isFile());
        assertEquals("from the cloud", read(new File(local, "c.txt")));
        // b.txt still holds what was written locally, so the down-sync left it unchanged.
        assertEquals("bee", read(new File(cloud, "b.txt")));

        ListView list = p.getView().findViewById(android.R.id.list);
        // The first row's delete button, built through the adapter as the list would build it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        confirm();
        // Detaching clears the stored setting; the service's list of watched folders empties
        // separately, so the test waits for both.
        AppHarness.waitUntil("the folder detached", () -> setting("LocalFolders") == null);
        AppHarness.waitUntil("the service told", () -> service.get().m_LocalFolders.isEmpty());
    }

    @Test
    public void policyDisablesAttaching() throws Exception {
        MainActivity a = signInWithService();
        // The policy is set only after sign-in, so the app must check it when the menu item is
        // used.
        server.setPolicy("DisableClientAttach@4", "True");
        shadowOf(a).clickMenuItem(R.id.menu_attach);
        AppHarness.waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Attach", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No picker was started, so the refusal comes before any folder is chosen.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void wifiOnlyHoldsSyncUntilWifi() throws Exception {
        MainActivity a = signInWithService();
        File local = attach(a, "Phone");
        page(a, AttachedFolders.class).getView().findViewById(R.id.syncWifiOnly).performClick();
        // The Wi-Fi-only box is stored as the string "true".
        assertEquals("true", setting("syncWifiOnly"));
        AppHarness.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        closeWrite(local, "d.txt", "dee");
        // The test has nothing to wait on when checking that the upload did not happen, so twelve
        // seconds on cellular with no upload is taken as proof that sync is held.
        Thread.sleep(12000);
        File up = new File(data, "files/Phone (robolectric)/d.txt");
        assertFalse(up.exists());
        AppHarness.network(NetworkCapabilities.TRANSPORT_WIFI);
        // Cuts short the Wi-Fi-only wait, so the upload happens without waiting out the full
        // sleep.
        wake();
        AppHarness.waitUntil("d.txt synced up on Wi-Fi", up::isFile);
    }

    @Test
    public void taskManagerRetriesAndDeletesFailedTasks() throws Exception {
        MainActivity a = signInWithService();
        File local = attach(a, "Tasks", "empty1.txt", "empty2.txt");
        // Empty files are never uploaded, so deleting them leaves DELETE tasks the server fails.
        assertTrue(new File(local, "empty1.txt").delete());
        assertTrue(new File(local, "empty2.txt").delete());
        // Both DELETE tasks must settle at status 3, which the wait's label calls failed.
        AppHarness.waitUntil("two failed tasks", () -> states().equals(List.of(3L, 3L)));

        shadowOf(a).clickMenuItem(R.id.menu_taskman);
        AppHarness.waitUntil("the task manager", () -> page(a, TaskManagerUI.class) != null && page(a, TaskManagerUI.class).listAdapter.getCount() == 2);
        TaskManagerUI ui = page(a, TaskManagerUI.class);
        View row = ui.listAdapter.getView(0, null, ui.mList);
        // A task with status 3 shows its run button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.run).getVisibility());
        String first = ui.listAdapter.getItem(0).mTaskPara1;
        row.findViewById(R.id.run).performClick();
        // The run click resets the first task to 0 in the store at once, before the list reloads;
        // the other task keeps 3.
        assertEquals(List.of(0L, 3L), states());
        AppHarness.waitUntil("the list reloaded", () -> ui.listAdapter.getCount() == 2 && ui.listAdapter.getItem(0).mTaskStatus == 0);
        // Once the task is back at 0, its row hides the run button.
        assertEquals(View.INVISIBLE, ui.listAdapter.getView(0, null, ui.mList).findViewById(R.id.run).getVisibility());

        ui.mFabMenu.open(false);
        ui.mStartTasks.performClick();
        // Start all resets every remaining task to 0.
        assertEquals(List.of(0L, 0L), states());
        // Deleting the second row after confirming leaves only the first task, whose mTaskPara1
        // was saved before the run click.
        ui.listAdapter.getView(1, null, ui.mList).findViewById(R.id.delete).performClick();
        confirm();
        AppHarness.waitUntil("one task left", () -> ui.listAdapter.getCount() == 1);
        assertEquals(first, tasks().get(0).mTaskPara1);

        ui.mFabMenu.open(false);
        // The menu's delete-all item empties the store, and the list then shows its empty text.
        ui.mDeleteCan.performClick();
        confirm();
        AppHarness.waitUntil("no tasks", () -> ui.listAdapter.getCount() == 0 && ui.mEmptyText.getVisibility() == View.VISIBLE);
        assertTrue(tasks().isEmpty());
    }

    @Test
    public void pollRefreshesAFavoriteAndNotifies() throws Exception {
        MainActivity a = signInWithService();
        // the star on the row of report.txt
        assertTrue(GladFileMgr.GFMUpdateItemOfflineFlag("report.txt", 1, true));
        // The cached copy's path comes from OfflineManager's mapping for the cloud path
        // /report.txt.
        File cached = new File(com.dalrenex.client.OfflineManager.getLocalFilePathByCloudFullPath("/report.txt"));
        AppHarness.waitUntil("the favorite cached", cached::isFile);
        // Only the server copy changes; the service's poll must notice it without any action by
        // the user.
        otherDeviceWrites("report.txt", "the new report");
        // The wait is on the length, so the test never reads a half-written copy; "the new report"
        // is 14 characters.
        AppHarness.waitUntil("the cached copy renewed", () -> cached.length() == "the new report".length());
        assertEquals("the new report", read(cached));
        // The file node's size is updated as well, not only the cached bytes.
        assertEquals("the new report".length(), GladFileMgr.GFMGetFileNode("report.txt").getSize());

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.waitUntil("a notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's channel must be registered with the manager, which Android 8 and
        // later require for a notification to show.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }

    /** Once the session expires and the user signs in again, a wipe command still reaches the device. */
    @Test
    public void wipeCommandReachesANewSession() throws Exception {
        MainActivity a = signInWithService();
        // After the tokens expire, the next request made by the woken threads fails, and the app
        // falls back to the login screen.
        server.expireTokens();
        wake();
        AppHarness.waitUntil("the login screen", () -> AppHarness.shown(a, R.id.Btn_Continue));
        AppHarness.enterPassword(a, server.url(), AppHarness.EMAIL, AppHarness.PASSWORD);
        // The second sign-in counts as complete once the pager is back and UserGuid is stored
        // again.
        AppHarness.waitUntil("the file list", () -> a.findViewById(R.id.pager) != null && setting("UserGuid") != null);
        // The command is set only after the new session exists, so it has to reach the device
        // through the new token.
        server.setNodeCommand("WIPEDEVICE");
        wake();
        // A cleared UserGuid is the sign that the wipe ran.
        AppHarness.waitUntil("the device wiped", () -> setting("UserGuid") == null);
    }

    @Test
    public void wipeCommandClearsTheDevice() throws Exception {
        MainActivity a = signInWithService();
        // The token and UserGuid are read before the wipe, which deletes them from the settings.
        String token = setting("ltoken");
        String devices = server.url() + "/namespace/n.svc/users/" + setting("UserGuid") + "/devices";
        server.setNodeCommand("WIPEDEVICE");
        // The server's device list shows Status Success once the device reports back; get returns
        // an empty string on any error, so the wait keeps polling.
        AppHarness.waitUntil("the answer at the server", () -> get(devices, token).contains("\"Status\":\"Success\""));
        // The settings are gone (a folder listing may save the live session's token again at once).
        assertNull(setting("UserGuid"));
        // Exiting and confirming returns to the login screen, and a fresh sign-in must store
        // UserGuid again, showing that sign-in still works after the wipe.
        a.findViewById(R.id.exitrow).performClick();
        confirm();
        AppHarness.waitUntil("the login screen", () -> AppHarness.shown(a, R.id.Btn_Continue));
        AppHarness.enterPassword(a, server.url(), AppHarness.EMAIL, AppHarness.PASSWORD);
        AppHarness.waitUntil("signed in again with the session kept", () -> setting("UserGuid") != null);
    }

    @Test
    public void wipeChangeInThePollSignsOut() throws Exception {
        MainActivity a = signInWithService();
        // Unlike the WIPEDEVICE tests, success here shows as the device_wiped toast, followed by a
        // sign-out to the login screen.
        server.setNodeCommand("wipe");
        AppHarness.waitUntil("the device wiped", () -> a.getString(R.string.device_wiped).equals(AppHarness.lastToast()));
        assertNull(setting("UserGuid"));
        AppHarness.waitUntil("the login screen", () -> AppHarness.shown(a, R.id.Btn_Continue));
    }

    private static String get(String url, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("x-glad-token", token);
            // getInputStream throws for an error status as well as for a failed connection; every
            // failure becomes an empty string, so a caller inside waitUntil simply tries again.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
