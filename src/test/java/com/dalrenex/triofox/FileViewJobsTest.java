/*
 * Robolectric tests for acting on a file from its page: opening it in an editor app and sending
 * the edit back under a lock, downloading a copy to a place picked in the system picker, sharing
 * through the system chooser, printing a PDF, and favorites kept offline. Two extra files are
 * written into the data directory before the stub server starts. Tests that need background work
 * start `DropFolderService` through `signInWithService`, which stores its controller in `service`;
 * `stop` destroys it. `menu` opens a file page's popup and runs an item only when it is visible,
 * so tests can also assert on hidden items.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.FileObserver;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.OfflineStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

import stubserver.StubServer;

/** Open in another app, download a copy, share via another app, print, favorites and offline copies. */
@RunWith(RobolectricTestRunner.class)
public class FileViewJobsTest {
    private StubServer server;
    private File data;
    /**
     * Set only by `signInWithService`; stays null in tests that do not need the service.
     */
    private ServiceController<DropFolderService> service;

    @Before
    public void start() throws Exception {
        data = AppHarness.dataDir();
        // Written before the server starts so that both files appear in the Documents listing; the
        // PDF header lets the print test tell the file by its type.
        AppHarness.write(data, "files/Documents/memo.docx", "memo v1");
        AppHarness.write(data, "files/Documents/scan.pdf", "%PDF-1.4 scan");
        server = AppHarness.server(data).start(0);
    }

    @After
    public void stop() {
        // Destroyed only when a test started it.
        if (service != null)
            service.destroy();
        server.stop();
    }

    /** An editor's button on the file page; the file is locked, opened, edited there and sent back. */
    @Test
    public void openInAnEditorAndSendTheEditBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName editor = new ComponentName("com.mobisystems.office", "com.mobisystems.office.Editor");
        // Registers an editor activity with a launcher filter so the app sees it as installed and
        // shows its button on the file page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(editor, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        MainActivity a = signInWithService();
        FileFragment ff = AppHarness.openFile(a, "Documents", "memo.docx");
        // While the editor button is shown, the menu's own open item is hidden.
        assertFalse(menu(ff, R.id.menu_open).isVisible());
        View button = ff.getView().findViewById(R.id.btn_app1);
        assertEquals(View.VISIBLE, button.getVisibility());

        // With the lock held by another device, the tap is refused with a toast ending in that
        // device's name, and no activity starts.
        otherDeviceLock("jsonlockfileex");
        button.performClick();
        assertTrue(AppHarness.lastToast(), AppHarness.lastToast().endsWith("Ann's laptop"));
        assertNull(shadowOf(a).peekNextStartedActivity());
        otherDeviceLock("jsonunlockfileex");

        // Once unlocked, the tap locks the file for this account and starts a VIEW intent aimed at
        // the editor's package.
        button.performClick();
        AppHarness.waitUntil("the editor", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.mobisystems.office", view.getPackage());
        assertTrue(lockHolder().startsWith(AppHarness.EMAIL));

        // The editor saves: a write to the file it was given, then the close Robolectric's FileObserver does not report.
        File cached = new File(view.getData().getPath());
        // Stands in for the editor saving: the file it was given is rewritten with new content.
        Files.write(cached.toPath(), "memo v2".getBytes(StandardCharsets.UTF_8));
        // The watcher for this file is read from the service's monitored set.
        FileOpenInManager watcher = watched();
        AppHarness.waitUntil("the write seen", () -> watcher.mDirty);
        // The close event is delivered by hand; the watcher then uploads the edit, deletes the
        // temporary `memo.docx.t...` copies and releases the lock.
        watcher.onEvent(FileObserver.CLOSE_WRITE, cached.getName());
        AppHarness.waitUntil("the edit at the server", () -> "memo v2".equals(AppHarness.readFile(new File(data, "files/Documents/memo.docx"))));
        AppHarness.waitUntil("the temporary copy removed", () -> cached.getParentFile().list((d, n) -> n.startsWith("memo.docx.t")).length == 0);
        // An empty reason from the who-has-lock call means no device holds the lock any more.
        assertEquals("", lockHolder());
    }

    /** The file page's download; the system picker hands back the chosen document. */
    @Test
    public void downloadACopyToAChosenPlace() {
        MainActivity a = AppHarness.signIn(server);
        // The download item starts a CREATE_DOCUMENT picker titled with the file name, while the
        // content is fetched into the app's external files directory.
        menu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_downloads);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("notes.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File temp = new File(a.getExternalFilesDir(null), "notes.txt");
        AppHarness.waitUntil("the download", () -> "notes".equals(AppHarness.readFile(temp)));

        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fnotes.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes written to the chosen URI are captured in `out`.
        shadowOf(a.getContentResolver()).registerOutputStream(chosen, out);
        // Returning the picked URI makes the app copy the downloaded file there and then delete
        // its own copy.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        AppHarness.waitUntil("the copy", () -> "notes".equals(out.toString()));
        assertFalse(temp.exists());
    }

    /** A place chosen before the download has ended still gets the whole file. */
    @Test
    public void aPlaceChosenBeforeTheDownloadEndsGetsTheWholeFile() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        FileFragment ff = AppHarness.openFile(a, "Documents", "notes.txt");
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fnotes.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(chosen, out);
        // Per this test's purpose, the block runs while the server still holds the download, so
        // the picked place reaches the app before the file has fully arrived.
        AppHarness.returnsWhileServerWaits(server, () -> {
            menu(ff, R.id.menu_downloads);
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        });
        AppHarness.waitUntil("the copy", () -> "notes".equals(out.toString()));
        // The whole content still reaches the chosen place, and the temporary copy is removed.
        assertFalse(new File(a.getExternalFilesDir(null), "notes.txt").exists());
    }

    /** A recent file's page, for a file the device has no record of, opens without a menu. */
    @Test
    public void aFilePageWithoutItsRecordOpensWithoutAMenu() {
        MainActivity a = AppHarness.signIn(server);
        // Points the activity at a recent-file path for which the device keeps no file record.
        a.setCurrentDir("ACBCC443-8F37-42EE-B2F2-7B9F222E4602/gone.txt_***4");
        FileFragment ff = AppHarness.waitForFragment(a, FileFragment.class);
        assertEquals(View.GONE, ff.getView().findViewById(R.id.btn_menu).getVisibility());
    }

    /** Share via; the system chooser gets the downloaded file, and a copy not kept before is dropped after. */
    @Test
    public void shareViaAnotherApp() throws Exception {
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // Registers an activity that handles ACTION_CHOOSER so that the app's start of the chooser
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter(Intent.ACTION_CHOOSER, Intent.CATEGORY_DEFAULT));
        MainActivity a = AppHarness.signIn(server);
        menu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_share_via);
        AppHarness.waitUntil("the chooser", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // The chooser wraps a SEND intent typed "text/plain" whose stream points at the downloaded
        // copy with the file's content.
        Intent shown = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, shown.getAction());
        Intent send = shown.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("notes", AppHarness.readFile(new File(stream.getPath())));

        // Once the chooser returns, the copy that was not kept before is queued for removal as a
        // single CACHEDELETE task for the file's cloud path.
        shadowOf(a).receiveResult(shown, Activity.RESULT_OK, new Intent());
        ArrayList<GladTask> tasks = AppHarness.queuedTasks();
        assertEquals(1, tasks.size());
        assertEquals("CACHEDELETE", tasks.get(0).mTaskName);
        assertEquals("/Documents/notes.txt", tasks.get(0).mTaskPara1);
    }

    /** Print is offered for a PDF, not for text; the PDF is downloaded and handed to the print framework. */
    @Test
    public void printAPdf() {
        MainActivity a = AppHarness.signIn(server);
        // The print item is hidden for the text file; going back returns to the folder before the
        // PDF is opened.
        assertFalse(menu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_print).isVisible());
        a.onBackPressed();
        assertTrue(menu(AppHarness.openFile(a, "Documents", "scan.pdf"), R.id.menu_print).isVisible());
        // The app downloads the PDF to the local path that `OfflineManager` maps from its cloud
        // path.
        File cached = new File(OfflineManager.getLocalFilePathByCloudFullPath("/Documents/scan.pdf"));
        // Robolectric has no print service: the app's last call, PrintManager.print, ends there.
        AppHarness.waitUntil("the print request", () -> ShadowLog.getLogsForTag("PrintManager").stream()
                .anyMatch(l -> l.msg.contains("android.software.print")));
        assertEquals("%PDF-1.4 scan", AppHarness.readFile(cached));
    }

    /** A row's star and the file page's menu keep files offline; the offline page lists them, removes one, opens one with no network. */
    @Test
    public void favoritesAreCachedAndListedOffline() throws Exception {
        MainActivity a = signInWithService();
        // The row's star starts favoriting the root file, and the file page's menu favors the
        // second one.
        AppHarness.rowView(a, "", "report.txt").findViewById(R.id.favIcon).performClick();
        assertEquals(a.getString(R.string.favoriting), AppHarness.lastToast());
        menu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_fav);
        assertTrue(GladFileMgr.GFMIsFileFaved("/Documents/notes.txt"));
        // Both downloads then run on the service's task thread.
        service.get().mTaskThread.interrupt(); // cuts short its idle wait
        AppHarness.waitUntil("both cached", () -> GladFileMgr.GFMGetFileNode("report.txt").fileinCache
                && GladFileMgr.GFMGetFileNode("Documents/notes.txt").fileinCache);
        assertEquals("report body", AppHarness.readFile(new File(OfflineManager.getLocalFilePathByCloudFullPath("/report.txt"))));

        // Opens the offline items page, which should list both favorites.
        a.findViewById(R.id.offlinerow).performClick();
        OfflineItemsDlgFragment page = AppHarness.waitForFragment(a, OfflineItemsDlgFragment.class);
        AppHarness.waitUntil("two offline items", () -> page.m_listAdapter.getCount() == 2);
        ListView list = page.getView().findViewById(android.R.id.list);
        AppHarness.layout(list);
        // The list order is not fixed, so the row of the root file is found by name, and the other
        // file is expected in the other row.
        int report = name(list, 0).equals("report.txt") ? 0 : 1;
        assertEquals("notes.txt", name(list, 1 - report));
        assertEquals(OfflineStatus.OfflineUptoDate, page.m_listAdapter.getItem(report).offlineStatus);
        // The first item of the row's popup removes the file from offline use and unfavors it,
        // leaving one row.
        list.getChildAt(report).findViewById(R.id.moreOptions).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(0));
        AppHarness.waitUntil("one offline item", () -> page.m_listAdapter.getCount() == 1);
        assertFalse(GladFileMgr.GFMIsFileFaved("report.txt"));

        // Offline, the favorite still opens from its kept copy.
        AppHarness.noNetwork(a);
        AppHarness.layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        FileFragment ff = AppHarness.waitForFragment(a, FileFragment.class);
        assertEquals(View.VISIBLE, ff.getView().findViewById(R.id.btn_menu).getVisibility());
        menu(ff, R.id.menu_open);
        AppHarness.waitUntil("the viewer", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("notes", AppHarness.readFile(new File(shadowOf(a).getNextStartedActivity().getData().getPath())));
        // Unfavoring from the file page clears the favorite flag.
        menu(ff, R.id.menu_unfav);
        assertFalse(GladFileMgr.GFMIsFileFaved("Documents/notes.txt"));
    }

    private static String name(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.localname)).getText().toString();
    }

    /**
     * The order matters: charger state and the bindable service are set up, the activity launches,
     * the service is created, and then sign-in runs.
     */
    private MainActivity signInWithService() {
        AppHarness.onCharger();
        service = AppHarness.bindableService();
        MainActivity a = AppHarness.launch();
        service.create();
        AppHarness.signIn(a, server);
        service.get().mTaskThread.interrupt(); // cuts short its wait for a token
        return a;
    }

    private static IntentFilter filter(String action, String category) {
        // An intent filter with one action and one category, enough to make a registered activity
        // resolvable.
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        return f;
    }

    /** Ann's laptop takes or gives back the lock on memo.docx. */
    private void otherDeviceLock(String op) throws Exception {
        // Lock or unlock of memo.docx sent as another device of the same account, using the app's
        // saved token.
        assertTrue(AppHarness.serverCall(server, AppHarness.setting("ltoken"), "POST", "/namespace/n.svc/" + op, null,
                "<L xmlns=\"http://tempuri.org/\"><Path>Documents/memo.docx</Path><HostId>laptop-1</HostId>"
                + "<HostName>Ann's laptop</HostName></L>").contains("\"Success\":true"));
    }

    private static String lockHolder() {
        // The server's reason text names the lock holder and is empty when the file is unlocked.
        return AsyncDir.getClient().JsonWhoHasLockFile("Documents/memo.docx").getReason();
    }

    @SuppressWarnings("unchecked")
    /** The app's watcher on the file handed to the editor. */
    private static FileOpenInManager watched() throws Exception {
        // Reads the service's static set of monitored files by reflection; `get()` fails the test
        // when no watcher covers memo.docx.
        Field f = DropFolderService.class.getDeclaredField("mFilesUnderMonitor");
        f.setAccessible(true);
        return ((Set<FileOpenInManager>) f.get(null)).stream().filter(w -> w.mCloudFullPath.endsWith("memo.docx")).findFirst().get();
    }

    /** The file page's menu button, then the item, clicked when it is shown. */
    private static MenuItem menu(FileFragment ff, int id) {
        // The item is returned even when hidden, so callers can assert on its visibility; only a
        // visible item is clicked.
        ff.getView().findViewById(R.id.btn_menu).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = p.getMenu().findItem(id);
        if (item.isVisible())
            shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }
}
