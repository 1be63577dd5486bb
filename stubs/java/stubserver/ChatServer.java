// A replacement for the chat server and its token server, which can't be had here: a small working
// server over in-memory data that serves the contract the app expects (both base URLs, under /1.3/).
// It starts empty and listens on 127.0.0.1: `main` takes the port, tests start it in-process.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServer {
    /** A contact counts as online while its last request is this recent. */
    private static final long ONLINE_MILLIS = 30_000;
    /** Polls take their next mark after the answer, so "from" is read with this overlap. */
    private static final long OVERLAP_MILLIS = 10_000;

    private static final class User {
        long id;
        String username, password, email, first_name, last_name, company = "", email_work, phone, phone_work,
                address, city, state, country, image, fcmToken;
        Date edited;
        boolean deactivated;
        long lastSeen;
        final Set<Long> contacts = new LinkedHashSet<>();
        final Set<Long> favorites = new LinkedHashSet<>();
        final Set<Long> blocked = new LinkedHashSet<>();
    }

    private static final class Chat {
        long id, author;
        String subject;
        boolean cast;
        Date edited;
        final Set<Long> members = new LinkedHashSet<>();
        final Map<Long, Integer> unread = new HashMap<>();
    }

    private static final class Comment {
        long id, chatId, userId, packParent;
        Long fileId;
        String text, attachment, thumb;
        Date created, edited;
        final Set<Long> readBy = new LinkedHashSet<>();
        final List<Long> pack = new ArrayList<>();
    }

    private static final class Group {
        long id, owner;
        String name;
        final List<Long> users = new ArrayList<>();
    }

    private static final class Request {
        long id, from, to;
    }

    private static final class Event {
        Date time;
        long recipient;
        String object, action, id;
    }

    private static final class Status extends RuntimeException {
        final int code;

        Status(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private interface Handler {
        Object handle(Call call);
    }

    /** One request: its user, path parameters, query and form (or multipart) fields. */
    private final class Call {
        User user;
        Matcher path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        long id(int group) {
            return Long.parseLong(path.group(group));
        }

        String field(String name) {
            return form.get(name);
        }

        String required(String name) {
            String value = form.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new Status(400, name + " is required");
            }
            return value;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Request> requests = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<String> invites = new ArrayList<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Chat server listening at " + server.baseUrl());
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ChatServer start(int port) throws IOException {
        return new ChatServer(port);
    }

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        routes();
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL of both the API and the token server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/1.3/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---- wire helpers

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        return format;
    }

    private static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return dateFormat().parse(value);
        } catch (ParseException e) {
            throw new Status(400, "bad date: " + value);
        }
    }

    private static void put(JsonObject object, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Date) {
            object.addProperty(key, dateFormat().format((Date) value));
        } else if (value instanceof Number) {
            object.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            object.addProperty(key, (Boolean) value);
        } else if (value instanceof JsonElement) {
            object.add(key, (JsonElement) value);
        } else {
            object.addProperty(key, value.toString());
        }
    }

    private static List<Long> ids(String value) {
        List<Long> ids = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    try {
                        ids.add(Long.parseLong(part.trim()));
                    } catch (NumberFormatException e) {
                        throw new Status(400, "bad id: " + part);
                    }
                }
            }
        }
        return ids;
    }

    private static Map<String, String> decodeForm(String body) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (body == null || body.isEmpty()) {
            return map;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Splits a multipart/form-data body into fields and files. */
    private static void decodeMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    call.files.put(name.group(1), content);
                    call.fileNames.put(name.group(1), file.group(1));
                } else {
                    call.form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code;
        String body;
        String contentType = "application/json; charset=UTF-8";
        byte[] raw = null;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/files/") && exchange.getRequestMethod().equals("GET")) {
                synchronized (this) {
                    raw = files.get(path.substring("/files/".length()));
                }
                if (raw == null) {
                    throw new Status(404, "not found");
                }
                String name = path.toLowerCase(Locale.US);
                contentType = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg")
                        ? "image/jpeg" : "application/octet-stream";
                code = 200;
                body = null;
            } else {
                Object result = dispatch(exchange, path);
                code = 200;
                body = result == null ? "{}" : gson.toJson(result);
            }
        } catch (Status status) {
            code = status.code;
            JsonObject error = new JsonObject();
            error.addProperty("detail", status.getMessage());
            body = error.toString();
        } catch (RuntimeException e) {
            code = 500;
            body = "{\"detail\":\"server error\"}";
        }
        byte[] bytes = raw != null ? raw : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith("/1.3/")) {
            throw new Status(404, "not found");
        }
        String relative = path.substring("/1.3/".length());
        String method = exchange.getRequestMethod();
        Call call = new Call();
        String query = exchange.getRequestURI().getRawQuery();
        call.query.putAll(decodeForm(query));
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type);
            if (boundary.find()) {
                decodeMultipart(body, boundary.group(1).trim(), call);
            }
        } else {
            call.form.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(relative);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            call.path = matcher;
            synchronized (this) {
                if (route.auth) {
                    call.user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                    call.user.lastSeen = System.currentTimeMillis();
                }
                return route.handler.handle(call);
            }
        }
        throw new Status(pathKnown ? 405 : 404, pathKnown ? "method not allowed" : "not found");
    }

    private User authenticate(String header) {
        if (header != null && header.startsWith("Bearer ")) {
            Long id = accessTokens.get(header.substring("Bearer ".length()).trim());
            if (id != null && !users.get(id).deactivated) {
                return users.get(id);
            }
        }
        throw new Status(401, "authentication required");
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    // ---- views of the data, as a given user sees them

    private static String name(User u) {
        if (u.company != null && !u.company.isEmpty()) {
            return u.company;
        }
        String name = ((u.first_name == null ? "" : u.first_name) + " " + (u.last_name == null ? "" : u.last_name)).trim();
        return name.isEmpty() ? u.username : name;
    }

    private JsonObject contactJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        put(o, "id_user", u.id);
        put(o, "username", u.username);
        put(o, "first_name", u.first_name);
        put(o, "last_name", u.last_name);
        put(o, "company", u.company);
        put(o, "email", u.email);
        put(o, "email_work", u.email_work);
        put(o, "phone", u.phone);
        put(o, "phone_work", u.phone_work);
        put(o, "address", u.address);
        put(o, "city", u.city);
        put(o, "state", u.state);
        put(o, "country", u.country);
        put(o, "image", u.image);
        put(o, "favorite", viewer.favorites.contains(u.id));
        put(o, "deleted", u.deactivated);
        put(o, "edited", u.edited);
        return o;
    }

    private boolean visible(Comment c, long viewer) {
        Chat chat = chats.get(c.chatId);
        if (chat == null || !chat.members.contains(viewer)) {
            return false;
        }
        if (!chat.cast) {
            return true;
        }
        if (viewer == chat.author) {
            return c.packParent == 0;
        }
        if (c.userId == viewer || (c.userId == chat.author && c.packParent == 0)) {
            return true;
        }
        Comment parent = comments.get(c.packParent);
        return parent != null && parent.userId == viewer;
    }

    private JsonObject commentJson(Comment c, long viewer) {
        JsonObject o = new JsonObject();
        User author = users.get(c.userId);
        put(o, "id_comment", c.id);
        put(o, "id_chat", c.chatId);
        put(o, "id_user", c.userId);
        put(o, "author", author == null ? null : name(author));
        put(o, "image", author == null ? null : author.image);
        put(o, "text", c.text);
        put(o, "attachment", c.attachment);
        put(o, "attachment_thumb", c.thumb);
        put(o, "id_file", c.fileId);
        put(o, "created", c.created);
        put(o, "edited", c.edited);
        boolean read = false;
        for (long reader : c.readBy) {
            read |= reader != c.userId;
        }
        put(o, "read", read);
        JsonArray pack = new JsonArray();
        Chat chat = chats.get(c.chatId);
        if (chat != null && chat.cast && viewer == chat.author) {
            for (long id : c.pack) {
                JsonObject reply = commentJson(comments.get(id), viewer);
                reply.remove("pack");
                pack.add(reply);
            }
        }
        o.add("pack", pack);
        return o;
    }

    private List<Comment> visibleComments(Chat chat, long viewer) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.chatId == chat.id && visible(c, viewer)) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparing((Comment c) -> c.created).thenComparingLong(c -> c.id));
        return list;
    }

    private List<Long> others(Chat chat, long viewer) {
        List<Long> ids = new ArrayList<>();
        if (chat.cast && viewer != chat.author) {
            ids.add(chat.author);
            return ids;
        }
        for (long id : chat.members) {
            if (id != viewer) {
                ids.add(id);
            }
        }
        return ids;
    }

    private JsonObject chatJson(Chat chat, long viewer) {
        JsonObject o = new JsonObject();
        put(o, "id_chat", chat.id);
        put(o, "subject", chat.subject);
        put(o, "author", chat.author);
        JsonArray ids = new JsonArray();
        List<String> names = new ArrayList<>();
        for (long id : others(chat, viewer)) {
            ids.add(id);
            names.add(name(users.get(id)));
        }
        o.add("users", ids);
        put(o, "users_names", String.join(", ", names));
        put(o, "cast", chat.cast);
        put(o, "left", false);
        put(o, "badges", chat.unread.getOrDefault(viewer, 0));
        put(o, "edited", chat.edited);
        List<Comment> visible = visibleComments(chat, viewer);
        if (!visible.isEmpty()) {
            o.add("last_comment", commentJson(visible.get(visible.size() - 1), viewer));
        }
        return o;
    }

    private JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        put(o, "id_group", g.id);
        put(o, "name", g.name);
        JsonArray ids = new JsonArray();
        List<String> names = new ArrayList<>();
        for (long id : g.users) {
            ids.add(id);
            if (users.containsKey(id)) {
                names.add(name(users.get(id)));
            }
        }
        o.add("users", ids);
        put(o, "users_names", String.join(", ", names));
        return o;
    }

    private JsonObject requestJson(Request r, User viewer) {
        JsonObject o = new JsonObject();
        put(o, "id_relationship", r.id);
        o.add("from_user", contactJson(users.get(r.from), viewer));
        return o;
    }

    private JsonObject token(User u) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, u.id);
        refreshTokens.put(refresh, u.id);
        JsonObject o = new JsonObject();
        put(o, "access_token", access);
        put(o, "token_type", "Bearer");
        put(o, "refresh_token", refresh);
        put(o, "expires_in", "86400");
        return o;
    }

    private void event(long recipient, String object, String action, long id) {
        Event e = new Event();
        e.time = now();
        e.recipient = recipient;
        e.object = object;
        e.action = action;
        e.id = String.valueOf(id);
        events.add(e);
    }

    private User user(long id) {
        User u = users.get(id);
        if (u == null || u.deactivated) {
            throw new Status(404, "no such user");
        }
        return u;
    }

    private Chat memberChat(Call call) {
        Chat chat = chats.get(call.id(1));
        if (chat == null || !chat.members.contains(call.user.id)) {
            throw new Status(404, "no such chat");
        }
        return chat;
    }

    private Comment ownComment(Call call) {
        Chat chat = memberChat(call);
        Comment c = comments.get(call.id(2));
        if (c == null || c.chatId != chat.id || !visible(c, call.user.id)) {
            throw new Status(404, "no such comment");
        }
        if (c.userId != call.user.id) {
            throw new Status(403, "not your comment");
        }
        return c;
    }

    private String storeFile(Call call, String part) {
        byte[] data = call.files.get(part);
        if (data == null) {
            throw new Status(400, part + " is required");
        }
        String original = call.fileNames.get(part).replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (nextId++) + "-" + original;
        files.put(name, data);
        return "http://127.0.0.1:" + port() + "/files/" + name;
    }

    private boolean related(User a, User b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    private void befriend(User a, User b) {
        a.contacts.add(b.id);
        b.contacts.add(a.id);
    }

    private static boolean isImage(String url) {
        String lower = url.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    // ---- the contract

    private void routes() {
        // token server
        routes.add(new Route("POST", "oauth/token/", false, call -> {
            String grant = call.required("grant_type");
            if (grant.equals("password")) {
                String username = call.required("username");
                for (User u : users.values()) {
                    if (u.username.equalsIgnoreCase(username) && !u.deactivated && u.password.equals(call.field("password"))) {
                        return token(u);
                    }
                }
                throw new Status(401, "invalid_grant");
            } else if (grant.equals("refresh_token")) {
                Long id = refreshTokens.remove(call.required("refresh_token"));
                if (id == null || users.get(id).deactivated) {
                    throw new Status(401, "invalid_grant");
                }
                return token(users.get(id));
            }
            throw new Status(400, "unsupported_grant_type");
        }));
        routes.add(new Route("POST", "recovery/", false, call -> {
            String username = call.required("username");
            for (User u : users.values()) {
                if (u.username.equalsIgnoreCase(username) && !u.deactivated) {
                    return new JsonObject();
                }
            }
            throw new Status(404, "no such user");
        }));
        routes.add(new Route("POST", "register/", false, call -> {
            String username = call.required("username").trim();
            String password = call.required("password");
            String email = call.required("email").trim();
            for (User u : users.values()) {
                if (u.username.equalsIgnoreCase(username)) {
                    throw new Status(409, "username taken");
                }
            }
            User u = new User();
            u.id = nextId++;
            u.username = username;
            u.password = password;
            u.email = email;
            u.first_name = call.field("first_name");
            u.last_name = call.field("last_name");
            u.edited = now();
            users.put(u.id, u);
            return token(u);
        }));

        // chats
        route("GET", "chat/", call -> {
            Date from = parseDate(call.query.get("from"));
            JsonArray list = new JsonArray();
            for (Chat chat : chats.values()) {
                if (chat.members.contains(call.user.id)
                        && (from == null || !chat.edited.before(new Date(from.getTime() - OVERLAP_MILLIS)))) {
                    list.add(chatJson(chat, call.user.id));
                }
            }
            return list;
        });
        route("POST", "chat/", call -> {
            Chat chat = new Chat();
            chat.id = nextId++;
            chat.author = call.user.id;
            chat.subject = call.required("subject");
            chat.cast = Boolean.parseBoolean(call.field("cast"));
            chat.edited = now();
            chat.members.add(call.user.id);
            for (long id : ids(call.field("shared_with"))) {
                if (!related(call.user, user(id))) {
                    chat.members.add(id);
                }
            }
            chats.put(chat.id, chat);
            for (long id : chat.members) {
                if (id != call.user.id) {
                    event(id, "chat", "create", chat.id);
                }
            }
            return chatJson(chat, call.user.id);
        });
        route("GET", "chat/(\\d+)/", call -> chatJson(memberChat(call), call.user.id));
        route("PUT", "chat/(\\d+)/", call -> {
            Chat chat = memberChat(call);
            Set<Long> before = new LinkedHashSet<>(chat.members);
            if (call.field("subject") != null) {
                chat.subject = call.required("subject");
            }
            if (call.field("shared_with") != null) {
                chat.members.clear();
                chat.members.add(call.user.id);
                chat.members.add(chat.author);
                for (long id : ids(call.field("shared_with"))) {
                    chat.members.add(user(id).id);
                }
            }
            chat.edited = now();
            for (long id : before) {
                if (id != call.user.id) {
                    event(id, "chat", chat.members.contains(id) ? "update" : "delete", chat.id);
                }
            }
            for (long id : chat.members) {
                if (!before.contains(id)) {
                    event(id, "chat", "create", chat.id);
                }
            }
            return chatJson(chat, call.user.id);
        });
        route("PUT", "chat/(\\d+)/leave/", call -> {
            Chat chat = chats.get(call.id(1));
            if (chat == null || !chat.members.remove(call.user.id)) {
                throw new Status(403, "not a member");
            }
            chat.edited = now();
            for (long id : chat.members) {
                event(id, "chat", "update", chat.id);
            }
            return null;
        });
        route("PUT", "chat/(\\d+)/read/", call -> {
            Chat chat = memberChat(call);
            chat.unread.put(call.user.id, 0);
            for (Comment c : visibleComments(chat, call.user.id)) {
                c.readBy.add(call.user.id);
            }
            return null;
        });

        // comments
        route("GET", "chat/(\\d+)/comments/", call -> {
            Chat chat = memberChat(call);
            List<Comment> list = visibleComments(chat, call.user.id);
            Date from = parseDate(call.query.get("from"));
            int limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : Integer.MAX_VALUE;
            List<Comment> picked = new ArrayList<>();
            if (from != null && "old".equals(call.query.get("from_order"))) {
                for (Comment c : list) {
                    if (c.created.before(from)) {
                        picked.add(c);
                    }
                }
            } else if (from != null) {
                Date mark = new Date(from.getTime() - OVERLAP_MILLIS);
                for (Comment c : list) {
                    if (!c.created.before(mark) || !c.edited.before(mark)) {
                        picked.add(c);
                    }
                }
            } else {
                picked = list;
            }
            JsonArray array = new JsonArray();
            for (Comment c : picked.subList(Math.max(0, picked.size() - limit), picked.size())) {
                array.add(commentJson(c, call.user.id));
            }
            return array;
        });
        route("POST", "chat/(\\d+)/comments/", call -> {
            Chat chat = memberChat(call);
            Comment c = new Comment();
            c.id = nextId++;
            c.chatId = chat.id;
            c.userId = call.user.id;
            c.text = call.field("comment");
            c.created = now();
            c.edited = c.created;
            c.readBy.add(call.user.id);
            String pack = call.field("id_pack");
            long idPack = pack == null || pack.trim().isEmpty() ? 0 : Long.parseLong(pack.trim());
            if (call.files.containsKey("file")) {
                c.attachment = storeFile(call, "file");
                c.fileId = nextId++;
                c.thumb = isImage(c.attachment) ? c.attachment : null;
            } else if (c.text == null || c.text.trim().isEmpty()) {
                throw new Status(400, "comment is required");
            }
            Comment parent = null;
            if (idPack != 0) {
                parent = comments.get(idPack);
                if (!chat.cast || chat.author != call.user.id || parent == null || parent.chatId != chat.id) {
                    throw new Status(400, "bad id_pack");
                }
                c.packParent = parent.id;
                parent.pack.add(c.id);
            }
            comments.put(c.id, c);
            chat.edited = c.created;
            for (long id : chat.members) {
                if (id != call.user.id && visible(c, id)) {
                    chat.unread.put(id, chat.unread.getOrDefault(id, 0) + 1);
                    event(id, "comment", "create", c.id);
                }
            }
            return commentJson(parent != null ? parent : c, call.user.id);
        });
        route("PUT", "chat/(\\d+)/comments/(\\d+)/", call -> {
            Comment c = ownComment(call);
            c.text = call.required("comment");
            c.edited = now();
            for (long id : chats.get(c.chatId).members) {
                if (id != call.user.id && visible(c, id)) {
                    event(id, "comment", "update", c.id);
                }
            }
            return commentJson(c, call.user.id);
        });
        route("DELETE", "chat/(\\d+)/comments/(\\d+)/", call -> {
            Comment c = ownComment(call);
            for (long id : chats.get(c.chatId).members) {
                if (id != call.user.id && visible(c, id)) {
                    event(id, "comment", "delete", c.id);
                }
            }
            comments.remove(c.id);
            Comment parent = comments.get(c.packParent);
            if (parent != null) {
                parent.pack.remove(c.id);
            }
            return null;
        });
        route("GET", "comment/(\\d+)/", call -> {
            Comment c = comments.get(call.id(1));
            if (c == null || !visible(c, call.user.id)) {
                throw new Status(404, "no such comment");
            }
            return commentJson(c, call.user.id);
        });

        // groups
        route("GET", "group/", call -> {
            JsonArray list = new JsonArray();
            for (Group g : groups.values()) {
                if (g.owner == call.user.id) {
                    list.add(groupJson(g));
                }
            }
            return list;
        });
        Handler saveGroup = call -> {
            Group g;
            if (call.path.groupCount() > 0) {
                g = groups.get(call.id(1));
                if (g == null || g.owner != call.user.id) {
                    throw new Status(404, "no such group");
                }
            } else {
                g = new Group();
                g.id = nextId++;
                g.owner = call.user.id;
            }
            String name = call.required("name");
            List<Long> members = ids(call.field("users"));
            for (long id : members) {
                user(id);
            }
            g.name = name;
            g.users.clear();
            g.users.addAll(members);
            groups.put(g.id, g);
            return groupJson(g);
        };
        route("POST", "group/", saveGroup);
        route("PUT", "group/(\\d+)/", saveGroup);
        route("DELETE", "group/(\\d+)/", call -> {
            Group g = groups.get(call.id(1));
            if (g == null || g.owner != call.user.id) {
                throw new Status(404, "no such group");
            }
            groups.remove(g.id);
            return null;
        });

        // contacts
        route("GET", "contact/", call -> {
            JsonArray list = new JsonArray();
            for (long id : call.user.contacts) {
                if (!users.get(id).deactivated) {
                    list.add(contactJson(users.get(id), call.user));
                }
            }
            return list;
        });
        route("POST", "contact/", call -> {
            User target = user(Long.parseLong(call.required("id_user").trim()));
            if (target.id == call.user.id || call.user.contacts.contains(target.id) || related(call.user, target)) {
                throw new Status(403, "not allowed");
            }
            for (Request r : requests.values()) {
                if ((r.from == call.user.id && r.to == target.id) || (r.from == target.id && r.to == call.user.id)) {
                    throw new Status(403, "already requested");
                }
            }
            Request r = new Request();
            r.id = nextId++;
            r.from = call.user.id;
            r.to = target.id;
            requests.put(r.id, r);
            event(target.id, "relationship-request", "create", r.id);
            return new JsonObject();
        });
        route("GET", "contact/search/", call -> {
            String q = call.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            JsonArray list = new JsonArray();
            for (User u : users.values()) {
                if (u.id == call.user.id || u.deactivated || related(call.user, u) || q.isEmpty()) {
                    continue;
                }
                boolean match = false;
                for (String s : new String[]{u.username, u.first_name, u.last_name, u.email, u.company}) {
                    match |= s != null && s.toLowerCase(Locale.ROOT).contains(q);
                }
                if (!match) {
                    continue;
                }
                String status = call.user.contacts.contains(u.id) ? "contact" : "not_contact";
                for (Request r : requests.values()) {
                    if ((r.from == call.user.id && r.to == u.id) || (r.from == u.id && r.to == call.user.id)) {
                        status = "pending";
                    }
                }
                JsonObject o = new JsonObject();
                put(o, "id_user", u.id);
                put(o, "username", u.username);
                put(o, "first_name", u.first_name);
                put(o, "last_name", u.last_name);
                put(o, "company", u.company);
                put(o, "image", u.image);
                put(o, "status", status);
                list.add(o);
            }
            return list;
        });
        route("POST", "contact/sync/", call -> {
            JsonElement parsed;
            try {
                parsed = new JsonParser().parse(call.required("contacts"));
            } catch (RuntimeException e) {
                throw new Status(400, "contacts must be a JSON array");
            }
            if (!parsed.isJsonArray()) {
                throw new Status(400, "contacts must be a JSON array");
            }
            for (JsonElement element : parsed.getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                String email = entry.has("email") ? entry.get("email").getAsString() : null;
                String phone = entry.has("phone") ? entry.get("phone").getAsString().replaceAll("\\D", "") : null;
                for (User u : users.values()) {
                    String userPhone = u.phone == null ? "" : u.phone.replaceAll("\\D", "");
                    boolean match = (email != null && email.equalsIgnoreCase(u.email))
                            || (phone != null && !phone.isEmpty() && !userPhone.isEmpty()
                            && (userPhone.endsWith(phone) || phone.endsWith(userPhone)));
                    if (match && u.id != call.user.id && !u.deactivated && !related(call.user, u)) {
                        befriend(call.user, u);
                    }
                }
            }
            return null;
        });
        route("GET", "contact/online/", call -> {
            JsonArray list = new JsonArray();
            long now = System.currentTimeMillis();
            for (long id : call.user.contacts) {
                JsonObject o = new JsonObject();
                put(o, "id_user", id);
                put(o, "online", now - users.get(id).lastSeen < ONLINE_MILLIS);
                list.add(o);
            }
            return list;
        });
        route("POST", "contact/invite/", call -> {
            String email = call.required("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                throw new Status(400, "bad e-mail address");
            }
            invites.add(email);
            return null;
        });
        route("PUT", "contact/favorites/(\\d+)/", call -> {
            if (!call.user.contacts.contains(call.id(1))) {
                throw new Status(404, "not a contact");
            }
            call.user.favorites.add(call.id(1));
            return null;
        });
        route("DELETE", "contact/favorites/(\\d+)/", call -> {
            if (!call.user.contacts.contains(call.id(1))) {
                throw new Status(404, "not a contact");
            }
            call.user.favorites.remove(call.id(1));
            return null;
        });
        route("GET", "contact/blocked/", call -> {
            JsonArray list = new JsonArray();
            for (long id : call.user.blocked) {
                list.add(contactJson(users.get(id), call.user));
            }
            return list;
        });
        route("PUT", "contact/blocked/(\\d+)/", call -> {
            User target = user(call.id(1));
            if (target.id == call.user.id) {
                throw new Status(403, "not allowed");
            }
            call.user.blocked.add(target.id);
            call.user.contacts.remove(target.id);
            target.contacts.remove(call.user.id);
            call.user.favorites.remove(target.id);
            target.favorites.remove(call.user.id);
            requests.values().removeIf(r -> (r.from == target.id && r.to == call.user.id) || (r.from == call.user.id && r.to == target.id));
            event(target.id, "contact", "blocked", call.user.id);
            return null;
        });
        route("DELETE", "contact/blocked/(\\d+)/", call -> {
            if (!call.user.blocked.remove(call.id(1))) {
                throw new Status(404, "not blocked");
            }
            return null;
        });

        // relationship requests
        route("GET", "relationship-request/", call -> {
            JsonArray list = new JsonArray();
            for (Request r : requests.values()) {
                if (r.to == call.user.id) {
                    list.add(requestJson(r, call.user));
                }
            }
            return list;
        });
        route("GET", "relationship-request/(\\d+)/", call -> {
            Request r = requests.get(call.id(1));
            if (r == null || (r.to != call.user.id && r.from != call.user.id)) {
                throw new Status(404, "no such request");
            }
            return requestJson(r, call.user);
        });
        route("PUT", "relationship-request/(\\d+)/", call -> {
            Request r = requests.get(call.id(1));
            if (r == null || r.to != call.user.id) {
                throw new Status(404, "no such request");
            }
            requests.remove(r.id);
            User from = users.get(r.from);
            if (from.deactivated || related(call.user, from)) {
                throw new Status(403, "not allowed");
            }
            befriend(call.user, from);
            event(from.id, "relationship-request", "accepted", r.id);
            return null;
        });
        route("DELETE", "relationship-request/(\\d+)/", call -> {
            Request r = requests.get(call.id(1));
            if (r == null || r.to != call.user.id) {
                throw new Status(404, "no such request");
            }
            requests.remove(r.id);
            return null;
        });

        // profile
        route("GET", "profile/", call -> contactJson(call.user, call.user));
        route("PUT", "profile/", call -> {
            User u = call.user;
            u.first_name = call.required("first_name");
            u.last_name = call.required("last_name");
            u.email = call.required("email");
            u.company = call.field("company");
            u.email_work = call.field("email_work");
            u.phone = call.field("phone");
            u.phone_work = call.field("phone_work");
            u.address = call.field("address");
            u.city = call.field("city");
            u.state = call.field("state");
            u.country = call.field("country");
            u.edited = now();
            return contactJson(u, u);
        });
        route("PUT", "profile/deactivate/", call -> {
            call.user.deactivated = true;
            accessTokens.values().removeIf(id -> id == call.user.id);
            refreshTokens.values().removeIf(id -> id == call.user.id);
            return null;
        });
        route("PUT", "profile/change-password/", call -> {
            call.user.password = call.required("passwd");
            return null;
        });
        route("POST", "profile/picture/", call -> {
            call.user.image = storeFile(call, "file");
            call.user.edited = now();
            return contactJson(call.user, call.user);
        });

        // catch-up feed and push tokens
        route("GET", "notification/", call -> {
            Date from = parseDate(call.query.get("from"));
            JsonArray list = new JsonArray();
            for (Event e : events) {
                if (e.recipient == call.user.id && (from == null || !e.time.before(from))) {
                    JsonObject o = new JsonObject();
                    put(o, "object", e.object);
                    put(o, "action", e.action);
                    put(o, "id", e.id);
                    list.add(o);
                }
            }
            return list;
        });
        route("POST", "store-fcm/", call -> {
            call.user.fcmToken = call.required("gcm_token");
            return null;
        });
    }

    /** The push token a user last registered, or null. */
    public synchronized String pushToken(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u.fcmToken;
            }
        }
        return null;
    }

    /** The e-mail addresses invited so far. */
    public synchronized List<String> invites() {
        return new ArrayList<>(invites);
    }
}
