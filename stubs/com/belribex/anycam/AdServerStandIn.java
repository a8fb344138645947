/*
 * Stand-in for the ad server that AdRequester asks (an outside service that cannot be had here).
 * It runs on a loopback port of the JVM host: each of AdRequester's five endpoints answers with
 * one interstitial ad record, and the ad's image (a plain orange disc, drawn here as a PNG) is
 * served by the stand-in itself. Point AdRequester.serverAddress at getAddress() to use it.
 */
package com.belribex.anycam;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class AdServerStandIn {

    private static final String[] ENDPOINTS = {
        "getInterstitial", "getBanner", "getQuitAppAd", "getQuitPicEditAd", "getLaunch"
    };

    private final HttpServer server;
    private final String linkType;
    private final String linkId;

    /**
     * @param linkType what a click on the ad does ("1" in-app page, "2" browser, "3" APK download,
     *                 "4" purchase screen)
     * @param linkId   the URL the click opens or downloads
     */
    public AdServerStandIn(String linkType, String linkId) throws IOException {
        this.linkType = linkType;
        this.linkId = linkId;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String endpoint : ENDPOINTS) {
            this.server.createContext("/app/" + endpoint + ".php", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange, "application/json", adRecord().getBytes(StandardCharsets.UTF_8));
                }
            });
        }
        this.server.createContext("/ad.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "image/png", drawImage());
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

    /** {"data":{"type":"1","interstitial":{...}}}, the form AdResponseParser reads. */
    private String adRecord() {
        JsonObject ad = new JsonObject();
        ad.addProperty("id", "1");
        ad.addProperty("name", "Stand-in ad");
        ad.addProperty("image", getAddress() + "/ad.png");
        ad.addProperty("linkType", this.linkType);
        ad.addProperty("linkId", this.linkId);
        // no file behind the link to check
        ad.addProperty("md5", "");
        ad.addProperty("isStatAd", "1");
        JsonObject data = new JsonObject();
        data.addProperty("type", "1");
        data.add("interstitial", ad);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer.toString();
    }

    private static byte[] drawImage() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 64, 64);
        graphics.setColor(Color.ORANGE);
        graphics.fillOval(8, 8, 48, 48);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
