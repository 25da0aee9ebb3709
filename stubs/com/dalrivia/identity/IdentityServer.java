/*
 * STAND-IN for the identity server (form-encoded POSTs to <base><appQueryPath><name>.php, replies
 * form-encoded) and for the web-session service (POST <base>/web-session, JSON reply
 * [{"SID":…,"SSLOCATION":…}]), which cannot be reached from here. JDK only, on 127.0.0.1.
 *
 * It keeps accounts and soft tokens and answers from that state. The codes it "sends" by phone or
 * email are logged and kept in outbox, where a run or test reads them as a user reads a message.
 * Start it in-process with start() or on its own: java … com.dalrivia.identity.IdentityServer [port].
 * Runs point the app at it with the settings goldkeygui.identityServer and ralnonex.webQueryUrl.
 */
package com.dalrivia.identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IdentityServer implements HttpHandler {
    static final int MAX_FAILURES = 3;
    static final String QUESTIONS = "[\"What was the name of your first pet?\",\"In which city were you born?\",\"What was your first school?\"]";

    static class Account {
        String name, email, countryCode, phone, question, answer;
        boolean phoneVerified;
    }

    static class Token {
        String id, email;
        long cnt;
        boolean verified, resetPending;
        int failures;
        String encData, trigger, phoneCode, emailCode;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    /** Every message sent to a user: "to: text". */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private static IdentityServer running;

    /** The shared in-process server, started on a free port at first use. */
    public static synchronized IdentityServer start() throws IOException {
        if (running == null) {
            running = new IdentityServer();
            running.listen(0);
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        IdentityServer s = new IdentityServer();
        s.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("identity server at " + s.baseUrl());
    }

    void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String webSessionUrl() {
        return baseUrl() + "/web-session";
    }

    /** Points the app at this server (the settings that the code reads). */
    public void setAsDefault() {
        System.setProperty("goldkeygui.identityServer", baseUrl());
        System.setProperty("ralnonex.webQueryUrl", webSessionUrl());
    }

    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        outbox.clear();
    }

    /** The last code sent to this phone number or email address, as the user reads it. */
    public String lastCodeSentTo(String to) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                String m = outbox.get(i);
                if (m.startsWith(to + ": ")) {
                    return m.substring(m.lastIndexOf(' ') + 1);
                }
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> in = parseForm(readAll(exchange.getRequestBody()));
        String reply;
        String type = "application/x-www-form-urlencoded";
        synchronized (this) {
            if (path.equals("/web-session")) {
                reply = "[{\"SID\":\"02" + hex(5) + "\",\"SSLOCATION\":\"" + baseUrl() + "/lesson/index.html\"}]";
                type = "application/json";
            } else if (!path.endsWith(".php")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                reply = encode(answer(path.substring(path.lastIndexOf('/') + 1), in));
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public Map<String, String> answer(String cgi, Map<String, String> in) {
        Map<String, String> out = new LinkedHashMap<>();
        if (isEmpty(in.get("hashmarker"))) {
            return error(out, "This application is not registered.");
        }
        if (cgi.equals("request-soft-token.php")) {
            if (isEmpty(in.get("email")) || !in.get("email").contains("@")) {
                return error(out, "Please enter a valid email address.");
            }
            Token t = new Token();
            t.id = hex(5);
            t.email = in.get("email").trim().toLowerCase(Locale.US);
            t.cnt = random.nextInt(0x10000);
            tokens.put(t.id, t);
            out.put("softtoken", t.id);
            out.put("cnt", Long.toHexString(t.cnt));
            return out;
        }
        Token t = tokens.get(upper(in.get("softtoken")));
        if (t == null) {
            out.put("Status", "Token Not Found");
            return error(out, "This Soft-Token is not known to the server.");
        }
        Account a = accounts.get(t.email);
        // Once recovery is required, no code or answer verifies the token until it is recovered.
        if (cgi.startsWith("check-") && status(t, a).equals("Recovery Required")) {
            return error(out, "Too many wrong tries: this account must be recovered first.");
        }
        switch (cgi) {
            case "query-soft-token.php":
                out.put("Status", status(t, a));
                if (out.get("Status").equals("Verification Required")) {
                    out.put("PhoneTest", a.phone != null ? "1" : "0");
                    out.put("EmailTest", "1");
                    out.put("QuestionText", a.question != null ? a.question : "");
                } else if (out.get("Status").equals("Account Creation Required")) {
                    out.put("QuestionList", QUESTIONS);
                } else if (out.get("Status").equals("Active") && "1".equals(in.get("ResetPIN")) && t.resetPending) {
                    t.resetPending = false;
                    out.put("cnt", Long.toHexString(t.cnt));
                }
                return out;
            case "create-account.php":
                if (a != null) {
                    return error(out, "An account already exists for " + t.email + ".");
                }
                a = new Account();
                a.name = in.get("name");
                a.email = t.email;
                a.countryCode = in.get("country_code");
                a.phone = in.get("phone");
                if (!isEmpty(in.get("answer"))) {
                    a.question = in.get("question");
                    a.answer = in.get("answer");
                }
                accounts.put(a.email, a);
                out.put("result", "1");
                return out;
            case "start-phone-verify.php":
                if (a == null || isEmpty(in.get("Phone"))) {
                    return error(out, "Please provide a valid phone number.");
                }
                t.phoneCode = code();
                t.trigger = hex(4);
                t.encData = hex(8);
                a.phone = in.get("Phone");
                a.countryCode = in.get("country_code");
                send(a.countryCode + " " + a.phone, ("2".equals(in.get("VerifyMethod")) ? "text message" : "voice call")
                        + ", your verification code is " + t.phoneCode);
                out.put("EncData", t.encData);
                out.put("Trigger", t.trigger);
                return out;
            case "check-phone-verify.php":
                if (!sameSession(t, in) || t.phoneCode == null || !t.trigger.equals(in.get("Trigger"))) {
                    return error(out, "Please request a new verification code.");
                }
                if (!t.phoneCode.equals(in.get("UserCode"))) {
                    return failed(t, out, "The code you entered is not correct.");
                }
                a.phoneVerified = true;
                verified(t, out);
                return out;
            case "start-email-verify.php":
                t.emailCode = code();
                t.encData = hex(8);
                send(t.email, "email, your verification code is " + t.emailCode);
                out.put("EncData", t.encData);
                return out;
            case "check-email-verify.php":
                if (!sameSession(t, in) || t.emailCode == null) {
                    return error(out, "Please request a new verification code.");
                }
                if (!t.emailCode.equals(in.get("UserCode"))) {
                    return failed(t, out, "The code you entered is not correct.");
                }
                verified(t, out);
                return out;
            case "check-user-answer.php":
                if (a == null || a.answer == null) {
                    return error(out, "No security question is set for this account.");
                }
                if (!a.answer.trim().equalsIgnoreCase(in.get("Answer").trim())) {
                    return failed(t, out, "The answer you entered is not correct.");
                }
                verified(t, out);
                return out;
            case "initiate-reset-pin.php":
                t.resetPending = true;
                t.verified = false;
                t.cnt = random.nextInt(0x10000);
                t.encData = hex(8);
                out.put("EncData", t.encData);
                return out;
            case "remove-soft-token.php":
                tokens.remove(t.id);
                out.put("result", "1");
                return out;
            default:
                return error(out, "Unknown request " + cgi + ".");
        }
    }

    private String status(Token t, Account a) {
        if (t.failures >= MAX_FAILURES) {
            return "Recovery Required";
        }
        if (a == null) {
            return "Account Creation Required";
        }
        if (!a.phoneVerified) {
            return "Phone Verification Required";
        }
        return t.verified ? "Active" : "Verification Required";
    }

    private boolean sameSession(Token t, Map<String, String> in) {
        return t.encData != null && t.encData.equals(in.get("EncData"));
    }

    private void verified(Token t, Map<String, String> out) {
        t.verified = true;
        t.failures = 0;
        out.put("result", "1");
        if (t.resetPending) {
            out.put("softtoken", t.id);
            out.put("cnt", Long.toHexString(t.cnt));
        }
    }

    private Map<String, String> failed(Token t, Map<String, String> out, String message) {
        t.failures++;
        return error(out, message);
    }

    private static Map<String, String> error(Map<String, String> out, String message) {
        out.put("Error", message);
        return out;
    }

    private void send(String to, String text) {
        String message = to + ": " + text;
        outbox.add(message);
        System.out.println("[identity server] message to " + message);
    }

    private String code() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private String hex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            s.append(String.format("%02X", random.nextInt(256)));
        }
        return s.toString();
    }

    private static String upper(String s) {
        return s == null ? null : s.toUpperCase(Locale.US);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static String encode(Map<String, String> map) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return s.toString();
    }
}
