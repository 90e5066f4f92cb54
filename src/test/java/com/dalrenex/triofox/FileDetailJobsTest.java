/*
 * Robolectric tests that drive the signed-in main screen against a stub server to check file
 * details: the more-info sheet and its activities tab, version history, restoring deleted items
 * and creating folders. Before each test a server is started over a data directory, and it is
 * stopped after the test. Each test signs in, sets up server state through `call` as if another
 * client of the same account acted, then works the UI through `AppHarness`. It checks both the
 * views and the files under the data directory that the server writes. `versions`, `tab`, `node`
 * and `restore` wrap the waits and taps that several tests repeat.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import stubserver.StubServer;

/** More info and activities, version history, restoring a deleted file, creating a folder. */
@RunWith(RobolectricTestRunner.class)
public class FileDetailJobsTest {
    /**
     * Storage directory behind the stub server; tests read `files/...` and `versions/...` under it
     * to see what the server holds after a UI action.
     */
    private File data;
    private StubServer server;

    /**
     * Runs before every test, so each test talks to its own server instance.
     */
    @Before
    public void startServer() throws Exception {
        data = AppHarness.dataDir();
        server = AppHarness.server(data).start(0);
    }

    /**
     * JUnit runs this even when a test fails, so a failed test does not leave its server running.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** A file's more info: size, lock holder, shares, public link; its activities; its versions button. */
    @Test
    public void moreInfoAndActivitiesOfAFile() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        // The lock, share and public link are made on the server before any sheet opens, so the
        // more-info sheet finds all three on its first load.
        post("jsonlockfileex", "<Path>Documents/notes.txt</Path><HostId>laptop-1</HostId><HostName>Ann's laptop</HostName>");
        post("jsonshare", "<Path>Documents/notes.txt</Path><EmailAccts>bob@example.com</EmailAccts>");
        post("peerenabledisablepubliclink", "<PathLocation>Documents/notes.txt</PathLocation><EnableDisable>true</EnableDisable>");
        // "notes v2" is 8 characters, 8 bytes in UTF-8, which is why the size line below expects
        // "8 Bytes"; the upload also gives the file a second version.
        upload("Documents/notes.txt", "notes v2");
        AppHarness.clickRow(a, "", "Documents");
        AppHarness.rowPopup(a, "Documents", "notes.txt", R.string.more_info_title);

        View v = AppHarness.waitForFragment(a, MoreInfoFragmentDialog.class).getView();
        // The info loads asynchronously, so the test polls until the size line is filled before
        // reading the other fields.
        AppHarness.waitUntil("the info", () -> text(v, R.id.size).equals(a.getString(R.string.size, "8 Bytes")));
        // The lock was taken with this account's own token, so the holder shows as the signed-in
        // address together with the other device's host name.
        assertEquals(a.getString(R.string.locked_by, AppHarness.EMAIL, "Ann's laptop"), text(v, R.id.fileLock));
        assertTrue(((CheckedTextView) v.findViewById(R.id.hasPublicLink)).isChecked());
        // One share row, for the one address shared above.
        assertEquals(1, ((RecyclerView) v.findViewById(R.id.shares)).getAdapter().getItemCount());

        tab(a, 1);
        View act = AppHarness.waitForFragment(a, ActivitiesFragmentDialog.class).getView();
        RecyclerView changes = act.findViewById(R.id.activities);
        // Waits for three entries; row 0 is the newest, the upload.
        AppHarness.waitUntil("the changes", () -> changes.getAdapter().getItemCount() == 3);
        // The placeholder hides once the preview has loaded.
        AppHarness.waitUntil("the preview", () -> act.findViewById(R.id.placeholder).getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.uploaded), text(changes.getChildAt(0), R.id.action));

        tab(a, 0);
        // Back on tab 0, the version icon opens the version page; it shows two rows, the seeded
        // content and the one upload, and the sheet is gone once it opens.
        v.findViewById(R.id.versionImage).performClick();
        versions(a, 2);
        assertNull(AppHarness.findFragment(a, ActivitiesInfoFragmentSheetDialog.class));
    }

    /** A folder's info and the changes inside it; a file gone from the server gives no info. */
    @Test
    public void folderInfoAndChangesThenAFileGoneFromTheServer() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        // Gives the folder exactly one change inside it, which the activities tab must list by
        // file name.
        upload("Documents/minutes.txt", "met at ten");
        AppHarness.rowPopup(a, "", "Documents", R.string.more_info_title);
        View v = AppHarness.waitForFragment(a, MoreInfoFragmentDialog.class).getView();
        assertEquals(a.getString(R.string.folder_info), text(v, R.id.fileInfoHeader));
        tab(a, 1);
        RecyclerView changes = AppHarness.waitForFragment(a, ActivitiesFragmentDialog.class).getView().findViewById(R.id.activities);
        AppHarness.waitUntil("the changes", () -> changes.getAdapter().getItemCount() == 1);
        assertEquals("minutes.txt", text(changes.getChildAt(0), R.id.localName));

        // The sheet is closed first so that the next row popup acts on the folder list and not on
        // the sheet.
        AppHarness.findFragment(a, ActivitiesInfoFragmentSheetDialog.class).dismiss();
        // The file is removed on the server while its row is still listed, so its info request
        // must fail.
        call("DELETE", "jsonfile/", "report.txt", "");
        AppHarness.rowPopup(a, "", "report.txt", R.string.more_info_title);
        View gone = AppHarness.waitForFragment(a, MoreInfoFragmentDialog.class).getView();
        AppHarness.waitUntil("the refusal", () -> a.getString(R.string.file_more_info_load_failed).equals(AppHarness.lastToast()));
        // With no info loaded, the lock line stays hidden.
        assertEquals(View.GONE, gone.findViewById(R.id.fileLock).getVisibility());
    }

    /** The more-info sheet and its tabs come back with their file when the screen is recreated. */
    @Test
    public void moreInfoComesBackWithItsFileAfterTheScreenIsRecreated() {
        // `launch` returns the controller so that the test can recreate the activity later.
        ActivityController<MainActivity> c = AppHarness.launch(null);
        AppHarness.signIn(c.get(), server);
        AppHarness.rowPopup(c.get(), "", "report.txt", R.string.more_info_title);
        AppHarness.waitForFragment(c.get(), MoreInfoFragmentDialog.class);
        tab(c.get(), 1);
        AppHarness.waitForFragment(c.get(), ActivitiesFragmentDialog.class);
        // Recreating destroys and rebuilds the activity; both restored fragments must still name
        // the same file.
        c.recreate();
        MainActivity a = c.get();
        assertEquals("report.txt", text(AppHarness.waitForFragment(a, MoreInfoFragmentDialog.class).getView(), R.id.filePath));
        assertEquals("report.txt", text(AppHarness.waitForFragment(a, ActivitiesFragmentDialog.class).getView(), R.id.filePath));
    }

    /** The row's version badge lists the versions; an old one is downloaded, restored, another deleted; back to the folder. */
    @Test
    public void versionsAreDownloadedRestoredAndDeleted() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        upload("Documents/notes.txt", "notes v2");
        upload("Documents/notes.txt", "notes v3");
        AppHarness.clickRow(a, "", "Documents");
        // Two uploads on top of the seeded content make three versions, so the badge reads "v3".
        TextView badge = AppHarness.rowView(a, "Documents", "notes.txt").findViewById(R.id.versionIcon);
        assertEquals("v3", badge.getText().toString());
        badge.performClick();
        // Row 0 holds the current content, row 2 the oldest, the seeded "notes".
        ListView rows = versions(a, 3);
        // the current content can be neither deleted nor restored
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.revicrestore).getVisibility());

        // Downloading asks for a save place through the system picker; the content is first
        // written to a copy in the app's external files directory.
        rows.getChildAt(2).findViewById(R.id.revicdownload).performClick();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        File temp = new File(a.getExternalFilesDir(null), "notes.txt");
        AppHarness.waitUntil("the old version downloaded", () -> temp.isFile() && "notes".equals(AppHarness.readFile(temp)));

        // Restoring row 2 writes the seeded "notes" back as the current content and adds a
        // version, so the list grows from 3 to 4 rows.
        rows.getChildAt(2).findViewById(R.id.revicrestore).performClick();
        AppHarness.confirmDialog();
        assertEquals("notes", AppHarness.readFile(new File(data, "files/Documents/notes.txt")));
        rows = versions(a, 4);
        // After the restore the rows are v4, v3, v2, v1, so row 1 is v3; deleting it removes
        // `notes.txt@@3` from the server's version store.
        rows.getChildAt(1).findViewById(R.id.revicdelete).performClick();
        AppHarness.confirmDialog();
        versions(a, 3);
        assertFalse(new File(data, "versions/Documents/notes.txt@@3").exists());

        // The toolbar's home button leaves the version page for the Documents folder.
        shadowOf(a).clickMenuItem(android.R.id.home);
        AppHarness.waitUntil("the folder", () -> AppHarness.folderPage(a, "Documents") != null);
        assertEquals("Documents", a.GetCurrentDir());
    }

    /** Deleted items shown; a folder cannot be restored, a file deleted elsewhere is; a cut waiting to be pasted is kept. */
    @Test
    public void restoreADeletedFile() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        // A folder is made and deleted, and a file inside Documents is deleted, so that the
        // deleted view has one of each kind.
        call("POST", "createdir", "Old", "");
        call("DELETE", "jsonfile/", "Old", "");
        call("DELETE", "jsonfile/", "Documents/plan.txt", "");
        // The cut stays pending through the following steps; the paste at the end proves it was
        // kept.
        AppHarness.rowPopup(a, "", "report.txt", R.string.cut);
        // Turns on the listing of deleted items, which makes their rows offer only Restore.
        shadowOf(a).clickMenuItem(R.id.dirfrag_show_deleted);
        restore(a, "", "Old");
        assertEquals(a.getString(R.string.cannot_restore_folder), AppHarness.lastToast());

        AppHarness.clickRow(a, "", "Documents");
        restore(a, "Documents", "plan.txt");
        assertEquals("the plan", AppHarness.readFile(new File(data, "files/Documents/plan.txt")));
        // Once restored, the row's `LastOp` is no longer 'd', meaning it is no longer marked
        // deleted.
        AppHarness.waitUntil("the restored row", () -> node(a, "Documents", "plan.txt").LastOp != 'd');

        // the cut from the root is pasted here; going back shows the root without it
        AppHarness.folderPage(a, "Documents").getView().findViewById(R.id.dirlist_fab_paste).performClick();
        // The file cut at the root lands in Documents on the server.
        assertTrue(new File(data, "files/Documents/report.txt").isFile());
        a.onBackPressed();
        // Back at the root, the moved file's row is gone.
        AppHarness.waitUntil("the root without the moved file", () -> node(a, "", "report.txt") == null);
    }

    /** The folder page's add button creates a folder where the user is; an empty name is refused. */
    @Test
    public void createAFolderInTheCurrentFolder() {
        MainActivity a = AppHarness.signIn(server);
        AppHarness.clickRow(a, "", "Documents");
        AppHarness.waitForRow(a, "Documents", "notes.txt");
        // The add button on the Documents page opens the create-folder dialog for that folder.
        AppHarness.folderPage(a, "Documents").getView().findViewById(R.id.dirlist_fab_new_folder).performClick();
        CreateFolderDlg dlg = AppHarness.waitForFragment(a, CreateFolderDlg.class);
        // OK with an empty name is refused; the dialog stays open and the current dir still reads
        // `@addfolder`.
        dlg.getView().findViewById(R.id.create_folder_ok).performClick();
        assertEquals(a.getString(R.string.mainactivity_name_required), AppHarness.lastToast());
        assertEquals("@addfolder", a.GetCurrentDir());

        ((TextView) dlg.getView().findViewById(R.id.create_folder_name)).setText("Minutes");
        dlg.getView().findViewById(R.id.create_folder_ok).performClick();
        // The folder shows up in the Documents list and is created only under Documents, not at
        // the root.
        AppHarness.waitUntil("the new folder", () -> node(a, "Documents", "Minutes") != null);
        assertTrue(new File(data, "files/Documents/Minutes").isDirectory());
        assertFalse(new File(data, "files/Minutes").exists());
    }

    /** The version page's list, once it holds n rows. */
    private static ListView versions(MainActivity a, int n) {
        // Waits until the list has `n` rows and is shown, then lays it out so that `getChildAt`
        // returns real row views.
        VersionFileRevisions vf = AppHarness.waitForFragment(a, VersionFileRevisions.class);
        AppHarness.waitUntil("the versions", () -> vf.listAdapter.getCount() == n && vf.mListShown);
        AppHarness.layout(vf.mList);
        return vf.mList;
    }

    /** Another device of Ann's calls the server. */
    private void post(String op, String fields) throws Exception {
        // Wraps the fields in the `L` element of the tempuri namespace that the service's XML
        // calls expect.
        call("POST", op, null, "<L xmlns=\"http://tempuri.org/\">" + fields + "</L>");
    }

    private void upload(String path, String text) throws Exception {
        // The op starts with "/", so `call` sends it unchanged, with the path as the target and
        // the text as the body.
        call("PUT", "/storage/proxiedupload.up", path, text);
    }

    private void call(String method, String op, String path, String body) throws Exception {
        // Uses the app's own saved `ltoken`, so the server treats the call as the same account. An
        // op without a leading slash gets the service prefix, for example "jsonshare" becomes
        // "/namespace/n.svc/jsonshare".
        String answer = AppHarness.serverCall(server, AppHarness.setting("ltoken"), method, op.startsWith("/") ? op : "/namespace/n.svc/" + op, path, body);
        // The server's whole answer becomes the failure message when it lacks `"Success":true`.
        assertTrue(answer, answer.contains("\"Success\":true"));
    }

    /** The more-info sheet's tab: 0 more info, 1 activities. */
    private static void tab(MainActivity a, int i) {
        ((ViewPager2) AppHarness.findFragment(a, ActivitiesInfoFragmentSheetDialog.class).getView().findViewById(R.id.bottomSheetViewPager)).setCurrentItem(i, false);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the list entry whose `Key` equals `name` on that folder's page, or null when the
     * page is not shown or no row matches.
     */
    private static FileNode node(MainActivity a, String dir, String name) {
        DirListFragment f = AppHarness.folderPage(a, dir);
        for (int i = 0; f != null && i < f.listAdapter.getCount(); i++)
            if (name.equals(f.listAdapter.getItem(i).Key))
                return f.listAdapter.getItem(i);
        return null;
    }

    /** A deleted item's tap offers only Restore. */
    private static void restore(MainActivity a, String dir, String name) {
        // A tap on a deleted row must open a popup with exactly one item, which is then run
        // through the shadow's listener.
        AppHarness.clickRow(a, dir, name);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, p.getMenu().size());
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(0));
    }
}
