/*
 * Talks to a JSON HTTP service through HttpURLConnection: it pairs with a code, pushes a JPEG
 * frame with device status in the query string, sends control commands and downloads a WAV clip by
 * id. pair, push and control all go through request, which POSTs a fixed-length body, reads at
 * most 64 KiB of reply and needs an ok flag in it; audioFile makes its own GET. Each connection
 * gets a RequestDeadline whose timeout and check calls are used at every stage. An optional
 * observer is told when a connection starts and, from a finally block, when it ends. Bases come
 * from normalizeBase, so each path such as api.php is simply appended.
 */
package me.lorvivia.look;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CloudApi {
    static final String DEFAULT_BASE = "https://service.example/";

    /**
     * The observer gets active true before the connection is configured and active false after the
     * deadline is closed, even when the call threw, so a holder can see which deadline is in
     * flight.
     */
    interface ConnectionObserver {
        void onConnection(RequestDeadline deadline, boolean active);
    }

    // 只接受不带用户信息、查询串和锚点的 HTTPS 地址，并保证以 / 结尾。
    static String normalizeBase(String input) throws Exception {
        // The trimmed value is both parsed and returned, so surrounding spaces never reach later
        // URLs.
        String value = input.trim();
        // Input that cannot be parsed makes new URL throw MalformedURLException before the checks
        // below run.
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty()
                || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null)
            throw new Exception("服务地址须为 HTTPS 地址，例如 " + DEFAULT_BASE);
        return value.endsWith("/") ? value : value + '/';
    }

    /**
     * No token is passed, so request sets no auth headers. The code is upper-cased with
     * Locale.ROOT, so the way it was typed and the device locale cannot change it.
     */
    static JSONObject pair(String api, String code, String name) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code.trim().toUpperCase(Locale.ROOT)); body.put("name", name);
        return request(api + "api.php?action=pair", null, null, "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    static JSONObject push(String api, String deviceId, String token, byte[] jpeg,
                           int battery, boolean torch, String camera, boolean torchAvailable,
                           JSONObject lastAudio, ConnectionObserver observer)
            throws Exception {
        // Device state goes in the query string while the body is the raw JPEG; booleans become 1
        // or 0 and camera is URL-encoded, so battery 80 with the torch on gives
        // &battery=80&torch=1.
        String suffix = "&battery=" + battery + "&torch=" + (torch ? 1 : 0)
                + "&camera=" + URLEncoder.encode(camera, "UTF-8")
                + "&torch_supported=" + (torchAvailable ? 1 : 0)
                + "&audio_supported=1&meow_catalog_version=" + MeowCatalog.VERSION;
        if (lastAudio != null) {
            String audioId = lastAudio.optString("id");
            String audioStatus = lastAudio.optString("status");
            // The last audio result is reported only when its id is 32 lowercase hex characters
            // and a status is set; a missing error is sent as an empty audio_error.
            if (audioId.matches("[a-f0-9]{32}") && !audioStatus.isEmpty()) {
                suffix += "&audio_id=" + audioId
                        + "&audio_status=" + URLEncoder.encode(audioStatus, "UTF-8")
                        + "&audio_error=" + URLEncoder.encode(lastAudio.optString("error"), "UTF-8");
            }
        }
        return request(api + "api.php?action=push" + suffix, deviceId, token,
                "image/jpeg", jpeg, observer);
    }

    /**
     * Uses a 5-second budget instead of request's 10, and the same id pattern as push, so the id
     * can be appended without encoding.
     */
    static byte[] audioFile(String api, String deviceId, String token, String audioId,
                            ConnectionObserver observer) throws Exception {
        if (!audioId.matches("[a-f0-9]{32}")) throw new Exception("声音指令无效");
        HttpURLConnection conn = (HttpURLConnection) new URL(api + "api.php?action=audio_file&id="
                + audioId).openConnection();
        if (conn instanceof HttpsURLConnection) LegacyTls.apply((HttpsURLConnection)conn);
        RequestDeadline deadline = new RequestDeadline(conn);
        try {
            if (observer != null) observer.onConnection(deadline, true);
            deadline.check(); conn.setConnectTimeout(deadline.timeout(5000));
            conn.setReadTimeout(deadline.timeout(5000));
            conn.setInstanceFollowRedirects(false); conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("X-Device-Id", deviceId);
            conn.setRequestProperty("Accept", "audio/wav");
            // Any status other than 200, including other 2xx codes and any 3xx (redirects are not
            // followed), is reported as an expired or replaced clip.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("语音已过期或被替换，请重新发送");
            deadline.check();
            // getContentLength is -1 when the length is unknown, which passes this early test and
            // leaves the limit to the read loop.
            if (conn.getContentLength() > AudioPlayback.MAX_WAV_BYTES) throw new Exception("声音文件过大");
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) {
                    deadline.check();
                    // Checking before each write keeps the buffer at or below MAX_WAV_BYTES, even
                    // when no Content-Length was sent.
                    if (out.size() + read > AudioPlayback.MAX_WAV_BYTES) throw new Exception("声音文件过大");
                    out.write(buffer, 0, read);
                }
                deadline.check(); return out.toByteArray();
            }
        } finally {
            // The nested finally makes sure the observer hears active false even if closing the
            // deadline throws.
            try { deadline.close(); } finally { if (observer != null) observer.onConnection(deadline, false); }
        }
    }

    static JSONObject control(String api, String deviceId, String token, JSONObject command,
                              ConnectionObserver observer) throws Exception {
        return request(api + "api.php?action=device_control", deviceId, token,
                "application/json", command.toString().getBytes(StandardCharsets.UTF_8), observer);
    }

    /**
     * Shared POST path: a null token means an unauthenticated call such as pair. Success needs
     * both a 2xx status and "ok": true in the JSON.
     */
    private static JSONObject request(String url, String deviceId, String token, String contentType,
                                      byte[] body, ConnectionObserver observer)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(); if(conn instanceof HttpsURLConnection)LegacyTls.apply((HttpsURLConnection)conn);
        RequestDeadline deadline = new RequestDeadline(conn);
        try {
            if (observer != null) observer.onConnection(deadline, true);
            deadline.check(); conn.setConnectTimeout(deadline.timeout(10000));
            conn.setReadTimeout(deadline.timeout(10000));
            conn.setInstanceFollowRedirects(false); conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("X-Device-Id", deviceId);
            }
            // Fixed-length streaming sends the body without buffering it all first; writing
            // 4096-byte slices lets the deadline be checked between chunks of a large JPEG.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                for (int offset = 0; offset < body.length; offset += 4096) {
                    deadline.check(); out.write(body, offset, Math.min(4096, body.length - offset));
                }
            }
            deadline.check(); int code = conn.getResponseCode(); deadline.check();
            // For non-2xx replies the error stream may be null; the text then stays empty and
            // parsing fails below.
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String text = ""; if (stream != null) try (InputStream in = stream;
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // The 65536-byte cap is tested before each write, so the reply buffer never
                    // grows past 64 KiB.
                    deadline.check(); if (out.size() + read > 65536) throw new Exception("服务器响应过大");
                    out.write(buffer, 0, read);
                }
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            deadline.check(); JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                // A 401 still gets the re-pairing advice below: in streaming mode the JDK's
                // connection gives no body for it.
                if (code != 401) throw new Exception("服务器没有返回有效数据（HTTP " + code + "）");
                json = new JSONObject();
            }
            // A 2xx reply whose ok is missing or false also fails here.
            if (code < 200 || code >= 300 || !json.optBoolean("ok", false)) {
                // The message falls back from message to error to a generic text, a 401 always
                // gets the re-pairing advice, and the code is appended: a 403 with {"error":"x"}
                // throws x（HTTP 403）.
                String message = json.optString("message", json.optString("error", "请求失败"));
                if (code == 401) message = "配对已失效，请停止监控并用当前网站生成的新配对码重新配对";
                throw new Exception(message + "（HTTP " + code + "）");
            }
            return json;
        } finally {
            try { deadline.close(); } finally { if (observer != null) observer.onConnection(deadline, false); }
        }
    }
}
