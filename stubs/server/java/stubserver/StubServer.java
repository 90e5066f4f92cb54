package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the product's file-sharing server, used by the app's job tests (started in-process)
 * and by the start command (main). It answers, on 127.0.0.1 only, the namespace calls
 * ("/namespace/n.svc/...", always 200 + a JSON object) and the storage calls ("/storage/...", raw
 * bytes, 401 on a bad token) that WcfClientLibStorage and the app's upload/download code make, and
 * does the real work on a folder: files in dataDir/files, earlier contents and deleted items beside
 * them (see Store). Sign-in is a plain stand-in: users, passwords and an optional second-factor
 * code come from its own settings (addUser, setSecondFactorCode, main's arguments). Sessions,
 * devices, locks, shares, attached folders and the change record (activities, poll, the sync
 * change logs of attached folders) are held in memory; every link is built from the Host the
 * request reached it on. Pictures come from Pictures, a renderer stand-in.
 * Single sign-on: setSsoLink(link) makes branding send Brand_SSOLink; the app adds "&lsid=<id>"
 * and opens it in its WebView. Any GET to this server carrying "lsid=<id>" stands in for the
 * sign-on page being visited: jsonclientweblogin with that WebSessionId then signs in the first
 * user (before that it answers "PENDING_LOGIN_RESULT").
 * setNodeCommand("WIPEDEVICE") is handed to the next noderequest; setNodeCommand("wipe") instead
 * puts a "wipe" change for each device that signed in into the poll.
 */
public class StubServer {
    private static final String NS = "/namespace/n.svc/";
    private static final String SHARED = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
    private static final String SYNC = "43811DCD-8C5A-4EF9-B903-2EEA9CE88487";
    private static final String SEARCH = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
    private static final String RECENT = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
    private static final int PERM = 504; // read, write, delete, list, versioned, share
    private static final Map<String, String> SHOWN = new HashMap<>();

    static {
        SHOWN.put("updatefile", "Uploaded");
        SHOWN.put("createdir", "Created");
        SHOWN.put("rename", "Renamed");
        SHOWN.put("deletefile", "Deleted");
    }

    private static final class User {
        final String guid = UUID.randomUUID().toString();
        String email, password, first, last, code;

        String display() {
            String n = (first + " " + last).trim();
            return n.isEmpty() ? email : n;
        }
    }

    private static final class Change {
        long id, time;
        String email, guid, abbrev, action, path, from;
    }

    private static final class Share {
        final String uid = UUID.randomUUID().toString();
        final List<Map<String, Object>> acls = new ArrayList<>();
        String path;
        boolean pub;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Store store;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> secondStep = new HashMap<>();
    private final Set<String> ssoVisited = new HashSet<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Map<String, String[]> locks = new HashMap<>(); // path -> e-mail, host id, host name
    private final List<Share> shares = new ArrayList<>();
    private final Map<String, String> storages = new LinkedHashMap<>();
    private final Map<String, String> policy = new LinkedHashMap<>();
    private final Map<String, String> writers = new HashMap<>(); // path or path@@N -> who wrote it
    private final List<Change> changes = new ArrayList<>();
    private String ssoLink, nodeCommand;
    private boolean olderShares;
    private int commands;
    private HttpServer http;
    private ExecutorService pool;

    public StubServer(File dataDir) {
        store = new Store(dataDir);
        policy.put("DisableClientAttach@4", "False");
    }

    public synchronized StubServer addUser(String email, String password, String firstName, String lastName) {
        User u = new User();
        u.email = email;
        u.password = password;
        u.first = nz(firstName);
        u.last = nz(lastName);
        users.add(u);
        return this;
    }

    public synchronized StubServer setSecondFactorCode(String email, String code) {
        user(email).code = code;
        return this;
    }

    public synchronized StubServer setSsoLink(String link) {
        ssoLink = link;
        return this;
    }

    public synchronized void setNodeCommand(String command) {
        if (!command.equalsIgnoreCase("wipe")) {
            nodeCommand = command;
            return;
        }
        for (Map<String, Object> d : devices.values()) {
            User u = byGuid((String) d.get("UserId"));
            if (u != null)
                record(u, "wipe", (String) d.get("InstanceId"), null);
        }
    }

    /** Acts as an older server: the share calls under "shares/" and "filerequests/" answer 404. */
    public synchronized StubServer setOlderShares() {
        olderShares = true;
        return this;
    }

    /** A tenant policy that getgrouppolicy lists, such as "DisableClientAttach@4". */
    public synchronized StubServer setPolicy(String name, String value) {
        policy.put(name, value);
        return this;
    }

    public synchronized void expireTokens() {
        sessions.clear();
    }

    public StubServer start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 4) {
            System.err.println("usage: StubServer port dataDir email password [first last]");
            System.exit(2);
        }
        StubServer s = new StubServer(new File(args[1]))
                .addUser(args[2], args[3], args.length > 4 ? args[4] : args[2].split("@")[0], args.length > 5 ? args[5] : "")
                .start(Integer.parseInt(args[0]));
        System.out.println("StubServer listening on " + s.url());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing

    private final class Req {
        final String method, path, query;
        final Headers headers;
        final byte[] body;
        private Map<String, String> xml;

        Req(HttpExchange x) throws IOException {
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            query = x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery();
            headers = x.getRequestHeaders();
            body = x.getRequestBody().readAllBytes();
        }

        String h(String name) {
            return headers.getFirst(name);
        }

        /** A query parameter; "f" (always the last one) runs to the end, as the app may leave '&' in it. */
        String q(String name) {
            for (String kv : query.split("&")) {
                if (kv.startsWith(name + "="))
                    return dec(name.equals("f") ? query.substring(query.indexOf(kv) + 2) : kv.substring(name.length() + 1));
            }
            return null;
        }

        String alt() {
            return dec(nz(h("x-glad-altpath")));
        }

        /** A header the app sends unencoded (x-glad-altpath of jsongetverlist/jsonrestorefile, x-glad-filter). */
        String raw(String name) {
            return new String(nz(h(name)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }

        String x(String name) {
            if (xml == null)
                xml = parseXml(body);
            return xml.getOrDefault(name, "");
        }

        String j(String name) {
            try {
                Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
                return o instanceof Map ? nz((String) ((Map<?, ?>) o).get(name)) : "";
            } catch (RuntimeException e) {
                return "";
            }
        }

        User user() {
            return sessions.get(nz(h("x-glad-token")));
        }
    }

    private void handle(HttpExchange x) throws IOException {
        Reply rep;
        Req r = new Req(x);
        try {
            synchronized (this) {
                rep = route(r);
            }
        } catch (Exception e) {
            rep = r.path.startsWith(NS) ? json(fail(e.toString())) : new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        x.getResponseHeaders().putAll(toHeaders(rep));
        boolean empty = rep.body.length == 0 || r.method.equals("HEAD");
        x.sendResponseHeaders(rep.status, empty ? -1 : rep.body.length);
        if (!empty)
            x.getResponseBody().write(rep.body);
        x.close();
    }

    private static Map<String, List<String>> toHeaders(Reply rep) {
        Map<String, List<String>> h = new HashMap<>();
        for (Map.Entry<String, String> e : rep.headers.entrySet())
            h.put(e.getKey(), Arrays.asList(e.getValue()));
        if (rep.type != null)
            h.put("Content-Type", Arrays.asList(rep.type));
        return h;
    }

    private static Reply status(int code) {
        return new Reply(code, null, new byte[0]);
    }

    private static Reply json(Map<String, Object> o) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object; null values are left out. */
    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Map<String, Object> ok() {
        return m("Success", true, "Reason", "");
    }

    private static Map<String, Object> fail(String reason) {
        return m("Success", false, "Reason", reason);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Strips leading, trailing and duplicate slashes; "" is the root. */
    private static String norm(String p) {
        StringBuilder b = new StringBuilder();
        for (String s : p.split("/")) {
            if (!s.isEmpty() && !s.equals(".") && !s.equals(".."))
                b.append(b.length() == 0 ? "" : "/").append(s);
        }
        return b.toString();
    }

    private static boolean under(String p, String dir) {
        return p != null && (dir.isEmpty() || p.equals(dir) || p.startsWith(dir + "/"));
    }

    private static String time(long ms, boolean z) {
        SimpleDateFormat f = new SimpleDateFormat(z ? "yyyy-MM-dd HH:mm:ss'Z'" : "yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String etag(File f) {
        return f.exists() ? Long.toHexString(f.lastModified()) + "-" + Long.toHexString(f.isFile() ? f.length() : 0) : "";
    }

    private static List<String> emails(String s) {
        List<String> l = new ArrayList<>();
        for (String e : s.split("[,;\\s]+"))
            if (!e.isEmpty())
                l.add(e);
        return l;
    }

    private static Map<String, String> parseXml(byte[] body) {
        Map<String, String> m = new HashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setNamespaceAware(true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            NodeList l = b.parse(new ByteArrayInputStream(body)).getDocumentElement().getChildNodes();
            for (int i = 0; i < l.getLength(); i++)
                if (l.item(i) instanceof Element)
                    m.put(l.item(i).getLocalName(), l.item(i).getTextContent());
        } catch (Exception e) {
            // an empty or unreadable body has no fields
        }
        return m;
    }

    private String base(Req r) {
        String host = r.h("Host");
        return "http://" + (host == null ? "127.0.0.1:" + port() : host);
    }

    // ---- routing

    private Reply route(Req r) throws Exception {
        String lsid = r.method.equals("GET") ? r.q("lsid") : null;
        if (lsid != null) {
            ssoVisited.add(lsid);
            return new Reply(200, "text/html", "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        if (r.path.startsWith(NS))
            return namespace(r, r.path.substring(NS.length()));
        if (r.path.equalsIgnoreCase("/portal/mobile.js"))
            return status(200);
        if (!r.path.startsWith("/storage/"))
            return status(404);
        User u = r.user();
        if (u == null)
            return status(401);
        switch (r.path.substring(9).toLowerCase(Locale.ROOT)) {
            case "proxiedupload.up":
                return upload(r, u);
            case "u.svc/download.dn": {
                byte[] b = content(u, nz(r.q("f")));
                return b == null ? status(404) : new Reply(200, "application/octet-stream", b);
            }
            case "thumb.dn":
            case "view.dn":
                return picture(r, u);
            case "avarta.dn": {
                User t = byGuid(nz(r.q("u")));
                int w = Math.max(1, Math.min(num(nz(r.q("w")), 64), 4000));
                int h = Math.max(1, Math.min(num(nz(r.q("h")), w), 4000));
                return new Reply(200, "image/png", Pictures.png(t == null ? Pictures.solid(1, 1, 0xFFFFFF)
                        : Pictures.solid(w, h, t.guid.hashCode() & 0xFFFFFF)));
            }
            default:
                return status(404);
        }
    }

    private Reply namespace(Req r, String op) throws Exception {
        String lo = op.toLowerCase(Locale.ROOT);
        if (olderShares && (lo.startsWith("shares") || lo.startsWith("filerequests")))
            return status(404);
        switch (lo) {
            case "helloworld":
                return json(ok());
            case "getbrandingsettingsbyemail":
                return json(m("Success", true, "Reason", "", "MetaList",
                        ssoLink == null ? new ArrayList<>() : Arrays.asList(m("Name", "Brand_SSOLink", "Value", ssoLink))));
            case "jsonlogin":
                return json(m("JsonLoginResult", login(r)));
            case "jsonsecondstepauth":
                return json(m("SecondStepAuthResult", secondStep(r)));
            case "jsonsendcodetoemail":
                return json(m("Send2FCodeToEmailResult", secondStep.containsKey(r.x("SecondAuthToken")) ? ok() : fail("NOT_FOUND")));
            case "jsonclientweblogin":
                return json(m("JsonClientWebLoginExResult", webLogin(r)));
            case "jsonlogout":
                sessions.remove(nz(r.h("x-glad-token")));
                return json(ok());
            default:
        }
        User u = r.user();
        if (u == null)
            return json(fail("SESSION_TOKEN_EXPIRED"));
        Map<String, Object> res = call(r, u, op, lo);
        return res == null ? status(404) : json(res);
    }

    private Map<String, Object> call(Req r, User u, String op, String lo) throws Exception {
        String host = r.h("x-glad-hostid");
        switch (lo) {
            case "jsondir/":
                return r.method.equals("DELETE") ? remove(u, path(u, r.alt()), host) : list(r, u);
            case "jsonfile/":
                return remove(u, path(u, r.alt()), host);
            case "createdir":
                return m("CreateDirResult", createDir(u, path(u, r.x("Path").isEmpty() ? r.alt() : r.x("Path"))));
            case "jsonrename/": {
                String p = path(u, r.alt());
                String n = r.h("x-glad-newname") != null ? dec(r.h("x-glad-newname")) : nz(r.q("name"));
                if (p.isEmpty() || n.isEmpty() || n.contains("/"))
                    return fail("INVALID_NAME");
                return relocate(u, p, Store.join(Store.parent(p), n), false, "rename", host);
            }
            case "jsonmove/":
            case "jsonmovefolderfiles/":
                return move(r, u, lo.equals("jsonmovefolderfiles/"), host);
            case "jsonfileinfo/":
                return fileInfo(path(u, r.alt()));
            case "jsonsession/":
                return m("Success", true, "Reason", "", "StatusCode", 200,
                        "Url", base(r) + "/storage/u.svc/download.dn?f=" + URLEncoder.encode(path(u, r.alt()), "UTF-8"),
                        "Meta", Arrays.asList(m("Name", "x-glad-token", "Value", r.h("x-glad-token"))));
            case "jsonlockfileex":
                return m("JsonDistributedLockFileExResult", lock(u, path(u, r.x("Path")), r.x("HostId"), r.x("HostName")));
            case "jsonunlockfileex":
                return m("JsonDistributedUnLockFileExResult", unlock(u, path(u, r.x("Path")), r.x("HostId")));
            case "jsonwhohaslock": {
                String[] l = locks.get(path(u, r.x("Path")));
                return m("JsonWhoHasLockFileResult", m("Success", true, "Reason", l == null ? "" : l[0] + "\t" + l[2]));
            }
            case "jsongetverlist":
                return m("JsonGetVersionListResult", versions(path(u, r.raw("x-glad-altpath"))));
            case "jsonrestorefile":
                return restore(u, path(u, r.raw("x-glad-altpath")), host);
            case "jsongetfolderchanges":
                return m("JsonGetFolderChangesResult", changesOf(path(u, r.x("Path"))));
            case "pollsysstatus":
                return poll(r, u);
            case "noderequest": {
                if (nodeCommand == null)
                    return fail("NO_CMD");
                String c = nodeCommand;
                nodeCommand = null;
                return m("Success", true, "Reason", "", "Cmd", c, "CmdId", "" + (++commands), "Para", "");
            }
            case "noderesponse": {
                Map<String, Object> d = devices.get(r.x("InstanceId"));
                if (d != null)
                    d.put("Status", r.x("CmdResult"));
                return ok();
            }
            case "jsoncanshare": {
                String p = path(u, r.j("Path"));
                boolean can = !p.isEmpty() && store.file(p).exists();
                return m("JsonCanShareResult", m("Success", true, "Reason", "", "Context", can ? "True" : "False", "Context1", can ? "" : "NOT_FOUND"));
            }
            case "jsoncheckemails": {
                List<String> unknown = new ArrayList<>();
                for (String e : emails(r.x("EmailAccts"))) {
                    if (!e.contains("@"))
                        return m("JsonCheckEmailAccountsResult", fail("INVALID_EMAIL " + e));
                    if (user(e) == null)
                        unknown.add(e);
                }
                return m("JsonCheckEmailAccountsResult", m("Success", true, "Reason", "", "Context", String.join(",", unknown), "Context1", "True"));
            }
            case "jsonshare":
                return m("JsonShareFileFolderResult", share(u, path(u, r.x("Path")), r, false));
            case "jsonrequestfileex":
                return m("JsonRequestFileExResult", share(u, path(u, r.x("Path")), r, true));
            case "peerenumshareacl":
                return m("PeerEnumShareACLResult", aclResult(r, path(u, r.x("PathLocation"))));
            case "peerenabledisablepubliclink": {
                String p = path(u, r.x("PathLocation"));
                if (p.isEmpty() || !store.file(p).exists())
                    return m("PeerEnableDisablePublicLinkResult", fail("NOT_FOUND"));
                Share s = shareOf(p, true);
                s.pub = r.x("EnableDisable").equals("true");
                record(u, s.pub ? "publiclink" : "removepubliclink", p, null);
                return m("PeerEnableDisablePublicLinkResult", aclResult(r, p));
            }
            case "jsonremoveshareacl": {
                Share s = null;
                for (Share t : shares)
                    if (t.uid.equals(r.x("ShareUid")))
                        s = t;
                String e = r.x("UserEmail");
                boolean done = s != null && s.acls.removeIf(a -> !(Boolean) a.get("IsFileReq") && e.equalsIgnoreCase((String) a.get("UserEmail")));
                if (done)
                    record(u, "unshare", s.path, null);
                return m("JsonPeerRemoveShareACLResult", done ? ok() : fail("NOT_FOUND"));
            }
            case "shares%2fresendemail": {
                Share s = owner(r.j("PkId"));
                return m("ResendShareEmailResult", s != null && s.uid.equals(r.j("ShareUid")) ? ok() : fail("NOT_FOUND"));
            }
            case "filerequests%2fresendemail":
                return m("ResendFileRequestEmailResult", owner(r.j("PkId")) != null ? ok() : fail("NOT_FOUND"));
            case "getgrouppolicy": {
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, String> e : policy.entrySet())
                    l.add(m("Name", e.getKey(), "Value", e.getValue()));
                return m("GetGroupPolicyResult", m("Success", true, "Reason", "", "MetaList", l));
            }
            case "jsonaddstorage": {
                String n = norm(r.x("Name"));
                if (n.isEmpty() || n.contains("/") || store.file(n).isFile())
                    return m("AddStorageResult", fail("INVALID_NAME"));
                // the folder lives on the host named in the descriptor: one of this user's devices
                String v = r.x("Value");
                int hi = v.indexOf("<HostId>"), he = v.indexOf("</HostId>");
                Map<String, Object> hd = hi < 0 || he < hi ? null : devices.get(v.substring(hi + 8, he));
                if (hd == null || !u.guid.equals(hd.get("UserId")))
                    return m("AddStorageResult", fail("HOST_NOT_FOUND"));
                storages.put(n, r.x("Value"));
                createDir(u, n);
                return m("AddStorageResult", ok());
            }
            case "jsonremovestorage":
                return m("RemoveStorageResult", storages.remove(norm(r.x("Name"))) != null ? ok() : fail("NOT_FOUND"));
            case "getwebappticket":
                return m("GetRawWebAppTicketResult", m("Success", true, "Reason", "", "Context", UUID.randomUUID().toString()));
            case "jsonqueryuserbyid":
                return userResult(byGuid(r.x("UserGuid")));
            case "jsonqueryuserbyemail":
                return userResult(user(r.x("Email")));
            case "changeusername":
                u.first = r.x("FirstName");
                u.last = r.x("LastName");
                return ok();
            case "jsonchangeemail": {
                String e = r.x("NewEmail").trim();
                if (!e.contains("@"))
                    return fail("INVALID_EMAIL");
                if (user(e) != null && user(e) != u)
                    return fail("EMAIL_IN_USE");
                u.email = e;
                return ok();
            }
            default:
        }
        if (lo.startsWith("shares%2f")) {
            String[] s = dec(op).split("/"); // shares, share id, link, acl id
            Share sh = s.length == 4 ? owner(s[3]) : null;
            return m("GetShareLinkResult", sh == null || !sh.uid.equals(s[1]) ? fail("NOT_FOUND")
                    : m("Success", true, "Reason", "", "Context", base(r) + "/portal/sharelink.aspx?s=" + sh.uid + "&a=" + s[3]));
        }
        if (lo.startsWith("shares/filerequest/") && r.method.equals("DELETE")) {
            String pk = op.substring(19);
            Share s = owner(pk);
            if (s == null)
                return m("DelSharesFileRequestResult", fail("NOT_FOUND"));
            s.acls.removeIf(a -> a.get("PkId").equals(pk));
            record(u, "removefilerequest", s.path, null);
            return m("DelSharesFileRequestResult", aclResult(r, s.path));
        }
        if (lo.startsWith("shares/"))
            return m("GetSharesResult", aclResult(r, path(u, dec(op.substring(7)))));
        if (lo.startsWith("filerequests/link/")) {
            String pk = op.substring(18);
            return m("GetFileRequestLinkResult", owner(pk) == null ? fail("NOT_FOUND")
                    : m("Success", true, "Reason", "", "Context", base(r) + "/portal/filerequest.aspx?r=" + pk));
        }
        if (lo.startsWith("filemoreinfo/"))
            return m("GetFileMoreInfoResult", moreInfo(r, path(u, dec(op.substring(13)))));
        if (lo.startsWith("filechanges"))
            return m("JsonGetFileChangesResult", changesOf(path(u, dec(op.substring(11)))));
        if (lo.startsWith("users/"))
            return userCall(r, u, op.split("/"));
        return null;
    }

    // ---- sign-in, users, devices

    private User user(String email) {
        for (User u : users)
            if (u.email.equalsIgnoreCase(email.trim()))
                return u;
        return null;
    }

    private User byGuid(String guid) {
        for (User u : users)
            if (u.guid.equalsIgnoreCase(guid))
                return u;
        return null;
    }

    private Map<String, Object> login(Req r) {
        User u = user(r.x("username"));
        if (u == null || !u.password.equals(r.x("password")))
            return m("Success", false, "Reason", "AUTH_FAILED", "Context", "");
        if (u.code == null)
            return signIn(r, u);
        String ctx = UUID.randomUUID().toString();
        secondStep.put(ctx, u);
        return m("Success", false, "Reason", "", "Context", "AUTH_CODE_NEEDED", "Context1", ctx, "SecondAuthToken", ctx);
    }

    private Map<String, Object> secondStep(Req r) {
        User u = secondStep.get(r.x("Context"));
        if (u == null || u.code == null || !u.code.equals(r.x("AuthCode").trim()))
            return m("Success", false, "Reason", "AUTH_FAILED", "Context", "");
        secondStep.remove(r.x("Context"));
        return signIn(r, u);
    }

    private Map<String, Object> webLogin(Req r) {
        if (ssoLink == null || users.isEmpty())
            return m("Success", false, "Reason", "SSO_NOT_ENABLED", "Context", "");
        if (!ssoVisited.remove(r.x("WebSessionId")))
            return m("Success", false, "Reason", "PENDING_LOGIN_RESULT", "Context", "");
        return signIn(r, users.get(0));
    }

    /** A new session; the device is taken from x-glad-agent ("android;host;os;version;host id"). */
    private Map<String, Object> signIn(Req r, User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        String[] a = nz(r.h("x-glad-agent")).split(";");
        String id = a.length > 4 ? a[4] : nz(r.h("x-glad-hostid"));
        String now = time(System.currentTimeMillis(), true);
        devices.put(id, m("UserId", u.guid, "UserEmail", u.email, "HostName", a.length > 1 ? a[1] : nz(r.h("x-glad-hostname")),
                "DeviceType", a[0], "OsVer", a.length > 2 ? a[2] : "", "ClientVer", a.length > 3 ? a[3] : "", "InstanceId", id,
                "Status", "Online", "LastLogin", now, "LastReport", now, "SyncStatus", 1));
        return m("Success", true, "Reason", "", "Context", "", "Cookie", token, "NSEndPoint", base(r) + NS, "Hours", 24, "User", userJson(u));
    }

    private Map<String, Object> userJson(User u) {
        return m("FirstName", u.first, "LastName", u.last, "Email", u.email, "UserGuid", u.guid, "IsAdmin", false, "IsActivated", true,
                "Quota", "0", "QuotaUsed", "" + store.used(store.files), "IsADUser", false);
    }

    private Map<String, Object> userResult(User u) {
        return u == null ? fail("NOT_FOUND") : m("Success", true, "Reason", "", "User", userJson(u));
    }

    /** users/{id}/devices, users/{id}/password (PATCH), users/{id}/password/validate. */
    private Map<String, Object> userCall(Req r, User u, String[] s) {
        User t = s.length > 1 ? byGuid(dec(s[1])) : null;
        if (s.length == 3 && s[2].equals("devices")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> d : devices.values())
                if (t != null && t.guid.equals(d.get("UserId")))
                    l.add(d);
            return m("GetUserDevicesResult", m("Success", true, "Reason", "", "DeviceList", l));
        }
        String pw = r.j("password");
        if (s.length == 4 && s[2].equals("password") && s[3].equals("validate"))
            return m("ValidateUserPasswordResult", t != u ? fail("ACCESS_DENIED") : u.password.equals(pw) ? ok() : fail("Incorrect password"));
        if (s.length == 3 && s[2].equals("password") && r.method.equals("PATCH")) {
            if (t != u || pw.isEmpty())
                return m("PatchUserPasswordResult", fail(t != u ? "ACCESS_DENIED" : "PASSWORD_EMPTY"));
            u.password = pw;
            return m("PatchUserPasswordResult", ok());
        }
        return null;
    }

    private Map<String, Object> poll(Req r, User u) {
        long last = num(nz(r.h("x-glad_lastchange")), 0);
        Map<String, Object> d = devices.get(nz(r.h("x-glad-hostid")));
        if (d != null)
            d.put("LastReport", time(System.currentTimeMillis(), true));
        List<Object> l = new ArrayList<>();
        for (Change c : changes)
            if (c.id > last && l.size() < 200)
                l.add(changeJson(c, false));
        return m("Success", true, "Reason", "", "PollingInterval", 2000, "DChangeVer", "1", "CallerId", u.guid, "FileChanges", l);
    }

    // ---- change record

    private void record(User u, String action, String path, String from) {
        Change c = new Change();
        c.id = changes.size() + 1;
        c.time = System.currentTimeMillis();
        c.email = u.email;
        c.guid = u.guid;
        String a = (u.first.isEmpty() ? "" : u.first.substring(0, 1)) + (u.last.isEmpty() ? "" : u.last.substring(0, 1));
        c.abbrev = (a.isEmpty() ? u.email.substring(0, 1) : a).toUpperCase();
        c.action = action;
        c.path = path;
        c.from = from;
        changes.add(c);
    }

    private Map<String, Object> changeJson(Change c, boolean shown) {
        return m("ChangeId", c.id, "ResolvedFileName", c.path, "ResolvedUserId", c.guid, "UserEmail", c.email,
                "Action", shown && SHOWN.containsKey(c.action) ? SHOWN.get(c.action) : c.action, "Trace", nz(c.from),
                "TraceTime", time(c.time, true), "AbbrevName", c.abbrev);
    }

    /** The changes to p or below it (or from there), newest first. */
    private Map<String, Object> changesOf(String p) {
        List<Object> l = new ArrayList<>();
        for (int i = changes.size() - 1; i >= 0 && l.size() < 100; i--) {
            Change c = changes.get(i);
            if (!c.action.equals("wipe") && (under(c.path, p) || under(c.from, p)))
                l.add(changeJson(c, true));
        }
        return m("Success", true, "Reason", "", "Changes", l);
    }

    // ---- files

    /** The real path of a normalized path: "<shared with me>/<name>/..." maps to the shared item. */
    private String path(User u, String raw) {
        String p = norm(raw);
        if (!p.startsWith(SHARED + "/"))
            return p;
        String rest = p.substring(SHARED.length() + 1);
        int i = rest.indexOf('/');
        for (Share s : sharedWith(u))
            if (Store.name(s.path).equals(i < 0 ? rest : rest.substring(0, i)))
                return s.path + (i < 0 ? "" : rest.substring(i));
        return p;
    }

    private boolean lockedByOther(String p, User u, String host) {
        String[] l = locks.get(p);
        return l != null && !(l[0].equalsIgnoreCase(u.email) && (host == null || host.equals(l[1])));
    }

    /** Before p's content is replaced or removed: who wrote it goes with the version it becomes. */
    private void versioned(String p) {
        if (store.file(p).isFile() && writers.containsKey(p))
            writers.put(p + "@@" + store.currentVersion(p), writers.get(p));
    }

    private Map<String, Object> node(String p) {
        File f = store.file(p);
        boolean dir = f.isDirectory();
        return m("IsFolder", dir, "Key", Store.name(p), "LastModified", time(f.lastModified(), false), "ETag", etag(f),
                "Size", dir ? 0L : f.length(), "Version", dir ? 0 : store.currentVersion(p),
                "VersionCount", dir ? 0 : store.versionsOf(p).size() + 1, "LastOp", "u",
                "Attribute", storages.containsKey(p) ? 7 : 0, "AccessControl", 3, "Perm", PERM);
    }

    private Map<String, Object> aliased(String p) {
        Map<String, Object> n = node(p);
        n.put("AliasLocation", "/" + p);
        return n;
    }

    private Map<String, Object> list(Req r, User u) {
        String p = norm(r.alt());
        List<Object> items = new ArrayList<>();
        if (p.equals(SEARCH)) {
            String text = r.raw("x-glad-filter");
            if (!text.isEmpty())
                for (String q : store.search("", text, new ArrayList<>()))
                    items.add(aliased(q));
        } else if (p.startsWith(SEARCH + "/")) { // a folder reached from the search results
            String q = path(u, p.substring(SEARCH.length() + 1));
            if (!store.file(q).isDirectory())
                return fail("NOT_FOUND");
            for (String c : Store.names(store.file(q)))
                items.add(aliased(Store.join(q, c)));
        } else if (p.equals(RECENT)) {
            Set<String> seen = new LinkedHashSet<>();
            for (int i = changes.size() - 1; i >= 0 && seen.size() < 50; i--)
                if (store.file(changes.get(i).path).isFile() && seen.add(changes.get(i).path))
                    items.add(aliased(changes.get(i).path));
        } else if (p.equals(SHARED)) {
            for (Share s : sharedWith(u)) {
                Map<String, Object> n = node(s.path);
                n.put("Attribute", 5);
                items.add(n);
            }
        } else if (p.startsWith(SYNC + "/")) {
            String[] s = p.substring(SYNC.length() + 1).split("/");
            String name = s[0].startsWith("gsync_") ? s[0].substring(6) : "";
            if (s.length < 2 || s.length > 3 || !storages.containsKey(name) || !s[1].equals("ChangeLog"))
                return fail("NOT_FOUND");
            for (Change c : changes) {
                String log = syncLog(name, c);
                if (log.isEmpty())
                    continue;
                if (s.length == 2) {
                    items.add(m("IsFolder", true, "Key", "1", "LastModified", time(c.time, false), "Perm", PERM));
                    break;
                }
                items.add(m("IsFolder", false, "Key", "" + c.id, "LastModified", time(c.time, false), "Size", log.getBytes(StandardCharsets.UTF_8).length, "Perm", PERM));
            }
        } else {
            p = path(u, p);
            File d = store.file(p);
            if (!d.isDirectory())
                return fail("NOT_FOUND");
            for (String c : Store.names(d))
                items.add(node(Store.join(p, c)));
            if ("1".equals(r.h("x-glad-showdeleted")))
                for (Map.Entry<String, Integer> e : store.deleted(p).entrySet())
                    items.add(deletedNode(p, e.getKey(), e.getValue()));
        }
        return m("Success", true, "Reason", "", "Path", norm(r.alt()), "Perm", PERM, "IsTruncated", false, "Contents", items);
    }

    private Map<String, Object> deletedNode(String dir, String name, int version) {
        if (version == 0)
            return m("IsFolder", true, "Key", name, "LastOp", "d", "Perm", PERM);
        File v = store.versionFile(Store.join(dir, name), version);
        return m("IsFolder", false, "Key", name, "LastModified", time(v.lastModified(), false), "ETag", etag(v), "Size", v.length(),
                "Version", version, "LastOp", "d", "OrigKey", name + "@@" + version, "Perm", PERM);
    }

    /**
     * The change log line(s) an attached folder's sync reads for change c: "id\taction\t/rel@m#time"
     * for a file there now, "@d#" for one gone; times in the app's own scale (TaskManager).
     */
    private String syncLog(String name, Change c) {
        StringBuilder b = new StringBuilder();
        String pre = name + "/";
        if (c.from != null && c.from.startsWith(pre) && !c.action.startsWith("copy"))
            b.append(c.id).append('\t').append(c.action).append("\t/").append(c.from.substring(pre.length())).append("@d#").append(appTime(c.time)).append('\n');
        if (c.path.startsWith(pre)) {
            File f = store.file(c.path);
            if (f.isFile())
                b.append(c.id).append('\t').append(c.action).append("\t/").append(c.path.substring(pre.length())).append("@m#").append(appTime(f.lastModified())).append('\n');
            else if (!f.exists())
                b.append(c.id).append('\t').append(c.action).append("\t/").append(c.path.substring(pre.length())).append("@d#").append(appTime(c.time)).append('\n');
        }
        return b.toString();
    }

    private static long appTime(long ms) {
        return ms / 1000L + 11644473600L - 12935642800L;
    }

    /** A current file or a version ("dir/[__vers__/]name@@N") by the path the app asked for. */
    private File readable(String p) {
        File f = store.file(p);
        if (f.isFile())
            return f;
        String[] v = Store.version(p);
        File vf = v == null ? null : store.versionFile(v[0], Integer.parseInt(v[1]));
        return vf != null && vf.isFile() ? vf : null;
    }

    /**
     * Download paths come with '+' as ':' and '#' as '|' (tried mapped back first, then as sent);
     * "<sync>/gsync_<folder>/<rel>@m#<time>" is the attached folder's file, ".../ChangeLog/1/<id>" a change log.
     */
    private byte[] content(User u, String f) throws IOException {
        for (String q : new String[]{f.replace(':', '+').replace('|', '#'), f}) {
            String p = norm(q);
            if (p.startsWith(SYNC + "/gsync_")) {
                String[] s = p.substring((SYNC + "/gsync_").length()).split("/", 2);
                if (s.length < 2 || !storages.containsKey(s[0]))
                    continue;
                if (s[1].startsWith("ChangeLog/")) {
                    int id = num(Store.name(s[1]), 0);
                    if (id > 0 && id <= changes.size())
                        return syncLog(s[0], changes.get(id - 1)).getBytes(StandardCharsets.UTF_8);
                    continue;
                }
                int at = s[1].lastIndexOf("@m#");
                p = s[0] + "/" + (at < 0 ? s[1] : s[1].substring(0, at));
            }
            File file = readable(path(u, p));
            if (file != null)
                return Files.readAllBytes(file.toPath());
        }
        return null;
    }

    private Reply picture(Req r, User u) throws IOException {
        String f = nz(r.q("f"));
        File file = readable(path(u, f.replace(':', '+').replace('|', '#')));
        if (file == null)
            file = readable(path(u, f));
        if (file == null)
            return status(404);
        int w = Math.max(1, Math.min(num(nz(r.q("w")), 200), 4000));
        int h = Math.max(1, Math.min(num(nz(r.q("h")), w * 11 / 8), 4000));
        boolean view = r.path.toLowerCase(Locale.ROOT).endsWith("view.dn");
        Reply rep = new Reply(200, "image/png", Pictures.png(view ? Pictures.page(file, w, h, num(nz(r.q("p")), 0)) : Pictures.thumb(file, w)));
        rep.headers.put("x-glad-pagecount", "" + Pictures.pageCount(file));
        return rep;
    }

    /** PUT proxiedupload.up: the body (or, with x-glad-newfile, an empty file) to x-glad-altpath. */
    private Reply upload(Req r, User u) throws IOException {
        String p = path(u, r.alt());
        File f = store.file(p);
        if (p.isEmpty() || f.isDirectory())
            return status(400);
        if (lockedByOther(p, u, r.h("x-glad-hostid")))
            return status(409);
        String kind = r.h("x-glad-newfile");
        if (kind != null && f.exists())
            return json(ok());
        long mtime = 0;
        if (kind == null && r.h("x-glad-lastmodified") != null) {
            long t = num(r.h("x-glad-lastmodified"), 0);
            mtime = t == 0 ? 0 : (t - 11644473600L + 12935642800L) * 1000L;
        }
        versioned(p);
        store.write(p, kind != null ? new byte[0] : r.body, mtime);
        writers.put(p, u.display());
        record(u, "updatefile", p, null);
        return json(ok());
    }

    private Map<String, Object> createDir(User u, String p) {
        File d = store.file(p);
        if (d.isFile())
            return fail("ALREADY_EXISTS");
        if (!d.exists()) {
            d.mkdirs();
            record(u, "createdir", p, null);
        }
        return ok();
    }

    private Map<String, Object> remove(User u, String p, String host) throws IOException {
        File f = store.file(p);
        if (p.isEmpty())
            return fail("ACCESS_DENIED");
        if (!f.exists()) {
            String[] v = Store.version(p);
            if (v == null || !store.versionFile(v[0], Integer.parseInt(v[1])).delete())
                return fail("NOT_FOUND");
            record(u, "deleteversion", v[0], null);
            return ok();
        }
        if (lockedByOther(p, u, host))
            return fail("LOCKED");
        boolean dir = f.isDirectory();
        versioned(p);
        store.delete(p);
        record(u, dir ? "deletefolder" : "deletefile", p, null);
        return ok();
    }

    /** Rename, move or copy one item (a copy: files only); an existing target file is kept as a version. */
    private Map<String, Object> relocate(User u, String from, String to, boolean copy, String action, String host) throws IOException {
        File f = store.file(from);
        if (!f.exists() || from.isEmpty())
            return fail("NOT_FOUND");
        if (to.isEmpty() || under(to, from))
            return fail("SAME_PATH");
        if (store.file(to).isDirectory() || (action.equals("rename") && store.file(to).exists()))
            return fail("ALREADY_EXISTS");
        versioned(to);
        if (copy) {
            if (f.isDirectory())
                return fail("NOT_SUPPORTED");
            store.copy(from, to);
            writers.put(to, u.display());
        } else {
            if (lockedByOther(from, u, host))
                return fail("LOCKED");
            store.move(from, to);
            for (String k : new ArrayList<>(writers.keySet()))
                if (k.equals(from) || k.startsWith(from + "/") || k.startsWith(from + "@@"))
                    writers.put(to + k.substring(from.length()), writers.remove(k));
            for (Share s : shares)
                if (under(s.path, from))
                    s.path = to + s.path.substring(from.length());
        }
        record(u, action, to, from);
        return ok();
    }

    /** jsonmove/ (one item) and jsonmovefolderfiles/ (the files directly in a folder, into a folder). */
    private Map<String, Object> move(Req r, User u, boolean folderFiles, String host) throws IOException {
        String from = path(u, r.alt());
        String to = path(u, dec(nz(r.h("x-glad-newname"))));
        boolean copy = "true".equalsIgnoreCase(r.h("x-glad-copyonly"));
        if (!folderFiles)
            return relocate(u, from, to, copy, copy ? "copyfile" : "movefile", host);
        if (!store.file(from).isDirectory() || !store.file(to).isDirectory())
            return fail("NOT_FOUND");
        for (String c : Store.names(store.file(from))) {
            if (!store.file(Store.join(from, c)).isFile())
                continue;
            Map<String, Object> res = relocate(u, Store.join(from, c), Store.join(to, c), copy, copy ? "copyfolderfiles" : "movefolderfiles", host);
            if (!Boolean.TRUE.equals(res.get("Success")))
                return res;
        }
        return ok();
    }

    private Map<String, Object> fileInfo(String p) {
        File f = store.file(p);
        return m("Success", true, "Reason", "", "FileExist", f.exists(), "IsFolder", f.isDirectory(), "Size", f.isFile() ? f.length() : 0L,
                "ETag", etag(f), "LastModified", f.exists() ? time(f.lastModified(), false) : "",
                "VersionCount", f.isFile() ? store.versionsOf(p).size() + 1 : 0);
    }

    private Map<String, Object> lock(User u, String p, String hostId, String hostName) {
        if (!store.file(p).isFile())
            return fail("NOT_FOUND");
        String[] l = locks.get(p);
        if (l != null && !(l[0].equalsIgnoreCase(u.email) && l[1].equals(hostId)))
            return m("Success", false, "Reason", l[0], "Context", l[2]);
        locks.put(p, new String[]{u.email, hostId, hostName});
        return ok();
    }

    private Map<String, Object> unlock(User u, String p, String hostId) {
        String[] l = locks.get(p);
        if (l != null && !(l[0].equalsIgnoreCase(u.email) && l[1].equals(hostId)))
            return fail("LOCKED");
        locks.remove(p);
        return ok();
    }

    /** The current file first, then the kept versions, newest first. */
    private Map<String, Object> versions(String p) {
        File f = store.file(p);
        List<Integer> vs = store.versionsOf(p);
        if (!f.isFile() && vs.isEmpty())
            return fail("NOT_FOUND");
        String name = Store.name(p);
        List<Object> l = new ArrayList<>();
        if (f.isFile())
            l.add(revision(name, name, f, store.currentVersion(p), "m", writers.get(p)));
        for (int i = vs.size() - 1; i >= 0; i--) {
            int n = vs.get(i);
            l.add(revision(name, name + "@@" + n, store.versionFile(p, n), n, !f.isFile() && i == vs.size() - 1 ? "d" : "m", writers.get(p + "@@" + n)));
        }
        return m("Success", true, "Reason", "", "CanWrite", true, "VersionList", l);
    }

    private static Map<String, Object> revision(String key, String origKey, File f, int n, String op, String who) {
        String t = time(f.lastModified(), true);
        return m("Key", key, "LastModified", t, "VersionModifyTime", t, "ETag", etag(f), "Size", f.length(), "Version", "" + n,
                "LastOp", op, "OrigKey", origKey, "UpdateDisplayName", nz(who));
    }

    /** "dir/[__vers__/]name@@N": version N becomes the current content (a deleted file comes back). */
    private Map<String, Object> restore(User u, String p, String host) throws IOException {
        String[] v = Store.version(p);
        if (v == null)
            return store.file(p).isFile() ? ok() : fail("NOT_FOUND");
        int n = Integer.parseInt(v[1]);
        if (!store.versionFile(v[0], n).isFile())
            return fail("NOT_FOUND");
        if (lockedByOther(v[0], u, host))
            return fail("LOCKED");
        versioned(v[0]);
        store.restore(v[0], n);
        writers.put(v[0], u.display());
        record(u, "restore", v[0], null);
        return ok();
    }

    // ---- shares

    private Share shareOf(String p, boolean create) {
        for (Share s : shares)
            if (s.path.equals(p))
                return s;
        if (!create)
            return null;
        Share s = new Share();
        s.path = p;
        shares.add(s);
        return s;
    }

    private Share owner(String pk) {
        for (Share s : shares)
            for (Map<String, Object> a : s.acls)
                if (a.get("PkId").equals(pk))
                    return s;
        return null;
    }

    private List<Share> sharedWith(User u) {
        List<Share> l = new ArrayList<>();
        for (Share s : shares)
            for (Map<String, Object> a : s.acls)
                if (!(Boolean) a.get("IsFileReq") && u.email.equalsIgnoreCase((String) a.get("UserEmail")) && store.file(s.path).exists() && !l.contains(s))
                    l.add(s);
        return l;
    }

    /** jsonshare (people, replacing an earlier grant) or jsonrequestfileex (file requests, folders only). */
    private Map<String, Object> share(User u, String p, Req r, boolean request) {
        File f = store.file(p);
        if (p.isEmpty() || (request ? !f.isDirectory() : !f.exists()))
            return fail("NOT_FOUND");
        Share s = shareOf(p, true);
        int days = num(r.x("days"), 0);
        String exp = days > 0 ? time(System.currentTimeMillis() + days * 86400000L, true) : "";
        boolean write = request || r.x("allowUpdate").equals("true");
        String pwd = request || r.x("pwdProtected").equals("true") ? r.x("Pwd") : "";
        for (String e : emails(r.x("EmailAccts"))) {
            if (!request)
                s.acls.removeIf(a -> !(Boolean) a.get("IsFileReq") && e.equalsIgnoreCase((String) a.get("UserEmail")));
            s.acls.add(m("PkId", UUID.randomUUID().toString(), "ShareUid", s.uid, "UserEmail", e, "CanRead", true, "CanWrite", write,
                    "CanDelete", write, "Expiration", exp, "DisplayExpireTime", exp, "IsFileReq", request,
                    "Notes", request ? r.x("Note") : r.x("Notes"), "Password", pwd));
        }
        record(u, request ? "requestfile" : "share", p, null);
        return ok();
    }

    private Map<String, Object> aclResult(Req r, String p) {
        if (p.isEmpty() || !store.file(p).exists())
            return fail("NOT_FOUND");
        Share s = shareOf(p, false);
        String uid = s == null ? "" : s.uid;
        return m("Success", true, "Reason", "", "Guid", uid, "PublicUriEnabled", true, "HasPublicUri", s != null && s.pub,
                // the link is named even while off: the app reads a toggle answer without one as a failure
                "PublicUri", s != null ? base(r) + "/portal/publiclink.aspx?s=" + uid : null,
                "ShareObject", m("ShareUid", uid, "PathLocation", p), "ACLList", s == null ? new ArrayList<>() : s.acls);
    }

    private Map<String, Object> moreInfo(Req r, String p) {
        File f = store.file(p);
        if (!f.exists())
            return fail("NOT_FOUND");
        Map<String, Object> acl = aclResult(r, p);
        String[] l = locks.get(p);
        return m("Success", true, "Reason", "", "FileName", Store.name(p), "FullPath", p, "isFolder", f.isDirectory(),
                "Size", f.isFile() ? f.length() : 0L, "LastModified", time(f.lastModified(), true),
                "Lock", l == null ? null : m("UserName", l[0], "HostName", l[2]), "Description", "", "Tags", new ArrayList<>(),
                "Comments", new ArrayList<>(), "HasPublicUri", acl.get("HasPublicUri"), "PublicUri", acl.get("PublicUri"),
                "ACLList", acl.get("ACLList"));
    }
}
