/*
 * Stand-in for the game's own update server, which com.hw.mag.Util asks for the newest code
 * package before Unity starts (http://localhost:8090). At start it publishes the version found in
 * stubs/update-files/: the number in its file "version", and every file under its assets/ folder,
 * named as the entries of the app's cf.zip ("assets/bin/Data/..."). It answers:
 *  - POST /ncf, body: 4 bytes (a time stamp, not checked here) and the name "<base>.a.r.vlist.ncf":
 *    two lines, the version and the md5 of the zipped version list;
 *  - GET <base>/android/cf/cf.zip.vlist.zip.<md5>.zip: the version list, zipped;
 *  - GET <base>/android/cf/<entry name>.zip.<md5>.zip: that file, zipped.
 * Any <base> path is served alike (mirrors). The version list holds the version alone on its first
 * line, then "name|md5 of the zipped file|zipped size" per file. Each file is zipped alone, stored
 * with a fixed time, so the same bytes always give the same zip and the same md5.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {
    public static final int PORT = 8090;
    private static final String LIST_NAME = "cf.zip.vlist";
    private static final String CF = "/android/cf/";

    private static HttpServer server;
    /** Zipped files by the name they are asked for ("<entry name>.zip" or "cf.zip.vlist.zip"). */
    private static final Map<String, byte[]> zips = new TreeMap<>();
    private static String version;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static volatile String spoiled;

    private UpdateServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            File root = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/update-files");
            version = new String(Files.readAllBytes(new File(root, "version").toPath()), StandardCharsets.UTF_8).trim();
            zips.clear();
            StringBuilder list = new StringBuilder(version).append('\n');
            for (Map.Entry<String, byte[]> file : files(new File(root, "assets"), "assets").entrySet()) {
                byte[] zip = zip(file.getKey(), file.getValue());
                zips.put(file.getKey() + ".zip", zip);
                list.append(file.getKey()).append('|').append(md5(zip)).append('|').append(zip.length).append('\n');
            }
            zips.put(LIST_NAME + ".zip", zip(LIST_NAME, list.toString().getBytes(StandardCharsets.UTF_8)));

            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", UpdateServer::handle);
            server.start();
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("update server did not start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Paths of the files served since the JVM started, in order (tests read what was fetched). */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * From now on serves the named file ("<entry name>.zip") with its last byte changed, as a
     * damaged copy on the server would be; null serves every file whole again.
     */
    public static void spoil(String name) {
        spoiled = name;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/ncf") && "POST".equals(ex.getRequestMethod()) && body.length > 4) {
                String name = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
                if (name.endsWith(".a.r.vlist.ncf")) {
                    String md5 = md5(zips.get(LIST_NAME + ".zip"));
                    answer(ex, 200, (version + "\n" + md5 + "\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            int at = path.indexOf(CF);
            int dot = path.lastIndexOf('.', path.length() - ".zip".length() - 1);
            if ("GET".equals(ex.getRequestMethod()) && at >= 0 && path.endsWith(".zip") && dot > at) {
                String name = path.substring(at + CF.length(), dot);
                String md5 = path.substring(dot + 1, path.length() - ".zip".length());
                byte[] zip = zips.get(name);
                if (zip != null && md5.equals(md5(zip))) {
                    requests.add(path);
                    if (name.equals(spoiled)) {
                        zip = zip.clone();
                        zip[zip.length - 1] ^= 1;
                    }
                    answer(ex, 200, zip);
                    return;
                }
            }
            answer(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Every file under dir, by its path below dir joined to prefix with '/'. */
    static Map<String, byte[]> files(File dir, String prefix) throws IOException {
        Map<String, byte[]> found = new TreeMap<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                String name = prefix + "/" + child.getName();
                if (child.isDirectory()) {
                    found.putAll(files(child, name));
                } else {
                    found.put(name, Files.readAllBytes(child.toPath()));
                }
            }
        }
        return found;
    }

    /** One entry, stored (not deflated) with a fixed time: the same bytes give the same zip. */
    static byte[] zip(String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        entry.setTimeLocal(LocalDateTime.of(2018, 5, 7, 14, 50, 10));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
