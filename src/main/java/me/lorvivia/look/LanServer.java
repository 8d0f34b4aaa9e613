package me.lorvivia.look;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves the latest frame, the state and the torch, camera and sound controls to a browser on
 * the LAN. Every request carries the access key kept in the "look" preferences.
 */
final class LanServer {
    static final int PORT = 8080;
    static final String KEY = "lan_key";
    private static final int MAX_HEADER_BYTES = 8192;
    private final CameraService service;
    private final SharedPreferences preferences;
    private volatile ServerSocket socket;

    LanServer(CameraService service, SharedPreferences preferences) {
        this.service = service; this.preferences = preferences;
    }

    void start() throws Exception {
        if (preferences.getString(KEY, "").isEmpty()) resetAuth();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(PORT));
        socket = server;
        Thread thread = new Thread(() -> accept(server), "LookLan");
        thread.setDaemon(true);
        thread.start();
    }

    void close() {
        ServerSocket server = socket; socket = null;
        // Closing the socket ends the accept loop and frees the port.
        if (server != null) try { server.close(); } catch (Exception ignored) {}
    }

    /** A new random key; the old one is refused from then on. */
    void resetAuth() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte value : bytes) key.append(String.format(Locale.ROOT, "%02x", value));
        preferences.edit().putString(KEY, key.toString()).commit();
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> handle(client), "LookLanClient");
                thread.setDaemon(true);
                thread.start();
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        try (Socket connection = client; InputStream in = connection.getInputStream();
             OutputStream out = connection.getOutputStream()) {
            connection.setSoTimeout(15000);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int value, last = 0;
            // The header ends at the first empty line: the last four bytes are \r\n\r\n.
            while ((value = in.read()) != -1) {
                head.write(value);
                if (head.size() > MAX_HEADER_BYTES) { reply(out, 431, "application/json", error("请求头过大")); return; }
                last = (last << 8) | value;
                if (last == 0x0d0a0d0a) break;
            }
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length < 2) { reply(out, 400, "application/json", error("请求无效")); return; }
            int length = 0;
            for (String line : lines) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            if (length < 0 || length > AudioPlayback.MAX_WAV_BYTES) { reply(out, 413, "application/json", error("请求内容过大")); return; }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int count = in.read(body, read, length - read);
                if (count < 0) { reply(out, 400, "application/json", error("请求内容不完整")); return; }
                read += count;
            }
            String target = request[1]; int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            Map<String, String> query = query(mark < 0 ? "" : target.substring(mark + 1));
            String key = preferences.getString(KEY, "");
            if (key.isEmpty() || !key.equals(query.get("key"))) { reply(out, 401, "application/json", error("访问密钥无效，请在手机上查看新的局域网地址")); return; }
            route(out, request[0], path, query, body);
        } catch (Exception ignored) {
            // The browser went away or sent something unreadable; the next request starts fresh.
        }
    }

    private void route(OutputStream out, String method, String path, Map<String, String> query, byte[] body) throws Exception {
        if ("GET".equals(method) && "/".equals(path)) {
            reply(out, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && "/frame.jpg".equals(path)) {
            byte[] frame = service.frame();
            if (frame == null || service.frameAge() > 4000) reply(out, 503, "application/json", error("暂无画面"));
            else reply(out, 200, "image/jpeg", frame);
        } else if ("GET".equals(method) && "/status".equals(path)) {
            JSONObject value = new JSONObject().put("ok", true).put("status", service.status())
                    .put("torch", service.torchOn()).put("torch_supported", service.hasTorch())
                    .put("camera", service.facing()).put("audio", service.audioStatus());
            reply(out, 200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(method) && "/control".equals(path)) {
            JSONObject command;
            try { command = new JSONObject(new String(body, StandardCharsets.UTF_8)); }
            catch (Exception invalid) { reply(out, 400, "application/json", error("控制指令无效")); return; }
            service.localCommand(command.has("torch") ? command.optBoolean("torch") : null,
                    command.has("camera") ? command.optString("camera") : null);
            reply(out, 200, "application/json", ok());
        } else if ("POST".equals(method) && "/audio".equals(path)) {
            try {
                String kind = query.get("kind"), meowId = query.get("meow_id");
                if (meowId != null) service.localAudio(kind, meowId, body);
                else service.localAudio(kind, body);
            } catch (Exception failed) { reply(out, 400, "application/json", error(failed.getMessage())); return; }
            reply(out, 200, "application/json", ok());
        } else {
            reply(out, 404, "application/json", error("没有这个页面"));
        }
    }

    private static Map<String, String> query(String text) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static byte[] ok() throws Exception {
        return new JSONObject().put("ok", true).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String message) throws Exception {
        return new JSONObject().put("ok", false).put("message", message == null ? "请求失败" : message)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws Exception {
        String head = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>布偶看家</title></head><body>"
            + "<img id=\"frame\" style=\"max-width:100%\" alt=\"画面\"><pre id=\"status\"></pre>"
            + "<button onclick=\"control({torch:true})\">开灯</button> <button onclick=\"control({torch:false})\">关灯</button> "
            + "<button onclick=\"control({camera:'back'})\">后摄像头</button> <button onclick=\"control({camera:'front'})\">前摄像头</button><br>"
            + "<button onclick=\"sound('meow',null)\">猫叫</button> <button onclick=\"sound('stop',null)\">停止声音</button> "
            + "<input type=\"file\" id=\"wav\" accept=\".wav,audio/wav\"> <button onclick=\"voice()\">播放语音</button>"
            + "<script>var key=new URLSearchParams(location.search).get('key')||'';var q='key='+encodeURIComponent(key);"
            + "function show(r){return r.json().then(function(j){if(!j.ok)alert(j.message);});}"
            + "function control(c){fetch('control?'+q,{method:'POST',body:JSON.stringify(c)}).then(show);}"
            + "function sound(k,b){fetch('audio?'+q+'&kind='+k,{method:'POST',body:b||''}).then(show);}"
            + "function voice(){var f=document.getElementById('wav').files[0];if(f)sound('voice',f);}"
            + "setInterval(function(){document.getElementById('frame').src='frame.jpg?'+q+'&t='+Date.now();},333);"
            + "setInterval(function(){fetch('status?'+q).then(function(r){return r.json();}).then(function(j){"
            + "document.getElementById('status').textContent=j.ok?j.status+'\\n声音：'+(j.audio.status||'无'):j.message;});},1000);"
            + "</script></body></html>";
}
