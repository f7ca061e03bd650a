// Stand-in for the sign-in server, which can't be had: on the JDK's HTTP server, on loopback
// only, it answers the login, device registration, auth token and captcha image requests that
// GoogleLoginService sends, computing every answer from what it is sent. Only the host (the
// start example and the tests) uses it; Gservices "url:" rules point the service at it.
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer {
    private final SecureRandom mRandom = new SecureRandom();
    private final KeyPair mKeys;
    private final HttpServer mServer;
    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    /** Armed captchas: account to its token, and token to its answer. */
    private final Map<String, String> mCaptchaTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mCaptchaAnswers = new ConcurrentHashMap<>();
    /** The SIDs it issued, and the account of each. */
    private final Map<String, String> mSids = new ConcurrentHashMap<>();

    public SignInServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
        mServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/setup/login", json(this::login));
        mServer.createContext("/setup/register", json(this::register));
        mServer.createContext("/auth", this::auth);
        mServer.createContext("/accounts/", this::captchaImage);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Where it listens, as http://127.0.0.1:PORT with no trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Base64 of the X.509 encoding of the key that EncryptedPasswd is encrypted with. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded());
    }

    public void addAccount(String address, String password) {
        mPasswords.put(address, password);
    }

    /** Asks the account for a captcha until it is answered; returns the answer it shows. */
    public String armCaptcha(String address) {
        String token = issue("CT");
        String answer = Long.toString(mRandom.nextInt(90000) + 10000);
        mCaptchaTokens.put(address, token);
        mCaptchaAnswers.put(token, answer);
        return answer;
    }

    private String issue(String prefix) {
        return prefix + "-" + Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    /** Null when no captcha stands in the way; else the token of the one that does. */
    private String pendingCaptcha(String account, String token, String answer) {
        String armed = mCaptchaTokens.get(account);
        if (armed != null && armed.equals(token) && mCaptchaAnswers.get(armed).equals(answer)) {
            mCaptchaTokens.remove(account);
            return null;
        }
        return armed;
    }

    private static int flagsOf(String address) {
        String domain = address.substring(address.lastIndexOf('@') + 1).toLowerCase();
        if (domain.equals("gmail.com") || domain.equals("googlemail.com")) return 1;
        return domain.equals("youtube.com") ? 4 : 2;
    }

    private String login(JSONObject request) throws JSONException, IOException {
        String account = request.getString("username");
        JSONObject reply = new JSONObject();
        String captcha = pendingCaptcha(account, request.optString("captchaToken", null),
                request.optString("captchaAnswer", null));
        if (!mPasswords.containsKey(account)) {
            return reply.put("status", "BAD_USERNAME").toString();
        } else if (captcha != null) {
            return reply.put("status", "CAPTCHA").put("captchaToken", captcha)
                    .put("captchaData", Base64.getEncoder().encodeToString(png(captcha)))
                    .toString();
        } else if (!mPasswords.get(account).equals(request.optString("password", null))) {
            return reply.put("status", "LOGIN_FAIL").toString();
        }
        String sid = issue("SID");
        mSids.put(sid, account);
        reply.put("status", "SUCCESS").put("SID", sid).put("flags", flagsOf(account))
                .put("username", account);
        if (account.toLowerCase().endsWith("@googlemail.com")) {
            reply.put("useGoogleMail", true);
        }
        return reply.toString();
    }

    private String register(JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject();
        String otherSid = request.optString("otherSID", null);
        if (!mSids.containsKey(request.getString("SID"))
                || (otherSid != null && !mSids.containsKey(otherSid))) {
            return reply.put("status", "NOT_LOGGED_IN").toString();
        }
        long androidId = otherSid != null
                ? request.getLong("androidId") : mRandom.nextLong() & Long.MAX_VALUE;
        return reply.put("status", "SUCCESS").put("androidId", androidId).toString();
    }

    private void auth(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String account;
        String password;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKeys.getPrivate());
            String plain = new String(cipher.doFinal(
                    Base64.getDecoder().decode(form.get("EncryptedPasswd"))),
                    StandardCharsets.UTF_8);
            account = plain.substring(0, plain.indexOf('\0'));
            password = plain.substring(plain.indexOf('\0') + 1);
        } catch (GeneralSecurityException | RuntimeException e) {
            answer(ex, 403, "Error=BadAuthentication\n", "text/plain");
            return;
        }
        String service = form.get("service");
        String captcha = pendingCaptcha(account, form.get("logintoken"), form.get("logincaptcha"));
        if (!password.equals(mPasswords.get(account))) {
            answer(ex, 403, "Error=BadAuthentication\n", "text/plain");
        } else if (captcha != null) {
            answer(ex, 403, "Error=CaptchaRequired\nCaptchaToken=" + captcha
                    + "\nCaptchaUrl=Captcha?ctoken=" + captcha + "\n", "text/plain");
        } else if ("youtube".equals(service) && flagsOf(account) != 4) {
            answer(ex, 403, "Error=NoLinkedYouTubeAccount\n", "text/plain");
        } else {
            String sid = issue("SID");
            mSids.put(sid, account);
            answer(ex, 200, "SID=" + sid + "\nLSID=" + issue("LSID") + "\n"
                    + (service == null ? "" : "Auth=" + issue("Auth." + service) + "\n"),
                    "text/plain");
        }
    }

    private void captchaImage(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String token = query == null ? "" : query.substring(query.indexOf('=') + 1);
        if (!mCaptchaAnswers.containsKey(token)) {
            ex.getResponseHeaders().add("X-Google-Captcha-Error", "unknown token");
            answer(ex, 404, "", "text/plain");
            return;
        }
        byte[] image = png(token);
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, image.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(image);
        }
    }

    /** A small image in a colour of the captcha's own. */
    private byte[] png(String token) throws IOException {
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        int rgb = mCaptchaAnswers.get(token).hashCode() & 0xffffff;
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private interface JsonHandler {
        String handle(JSONObject request) throws JSONException, IOException;
    }

    private static HttpHandler json(JsonHandler handler) {
        return ex -> {
            String reply;
            try {
                reply = handler.handle(new JSONObject(body(ex)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            answer(ex, 200, reply, "application/json");
        };
    }

    private static void answer(HttpExchange ex, int code, String text, String type)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
