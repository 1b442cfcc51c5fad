// Stand-in for the app's update server: serves the web app's versions, one subfolder of <folder> per version,
// as zips under /app-zip-snapshots/. "latest" answers the newest version; "<version>" answers 204 when that
// version is the newest, else the newest. The zip's version goes in the "appversion" header.
// Run: java stubs/server/updateserver/UpdateServer.java <folder> <port>
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app-zip-snapshots/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on port " + args[1]);
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String asked = exchange.getRequestURI().getPath().substring("/app-zip-snapshots/".length());
        File[] versions = folder.listFiles(File::isDirectory);
        File newest = versions == null ? null : Arrays.stream(versions).max(Comparator.comparing(File::getName, UpdateServer::compareVersions)).orElse(null);
        if (newest == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (newest.getName().equals(asked)) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.getResponseHeaders().set("appversion", newest.getName());
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                zip(newest.toPath(), body);
            }
        }
        exchange.close();
    }

    private static void zip(Path dir, OutputStream out) throws IOException {
        var zip = new ZipOutputStream(out);
        try (var files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        zip.finish();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (c != 0) return c;
        }
        return a.compareTo(b);
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
