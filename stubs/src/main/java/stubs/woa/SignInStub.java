/*
 * A plain stand-in for the sign-in service that the login SDK (001_woa) talks to. It is not the
 * real service: a JDK HttpServer on 127.0.0.1 (port 0), started once per JVM, that answers the
 * paths the SDK calls from what it is sent. It serves the config it holds
 * (/woa/config/obtain.shtm), issues guids with their DES keys and remembers them
 * (/woa/accquirguid/guid.shtm), and keeps every form it receives. AccountPaths, SmsPaths,
 * AccountServicePaths and ReportPaths add the other paths with on(path, handler).
 */
package stubs.woa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SignInStub {

    /** Answers one request: the decoded form fields in, the response body (JSON text) out. */
    public interface Handler {
        String answer(Map<String, String> form) throws Exception;
    }

    private static SignInStub running;

    /** Starts the stand-in on first use; later calls return the running one. */
    public static synchronized SignInStub start() throws IOException {
        if (running == null) {
            running = new SignInStub();
        }
        return running;
    }

    /**
     * Config served by obtain.shtm, under the names ObtainConfigService reads (times in
     * milliseconds; countryCode as "code:name,code:name"). Tests change it; a client that sends
     * the current configVersion gets only the version back.
     */
    public final Map<String, Object> config = new ConcurrentHashMap<>();
    /** Key of every guid issued. */
    public final Map<String, String> guids = new ConcurrentHashMap<>();
    /** The SMS service number sent with each guid, as ssn and ssnlist. */
    public volatile String ssn = "10690000";

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private SignInStub() throws IOException {
        config.put("configVersion", 1);
        config.put("timeoutGuid", 600000);
        config.put("intevalFirstTry", 200);
        config.put("intevalReadSMS", 200);
        config.put("timeoutReadSMS", 3000);
        config.put("intevalNextTry", 200);
        config.put("timeoutTryLogin", 3000);
        config.put("timeoutPreMobileLoginProcess", 3000);
        config.put("timeoutMustLoginFeedback", 200);
        config.put("loginFeedbackPopTimes", 0);
        config.put("countryCode", "86:中国,852:香港,886:台湾,1:美国");
        on("/woa/config/obtain.shtm", this::obtainConfig);
        on("/woa/accquirguid/guid.shtm", this::issueGuid);
        AccountServicePaths.register(this);
        AccountPaths.register(this);
        SmsPaths.register(this);
        ReportPaths.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "sign-in-stub");
            thread.setDaemon(true);
            return thread;
        }));
        // Started from a daemon thread, so that the server's dispatcher thread is a daemon too and
        // does not keep the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** "127.0.0.1:port", the value for WoaConstants.defaultHosts. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves path with handler (replacing any handler it had). */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** The forms received on path, oldest first. */
    public List<Map<String, String>> received(String path) {
        return received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    private String obtainConfig(Map<String, String> form) throws Exception {
        String version = String.valueOf(config.get("configVersion"));
        if (version.equals(form.get("configVersion"))) {
            return new JSONObject().put("configVersion", config.get("configVersion")).toString();
        }
        return new JSONObject(config).toString();
    }

    private String issueGuid(Map<String, String> form) throws Exception {
        String guid = "G" + issued.incrementAndGet() + "x" + Long.toHexString(random.nextLong() & 0xffffffffL);
        StringBuilder key = new StringBuilder();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) {
            key.append(letters.charAt(random.nextInt(letters.length())));
        }
        guids.put(guid, key.toString());
        return new JSONObject().put("resultCode", "0").put("guid", guid).put("key", key.toString())
                .put("guidtime", System.currentTimeMillis()).put("ssn", ssn).put("ssnlist", ssn)
                .toString();
    }

    /** Decrypts CipherUtil's hex DES text with key (first 8 bytes), trailing spaces trimmed. */
    public static String decrypt(String hex, String key) throws GeneralSecurityException {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(des(key, data, Cipher.DECRYPT_MODE), StandardCharsets.UTF_8).replaceAll(" +$", "");
    }

    /** Encrypts as CipherUtil does: UTF-8 padded with spaces to 8-byte blocks, upper-case hex. */
    public static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOf(raw, (raw.length + 7) / 8 * 8);
        Arrays.fill(data, raw.length, data.length, (byte) ' ');
        StringBuilder hex = new StringBuilder();
        for (byte b : des(key, data, Cipher.ENCRYPT_MODE)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] des(String key, byte[] data, int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        return cipher.doFinal(data);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Handler handler = handlers.get(path);
        int status = 200;
        byte[] answer;
        try {
            Map<String, String> form = readForm(exchange);
            received(path).add(form);
            if (handler == null) {
                status = 404;
                answer = ("no path " + path).getBytes(StandardCharsets.UTF_8);
            } else {
                answer = handler.answer(form).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The a=b&c=d body, URL-decoded in the charset the Content-Type names (UTF-8 if none). */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String charset = "UTF-8";
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().contains("charset=")) {
            charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), charset);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
        return form;
    }
}
