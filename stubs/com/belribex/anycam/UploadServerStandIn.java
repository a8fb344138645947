/*
 * Stand-in for the picture store UpyunUploader uploads to (an outside service that cannot be had
 * here). It runs on a loopback port of the JVM host, takes the multipart form posted to any path,
 * keeps its fields and files, and answers with the save-key its policy names. Point
 * UpyunUploader.serverAddress at getAddress() to use it.
 */
package com.belribex.anycam;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UploadServerStandIn {

    private final HttpServer server;

    /** Text fields of the last form; a file part's field holds its file name. */
    public volatile Map<String, String> fields = new LinkedHashMap<>();

    /** Files of the last form, by file name. */
    public volatile Map<String, byte[]> files = new LinkedHashMap<>();

    public UploadServerStandIn() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receive(exchange);
            }
        });
        this.server.start();
    }

    /** Scheme, host and port of the stand-in, e.g. "http://127.0.0.1:41234". */
    public String getAddress() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> formFields = new LinkedHashMap<>();
        Map<String, byte[]> formFiles = new LinkedHashMap<>();
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt >= 0) {
            byte[] delimiter = ("\r\n--" + contentType.substring(boundaryAt + 9)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            // the body starts with the delimiter but for its line break
            int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
            int next;
            while (start >= -2 && (next = indexOf(body, delimiter, start + delimiter.length)) >= 0) {
                int contentStart = indexOf(body, headersEnd, start + delimiter.length) + headersEnd.length;
                String headers = new String(body, start + delimiter.length, contentStart - start - delimiter.length,
                    StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, contentStart, next);
                String fileName = attribute(headers, "filename");
                if (fileName == null) {
                    formFields.put(attribute(headers, "name"), new String(content, StandardCharsets.UTF_8));
                } else {
                    formFields.put(attribute(headers, "name"), fileName);
                    formFiles.put(fileName, content);
                }
                start = next;
            }
        }
        this.fields = formFields;
        this.files = formFiles;

        JsonObject answer = new JsonObject();
        String policy = formFields.get("policy");
        // Only a policy field and at least one file are checked, unlike UPYUN's form upload, which
        // also checks the form's signature or authorization against the policy and refuses a
        // mismatch.
        boolean accepted = policy != null && !formFiles.isEmpty();
        answer.addProperty("code", accepted ? 200 : 400);
        answer.addProperty("message", accepted ? "ok" : "a policy and a file are needed");
        if (accepted) {
            JsonObject decoded = JsonParser.parseString(
                new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
            answer.add("url", decoded.get("save-key"));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(accepted ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The quoted value of key in a part's Content-Disposition, or null. */
    private static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
