/*
 * Runs the app's file-changing actions end to end through MainActivity under Robolectric: uploads
 * from the file picker, the pictures picker, the camera, the scanner and while offline, files
 * shared by other apps, rename, delete, and cut, copy and paste. @Before gives each test a new
 * data folder and a server on it, and @After stops the server. Each test signs in, works the UI,
 * and checks the result in the server's files through onServer, where null means the file is not
 * there. The helpers write picked files as FileProvider Uris, open a root folder's page and wait
 * for its list, look for rows, and long-press rows.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import com.scanlibrary.ScanActivity;

import stubserver.StubServer;

/** Upload, receive from other apps, rename, delete, move or copy. */
@RunWith(RobolectricTestRunner.class)
public class FileChangeJobsTest {
    private File data;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A new data folder per test keeps one test's uploads and deletions out of the next.
        data = AppHarness.dataDir();
        server = AppHarness.server(data).start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The folder page's upload button, a file handed back by the picker; "synced up" is notified. */
    @Test
    @SuppressWarnings("deprecation")
    public void uploadAPickedFileIntoTheOpenFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built before sign-in but created only after it.
        ServiceController<DropFolderService> service = AppHarness.bindableService();
        MainActivity a = AppHarness.signIn(server);
        service.create();
        // The finally block halts the service threads even when an assertion throws.
        try {
            open(a, "Documents").mFabUpload.performClick();
            // The upload button starts the chooser for a result; the test answers it in place of
            // the picker.
            ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked(a, "minutes.txt", "met at ten")));
            AppHarness.waitForRow(a, "Documents", "minutes.txt");
            assertEquals("met at ten", onServer("Documents/minutes.txt"));
            // The first notification posted is expected to be the "synced up" one, with the file
            // name as its text.
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            assertEquals(a.getString(R.string.file_synced_up), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("minutes.txt", n.extras.getString(Notification.EXTRA_TEXT));
            assertFalse(new File(GladSettings.GetUploadCacheRoot(), "minutes.txt").exists()); // the picked copy
        } finally {
            for (Thread t : AppHarness.serviceThreads(service.get()))
                t.stop(); // they end with the process on a device; here they would outlive the test
        }
    }

    /** The pictures button; the picker hands back two pictures at once. */
    @Test
    public void uploadPicturesPickedTogether() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        open(a, "Documents").mFabPictures.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // A multi-select result carries its Uris in ClipData, with no data Uri on the intent; the
        // empty label is not read by the test.
        ClipData clip = ClipData.newRawUri("", picked(a, "a.png", "first picture"));
        clip.addItem(new ClipData.Item(picked(a, "b.png", "second picture")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // Both files must be on the server before either is compared.
        AppHarness.waitUntil("the uploads", () -> onServer("Documents/a.png") != null && onServer("Documents/b.png") != null);
        assertEquals("first picture", onServer("Documents/a.png"));
        assertEquals("second picture", onServer("Documents/b.png"));
    }

    /** A file another device holds locked is refused (409) and stays as it was. */
    @Test
    public void uploadOverAFileLockedElsewhereIsRefused() throws Exception {
        // A second session for the same account takes the lock, so the refusal comes from another
        // holder, not from this app's own session.
        String token = AppHarness.otherSessionToken(server, AppHarness.EMAIL, AppHarness.PASSWORD);
        AppHarness.serverCall(server, token, "POST", "/namespace/n.svc/jsonlockfileex", null, "<JsonDistributedLockFileEx><Path>Documents/notes.txt</Path><HostId>laptop</HostId><HostName>Laptop</HostName></JsonDistributedLockFileEx>");
        MainActivity a = AppHarness.signIn(server);
        open(a, "Documents").mFabUpload.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked(a, "notes.txt", "overwritten")));
        // The expected toast is the two strings joined with no separator.
        String refused = a.getString(R.string.failed_upload_response) + a.getString(R.string.file_locked);
        AppHarness.waitUntil("the refusal", () -> refused.equals(AppHarness.lastToast()));
        // The server copy keeps its old "notes" text after the refusal.
        assertEquals("notes", onServer("Documents/notes.txt"));
    }

    /** The camera button; the camera app writes the photo behind the Uri it was given. */
    @Test
    public void uploadACameraPhoto() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // This entry gives ACTION_IMAGE_CAPTURE an activity to resolve to in Robolectric's package
        // manager.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        open(a, "Documents").mFabCamera.performClick();
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // The photo's name comes from the last segment of the EXTRA_OUTPUT Uri; the test then
        // writes the photo bytes under that name, doing the camera app's part.
        String name = ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        Files.write(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name).toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        // With EXTRA_OUTPUT set, the camera returns no data intent, so null is passed.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        AppHarness.waitUntil("the photo", () -> onServer("Documents/" + name) != null);
        assertEquals("jpeg bytes", onServer("Documents/" + name));
    }

    /** The scan button; the scanner hands back its picture, which goes up as a JPEG. */
    @Test
    public void uploadAScan() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        open(a, "Documents").mFabScan.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // The scanner activity is run from the intent the app started, and its result code and
        // intent are passed back unchanged.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        Intent result = shadowOf(scanner).getResultIntent();
        Uri scanned = result.getParcelableExtra("scannedResult");
        shadowOf(a).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), result);
        // The app chooses the scan's file name, so the wait counts .jpg files instead of looking
        // for a fixed name.
        AppHarness.waitUntil("the scan", () -> jpegs("Documents").length == 1);
        assertTrue(new File(data, "files/Documents/" + jpegs("Documents")[0]).length() > 0);
        // The scanned picture handed back is deleted from the external pictures folder once it has
        // been uploaded.
        assertFalse(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), scanned.getLastPathSegment()).exists());
    }

    /** Offline, the picked file is queued as a SYNCPUT task instead of sent. */
    @Test
    public void uploadWhileOfflineQueuesASyncTask() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        DirListFragment docs = open(a, "Documents");
        // The network goes away only after the folder page has loaded, so the listing itself was
        // fetched online.
        AppHarness.noNetwork(a);
        docs.mFabUpload.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked(a, "later.txt", "sent later")));
        // A TaskManager of its own reads the queued task from storage and is closed once it has.
        TaskManager tm = new TaskManager(a);
        tm.Open();
        AppHarness.waitUntil("the queued task", () -> !tm.GetAllTasks().isEmpty());
        GladTask t = tm.GetAllTasks().get(0);
        tm.Close();
        assertEquals("SYNCPUT", t.mTaskName);
        // The task names the server path in its first parameter and the local copy's path in its
        // second, which still holds the picked text.
        assertEquals("Documents/later.txt", t.mTaskPara1);
        assertEquals("sent later", new String(Files.readAllBytes(new File(t.mTaskPara2).toPath()), StandardCharsets.UTF_8));
        assertEquals(null, onServer("Documents/later.txt"));
    }

    /** Another app sends one file; the user picks a folder and taps "Upload here". */
    @Test
    public void receiveAFileFromAnotherApp() throws Exception {
        // Signing in and then finishing keeps the session, so the share below opens a new
        // MainActivity that is already signed in.
        AppHarness.signIn(server).finish();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, picked(RuntimeEnvironment.getApplication(), "shared.txt", "from another app"));
        MainActivity a = AppHarness.launch(send).get();
        DirListFragment docs = open(a, "Documents");
        // In upload mode only folders are offered, and Documents holds only files, so its list is
        // empty.
        assertEquals(0, docs.listAdapter.getCount()); // only folders are offered
        assertEquals(View.VISIBLE, docs.mFabUploadHere.getVisibility());
        docs.mFabUploadHere.performClick();
        // The activity finishes once the shared file is up, which is the signal to check the
        // server.
        AppHarness.waitUntil("the upload", () -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("from another app", onServer("Documents/shared.txt"));
        assertFalse(new File(a.mUploadFile).exists()); // the app's cached copy
    }

    /** Several files at once go up through the multi-file upload. */
    @Test
    public void receiveSeveralFilesFromAnotherApp() throws Exception {
        AppHarness.signIn(server).finish();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(picked(RuntimeEnvironment.getApplication(), "one.txt", "first"));
        uris.add(picked(RuntimeEnvironment.getApplication(), "two.txt", "second"));
        // ACTION_SEND_MULTIPLE carries its Uris as an ArrayList under EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        MainActivity a = AppHarness.launch(send).get();
        open(a, "Documents").mFabUploadHere.performClick();
        AppHarness.waitUntil("the upload", () -> a.isFinishing());
        assertEquals("first", onServer("Documents/one.txt"));
        assertEquals("second", onServer("Documents/two.txt"));
    }

    /** The upload mode's cancel item hands nothing back and uploads nothing. */
    @Test
    public void cancelReceivingAFile() throws Exception {
        AppHarness.signIn(server).finish();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, picked(RuntimeEnvironment.getApplication(), "shared.txt", "from another app"));
        MainActivity a = AppHarness.launch(send).get();
        open(a, "Documents");
        // Rebuilding the menu and draining the main looper makes the toolbar show the upload
        // mode's items before one is clicked.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.dirfrag_cancel_intent).isVisible());
        shadowOf(a).clickMenuItem(R.id.dirfrag_cancel_intent);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Cancelling also leaves upload mode, not only the activity.
        assertFalse(a.mUploadAction);
        assertEquals(null, onServer("Documents/shared.txt"));
    }

    /** The folder page's popup, a new name. */
    @Test
    public void renameAFileFromTheFolderPage() {
        MainActivity a = AppHarness.signIn(server);
        open(a, "Documents");
        // The row's popup menu, with the entry whose label is the rename string.
        AppHarness.rowPopup(a, "Documents", "notes.txt", R.string.rename);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.editNewFileName)).setText("minutes.txt");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.waitForRow(a, "Documents", "minutes.txt");
        assertEquals("notes", onServer("Documents/minutes.txt"));
        assertEquals(null, onServer("Documents/notes.txt"));
    }

    /** An emptied name is refused before any call. */
    @Test
    public void renameToAnEmptyNameIsRefused() {
        MainActivity a = AppHarness.signIn(server);
        // The rename dialog is opened this time from the file page's menu.
        AppHarness.fileMenu(openFile(a, "Documents", "notes.txt"), R.id.menu_rename, true);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.editNewFileName)).setText("");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        // The latest dialog is now the error box, not the rename dialog.
        AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The box's text is read from the standard message view.
        assertEquals(a.getString(R.string.mainactivity_name_required), ((TextView) box.findViewById(android.R.id.message)).getText().toString());
        assertEquals("notes", onServer("Documents/notes.txt"));
    }

    /** The file page's delete item, confirmed; the app goes back to the folder. */
    @Test
    public void deleteAFileFromItsPage() {
        MainActivity a = AppHarness.signIn(server);
        AppHarness.fileMenu(openFile(a, "Documents", "notes.txt"), R.id.menu_delete, true);
        AppHarness.confirmDialog();
        AppHarness.waitUntil("the deletion", () -> onServer("Documents/notes.txt") == null);
        // Deleting from the file page must leave the app on the Documents folder page.
        AppHarness.waitUntil("the folder page", () -> AppHarness.folderPage(a, "Documents") != null && a.GetCurrentDir().equals("Documents"));
        // Waiting for a remaining row first shows the list has loaded, so the absence check below
        // cannot pass on an empty list.
        AppHarness.waitForRow(a, "Documents", "plan.txt");
        assertFalse(has(AppHarness.folderPage(a, "Documents"), "notes.txt"));
    }

    /** A folder from the folder page's popup. */
    @Test
    public void deleteAFolder() {
        MainActivity a = AppHarness.signIn(server);
        // An empty folder name stands for the root.
        AppHarness.rowPopup(a, "", "Documents", R.string.delete);
        AppHarness.confirmDialog();
        // A deleted folder is checked by its directory no longer existing on the server.
        AppHarness.waitUntil("the deletion", () -> !new File(data, "files/Documents").exists());
        AppHarness.waitUntil("the list", () -> AppHarness.folderPage(a, "") != null && !has(AppHarness.folderPage(a, ""), "Documents"));
    }

    /** Long-press selects several items; the delete button removes them all. */
    @Test
    public void deleteSeveralItems() {
        MainActivity a = AppHarness.signIn(server);
        DirListFragment root = AppHarness.folderPage(a, "");
        // Long-pressing two rows selects both; the delete button shows only then.
        longClick(a, "", "Documents");
        longClick(a, "", "report.txt");
        assertEquals(View.VISIBLE, root.mFabDelete.getVisibility());
        root.mFabDelete.performClick();
        AppHarness.confirmDialog();
        // Both the folder and the file must be gone from the server.
        AppHarness.waitUntil("the deletion", () -> !new File(data, "files/Documents").exists() && onServer("report.txt") == null);
        AppHarness.waitUntil("the list", () -> !has(root, "Documents") && !has(root, "report.txt"));
    }

    /** Cut a file in the root, paste it in a folder; back in the root it is gone (refreshAfterCut). */
    @Test
    public void cutAndPasteAFile() {
        MainActivity a = AppHarness.signIn(server);
        // The cut is taken from the root, and the paste button then shows in another folder.
        AppHarness.rowPopup(a, "", "report.txt", R.string.cut);
        DirListFragment docs = open(a, "Documents");
        assertEquals(View.VISIBLE, docs.mFabPaste.getVisibility());
        docs.mFabPaste.performClick();
        AppHarness.waitForRow(a, "Documents", "report.txt");
        assertEquals("report body", onServer("Documents/report.txt"));
        assertEquals(null, onServer("report.txt"));
        // Back in the root, the list must be refreshed so the moved file is no longer shown.
        a.onBackPressed();
        AppHarness.waitUntil("the root without it", () -> a.GetCurrentDir().isEmpty() && !has(AppHarness.folderPage(a, ""), "report.txt"));
    }

    /** Pasting in the folder it came from: a copy gets a new name, a cut is refused. */
    @Test
    public void pasteIntoTheSameFolder() {
        MainActivity a = AppHarness.signIn(server);
        DirListFragment docs = open(a, "Documents");
        AppHarness.rowPopup(a, "Documents", "notes.txt", R.string.copy);
        docs.mFabPaste.performClick();
        // A copy's name carries a counter between "copy (" and ") notes.txt", so it is found by
        // prefix and suffix instead of a fixed name.
        String[] copies = new File(data, "files/Documents").list((d, n) -> n.startsWith("copy (") && n.endsWith(") notes.txt"));
        assertEquals(1, copies.length);
        assertEquals("notes", onServer("Documents/" + copies[0]));
        AppHarness.rowPopup(a, "Documents", "plan.txt", R.string.cut);
        docs.mFabPaste.performClick();
        // The refusal toast is the source path, a space, and the message.
        assertEquals("Documents/plan.txt " + a.getString(R.string.paste_to_same_folder_fail), AppHarness.lastToast());
        assertEquals("the plan", onServer("Documents/plan.txt"));
    }

    /** Copy a folder into another; the source stays. */
    @Test
    public void copyAndPasteAFolder() throws Exception {
        // The folder is made on the server before sign-in, so the root lists it beside Documents.
        AppHarness.write(data, "files/Archive/old.txt", "old");
        MainActivity a = AppHarness.signIn(server);
        AppHarness.rowPopup(a, "", "Documents", R.string.copy);
        open(a, "Archive").mFabPaste.performClick();
        AppHarness.waitForRow(a, "Archive", "Documents");
        assertEquals("notes", onServer("Archive/Documents/notes.txt"));
        assertEquals("the plan", onServer("Archive/Documents/plan.txt"));
        // After a copy, the source folder keeps its files.
        assertEquals("notes", onServer("Documents/notes.txt"));
    }

    private String[] jpegs(String dir) {
        String[] l = new File(data, "files/" + dir).list((d, n) -> n.endsWith(".jpg"));
        // File.list returns null while the folder does not exist; an empty array keeps the polled
        // length check from throwing.
        return l == null ? new String[0] : l;
    }

    /** A file another app offers, as a content Uri of the app's FileProvider. */
    private static Uri picked(Context a, String name, String text) throws Exception {
        // Files are written to the app's external pictures folder, whose parent directories are
        // made first.
        File f = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The authority must match the app's FileProvider, or getUriForFile throws.
        return FileProvider.getUriForFile(a, "com.dalrenex.triofox.provider", f);
    }

    private String onServer(String path) {
        return AppHarness.readFile(new File(data, "files/" + path));
    }

    /** Opens a folder of the root and waits for its page. */
    private static DirListFragment open(MainActivity a, String folder) {
        AppHarness.clickRow(a, "", folder);
        // The page must exist and show its list container, meaning the listing has loaded, before
        // it is returned.
        AppHarness.waitUntil(folder, () -> AppHarness.folderPage(a, folder) != null && AppHarness.folderPage(a, folder).mListContainer.getVisibility() == View.VISIBLE);
        return AppHarness.folderPage(a, folder);
    }

    /**
     * Rows are matched by their Key against the adapter's current items.
     */
    private static boolean has(DirListFragment f, String name) {
        for (int i = 0; i < f.listAdapter.getCount(); i++)
            if (name.equals(f.listAdapter.getItem(i).Key))
                return true;
        return false;
    }

    private static void longClick(MainActivity a, String dir, String name) {
        // waitForRow returns the row's position, which is then passed as the position and as the
        // id.
        int i = AppHarness.waitForRow(a, dir, name);
        ListView l = AppHarness.folderPage(a, dir).mList;
        // The long-click listener is called directly, with no touch events.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), i, i);
    }

    /** A dialog button's click reaches its listener through the main looper. */
    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a root folder's page, then the page of one of its files.
     */
    private static FileFragment openFile(MainActivity a, String folder, String file) {
        open(a, folder);
        return AppHarness.openFile(a, folder, file);
    }
}
