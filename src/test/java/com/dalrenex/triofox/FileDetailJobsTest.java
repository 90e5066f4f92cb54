package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** J25-J28: more info and activities, version history, restoring a deleted file, creating a folder. */
@RunWith(RobolectricTestRunner.class)
public class FileDetailJobsTest {
    private File data;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        data = AppHarness.dataDir();
        server = AppHarness.server(data).start(0);
        GladSettings.mTableCreated.clear();
        MainActivity.ShowDeletedMode = 1; // a fresh start hides deleted items
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** J25: a file's more info: size, lock holder, shares, public link; its activities; its versions button (J26). */
    @Test
    public void moreInfoAndActivitiesOfAFile() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        post("jsonlockfileex", "<Path>Documents/notes.txt</Path><HostId>laptop-1</HostId><HostName>Ann's laptop</HostName>");
        post("jsonshare", "<Path>Documents/notes.txt</Path><EmailAccts>bob@example.com</EmailAccts>");
        post("peerenabledisablepubliclink", "<PathLocation>Documents/notes.txt</PathLocation><EnableDisable>true</EnableDisable>");
        upload("Documents/notes.txt", "notes v2");
        clickRow(a, "", "Documents");
        popup(a, "Documents", "notes.txt", R.string.more_info_title);

        View v = waitFor(a, MoreInfoFragmentDialog.class).getView();
        AppHarness.waitUntil("the info", () -> text(v, R.id.size).equals(a.getString(R.string.size, "8 Bytes")));
        assertEquals(a.getString(R.string.locked_by, AppHarness.EMAIL, "Ann's laptop"), text(v, R.id.fileLock));
        assertTrue(((CheckedTextView) v.findViewById(R.id.hasPublicLink)).isChecked());
        assertEquals(1, ((RecyclerView) v.findViewById(R.id.shares)).getAdapter().getItemCount());

        tab(a, 1);
        View act = waitFor(a, ActivitiesFragmentDialog.class).getView();
        RecyclerView changes = act.findViewById(R.id.activities);
        AppHarness.waitUntil("the changes", () -> changes.getAdapter().getItemCount() == 3);
        AppHarness.waitUntil("the preview", () -> act.findViewById(R.id.placeholder).getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.uploaded), text(changes.getChildAt(0), R.id.action));

        tab(a, 0);
        v.findViewById(R.id.versionImage).performClick();
        versions(a, 2);
        assertNull(find(a, ActivitiesInfoFragmentSheetDialog.class));
    }

    /** J25: a folder's info and the changes inside it; a file gone from the server gives no info. */
    @Test
    public void folderInfoAndChangesThenAFileGoneFromTheServer() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        upload("Documents/minutes.txt", "met at ten");
        popup(a, "", "Documents", R.string.more_info_title);
        View v = waitFor(a, MoreInfoFragmentDialog.class).getView();
        assertEquals(a.getString(R.string.folder_info), text(v, R.id.fileInfoHeader));
        tab(a, 1);
        RecyclerView changes = waitFor(a, ActivitiesFragmentDialog.class).getView().findViewById(R.id.activities);
        AppHarness.waitUntil("the changes", () -> changes.getAdapter().getItemCount() == 1);
        assertEquals("minutes.txt", text(changes.getChildAt(0), R.id.localName));

        find(a, ActivitiesInfoFragmentSheetDialog.class).dismiss();
        call("DELETE", "jsonfile/", "report.txt", "");
        popup(a, "", "report.txt", R.string.more_info_title);
        View gone = waitFor(a, MoreInfoFragmentDialog.class).getView();
        AppHarness.waitUntil("the refusal", () -> a.getString(R.string.file_more_info_load_failed).equals(AppHarness.lastToast()));
        assertEquals(View.GONE, gone.findViewById(R.id.fileLock).getVisibility());
    }

    /** J26: the row's version badge lists the versions; an old one is downloaded, restored, another deleted; back to the folder. */
    @Test
    public void versionsAreDownloadedRestoredAndDeleted() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        upload("Documents/notes.txt", "notes v2");
        upload("Documents/notes.txt", "notes v3");
        clickRow(a, "", "Documents");
        TextView badge = rowView(a, "Documents", "notes.txt").findViewById(R.id.versionIcon);
        assertEquals("v3", badge.getText().toString());
        badge.performClick();
        ListView rows = versions(a, 3);
        // the current content can be neither deleted nor restored
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.revicrestore).getVisibility());

        rows.getChildAt(2).findViewById(R.id.revicdownload).performClick();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        File temp = new File(a.getExternalFilesDir(null), "notes.txt");
        AppHarness.waitUntil("the old version downloaded", () -> temp.isFile() && "notes".equals(read(temp)));

        rows.getChildAt(2).findViewById(R.id.revicrestore).performClick();
        yes();
        assertEquals("notes", read(new File(data, "files/Documents/notes.txt")));
        rows = versions(a, 4);
        rows.getChildAt(1).findViewById(R.id.revicdelete).performClick();
        yes();
        versions(a, 3);
        assertFalse(new File(data, "versions/Documents/notes.txt@@3").exists());

        shadowOf(a).clickMenuItem(android.R.id.home);
        AppHarness.waitUntil("the folder", () -> page(a, "Documents") != null);
        assertEquals("Documents", a.GetCurrentDir());
    }

    /** J27: deleted items shown; a folder cannot be restored, a file deleted elsewhere is; a cut waiting to be pasted is kept. */
    @Test
    public void restoreADeletedFile() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        call("POST", "createdir", "Old", "");
        call("DELETE", "jsonfile/", "Old", "");
        call("DELETE", "jsonfile/", "Documents/plan.txt", "");
        popup(a, "", "report.txt", R.string.cut);
        shadowOf(a).clickMenuItem(R.id.dirfrag_show_deleted);
        restore(a, "", "Old");
        assertEquals(a.getString(R.string.cannot_restore_folder), AppHarness.lastToast());

        clickRow(a, "", "Documents");
        restore(a, "Documents", "plan.txt");
        assertEquals("the plan", read(new File(data, "files/Documents/plan.txt")));
        AppHarness.waitUntil("the restored row", () -> node(a, "Documents", "plan.txt").LastOp != 'd');

        // the cut from the root is pasted here; going back shows the root without it
        page(a, "Documents").getView().findViewById(R.id.dirlist_fab_paste).performClick();
        assertTrue(new File(data, "files/Documents/report.txt").isFile());
        a.onBackPressed();
        AppHarness.waitUntil("the root without the moved file", () -> node(a, "", "report.txt") == null);
    }

    /** J28: the folder page's add button creates a folder where the user is; an empty name is refused. */
    @Test
    public void createAFolderInTheCurrentFolder() {
        MainActivity a = AppHarness.signIn(server);
        clickRow(a, "", "Documents");
        row(a, "Documents", "notes.txt");
        page(a, "Documents").getView().findViewById(R.id.dirlist_fab_new_folder).performClick();
        CreateFolderDlg dlg = waitFor(a, CreateFolderDlg.class);
        dlg.getView().findViewById(R.id.create_folder_ok).performClick();
        assertEquals(a.getString(R.string.mainactivity_name_required), AppHarness.lastToast());
        assertEquals("@addfolder", a.GetCurrentDir());

        ((TextView) dlg.getView().findViewById(R.id.create_folder_name)).setText("Minutes");
        dlg.getView().findViewById(R.id.create_folder_ok).performClick();
        AppHarness.waitUntil("the new folder", () -> node(a, "Documents", "Minutes") != null);
        assertTrue(new File(data, "files/Documents/Minutes").isDirectory());
        assertFalse(new File(data, "files/Minutes").exists());
    }

    /** The version page's list, once it holds n rows. */
    private static ListView versions(MainActivity a, int n) {
        VersionFileRevisions vf = waitFor(a, VersionFileRevisions.class);
        AppHarness.waitUntil("the versions", () -> vf.listAdapter.getCount() == n && vf.mListShown);
        layout(vf.mList);
        return vf.mList;
    }

    /** Another device of Ann's calls the server. */
    private void post(String op, String fields) throws Exception {
        call("POST", op, null, "<L xmlns=\"http://tempuri.org/\">" + fields + "</L>");
    }

    private void upload(String path, String text) throws Exception {
        call("PUT", "/storage/proxiedupload.up", path, text);
    }

    private void call(String method, String op, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + (op.startsWith("/") ? op : "/namespace/n.svc/" + op)).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("x-glad-token", token());
        if (path != null)
            c.setRequestProperty("x-glad-altpath", URLEncoder.encode(path, "UTF-8"));
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"Success\":true"));
    }

    private static String token() {
        GladSettings gs = new GladSettings();
        String token = gs.GetSetting("ltoken");
        gs.Close();
        return token;
    }

    /** The more-info sheet's tab: 0 more info, 1 activities. */
    private static void tab(MainActivity a, int i) {
        ((ViewPager2) find(a, ActivitiesInfoFragmentSheetDialog.class).getView().findViewById(R.id.bottomSheetViewPager)).setCurrentItem(i, false);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static FileNode node(MainActivity a, String dir, String name) {
        DirListFragment f = page(a, dir);
        for (int i = 0; f != null && i < f.listAdapter.getCount(); i++)
            if (name.equals(f.listAdapter.getItem(i).Key))
                return f.listAdapter.getItem(i);
        return null;
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
    }

    private static void clickRow(MainActivity a, String dir, String name) {
        int i = row(a, dir, name);
        ListView l = page(a, dir).mList;
        l.performItemClick(l.getChildAt(i), i, i);
    }

    private static View rowView(MainActivity a, String dir, String name) {
        int i = row(a, dir, name);
        return page(a, dir).mList.getChildAt(i);
    }

    /** The folder page's item popup (the row's more-options button), then the item with that title. */
    private static void popup(MainActivity a, String dir, String name, int title) {
        rowView(a, dir, name).findViewById(R.id.moreOptions).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < p.getMenu().size(); i++) {
            MenuItem item = p.getMenu().getItem(i);
            if (a.getString(title).contentEquals(item.getTitle())) {
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no popup item " + a.getString(title));
    }

    /** A deleted item's tap offers only Restore. */
    private static void restore(MainActivity a, String dir, String name) {
        clickRow(a, dir, name);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, p.getMenu().size());
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(0));
    }

    private static int row(MainActivity a, String dir, String name) {
        int[] at = {-1};
        AppHarness.waitUntil("the row " + name, () -> {
            DirListFragment f = page(a, dir);
            if (f == null)
                return false;
            layout(f.mList);
            for (int i = 0; i < f.listAdapter.getCount(); i++)
                if (name.equals(f.listAdapter.getItem(i).Key))
                    at[0] = i;
            return at[0] >= 0;
        });
        return at[0];
    }

    private static DirListFragment page(MainActivity a, String dir) {
        for (DirListFragment f : all(a.getSupportFragmentManager(), DirListFragment.class, new ArrayList<>()))
            if (dir.equals(f.getCurrentDir()) && f.getView() != null)
                return f;
        return null;
    }

    private static <T extends Fragment> T waitFor(MainActivity a, Class<T> c) {
        AppHarness.waitUntil(c.getSimpleName(), () -> {
            T f = find(a, c);
            return f != null && f.getView() != null;
        });
        return find(a, c);
    }

    private static <T> T find(MainActivity a, Class<T> c) {
        List<T> l = all(a.getSupportFragmentManager(), c, new ArrayList<>());
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> all(FragmentManager fm, Class<T> c, List<T> out) {
        for (Fragment f : fm.getFragments()) {
            if (!f.isAdded())
                continue;
            if (c.isInstance(f))
                out.add((T) f);
            all(f.getChildFragmentManager(), c, out);
        }
        return out;
    }
}
