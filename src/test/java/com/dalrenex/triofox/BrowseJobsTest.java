/*
 * Signs in to a seeded stub server and checks browsing through MainActivity: folder listings and
 * thumbnails, offline listings, the Recent and Shared with me virtual folders, search, the options
 * menu's view settings, the sort cycle and the file preview pager. Tests add server files by
 * writing under the stub server's data folder before or after sign-in, then read the UI back
 * through helpers. names waits until a folder page's list container is visible and returns the row
 * keys in adapter order. click finds a row by key, lays out the list and performs the item click.
 * menu builds and prepares the options menu as the user would open it.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Browsing folders, search, view options, previewing a file. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    private File data;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        data = AppHarness.dataDir();
        // A second account is added so recentAndSharedWithMe can share a folder from another user.
        server = AppHarness.server(data).addUser("bob@example.com", "pw-bob", "Bob", "Fox").start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** After sign-in the root lists the server's files; a folder opens with its pictures' thumbnails, back returns. */
    @Test
    public void browseIntoAFolderAndBack() throws Exception {
        // The picture is written before sign-in, so it is in the first listing of Documents.
        photo();
        MainActivity a = AppHarness.signIn(server);
        // The root page is keyed by the empty path.
        assertEquals("[Documents, report.txt]", names(a, "").toString());
        click(a, "", "Documents");
        assertEquals("[notes.txt, photo.png, plan.txt]", names(a, "Documents").toString());
        ListView l = AppHarness.folderPage(a, "Documents").mList;
        // The thumbnail loads after the listing, so the list is laid out on each check until row 1
        // (photo.png in the listing above) holds a bitmap wider than tall, the 40 by 30 picture
        // rather than a placeholder.
        AppHarness.waitUntil("the thumbnail", () -> {
            AppHarness.layout(l);
            Drawable d = ((ImageView) l.getChildAt(1).findViewById(R.id.thumbIcon)).getDrawable();
            return d instanceof BitmapDrawable && d.getIntrinsicWidth() > d.getIntrinsicHeight();
        });
        a.onBackPressed();
        // Back returns the pager to page 0, and the adapter's current directory to the root, the
        // empty string.
        AppHarness.waitUntil("the root again", () -> a.mViewPager2.getCurrentItem() == 0);
        assertEquals("", a.mSectionsPagerAdapter.getCurrentDir());
    }

    /** Offline, a folder seen before lists from the device; one never opened asks to try again. */
    @Test
    public void offlineListsWhatTheDeviceKept() throws Exception {
        // Archive exists only on the server and is never opened before the network goes.
        AppHarness.write(data, "files/Archive/a.txt", "a");
        MainActivity a = AppHarness.signIn(server);
        click(a, "", "Documents");
        // Listing Documents once while online is what lets the device keep it.
        names(a, "Documents");
        a.onBackPressed();
        AppHarness.noNetwork(a);
        click(a, "", "Documents");
        // The offline listing matches what was shown online, and the disconnected notice is shown.
        assertEquals("[notes.txt, plan.txt]", names(a, "Documents").toString());
        assertTrue(AppHarness.shown(a, R.id.dirlist_disconnected));
        a.onBackPressed();
        click(a, "", "Archive");
        // A folder never listed online comes up empty offline, with a no-network toast and a
        // try-again text where the list would be.
        assertEquals("[]", names(a, "Archive").toString());
        assertEquals(a.getString(R.string.no_network), AppHarness.lastToast());
        assertEquals(a.getString(R.string.please_try_again), AppHarness.folderPage(a, "Archive").mEmptyText.getText().toString());
    }

    /** The drawer's virtual folders, "Recent" and "Shared with me", then "My files" again. */
    @Test
    public void recentAndSharedWithMe() throws Exception {
        // The second account, in its own session, uploads Team/minutes.txt and shares Team with
        // the signed-in user's email before this device signs in.
        String bob = AppHarness.otherSessionToken(server, "bob@example.com", "pw-bob");
        AppHarness.serverCall(server, bob, "PUT", "/storage/proxiedupload.up", "Team/minutes.txt", "minutes");
        AppHarness.serverCall(server, bob, "POST", "/namespace/n.svc/jsonshare", null, "<JsonShareFileFolder><Path>Team</Path><EmailAccts>" + AppHarness.EMAIL + "</EmailAccts></JsonShareFileFolder>");
        MainActivity a = AppHarness.signIn(server);
        names(a, "");
        a.findViewById(R.id.recent).performClick();
        // The Recent page is keyed by a fixed identifier rather than a path.
        assertEquals("[minutes.txt]", names(a, "ACBCC443-8F37-42EE-B2F2-7B9F222E4602").toString());
        click(a, "ACBCC443-8F37-42EE-B2F2-7B9F222E4602", "minutes.txt");
        // Opening the file from Recent resolves to its real path under Team.
        assertEquals("/Team/minutes.txt", AppHarness.waitForFragment(a, FileFragment.class).mFile);
        a.findViewById(R.id.myshares).performClick();
        String shared = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
        assertEquals("[Team]", names(a, shared).toString());
        click(a, shared, "Team");
        // Folders inside Shared with me are keyed by the shared page's identifier followed by the
        // folder path.
        assertEquals("[minutes.txt]", names(a, shared + "/Team").toString());
        a.findViewById(R.id.myfiles).performClick();
        assertEquals("[Documents, Team, report.txt]", names(a, "").toString());
    }

    /** A search in the folder keeps the matching names under a "Global search" row, which searches everywhere. */
    @Test
    public void searchTheFolderThenEverywhere() throws Exception {
        AppHarness.write(data, "files/old-notes.txt", "old");
        MainActivity a = AppHarness.signIn(server);
        click(a, "", "Documents");
        names(a, "Documents");
        a.findViewById(R.id.btn_search).performClick(); // nothing typed: the folder as it was
        assertEquals("[notes.txt, plan.txt]", names(a, "Documents").toString());
        // Typing NOTE in capitals still matches notes.txt, so matching ignores case, and plan.txt
        // drops out.
        AppHarness.type(a, R.id.editSearchText, "NOTE");
        a.findViewById(R.id.btn_search).performClick();
        String global = a.getString(R.string.global_search);
        // The count reaches 2 with the Global search row plus the one match.
        AppHarness.waitUntil("the search", () -> AppHarness.folderPage(a, "Documents").listAdapter.getCount() == 2);
        assertEquals("[" + global + ", notes.txt]", names(a, "Documents").toString());
        click(a, "Documents", global);
        String search = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
        // Global search results sit on a page under their own key and include old-notes.txt from
        // the root, outside Documents.
        assertEquals("[notes.txt, old-notes.txt]", names(a, search).toString());
        click(a, search, "notes.txt");
        assertEquals("/Documents/notes.txt", AppHarness.waitForFragment(a, FileFragment.class).mFile);
        a.onBackPressed();
        // Back from the file shows the file's folder, keyed by the search page's key plus
        // /Documents, not the search results.
        assertEquals("[notes.txt, plan.txt]", names(a, search + "/Documents").toString());
    }

    /** The options menu's view mode, show deleted and refresh. */
    @Test
    public void viewModeDeletedItemsAndRefresh() throws Exception {
        // Documents has no old.txt among its current files; the deleted item comes only from the
        // server's versions store.
        AppHarness.write(data, "versions/Documents/old.txt@@1", "gone");
        MainActivity a = AppHarness.signIn(server);
        click(a, "", "Documents");
        assertEquals("[notes.txt, plan.txt]", names(a, "Documents").toString());
        DirListFragment f = AppHarness.folderPage(a, "Documents");
        // Thumbnails are hidden in the starting view mode, shown after one toggle, and the second
        // toggle restores the start.
        assertEquals(View.GONE, row(f, 0).findViewById(R.id.thumbIcon).getVisibility());
        menu(a, R.id.dirfrag_change_view);
        assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.thumbIcon).getVisibility());
        menu(a, R.id.dirfrag_change_view);

        menu(a, R.id.dirfrag_show_deleted);
        AppHarness.waitUntil("the deleted file", () -> names(a, "Documents").contains("old.txt"));
        int old = names(a, "Documents").indexOf("old.txt");
        // A deleted row's LastOp is 'd', and its name is drawn struck through.
        assertEquals('d', f.listAdapter.getItem(old).LastOp);
        TextView name = row(f, old).findViewById(R.id.filename);
        assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        menu(a, R.id.dirfrag_show_deleted);
        AppHarness.waitUntil("the deleted file hidden", () -> !names(a, "Documents").contains("old.txt"));

        // The file is added on the server after the listing, so it appears only after Refresh.
        AppHarness.write(data, "files/Documents/new.txt", "new");
        menu(a, R.id.dirfrag_refresh);
        AppHarness.waitUntil("the new file", () -> names(a, "Documents").contains("new.txt"));
    }

    /** Each tap on the sort line takes the next order; folders always come first. */
    @Test
    public void sortOrders() throws Exception {
        // Times start a day back; b-dir and a.pdf are two hours later and c.doc one hour, so
        // newest first gives a.pdf, c.doc, b.txt. A null size makes a folder.
        long t = System.currentTimeMillis() - 86400000L;
        file("Sorted/A-dir", null, t);
        file("Sorted/b-dir", null, t + 7200000);
        file("Sorted/b.txt", 300, t);
        file("Sorted/c.doc", 100, t + 3600000);
        file("Sorted/a.pdf", 10, t + 7200000);
        MainActivity a = AppHarness.signIn(server);
        click(a, "", "Sorted");
        String[] expected = {
                "[A-dir, b-dir, a.pdf, b.txt, c.doc]", // NAME_DSC, the start
                "[b-dir, A-dir, c.doc, b.txt, a.pdf]", // NAME_ASC
                "[A-dir, b-dir, b.txt, c.doc, a.pdf]", // SIZE_DSC
                "[A-dir, b-dir, a.pdf, c.doc, b.txt]", // SIZE_ASC
                "[A-dir, b-dir, b.txt, a.pdf, c.doc]", // EXT_ASC
                "[A-dir, b-dir, c.doc, a.pdf, b.txt]", // EXT_DSC
                "[b-dir, A-dir, a.pdf, c.doc, b.txt]", // DATE_DSC
                "[A-dir, b-dir, b.txt, c.doc, a.pdf]", // DATE_ASC
        };
        String[] labels = a.getResources().getStringArray(R.array.dirlist_sort_modes);
        for (String e : expected) {
            assertEquals(e, names(a, "Sorted").toString());
            TextView sort = AppHarness.folderPage(a, "Sorted").getView().findViewById(R.id.dirlist_sort);
            // Before each click, the sort line must show the label at the index of
            // MainActivity.sortMode; the loop steps through all eight orders in turn.
            assertEquals(labels[MainActivity.sortMode.ordinal()], sort.getText().toString());
            sort.performClick();
        }
    }

    /** A file opens in a pager over its folder's files; its pages come from view.dn, a picture's from thumb.dn. */
    @Test
    public void previewAFileAndItsNeighbour() throws Exception {
        StringBuilder b = new StringBuilder();
        // 120 short lines give a text the server renders as three pages.
        for (int i = 0; i < 120; i++)
            b.append("line ").append(i).append('\n');
        AppHarness.write(data, "files/Documents/long.txt", b.toString());
        photo();
        MainActivity a = AppHarness.signIn(server);
        click(a, "", "Documents");
        click(a, "Documents", "long.txt");
        FileFragment ff = AppHarness.waitForFragment(a, FileFragment.class);
        RecyclerView pages = ff.getView().findViewById(R.id.previewRecyclerView);
        AppHarness.waitUntil("three pages", () -> pages.getAdapter().getItemCount() == 3);
        // The preload items for page index 2 ask view.dn for p=2 of the URL-encoded path
        // /Documents/long.txt.
        assertTrue(((PageItemRVAdapter) pages.getAdapter()).getPreloadItems(2).get(0).toString().contains("/storage/view.dn?m=1&"));
        assertTrue(((PageItemRVAdapter) pages.getAdapter()).getPreloadItems(2).get(0).toString().contains("&p=2&f=%2FDocuments%2Flong.txt"));
        waitForPicture(pages, true);

        ViewPager2 files = AppHarness.waitForFragment(a, FileFragments.class).getView().findViewById(R.id.file_fragments_viewpager);
        // The file pager covers the folder's four files: long.txt at index 0, its place in the
        // listing, and photo.png at index 2.
        assertEquals(4, files.getAdapter().getItemCount());
        assertEquals(0, files.getCurrentItem());
        files.setCurrentItem(2, false);
        // Moving to index 2 shows another FileFragment, detected by it differing from ff.
        AppHarness.waitUntil("the picture's page", () -> AppHarness.waitForFragment(a, FileFragment.class) != ff);
        RecyclerView photo = AppHarness.waitForFragment(a, FileFragment.class).getView().findViewById(R.id.previewRecyclerView);
        AppHarness.waitUntil("one page", () -> photo.getAdapter().getItemCount() == 1);
        // A picture has one page, preloaded from thumb.dn.
        assertTrue(((PageItemRVAdapter) photo.getAdapter()).getPreloadItems(0).get(0).toString().contains("/storage/thumb.dn?n=1&w="));
        waitForPicture(photo, false);
    }

    /** The first row's picture as the server drew it: a text page is portrait, the photo landscape (the placeholder is square). */
    private static void waitForPicture(RecyclerView pages, boolean portrait) {
        // Waits until the first row exists and shows a bitmap whose orientation matches portrait;
        // equal sides are refused, so the square placeholder never passes.
        AppHarness.waitUntil("the picture", () -> {
            if (pages.getChildCount() == 0)
                return false;
            Drawable d = ((ImageView) pages.getChildAt(0).findViewById(R.id.imageView1)).getDrawable();
            return d instanceof BitmapDrawable && (d.getIntrinsicHeight() > d.getIntrinsicWidth()) == portrait
                    && d.getIntrinsicHeight() != d.getIntrinsicWidth();
        });
    }

    // ---- helpers

    /** Documents/photo.png, a landscape picture. */
    private void photo() throws Exception {
        // 40 wide and 30 high, so landscape; the Documents folder must already exist in the data
        // folder.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(data, "files/Documents/photo.png"));
    }

    private void file(String path, Integer size, long time) throws Exception {
        // A null size makes a folder; otherwise a file of that many 'x' characters, so 300 gives a
        // 300-character file.
        File f = new File(data, "files/" + path);
        if (size == null)
            f.mkdirs();
        else
            AppHarness.write(data, "files/" + path, new String(new char[size]).replace('\0', 'x'));
        // Set after writing, since the write itself would change the modification time; folders
        // get their date this way too.
        f.setLastModified(time);
    }

    /** The action bar's menu as the user opens it, then one of its items. */
    private static void menu(MainActivity a, int id) {
        // A fresh MenuBuilder is filled and prepared through the activity's panel callbacks, as
        // opening the overflow would do, so items hidden in preparation stay hidden and the
        // assertion fails a test that uses one.
        Menu m = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        MenuItem item = m.findItem(id);
        assertTrue(item.isVisible());
        a.onOptionsItemSelected(item);
    }

    private static View row(DirListFragment f, int i) {
        // Builds a fresh row view for position i from the adapter, apart from what the ListView
        // has laid out.
        return f.listAdapter.getView(i, null, f.mList);
    }

    private static List<String> names(MainActivity a, String dir) {
        // A page counts as loaded once its list container is visible; the rows are then read by
        // key in adapter order.
        AppHarness.waitUntil("the listing of '" + dir + "'", () -> {
            DirListFragment f = AppHarness.folderPage(a, dir);
            return f != null && f.mListContainer.getVisibility() == View.VISIBLE;
        });
        DirListFragment f = AppHarness.folderPage(a, dir);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < f.listAdapter.getCount(); i++)
            l.add(f.listAdapter.getItem(i).Key);
        return l;
    }

    private static void click(MainActivity a, String dir, String name) {
        int i = names(a, dir).indexOf(name);
        assertTrue("no row " + name, i >= 0);
        ListView l = AppHarness.folderPage(a, dir).mList;
        // Layout gives the ListView its child views, so getChildAt(i) is the row at position i;
        // the position must fall within the laid-out rows.
        AppHarness.layout(l);
        l.performItemClick(l.getChildAt(i), i, i);
    }
}
