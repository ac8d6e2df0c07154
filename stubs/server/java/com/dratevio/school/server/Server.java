// Stand-in for the app's backend (the "/v4" gateway the app reaches through Constants.BASE_URL): a
// small working replacement on the JDK HTTP server, with its data in stubs/server/seed.json. It issues
// and checks the gateway and user tokens, answers each goms_action the app calls from that data and
// the request, serves the JS bundle files (stubs/server/bundles) with their MD5, accepts the OSS
// object uploads its upload config points at, and runs the class WebSocket (ClassSocket).
package com.dratevio.school.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {

    /** Folder of seed.json and bundles/, relative to the project root (the working directory of tests and the start command). */
    public static final Path DIR = Paths.get(System.getProperty("school.server.dir", "stubs/server"));

    public static final int OK = 0, ACCESS_TOKEN_INVALID = 90407, TOKEN_INVALID = 90401,
            BAD_REQUEST = 40001, FORBIDDEN = 40003, NOT_FOUND = 40004;

    /** Actions that need no goms_user: the account login and the bundle check, which run before a login. */
    private static final Set<String> OPEN = Set.of("lx.passport.account.login", "lx.version.app.fe.info");

    /** The seed, changed in place by the actions (pins, read notices...). */
    public final JsonObject data;
    public final Map<String, Long> accessTokens = new ConcurrentHashMap<>();       // access_token -> expiry (ms)
    public final Map<String, String> userTokens = new ConcurrentHashMap<>();       // goms_user -> user_id
    public final Map<String, Integer> pendingLogins = new ConcurrentHashMap<>();   // scan-login uuid -> type (0 admin, 1 m)
    public final Map<String, String> scanLogins = new ConcurrentHashMap<>();       // confirmed uuid -> user_id
    public final List<JsonObject> statistics = new CopyOnWriteArrayList<>();       // ad statistics {user_id, ad_id, type, device_type}
    public final Map<String, Set<String>> pushBindings = new ConcurrentHashMap<>(); // user_id -> registration ids
    public final Map<String, String> stsTokens = new ConcurrentHashMap<>();        // OSS security token -> access key id
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();          // OSS object key -> content
    public final List<JsonObject> uploadLogs = new CopyOnWriteArrayList<>();       // {user_id, keys, devicename, project}
    public final Map<String, JsonObject> doorLogs = new ConcurrentHashMap<>();     // log_id -> {key, user_id, checks, status, msg}
    public final Map<String, List<String>> socketQueue = new ConcurrentHashMap<>(); // class_id -> messages not sent yet
    public final List<String> actions = new CopyOnWriteArrayList<>();              // goms_action of every /v4 call

    private final Map<String, String> bundleMd5 = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    private HttpServer http;
    private ClassSocket socket;

    private Server(JsonObject seed) throws IOException {
        data = seed;
        for (JsonObject l : all("pending_logins")) pendingLogins.put(s(l, "uuid"), i(l, "type"));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("class_messages").entrySet())
            for (JsonElement m : e.getValue().getAsJsonArray())
                socketQueue.computeIfAbsent(e.getKey(), k -> new CopyOnWriteArrayList<>()).add(m.getAsString());
        for (JsonObject b : all("bundles")) bundleMd5.put(s(b, "path"), md5(Files.readAllBytes(DIR.resolve("bundles").resolve(s(b, "path")))));
    }

    /** Starts the server on localhost; port 0 takes a free port. */
    public static Server start(int port) throws IOException {
        Server server = new Server(JsonParser.parseString(Files.readString(DIR.resolve("seed.json"))).getAsJsonObject());
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    public String baseUrl() {
        return "http://" + host() + ":" + port() + "/";
    }

    /** URL of the class WebSocket (TLS, as the app's SocketManager speaks it); starts it on first use. */
    public synchronized String wsUrl() throws Exception {
        if (socket == null) socket = ClassSocket.open(this);
        return "wss://" + host() + ":" + socket.getPort() + "/";
    }

    /**
     * Makes this JVM's default SSL trust take the class socket's self-signed certificate (one per JVM). Call it
     * before anything in the JVM builds an SSLContext with the default trust (Conscrypt keeps the first one).
     */
    public static void trustSocket() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", ClassSocket.keyStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", ClassSocket.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Queues a message for a class; it goes out at once to the class's open sockets, else when one connects. */
    public void sendToClass(String classId, String message) {
        // added inside the map's own step, so a flush that takes the queue meanwhile can't leave it in a list nothing reads
        socketQueue.merge(classId, new CopyOnWriteArrayList<>(List.of(message)), (queued, added) -> { queued.addAll(added); return queued; });
        if (socket != null) socket.flush(classId);
    }

    public synchronized void stop() throws InterruptedException {
        http.stop(0);
        if (socket != null) socket.stop(100);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/v4/gettoken")) {
                reply(ex, gettoken(params(ex, body)));
            } else if (path.equals("/v4")) {
                reply(ex, v4(ex, body));
            } else if (method.equals("PUT") || method.equals("POST")) {
                upload(ex, path.substring(1), body);
            } else {
                file(ex, path.substring(1), method.equals("HEAD"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private JsonObject gettoken(Map<String, String> p) {
        JsonObject app = data.getAsJsonObject("app");
        if (!s(app, "appid").equals(p.get("appid")) || !s(app, "appsecret").equals(p.get("appsecret")))
            return result(FORBIDDEN, "appid 或 appsecret 错误", null);
        String token = "at" + hex(16);
        accessTokens.put(token, System.currentTimeMillis() + i(app, "access_token_ttl") * 1000L);
        JsonObject d = new JsonObject();
        d.addProperty("access_token", token);
        d.addProperty("expires_in", i(app, "access_token_ttl"));
        return result(OK, "OK", d);
    }

    private JsonObject v4(HttpExchange ex, byte[] raw) {
        Map<String, String> p = params(ex, raw);
        JsonObject body = new JsonObject();
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json") && raw.length > 0) {
            body = JsonParser.parseString(new String(raw, UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : body.entrySet())
                if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString());
        }
        String action = p.getOrDefault("goms_action", "");
        actions.add(action);
        try {
            String accessToken = p.getOrDefault("access_token", "");
            Long expiry = accessTokens.get(accessToken);
            if (expiry == null || expiry < System.currentTimeMillis()) {
                accessTokens.remove(accessToken);
                throw new Fail(ACCESS_TOKEN_INVALID, "access_token 无效或已过期");
            }
            String me = userTokens.get(p.getOrDefault("goms_user", ""));
            if (me == null && !OPEN.contains(action)) throw new Fail(TOKEN_INVALID, "登录已失效，请重新登录");
            return result(OK, "OK", act(action, me, p, body));
        } catch (Fail f) {
            return result(f.code, f.getMessage(), null);
        }
    }

    /** OSS PutObject, path style (/bucket/key) or host style (/key), signed with a security token from lx.upload.getConfig. */
    private void upload(HttpExchange ex, String key, byte[] body) throws IOException {
        String bucket = s(data.getAsJsonObject("oss"), "bucket");
        if (key.startsWith(bucket + "/")) key = key.substring(bucket.length() + 1);
        // The security token is looked up with no expiry check, so a token from
        // lx.upload.getConfig works for the whole server run, even after the
        // stsDataAccessExpiration it was handed out with; OSS instead rejects a request whose STS
        // token has expired.
        String keyId = stsTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("x-oss-security-token")));
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        // Only the access key id between "OSS " and the colon is compared; the signature after the
        // colon is never verified, and the stsDataAccessKeySecret given out is not stored at all.
        // OSS, unlike this stub, recomputes the signature from the secret and refuses a mismatch
        // with SignatureDoesNotMatch.
        if (keyId == null || !auth.startsWith("OSS " + keyId + ":")) {
            send(ex, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code>"
                    + "<Message>The security token is not valid.</Message><RequestId>" + hex(12) + "</RequestId></Error>").getBytes(UTF_8));
            return;
        }
        uploads.put(key, body);
        ex.getResponseHeaders().add("ETag", "\"" + md5(body).toUpperCase() + "\"");
        ex.getResponseHeaders().add("x-oss-request-id", hex(12));
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    /** An uploaded object, else a file of bundles/ (JS bundles, app packages). */
    private void file(HttpExchange ex, String key, boolean head) throws IOException {
        String bucket = s(data.getAsJsonObject("oss"), "bucket");
        byte[] content = uploads.get(key.startsWith(bucket + "/") ? key.substring(bucket.length() + 1) : key);
        Path root = DIR.resolve("bundles").toAbsolutePath().normalize(), f = root.resolve(key).normalize();
        if (content == null && f.startsWith(root) && Files.isRegularFile(f)) content = Files.readAllBytes(f);
        if (content == null) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } else if (head) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(content.length));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else {
            send(ex, 200, key.endsWith(".js") ? "application/javascript" : "application/octet-stream", content);
        }
    }

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("form-urlencoded"))
            form(new String(body, UTF_8), p);
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static void reply(HttpExchange ex, JsonObject response) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", response.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        ex.getResponseBody().write(content);
        ex.close();
    }

    private static JsonObject result(int code, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        if (data != null) r.add("data", data);
        return r;
    }

    // ---- actions

    private JsonElement act(String action, String me, Map<String, String> p, JsonObject body) {
        switch (action) {
            case "lx.passport.account.login": {
                JsonObject u = all("users").stream().filter(x -> s(x, "mobile").equals(p.get("mobile")) && s(x, "password").equals(p.get("password")))
                        .findFirst().orElseThrow(() -> new Fail(FORBIDDEN, "手机号或密码错误"));
                String token = "ut" + hex(16);
                userTokens.put(token, s(u, "user_id"));
                return obj("token", token, "user_id", s(u, "user_id"));
            }
            case "lx.passport.login": {
                String uuid = need(p, "uuid");
                Integer type = pendingLogins.get(uuid);
                if (type == null || type != num(p.get("type"), -1)) throw new Fail(FORBIDDEN, "二维码已失效");
                pendingLogins.remove(uuid);
                scanLogins.put(uuid, me);
                return null;
            }
            case "lx.user.get": {
                String id = p.getOrDefault("user_id", "").isEmpty() ? me : p.get("user_id");
                JsonObject u = user(id), f = find("friends", "user_id", me, "target_user_id", id);
                JsonObject d = obj("user_id", id, "nickname", s(u, "nickname"), "mobile", s(u, "mobile"), "avatar", s(u, "avatar"),
                        "markname", s(f, "mark_name"), "role", s(u, "role"));
                if (s(f, "mark_name").isEmpty()) d.remove("markname"); // none set: left out, so the app names the user by nickname
                return d;
            }
            case "lx.im.user.get": {
                // the IM service (stubs/rong, in-process) issues the token, as the real backend asks its IM provider
                return obj("user_id", me, "token", io.rong.imlib.IMServer.getInstance().getToken(me));
            }
            case "lx.school.mine": {
                JsonArray parent = new JsonArray(), teacher = new JsonArray();
                for (JsonObject m : filter("members", "user_id", me)) {
                    JsonObject school = find("schools", "school_id", s(m, "school_id")), cls = find("classes", "class_id", s(m, "class_id"));
                    ("Teacher".equals(s(m, "type")) ? teacher : parent).add(obj("school_name", s(school, "school_name"), "user_id", me,
                            "remark", s(m, "remark"), "member_id", s(m, "id"), "school_id", s(m, "school_id"), "real_name", s(m, "real_name"),
                            "relation", s(m, "relation"), "avatar", s(user(me), "avatar"), "school_imgs", s(school, "school_imgs"),
                            "school_logo", s(school, "school_logo"), "class_id", s(m, "class_id"), "class_name", s(cls, "class_name")));
                }
                JsonObject d = new JsonObject();
                d.add("asParent", parent);
                d.add("asTeacher", teacher);
                return d;
            }
            case "lx.school.member.get":
                return memberBean(me, schoolMember(me, need(p, "user_id")));
            case "lx.school.member.batch.list": {
                JsonArray list = new JsonArray();
                if (!body.has("data")) throw new Fail(BAD_REQUEST, "缺少参数 data");
                for (JsonElement id : body.getAsJsonObject("data").getAsJsonArray("items")) {
                    if (find("members", "user_id", id.getAsString()) != null) list.add(memberBean(me, schoolMember(me, id.getAsString())));
                }
                return list;
            }
            case "lx.notice.last.notice": {
                JsonObject d = new JsonObject();
                String[] names = {"systemNotice", "schoolNotice", "classNotice"};
                for (int type = 1; type <= 3; type++) d.add(names[type - 1], lastNotice(me, type, "1".equals(p.get("is_html_filter"))));
                return d;
            }
            case "lx.toolkit.im.list": {
                String school = need(p, "school_id");
                if (find("members", "user_id", me, "school_id", school) == null) throw new Fail(FORBIDDEN, "不是该校成员");
                return page(filter("toolkits", "school_id", school), p);
            }
            case "lx.school.im.subTitle": {
                JsonObject m = schoolMember(me, need(p, "target_user_id"));
                String role = s(m, "title").isEmpty() ? s(m, "real_name") + s(m, "relation") : s(m, "title");
                return obj("title", (s(find("schools", "school_id", s(m, "school_id")), "school_name") + " " + role).trim());
            }
            case "lx.class.im.subTitle": {
                JsonObject g = myGroup(me, need(p, "group_id"));
                return obj("subtitle", (s(find("schools", "school_id", s(g, "school_id")), "school_name") + " "
                        + s(find("classes", "class_id", s(g, "class_id")), "class_name")).trim());
            }
            case "lx.im.group.list":
                return page(all("groups").stream().filter(g -> member(g, me) != null).map(this::groupBean).collect(Collectors.toList()), p);
            case "lx.im.group.get":
                return groupBean(myGroup(me, need(p, "group_id")));
            case "lx.im.member.list":
            case "lx.im.member.info.list": {
                List<JsonObject> members = new ArrayList<>();
                myGroup(me, need(p, "group_id")).getAsJsonArray("members").forEach(m -> members.add(m.getAsJsonObject()));
                JsonObject page = page(members, p);
                if (action.equals("lx.im.member.list")) return page;
                // the info list: the members' page, with each one's user nickname/avatar and group identity, each part in its own {code, msg, data}
                JsonObject info = new JsonObject(), identity = new JsonObject(), d = new JsonObject();
                info.add("items", new JsonArray());
                identity.add("items", new JsonArray());
                for (JsonElement e : page.getAsJsonArray("items")) {
                    JsonObject m = e.getAsJsonObject(), u = user(s(m, "user_id"));
                    info.getAsJsonArray("items").add(obj("user_id", s(u, "user_id"), "avatar", s(u, "avatar"), "nickname", s(u, "nickname")));
                    identity.getAsJsonArray("items").add(obj("user_id", s(m, "user_id"), "desc", s(m, "identity")));
                }
                d.add("group_members", result(OK, "OK", page));
                d.add("group_members_info", result(OK, "OK", info));
                d.add("group_identity_info", result(OK, "OK", identity));
                return d;
            }
            case "lx.im.member.top":
                member(myGroup(me, need(p, "group_id")), me).addProperty("is_top", num(need(p, "status"), 0));
                return null;
            case "lx.im.friend.get":
                return friend(me, need(p, "target_user_id")).deepCopy();
            case "lx.im.friend.top":
                friend(me, need(p, "target_user_id")).addProperty("is_top", num(need(p, "status"), 0));
                return null;
            case "lx.im.friend.apply.init":
                return obj("unread", all("friend_applies").stream().filter(a -> s(a, "to").equals(me) && i(a, "status") == 0).count());
            case "lx.im.all.search":
                return search(me, need(p, "keyword"));
            case "lx.im.group.create.ban": {
                List<String> ids = Arrays.asList(need(p, "school_id").split(","));
                boolean allowed = filter("members", "user_id", me).stream().map(m -> find("schools", "school_id", s(m, "school_id")))
                        .anyMatch(school -> school != null && ids.contains(s(school, "school_id")) && i(school, "create_group") == 1);
                return obj("status", allowed ? 1 : 0);
            }
            case "lx.door.open": {
                String key = need(p, "key"), id = String.valueOf(ids.incrementAndGet());
                JsonObject log = obj("key", key, "user_id", me, "checks", 0, "status", 0, "msg", "");
                if (find("doors", "key", key) == null) log = obj("key", key, "user_id", me, "checks", 0, "status", 2, "msg", "无效的门禁");
                doorLogs.put(id, log);
                return obj("log_id", id);
            }
            case "lx.door.state": {
                JsonObject log = doorLogs.get(need(p, "log_id"));
                if (log == null || !s(log, "user_id").equals(me)) throw new Fail(NOT_FOUND, "开门记录不存在");
                log.addProperty("checks", i(log, "checks") + 1);
                JsonObject door = find("doors", "key", s(log, "key"));
                // The door answers after the first check: pending first, then done; an offline door stays pending.
                if (i(log, "status") == 0 && door.get("online").getAsBoolean() && i(log, "checks") > 1) {
                    log.addProperty("status", 1);
                    log.addProperty("msg", "开门成功");
                }
                return obj("status", i(log, "status"), "msg", s(log, "msg"));
            }
            case "lx.advertising.ad":
                return ads(p).stream().findFirst().map(this::adBean).orElse(null);
            case "lx.advertising.ad.list":
                return page(ads(p).stream().map(this::adBean).collect(Collectors.toList()), p);
            case "lx.advertising.ad.statistics": {
                String ad = need(p, "ad_id");
                if (find("ads", "id", ad) == null) throw new Fail(NOT_FOUND, "广告不存在");
                statistics.add(obj("user_id", me, "ad_id", ad, "type", num(need(p, "type"), 0), "device_type", num(p.get("device_type"), 0)));
                return null;
            }
            case "lx.push.bind":
                if (!me.equals(need(p, "userId"))) throw new Fail(FORBIDDEN, "用户不匹配");
                pushBindings.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(need(p, "regId"));
                return null;
            case "lx.push.unbind":
                if (!me.equals(need(p, "user_id"))) throw new Fail(FORBIDDEN, "用户不匹配");
                pushBindings.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).remove(need(p, "regId"));
                return null;
            case "lx.version.app.info": {
                long type = num(p.get("type"), 2);
                JsonObject v = all("versions").stream().filter(x -> i(x, "type") == type)
                        .max(Comparator.comparing(x -> versionKey(s(x, "version")))).orElse(null);
                if (v == null) return null;
                return obj("version", s(v, "version"), "url", baseUrl() + s(v, "file"), "title", s(v, "title"), "desc", s(v, "desc"),
                        "md5", md5(read(s(v, "file"))), "is_check", i(v, "is_check"));
            }
            case "lx.version.app.fe.info": {
                // every bundle with its MD5: the app updates when the newest time is past its own, and its retry
                // of a failed update (sent that update's time) picks the failed files from this list
                long since = num(p.get("time"), 0), newest = since;
                JsonArray pages = new JsonArray();
                for (JsonObject b : all("bundles")) {
                    long time = b.get("time").getAsLong();
                    newest = Math.max(newest, time);
                    pages.add(obj("page", baseUrl() + s(b, "path"), "md5", bundleMd5.get(s(b, "path"))));
                }
                JsonObject d = obj("time", String.valueOf(newest));
                d.add("page", pages);
                return d;
            }
            case "lx.upload.getConfig": {
                JsonObject oss = data.getAsJsonObject("oss");
                JsonElement dir = oss.getAsJsonObject("dirs").get(need(p, "dir"));
                if (dir == null) throw new Fail(BAD_REQUEST, "上传目录不存在");
                String keyId = "STS." + hex(8), token = hex(24);
                stsTokens.put(token, keyId);
                return obj("endpoint", "http://" + host() + ":" + port(), "regionId", s(oss, "region"),
                        "stsDataAccessKeySecret", hex(16), "stsDataAccessAccessKeyId", keyId,
                        "stsDataAccessExpiration", Instant.now().plusSeconds(i(oss, "sts_ttl")).truncatedTo(ChronoUnit.SECONDS).toString(),
                        "stsDataAccessSecurityToken", token,
                        "ossDataDir", dir.getAsString() + "/" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), "ossDataBucket", s(oss, "bucket"));
            }
            case "lx.message.upload.add": {
                JsonArray keys = JsonParser.parseString(need(p, "dir")).getAsJsonArray();
                for (JsonElement k : keys)
                    if (!uploads.containsKey(k.getAsString())) throw new Fail(NOT_FOUND, "文件未上传: " + k.getAsString());
                JsonObject log = obj("user_id", me, "devicename", p.getOrDefault("devicename", ""), "project", p.getOrDefault("project", ""));
                log.add("keys", keys);
                uploadLogs.add(log);
                return null;
            }
            default:
                throw new Fail(NOT_FOUND, "未知的操作: " + action);
        }
    }

    private JsonObject search(String me, String keyword) {
        JsonArray friends = new JsonArray(), groups = new JsonArray();
        for (JsonObject f : filter("friends", "user_id", me)) {
            JsonObject u = user(s(f, "target_user_id"));
            String other = s(u, "user_id");
            String text = all("messages").stream().filter(m -> s(m, "group_id").isEmpty() && s(m, "text").contains(keyword)
                            && (s(m, "from").equals(me) && s(m, "to").equals(other) || s(m, "from").equals(other) && s(m, "to").equals(me)))
                    .map(m -> s(m, "text")).findFirst().orElse("");
            if (!text.isEmpty() || s(u, "nickname").contains(keyword) || s(f, "mark_name").contains(keyword) || s(u, "mobile").contains(keyword))
                friends.add(obj("avatar", s(u, "avatar"), "nickname", s(u, "nickname"), "desc", text, "title", s(f, "mark_name"), "user_id", s(u, "user_id")));
        }
        for (JsonObject g : all("groups")) {
            if (member(g, me) == null) continue;
            if (s(g, "title").contains(keyword) || filter("messages", "group_id", s(g, "group_id")).stream().anyMatch(m -> s(m, "text").contains(keyword)))
                groups.add(obj("icon", s(g, "icon"), "title", s(g, "title"), "group_id", s(g, "group_id")));
        }
        JsonObject d = new JsonObject(), f = new JsonObject(), g = new JsonObject();
        f.add("list", friends);
        g.add("list", groups);
        d.add("friends", f);
        d.add("groups", g);
        return d;
    }

    private JsonObject lastNotice(String me, int type, boolean plain) {
        List<JsonObject> members = filter("members", "user_id", me);
        List<JsonObject> visible = all("notices").stream().filter(n -> i(n, "type") == type && (type == 1
                || members.stream().anyMatch(m -> type == 2 ? s(m, "school_id").equals(s(n, "school_id")) : s(m, "class_id").equals(s(n, "class_id")))))
                .sorted(Comparator.comparingLong((JsonObject n) -> n.get("created_at").getAsLong()).reversed()).collect(Collectors.toList());
        if (visible.isEmpty()) return obj("type", type, "date", "1970-01-01", "unread_num", 0);
        JsonObject n = visible.get(0);
        String content = plain ? s(n, "content").replaceAll("<[^>]*>", "") : s(n, "content");
        long unread = visible.stream().filter(x -> !x.getAsJsonArray("readers").contains(new JsonPrimitive(me))).count();
        return obj("type", type, "id", s(n, "id"), "user_id", s(n, "user_id"), "title", s(n, "title"), "date", s(n, "date"), "content", content,
                "schoolLogo", s(find("schools", "school_id", s(n, "school_id")), "school_logo"), "unread_num", unread, "created_at", n.get("created_at").getAsLong());
    }

    private List<JsonObject> ads(Map<String, String> p) {
        String today = LocalDate.now().toString(), type = p.getOrDefault("type", "");
        return filter("ads", "position_id", need(p, "position_id")).stream()
                .filter(a -> i(a, "status") == 1 && (type.isEmpty() || s(a, "type").equals(type))
                        && s(a, "start_date").compareTo(today) <= 0 && s(a, "end_date").compareTo(today) >= 0)
                .sorted(Comparator.comparingInt(a -> i(a, "order"))).collect(Collectors.toList());
    }

    private JsonObject adBean(JsonObject ad) {
        JsonObject b = ad.deepCopy();
        JsonArray images = new JsonArray();
        ad.getAsJsonArray("image").forEach(x -> images.add(url(x.getAsString())));
        b.add("image", images);
        b.addProperty("link", url(s(ad, "link")));
        return b;
    }

    private String url(String path) {
        return path.isEmpty() || path.contains("://") ? path : baseUrl() + path;
    }

    private JsonObject groupBean(JsonObject g) {
        JsonObject b = g.deepCopy();
        b.addProperty("member_count", b.remove("members").getAsJsonArray().size());
        return b;
    }

    private JsonObject myGroup(String me, String groupId) {
        JsonObject g = find("groups", "group_id", groupId);
        if (g == null) throw new Fail(NOT_FOUND, "群不存在");
        if (member(g, me) == null) throw new Fail(FORBIDDEN, "你不在该群中");
        return g;
    }

    private static JsonObject member(JsonObject group, String userId) {
        for (JsonElement m : group.getAsJsonArray("members"))
            if (s(m.getAsJsonObject(), "user_id").equals(userId)) return m.getAsJsonObject();
        return null;
    }

    private JsonObject friend(String me, String target) {
        JsonObject f = find("friends", "user_id", me, "target_user_id", target);
        if (f == null) throw new Fail(NOT_FOUND, "对方不是你的好友");
        return f;
    }

    /** The user's membership in a school the caller belongs to, else their first one. */
    private JsonObject schoolMember(String me, String userId) {
        List<JsonObject> list = filter("members", "user_id", userId);
        if (list.isEmpty()) throw new Fail(NOT_FOUND, "成员不存在");
        return list.stream().filter(m -> find("members", "user_id", me, "school_id", s(m, "school_id")) != null).findFirst().orElse(list.get(0));
    }

    private JsonObject memberBean(String me, JsonObject m) {
        JsonObject u = user(s(m, "user_id")), b = m.deepCopy();
        b.addProperty("username", s(u, "nickname"));
        b.addProperty("mobile", s(u, "mobile"));
        b.addProperty("email", s(u, "email"));
        b.addProperty("sex", s(u, "sex"));
        b.addProperty("state", 1);
        b.addProperty("mark_name", s(find("friends", "user_id", me, "target_user_id", s(m, "user_id")), "mark_name"));
        return b;
    }

    private JsonObject user(String id) {
        JsonObject u = find("users", "user_id", id);
        if (u == null) throw new Fail(NOT_FOUND, "用户不存在");
        return u;
    }

    private static JsonObject page(List<JsonObject> items, Map<String, String> p) {
        int page = (int) Math.max(1, num(p.get("page"), 1)), size = (int) Math.max(1, num(p.get("pageSize"), 15));
        JsonArray list = new JsonArray();
        items.stream().skip((long) (page - 1) * size).limit(size).forEach(list::add);
        JsonObject d = obj("total", items.size(), "page", page, "pageSize", size, "pageCount", (items.size() + size - 1) / size);
        d.add("items", list);
        return d;
    }

    // ---- data helpers

    List<JsonObject> all(String name) {
        List<JsonObject> list = new ArrayList<>();
        data.getAsJsonArray(name).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private List<JsonObject> filter(String name, String key, String value) {
        return all(name).stream().filter(o -> s(o, key).equals(value)).collect(Collectors.toList());
    }

    /** First element of the named seed list whose fields equal the given key/value pairs, or null. */
    JsonObject find(String name, String... pairs) {
        outer:
        for (JsonObject o : all(name)) {
            for (int k = 0; k < pairs.length; k += 2) if (!s(o, pairs[k]).equals(pairs[k + 1])) continue outer;
            return o;
        }
        return null;
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < pairs.length; k += 2) {
            Object v = pairs[k + 1];
            if (v instanceof Number) o.addProperty((String) pairs[k], (Number) v);
            else o.addProperty((String) pairs[k], (String) v);
        }
        return o;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new Fail(BAD_REQUEST, "缺少参数 " + name);
        return v;
    }

    private static long num(String v, long fallback) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** "v1.2.10" -> comparable key with each part zero-padded. */
    private static String versionKey(String version) {
        StringBuilder key = new StringBuilder();
        for (String part : version.replaceAll("[^0-9.]", "").split("\\.")) key.append(String.format("%08d", num(part, 0)));
        return key.toString();
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(DIR.resolve("bundles").resolve(path));
        } catch (IOException e) {
            throw new Fail(NOT_FOUND, "文件不存在: " + path);
        }
    }

    static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    /** An answer with a code other than 0: {code, msg} without data. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
