// Stand-in for WeChat's sign-in web API at https://api.weixin.qq.com (stubs/host, see README): an HTTPS
// server in the test JVM on 127.0.0.1:443, reached through the hosts file given as -Djdk.net.hosts.file,
// with a certificate the device is made to trust. It keeps apps, codes, tokens and one signed-in user.
package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades each code from issueCode once for tokens, which then pass /sns/auth and /sns/userinfo for
 * a single fixed user. Unlike WeChat, nothing here expires with time. An access token fails with
 * 42001 only after expireTokens has been called, even though expires_in still reports 7200
 * seconds.
 */
public class WeChatServer {
    public static final String NICKNAME = "Xiao Ming";
    private static final String UNIONID = "union-xiaoming";
    private static final Map<String, String> secrets = new ConcurrentHashMap<>(); // appid -> secret
    /**
     * Codes stay valid here until they are used, whereas WeChat's codes also expire after a short
     * time.
     */
    private static final Map<String, String> codes = new ConcurrentHashMap<>(); // one-use code -> appid
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>(); // token -> openid
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> appid
    private static final Set<String> expired = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    public static void registerApp(String appid, String secret) {
        secrets.put(appid, secret);
    }

    /** Expires every access token issued so far. */
    public static void expireTokens() {
        expired.addAll(accessTokens.keySet());
    }

    /** A code for the signed-in user's consent to appid, as WeChat hands it to the app. */
    public static String issueCode(String appid) {
        String code = UUID.randomUUID().toString();
        codes.put(code, appid);
        return code;
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.weixin.qq.com").build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body;
            try {
                body = answer(exchange.getRequestURI().getPath(), query).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Makes the server unreachable until the next start. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static String answer(String path, Map<String, String> q) throws JSONException {
        String appid = q.get("appid");
        switch (path) {
            case "/sns/oauth2/access_token":
                if (!secrets.containsKey(appid)) {
                    return error(40013, "invalid appid");
                }
                if (!secrets.get(appid).equals(q.get("secret"))) {
                    return error(40125, "invalid appsecret");
                }
                if (!"authorization_code".equals(q.get("grant_type"))) {
                    return error(40002, "invalid grant_type");
                }
                if (q.get("code") == null || !appid.equals(codes.remove(q.get("code")))) {
                    return error(40029, "invalid code");
                }
                return tokens(appid, UUID.randomUUID().toString());
            case "/sns/oauth2/refresh_token":
                if (!"refresh_token".equals(q.get("grant_type"))) {
                    return error(40002, "invalid grant_type");
                }
                if (appid == null || !appid.equals(refreshTokens.get(q.get("refresh_token")))) {
                    return error(40030, "invalid refresh_token");
                }
                return tokens(appid, q.get("refresh_token"));
            case "/sns/auth":
                return tokenError(q) != null ? tokenError(q) : error(0, "ok");
            case "/sns/userinfo":
                if (tokenError(q) != null) {
                    return tokenError(q);
                }
                // The lang parameter is ignored, so the language stays zh_CN. WeChat uses that
                // parameter to choose the language of the returned fields.
                return new JSONObject().put("openid", q.get("openid")).put("nickname", NICKNAME).put("sex", 1)
                        .put("language", "zh_CN").put("city", "Shenzhen").put("province", "Guangdong")
                        .put("country", "CN").put("headimgurl", "").put("unionid", UNIONID).toString();
            default:
                return error(40066, "invalid url");
        }
    }

    private static String tokens(String appid, String refreshToken) throws JSONException {
        String openid = "o" + UUID.nameUUIDFromBytes((appid + UNIONID).getBytes(StandardCharsets.UTF_8));
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, openid);
        refreshTokens.put(refreshToken, appid);
        return new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
                .put("refresh_token", refreshToken).put("openid", openid).put("scope", "snsapi_userinfo")
                .put("unionid", UNIONID).toString();
    }

    private static String tokenError(Map<String, String> q) throws JSONException {
        String token = q.get("access_token");
        if (token == null || !accessTokens.containsKey(token) || !accessTokens.get(token).equals(q.get("openid"))) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        return expired.contains(token) ? error(42001, "access_token expired") : null;
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message).toString();
    }
}
