/*
 * MMES stub server: a small in-memory stand-in for the MMES Field Service app's real backend, for
 * local runs and tests only. Not a production server: all state is in memory and resets on restart.
 *
 * This file: entry point, HTTP plumbing (routing, bearer-token and role checks, JSON in and out,
 * error bodies) and shared helpers. Endpoints: StaffApi, JobApi, OfficeApi. State and seed: Store.
 */
package mmes.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer implements HttpHandler {
  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
      .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
        @Override public void write(JsonWriter out, Instant v) throws IOException { out.value(iso(v)); }
        @Override public Instant read(JsonReader in) throws IOException { return Instant.parse(in.nextString()); }
      }.nullSafe()).create();
  static final ZoneId IST = ZoneId.of("Asia/Kolkata");
  static final SecureRandom RANDOM = new SecureRandom();

  // Role groups for the route table; ANY (null) means any signed-in role.
  static final Set<String> ANY = null, MGR = Set.of("CEO", "TEAM_LEAD"), CEO = Set.of("CEO"),
      FIELD = Set.of("CEO", "TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER"), TECH = Set.of("FIELD_TECHNICIAN", "HELPER"),
      DUTY = Set.of("TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER"), OFFICE = Set.of("CEO", "TEAM_LEAD", "MARKETING_TELECALLER");

  /** Usage: java -jar mmes-stub-server.jar [port=8089] [seed.json; default: the copy packed in the jar] */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    String seed;
    if (args.length > 1) seed = Files.readString(Path.of(args[1]));
    else try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
      seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Store store = new Store(JsonParser.parseString(seed).getAsJsonObject());
    StubServer router = new StubServer(store);
    StaffApi.register(router, store);
    JobApi.register(router, store);
    OfficeApi.register(router, store);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
    server.createContext("/", router);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.start();
    System.out.println("MMES stub server (stand-in backend) listening on http://127.0.0.1:" + port + "/");
  }

  // ---------------------------------------------------------------- routing

  interface Handler { Object handle(Req r); }
  record Route(String method, Pattern pattern, boolean auth, Set<String> roles, Handler handler) {}
  /** A non-JSON reply (PDF, PNG, HTML). */
  record Raw(int code, String type, byte[] body, Map<String, String> headers) {}
  /** A JSON reply with a status code other than 200. */
  record Reply(int code, Object body) {}

  private final Store store;
  private final List<Route> routes = new ArrayList<>();

  StubServer(Store store) { this.store = store; }

  /** A route that needs a bearer token; roles null means any signed-in role. */
  void add(String method, String regex, Set<String> roles, Handler h) { routes.add(new Route(method, Pattern.compile(regex), true, roles, h)); }

  /** A route that needs no sign-in. */
  void open(String method, String regex, Handler h) { routes.add(new Route(method, Pattern.compile(regex), false, null, h)); }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod().toUpperCase(), path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
    boolean head = method.equals("HEAD");
    int code = 500;
    try {
      code = send(ex, dispatch(ex, head ? "GET" : method, path), head);
    } catch (ApiError e) {
      code = send(ex, new Reply(e.code, e.body), head);
    } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException | UnsupportedOperationException e) {
      code = send(ex, new Reply(400, errorBody("The request body is not valid JSON for this call.")), head);
    } catch (Exception e) {
      e.printStackTrace();
      code = send(ex, new Reply(500, errorBody("Internal stub error: " + e)), head);
    } finally {
      System.out.println(now() + " " + method + " /" + path + " -> " + code);
      ex.close();
    }
  }

  private Object dispatch(HttpExchange ex, String method, String path) throws IOException {
    boolean known = false;
    for (Route route : routes) {
      Matcher m = route.pattern.matcher(path);
      if (!m.matches()) continue;
      known = true;
      if (!route.method.equals(method)) continue;
      byte[] raw;
      try (InputStream in = ex.getRequestBody()) { raw = in.readNBytes(9 * 1024 * 1024 + 1); }
      if (raw.length > 9 * 1024 * 1024) throw fail(413, "The request body is too large.");
      Req r = new Req(method, m, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), raw);
      synchronized (store) {
        if (route.auth) {
          r.user = store.authenticate(r.header("Authorization"));
          if (route.roles != null && !route.roles.contains(r.user.role)) throw fail(403, "Your role (" + r.user.role + ") may not use this.");
        }
        Object result = route.handler.handle(r);
        // Serialised while the lock is held, so later changes cannot leak into this reply.
        if (result instanceof Reply reply) return new Reply(reply.code, GSON.toJsonTree(reply.body));
        return result instanceof Raw ? result : GSON.toJsonTree(result);
      }
    }
    throw known ? fail(405, "Method " + method + " is not allowed here.") : fail(404, "Not found: /" + path);
  }

  private static int send(HttpExchange ex, Object result, boolean head) throws IOException {
    int code = 200;
    String type = "application/json; charset=utf-8";
    byte[] body;
    if (result instanceof Raw raw) {
      code = raw.code;
      type = raw.type;
      body = raw.body;
      raw.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
    } else {
      if (result instanceof Reply reply) { code = reply.code; result = reply.body; }
      body = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    if (head) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      ex.sendResponseHeaders(code, -1);
    } else {
      ex.sendResponseHeaders(code, body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
    return code;
  }

  // ---------------------------------------------------------------- request wrapper

  static final class Req {
    final String method;
    final Matcher m;
    final Map<String, String> query = new LinkedHashMap<>();
    final Headers headers;
    final byte[] raw;
    Store.User user;
    private JsonObject json;

    Req(String method, Matcher m, String rawQuery, Headers headers, byte[] raw) {
      this.method = method;
      this.m = m;
      this.headers = headers;
      this.raw = raw;
      if (rawQuery != null) for (String part : rawQuery.split("&")) {
        int eq = part.indexOf('=');
        if (!part.isEmpty()) query.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
      }
    }

    String p(int group) { return decode(m.group(group)); }
    String q(String k) { return query.get(k); }
    String header(String k) { return headers.getFirst(k); }

    JsonObject body() {
      if (json == null) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        JsonElement e = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        if (!e.isJsonObject()) throw fail(400, "The request body must be a JSON object.");
        json = e.getAsJsonObject();
      }
      return json;
    }

    boolean has(String k) { return body().has(k) && !body().get(k).isJsonNull(); }
    /** Optional string field; missing or null gives null. */
    String str(String k) { return has(k) ? body().get(k).getAsString() : null; }
    Integer integer(String k) { return has(k) ? body().get(k).getAsInt() : null; }
    Double dbl(String k) { return has(k) ? body().get(k).getAsDouble() : null; }
    boolean bool(String k, boolean def) { return has(k) ? body().get(k).getAsBoolean() : def; }
    JsonObject obj(String k) { return has(k) ? body().get(k).getAsJsonObject() : null; }

    /** Required string field, trimmed, with a length range; otherwise 400 with a field error. */
    String need(String k, int min, int max) {
      String v = str(k) == null ? "" : str(k).trim();
      if (v.length() < min) throw field(k, min <= 1 ? label(k) + " is required." : label(k) + " needs at least " + min + " characters.");
      if (v.length() > max) throw field(k, label(k) + " must be at most " + max + " characters.");
      return v;
    }

    List<String> list(String k) {
      List<String> out = new ArrayList<>();
      if (has(k)) body().get(k).getAsJsonArray().forEach(e -> out.add(e.getAsString()));
      return out;
    }

    /** The client's requestId, which must be a canonical lower-case UUID. */
    String requestId() {
      String id = str("requestId");
      if (!isUuid(id)) throw field("requestId", "requestId must be a lower-case UUID.");
      return id;
    }
  }

  // ---------------------------------------------------------------- errors: {status, message, errors?: {field: [text]}}

  static final class ApiError extends RuntimeException {
    final int code;
    final Map<String, Object> body;
    ApiError(int code, Map<String, Object> body) { super(String.valueOf(body.get("message"))); this.code = code; this.body = body; }
  }

  static Map<String, Object> errorBody(String message) { return map("status", "ERROR", "message", message); }
  static ApiError fail(int code, String message) { return new ApiError(code, errorBody(message)); }

  /** 409 carrying a machine-readable reason (also sent as code), e.g. OFFERING_CHANGED. */
  static ApiError conflict(String reason, String message) {
    Map<String, Object> body = errorBody(message);
    body.put("reason", reason);
    body.put("code", reason);
    return new ApiError(409, body);
  }

  static ApiError field(String field, String message) {
    Map<String, Object> body = errorBody(message);
    body.put("errors", map(field, List.of(message)));
    return new ApiError(400, body);
  }

  /** "customerMobile" becomes "Customer mobile". */
  static String label(String k) {
    String spaced = k.replaceAll("([A-Z])", " $1").toLowerCase();
    return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
  }

  /** "WORK_STARTED" becomes "work started". */
  static String words(String value) { return value.toLowerCase().replace('_', ' '); }

  // ---------------------------------------------------------------- helpers

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Map<String, Object> ok(Object... kv) {
    Map<String, Object> m = map("status", "OK");
    m.putAll(map(kv));
    return m;
  }

  static Instant now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS); }
  static String iso(Instant t) { return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS).toString(); }
  static LocalDate today() { return LocalDate.now(IST); }
  static LocalDate istDate(Instant t) { return t.atZone(IST).toLocalDate(); }
  static Instant istStart(LocalDate d) { return d.atStartOfDay(IST).toInstant(); }
  static String uuid() { return UUID.randomUUID().toString(); }
  static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
  static String b64(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

  static boolean isUuid(String s) {
    try { return s != null && UUID.fromString(s).toString().equals(s); } catch (IllegalArgumentException e) { return false; }
  }

  static String unb64(String s) {
    try { return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8); } catch (Exception e) { throw fail(400, "Invalid cursor."); }
  }

  static Instant parseInstant(String field, String value) {
    try { return Instant.parse(value); } catch (Exception e) { throw field(field, label(field) + " must be an ISO-8601 instant such as 2025-01-31T04:30:00Z."); }
  }

  static String token(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return hex(b);
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  static String sha256(byte[] data) {
    try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** Distance in metres between two points (haversine). */
  static double meters(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }
}
