/*
 * Stand-in for the SDK's update server, which cannot be had here: an HTTP server on loopback that
 * answers version.php from the files in the folder it is given (a file "name-1.2.3.apk" is
 * offered as version 1.2.3) and serves those files for download.
 */
package cn.com.quadarix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final File folder;
    private final int updateMode;

    /** Serves the files in folder on the loopback port; updateMode is what the JSON answer asks for. */
    public UpdateServerStandIn(File folder, int port, int updateMode) throws IOException {
        this.folder = folder;
        this.updateMode = updateMode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version.php", this::version);
        server.createContext("/files/", this::download);
        server.start();
    }

    private String url(File file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + file.getName();
    }

    private static String version(File file) {
        String name = file.getName().replaceFirst("\\.[^.]*$", "");
        int dash = name.lastIndexOf('-');
        return dash < 0 ? "0" : name.substring(dash + 1);
    }

    private File[] files() {
        File[] files = folder.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private void version(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        StringBuilder answer = new StringBuilder();
        if ("All".equals(params.get("Version"))) {
            answer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Files>");
            for (File file : files()) {
                answer.append("<FileInfo><VersionName>").append(file.getName()).append("</VersionName><Version>")
                        .append(version(file)).append("</Version><Size>").append(file.length()).append("</Size><Url>")
                        .append(url(file)).append("</Url></FileInfo>");
            }
            answer.append("</Files>");
        } else {
            String app = params.getOrDefault("appname", "");
            answer.append("{\"result\":404,\"content\":[]}");
            for (File file : files()) {
                if (!file.getName().startsWith(app + "-")) continue;
                answer.setLength(0);
                answer.append("{\"result\":200,\"content\":[{\"appname\":\"").append(file.getName())
                        .append("\",\"appversion\":\"").append(version(file))
                        .append("\",\"checktime\":").append(file.lastModified() / 1000 % 86400)
                        .append(",\"updatemode\":").append(updateMode)
                        .append(",\"downloadurl\":\"").append(url(file))
                        .append("\",\"size\":").append(file.length()).append("}]}");
                break;
            }
        }
        send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
