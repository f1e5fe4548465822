/*
 * Stand-in for the phone-number comment service, which cannot be reached from here: a small HTTP
 * server on this machine, at the address that R.string.u names. It stores the comments posted to
 * it and answers a number's comments, with their rounded mean score as the mark.
 */
package com.galrazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CommentServer {
    /**
     * The app reads replies as windows-1251; letters it cannot hold go as JSON escapes.
     */
    private static final Charset REPLY_CHARSET = Charset.forName("windows-1251");
    private final HttpServer server;
    /**
     * Each number's comments, each held as {score, date, title, comment, source}.
     */
    private final Map<String, List<String[]>> comments = new HashMap<String, List<String[]>>();

    /**
     * Listens at the host and port of urlFormat, the app's R.string.u.
     */
    public CommentServer(String urlFormat) throws IOException {
        URI uri = URI.create(String.format(urlFormat, "0", "0"));
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String number = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        String reply;
        synchronized (comments) {
            if (exchange.getRequestMethod().equals("POST")) {
                reply = addComment(number, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                reply = listComments(number);
            }
        }
        byte[] body = reply.getBytes(REPLY_CHARSET);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + REPLY_CHARSET.name());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String addComment(String number, String form) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        int score;
        try {
            score = Integer.parseInt(fields.get("score"));
        } catch (NumberFormatException ex) {
            score = 0;
        }
        String text = fields.get("text");
        if (score < 1 || score > 9 || text == null || text.isEmpty()) {
            return "{\"result\": \"a comment needs a text and a score from 1 to 9\"}";
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String source = fields.containsKey("name") ? fields.get("name") : "";
        comments.computeIfAbsent(number, key -> new ArrayList<String[]>()).add(new String[] {
                String.valueOf(score), format.format(new Date()), "group " + fields.get("group"), text, source});
        return "{\"result\": \"OK\"}";
    }

    private String listComments(String number) {
        List<String[]> list = comments.getOrDefault(number, new ArrayList<String[]>());
        String[] keys = {"score", "date", "title", "comment", "source"};
        StringBuilder json = new StringBuilder("{\"comments\": [");
        int total = 0;
        for (String[] comment : list) {
            json.append(total == 0 ? "{" : ", {");
            for (int i = 0; i < keys.length; i++) {
                json.append(i == 0 ? "" : ", ").append(quote(keys[i])).append(": ").append(quote(comment[i]));
            }
            json.append("}");
            total += Integer.parseInt(comment[0]);
        }
        long mark = list.isEmpty() ? 0 : Math.round((double) total / list.size());
        return json.append("], \"mark\": ").append(mark).append("}").toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        CharsetEncoder encoder = REPLY_CHARSET.newEncoder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20 || !encoder.canEncode(c)) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
