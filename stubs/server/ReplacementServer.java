/*
 * The replacement of the app's servers (news content, comments, tags, community, profile, notifications registration,
 * ad config, trial, share ping, the store's app pages). The real servers can't be had; this one keeps what the app
 * posts to it and answers from that and from its data files in stubs/server/ (articles.json, nfa-config.json). Every
 * answer is computed from the request and the state held here.
 *
 * Listens on the loopback address, port 80 (http) and 443 (https, a self-signed certificate made with keytool at start
 * for the names in stubs/server/hosts, also exported as a truststore). Ports: -Dserver.httpPort, -Dserver.httpsPort;
 * another loopback address (so that two test runs can share the machine): -Dserver.address with a hosts file that names it;
 * data directory: -Dserver.dir (default stubs/server); truststore file: -Dserver.truststore (default in a temp dir).
 * The client JVM maps the app's host names to this machine with -Djdk.net.hosts.file=stubs/server/hosts.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ReplacementServer {
    static final String PASS = "changeit";
    static final int REPORT_LIMIT = 3, BAN_REPORTS = 5;
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    static final int[] LEVELS = {10, 50, 200};
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static Path trustStore;
    private static SSLContext ssl;
    private static State state;
    private static boolean quiet;

    // ---------------------------------------------------------------- data and state

    static class Item { long itemID; String title, source, previewText, html; int hoursAgo, durationSeconds; boolean proprietaryContent; List<String> images = new ArrayList<>(); transient Cluster cluster; }
    static class Cluster { long clusterID; String lang; double prominence; List<String> topics = new ArrayList<>(); List<Item> items = new ArrayList<>(); }
    static class Data { Map<String, List<String>> mailboxes; List<JsonObject> tags; List<String> badWords; JsonArray apps; JsonObject inviteChallenge; List<JsonObject> users, comments, entries; List<Cluster> clusters; }

    static class User {
        String networkName, userName, serverKey, displayName, tagline = "", deviceId;
        Set<String> linked = new LinkedHashSet<>();
        int reads; long lastRead;
        Map<String, Integer> badgeLevels = new HashMap<>(); Map<String, Boolean> badgeDusty = new HashMap<>();
        List<JsonObject> badgeEvents = new ArrayList<>();
        List<String> pendingInvites = new ArrayList<>(); List<Long> installTimes = new ArrayList<>(); long inviteEntry;
    }
    static class Comment {
        long id, parentId, forId, clusterId, time, lastVote; String type; User author; String body; boolean deleted;
        Map<String, Integer> votes = new LinkedHashMap<>(); Map<String, Long> reports = new HashMap<>();
    }
    static class Entry {
        long id, created, updated, expires, lastVote; boolean poll, deleted; String mailbox, title, body; List<String> options = new ArrayList<>(); User author;
        Map<String, Integer> votes = new LinkedHashMap<>(); Map<String, String> pollVotes = new LinkedHashMap<>(); Map<String, String> tokens = new HashMap<>(); Set<String> reporters = new HashSet<>();
    }
    static class TagVote { String tag; long itemId; long time; }

    static class State {
        final long start = System.currentTimeMillis();
        Data data; Map<Long, Item> items = new HashMap<>();
        Map<String, User> users = new LinkedHashMap<>();
        Map<Long, Comment> comments = new LinkedHashMap<>(); long nextComment = 5001;
        Map<Long, Entry> entries = new LinkedHashMap<>(); long nextEntry = 9001;
        Map<String, Map<Long, TagVote>> tagVotes = new HashMap<>();
        Map<Long, Integer> opens = new HashMap<>(), shares = new HashMap<>();
        Map<String, JsonObject> devices = new HashMap<>();
        Map<String, Long> trialSeen = new HashMap<>();
    }

    // ---------------------------------------------------------------- start / stop

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement server listening on " + address().getHostAddress() + " http:" + http.getAddress().getPort()
                + " https:" + https.getAddress().getPort());
        System.out.println("Truststore for the client JVM: -Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=" + PASS);
        System.out.println("Hosts file for the client JVM: -Djdk.net.hosts.file=" + dir().resolve("hosts").toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(ReplacementServer::stop));
        Thread.currentThread().join();
    }

    /** Starts both listeners; if the calling JVM has no truststore set, it is pointed at the one made here. */
    public static synchronized void start() throws Exception {
        if (http != null) return;
        quiet = Boolean.getBoolean("server.quiet");
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        state = load();
        if (ssl == null) ssl = makeCertificate(); // one certificate per JVM, so a restart stays trusted
        InetAddress lo = address();
        pool = Executors.newFixedThreadPool(8);
        http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("server.httpPort", 80)), 50);
        https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("server.httpsPort", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) { s.createContext("/", ReplacementServer::handle); s.setExecutor(pool); s.start(); }
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASS);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    private static InetAddress address() throws java.net.UnknownHostException {
        String address = System.getProperty("server.address");
        return address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0); https.stop(0); pool.shutdownNow();
        http = null; https = null;
    }

    public static Path trustStorePath() { return trustStore; }
    public static int httpPort() { return http.getAddress().getPort(); }
    public static int httpsPort() { return https.getAddress().getPort(); }

    static Path dir() { return Path.of(System.getProperty("server.dir", "stubs/server")); }

    static SSLContext makeCertificate() throws Exception {
        Path tmp = Files.createTempDirectory("elnovik-server");
        Path ks = tmp.resolve("server.p12"), cer = tmp.resolve("server.cer");
        trustStore = System.getProperty("server.truststore") != null ? Path.of(System.getProperty("server.truststore")).toAbsolutePath() : tmp.resolve("truststore.p12");
        Files.deleteIfExists(trustStore);
        StringBuilder san = new StringBuilder("dns:localhost");
        for (String line : Files.readAllLines(dir().resolve("hosts"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#")) continue;
            for (int i = 1; i < f.length; i++) if (!f[i].equals("localhost")) san.append(",dns:").append(f[i]);
        }
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=elnovik.example",
                "-ext", "SAN=" + san, "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", ks.toString(), "-storepass", PASS, "-file", cer.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "elnovik-server", "-file", cer.toString(), "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks.toFile())) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
    }

    static State load() throws IOException {
        State s = new State();
        s.data = GSON.fromJson(Files.readString(dir().resolve("articles.json")), Data.class);
        for (Cluster c : s.data.clusters) for (Item i : c.items) { i.cluster = c; s.items.put(i.itemID, i); }
        for (JsonObject u : s.data.users) {
            User user = newUser(s, str(u, "networkName"), str(u, "userName"));
            user.displayName = str(u, "displayName"); user.tagline = str(u, "tagline");
        }
        List<Comment> seeded = new ArrayList<>();
        for (JsonObject o : s.data.comments) {
            Comment c = new Comment();
            c.id = s.nextComment++; c.author = s.users.get(str(o, "author")); c.body = str(o, "body"); c.type = "";
            c.forId = o.get("forArticle").getAsLong(); c.clusterId = s.items.get(c.forId).cluster.clusterID;
            c.time = s.start - o.get("minutesAgo").getAsLong() * 60_000L;
            if (o.has("replyTo")) c.parentId = seeded.get(o.get("replyTo").getAsInt()).id;
            for (int i = 0; i < num(o, "upVotes"); i++) c.votes.put("seed-voter-" + i, 1);
            for (int i = 0; i < num(o, "downVotes"); i++) c.votes.put("seed-voter-down-" + i, -1);
            c.lastVote = c.time; seeded.add(c); s.comments.put(c.id, c);
        }
        for (JsonObject o : s.data.entries) {
            Entry e = new Entry();
            e.id = s.nextEntry++; e.author = s.users.get(str(o, "author")); e.mailbox = str(o, "mailbox"); e.title = str(o, "title");
            e.body = o.has("body") ? str(o, "body") : ""; e.created = e.updated = s.start - o.get("minutesAgo").getAsLong() * 60_000L;
            if (o.has("options")) { e.poll = true; o.getAsJsonArray("options").forEach(x -> e.options.add(x.getAsString())); e.expires = e.created + num(o, "durationHours") * HOUR; }
            if (o.has("pollVotes")) for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("pollVotes").entrySet()) for (int i = 0; i < v.getValue().getAsInt(); i++) e.pollVotes.put("seed-poll-voter-" + e.pollVotes.size(), v.getKey());
            s.entries.put(e.id, e);
        }
        return s;
    }

    // ---------------------------------------------------------------- http plumbing

    record Req(String method, String host, String path, Map<String, String> query, JsonObject body, Matcher m) {
        String g(int i) { return decode(m.group(i)); }
        long id(int i) { return Long.parseLong(m.group(i)); }
        String q(String k) { return query.get(k); }
    }
    record Resp(int code, String type, byte[] bytes, Map<String, String> headers) {}
    interface Handler { Resp handle(Req r) throws Exception; }
    record Route(boolean get, Pattern p, Handler h) {}

    static final List<Route> ROUTES = new ArrayList<>();
    static void get(String re, Handler h) { ROUTES.add(new Route(true, Pattern.compile(re), h)); }
    static void post(String re, Handler h) { ROUTES.add(new Route(false, Pattern.compile(re), h)); }

    static void handle(HttpExchange ex) throws IOException {
        Resp resp;
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            JsonObject body = null;
            if (in.length > 0) { try { body = JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject(); } catch (RuntimeException ignored) { } }
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) { int i = kv.indexOf('='); if (i > 0) query.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1))); }
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            resp = notFound();
            boolean isGet = method.equals("GET") || method.equals("HEAD");
            for (Route rt : ROUTES) {
                Matcher m = rt.p.matcher(path);
                if (!m.matches()) continue;
                if (rt.get != isGet) { resp = new Resp(405, "text/plain", "method not allowed".getBytes(), Map.of()); continue; }
                synchronized (ReplacementServer.class) { resp = rt.h.handle(new Req(method, host, path, query, body == null ? new JsonObject() : body, m)); }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(), Map.of());
        }
        if (!quiet) System.out.println("[server] " + method + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + resp.code);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean noBody = method.equals("HEAD") || resp.code == 204;
        ex.sendResponseHeaders(resp.code, noBody ? -1 : resp.bytes.length);
        if (!noBody) ex.getResponseBody().write(resp.bytes);
        ex.close();
    }

    static String decode(String s) { return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
    static Resp json(Object o) { return json(200, o); }
    static Resp json(int code, Object o) { return new Resp(code, "application/json; charset=utf-8", (o instanceof JsonElement j ? j.toString() : GSON.toJson(o)).getBytes(StandardCharsets.UTF_8), Map.of()); }
    static Resp notFound() { return json(404, obj("success", false, "error", "Not found")); }
    static Resp forbidden() { return json(403, obj("success", false, "error", "Bad server key")); }
    static Resp html(String s) { return new Resp(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), Map.of()); }
    static Resp ok(boolean success, String error) { return json(error == null ? obj("success", success) : obj("success", success, "error", error)); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }
    static String str(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString(); }
    static long num(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsLong(); }
    static String hash(String s) {
        try { byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); return HexFormat.of().formatHex(d, 0, 6); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    static String staticBase(Req r) { return "http://" + r.host + "/"; }

    // ---------------------------------------------------------------- identities

    static User newUser(State s, String network, String userName) {
        User u = new User();
        u.networkName = network; u.userName = userName; u.serverKey = UUID.randomUUID().toString().replace("-", "");
        s.users.put(userName, u);
        return u;
    }

    /** The identity named by networkName/userName/serverKey in a body, or null when the key is wrong or missing. */
    static User auth(JsonObject b) {
        if (b == null) return null;
        User u = state.users.get(str(b, "userName"));
        return u != null && u.serverKey.equals(str(b, "serverKey")) && u.networkName.equals(str(b, "networkName")) ? u : null;
    }

    static String nameOf(User u) { return u == null || u.displayName == null ? "Anonymous reader" : u.displayName; }

    static boolean nameTaken(String name, User self) {
        return state.users.values().stream().anyMatch(u -> u != self && u.displayName != null && u.displayName.equalsIgnoreCase(name.trim()));
    }

    static JsonObject identity(User u, boolean root) {
        return obj("userName", u.userName, "networkName", u.networkName, "serverKey", u.serverKey, "displayName", u.displayName, "rootIdentity", root);
    }

    static Resp login(Req r) {
        JsonObject b = r.body;
        String network = str(b, "networkName"), token = str(b, "accessToken"), secret = str(b, "accessSecret");
        if (network == null || token == null || token.isEmpty()) return json(401, obj("success", false, "error", "Missing credentials"));
        boolean device = network.equals("AndroidDevice");
        if (device && (secret == null || secret.isEmpty())) return json(401, obj("success", false, "error", "Missing device id"));
        String userName = (device ? "device-" : network.toLowerCase() + "-") + hash(network + ":" + (device ? secret : token + ":" + secret));
        User u = state.users.get(userName);
        if (u == null) { u = newUser(state, network, userName); if (device) u.deviceId = secret; }
        if (u.displayName == null) {
            if (device && !token.equals("Anonymous") && !nameTaken(token, u)) u.displayName = token.trim();
            else if (!"false".equals(r.q("auto_name"))) { int n = state.users.size(); while (nameTaken("Reader " + n, u)) n++; u.displayName = "Reader " + n; }
        }
        JsonArray linked = new JsonArray();
        for (String other : u.linked) linked.add(identity(state.users.get(other), false));
        return json(obj("userName", u.userName, "serverKey", u.serverKey, "displayName", u.displayName, "linkedIdentities", linked));
    }

    // ---------------------------------------------------------------- content

    static long pubDate(Item i) { return state.start - i.hoursAgo * HOUR; }
    static long newest(Cluster c) { return c.items.stream().mapToLong(ReplacementServer::pubDate).max().orElse(0); }
    static double prominence(Cluster c) {
        int opens = 0; for (Item i : c.items) opens += state.opens.getOrDefault(i.itemID, 0) + 2 * state.shares.getOrDefault(i.itemID, 0);
        return Math.round((c.prominence + 0.1 * opens) * 100) / 100.0;
    }
    static int commentCount(Cluster c) { return (int) state.comments.values().stream().filter(x -> x.type.isEmpty() && x.clusterId == c.clusterID && visible(x)).count(); }
    static List<Cluster> clusters(String sub) { return state.data.clusters.stream().filter(c -> c.lang.equals(sub)).collect(Collectors.toList()); }

    static JsonObject clusterJson(Cluster c, Req r) {
        JsonArray filed = new JsonArray(), items = new JsonArray();
        for (String t : c.topics) filed.add(obj("_1", t, "_2", c.lang));
        for (Item i : c.items) items.add(itemJson(i, r));
        return obj("clusterID", c.clusterID, "prominence", prominence(c), "maxItemsCount", c.items.size(), "filedUnder", filed, "relatedItems", items);
    }

    static JsonObject itemJson(Item i, Req r) {
        String base = staticBase(r);
        String uri = i.durationSeconds > 0 ? base + "videos/" + i.itemID + ".mp4" : "http://www.publisher.example/news/" + i.itemID;
        String thumb = i.images.isEmpty() ? null : base + "images/" + i.images.get(0).substring(0, i.images.get(0).indexOf('_')) + ".jpg";
        return obj("itemID", i.itemID, "title", i.title, "uri", uri, "publicationDate", pubDate(i), "thumbnailUrl", thumb, "associatedSource", i.source,
                "previewText", i.previewText, "proprietaryContent", i.proprietaryContent, "moreImageNames", i.images, "durationSeconds", i.durationSeconds);
    }

    /** Filters by perspective window (tp hours, 0 = no window) and topics, sorts by sortBy, pages. */
    static Resp summary(Req r, String sub, int tp, List<String> topics, int off, int lim, Comparator<Cluster> order) {
        long now = System.currentTimeMillis();
        List<Cluster> list = clusters(sub).stream()
                .filter(c -> tp <= 0 || now - newest(c) <= tp * HOUR)
                .filter(c -> topics == null || c.topics.stream().anyMatch(t -> topics.stream().anyMatch(t::equalsIgnoreCase)))
                .collect(Collectors.toList());
        String sortBy = r.q("sortBy");
        Comparator<Cluster> byProminence = Comparator.comparingDouble(ReplacementServer::prominence).reversed();
        if (order == null) order = "newest".equals(sortBy) ? Comparator.comparingLong(ReplacementServer::newest).reversed()
                : "discussed".equals(sortBy) ? Comparator.comparingInt(ReplacementServer::commentCount).reversed().thenComparing(byProminence) : byProminence;
        list.sort(order);
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, off); i < Math.min(list.size(), off + lim); i++) out.add(clusterJson(list.get(i), r));
        return json(obj("clusters", out, "maxResults", list.size()));
    }

    static List<String> allTopics(String sub) {
        Map<String, Double> weight = new LinkedHashMap<>();
        for (Cluster c : clusters(sub)) for (String t : c.topics) weight.merge(t, prominence(c), Double::sum);
        return weight.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    static String itemHtml(Item i, Req r) {
        if (i.html != null) return i.html.replace("{static}", staticBase(r));
        StringBuilder b = new StringBuilder("<html><body><h1>").append(i.title).append("</h1>");
        for (String p : i.previewText.split("(?<=\\.)\\s+")) b.append("<p>").append(p).append("</p>");
        if (!i.images.isEmpty()) b.append("<img src=\"").append(staticBase(r)).append("images/").append(i.images.get(0), 0, i.images.get(0).indexOf('_')).append(".jpg\"/>");
        return b.append("<p>").append(i.source).append("</p></body></html>").toString();
    }

    static final Map<String, byte[]> IMAGES = new HashMap<>();
    static Resp image(String name) throws IOException {
        byte[] png = IMAGES.get(name);
        if (png == null) {
            int h = name.hashCode();
            Color c = Color.getHSBColor((h & 0xffff) / 65535f, 0.45f, 0.85f);
            BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(c); g.fillRect(0, 0, 160, 100);
            g.setColor(c.darker()); g.fillOval(50 + (h >>> 20) % 40, 20, 50, 50); g.fillRect(0, 80, 160, 20);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            IMAGES.put(name, png = out.toByteArray());
        }
        return new Resp(200, "image/png", png, Map.of("Cache-Control", "max-age=3600"));
    }

    // ---------------------------------------------------------------- comments

    static boolean visible(Comment c) {
        if (c.deleted || c.reports.size() >= REPORT_LIMIT) return false;
        Comment p = c.parentId == 0 ? null : state.comments.get(c.parentId);
        return p == null || visible(p);
    }
    static int up(Map<String, Integer> v) { return (int) v.values().stream().filter(x -> x > 0).count(); }
    static int down(Map<String, Integer> v) { return (int) v.values().stream().filter(x -> x < 0).count(); }
    static List<Comment> children(long parent) { return state.comments.values().stream().filter(x -> x.parentId == parent && visible(x)).collect(Collectors.toList()); }

    static JsonObject commentJson(Comment c, String sub) {
        JsonArray replies = new JsonArray();
        for (Comment x : children(c.id)) replies.add(commentJson(x, sub));
        JsonObject o = obj("id", c.id, "body", c.body, "time", c.time, "displayName", nameOf(c.author), "upVotes", up(c.votes), "downVotes", down(c.votes),
                "authorNetwork", c.author.networkName, "authorNetworkID", c.author.userName, "replies", replies, "badges", ownedBadges(c.author, sub == null ? "en" : sub));
        if (c.type.isEmpty()) { o.addProperty("clusterId", c.clusterId); o.addProperty("articleId", c.forId); }
        return o;
    }

    static List<Comment> topComments(String type, long forId) {
        return state.comments.values().stream().filter(x -> x.parentId == 0 && x.type.equals(type) && x.forId == forId && visible(x))
                .sorted(Comparator.comparingLong((Comment x) -> x.time).reversed()).collect(Collectors.toList());
    }
    static String langOf(long itemId) { Item i = state.items.get(itemId); return i == null ? "en" : i.cluster.lang; }
    static String commentType(Req r) { String t = r.q("type"); return t == null ? "" : t; }

    static long bannedUntil(User u) {
        List<Long> times = new ArrayList<>();
        for (Comment c : state.comments.values()) if (c.author == u) times.addAll(c.reports.values());
        if (times.size() < BAN_REPORTS) return 0;
        Collections.sort(times);
        return times.get(BAN_REPORTS - 1) + DAY;
    }
    static Resp banned(User u) {
        long until = bannedUntil(u);
        if (until <= System.currentTimeMillis()) return null;
        return new Resp(429, "application/json; charset=utf-8", obj("success", false, "error", "User banned").toString().getBytes(), Map.of("X-Riversip-Banned-Until", String.valueOf(until)));
    }
    static boolean badWords(String... texts) {
        for (String t : texts) if (t != null) for (String w : state.data.badWords) if (t.toLowerCase().matches("(?s).*\\b" + Pattern.quote(w) + "\\b.*")) return true;
        return false;
    }

    static Resp postComment(Req r, long parentId) {
        User u = auth(r.body);
        if (u == null) return forbidden();
        Resp ban = banned(u);
        if (ban != null) return ban;
        String body = str(r.body, "body"), type = commentType(r);
        if (body == null || body.isBlank()) return ok(false, "Empty comment");
        if (badWords(body)) return ok(false, "Comment body contains bad words");
        Comment c = new Comment();
        c.forId = num(r.body, "forArticle"); c.type = type;
        if (type.isEmpty()) { Item i = state.items.get(c.forId); if (i == null) return notFound(); c.clusterId = i.cluster.clusterID; }
        else { Entry e = state.entries.get(c.forId); if (e == null || e.deleted || e.poll != type.equals("poll")) return notFound(); }
        if (parentId != 0) { Comment p = state.comments.get(parentId); if (p == null || !visible(p)) return notFound(); c.forId = p.forId; c.clusterId = p.clusterId; c.type = p.type; }
        c.id = state.nextComment++; c.parentId = parentId; c.author = u; c.body = body.trim(); c.time = System.currentTimeMillis();
        state.comments.put(c.id, c);
        return json(obj("success", true, "comment", commentJson(c, c.type.isEmpty() ? langOf(c.forId) : null)));
    }

    static Resp voteComment(Req r, int dir) {
        User u = auth(r.body);
        if (u == null) return forbidden();
        Comment c = state.comments.get(r.id(2));
        if (c == null || !visible(c)) return notFound();
        String error = c.author == u ? "Cannot vote own entry" : Integer.valueOf(dir).equals(c.votes.get(u.userName)) ? "Already voted" : null;
        if (error == null) { c.votes.put(u.userName, dir); c.lastVote = System.currentTimeMillis(); }
        JsonObject o = obj("success", error == null, "upVotes", up(c.votes), "downVotes", down(c.votes));
        if (error != null) o.addProperty("error", error);
        return json(o);
    }

    static JsonArray itemTags(Item i) {
        JsonArray out = new JsonArray();
        for (JsonObject t : state.data.tags) {
            boolean bound = t.get("clusterBound").getAsBoolean();
            String name = str(t, "name");
            long count = state.tagVotes.values().stream().flatMap(m -> m.values().stream())
                    .filter(v -> v.tag.equals(name) && (bound ? state.items.get(v.itemId).cluster == i.cluster : v.itemId == i.itemID)).count();
            if (count > 0) out.add(obj("name", name, "hexColor", str(t, "hexColor"), "count", count, "itemId", i.itemID, "clusterId", i.cluster.clusterID, "clusterBound", bound));
        }
        return out;
    }

    static Resp clusterComments(Req r) {
        Item it = state.items.get(r.id(1));
        if (it == null) return notFound();
        JsonArray items = new JsonArray();
        int total = 0;
        for (Item i : it.cluster.items) {
            JsonArray cs = new JsonArray();
            for (Comment c : topComments("", i.itemID)) cs.add(commentJson(c, i.cluster.lang));
            items.add(obj("itemID", i.itemID, "comments", cs, "tags", itemTags(i)));
        }
        total = commentCount(it.cluster);
        return json(obj("clusterID", it.cluster.clusterID, "maxCommentsInCluster", total, "items", items));
    }

    static Resp latestComments(Req r) {
        JsonArray clusters = new JsonArray(), items = new JsonArray();
        Set<Long> seen = new HashSet<>();
        for (String s : r.g(1).split("/")) {
            Item i = s.matches("\\d+") ? state.items.get(Long.parseLong(s)) : null;
            if (i == null) continue;
            items.add(obj("itemID", i.itemID, "clusterID", i.cluster.clusterID, "tags", itemTags(i)));
            if (!seen.add(i.cluster.clusterID)) continue;
            Optional<Comment> last = state.comments.values().stream().filter(x -> x.type.isEmpty() && x.clusterId == i.cluster.clusterID && visible(x)).max(Comparator.comparingLong(x -> x.time));
            if (last.isPresent()) clusters.add(obj("clusterID", i.cluster.clusterID, "requestedItemID", i.itemID, "maxCommentsInCluster", commentCount(i.cluster),
                    "lastComment", commentJson(last.get(), i.cluster.lang)));
        }
        return json(obj("clusters", clusters, "items", items));
    }

    // ---------------------------------------------------------------- community

    static JsonObject entryJson(Entry e, boolean full, String sub) {
        long now = System.currentTimeMillis();
        String preview = full || e.body.length() <= 140 ? e.body : e.body.substring(0, 137) + "...";
        long comments = state.comments.values().stream().filter(c -> c.forId == e.id && !c.type.isEmpty() && visible(c)).count();
        return obj("postID", e.poll ? 0 : e.id, "pollID", e.poll ? e.id : 0, "postTime", e.created, "updateTime", e.updated, "title", e.title,
                "previewText", preview, "body", e.body, "mailbox", e.mailbox, "options", e.options,
                "expirationDate", e.poll ? (e.expires - now) / 1000 : -1, "totalVotes", e.pollVotes.size(), "upVotes", up(e.votes), "downVotes", down(e.votes),
                "commentsCount", comments, "displayName", nameOf(e.author), "authorNetwork", e.author.networkName, "authorNetworkID", e.author.userName,
                "badges", ownedBadges(e.author, sub));
    }
    static boolean visible(Entry e) { return !e.deleted && e.reporters.size() < REPORT_LIMIT; }
    static String subOfMailbox(String mailbox) {
        for (Map.Entry<String, List<String>> m : state.data.mailboxes.entrySet()) if (m.getValue().contains(mailbox)) return m.getKey();
        return "en";
    }
    static JsonObject votes(Entry e) {
        JsonObject v = new JsonObject();
        for (String o : e.options) v.addProperty(o, e.pollVotes.values().stream().filter(o::equals).count());
        return v;
    }

    static Resp ugc(Req r) {
        JsonObject b = r.body;
        String op = r.g(1), sub;
        User u = auth(b);
        if (u == null) return forbidden();
        long now = System.currentTimeMillis();
        switch (op) {
            case "create_post", "create_poll" -> {
                String title = str(b, "title"), body = str(b, "body") == null ? "" : str(b, "body"), mailbox = str(b, "mailbox");
                if (title == null || title.isBlank() || mailbox == null) return ok(false, "Missing title or mailbox");
                if (badWords(title, body)) return ok(false, "Comment body contains bad words");
                Entry e = new Entry();
                e.id = state.nextEntry++; e.author = u; e.title = title.trim(); e.body = body.trim(); e.mailbox = mailbox; e.created = e.updated = now;
                if (op.equals("create_poll")) {
                    e.poll = true;
                    if (b.has("options")) b.getAsJsonArray("options").forEach(x -> { if (!x.getAsString().isBlank() && !e.options.contains(x.getAsString().trim())) e.options.add(x.getAsString().trim()); });
                    if (e.options.size() < 2) return ok(false, "A poll needs two options");
                    if (badWords(e.options.toArray(new String[0]))) return ok(false, "Comment body contains bad words");
                    e.expires = now + Math.max(num(b, "duration"), 60_000L);
                }
                state.entries.put(e.id, e);
                return json(obj("success", true, e.poll ? "poll" : "post", entryJson(e, true, subOfMailbox(mailbox))));
            }
            case "edit_post" -> {
                Entry e = state.entries.get(num(b, "postID"));
                if (e == null || e.poll || !visible(e)) return notFound();
                if (e.author != u) return ok(false, "Not the author");
                String title = str(b, "title") == null ? e.title : str(b, "title"), body = str(b, "body") == null ? e.body : str(b, "body");
                if (badWords(title, body)) return ok(false, "Comment body contains bad words");
                e.title = title.trim(); e.body = body.trim(); e.updated = now;
                return json(obj("success", true, "post", entryJson(e, true, subOfMailbox(e.mailbox))));
            }
            case "vote_entry" -> {
                Entry e = state.entries.get(num(b, "id"));
                if (e == null || !visible(e)) return notFound();
                int dir = b.has("up") && b.get("up").getAsBoolean() ? 1 : -1;
                String error = e.author == u ? "Cannot vote own entry" : Integer.valueOf(dir).equals(e.votes.get(u.userName)) ? "Already voted" : null;
                if (error == null) { e.votes.put(u.userName, dir); e.lastVote = now; }
                JsonObject o = obj("success", error == null, "upVotes", up(e.votes), "downVotes", down(e.votes));
                if (error != null) o.addProperty("error", error);
                return json(o);
            }
            case "cast_poll_vote" -> {
                Entry e = state.entries.get(num(b, "pollID"));
                if (e == null || !e.poll || !visible(e)) return notFound();
                String option = str(b, "option");
                if (option != null && !e.options.contains(option) && option.matches("\\d+") && Integer.parseInt(option) < e.options.size()) option = e.options.get(Integer.parseInt(option));
                String error = e.pollVotes.containsKey(u.userName) ? "Already voted" : e.expires <= now ? "Poll expired" : !e.options.contains(option) ? "No such option" : null;
                if (error == null) { e.pollVotes.put(u.userName, option); e.lastVote = now; }
                String token = e.tokens.entrySet().stream().filter(t -> t.getValue().equals(u.userName)).map(Map.Entry::getKey).findFirst().orElse(null);
                if (token == null && e.pollVotes.containsKey(u.userName)) { token = UUID.randomUUID().toString().replace("-", ""); e.tokens.put(token, u.userName); }
                JsonObject o = obj("success", error == null, "votes", votes(e), "readToken", token);
                if (error != null) o.addProperty("error", error);
                return json(o);
            }
            case "delete_entry", "report_entry" -> {
                Entry e = state.entries.get(num(b, "id"));
                if (e == null || e.deleted) return notFound();
                if (op.equals("delete_entry")) { if (e.author != u) return ok(false, "Not the author"); e.deleted = true; return ok(true, null); }
                if (e.author == u) return ok(false, "Cannot report own entry");
                return e.reporters.add(u.userName) ? ok(true, null) : ok(false, "Already reported");
            }
            default -> { return notFound(); }
        }
    }

    static Resp pollResults(Req r) {
        Entry e = state.entries.get(r.id(1));
        if (e == null || !e.poll || !visible(e)) return notFound();
        String token = r.q("readToken");
        boolean allowed = e.expires <= System.currentTimeMillis() || (token != null && e.tokens.containsKey(token));
        JsonObject o = obj("success", allowed, "poll", entryJson(e, true, subOfMailbox(e.mailbox)));
        if (allowed) { o.add("votes", votes(e)); if (token != null) o.addProperty("readToken", token); }
        else o.addProperty("error", "Vote to see the results");
        return json(o);
    }

    // ---------------------------------------------------------------- profile, engagements, invites

    static int[] points(User u) {
        int commenting = 0, editing = 0;
        for (Comment c : state.comments.values()) if (c.author == u && visible(c)) commenting += 5 + up(c.votes);
        editing += 2 * state.tagVotes.getOrDefault(u.userName, Map.of()).size();
        for (Entry e : state.entries.values()) if (e.author == u && visible(e)) editing += 3 + up(e.votes);
        return new int[]{commenting + editing + u.reads, editing, commenting, u.reads};
    }
    static long lastActivity(User u, String kind) {
        long t = 0;
        if (!kind.equals("EDITOR")) for (Comment c : state.comments.values()) if (c.author == u) t = Math.max(t, c.time);
        if (!kind.equals("COMMENTER")) { for (TagVote v : state.tagVotes.getOrDefault(u.userName, Map.of()).values()) t = Math.max(t, v.time); for (Entry e : state.entries.values()) if (e.author == u) t = Math.max(t, e.updated); }
        return Math.max(t, kind.equals("READER") || kind.equals("SUPERFAN") ? u.lastRead : 0);
    }

    /** Badges computed from the points; when record is set, level and dusty changes become BADGE-* engagements. */
    static JsonArray badges(User u, String sub, boolean record) {
        int[] p = points(u);
        Map<String, Integer> score = new LinkedHashMap<>();
        score.put("READER", p[0]); score.put("COMMENTER", p[2]); score.put("EDITOR", p[1]);
        JsonArray out = new JsonArray();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Integer> s : score.entrySet()) {
            int level = 0; for (int l : LEVELS) if (s.getValue() >= l) level++;
            out.add(badge(u, s.getKey(), level, now, sub, record));
        }
        out.add(badge(u, "SUPERFAN", p[0] >= 300 ? 1 : 0, now, sub, record));
        return out;
    }
    /** The badges a user owns (level 1 and up): what comments and community entries carry. */
    static JsonArray ownedBadges(User u, String sub) {
        JsonArray out = new JsonArray();
        for (JsonElement b : badges(u, sub, false)) if (b.getAsJsonObject().get("ownedLevel").getAsInt() > 0) out.add(b);
        return out;
    }

    static JsonObject badge(User u, String type, int level, long now, String sub, boolean record) {
        boolean dusty = level > 0 && now - lastActivity(u, type) > 14 * DAY;
        if (record) {
            int before = u.badgeLevels.getOrDefault(type, 0);
            boolean wasDusty = u.badgeDusty.getOrDefault(type, false);
            String event = level > before ? "BADGE-OBTAINED" : dusty && !wasDusty ? "BADGE-GOT-DUSTY" : !dusty && wasDusty ? "BADGE-CLEAN-AGAIN" : null;
            if (event != null) u.badgeEvents.add(obj("engagementType", event, "time", now, "details", obj("badgeType", type, "ownedLevel", level, "subsystem", sub, "commentId", -1)));
            u.badgeLevels.put(type, level); u.badgeDusty.put(type, dusty);
        }
        return obj("badgeType", type, "subsystem", sub, "ownedLevel", level, "dusty", dusty);
    }

    static Resp profile(Req r) {
        String key = str(r.body, "serverKey");
        User u = key == null ? state.users.get(str(r.body, "userName")) : auth(r.body);
        if (u == null) return key == null ? notFound() : forbidden();
        int[] p = points(u);
        return json(obj("displayName", nameOf(u), "tagline", u.tagline, "totalPoints", p[0], "editingPoints", p[1], "commentingPoints", p[2], "readingPoints", p[3],
                "badges", badges(u, r.g(1), key != null)));
    }

    static JsonObject firstUser(User u) { return obj("displayName", nameOf(u), "networkName", u.networkName, "networkUserId", u.userName); }
    /** The first user who voted (votes keep their order). */
    static JsonObject firstVoter(Map<String, Integer> votes) { return firstUser(state.users.get(votes.keySet().iterator().next())); }

    static Resp engagements(Req r) {
        User u = auth(r.body);
        if (u == null) return forbidden();
        String sub = r.g(1);
        badges(u, sub, true);
        List<JsonObject> list = new ArrayList<>(u.badgeEvents);
        for (Comment c : state.comments.values()) {
            if (c.author != u || !visible(c)) continue;
            Item item = c.type.isEmpty() ? state.items.get(c.forId) : null;
            Entry entry = c.type.isEmpty() ? null : state.entries.get(c.forId);
            String headline = item != null ? item.title : entry != null ? entry.title : "";
            List<String> images = item != null ? item.images : List.of();
            List<Comment> replies = children(c.id).stream().filter(x -> x.author != u).collect(Collectors.toList());
            if (!replies.isEmpty()) list.add(obj("engagementType", "GOT-REPLIES-ON-COMMENT", "time", replies.get(replies.size() - 1).time, "details",
                    obj("headline", headline, "itemId", c.forId, "commentId", c.id, "commentType", c.type.isEmpty() ? "article" : c.type, "numReplies", replies.size(),
                            "firstUser", firstUser(replies.get(0).author), "moreImageNames", images)));
            if (!c.votes.isEmpty() && c.votes.keySet().stream().noneMatch(k -> k.startsWith("seed-voter"))) list.add(obj("engagementType", "GOT-VOTES-ON-COMMENT", "time", c.lastVote, "details",
                    obj("headline", headline, "itemId", c.forId, "commentId", c.id, "commentType", c.type.isEmpty() ? "article" : c.type, "upvotes", up(c.votes),
                            "downvotes", down(c.votes), "points", up(c.votes), "firstUser", firstVoter(c.votes), "moreImageNames", images)));
        }
        for (TagVote v : state.tagVotes.getOrDefault(u.userName, Map.of()).values()) {
            Item i = state.items.get(v.itemId);
            list.add(obj("engagementType", "TAGGED-AN-ITEM", "time", v.time, "details", obj("headline", i.title, "itemId", i.itemID, "points", 2, "commentId", -1, "moreImageNames", i.images)));
        }
        for (Entry e : state.entries.values()) {
            if (e.author != u || !visible(e)) continue;
            String type = e.poll ? "poll" : "post";
            if (e.poll && !e.pollVotes.isEmpty()) list.add(obj("engagementType", "POLL-VOTES", "time", e.lastVote, "details", obj("headline", e.title, "pollID", e.id,
                    "options", e.options, "totalVotes", e.pollVotes.size(), "objectType", type, "objectID", e.id, "commentId", -1)));
            List<Comment> talk = state.comments.values().stream().filter(c -> c.forId == e.id && c.type.equals(type) && c.author != u && visible(c)).collect(Collectors.toList());
            if (!talk.isEmpty()) list.add(obj("engagementType", "UGC-ENTRY-DISCUSSION", "time", talk.get(talk.size() - 1).time, "details", obj("headline", e.title,
                    "objectType", type, "objectID", e.id, "numReplies", talk.size(), "firstUser", firstUser(talk.get(0).author), "commentId", -1)));
            if (!e.votes.isEmpty()) list.add(obj("engagementType", "UGC-ENTRY-VOTES", "time", e.lastVote, "details", obj("headline", e.title, "objectType", type,
                    "objectID", e.id, "upvotes", up(e.votes), "downvotes", down(e.votes), "points", up(e.votes), "firstUser", firstVoter(e.votes), "commentId", -1)));
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> o.get("time").getAsLong()).reversed());
        int[] p = points(u);
        List<JsonObject> inFeeds = new ArrayList<>();
        if (p[0] > 0) inFeeds.add(obj("infeedType", "TOTAL-POINTS"));
        if (state.tagVotes.getOrDefault(u.userName, Map.of()).isEmpty()) inFeeds.add(obj("infeedType", "TAGGING"));
        if (state.comments.values().stream().anyMatch(c -> c.author == u && up(c.votes) > 0)) inFeeds.add(obj("infeedType", "UPVOTES"));
        int reader = u.badgeLevels.getOrDefault("READER", 0);
        if (p[3] > 0) inFeeds.add(obj("infeedType", reader >= LEVELS.length ? "READING-COMPLETE" : "READING-IN-PROGRESS"));
        if (u.badgeLevels.values().stream().anyMatch(l -> l < LEVELS.length)) inFeeds.add(obj("infeedType", "NEXT-BADGE"));
        JsonObject o = obj("success", true, "adsFree", wonInvite(u), "engagements", list, "inFeeds", inFeeds);
        JsonObject ic = state.data.inviteChallenge;
        long joinBy = state.start + num(ic, "joinWindowDays") * DAY;
        if (u.inviteEntry > 0 || System.currentTimeMillis() < joinBy) o.add("inviteChallengeConfig", obj("allowedToJoinBy", joinBy, "requiredInstalls", num(ic, "requiredInstalls"),
                "daysGivenToComplete", num(ic, "daysGivenToComplete"), "customMessage", str(ic, "customMessage")));
        return json(o);
    }

    static boolean wonInvite(User u) {
        JsonObject ic = state.data.inviteChallenge;
        long end = u.inviteEntry + num(ic, "daysGivenToComplete") * DAY;
        return u.inviteEntry > 0 && u.installTimes.stream().filter(t -> t <= end).count() >= num(ic, "requiredInstalls");
    }

    static Resp invites(Req r) {
        User u = auth(r.body);
        if (u == null) return forbidden();
        if (r.body.has("addInviteIds")) {
            if (u.inviteEntry == 0) u.inviteEntry = System.currentTimeMillis();
            r.body.getAsJsonArray("addInviteIds").forEach(x -> { if (!u.pendingInvites.contains(x.getAsString())) u.pendingInvites.add(x.getAsString()); });
        }
        return json(obj("numInstallsObtained", u.installTimes.size(), "numPendingInvites", u.pendingInvites.size(), "entryDate", u.inviteEntry, "achievedWinState", wonInvite(u)));
    }

    static Resp installedFromInvite(Req r) {
        String invite = str(r.body, "inviteId"), device = str(r.body, "deviceId");
        for (User u : state.users.values()) {
            if (!u.pendingInvites.contains(invite)) continue;
            if (device != null && device.equals(u.deviceId)) return ok(false, "Own invite");
            u.pendingInvites.remove(invite); u.installTimes.add(System.currentTimeMillis());
            return ok(true, null);
        }
        return notFound();
    }

    // ---------------------------------------------------------------- routes

    static {
        // content (static host)
        get("/api6/([^/]+)/get_mixed_summary_global/(\\d+)/([^/]+)/(\\d+)/(\\d+)\\.json", r -> summary(r, r.g(1), Integer.parseInt(r.g(2)),
                r.g(3).equalsIgnoreCase("All Topics") ? null : List.of(r.g(3)), Integer.parseInt(r.g(4)), Integer.parseInt(r.g(5)), null));
        get("/api6/([^/]+)/get_my_news_global/(\\d+)/(\\d+)/(\\d+)/(.+)\\.json", r -> summary(r, r.g(1), Integer.parseInt(r.g(2)),
                Arrays.stream(r.m.group(5).split("/")).map(ReplacementServer::decode).collect(Collectors.toList()), Integer.parseInt(r.g(3)), Integer.parseInt(r.g(4)), null));
        get("/api3/([^/]+)/get_notifications_summary/(\\d+)/(\\d+)\\.json", r -> {
            long first = r.q("summaryID") == null ? 0 : Long.parseLong(r.q("summaryID"));
            return summary(r, r.g(1), 24, null, Integer.parseInt(r.g(2)), Integer.parseInt(r.g(3)),
                    Comparator.comparing((Cluster c) -> c.clusterID != first).thenComparing(Comparator.comparingDouble(ReplacementServer::prominence).reversed()));
        });
        get("/api6/([^/]+)/get_cluster_global/(\\d+)\\.json", r -> { Item i = state.items.get(r.id(2)); return i == null ? notFound() : json(clusterJson(i.cluster, r)); });
        get("/api3/android/get_item/(\\d+)\\.html", r -> { Item i = state.items.get(r.id(1)); return i == null ? notFound() : html(itemHtml(i, r)); });
        get("/news/(\\d+)", r -> { Item i = state.items.get(r.id(1)); return i == null ? notFound() : html(itemHtml(i, r)); });
        get("/api3/([^/]+)/get_item/(\\d+)\\.json", r -> {
            Item i = state.items.get(r.id(2));
            return i == null ? notFound() : json(obj("itemId", i.itemID, "clusterID", i.cluster.clusterID, "previewText", i.previewText, "uniqueTopic", i.cluster.topics.get(0), "locale", i.cluster.lang));
        });
        get("/config/([^/]+)/sections\\.json", r -> json(allTopics(r.g(1))));
        get("/api4/([^/]+)/autocomplete/(.*)\\.json", r -> {
            String q = r.g(2).toLowerCase(Locale.ROOT);
            List<String> t = allTopics(r.g(1));
            List<String> out = t.stream().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(q)).collect(Collectors.toList());
            t.stream().filter(x -> x.toLowerCase(Locale.ROOT).contains(q) && !out.contains(x)).forEach(out::add);
            return json(out.subList(0, Math.min(10, out.size())));
        });
        get("/api3/([^/]+)/search/(.*)\\.json", r -> {
            String[] words = r.g(2).toLowerCase(Locale.ROOT).split("\\s+");
            Map<Cluster, Integer> hits = new HashMap<>();
            for (Cluster c : clusters(r.g(1))) {
                StringBuilder text = new StringBuilder(String.join(" ", c.topics));
                for (Item i : c.items) text.append(' ').append(i.title).append(' ').append(i.previewText).append(' ').append(i.source);
                int n = 0; for (String w : words) if (!w.isEmpty() && text.toString().toLowerCase(Locale.ROOT).contains(w)) n++;
                if (n > 0) hits.put(c, n);
            }
            JsonArray out = new JsonArray();
            hits.keySet().stream().sorted(Comparator.comparing((Cluster c) -> -hits.get(c)).thenComparing(c -> -prominence(c))).forEach(c -> out.add(clusterJson(c, r)));
            return json(obj("term", r.g(2), "maxResults", out.size(), "clusters", out));
        });
        get("/config/([^/]+)/recommendations\\.json", r -> json(obj("apps_v2", state.data.apps)));
        // the store's app page (play.google.com) where CrossPromoManager finds a recommended app's icon; an unknown package is not found
        get("/store/apps/details", r -> {
            // Google Play's real details page carries the whole store listing. This page holds
            // only the cover image element. Its icon path is answered by the image route below,
            // which draws a picture for any name it is given.
            for (JsonElement a : state.data.apps) if (str(a.getAsJsonObject(), "androidPackage").equals(r.q("id")))
                return html("<html><body><div class=\"details-info\"><div class=\"cover-container\"><img class=\"cover-image\" src=\"/icons/" + r.q("id") + ".png\"/></div></div></body></html>");
            return notFound();
        });
        get("/.+\\.(?i:jpg|jpeg|png|gif|webp)", r -> image(r.path));

        // comments (content host)
        post("/api2/login_for_comments\\.json", ReplacementServer::login);
        post("/api/update_display_name\\.json", r -> {
            User u = auth(r.body);
            if (u == null) return forbidden();
            String name = str(r.body, "displayName");
            if (name == null || name.isBlank()) return ok(false, "Empty display name");
            if (nameTaken(name, u)) return ok(false, "Duplicate display name");
            u.displayName = name.trim();
            return ok(true, null);
        });
        post("/api/post_comment\\.json", r -> postComment(r, 0));
        post("/api/post_reply/(\\d+)\\.json", r -> postComment(r, r.id(1)));
        post("/api/(up|down)_vote/(\\d+)\\.json", r -> voteComment(r, r.g(1).equals("up") ? 1 : -1));
        post("/api/report_abuse/(\\d+)\\.json", r -> {
            User u = auth(r.body);
            if (u == null) return forbidden();
            Comment c = state.comments.get(r.id(1));
            if (c == null || c.deleted) return notFound();
            if (c.author == u) return ok(false, "Cannot report own comment");
            if (c.reports.containsKey(u.userName)) return ok(false, "Already reported");
            c.reports.put(u.userName, System.currentTimeMillis());
            return ok(true, null);
        });
        post("/api/(undo_)?delete_comment/(\\d+)\\.json", r -> {
            User u = auth(r.body);
            if (u == null) return forbidden();
            Comment c = state.comments.get(r.id(2));
            if (c == null) return notFound();
            if (c.author != u) return ok(false, "Not the author");
            c.deleted = r.m.group(1) == null;
            return ok(true, null);
        });
        get("/api3/get_cluster_comments/(\\d+)\\.json", ReplacementServer::clusterComments);
        get("/api3/get_clusters_latest_comment/(.+)\\.json", ReplacementServer::latestComments);
        post("/api/link_identity\\.json", r -> {
            User from = auth(r.body.getAsJsonObject("from")), to = auth(r.body.getAsJsonObject("to"));
            if (from == null || to == null) return forbidden();
            if (!from.networkName.equals("AndroidDevice") || to.networkName.equals("AndroidDevice")) return ok(false, "Only a device identity links to a network identity");
            from.linked.add(to.userName); to.linked.add(from.userName);
            return ok(true, null);
        });
        post("/api/migrate_user_data\\.json", r -> {
            User from = auth(r.body.getAsJsonObject("from")), to = auth(r.body.getAsJsonObject("to"));
            if (from == null || to == null) return forbidden();
            for (Comment c : state.comments.values()) if (c.author == from) c.author = to;
            for (Entry e : state.entries.values()) if (e.author == from) e.author = to;
            Map<Long, TagVote> tags = state.tagVotes.remove(from.userName);
            if (tags != null) state.tagVotes.computeIfAbsent(to.userName, k -> new HashMap<>()).putAll(tags);
            if (r.body.has("migrateAchievements") && r.body.get("migrateAchievements").getAsBoolean()) { to.reads += from.reads; from.reads = 0; to.lastRead = Math.max(to.lastRead, from.lastRead); if (to.tagline.isEmpty()) to.tagline = from.tagline; }
            if (r.body.has("migrateInviteChallenge") && r.body.get("migrateInviteChallenge").getAsBoolean()) {
                to.pendingInvites.addAll(from.pendingInvites); to.installTimes.addAll(from.installTimes); from.pendingInvites.clear(); from.installTimes.clear();
                if (to.inviteEntry == 0) to.inviteEntry = from.inviteEntry;
            }
            return ok(true, null);
        });
        post("/api7/([^/]+)/register_android_device_token\\.do", r -> {
            String hash = str(r.body, "deviceHash");
            if (hash == null || hash.isEmpty() || !state.devices.containsKey(hash)) hash = hash(UUID.randomUUID() + String.valueOf(str(r.body, "deviceToken"))); // a new device gets its hash here
            JsonObject d = r.body.deepCopy();
            d.addProperty("deviceHash", hash); d.addProperty("subsystem", r.g(1)); d.addProperty("registered", System.currentTimeMillis());
            state.devices.put(hash, d);
            return json(obj("success", true, "deviceHash", hash, "topics", d.has("topics") ? d.get("topics") : new JsonArray()));
        });
        post("/api7/([^/]+)/delete_android_device_token\\.do", r -> {
            JsonObject d = state.devices.get(str(r.body, "deviceHash"));
            if (d == null || !Objects.equals(str(d, "deviceToken"), str(r.body, "deviceToken"))) return notFound();
            state.devices.remove(str(r.body, "deviceHash"));
            return ok(true, null);
        });

        // tags
        get("/api/tags\\.json", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : state.data.tags) {
                JsonObject o = t.deepCopy();
                o.addProperty("count", state.tagVotes.values().stream().flatMap(m -> m.values().stream()).filter(v -> v.tag.equals(str(t, "name"))).count());
                out.add(o);
            }
            return json(out);
        });
        post("/api/post_tag\\.json", r -> {
            User u = auth(r.body);
            if (u == null) return forbidden();
            long item = num(r.body, "forArticle");
            String tag = str(r.body, "tag");
            if (!state.items.containsKey(item)) return notFound();
            if (tag != null && state.data.tags.stream().noneMatch(t -> tag.equals(str(t, "name")))) return ok(false, "No such tag");
            Map<Long, TagVote> mine = state.tagVotes.computeIfAbsent(u.userName, k -> new HashMap<>());
            if (tag == null) mine.remove(item);
            else { TagVote v = new TagVote(); v.tag = tag; v.itemId = item; v.time = System.currentTimeMillis(); mine.put(item, v); }
            return ok(true, null);
        });
        post("/api/get_user_item_tags\\.json", r -> {
            User u = auth(r.body);
            if (u == null) return forbidden();
            JsonArray out = new JsonArray();
            for (TagVote v : state.tagVotes.getOrDefault(u.userName, Map.of()).values()) out.add(obj("tag", v.tag, "itemId", v.itemId));
            return json(obj("userItemTags", out));
        });

        // community
        get("/api/(post|poll)_get_comments/(\\d+)\\.json", r -> {
            Entry e = state.entries.get(r.id(2));
            if (e == null || !visible(e) || e.poll != r.g(1).equals("poll")) return notFound();
            JsonArray out = new JsonArray();
            for (Comment c : topComments(r.g(1), e.id)) out.add(commentJson(c, subOfMailbox(e.mailbox)));
            return json(obj("comments", out));
        });
        get("/api/([^/]+)/ugc\\.json", r -> {
            List<String> boxes = state.data.mailboxes.getOrDefault(r.g(1), List.of());
            String box = r.q("mailbox") != null ? r.q("mailbox") : boxes.isEmpty() ? "" : boxes.get(0);
            JsonArray out = new JsonArray();
            state.entries.values().stream().filter(e -> e.mailbox.equals(box) && visible(e)).sorted(Comparator.comparingLong((Entry e) -> e.updated).reversed())
                    .forEach(e -> out.add(entryJson(e, false, r.g(1))));
            return json(obj("success", true, "mailboxes", boxes, "entries", out));
        });
        post("/api/([^/]+)/ugc_user\\.json", r -> {
            String key = str(r.body, "serverKey");
            User u = key == null ? state.users.get(str(r.body, "userName")) : auth(r.body);
            if (u == null) return key == null ? notFound() : forbidden();
            JsonArray out = new JsonArray();
            List<String> boxes = state.data.mailboxes.getOrDefault(r.g(1), List.of());
            state.entries.values().stream().filter(e -> e.author == u && visible(e) && boxes.contains(e.mailbox)).sorted(Comparator.comparingLong((Entry e) -> e.updated).reversed())
                    .forEach(e -> out.add(entryJson(e, false, r.g(1))));
            return json(obj("success", true, "entries", out));
        });
        get("/api/ugc/post/(\\d+)\\.json", r -> {
            Entry e = state.entries.get(r.id(1));
            if (e == null || !visible(e)) return notFound();
            JsonObject o = entryJson(e, true, subOfMailbox(e.mailbox));
            o.addProperty("success", true);
            return json(o);
        });
        get("/api/ugc/poll_results/(\\d+)\\.json", ReplacementServer::pollResults);
        post("/api/ugc/([a-z_]+)\\.json", ReplacementServer::ugc);

        // profile, engagements, invites, item reports
        post("/api/([^/]+)/user_profile\\.json", ReplacementServer::profile);
        post("/api/([^/]+)/user_engagements\\.json", ReplacementServer::engagements);
        post("/api/update_tagline\\.json", r -> {
            User u = auth(r.body);
            if (u == null) return forbidden();
            String t = str(r.body, "tagline");
            if (badWords(t)) return ok(false, "Comment body contains bad words");
            u.tagline = t == null ? "" : t.trim();
            return ok(true, null);
        });
        post("/api/([^/]+)/invite_friends\\.json", ReplacementServer::invites);
        post("/api/([^/]+)/installed_from_invite\\.json", ReplacementServer::installedFromInvite);
        post("/api/([^/]+)/item_(opened|shared)\\.json", r -> {
            String link = str(r.body, r.g(2).equals("opened") ? "uri" : "link");
            Item item = state.items.values().stream().filter(i -> link != null && (link.endsWith("/news/" + i.itemID) || link.endsWith("/" + i.itemID + ".mp4")
                    || link.endsWith("/item/" + i.itemID))).findFirst().orElse(null);
            if (item == null) return notFound();
            Map<Long, Integer> counter = r.g(2).equals("opened") ? state.opens : state.shares;
            int n = counter.merge(item.itemID, 1, Integer::sum);
            User u = auth(r.body);
            if (u != null && r.g(2).equals("opened")) { u.reads++; u.lastRead = System.currentTimeMillis(); }
            return json(obj("success", true, "itemID", item.itemID, "count", n));
        });

        // ad config, trial, share ping
        get("/v1(/.*)/android/(\\d+)/(phone|tablet)", r -> {
            JsonObject cfg = JsonParser.parseString(Files.readString(dir().resolve("nfa-config.json"))).getAsJsonObject();
            List<JsonObject> nets = new ArrayList<>();
            for (JsonElement e : cfg.getAsJsonArray("networks")) {
                JsonObject n = e.getAsJsonObject().deepCopy();
                if (n.has("devices") && !n.getAsJsonArray("devices").contains(new com.google.gson.JsonPrimitive(r.g(3)))) continue;
                if (n.has("sources") && (r.q("source") == null || !n.getAsJsonArray("sources").contains(new com.google.gson.JsonPrimitive(r.q("source"))))) continue;
                n.remove("devices"); n.remove("sources"); n.addProperty("adUnit", r.g(1));
                nets.add(n);
            }
            nets.sort(Comparator.comparingInt(n -> n.get("priority").getAsInt()));
            JsonObject o = obj("networks", nets, "geo", str(cfg, "geo"));
            if (cfg.has("capLimit")) o.add("capLimit", cfg.get("capLimit"));
            if (r.q("source") != null) o.addProperty("sourceUsed", r.q("source"));
            return json(o);
        });
        get("/api/android/check_trial/([^/]+)/([^/]+)", r -> {
            long first = state.trialSeen.computeIfAbsent(r.g(1) + "/" + r.g(2), k -> System.currentTimeMillis());
            return json(obj("isInTrial", false, "timeToExpiration", 0, "trialEndDate", first));
        });
        post("/([^/]+)/item/(\\d+)", r -> {
            if (!state.items.containsKey(r.id(2))) return notFound();
            state.shares.merge(r.id(2), 1, Integer::sum);
            return new Resp(204, "text/plain", new byte[0], Map.of());
        });
    }
}
