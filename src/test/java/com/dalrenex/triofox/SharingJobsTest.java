/*
 * Robolectric tests for sharing: sharing a file with people, with or without a guest account and a
 * password, asking for files into a folder, managing shares from the share manager and the
 * more-info sheet, public links, older servers, and opening a file in the web app. The stub server
 * gets a second account at start, so sharing with that address needs no guest account. Tests act
 * through the UI and then read the server's share list through the app's client with `shares`.
 * Copied links are checked on the system clipboard, which `setClip` empties first so that an older
 * link cannot satisfy a wait. `Contacts` serves the device's contact list to the share page's
 * contact picker.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/** Sharing with people, file requests, public links, managing shares, the web app. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    /**
     * The seeded file that most share tests act on.
     */
    private static final String NOTES = "Documents/notes.txt";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Adds a second account the server knows, so sharing with its address leads straight to
        // the protection page.
        server = AppHarness.server(AppHarness.dataDir()).addUser("carl@example.com", "pw-carl", "Carl", "Ray").start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The file page's menu, a contact picked from the device, a guest account, a password. */
    @Test
    public void shareAFileWithAContactBehindAPassword() {
        // Registers the fake contacts provider under the contacts authority, so the app's contact
        // query reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity a = AppHarness.signIn(server);
        AppHarness.fileMenu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_share, true);
        ShareUser su = AppHarness.waitForFragment(a, ShareUser.class);
        click(su, R.id.contactsButton);
        // the system asks for the contacts permission; the user allows it
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView contacts = AppHarness.waitForFragment(a, ContactFragment.class).getView().findViewById(android.R.id.list);
        AppHarness.layout(contacts);
        // Picking the only contact returns to the share page with that contact's address filled
        // in.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);

        su = AppHarness.waitForFragment(a, ShareUser.class);
        assertEquals("bob@example.com", text(su, R.id.editTextEmail));
        // The address is not a known account, so continuing leads to the account page, where a
        // guest account is created before the protection page.
        click(su, R.id.share_user_fab_continue);
        ShareAccount sa = AppHarness.waitForFragment(a, ShareAccount.class);
        assertEquals("bob@example.com", text(sa, R.id.share_account_emails));
        click(sa, R.id.share_account_create);
        click(sa, R.id.share_account_fab_continue);
        ShareProtect sp = AppHarness.waitForFragment(a, ShareProtect.class);
        // Turning password protection on and entering a password makes that password part of the
        // share.
        click(sp, R.id.share_protect_password_protected);
        ((TextView) sp.getView().findViewById(R.id.share_protect_password)).setText("open-sesame");
        click(sp, R.id.share_protect_fab_share);

        assertEquals(a.getString(R.string.share_email_sent), AppHarness.lastToast());
        // The new share on the server carries the picked address and the password.
        PeerShareAcl acl = shares(NOTES).getShareAcls().get(0);
        assertEquals("bob@example.com", acl.getUserEmail());
        assertEquals("open-sesame", acl.getPassword());
    }

    /** No address, an address the server refuses, a password left empty; nothing gets shared. */
    @Test
    public void sharingStopsOnAMissingOrBadAddressOrPassword() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        AppHarness.fileMenu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_share, true);
        ShareUser su = AppHarness.waitForFragment(a, ShareUser.class);
        // Continuing with no address is refused with a toast before the server is asked.
        click(su, R.id.share_user_fab_continue);
        assertEquals(a.getString(R.string.share_email_missing), AppHarness.lastToast());
        ((TextView) su.getView().findViewById(R.id.editTextEmail)).setText("carl");
        // A bare name is refused by the server; the toast joins the local text with the server's
        // code and the name, and the flow stops short of the protection page.
        click(su, R.id.share_user_fab_continue);
        String refusal = a.getString(R.string.share_failed_check_email) + ": INVALID_EMAIL carl";
        AppHarness.waitUntil("the refusal", () -> refusal.equals(AppHarness.lastToast()));
        assertNull(AppHarness.findFragment(a, ShareProtect.class));

        // a known user needs no account: straight to the protection page, the screen not held
        ((TextView) su.getView().findViewById(R.id.editTextEmail)).setText("carl@example.com");
        // The check of a known address must return while the server is still answering, and it
        // must skip the account page.
        assertTrue(AppHarness.returnsWhileServerWaits(server, () -> click(su, R.id.share_user_fab_continue)));
        ShareProtect sp = AppHarness.waitForFragment(a, ShareProtect.class);
        assertNull(AppHarness.findFragment(a, ShareAccount.class));
        click(sp, R.id.share_protect_password_protected);
        // Password protection turned on with an empty password is refused, and the file stays
        // unshared.
        click(sp, R.id.share_protect_fab_share);
        assertEquals(a.getString(R.string.share_password_missing), AppHarness.lastToast());
        assertTrue(shares(NOTES).getShareAcls().isEmpty());
    }

    /** A folder's share manager asks for files, lists the request, resends, copies its link, removes it. */
    @Test
    public void requestFilesIntoAFolderThenManageTheRequest() {
        MainActivity a = AppHarness.signIn(server);
        AppHarness.rowPopup(a, "", "Documents", R.string.menu_share_manager);
        ShareAcls acls = loaded(a);
        // The external share button is hidden on a folder's share manager.
        assertEquals(View.GONE, acls.getView().findViewById(R.id.share_acls_fab_share_external).getVisibility());
        click(acls, R.id.share_acls_requestfile);
        ShareRequest sr = AppHarness.waitForFragment(a, ShareRequest.class);
        ((TextView) sr.getView().findViewById(R.id.editTextEmail)).setText("dan@example.com");
        ((TextView) sr.getView().findViewById(R.id.editTextPassword)).setText("upload-pw");
        // Sending the request stores a share marked as a file request for the given address.
        click(sr, R.id.share_request_fab_continue);
        assertEquals(a.getString(R.string.share_email_sent), AppHarness.lastToast());
        PeerShareAcl req = shares("Documents").getShareAcls().get(0);
        assertTrue(req.isFileReq());
        assertEquals("dan@example.com", req.getUserEmail());

        // Reopening the manager lists the request; tapping its row shows the resend, link and
        // delete actions.
        AppHarness.rowPopup(a, "", "Documents", R.string.menu_share_manager);
        View row = row(loaded(a), "dan@example.com");
        row.performClick();
        row.findViewById(R.id.resendEmail).performClick();
        AppHarness.waitUntil("the resend", () -> a.getString(R.string.share_email_sent).equals(AppHarness.lastToast()));
        row.findViewById(R.id.showShareLink).performClick();
        // The copied link is a file-request portal URL that carries the request's id.
        AppHarness.waitUntil("the link", () -> String.valueOf(clip(a)).contains("/portal/filerequest.aspx?r=" + req.getPkid()));
        row.findViewById(R.id.deleteShare).performClick();
        AppHarness.confirmDialog();
        AppHarness.waitUntil("the removal", () -> shares("Documents").getShareAcls().isEmpty());
        // After confirming removal, both the server's list and the page's list are empty.
        AppHarness.waitUntil("the empty list", () -> rows(AppHarness.findFragment(a, ShareAcls.class)).getAdapter().getItemCount() == 0);
    }

    /** Once one file request is removed, the row that moves up removes its own request. */
    @Test
    public void theRowBelowARemovedRequestActsOnItsOwnRequest() {
        MainActivity a = AppHarness.signIn(server);
        // Two requests are made directly through the client so that the page loads both.
        AsyncDir.getClient().JsonShareRequestFile("Documents", "dan@example.com", 7, "upload-pw", "");
        AsyncDir.getClient().JsonShareRequestFile("Documents", "eve@example.com", 7, "upload-pw", "");
        AppHarness.rowPopup(a, "", "Documents", R.string.menu_share_manager);
        ShareAcls acls = loaded(a);
        // The server's order decides which row is first; the other address is the second row.
        String first = shares("Documents").getShareAcls().get(0).getUserEmail();
        String second = first.equals("dan@example.com") ? "eve@example.com" : "dan@example.com";
        row(acls, first).findViewById(R.id.deleteShare).performClick();
        AppHarness.confirmDialog();
        // After the first removal only one row remains. If that row still acted on the removed
        // request, the server's list would not end up empty.
        AppHarness.waitUntil("the first removal", () -> rows(acls).getAdapter().getItemCount() == 1);
        row(acls, second).findViewById(R.id.deleteShare).performClick();
        AppHarness.confirmDialog();
        AppHarness.waitUntil("the second removal", () -> shares("Documents").getShareAcls().isEmpty());
    }

    /** A file's share manager lists the people; resend, copy link and remove act on one of them. */
    @Test
    public void manageThePeopleAFileIsSharedWith() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        // Shares the seeded file with two addresses through the client, ready for the share
        // manager.
        AsyncDir.getClient().JsonShareFileFolder(NOTES, "bob@example.com;carl@example.com", false, "5", "", false, 7,
                false, false, false, "", false, false, false, false);
        AppHarness.fileMenu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_share_manager, true);
        ShareAcls acls = loaded(a);
        // The share manager lists one row per shared address.
        assertEquals(2, rows(acls).getAdapter().getItemCount());
        View row = row(acls, "bob@example.com");
        row.performClick();
        row.findViewById(R.id.resendEmail).performClick();
        AppHarness.waitUntil("the resend", () -> a.getString(R.string.share_email_sent).equals(AppHarness.lastToast()));
        row.findViewById(R.id.showShareLink).performClick();
        AppHarness.waitUntil("the link", () -> String.valueOf(clip(a)).contains("/portal/sharelink.aspx?s="));
        row.findViewById(R.id.deleteShare).performClick();
        // The removal after confirming must not hold the screen while the server works; the list
        // then reloads to one row, the second address.
        assertTrue("the screen held while removing", AppHarness.returnsWhileServerWaits(server, AppHarness::confirmDialog));
        AppHarness.waitUntil("the reload", () -> acls.mListShown && rows(acls).getAdapter().getItemCount() == 1);
        List<PeerShareAcl> left = shares(NOTES).getShareAcls();
        assertEquals(1, left.size());
        assertEquals("carl@example.com", left.get(0).getUserEmail());

        // a link asked for just before the page is left is still copied
        setClip(a);
        View carl = row(acls, "carl@example.com");
        // The link tap is followed at once by leaving the page, and the copy must still reach the
        // clipboard.
        AppHarness.returnsWhileServerWaits(server, () -> {
            carl.findViewById(R.id.showShareLink).performClick();
            a.onBackPressed();
        });
        AppHarness.waitUntil("the link", () -> String.valueOf(clip(a)).contains("/portal/sharelink.aspx?s="));
    }

    /** The file page copies a new public link; the share manager turns it off, on, and copies it. */
    @Test
    public void publicLinkIsCopiedAndToggled() {
        MainActivity a = AppHarness.signIn(server);
        // The public link item creates a link on the server and copies exactly that URI.
        AppHarness.fileMenu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_share_public_link, true);
        AppHarness.waitUntil("the link", () -> clip(a) != null);
        PeerACLResult r = shares(NOTES);
        assertTrue(r.mHasPublicUri);
        assertEquals(r.mPublicUri, clip(a));
        assertEquals(a.getString(R.string.public_link_copied), AppHarness.lastToast());

        AppHarness.fileMenu(AppHarness.findFragment(a, FileFragment.class), R.id.menu_share_manager, true);
        ShareAcls acls = loaded(a);
        View fab = acls.getView().findViewById(R.id.share_acls_enablepubliclink);
        // The first tap turns the link off on the server; the second turns it on again, which
        // copies the same URI as before.
        fab.performClick();
        AppHarness.waitUntil("the link off", () -> a.getString(R.string.public_link_disabled).equals(AppHarness.lastToast()));
        assertFalse(shares(NOTES).mHasPublicUri);
        setClip(a);
        fab.performClick();
        AppHarness.waitUntil("the link on", () -> r.mPublicUri.equals(clip(a)));
        setClip(a);
        // The toolbar's copy item copies the current link again.
        assertTrue(shadowOf(a).clickMenuItem(R.id.copy_link_icon));
        assertEquals(r.mPublicUri, clip(a));
    }

    /** On an older server the share list comes from the enum call, its checkbox turns the link on, the menu copies it. */
    @Test
    public void olderServerListsByEnumAndTurnsTheLinkOnByCheckbox() {
        // On an older server the page lists shares through the enum call and shows a checkbox for
        // the public link.
        MainActivity a = AppHarness.signIn(server.setOlderShares());
        AsyncDir.getClient().JsonShareFileFolder(NOTES, "carl@example.com", false, "5", "", false, 7,
                false, false, false, "", false, false, false, false);
        AppHarness.fileMenu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_share_manager, true);
        ShareAcls acls = AppHarness.waitForFragment(a, ShareAcls.class);
        AppHarness.waitUntil("the enum list", () -> acls.mPublicUriEnabled.getVisibility() == View.VISIBLE);
        assertEquals(1, rows(acls).getAdapter().getItemCount());
        assertFalse(acls.mPublicUriEnabled.isChecked());
        // Checking the box turns the link on and shows its text, which matches what the enum call
        // returns.
        acls.mPublicUriEnabled.performClick();
        AppHarness.waitUntil("the link on", () -> acls.mPublicUri.getVisibility() == View.VISIBLE);
        String link = AsyncDir.getClient().PeerEnumShareACL(NOTES).mPublicUri;
        assertEquals(link, acls.mPublicUri.getText().toString());
        setClip(a);
        // no link kept yet: the copy asks again for the file the folder page acted on
        assertTrue(shadowOf(a).clickMenuItem(R.id.copy_link_icon));
        AppHarness.waitUntil("the copy", () -> link.equals(clip(a)));
    }

    /** From the more-info sheet, its link toggle copies a new link, its share button opens the share manager. */
    @Test
    public void moreInfoTurnsTheLinkOnAndOpensTheShareManager() {
        MainActivity a = AppHarness.signIn(server);
        AppHarness.rowPopup(a, "", "report.txt", R.string.more_info_title);
        MoreInfoFragmentDialog info = AppHarness.waitForFragment(a, MoreInfoFragmentDialog.class);
        View link = info.getView().findViewById(R.id.hasPublicLink);
        // The toggle is used only after the info has loaded and the progress bar is hidden.
        AppHarness.waitUntil("the info", () -> !info.getView().findViewById(R.id.progBar).isShown());
        link.performClick();
        AppHarness.waitUntil("the link", () -> clip(a) != null);
        // Turning the link on from the sheet copies the URI that the server now holds.
        assertEquals(shares("report.txt").mPublicUri, clip(a));
        info.getView().findViewById(R.id.shareImage).performClick();
        // The share button opens the share manager for the same file.
        assertEquals("report.txt", loaded(a).mPath);
    }

    /** The more-info sheet removes a share without holding the screen; a link asked for just before it closes is still copied. */
    @Test
    public void moreInfoRemovesAShareAndCopiesALinkAfterItCloses() throws Exception {
        MainActivity a = AppHarness.signIn(server);
        RecyclerView rv = moreInfoShares(a);
        View bob = row(rv, "bob@example.com");
        // The removal from the sheet must return while the server is still answering, and the
        // sheet then reloads to one share.
        assertTrue("the screen held while removing", AppHarness.returnsWhileServerWaits(server, () -> {
            bob.findViewById(R.id.deleteShare).performClick();
            AppHarness.confirmDialog();
        }));
        AppHarness.waitUntil("the reload", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("carl@example.com", shares(NOTES).getShareAcls().get(0).getUserEmail());

        View carl = row(rv, "carl@example.com");
        // A link tap right before the sheet is dismissed must still end with the link on the
        // clipboard.
        AppHarness.returnsWhileServerWaits(server, () -> {
            carl.findViewById(R.id.showShareLink).performClick();
            AppHarness.findFragment(a, ActivitiesInfoFragmentSheetDialog.class).dismiss();
        });
        AppHarness.waitUntil("the link", () -> String.valueOf(clip(a)).contains("/portal/sharelink.aspx?s="));
    }

    /** On an older server the more-info sheet reloads the shares of its own file after a removal. */
    @Test
    public void moreInfoOnAnOlderServerReloadsItsOwnFilesShares() {
        MainActivity a = AppHarness.signIn(server.setOlderShares());
        RecyclerView rv = moreInfoShares(a);
        row(rv, "bob@example.com").findViewById(R.id.deleteShare).performClick();
        AppHarness.confirmDialog();
        // After the removal the sheet's share list is shown again with one row, and `row` fails
        // unless that row is the second address.
        AppHarness.waitUntil("the reload", () -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 1);
        row(rv, "carl@example.com"); // the remaining row is carl's, else row() fails
    }

    /** Open in the web app hands the browser a ticketed portal page. */
    @Test
    public void openAFileInTheWebApp() {
        MainActivity a = AppHarness.signIn(server);
        // the file page keeps this item hidden; its handler is what a tap would run
        AppHarness.fileMenu(AppHarness.openFile(a, "Documents", "notes.txt"), R.id.menu_wopen, false);
        AppHarness.waitUntil("the browser", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The browser gets a VIEW of the portal web-app page whose ticket is 36 characters of hex
        // digits and hyphens.
        assertTrue(i.getDataString(), i.getDataString().matches(server.url() + "/portal/RawWebAppPage\\.aspx\\?t=[0-9a-f-]{36}"));
    }

    /** The device's contacts: one person with an e-mail address. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row's two values fill the requested columns in order; `MatrixCursor.addRow`
            // throws if the projection does not have exactly two columns.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"Bob Moss", "bob@example.com"});
            return c;
        }

        /**
         * Type, insert, delete and update change nothing and report nothing, since the picker only
         * queries.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The server's current shares for a path, read through the app's own client.
     */
    private static PeerACLResult shares(String path) {
        return AsyncDir.getClient().getShares(path);
    }

    private static String clip(MainActivity a) {
        // Returns null when nothing has been copied yet, otherwise the text of the clip's first
        // item.
        ClipData c = a.getSystemService(ClipboardManager.class).getPrimaryClip();
        return c == null ? null : c.getItemAt(0).getText().toString();
    }

    private static void setClip(MainActivity a) {
        // Puts an empty text on the clipboard, so a later check sees only a freshly copied link.
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", ""));
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * The share manager, once its list has loaded and is shown.
     */
    private static ShareAcls loaded(MainActivity a) {
        ShareAcls acls = AppHarness.waitForFragment(a, ShareAcls.class);
        AppHarness.waitUntil("the shares", () -> acls.mListShown);
        return acls;
    }

    /** Shares Documents/notes.txt with bob and carl, opens its more-info sheet, and waits for its two shares. */
    private static RecyclerView moreInfoShares(MainActivity a) {
        // The argument list of the client's share call is the same one used by the other tests
        // that share with two addresses.
        AsyncDir.getClient().JsonShareFileFolder(NOTES, "bob@example.com;carl@example.com", false, "5", "", false, 7,
                false, false, false, "", false, false, false, false);
        AppHarness.clickRow(a, "", "Documents");
        AppHarness.rowPopup(a, "Documents", "notes.txt", R.string.more_info_title);
        RecyclerView rv = AppHarness.waitForFragment(a, MoreInfoFragmentDialog.class).getView().findViewById(R.id.shares);
        // Both shares must be listed before the caller acts on a row.
        AppHarness.waitUntil("the shares", () -> rv.getAdapter().getItemCount() == 2);
        return rv;
    }

    private static RecyclerView rows(ShareAcls acls) {
        // Lays out the list so that its child views exist before rows are counted or searched.
        RecyclerView rv = acls.getView().findViewById(R.id.shares);
        AppHarness.layout(rv);
        return rv;
    }

    private static View row(ShareAcls acls, String email) {
        return row(rows(acls), email);
    }

    /**
     * Scans the laid-out rows for one whose email text matches, and fails the test when none does.
     */
    private static View row(RecyclerView rv, String email) {
        AppHarness.layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (email.equals(((TextView) v.findViewById(R.id.shareEmail)).getText().toString()))
                return v;
        }
        throw new AssertionError("no row for " + email);
    }
}
