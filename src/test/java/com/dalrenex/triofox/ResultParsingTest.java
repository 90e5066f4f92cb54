/*
 * Builds LoginResult and DirResult straight from hand-written JSON replies and asserts which
 * values they keep, replace or default, with no network involved.
 */
package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the client reads its server's answers: the sign-in reply and a folder listing. */
@RunWith(RobolectricTestRunner.class)
public class ResultParsingTest {

    @Before
    public void start() {
        AppHarness.launch(); // the user's details are kept through the running activity
    }

    @Test
    public void loginReplyGivesTokenEndpointAndUser() throws Exception {
        LoginResult r = new LoginResult(new JSONObject("{\"Success\":true,\"Cookie\":\"tok1\","
                + "\"NSEndPoint\":\"http://127.0.0.1:9/namespace/n.svc/\",\"Hours\":\"x\","
                + "\"User\":{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"Email\":\"ann@example.com\","
                + "\"UserGuid\":\"0f8fad5b-d9cb-469f-a165-70867728950e\"}}"));
        assertTrue(r.isSuccess());
        assertEquals("tok1", r.getCookie());
        assertEquals("http://127.0.0.1:9/namespace/n.svc/", r.getNSEndPoint());
        // Hours arrives as the non-numeric "x", so this pins 4 as the value the parser settles on
        // when the text is not a number.
        assertEquals(4, r.getHours());
        assertEquals("ann@example.com", r.getUser().Email);
    }

    @Test
    public void secondFactorReplyKeepsItsToken() throws Exception {
        // A refused reply that asks for a second factor, and its User is a plain string, not an
        // object.
        LoginResult r = new LoginResult(new JSONObject("{\"Success\":false,\"Context\":\"AUTH_CODE_NEEDED\","
                + "\"Context1\":\"ctx\",\"SecondAuthToken\":\"s2\",\"User\":\"none\"}"));
        assertFalse(r.isSuccess());
        assertEquals("AUTH_CODE_NEEDED", r.getContext());
        // The second-factor token stays readable as a public field even though Success is false.
        assertEquals("s2", r.SecondAuthToken);
        // A User that is not an object must give null rather than throw.
        assertNull(r.getUser());
    }

    @Test
    public void listingKeepsFolderPermAndGivesFilesTheRootPerm() throws Exception {
        DirResult d = new DirResult(new JSONObject("{\"Success\":true,\"Reason\":\"\",\"Perm\":376,"
                + "\"Contents\":[{\"IsFolder\":true,\"Key\":\"docs\",\"Perm\":72},"
                + "{\"IsFolder\":false,\"Key\":\"a.txt\",\"Size\":12,\"Perm\":8,\"LastOp\":\"d\"}]}"), "/");
        assertEquals(2, d.getContents().size());
        FileNode folder = d.getContents().get(0), file = d.getContents().get(1);
        assertEquals(72, folder.Perm);
        // The file sent Perm 8 but gets the listing's top-level 376, while the folder above kept
        // its own 72.
        assertEquals(376, file.Perm);
        assertEquals(12, file.getSize());
        // LastOp arrives as the one-letter string "d" and is held as a char.
        assertEquals('d', file.LastOp);
        // The reply has no Marker key, so no marker is kept.
        assertNull(d.getMarker());
    }

    @Test
    public void deniedListingGivesListPermissionOnly() throws Exception {
        DirResult d = new DirResult(new JSONObject("{\"Success\":false,\"Reason\":\"Access is denied.\","
                + "\"Perm\":376,\"Contents\":[{\"IsFolder\":true,\"Key\":\"x\",\"Perm\":376}]}"), "/");
        // With Success false, the entry's own 376 is dropped in favour of the list-only
        // permission.
        assertEquals(FileNode.GLAD_PERM_LIST, d.getContents().get(0).Perm);
    }
}
