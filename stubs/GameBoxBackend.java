/*
 * 替身（stand-in）：GameBox 后端与返利服务的本机替代品。
 * 真实服务（backend.example / rebate.example）在这里无法访问，本程序在 127.0.0.1 上提供 App 用到的接口：
 *   GET  /api/config                       游戏清单（读 stubs/config.json，相对 apkUrl 补成本服务地址）
 *   POST /api/report                       保存每台设备最新一次上报，并打印收到的内容
 *   GET  /api/customer-status?customer=ID  由该客户的上报算出返利状态；从未上报的客户 404
 *   GET  /apk/NAME                         stubs/apk 下的 APK 文件（带 Content-Length）
 * 启动（在项目根目录）：java -cp <org.json 的 jar> stubs/GameBoxBackend.java [端口，默认 8787]
 */
package com.gartelix.cps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoxBackend {

    private final HttpServer server;
    private final Path dir;
    /** 每台设备最新一次上报：deviceId → 报文。 */
    public final Map<String, JSONObject> reports = new ConcurrentHashMap<>();

    public GameBoxBackend(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/config", ex -> handle(ex, this::config));
        server.createContext("/api/report", ex -> handle(ex, this::report));
        server.createContext("/api/customer-status", ex -> handle(ex, this::customerStatus));
        server.createContext("/apk/", ex -> handle(ex, this::apk));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public GameBoxBackend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        void run(HttpExchange ex) throws Exception;
    }

    private static void handle(HttpExchange ex, Handler h) {
        try {
            h.run(ex);
        } catch (Exception e) {
            System.out.println("请求出错 " + ex.getRequestURI() + ": " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void config(HttpExchange ex) throws Exception {
        JSONObject root = new JSONObject(Files.readString(dir.resolve("config.json")));
        JSONArray games = root.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONObject g = games.getJSONObject(i);
            String apk = g.optString("apkUrl");
            if (apk.startsWith("/")) g.put("apkUrl", url() + apk);
        }
        send(ex, 200, root.toString());
    }

    private void report(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "{}");
            return;
        }
        JSONObject r = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reports.put(r.getString("deviceId"), r);
        StringBuilder sb = new StringBuilder("收到上报：设备 " + r.getString("deviceId")
            + "，客户 " + r.optString("customerId") + "（" + r.optString("customerName") + "）");
        JSONArray games = r.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONObject g = games.getJSONObject(i);
            sb.append("\n  ").append(g.optString("name")).append(" ").append(g.optString("state"));
        }
        System.out.println(sb);
        send(ex, 200, "{\"ok\":true}");
    }

    private void customerStatus(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        String customer = "";
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("customer=")) customer = URLDecoder.decode(kv.substring(9), StandardCharsets.UTF_8);
        }
        int devices = 0, converted = 0, ok = 0;
        boolean abnormal = false;
        for (JSONObject r : reports.values()) {
            if (!customer.equals(r.optString("customerId"))) continue;
            devices++;
            int okHere = 0;
            JSONArray games = r.getJSONArray("games");
            for (int i = 0; i < games.length(); i++) {
                String state = games.getJSONObject(i).optString("state");
                if (state.equals("CHANNEL_OK")) okHere++;
                if (state.equals("CHANNEL_DRIFT") || state.equals("SIGNATURE_MISMATCH")) abnormal = true;
            }
            ok += okHere;
            if (okHere > 0) converted++;
        }
        if (devices == 0) {
            send(ex, 404, "{\"error\":\"unknown customer\"}");
            return;
        }
        JSONObject s = new JSONObject()
            .put("stage", ok > 0 ? "INSTALLED" : "PENDING_INSTALL")
            .put("stageLabel", ok > 0 ? "安装成功" : "待安装游戏")
            .put("note", "共 " + devices + " 台设备上报" + (abnormal ? "，有游戏渠道异常" : ""))
            .put("abnormal", abnormal)
            .put("channelOk", ok)
            .put("validConversions", converted);
        send(ex, 200, s.toString());
    }

    private void apk(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/apk/".length());
        Path file = dir.resolve("apk").resolve(name);
        if (name.contains("/") || !Files.isRegularFile(file)) {
            send(ex, 404, "{}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        GameBoxBackend backend = new GameBoxBackend(port, Path.of("stubs")).start();
        System.out.println("GameBox 后端替身已启动：" + backend.url());
    }
}
