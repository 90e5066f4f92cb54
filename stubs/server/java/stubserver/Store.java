package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server stand-in (see StubServer): the files on disk. Current files live in
 * dataDir/files; an earlier content of "dir/name" is kept as dataDir/versions/dir/name@@N (N counts
 * up, the current content is number max+1), so a deleted file is one whose versions remain while
 * the current file is gone, and a deleted folder one whose versions folder remains. Paths are
 * relative, "/"-separated, "" for the root.
 */
final class Store {
    private static final Pattern VERSION = Pattern.compile("(.*?)([^/]+)@@(\\d+)");
    final File files;
    private final File versions;

    Store(File dataDir) {
        files = new File(dataDir, "files");
        versions = new File(dataDir, "versions");
        files.mkdirs();
        versions.mkdirs();
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i < 0 ? "" : p.substring(0, i);
    }

    static String name(String p) {
        return p.substring(p.lastIndexOf('/') + 1);
    }

    static String join(String dir, String name) {
        return dir.isEmpty() ? name : dir + "/" + name;
    }

    /** "dir/name@@N" or "dir/__vers__/name@@N" gives {"dir/name", "N"}, anything else null. */
    static String[] version(String p) {
        p = p.startsWith("__vers__/") ? p.substring(9) : p.replace("/__vers__/", "/");
        Matcher m = VERSION.matcher(p);
        return m.matches() ? new String[]{m.group(1) + m.group(2), m.group(3)} : null;
    }

    File file(String p) {
        return p.isEmpty() ? files : new File(files, p);
    }

    private File versionDir(String dir) {
        return dir.isEmpty() ? versions : new File(versions, dir);
    }

    File versionFile(String p, int n) {
        return new File(versionDir(parent(p)), name(p) + "@@" + n);
    }

    static String[] names(File dir) {
        String[] l = dir.list();
        if (l == null)
            return new String[0];
        Arrays.sort(l);
        return l;
    }

    /** The numbers of the kept earlier contents of p, ascending. */
    List<Integer> versionsOf(String p) {
        List<Integer> r = new ArrayList<>();
        String prefix = name(p) + "@@";
        for (String n : names(versionDir(parent(p)))) {
            if (n.startsWith(prefix) && n.substring(prefix.length()).matches("\\d+"))
                r.add(Integer.parseInt(n.substring(prefix.length())));
        }
        Collections.sort(r);
        return r;
    }

    /** The number the current content of p has (or the next one gets). */
    int currentVersion(String p) {
        List<Integer> v = versionsOf(p);
        return v.isEmpty() ? 1 : v.get(v.size() - 1) + 1;
    }

    private void keepVersion(String p) throws IOException {
        File f = file(p);
        if (!f.isFile())
            return;
        File v = versionFile(p, currentVersion(p));
        v.getParentFile().mkdirs();
        Files.move(f.toPath(), v.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes p, keeping what was there as a version; mtime 0 leaves the time of writing. */
    void write(String p, byte[] data, long mtime) throws IOException {
        keepVersion(p);
        File f = file(p);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        if (mtime > 0)
            f.setLastModified(mtime);
    }

    /** Deletes a file or a folder tree; every file's content is kept as its last version. */
    void delete(String p) throws IOException {
        File f = file(p);
        if (f.isDirectory()) {
            for (String c : names(f))
                delete(join(p, c));
            versionDir(p).mkdirs();
            f.delete();
        } else {
            keepVersion(p);
        }
    }

    /** Moves a file (with its versions) or a folder tree (with its versions folder). */
    void move(String from, String to) throws IOException {
        File f = file(from);
        File t = file(to);
        t.getParentFile().mkdirs();
        if (f.isDirectory()) {
            merge(f, t);
            File vf = versionDir(from);
            if (vf.exists())
                merge(vf, versionDir(to));
            return;
        }
        keepVersion(to);
        for (int n : versionsOf(from)) {
            File v = versionFile(to, currentVersion(to));
            v.getParentFile().mkdirs();
            Files.move(versionFile(from, n).toPath(), v.toPath());
        }
        Files.move(f.toPath(), t.toPath());
    }

    private static void merge(File from, File to) throws IOException {
        if (!to.exists()) {
            to.getParentFile().mkdirs();
            Files.move(from.toPath(), to.toPath());
            return;
        }
        for (String c : names(from)) {
            File f = new File(from, c);
            if (f.isDirectory())
                merge(f, new File(to, c));
            else
                Files.move(f.toPath(), new File(to, c).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        from.delete();
    }

    void copy(String from, String to) throws IOException {
        File f = file(from);
        write(to, Files.readAllBytes(f.toPath()), f.lastModified());
    }

    /** Makes version n of p the current content again; the replaced content becomes a version. */
    void restore(String p, int n) throws IOException {
        write(p, Files.readAllBytes(versionFile(p, n).toPath()), 0);
    }

    /** Deleted items of a folder: name to its last version number, 0 for a deleted folder. */
    Map<String, Integer> deleted(String dir) {
        Map<String, Integer> r = new TreeMap<>();
        File vd = versionDir(dir);
        for (String n : names(vd)) {
            String[] v = version(n);
            if (new File(vd, n).isDirectory()) {
                if (!file(join(dir, n)).exists())
                    r.put(n, 0);
            } else if (v != null && !file(join(dir, v[0])).exists()) {
                r.merge(v[0], Integer.parseInt(v[1]), Math::max);
            }
        }
        return r;
    }

    /** Paths of all files and folders whose name contains text, ignoring case. */
    List<String> search(String dir, String text, List<String> found) {
        for (String c : names(file(dir))) {
            String p = join(dir, c);
            if (c.toLowerCase().contains(text.toLowerCase()))
                found.add(p);
            if (file(p).isDirectory())
                search(p, text, found);
        }
        return found;
    }

    long used(File f) {
        long n = f.isFile() ? f.length() : 0;
        for (String c : names(f))
            n += used(new File(f, c));
        return n;
    }
}
