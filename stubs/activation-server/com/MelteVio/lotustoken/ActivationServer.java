/*
 * Stands in for the bank's activation server (https://etoken.bank.example and
 * https://token.bank.example, /itokenrest/api/maxutdigipass/...), which can't be had. It answers
 * the four requests the activation screens send, in the XML they read, from the customers in a
 * plain data file (stubs/activation-server/customers.txt). Activation data and derivation codes
 * follow the contract that DigipassSDK also implements: xfad = hex(serialNo + 20-byte secret),
 * derivation code = hex of the first 8 bytes of HMAC-SHA256(secret, "DERIVATION" + serialNo).
 *
 * Alone, from the project folder (root, for port 443):
 *   java stubs/activation-server/com/MelteVio/lotustoken/ActivationServer.java
 * System properties: activation.server.keystore (target/server/server.p12, PKCS12, password
 * changeit), activation.server.customers (stubs/activation-server/customers.txt),
 * activation.server.port (443).
 */
package com.MelteVio.lotustoken;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActivationServer {
    private static final String BASE = "/itokenrest/api/maxutdigipass/";
    private static ActivationServer running;

    private final HttpsServer server;
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** One line of the data file. */
    static class Customer {
        String userId, password, corporateId, account, lastFour, pin, expiry, code;
        byte[] hardTokenSecret;
    }

    /** An activation answered with retCode 0 and not yet confirmed by OnlinePostActivation. */
    static class Pending {
        final String userId;
        final byte[] secret;
        Pending(String userId, byte[] secret) { this.userId = userId; this.secret = secret; }
    }

    public static void main(String[] args) throws Exception {
        ActivationServer s = start();
        System.out.println("Activation server stand-in on https://127.0.0.1:" + s.server.getAddress().getPort()
                + " (etoken.bank.example, token.bank.example), " + s.customers.size() + " customers");
    }

    /** Starts the server (once) on 127.0.0.1 and returns it. */
    public static synchronized ActivationServer start() throws IOException, GeneralSecurityException {
        if (running == null) running = new ActivationServer();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    private ActivationServer() throws IOException, GeneralSecurityException {
        loadCustomers(System.getProperty("activation.server.customers", "stubs/activation-server/customers.txt"));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("activation.server.keystore", "target/server/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("activation.server.port", 443);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** userId|password|corporateId|account|lastFour|pin|MM/YY|hardTokenSecretHex|code, '#' starts a comment. */
    private void loadCustomers(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Customer c = new Customer();
            c.userId = f[0].trim(); c.password = f[1].trim(); c.corporateId = f[2].trim();
            c.account = f[3].trim(); c.lastFour = f[4].trim(); c.pin = f[5].trim();
            c.expiry = f[6].trim(); c.hardTokenSecret = hex(f[7].trim()); c.code = f[8].trim();
            customers.put(c.userId, c);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String route = exchange.getRequestURI().getPath().substring(BASE.length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = fail(90, "POST expected");
            } else if (route.startsWith("OnlinePostActivation/")) {
                answer = postActivation(route.split("/", -1));
            } else {
                Map<String, String> form = form(exchange.getRequestBody());
                switch (route) {
                    case "OnlineActivationWithCard": answer = withCard(form); break;
                    case "ActivationWithHardwareToken": answer = withHardToken(form); break;
                    case "OnlineActivation": answer = withCode(form); break;
                    default:
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                }
            }
        } catch (Exception e) {
            answer = fail(99, "Server error: " + e);
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** BusinessDebitCardActivity's fields. */
    private String withCard(Map<String, String> form) {
        Customer c = customers.get(form.get("InternetBnkUserId"));
        String wrong = check(c, form.get("InternetBnkPwd"), form.get("coporate_id"));
        if (wrong != null) return wrong;
        if (!c.account.equals(form.get("account_id")) || !c.lastFour.equals(form.get("pan_last4_digits"))
                || !c.pin.equals(form.get("pin_block")) || !c.expiry.equals(form.get("expiry_date"))) {
            return fail(4, "Wrong card details");
        }
        return activate(c);
    }

    /** BusinessHardTokenActivity's fields: the OTP is the one the customer's hard token shows now. */
    private String withHardToken(Map<String, String> form) throws GeneralSecurityException {
        Customer c = customers.get(form.get("InternetBnkUserId"));
        String wrong = check(c, form.get("InternetBnkPwd"), form.get("corporate_id"));
        if (wrong != null) return wrong;
        long step = System.currentTimeMillis() / 1000 / 30;
        String otp = String.valueOf(form.get("otp"));
        // The step before is accepted too, for a code typed just before its 30 seconds ended.
        if (!otp.equals(totp(c.hardTokenSecret, step)) && !otp.equals(totp(c.hardTokenSecret, step - 1))) {
            return fail(5, "Wrong OTP");
        }
        return activate(c);
    }

    /** BusinessReactReauthCodeActivity's fields: the reauthorization (or in-branch activation) code. */
    private String withCode(Map<String, String> form) {
        Customer c = customers.get(form.get("InternetBnkUserId"));
        String wrong = check(c, form.get("InternetBnkUserPwd"), form.get("CoporateID"));
        if (wrong != null) return wrong;
        String code = form.containsKey("ReauthorizationCode") ? form.get("ReauthorizationCode") : form.get("AuthorizationCode");
        if (!c.code.equals(code)) return fail(6, "Wrong activation code");
        return activate(c);
    }

    /** The checks every route shares; a corporate ID of "-" in the file marks an individual customer. */
    private String check(Customer c, String password, String corporateId) {
        if (c == null) return fail(1, "Unknown user");
        if (!c.password.equals(password)) return fail(2, "Wrong password");
        if (!c.corporateId.equals("-") && !c.corporateId.equals(corporateId == null ? null : corporateId.trim())) {
            return fail(3, "Wrong corporate ID");
        }
        return null;
    }

    private String activate(Customer c) {
        String serial = String.format("%010d", random.nextLong(10_000_000_000L));
        byte[] secret = new byte[20];
        random.nextBytes(secret);
        pending.put(serial, new Pending(c.userId, secret));
        String xfad = hex(serial.getBytes(StandardCharsets.US_ASCII)) + hex(secret);
        return "<response><retCode>0</retCode><xfad>" + xfad + "</xfad><serialNo>" + serial
                + "</serialNo><serverTime>" + System.currentTimeMillis() / 1000 + "</serverTime></response>";
    }

    /** .../OnlinePostActivation/<serialNo>/<derivationCode>/<userId> */
    private String postActivation(String[] path) throws GeneralSecurityException {
        if (path.length != 4) return fail(7, "Unknown serial number");
        Pending p = pending.get(path[1]);
        if (p == null || !p.userId.equals(path[3])) return fail(7, "Unknown serial number");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(p.secret, "HmacSHA256"));
        byte[] full = mac.doFinal(("DERIVATION" + path[1]).getBytes(StandardCharsets.US_ASCII));
        String expected = hex(full).substring(0, 16);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), path[2].getBytes(StandardCharsets.US_ASCII))) {
            return fail(8, "Wrong derivation code");
        }
        pending.remove(path[1]);
        return "<response><retCode>0</retCode><retMsg>Activation complete</retMsg></response>";
    }

    /** RFC 6238 TOTP: HMAC-SHA1, 30-second steps, 6 digits. */
    static String totp(byte[] key, long step) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0x0f;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1_000_000);
    }

    private static String fail(int code, String msg) {
        return "<response><retCode>" + code + "</retCode><retMsg>" + msg + "</retMsg></response>";
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
