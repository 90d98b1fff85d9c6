/*
 * Stand-in for the offline model package host (part of the service stand-in, see README): serves
 * <base>/<kind>/<name>.zip for the packages listed in stubs/standin/models.json. Each zip is made
 * here from placeholder model files (sizes from that file, bytes drawn from the package's name,
 * none empty), at the zip's root. HEAD tells the length; GET sends the zip, or with a
 * "Range: bytes=N-" header its tail (206, or 416 past the end), in small paced chunks so that a
 * transfer can be stopped midway. Requests are kept in requests() for the host to see.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ModelPackages {
    /** Path prefix of the packages on the stand-in server. */
    static final String PREFIX = "/offline-models/";
    private static final int CHUNK = 1024;
    private static final long CHUNK_PAUSE_MS = 20;

    /** Zips by package ("asr/en", ...). */
    private final Map<String, byte[]> zips = new TreeMap<>();
    /** "METHOD path [range]" of each request, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    ModelPackages() {
        Path file = Path.of(System.getProperty("basedir", System.getProperty("user.dir")), "stubs", "standin", "models.json");
        try {
            JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (var name : data.getAsJsonArray("packages")) {
                zips.put(name.getAsString(), zip(name.getAsString(), data.getAsJsonObject("files")));
            }
        } catch (IOException e) {
            throw new IllegalStateException("model packages not readable: " + file, e);
        }
    }

    /** The zip of a package, as served. */
    byte[] zip(String name) {
        return zips.get(name);
    }

    private static byte[] zip(String name, JsonObject files) throws IOException {
        Random bytes = new Random(name.hashCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String file : files.keySet()) {
                byte[] content = new byte[files.get(file).getAsInt()];
                bytes.nextBytes(content);
                zip.putNextEntry(new ZipEntry(file));
                zip.write(content);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
            byte[] zip = path.endsWith(".zip") ? zips.get(path.substring(0, path.length() - 4)) : null;
            if (zip == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            int from = 0;
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= zip.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, zip.length - from);
            try (OutputStream os = exchange.getResponseBody()) {
                for (int at = from; at < zip.length; at += CHUNK) {
                    os.write(zip, at, Math.min(CHUNK, zip.length - at));
                    os.flush();
                    Thread.sleep(CHUNK_PAUSE_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
