/*
 * MMES stub server: a stand-in for the app's real backend, for local runs and tests only.
 *
 * Store: all in-memory state, loaded from seed.json at start, plus the rules several endpoint
 * groups share (sign-in, duty auto-end, requestId replay, staff alerts, automatic assignment).
 * Classes whose fields are named like the app's response classes are serialised as they are;
 * transient fields stay on the server.
 */
package mmes.stub;

import static mmes.stub.StubServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Keeps all state in maps and lists that callers read and change directly. The constructor loads
 * the seed in dependency order: skills, divisions and offerings first, then categories with their
 * items, then users, then jobs (which look up categories, offerings and users), then priority
 * offers, skill requests and documents. authenticate resolves the bearer token and also ends a
 * duty lazily once it has run past its end time or gone idle. once saves a JSON copy of a result
 * under kind and requestId, and returns a deep copy of it when the same user repeats that request.
 * assign, checkDuty and seeded offers add alerts to per-user lists numbered by one shared counter.
 */
final class Store {
  static final Set<String> ROLES = Set.of("CEO", "TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER", "MARKETING_TELECALLER");
  static final Set<String> ACTIVE = Set.of("ACCEPTED", "ON_THE_WAY", "WORK_STARTED"), MOVING = Set.of("ON_THE_WAY", "WORK_STARTED");
  static final Set<String> DONE = Set.of("COMPLETED", "CLOSED", "CANCELLED");

  // ---------------------------------------------------------------- entities

  static final class User {
    String id, employeeId, fullName, role, mobile, email, pwSalt, pwHash, employmentStatus = "ACTIVE", availability = "OFF_DUTY";
    boolean active = true;
    List<String> skillIds = new ArrayList<>();
    Instant dutyStartedAt, dutyEndsAt, locationAt, activityAt;
    double lat, lon;
    Double accuracy;
    boolean onDuty() { return dutyStartedAt != null; }
  }

  static final class Visit {
    String id;
    int visitNumber;
    String technicianId, acceptedAt, onTheWayAt, workStartedAt, endedAt, outcome, reason;
    transient String presence;
    transient Instant presenceAt;
  }

  static final class Mapping { String offeringId, name, divisionName; Integer capabilityPolicy; String requiredSkillId, requiredSkillName; }

  /** Field names and order follow the app's Job class. */
  static final class Job {
    String id;
    int assignmentVersion;
    String jobNumber, jobType, serviceCategory, natureOfWork, priority, status, createdAt, customerName, customerMobile, siteAddress;
    double latitude, longitude;
    String technicianId, technicianName, technicianEmployeeId, assignmentMethod, assignmentReason;
    boolean siteVisitTechnicianApproved;
    String siteVisitApprovedBy, siteVisitApprovalReason, completionNotes, acceptedAt, onTheWayAt, workStartedAt, completedAt, googleMapsUrl;
    List<Visit> visits = new ArrayList<>();
    String postponedUntil, postponedReason, pendingReason, nextRevisitAt, revisitReason;
    Mapping currentServiceMapping, selectedOffering;
    boolean helperEligible;
    transient Instant created, assignedAt;
    transient String createdById, requiredSkillId, etaAt;
    transient Set<String> excluded = new HashSet<>();
    transient List<String> itemIds = new ArrayList<>();
    transient List<Map<String, Object>> rejections = new ArrayList<>();

    Visit openVisit() { return visits.isEmpty() || visits.get(visits.size() - 1).endedAt != null ? null : visits.get(visits.size() - 1); }
  }

  static final class Skill { String id, name; boolean active = true, basicService; }
  static final class Division { String id, name; int version = 1; }
  static final class Category { String name, divisionId; int revision = 1; List<String> itemIds = new ArrayList<>(); }
  static final class Item { String id, label, instructions, category, type, stage, performer, scope; boolean required, allowNotApplicable; List<String> dependsOn; }
  static final class Offering { String id, name, category, divisionId, requiredSkillId; int version = 1; boolean active = true, helperEligible; }
  static final class Receipt { String scope, userId; JsonElement result; }
  static final class Alert { String id, kind, title, body, createdAt, route, jobId; transient long seq; }
  static final class Offer { String id, status, reason, technicianId, currentJobId, jobId, approvalReason, createdById, declineReason; JsonObject draft; Instant expiresAt, createdAt; }
  static final class SkillReq { String id, userId, note, status, reviewReason; List<String> skillIds; Instant createdAt; }
  /** As the app's RequirementResponse. */
  static final class Resp { int revision; String state, note; List<String> evidenceIds; String actorName, actorRole, updatedAt; }
  /** As the app's ServiceEvidence. */
  static final class Evidence {
    String id, jobId, itemId, filename, sha256;
    int byteSize, width, height;
    String actorName, uploadedAt;
    transient byte[] bytes;
  }
  /** As the app's CustomerWorkCompletion. */
  static final class Completion { String id, jobNumber, customerName, status; int revision; String workSummary, customerIssue, approvedAt; transient String jobId; }
  static final class SmsUpdate { String kind, state, jobNumber; transient String jobId; }
  static final class Escalation { String id, jobNumber, reason, approvalStatus; transient String completionId; }
  /** As the app's SiteLeaveEntry. */
  static final class Leave {
    String id, reason, status, reviewReason, expiresAt, jobNumber, employeeName, employeeId, state;
    transient String jobId, visitId, userId;
    transient Instant createdAt;
  }
  /** As the app's SiteAlert. */
  static final class SiteAlert { String id, kind, jobNumber, employeeName, employeeId, currentState, createdAt; transient String visitId; }
  static final class DutyAlert { String id, kind, startedAt, technicianName, employeeId; }
  static final class Attendance { String userId, workDate, jobNumber, source, reviewerName; Instant firstSiteStartedAt, original; }
  static final class Correction { String id, userId, workDate, reason, status, reviewerName, reviewReason; Instant requestedStartedAt, createdAt, original; }
  /** As the app's ShiftApproval. */
  static final class ShiftExt { String id, technicianId, technicianName, startsAt, endsAt, reason, approvedByName, revokedAt; }
  static final class SetupToken { String userId; Instant expiresAt; }

  // ---------------------------------------------------------------- state

  final JsonObject policy;
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, String> tokens = new HashMap<>();
  final Map<String, SetupToken> setupTokens = new HashMap<>();
  final Map<String, Skill> skills = new LinkedHashMap<>();
  final Map<String, Division> divisions = new LinkedHashMap<>();
  final Map<String, Category> categories = new LinkedHashMap<>();
  final Map<String, Item> items = new LinkedHashMap<>();
  final Map<String, Offering> offerings = new LinkedHashMap<>();
  final Map<String, Job> jobs = new LinkedHashMap<>();
  final Map<String, Receipt> receipts = new HashMap<>();
  final Map<String, List<Alert>> alerts = new HashMap<>();
  final Map<String, Offer> offers = new LinkedHashMap<>();
  final Map<String, SkillReq> skillRequests = new LinkedHashMap<>();
  final Map<String, Resp> responses = new HashMap<>();
  final Map<String, Evidence> evidence = new LinkedHashMap<>();
  final Map<String, Completion> completions = new LinkedHashMap<>();
  final List<SmsUpdate> smsUpdates = new ArrayList<>();
  final Map<String, Escalation> escalations = new LinkedHashMap<>();
  final Map<String, Leave> leaves = new LinkedHashMap<>();
  final List<SiteAlert> siteAlerts = new ArrayList<>();
  final List<DutyAlert> dutyAlerts = new ArrayList<>();
  final Map<String, Attendance> attendance = new LinkedHashMap<>();
  final Map<String, Correction> corrections = new LinkedHashMap<>();
  final List<ShiftExt> extensions = new ArrayList<>();
  final Map<String, OfficeApi.Doc> documents = new LinkedHashMap<>();
  final Map<String, Map<String, OfficeApi.Rec>> office = new HashMap<>();
  long alertSeq;
  int jobSeq = 1000, employeeSeq = 1000, docSeq;

  int pol(String key, int def) { return policy.has(key) ? policy.get(key).getAsInt() : def; }

  // ---------------------------------------------------------------- seed

  Store(JsonObject seed) {
    policy = seed.getAsJsonObject("policy");
    Instant now = now();
    for (JsonElement e : seed.getAsJsonArray("skills")) {
      Skill k = GSON.fromJson(e, Skill.class);
      skills.put(k.id, k);
    }
    for (JsonElement e : seed.getAsJsonArray("divisions")) {
      Division d = GSON.fromJson(e, Division.class);
      divisions.put(d.id, d);
    }
    for (JsonElement e : seed.getAsJsonArray("offerings")) {
      Offering o = GSON.fromJson(e, Offering.class);
      offerings.put(o.id, o);
    }
    for (JsonElement e : seed.getAsJsonArray("categories")) {
      Category c = GSON.fromJson(e, Category.class);
      for (JsonElement ie : e.getAsJsonObject().getAsJsonArray("items")) {
        Item item = GSON.fromJson(ie, Item.class);
        item.category = c.name;
        if (item.dependsOn == null) item.dependsOn = new ArrayList<>();
        items.put(item.id, item);
        c.itemIds.add(item.id);
      }
      categories.put(c.name, c);
    }
    for (JsonElement e : seed.getAsJsonArray("users")) {
      User u = GSON.fromJson(e, User.class);
      setPassword(u, e.getAsJsonObject().get("password").getAsString());
      users.put(u.id, u);
    }
    for (JsonElement e : seed.getAsJsonArray("jobs")) {
      JsonObject o = e.getAsJsonObject();
      Job j = GSON.fromJson(o, Job.class);
      j.itemIds.addAll(categories.get(j.serviceCategory).itemIds);
      j.created = now.minus(Duration.ofMinutes(o.get("createdMinutesAgo").getAsLong()));
      j.createdAt = iso(j.created);
      j.status = "NEW";
      j.assignmentVersion = 1;
      if (o.has("offeringId")) applyOffering(j, offerings.get(o.get("offeringId").getAsString()));
      User t = j.technicianId == null ? null : users.get(j.technicianId);
      if (t != null) {
        j.technicianName = t.fullName;
        j.technicianEmployeeId = t.employeeId;
        if (j.assignmentMethod == null) j.assignmentMethod = "MANUAL";
        j.assignmentReason = "Seeded assignment";
        j.assignedAt = j.created;
      }
      jobs.put(j.id, j);
      jobSeq = Math.max(jobSeq, Integer.parseInt(j.jobNumber.replaceAll("\\D", "")));
      String status = o.get("status").getAsString();
      if (status.equals("NEW")) continue;
      // Moves the job along to its seeded status, filling what progress would have filled.
      Instant at = j.created.plus(Duration.ofMinutes(5));
      Visit v = new Visit();
      v.id = uuid();
      v.visitNumber = 1;
      v.technicianId = j.technicianId;
      v.acceptedAt = j.acceptedAt = iso(at);
      j.visits.add(v);
      j.status = status;
      if (status.equals("COMPLETED")) {
        v.onTheWayAt = j.onTheWayAt = iso(at.plus(Duration.ofMinutes(5)));
        v.workStartedAt = j.workStartedAt = iso(at.plus(Duration.ofMinutes(30)));
        v.endedAt = j.completedAt = iso(at.plus(Duration.ofMinutes(80)).isAfter(now) ? now : at.plus(Duration.ofMinutes(80)));
        v.outcome = "COMPLETED";
        Completion c = completionFor(j);
        if (o.has("customerIssue")) escalate(c, o.get("customerIssue").getAsString());
      }
    }
    for (JsonElement e : seed.getAsJsonArray("priorityOffers")) {
      JsonObject o = e.getAsJsonObject();
      Offer f = GSON.fromJson(o, Offer.class);
      f.status = "OFFERED";
      f.draft = o.getAsJsonObject("job_draft");
      f.approvalReason = o.get("approval_reason").getAsString();
      f.createdAt = now;
      f.expiresAt = now.plus(Duration.ofMinutes(o.has("expiresInMinutes") ? o.get("expiresInMinutes").getAsLong() : pol("priorityOfferMinutes", 30)));
      offers.put(f.id, f);
      alert(f.technicianId, "PRIORITY", "Urgent service offer", draftLine(f.draft), "priority-services", null);
    }
    for (JsonElement e : seed.getAsJsonArray("skillRequests")) {
      SkillReq r = GSON.fromJson(e, SkillReq.class);
      r.status = "PENDING";
      r.createdAt = now;
      skillRequests.put(r.id, r);
    }
    seed.getAsJsonArray("materialDocuments").forEach(e -> OfficeApi.seedDocument(this, e.getAsJsonObject()));
  }

  // ---------------------------------------------------------------- sign-in

  void setPassword(User u, String password) {
    u.pwSalt = token(16);
    u.pwHash = hash(password, u.pwSalt);
  }

  boolean checkPassword(User u, String password) { return u.pwHash != null && password != null && hash(password, u.pwSalt).equals(u.pwHash); }

  private static String hash(String password, String salt) {
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10_000, 256);
      return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Resolves "Bearer <token>" to an active user (401 otherwise, "Bearer null" included). */
  User authenticate(String header) {
    String uid = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
    User u = uid == null ? null : users.get(uid);
    if (u == null || !u.active) throw fail(401, "Please log in again.");
    checkDuty(u);
    return u;
  }

  void revokeTokens(User u) { tokens.values().removeIf(u.id::equals); }

  User user(String id) {
    User u = id == null ? null : users.get(id);
    if (u == null) throw fail(404, "No such user.");
    return u;
  }

  List<User> byRole(String... roles) {
    Set<String> wanted = Set.of(roles);
    return users.values().stream().filter(u -> u.active && wanted.contains(u.role)).toList();
  }

  // ---------------------------------------------------------------- duty

  /** Ends duty lazily once its end time passed, or after an hour with no location or work activity. */
  void checkDuty(User u) {
    if (!u.onDuty()) return;
    Instant last = u.dutyStartedAt;
    if (u.locationAt != null && u.locationAt.isAfter(last)) last = u.locationAt;
    if (u.activityAt != null && u.activityAt.isAfter(last)) last = u.activityAt;
    boolean over = !now().isBefore(u.dutyEndsAt);
    if (over || Duration.between(last, now()).toMinutes() >= pol("idleEndMinutes", 60)) {
      endDuty(u);
      alert(u.id, "DUTY", "Duty ended", over ? "Your duty time ended." : "Duty ended after one hour with neither a fresh location nor recorded work activity.", "duty", null);
    }
  }

  void endDuty(User u) {
    u.dutyStartedAt = u.dutyEndsAt = null;
    u.availability = "OFF_DUTY";
  }

  /** Applies an approved shift extension whose window covers now; true if the end time moved. */
  boolean applyExtension(User u) {
    boolean applied = false;
    for (ShiftExt x : extensions) {
      Instant s = Instant.parse(x.startsAt), e = Instant.parse(x.endsAt);
      if (x.technicianId.equals(u.id) && x.revokedAt == null && !s.isAfter(now()) && e.isAfter(now()) && (u.dutyEndsAt == null || e.isAfter(u.dutyEndsAt))) {
        u.dutyEndsAt = e;
        applied = true;
      }
    }
    return applied;
  }

  boolean recentLocation(User u) {
    return u.onDuty() && u.locationAt != null && Duration.between(u.locationAt, now()).toMinutes() < pol("recentLocationMinutes", 5);
  }

  int activeJobs(User u) { return (int) jobs.values().stream().filter(j -> u.id.equals(j.technicianId) && ACTIVE.contains(j.status)).count(); }

  /** While on duty, availability follows work: busy with an active job, otherwise available. */
  void syncAvailability(User u) { if (u.onDuty()) u.availability = activeJobs(u) > 0 ? "BUSY" : "AVAILABLE"; }

  /** The person's current site: one on the way or started, else the one worked on last. */
  String currentJobOf(User u) {
    return jobs.values().stream().filter(j -> u.id.equals(j.technicianId) && !j.visits.isEmpty())
        .max(Comparator.comparing((Job j) -> MOVING.contains(j.status)).thenComparing(Store::lastTouch)).map(j -> j.id).orElse(null);
  }

  static String lastTouch(Job j) {
    String last = j.createdAt;
    for (Visit v : j.visits)
      for (String t : new String[] {v.acceptedAt, v.onTheWayAt, v.workStartedAt, v.endedAt}) if (t != null && t.compareTo(last) > 0) last = t;
    return last;
  }

  void recordAttendance(User u, Instant at, String jobNumber, String source) {
    Attendance a = new Attendance();
    a.userId = u.id;
    a.workDate = istDate(at).toString();
    a.firstSiteStartedAt = at;
    a.jobNumber = jobNumber;
    a.source = source;
    attendance.putIfAbsent(u.id + "|" + a.workDate, a);
  }

  // ---------------------------------------------------------------- replay and receipts

  /**
   * Runs a mutation once per (kind, requestId). A repeat by the same user for the same target gets
   * the first result again (with replayed:true where the reply has that field).
   */
  Object once(String kind, String requestId, String scope, User u, Supplier<Object> action) {
    Receipt rc = receipts.get(kind + ":" + requestId);
    if (rc != null) {
      if (!Objects.equals(rc.scope, scope) || !rc.userId.equals(u.id)) throw conflict("REQUEST_ID_REUSED", "This requestId was already used for a different request.");
      JsonElement copy = rc.result.deepCopy();
      if (copy.isJsonObject() && copy.getAsJsonObject().has("replayed")) copy.getAsJsonObject().addProperty("replayed", true);
      return copy;
    }
    Object result = action.get();
    rc = new Receipt();
    rc.scope = scope;
    rc.userId = u.id;
    rc.result = GSON.toJsonTree(result);
    receipts.put(kind + ":" + requestId, rc);
    return result;
  }

  Receipt receipt(String kind, String requestId) { return receipts.get(kind + ":" + requestId); }

  // ---------------------------------------------------------------- staff alerts

  void alert(String userId, String kind, String title, String body, String route, String jobId) {
    Alert a = new Alert();
    a.seq = ++alertSeq;
    a.id = "alert-" + a.seq;
    a.kind = kind;
    a.title = title;
    a.body = body;
    a.createdAt = iso(now());
    a.route = route;
    a.jobId = jobId;
    alerts.computeIfAbsent(userId, k -> new ArrayList<>()).add(a);
  }

  void alertManagers(String kind, String title, String body, String route, String jobId) {
    byRole("CEO", "TEAM_LEAD").forEach(m -> alert(m.id, kind, title, body, route, jobId));
  }

  static String draftLine(JsonObject d) {
    return d.get("priority").getAsString() + " · " + d.get("serviceCategory").getAsString() + " · " + d.get("customerName").getAsString();
  }

  // ---------------------------------------------------------------- jobs

  boolean canSee(User u, Job j) { return MGR.contains(u.role) || u.id.equals(j.technicianId); }

  Job job(String id, User u) {
    Job j = jobs.get(id);
    if (j == null || !canSee(u, j)) throw fail(404, "Job not found.");
    return j;
  }

  void applyOffering(Job j, Offering o) {
    Mapping m = new Mapping();
    m.offeringId = o.id;
    m.name = o.name;
    m.divisionName = divisions.get(o.divisionId).name;
    m.capabilityPolicy = 1;
    m.requiredSkillId = j.requiredSkillId = o.requiredSkillId;
    m.requiredSkillName = o.requiredSkillId == null ? null : skills.get(o.requiredSkillId).name;
    j.currentServiceMapping = j.selectedOffering = m;
    j.helperEligible = o.helperEligible;
  }

  /** Whom automatic assignment may choose: on duty, available, fresh location, confirmed skill; nearest first. */
  User pickTechnician(Job j) {
    return users.values().stream()
        .filter(u -> u.active && (u.role.equals("FIELD_TECHNICIAN") || (u.role.equals("HELPER") && j.helperEligible)))
        .filter(u -> "AVAILABLE".equals(u.availability) && recentLocation(u) && !j.excluded.contains(u.id))
        .filter(u -> j.requiredSkillId == null || u.skillIds.contains(j.requiredSkillId))
        .min(Comparator.comparingDouble((User u) -> meters(u.lat, u.lon, j.latitude, j.longitude)).thenComparingInt(this::activeJobs)).orElse(null);
  }

  /** Gives the job to a person (or nobody) as a NEW ticket, bumps its version and tells those involved. */
  void assign(Job j, User to, String method, String reason, User by) {
    String previous = j.technicianId;
    j.technicianId = to == null ? null : to.id;
    j.technicianName = to == null ? null : to.fullName;
    j.technicianEmployeeId = to == null ? null : to.employeeId;
    j.assignmentMethod = method;
    j.assignmentReason = reason;
    j.assignedAt = now();
    j.status = "NEW";
    j.assignmentVersion++;
    if (previous != null && !previous.equals(j.technicianId)) alert(previous, "UPDATE", "Job " + j.jobNumber + " reassigned", "This job is no longer assigned to you.", "jobs", j.id);
    if (to != null && (by == null || !to.id.equals(by.id)))
      alert(to.id, "ASSIGNMENT", "New ticket " + j.jobNumber, j.customerName + " · " + j.serviceCategory + " · " + j.siteAddress, "jobs", j.id);
  }

  Completion completionFor(Job j) {
    Completion c = new Completion();
    c.id = uuid();
    c.jobId = j.id;
    c.jobNumber = j.jobNumber;
    c.customerName = j.customerName;
    c.status = "AWAITING_CUSTOMER";
    c.revision = 1;
    c.workSummary = j.completionNotes;
    completions.put(c.id, c);
    sms(j, "COMPLETION");
    return c;
  }

  void escalate(Completion c, String issue) {
    c.status = "ESCALATED";
    c.customerIssue = issue;
    Escalation x = new Escalation();
    x.id = uuid();
    x.jobNumber = c.jobNumber;
    x.reason = issue;
    x.approvalStatus = "ESCALATED";
    x.completionId = c.id;
    escalations.put(x.id, x);
  }

  void sms(Job j, String kind) {
    SmsUpdate s = new SmsUpdate();
    s.kind = kind;
    s.state = "QUEUED";
    s.jobNumber = j.jobNumber;
    s.jobId = j.id;
    smsUpdates.add(0, s);
  }

  /** The board order: open jobs first, then newest first. */
  static final Comparator<Job> BOARD = Comparator.comparing((Job j) -> DONE.contains(j.status)).thenComparing((Job j) -> j.created, Comparator.reverseOrder()).thenComparing(j -> j.id);
}
