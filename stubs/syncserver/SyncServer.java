/*
 * Stand-in for the app's sync server (the real one cannot be had). A small working server on the
 * plain JDK HttpServer with Gson, speaking what app/sync/SyncEndpoints.kt sends: accounts (password,
 * security question, temporary password), sessions in the "session-id" header, notes, folders and
 * purchases kept per account as the app's own JSON (MongoNote, MongoFolder, MongoPurchase,
 * MongoAccount, SyncRequest, SyncResponse), and per session the server changes (ServerChange) that
 * the device has not confirmed yet. Data lives in memory only.
 *
 * Start: SyncServer.start(0) (any free port on 127.0.0.1) and point the app at
 * "http://127.0.0.1:" + server.port() + "/" with -Dsync.base.url; or from the command line
 * `java -cp <classes and Gson> syncserver.SyncServer [port]`.
 */
package syncserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SyncServer {
    /** A stored account; notes and folders by id, as the JSON the app sent. */
    public static class Account {
        public final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        public String login, pass, secq, seca, tempPass;
        public boolean resetAllowed;
        public final Map<String, JsonObject> notes = new LinkedHashMap<>();
        public final Map<String, JsonObject> folders = new LinkedHashMap<>();
        public final List<JsonObject> purchases = new ArrayList<>();
    }

    /** A signed-in device: the changes (doc id -> [changeType, docType]) it has not confirmed. */
    static class Session {
        final Account account;
        final Map<String, int[]> pending = new LinkedHashMap<>();
        Session(Account account) { this.account = account; }
    }

    /** A failed request: HTTP status and the message the app shows. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<JsonObject> purchases = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** While true every request is answered 503, as when the server cannot be reached. */
    public volatile boolean offline;

    private SyncServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static SyncServer start(int port) throws IOException {
        SyncServer server = new SyncServer(port);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    /** The temporary password last issued for [login] (the real server mails it). */
    public synchronized String tempPassword(String login) {
        Account a = accounts.get(login);
        return a == null ? null : a.tempPass;
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sync server at " + server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            if (offline) throw new Fail(503, "Service unavailable");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            Object result;
            synchronized (this) {
                result = route(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("session-id"), in);
            }
            out = result == null ? "" : gson.toJson(result);
        } catch (Fail f) {
            status = f.status;
            out = f.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            out = "Bad request";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> items = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement i : e.getAsJsonArray()) items.add(i.getAsJsonObject());
        return items;
    }

    private static List<String> ids(JsonElement e) {
        List<String> ids = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement i : e.getAsJsonArray()) ids.add(i.getAsString());
        return ids;
    }

    private Object route(String path, String sessionId, JsonElement in) {
        switch (path) {
            case "/account/signup": return signUp(in.getAsJsonObject());
            case "/account/login": return login(in.getAsJsonObject());
            case "/account/logout": sessions.remove(sessionId); return null;
            case "/account/temp-password": return tempPassword(in.getAsJsonObject());
            case "/account/security-answer": return securityAnswer(in.getAsJsonObject());
            case "/account/create": return resetPassword(in.getAsJsonObject());
            case "/account/update": return deleteAccount(in.getAsJsonObject());
            case "/purchase": purchases.add(in.getAsJsonObject()); return null;
            case "/changes": return changes(session(sessionId), ids(in));
            case "/changes/delete":
                Session s = session(sessionId);
                for (String id : ids(in)) s.pending.remove(id);
                return null;
            case "/note": store(session(sessionId), in.getAsJsonObject(), 0, 0, null); return null;
            case "/note/update": store(session(sessionId), in.getAsJsonObject(), 1, 0, null); return null;
            case "/folder": store(session(sessionId), in.getAsJsonObject(), 0, 1, null); return null;
            case "/folder/update": store(session(sessionId), in.getAsJsonObject(), 1, 1, null); return null;
            case "/sync": return sync(session(sessionId), in.getAsJsonObject());
            default: throw new Fail(404, "Not found");
        }
    }

    private Session session(String sessionId) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null || !accounts.containsValue(s.account)) throw new Fail(401, "Session expired. Please sign in again.");
        return s;
    }

    /** A new session gets every document of the account as a change it has not seen. */
    private String newSession(Account a) {
        String id = UUID.randomUUID().toString();
        Session s = new Session(a);
        for (String noteId : a.notes.keySet()) s.pending.put(noteId, new int[]{0, 0});
        for (String folderId : a.folders.keySet()) s.pending.put(folderId, new int[]{0, 1});
        sessions.put(id, s);
        return id + "," + a.id;
    }

    private Account byId(String id) {
        for (Account a : accounts.values()) if (a.id.equals(id)) return a;
        return null;
    }

    private String signUp(JsonObject m) {
        String login = str(m, "login"), pass = str(m, "pass");
        if (login == null || login.isEmpty() || pass == null || pass.isEmpty()) throw new Fail(400, "Email and password are required");
        Account existing = str(m, "id") == null ? null : byId(str(m, "id"));
        if (existing != null) {
            // The signed-in account changes its password (and security question when given).
            if (!existing.login.equals(login)) throw new Fail(403, "Wrong account");
            existing.pass = pass;
            if (str(m, "secq") != null) { existing.secq = str(m, "secq"); existing.seca = str(m, "seca"); }
            return newSession(existing);
        }
        if (accounts.containsKey(login)) throw new Fail(409, "An account with this email already exists");
        if (str(m, "transId") == null) throw new Fail(402, "A subscription is required to create an account");
        Account a = new Account();
        a.login = login;
        a.pass = pass;
        a.secq = str(m, "secq");
        a.seca = str(m, "seca");
        a.purchases.add(m);
        accounts.put(login, a);
        return newSession(a);
    }

    private String login(JsonObject m) {
        Account a = accounts.get(str(m, "login"));
        String pass = str(m, "pass");
        if (a == null || pass == null) throw new Fail(401, "Wrong email or password");
        if (!pass.equals(a.pass)) {
            if (a.tempPass == null || !pass.equals(encode(a.tempPass))) throw new Fail(401, "Wrong email or password");
            a.tempPass = null;
        }
        if (str(m, "transId") != null) a.purchases.add(m);
        return newSession(a);
    }

    /** The app sends passwords encoded (String.encodeString, Base64 of the UTF-8 bytes). */
    public static String encode(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Issues a temporary password (mailed by the real server) and answers the security question. */
    private String tempPassword(JsonObject m) {
        Account a = accounts.get(str(m, "login"));
        if (a == null) throw new Fail(404, "No account with this email");
        if (a.secq == null || a.secq.isEmpty()) throw new Fail(400, "No security question was set for this account");
        a.tempPass = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        return a.secq;
    }

    private Object securityAnswer(JsonObject m) {
        Account a = accounts.get(str(m, "login"));
        if (a == null) throw new Fail(404, "No account with this email");
        if (a.seca == null || !a.seca.equals(str(m, "seca"))) throw new Fail(403, "Wrong answer");
        a.resetAllowed = true;
        return null;
    }

    private Object resetPassword(JsonObject m) {
        Account a = accounts.get(str(m, "login"));
        if (a == null || !a.resetAllowed) throw new Fail(403, "Answer the security question first");
        if (str(m, "pass") == null || str(m, "pass").isEmpty()) throw new Fail(400, "Password is required");
        a.pass = str(m, "pass");
        a.tempPass = null;
        a.resetAllowed = false;
        return null;
    }

    /** The delete-account panel: the account id and its password remove the account and its data. */
    private Object deleteAccount(JsonObject m) {
        Account a = byId(str(m, "id"));
        if (a == null) throw new Fail(404, "No such account");
        if (!a.pass.equals(str(m, "pass"))) throw new Fail(401, "Wrong password");
        accounts.remove(a.login);
        sessions.values().removeIf(s -> s.account == a);
        return null;
    }

    /**
     * Inserts (changeType 0) or merges (1) a note (docType 0) or folder (1) of the session's account
     * and records the change for the account's other sessions. An update of an unknown document is
     * not stored; its id goes to [missing] (the device is asked to upload it) when given.
     */
    private boolean store(Session s, JsonObject doc, int changeType, int docType, List<String> missing) {
        String id = str(doc, "_id");
        if (id == null) throw new Fail(400, "Document without _id");
        Map<String, JsonObject> docs = docType == 1 ? s.account.folders : s.account.notes;
        JsonObject old = docs.get(id);
        if (changeType == 1 && old == null) {
            if (missing != null) missing.add(id);
            return false;
        }
        if (old == null) docs.put(id, doc.deepCopy());
        else for (Map.Entry<String, JsonElement> e : doc.entrySet()) if (!e.getValue().isJsonNull()) old.add(e.getKey(), e.getValue());
        docs.get(id).addProperty("accountId", s.account.id);
        for (Session other : sessions.values()) {
            if (other == s || other.account != s.account) continue;
            int[] was = other.pending.get(id);
            other.pending.put(id, new int[]{was != null && was[0] == 0 ? 0 : changeType, docType});
        }
        return true;
    }

    /** The session's pending changes (all, or those of [only]) as a SyncResponse. */
    private JsonObject changes(Session s, List<String> only) {
        JsonObject r = emptyResponse();
        for (Map.Entry<String, int[]> e : s.pending.entrySet()) {
            if (!only.isEmpty() && !only.contains(e.getKey())) continue;
            add(r, s.account, e.getKey(), e.getValue()[0], e.getValue()[1]);
        }
        return r;
    }

    private static JsonObject emptyResponse() {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"notesToInsert", "notesToUpdate", "foldersToInsert", "foldersToUpdate",
                "noteIdsToUpload", "folderIdsToUpload", "localChangesDocIdsProcessed"}) r.add(k, new JsonArray());
        return r;
    }

    private static void add(JsonObject r, Account a, String id, int changeType, int docType) {
        JsonObject doc = (docType == 1 ? a.folders : a.notes).get(id);
        if (doc == null) return;
        String key = (docType == 1 ? "folders" : "notes") + (changeType == 0 ? "ToInsert" : "ToUpdate");
        r.getAsJsonArray(key).add(doc);
    }

    private JsonObject sync(Session s, JsonObject req) {
        JsonObject r = emptyResponse();
        List<String> processed = new ArrayList<>(), noteUploads = new ArrayList<>(), folderUploads = new ArrayList<>();
        for (JsonObject f : list(req, "folderInserts")) if (store(s, f, 0, 1, null)) processed.add(str(f, "_id"));
        for (JsonObject n : list(req, "noteInserts")) if (store(s, n, 0, 0, null)) processed.add(str(n, "_id"));
        for (JsonObject f : list(req, "folderUpdates")) if (store(s, f, 1, 1, folderUploads)) processed.add(str(f, "_id"));
        for (JsonObject n : list(req, "noteUpdates")) if (store(s, n, 1, 0, noteUploads)) processed.add(str(n, "_id"));
        for (String id : processed) r.getAsJsonArray("localChangesDocIdsProcessed").add(id);
        for (String id : noteUploads) r.getAsJsonArray("noteIdsToUpload").add(id);
        for (String id : folderUploads) r.getAsJsonArray("folderIdsToUpload").add(id);
        for (String id : ids(req.get("folderIdsToGet"))) add(r, s.account, id, 0, 1);
        for (String id : ids(req.get("noteIdsToGet"))) add(r, s.account, id, 0, 0);
        for (Map.Entry<String, int[]> e : s.pending.entrySet()) add(r, s.account, e.getKey(), e.getValue()[0], e.getValue()[1]);
        return r;
    }
}
