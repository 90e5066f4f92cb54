/*
 * Drives GladDocumentProvider through a ContentResolver, as another app would, and checks each
 * result against the files under the server's data folder. Before each test, @Before clears
 * GladSettings' record of created tables, gets a new data folder, starts a server on it and
 * registers the provider. Only the signed-in test creates DropFolderService, and @After halts that
 * service's threads before stopping the server. Document ids are paths below the root, such as
 * "Documents/plan.txt"; children lists them for a parent and doc turns one into a Uri.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The Files app browses, reads, writes and creates through GladDocumentProvider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProviderTest {
    /**
     * Every Uri in these tests is built on this authority, so it must be the one the provider is
     * registered under.
     */
    private static final String AUTHORITY = "com.dalrenex.triofox.documents";
    private StubServer server;
    private File data;
    private ContentResolver files;
    /**
     * Stays null unless signedIn ran; stop relies on that to skip the service teardown.
     */
    private ServiceController<DropFolderService> service;

    @Before
    public void start() throws Exception {
        GladSettings.mTableCreated.clear(); // each test has a new data folder, as a fresh install would
        data = AppHarness.dataDir();
        server = AppHarness.server(data).start(0);
        Robolectric.setupContentProvider(GladDocumentProvider.class); // as the manifest declares it
        files = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The app signed in, with the service MainActivity binds (Robolectric creates no bound service). */
    private void signedIn() {
        AppHarness.signIn(server);
        service = Robolectric.buildService(DropFolderService.class).create();
    }

    /** The service's threads outlive its onDestroy and end with the process: stopped here as that would. */
    @After
    @SuppressWarnings("deprecation")
    public void stop() {
        if (service != null) {
            service.destroy();
            DropFolderService s = service.get();
            // Thread.stop is deprecated, which is why stop carries the deprecation suppression.
            for (Thread t : new Thread[]{s.mTaskThread, s.mScanThread, s.mPollThread, s.mCmdThread})
                t.stop();
        }
        server.stop();
    }

    private List<String> children(String parent) {
        List<String> ids = new ArrayList<>();
        // Null projection, selection and sort ask the provider for its default columns;
        // try-with-resources closes the cursor.
        try (Cursor c = files.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parent), null, null, null)) {
            while (c.moveToNext())
                ids.add(c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
        }
        // Natural order makes the comparison independent of the provider's row order: "Documents"
        // sorts before "report.txt" because 'D' comes before 'r'.
        ids.sort(null);
        return ids;
    }

    private Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesAppBrowsesReadsWritesAndCreates() throws Exception {
        signedIn();
        String root;
        try (Cursor c = files.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("File Cloud", c.getString(c.getColumnIndex(Root.COLUMN_TITLE)));
            root = c.getString(c.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        }
        // The root's children are a folder and a file; a folder's children carry its path as a
        // prefix.
        assertEquals(List.of("Documents", "report.txt"), children(root));
        assertEquals(List.of("Documents/notes.txt", "Documents/plan.txt"), children("Documents"));
        try (Cursor c = files.query(doc("Documents/plan.txt"), null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("text/plain", c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
            // 8 is the byte length of "the plan".
            assertEquals(8, c.getLong(c.getColumnIndex(Document.COLUMN_SIZE)));
        }

        try (InputStream in = files.openInputStream(doc("Documents/plan.txt"))) {
            assertEquals("the plan", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Mode "wa" appends: the 8 bytes of "the plan" plus the 6 of " grows" give the 14 that the
        // wait below polls for.
        try (OutputStream out = files.openOutputStream(doc("Documents/plan.txt"), "wa")) {
            out.write(" grows".getBytes(StandardCharsets.UTF_8));
        }
        File plan = new File(data, "files/Documents/plan.txt");
        // The write reaches the server asynchronously, so the test polls the server-side file's
        // length instead of reading it at once.
        AppHarness.waitUntil("the appended upload", () -> plan.length() == 14);
        assertEquals("the plan grows", read(plan));

        Uri made = DocumentsContract.createDocument(files, doc(root), "text/plain", "memo.txt");
        try (OutputStream out = files.openOutputStream(made, "w")) {
            out.write("written in another app".getBytes(StandardCharsets.UTF_8));
        }
        File memo = new File(data, "files/memo.txt");
        // 22 is the byte length of "written in another app".
        AppHarness.waitUntil("the upload", () -> memo.length() == 22);
        assertEquals("written in another app", read(memo));
        // Besides the bytes on the server, this waits for the app's own node for the file to drop
        // its dirty flag.
        AppHarness.waitUntil("the upload done", () -> !GladFileMgr.GFMGetFileNode("memo.txt").IsDirty);

        // The folder is checked on disk with no wait, so creating it must be done by the time
        // createDocument returns.
        Uri drafts = DocumentsContract.createDocument(files, doc(root), Document.MIME_TYPE_DIR, "Drafts");
        assertTrue(new File(data, "files/Drafts").isDirectory());
        assertTrue(children(root).contains("Drafts"));
        // The file is written straight into the server's folder, so its listing shows that
        // children are read from the server.
        AppHarness.write(data, "files/Drafts/idea.txt", "an idea");
        assertEquals(List.of("Drafts/idea.txt"), children(DocumentsContract.getDocumentId(drafts)));
    }

    @Test
    public void withoutASessionNothingIsListed() {
        AppHarness.launch();
        // The app is launched without signing in; a null cursor, not an empty one, is what the
        // provider answers.
        assertNull(files.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "GladNameSpaceRoot"), null, null, null));
    }
}
