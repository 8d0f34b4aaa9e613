package me.lorvivia.look;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Plain HTTP calls for the tests, and the cloud stand-in from stubs/ run as its README says. */
final class Web {
    static final class Reply {
        final int code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = code; this.body = body;
        }

        JSONObject json() throws Exception {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    static Reply call(String method, String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) try (InputStream stream = in) { stream.transferTo(out); }
        return new Reply(code, out.toByteArray());
    }

    static Process stub;

    /** Starts `java stubs/CloudStub.java 0` and returns its base address. */
    static String startStub() throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudStub.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.contains("https://")) throw new AssertionError("stub did not start: " + line);
        return line.substring(line.indexOf("https://"));
    }

    static String pairingCode(String base) throws Exception {
        return call("POST", base + "site/code", new byte[0]).json().getString("code");
    }

    private Web() {
    }
}
