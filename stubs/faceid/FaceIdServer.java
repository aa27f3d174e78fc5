/*
 * Stand-in for the FaceID web API (a remote service that can't be reached here): a small
 * replacement server on 127.0.0.1 for POST /faceid/v3/sdk/get_biz_token and /faceid/v3/sdk/verify,
 * with the multipart form fields that HttpRequestManager sends. It checks what a request must carry
 * (a sign that is well formed and not expired, the name and ID number, the biz_token, the liveness
 * data), answers errors with a 4xx status and an error_message, issues a biz_token per identity, and
 * on verify checks that the liveness data belongs to the token. Answers are built from the request.
 * Point HttpRequestManager at it with -Dfaceid.host=http://127.0.0.1:PORT.
 */
package faceid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each request goes through handle, which parses the form, checks the sign, and then issues or
 * verifies a token. Any error text sets the status: 405 for a method other than POST, 403 for
 * EXPIRED_SIGN, and 400 otherwise. Issued tokens live only in memory, in mIdentities, each linked
 * to the name and number it was issued for. getRequestCount counts every request, failed ones
 * included.
 */
public class FaceIdServer {
    private static final int HMAC_SHA1_LENGTH = 20;
    private final Map<String, String[]> mIdentities = new ConcurrentHashMap<>();
    private final AtomicInteger mRequests = new AtomicInteger();
    private HttpServer mServer;

    /** Starts on a free port of 127.0.0.1 and gives the address to point HttpRequestManager at. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/faceid/v3/sdk/get_biz_token", exchange -> handle(exchange, true));
        mServer.createContext("/faceid/v3/sdk/verify", exchange -> handle(exchange, false));
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getRequestCount() {
        return mRequests.get();
    }

    private void handle(HttpExchange exchange, boolean bizToken) throws IOException {
        mRequests.incrementAndGet();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            answer.put("request_id", System.currentTimeMillis() + "," + UUID.randomUUID());
            String error;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                error = "METHOD_NOT_ALLOWED";
            } else {
                Map<String, byte[]> form = parseForm(exchange);
                error = checkSign(form);
                if (error == null) {
                    error = bizToken ? issueToken(form, answer) : verify(form, answer);
                }
                if (error != null) {
                    status = error.startsWith("EXPIRED") ? 403 : 400;
                }
            }
            if (error != null) {
                answer.put("error_message", error);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A sign is base64(HMAC-SHA1 + "a=key&b=expiry&c=now&d=random"), expiry and now in seconds. */
    private static String checkSign(Map<String, byte[]> form) {
        String sign = text(form, "sign");
        if (sign.isEmpty()) {
            return "MISSING_ARGUMENTS: sign";
        }
        Map<String, String> parts = new HashMap<>();
        try {
            byte[] raw = Base64.getDecoder().decode(sign);
            if (raw.length <= HMAC_SHA1_LENGTH) {
                return "BAD_ARGUMENTS: sign";
            }
            // Only the text after the first 20 bytes is read, and the HMAC bytes are never checked
            // against a secret, unlike the real service, which rejects a sign whose HMAC does not
            // match.
            String plain = new String(raw, HMAC_SHA1_LENGTH, raw.length - HMAC_SHA1_LENGTH, StandardCharsets.UTF_8);
            for (String pair : plain.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    parts.put(kv[0], kv[1]);
                }
            }
            if (parts.get("a") == null || parts.get("a").isEmpty() || parts.get("d") == null) {
                return "BAD_ARGUMENTS: sign";
            }
            long expiry = Long.parseLong(parts.get("b"));
            long created = Long.parseLong(parts.get("c"));
            if (expiry < created) {
                return "BAD_ARGUMENTS: sign";
            }
            if (expiry < System.currentTimeMillis() / 1000) {
                return "EXPIRED_SIGN";
            }
        } catch (IllegalArgumentException e) {
            return "BAD_ARGUMENTS: sign";
        }
        return null;
    }

    private String issueToken(Map<String, byte[]> form, JSONObject answer) throws JSONException {
        String name = text(form, "idcard_name");
        String number = text(form, "idcard_number");
        if (name.isEmpty()) {
            return "MISSING_ARGUMENTS: idcard_name";
        }
        if (number.isEmpty()) {
            return "MISSING_ARGUMENTS: idcard_number";
        }
        if (!number.matches("\\d{17}[\\dXx]")) {
            return "BAD_ARGUMENTS: idcard_number";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mIdentities.put(token, new String[]{name, number});
        answer.put("biz_token", token);
        answer.put("time_used", 1);
        return null;
    }

    private String verify(Map<String, byte[]> form, JSONObject answer) throws JSONException {
        String token = text(form, "biz_token");
        if (token.isEmpty()) {
            return "MISSING_ARGUMENTS: biz_token";
        }
        String[] identity = mIdentities.get(token);
        if (identity == null) {
            return "BAD_ARGUMENTS: biz_token";
        }
        String data = text(form, "meglive_data");
        if (data.isEmpty()) {
            return "MISSING_ARGUMENTS: meglive_data";
        }
        try {
            // Only the biz_token inside the liveness data is compared, and the answer's
            // result_code is fixed at 1000, whereas the real service judges the liveness data
            // itself.
            if (!token.equals(new JSONObject(data).optString("biz_token"))) {
                return "BAD_ARGUMENTS: meglive_data";
            }
        } catch (JSONException e) {
            return "BAD_ARGUMENTS: meglive_data";
        }
        answer.put("biz_token", token);
        answer.put("idcard_name", identity[0]);
        answer.put("idcard_number", identity[1]);
        answer.put("result_code", 1000);
        answer.put("result_message", "SUCCESS");
        answer.put("time_used", 1);
        return null;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    /** multipart/form-data fields by name; bytes are carried through ISO-8859-1, which maps each byte to one char. */
    private static Map<String, byte[]> parseForm(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            form.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
