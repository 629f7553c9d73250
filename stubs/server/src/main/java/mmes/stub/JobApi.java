/*
 * MMES stub server: a stand-in for the app's real backend, for local runs and tests only.
 *
 * JobApi: job board and search; create/assign/reject/progress with versions and requestId
 * receipts; service checks with photo evidence; customer work updates; site presence and
 * departure requests; urgent (priority) service offers.
 */
package mmes.stub;

import static mmes.stub.StubServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import mmes.stub.Store.*;

final class JobApi {
  private JobApi() {}

  /** Allowed status moves for the assigned person. */
  static final Map<String, Set<String>> NEXT = Map.of(
      "NEW", Set.of("ACCEPTED", "POSTPONED"), "ACCEPTED", Set.of("ON_THE_WAY", "WORK_STARTED", "POSTPONED"),
      "ON_THE_WAY", Set.of("WORK_STARTED", "PENDING"), "WORK_STARTED", Set.of("COMPLETED", "PENDING", "CONTINUE_NEXT_DAY"),
      "PENDING", Set.of("ON_THE_WAY", "WORK_STARTED"), "CONTINUE_NEXT_DAY", Set.of("ON_THE_WAY", "WORK_STARTED"), "POSTPONED", Set.of("ACCEPTED", "ON_THE_WAY"));
  static final Set<String> PARKED = Set.of("PENDING", "CONTINUE_NEXT_DAY", "POSTPONED", "COMPLETED");
  static final int PAGE = 20;

  static void register(StubServer r, Store s) {
    // ------------------------------------------------------------ board, search, options, receipts
    r.add("GET", "api/jobs", FIELD, q -> ok("jobs", visible(s, q.user).sorted(Store.BOARD).limit(500).toList()));

    r.add("GET", "api/jobs/search", FIELD, q -> {
      String text = q.q("q") == null ? "" : q.q("q").trim().toLowerCase(), state = q.q("state") == null ? "" : q.q("state").trim();
      if (text.length() > 100) throw field("q", "Search text must be at most 100 characters.");
      List<Job> all = visible(s, q.user).filter(j -> matches(j, text) && inState(j, state))
          .sorted(Comparator.comparing((Job j) -> j.created, Comparator.reverseOrder()).thenComparing(j -> j.id)).toList();
      int from = 0;
      if (q.q("cursor") != null) { // keyset cursor: "createdAt|id" of the last job sent
        String[] key = unb64(q.q("cursor")).split("\\|", 2);
        Instant at = parseInstant("cursor", key[0]);
        while (from < all.size() && (all.get(from).created.isAfter(at) || (all.get(from).created.equals(at) && all.get(from).id.compareTo(key[key.length - 1]) <= 0))) from++;
      }
      List<Job> page = all.subList(from, Math.min(all.size(), from + PAGE));
      Job last = page.isEmpty() ? null : page.get(page.size() - 1);
      return ok("jobs", page, "nextCursor", from + PAGE < all.size() ? b64(iso(last.created) + "|" + last.id) : null);
    });

    r.add("GET", "api/jobs/options", MGR, q -> ok("categories", new ArrayList<>(s.categories.keySet()),
        "technicians", s.byRole("FIELD_TECHNICIAN", "HELPER").stream().map(u -> technician(s, u, false)).toList(),
        "teamLeads", s.byRole("TEAM_LEAD").stream().map(u -> technician(s, u, true)).toList(),
        "offerings", s.offerings.values().stream().filter(o -> o.active).map(o -> map("offeringId", o.id, "expectedVersion", o.version,
            "expectedDivisionVersion", s.divisions.get(o.divisionId).version, "name", o.name, "divisionName", s.divisions.get(o.divisionId).name,
            "requiredSkillId", o.requiredSkillId, "requiredSkillName", o.requiredSkillId == null ? null : s.skills.get(o.requiredSkillId).name,
            "serviceCategory", o.category)).toList()));

    r.add("GET", "api/jobs/creation/([^/]+)/receipt", MGR, q -> receipt(s, "CREATE", q.p(1), "jobs", q.user));
    r.add("GET", "api/jobs/([^/]+)/assignment/([^/]+)/receipt", MGR, q -> receipt(s, "ASSIGN", q.p(2), q.p(1), q.user));
    r.add("GET", "api/jobs/([^/]+)/progress/([^/]+)/receipt", FIELD, q -> receipt(s, "PROGRESS", q.p(2), q.p(1), q.user));

    // ------------------------------------------------------------ create, get, assign, reject, progress
    r.add("POST", "api/jobs", MGR, q -> s.once("CREATE", q.requestId(), "jobs", q.user, () -> create(s, q)));
    r.add("GET", "api/jobs/([^/]+)", FIELD, q -> ok("message", null, "job", s.job(q.p(1), q.user)));
    r.add("GET", "api/jobs/([^/]+)/rejections", MGR, q -> ok("rejections", s.job(q.p(1), q.user).rejections));
    r.add("POST", "api/jobs/([^/]+)/assignment", MGR, q -> {
      Job j = s.job(q.p(1), q.user);
      return s.once("ASSIGN", q.requestId(), j.id, q.user, () -> assign(s, q, j));
    });
    // Replays are looked up before visibility, because a rejected job is no longer the caller's.
    r.add("POST", "api/jobs/([^/]+)/reject", DUTY, q -> s.once("REJECT", q.requestId(), raw(s, q.p(1)).id, q.user, () -> reject(s, q, raw(s, q.p(1)))));
    r.add("POST", "api/jobs/([^/]+)/progress", DUTY, q -> s.once("PROGRESS", q.requestId(), raw(s, q.p(1)).id, q.user, () -> progress(s, q, raw(s, q.p(1)))));

    // ------------------------------------------------------------ service checks and photos
    r.add("GET", "api/service-requirements/jobs/([^/]+)", FIELD, q -> {
      Job j = s.job(q.p(1), q.user);
      Category c = s.categories.get(j.serviceCategory);
      List<Map<String, Object>> out = new ArrayList<>();
      for (String id : j.itemIds) {
        Item it = s.items.get(id);
        Map<String, Integer> deps = deps(s, j, it);
        Map<String, Object> approval = deps.isEmpty() ? null : map("order", out.size() + 1, "divisionName", s.divisions.get(c.divisionId).name,
            "dependenciesSatisfied", !deps.containsValue(0), "expectedDependencies", deps, "dependencies", it.dependsOn.stream().map(d -> {
              Resp dr = s.responses.get(j.id + "|" + d);
              return map("id", d, "label", s.items.get(d).label, "current", c.itemIds.contains(d), "revision", dr == null ? null : dr.revision,
                  "state", dr == null ? null : dr.state, "note", dr == null ? null : dr.note, "actorName", dr == null ? null : dr.actorName,
                  "updatedAt", dr == null ? null : dr.updatedAt);
            }).toList());
        out.add(map("id", it.id, "label", it.label, "instructions", it.instructions, "category", it.category, "type", it.type, "stage", it.stage,
            "performer", it.performer, "scope", it.scope, "required", it.required, "allowNotApplicable", it.allowNotApplicable,
            "response", s.responses.get(j.id + "|" + id), "current", c.itemIds.contains(id),
            "canRespond", q.user.id.equals(j.technicianId) && Store.ACTIVE.contains(j.status), "approval", approval));
      }
      return ok("job", map("id", j.id, "jobNumber", j.jobNumber, "status", j.status, "assignmentVersion", j.assignmentVersion),
          "configuration", map("policyVersion", 1, "revision", c.revision), "items", out, "workflow", null);
    });

    r.add("POST", "api/service-requirements/jobs/([^/]+)/items/([^/]+)", DUTY, q ->
        s.once("REQUIREMENT_RESPONSE", q.requestId(), q.p(1) + "|" + q.p(2), q.user, () -> respond(s, q, raw(s, q.p(1)), q.p(2))));

    r.add("POST", "api/service-requirements/jobs/([^/]+)/items/([^/]+)/evidence/([^/]+)", DUTY, q -> {
      if (!isUuid(q.p(3))) throw fail(400, "The request id must be a lower-case UUID.");
      return s.once("EVIDENCE", q.p(3), q.p(1) + "|" + q.p(2), q.user, () -> upload(s, q, raw(s, q.p(1)), q.p(2), q.p(3)));
    });

    r.add("GET", "api/service-requirements/jobs/([^/]+)/items/([^/]+)/evidence", FIELD, q -> { // newest first, keyset paging
      Job j = s.job(q.p(1), q.user);
      String at = q.q("beforeAt"), id = q.q("beforeId");
      List<Evidence> all = s.evidence.values().stream().filter(e -> e.jobId.equals(j.id) && e.itemId.equals(q.p(2)))
          .filter(e -> at == null || id == null || e.uploadedAt.compareTo(at) < 0 || (e.uploadedAt.equals(at) && e.id.compareTo(id) < 0))
          .sorted(Comparator.comparing((Evidence e) -> e.uploadedAt).thenComparing(e -> e.id).reversed()).toList();
      List<Evidence> page = all.subList(0, Math.min(PAGE, all.size()));
      return ok("evidence", page, "next", all.size() > PAGE ? map("beforeAt", page.get(PAGE - 1).uploadedAt, "beforeId", page.get(PAGE - 1).id) : null);
    });

    r.add("GET", "api/service-requirements/jobs/([^/]+)/evidence/([^/]+)", FIELD, q -> {
      Evidence e = s.evidence.get(q.p(2));
      if (e == null || !e.jobId.equals(s.job(q.p(1), q.user).id)) throw fail(404, "Photo not found.");
      return new Raw(200, "image/png", e.bytes, Map.of("Content-Disposition", "inline; filename=\"" + e.filename + "\""));
    });

    r.add("GET", "api/service-requirements/receipts/([^/]+)", FIELD, q -> {
      Receipt rc = s.receipt("REQUIREMENT_RESPONSE", q.p(1));
      if (rc == null) rc = s.receipt("EVIDENCE", q.p(1));
      if (rc == null || !(rc.userId.equals(q.user.id) || MGR.contains(q.user.role))) throw fail(404, "No receipt exists for this request.");
      return ok("receipt", rc.result);
    });

    // ------------------------------------------------------------ customer work updates (SMS sending is not configured)
    r.add("GET", "api/customer-job-updates/jobs/([^/]+)", FIELD, q -> {
      Job j = s.job(q.p(1), q.user);
      return ok("completion", s.completions.values().stream().filter(x -> x.jobId.equals(j.id)).reduce((a, b) -> b).orElse(null),
          "expectedArrivalAt", j.status.equals("ON_THE_WAY") ? j.etaAt : null, "updates", s.smsUpdates.stream().filter(u -> u.jobId.equals(j.id)).toList());
    });

    r.add("GET", "api/customer-job-updates/management", MGR, q -> ok("completions", newest(s.completions.values()).stream().limit(100).toList(),
        "updates", s.smsUpdates.stream().limit(50).toList(), "escalations", newest(s.escalations.values()),
        "sms", map("ready", false, "enabled", false, "apiKeyConfigured", false, "templatesConfigured", false, "publicHttpsConfigured", false)));

    r.add("POST", "api/customer-job-updates/completions/([^/]+)/recheck", MGR, q -> s.once("RECHECK", q.requestId(), q.p(1), q.user, () -> {
      Completion c = completion(s, q);
      int expected = need(q.integer("expectedRevision"), "expectedRevision");
      q.need("reason", 3, 2000);
      if (!c.status.equals("ESCALATED")) throw fail(409, "Only an escalated completion can be rechecked.");
      if (expected != c.revision) throw conflict("REVISION_CHANGED", "This completion changed (revision " + c.revision + "). Refresh and try again.");
      c.status = "AWAITING_CUSTOMER";
      c.revision++;
      s.escalations.values().stream().filter(x -> c.id.equals(x.completionId) && x.approvalStatus.equals("ESCALATED")).forEach(x -> x.approvalStatus = "RECHECK_REQUESTED");
      s.sms(s.jobs.get(c.jobId), "RECHECK");
      return ok("message", "Recheck recorded. The customer will be asked again.", "saved", true);
    }));

    // Stub-only stand-in for the customer's SMS reply link: {approved: true} or {approved: false, issue}.
    r.add("POST", "api/customer-job-updates/completions/([^/]+)/customer-response", MGR, q -> {
      Completion c = completion(s, q);
      if (!c.status.equals("AWAITING_CUSTOMER")) throw fail(409, "This completion is not waiting for the customer.");
      if (q.bool("approved", false)) {
        c.status = "APPROVED";
        c.approvedAt = iso(now());
      } else {
        s.escalate(c, q.need("issue", 3, 1000));
        s.alertManagers("ESCALATION", "Customer reported an issue", c.jobNumber + ": " + c.customerIssue, "customer-updates", c.jobId);
      }
      return ok("message", "Customer response recorded.", "completion", c);
    });

    // ------------------------------------------------------------ site presence (100 m) and departure permission
    r.add("GET", "api/site-presence/review", MGR, q -> {
      Instant week = now().minus(Duration.ofDays(7));
      return ok("requests", s.leaves.values().stream().filter(l -> l.createdAt.isAfter(week))
              .sorted(Comparator.comparing((Leave l) -> !l.status.equals("PENDING")).thenComparing(l -> l.createdAt, Comparator.reverseOrder())).limit(50).toList(),
          "alerts", newest(s.siteAlerts).stream().filter(a -> Instant.parse(a.createdAt).isAfter(week)).limit(50).toList());
    });

    r.add("GET", "api/site-presence/jobs/([^/]+)", FIELD, q -> {
      Job j = s.job(q.p(1), q.user);
      Visit v = j.visits.stream().filter(x -> x.workStartedAt != null).reduce((a, b) -> b).orElse(null);
      return ok("presence", v == null ? null : map("visitId", v.id, "state", v.presence == null ? "UNVERIFIED" : v.presence, "lastReceivedAt", iso(v.presenceAt), "endedAt", v.endedAt,
              "leaveApproved", leaveApproved(s, v)),
          "requests", newest(s.leaves.values()).stream().filter(l -> l.jobId.equals(j.id)).toList());
    });

    r.add("POST", "api/site-presence/jobs/([^/]+)/leave", DUTY, q -> s.once("SITE_LEAVE", q.requestId(), raw(s, q.p(1)).id, q.user, () -> {
      Job j = raw(s, q.p(1));
      if (!q.user.id.equals(j.technicianId)) throw fail(403, "Only the assigned person can ask to leave this site.");
      String visitId = q.need("visitId", 1, 64), reason = q.need("reason", 3, 500);
      Visit v = j.openVisit();
      if (!j.status.equals("WORK_STARTED") || v == null) throw fail(409, "Departure permission is only for a started job.");
      if (!v.id.equals(visitId)) throw conflict("VISIT_CHANGED", "This visit changed. Refresh and try again.");
      if (s.leaves.values().stream().anyMatch(l -> l.visitId.equals(v.id) && l.status.equals("PENDING"))) throw fail(409, "A departure request for this visit is already waiting.");
      Leave l = new Leave();
      l.id = uuid();
      l.reason = reason;
      l.status = "PENDING";
      l.jobNumber = j.jobNumber;
      l.employeeName = q.user.fullName;
      l.employeeId = q.user.employeeId;
      l.state = v.presence;
      l.jobId = j.id;
      l.visitId = v.id;
      l.userId = q.user.id;
      l.createdAt = now();
      s.leaves.put(l.id, l);
      s.alertManagers("UPDATE", "Departure request " + j.jobNumber, q.user.fullName + ": " + reason, "site-presence", j.id);
      return ok("message", "Departure request sent for review.", "saved", true);
    }));

    r.add("POST", "api/site-presence/requests/([^/]+)/review", MGR, q -> {
      Leave l = s.leaves.get(q.p(1));
      if (l == null) throw fail(404, "Departure request not found.");
      String decision = StaffApi.decision(q), reason = q.need("reason", 3, 500);
      if (!l.status.equals("PENDING")) return StaffApi.reviewed(l.status, decision);
      l.status = decision;
      l.reviewReason = reason;
      if (decision.equals("APPROVED")) l.expiresAt = iso(now().plus(Duration.ofHours(2))); // this visit only, for two hours
      s.alert(l.userId, "UPDATE", "Departure " + words(decision), l.jobNumber + ": " + reason, "site-presence", l.jobId);
      return ok("message", "Departure request " + words(decision) + ".", "saved", true);
    });

    // ------------------------------------------------------------ urgent (priority) services
    // Technicians and helpers see their own offers of the last day; office roles see all.
    r.add("GET", "api/operations/priority-services", ANY, q -> {
      expireOffers(s);
      Instant day = now().minus(Duration.ofDays(1));
      return ok("requests", newest(s.offers.values()).stream()
          .filter(f -> OFFICE.contains(q.user.role) || (f.technicianId.equals(q.user.id) && f.createdAt.isAfter(day))).map(f -> offer(s, f)).toList());
    });

    // For the office "priority" tool: {technicianId, reason, approval_reason, job_draft, expiresInMinutes?, requestId?}.
    r.add("POST", "api/operations/priority-services", OFFICE, q ->
        q.has("requestId") ? s.once("PRIORITY_CREATE", q.requestId(), "offers", q.user, () -> createOffer(s, q)) : createOffer(s, q));

    r.add("POST", "api/operations/priority-services/([^/]+)/accept", TECH, q -> s.once("PRIORITY_ACCEPT", q.requestId(), q.p(1), q.user, () -> {
      User u = q.user;
      Offer f = openOffer(s, q);
      if (q.obj("location") == null) throw field("location", "A current location is required.");
      double[] fix = location(q.obj("location"));
      f.currentJobId = s.currentJobOf(u);
      Job current = f.currentJobId == null ? null : s.jobs.get(f.currentJobId);
      if (current != null && !Set.of("PENDING", "CONTINUE_NEXT_DAY", "COMPLETED", "CLOSED").contains(current.status))
        throw fail(409, "Pause your current site " + current.jobNumber + " with the approved permission before accepting another service.");
      JsonObject d = f.draft;
      Job j = newJob(s, s.users.get(f.createdById), str(d, "customerName"), d.has("customerMobile") ? str(d, "customerMobile") : "", str(d, "siteAddress"),
          d.has("latitude") ? d.get("latitude").getAsDouble() : fix[0], d.has("longitude") ? d.get("longitude").getAsDouble() : fix[1],
          d.has("jobType") ? str(d, "jobType") : "SERVICE", str(d, "serviceCategory"), str(d, "natureOfWork"), str(d, "priority"));
      s.assign(j, u, "PRIORITY", f.approvalReason, u);
      j.status = "ACCEPTED";
      j.acceptedAt = newVisit(j, u).acceptedAt = iso(now());
      updateLocation(u, fix);
      u.activityAt = now();
      s.syncAvailability(u);
      f.status = "ACCEPTED";
      f.jobId = j.id;
      s.alert(f.createdById, "UPDATE", "Urgent service accepted", u.fullName + " accepted " + j.jobNumber + ".", "priority-services", j.id);
      return ok("request", offer(s, f), "job", j, "replayed", false);
    }));

    r.add("POST", "api/operations/priority-services/([^/]+)/decline", TECH, q -> {
      Offer f = s.offers.get(q.p(1));
      String reason = q.need("reason", 3, 400);
      if (f != null && f.technicianId.equals(q.user.id) && f.status.equals("DECLINED")) return ok("request", offer(s, f), "job", null, "replayed", true);
      f = openOffer(s, q);
      f.status = "DECLINED";
      f.declineReason = reason;
      s.alert(f.createdById, "UPDATE", "Urgent service declined", q.user.fullName + ": " + reason, "priority-services", null);
      return ok("request", offer(s, f), "job", null, "replayed", false);
    });
  }

  // ---------------------------------------------------------------- job actions

  static Object create(Store s, StubServer.Req q) {
    String customer = q.need("customerName", 2, 100), mobile = q.need("customerMobile", 10, 16), address = q.need("siteAddress", 5, 500);
    if (!mobile.matches("\\+?[0-9]{10,15}")) throw field("customerMobile", "Customer mobile must be 10 to 15 digits.");
    double lat = need(q.dbl("latitude"), "latitude"), lon = need(q.dbl("longitude"), "longitude");
    if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || (lat == 0 && lon == 0)) throw field("latitude", "Choose the site location.");
    String type = q.need("jobType", 2, 30), category = q.need("serviceCategory", 1, 100), work = q.need("natureOfWork", 3, 1000), priority = q.need("priority", 1, 20);
    if (!type.matches("[A-Z_]+")) throw field("jobType", "Unknown job type.");
    String mode = q.has("assignmentMode") ? q.str("assignmentMode") : "AUTOMATIC", maps = q.str("googleMapsUrl");
    if (!Set.of("AUTOMATIC", "MANUAL").contains(mode)) throw field("assignmentMode", "Assignment mode must be AUTOMATIC or MANUAL.");
    if (maps != null && (maps.length() > 2048 || !maps.startsWith("https://"))) throw field("googleMapsUrl", "The Google Maps link must be an https link.");
    Offering offering = null;
    JsonObject choice = q.obj("offering");
    if (choice != null) { // versions must match what the options screen showed
      offering = s.offerings.get(str(choice, "offeringId"));
      if (offering == null || !offering.active) throw conflict("OFFERING_UNAVAILABLE", "This service offering is no longer available. Choose another.");
      if (choice.get("expectedVersion").getAsInt() != offering.version || choice.get("expectedDivisionVersion").getAsInt() != s.divisions.get(offering.divisionId).version)
        throw conflict("OFFERING_CHANGED", "This service offering changed. Reload the options and check it again.");
      if (!offering.category.equals(category)) throw field("offering", "The offering does not belong to " + category + ".");
    }
    User lead = null, tech = null;
    String approval = null, reason = null;
    if (type.equals("SITE_VISIT") && q.has("siteVisitTeamLeadId")) {
      lead = s.users.get(q.str("siteVisitTeamLeadId"));
      if (lead == null || !lead.active || !lead.role.equals("TEAM_LEAD")) throw field("siteVisitTeamLeadId", "Choose an active Team Lead.");
    } else if (type.equals("SITE_VISIT")) {
      if (!q.bool("siteVisitTechnicianApproved", false)) throw field("siteVisitTeamLeadId", "Site Visits belong to Team Leads. Choose one, or permit a field technician with a reason.");
      approval = q.need("siteVisitApprovalReason", 3, 500);
    }
    if (lead == null && mode.equals("MANUAL")) {
      reason = q.need("assignmentReason", 3, 500);
      tech = manualPick(s, q.str("technicianId"), "technicianId", offering != null && offering.helperEligible);
    }
    Job j = newJob(s, q.user, customer, mobile, address, lat, lon, type, category, work, priority);
    j.googleMapsUrl = maps;
    if (offering != null) s.applyOffering(j, offering);
    if (lead != null) s.assign(j, lead, "TEAM_LEAD", "Site Visit for the Team Lead", q.user);
    else if (tech != null) s.assign(j, tech, "MANUAL", reason, q.user);
    else {
      User pick = s.pickTechnician(j);
      s.assign(j, pick, "AUTOMATIC", pick == null ? "No eligible technician was available" : "Automatic assignment", q.user);
    }
    if (approval != null) {
      j.siteVisitTechnicianApproved = true;
      j.siteVisitApprovedBy = q.user.fullName;
      j.siteVisitApprovalReason = approval;
    }
    return ok("message", "Job " + j.jobNumber + " created" + (j.technicianName == null ? ". No available technician qualified, so it is unassigned." : " for " + j.technicianName + "."), "job", j);
  }

  static Job newJob(Store s, User by, String customer, String mobile, String address, double lat, double lon, String type, String category, String work, String priority) {
    Job j = new Job();
    j.id = uuid();
    j.jobNumber = "JOB-" + (++s.jobSeq);
    j.createdAt = iso(j.created = now());
    j.createdById = by.id;
    j.customerName = customer;
    j.customerMobile = mobile;
    j.siteAddress = address;
    j.latitude = lat;
    j.longitude = lon;
    j.jobType = type;
    j.serviceCategory = category;
    j.natureOfWork = work;
    j.priority = priority;
    j.status = "NEW";
    if (!s.categories.containsKey(category)) throw field("serviceCategory", "Unknown service category.");
    j.itemIds.addAll(s.categories.get(category).itemIds);
    s.jobs.put(j.id, j);
    return j;
  }

  /** Manual choice: an active technician (or helper, for basic jobs) who is on duty and available. */
  static User manualPick(Store s, String id, String field, boolean helperOk) {
    User t = id == null ? null : s.users.get(id);
    if (t == null || !t.active || !(t.role.equals("FIELD_TECHNICIAN") || (t.role.equals("HELPER") && helperOk)))
      throw field(field, "Choose an active field technician" + (helperOk ? " or helper." : "."));
    s.checkDuty(t);
    if (!t.onDuty() || !"AVAILABLE".equals(t.availability)) throw field(field, t.fullName + " must be on duty and available.");
    return t;
  }

  static Object assign(Store s, StubServer.Req q, Job j) {
    String mode = q.need("mode", 1, 20), reason = q.need("reason", 3, 500);
    if (!Set.of("AUTOMATIC", "MANUAL", "TEAM_LEAD").contains(mode)) throw field("mode", "Mode must be AUTOMATIC, MANUAL or TEAM_LEAD.");
    int expected = need(q.integer("expectedVersion"), "expectedVersion");
    if (Store.DONE.contains(j.status)) throw fail(409, "This job is " + words(j.status) + " and cannot be reassigned.");
    if (Store.MOVING.contains(j.status)) throw fail(409, j.technicianName + " is " + words(j.status) + ". Ask them to pause the job first.");
    if (expected != j.assignmentVersion) throw conflict("VERSION_CHANGED", "This job's assignment changed (version " + j.assignmentVersion + "). Refresh and try again.");
    boolean siteVisit = j.jobType.equals("SITE_VISIT"), tech = !mode.equals("TEAM_LEAD");
    if (siteVisit && tech && !q.bool("approveTechnicianSiteVisit", false))
      throw field("approveTechnicianSiteVisit", "Site Visits belong to Team Leads unless a Team Lead or CEO permits a field technician.");
    User to = mode.equals("MANUAL") ? manualPick(s, q.str("assigneeId"), "assigneeId", j.helperEligible)
        : tech ? s.pickTechnician(j) : s.users.get(String.valueOf(q.str("assigneeId")));
    if (to == null && tech) throw fail(400, "No available, on-duty technician with a location from the last five minutes qualifies. The current assignment is kept.");
    if (!tech && (to == null || !to.active || !to.role.equals("TEAM_LEAD"))) throw field("assigneeId", "Choose an active Team Lead.");
    endVisit(s, j, "REASSIGNED", reason);
    s.assign(j, to, mode, reason, q.user);
    if (siteVisit) {
      j.siteVisitTechnicianApproved = tech;
      j.siteVisitApprovedBy = tech ? q.user.fullName : null;
      j.siteVisitApprovalReason = tech ? reason : null;
    }
    return ok("message", "Assigned to " + to.fullName + ".", "job", j);
  }

  /** The assigned person turns a job down; it goes back to automatic assignment, never to them again. */
  static Object reject(Store s, StubServer.Req q, Job j) {
    User u = q.user;
    if (!u.id.equals(j.technicianId)) throw fail(403, "Only the assigned person can reject this job.");
    int expected = need(q.integer("expectedVersion"), "expectedVersion");
    String reason = q.need("reason", 3, 500);
    if (!Set.of("NEW", "ACCEPTED").contains(j.status)) throw fail(409, "Only a job that has not started can be rejected. Mark it pending instead.");
    if (expected != j.assignmentVersion) throw conflict("VERSION_CHANGED", "This job's assignment changed. Refresh and try again.");
    j.rejections.add(map("technicianName", u.fullName, "employeeId", u.employeeId, "reason", reason, "createdAt", iso(now())));
    j.excluded.add(u.id);
    endVisit(s, j, "REJECTED", reason);
    s.assign(j, null, "AUTOMATIC", "Returned after rejection", u);
    User next = s.pickTechnician(j);
    if (next != null) s.assign(j, next, "AUTOMATIC", "Automatic assignment after rejection", null);
    s.syncAvailability(u);
    s.alertManagers("UPDATE", "Job " + j.jobNumber + " rejected", u.fullName + ": " + reason, "jobs", j.id);
    return ok("message", "Job rejected. It returns for automatic assignment to another eligible person.", "saved", true);
  }

  static Object progress(Store s, StubServer.Req q, Job j) {
    User u = q.user;
    if (!u.id.equals(j.technicianId)) throw fail(403, "Only the assigned person can update this job.");
    String expected = q.need("expectedStatus", 1, 30), to = q.need("status", 1, 30), notes = q.has("notes") ? q.str("notes").trim() : "";
    int version = need(q.integer("expectedAssignmentVersion"), "expectedAssignmentVersion");
    if (notes.length() > 2000) throw field("notes", "Notes must be at most 2000 characters.");
    if (!expected.equals(j.status) || version != j.assignmentVersion)
      throw conflict("JOB_CHANGED", "This job changed on the server (now " + words(j.status) + ", version " + j.assignmentVersion + "). Refresh and try again.");
    if (!NEXT.getOrDefault(j.status, Set.of()).contains(to)) throw field("status", "A job that is " + words(j.status) + " cannot move to " + words(to) + ".");
    double[] fix = q.obj("location") == null ? null : location(q.obj("location"));
    Instant now = now(), eta = null;
    LocalDate until = null;
    if (Store.MOVING.contains(to)) {
      if (!u.onDuty()) throw fail(409, "Start duty before going to a site.");
      Job other = s.jobs.values().stream().filter(x -> u.id.equals(x.technicianId) && x != j && Store.MOVING.contains(x.status)).findFirst().orElse(null);
      if (other != null) throw fail(409, "Pause " + other.jobNumber + " before starting another site.");
    }
    if (to.equals("ON_THE_WAY")) {
      eta = parseInstant("etaAt", q.str("etaAt"));
      if (eta.isBefore(now.minusSeconds(60)) || eta.isAfter(now.plus(Duration.ofMinutes(481)))) throw field("etaAt", "Expected arrival must be within the next 480 minutes.");
    }
    if (PARKED.contains(to) && notes.length() < 3) throw field("notes", to.equals("COMPLETED") ? "Describe the work completed." : "Give a reason (at least 3 characters).");
    if (to.equals("POSTPONED")) {
      try { until = LocalDate.parse(q.str("postponedUntil").substring(0, 10)); } catch (Exception e) { throw field("postponedUntil", "Choose a date like 2025-01-31."); }
      if (!until.isAfter(today()) || until.isAfter(today().plusDays(90))) throw field("postponedUntil", "Choose a date between tomorrow and 90 days from now.");
    }
    if (fix != null) updateLocation(u, fix);
    u.activityAt = now;
    Visit v = j.openVisit();
    switch (to) {
      case "ACCEPTED" -> j.acceptedAt = newVisit(j, u).acceptedAt = iso(now);
      case "ON_THE_WAY" -> {
        j.onTheWayAt = (v == null ? newVisit(j, u) : v).onTheWayAt = iso(now);
        j.etaAt = iso(eta);
        s.sms(j, "ETA");
      }
      case "WORK_STARTED" -> {
        Visit w = v == null ? newVisit(j, u) : v;
        w.workStartedAt = iso(now);
        if (j.workStartedAt == null) j.workStartedAt = w.workStartedAt;
        w.presence = fix == null ? "UNVERIFIED" : presenceState(s, j, fix[0], fix[1], fix[2] < 0 ? null : fix[2]);
        w.presenceAt = now;
        s.recordAttendance(u, now, j.jobNumber, "SITE_WORK"); // attendance starts at the first Work started of the day
      }
      case "PENDING" -> j.pendingReason = notes;
      case "CONTINUE_NEXT_DAY" -> {
        j.revisitReason = notes;
        j.nextRevisitAt = iso(istStart(today().plusDays(1)));
      }
      case "POSTPONED" -> {
        j.postponedUntil = iso(istStart(until));
        j.postponedReason = notes;
      }
      default -> { // COMPLETED
        j.completedAt = iso(now);
        j.completionNotes = notes;
      }
    }
    if (PARKED.contains(to)) endVisit(s, j, to, notes);
    j.status = to;
    if (to.equals("COMPLETED")) s.completionFor(j);
    s.syncAvailability(u);
    if (PARKED.contains(to)) s.alertManagers("UPDATE", "Job " + j.jobNumber + " " + words(to), u.fullName + ": " + notes, "jobs", j.id);
    return ok("message", "Job " + j.jobNumber + " is now " + words(to) + ".", "job", j);
  }

  static Visit newVisit(Job j, User u) {
    Visit v = new Visit();
    v.id = uuid();
    v.visitNumber = j.visits.size() + 1;
    v.technicianId = u.id;
    j.visits.add(v);
    return v;
  }

  static void endVisit(Store s, Job j, String outcome, String reason) {
    Visit v = j.openVisit();
    if (v == null) return;
    v.endedAt = iso(now());
    v.outcome = outcome;
    v.reason = reason;
    s.siteAlerts.stream().filter(a -> v.id.equals(a.visitId)).forEach(a -> a.currentState = "CLOSED");
  }

  // ---------------------------------------------------------------- service checks

  /** Dependency id to its current response revision (0 when not answered yet). */
  static Map<String, Integer> deps(Store s, Job j, Item it) {
    Map<String, Integer> m = new LinkedHashMap<>();
    for (String d : it.dependsOn) m.put(d, s.responses.containsKey(j.id + "|" + d) ? s.responses.get(j.id + "|" + d).revision : 0);
    return m;
  }

  /** Common checks before the assigned person records a check or a photo. */
  static Item checkItem(Store s, StubServer.Req q, Job j, String itemId) {
    if (!q.user.id.equals(j.technicianId)) throw fail(403, "Only the assigned person can record service checks.");
    if (!j.itemIds.contains(itemId)) throw fail(404, "This check is not part of the job.");
    if (!Store.ACTIVE.contains(j.status)) throw fail(409, "Service checks can be saved while the job is accepted, on the way or started.");
    q.user.activityAt = now();
    return s.items.get(itemId);
  }

  static Object respond(Store s, StubServer.Req q, Job j, String itemId) {
    Item it = checkItem(s, q, j, itemId);
    if (need(q.integer("expectedAssignmentVersion"), "expectedAssignmentVersion") != j.assignmentVersion)
      throw conflict("VERSION_CHANGED", "This job's assignment changed. Refresh and try again.");
    Resp cur = s.responses.get(j.id + "|" + itemId);
    Integer rev = q.integer("expectedRevision");
    if (rev == null ? cur != null : cur == null || rev != cur.revision)
      throw conflict("REVISION_CHANGED", "This check changed (revision " + (cur == null ? 0 : cur.revision) + "). Refresh and try again.");
    Map<String, Integer> deps = deps(s, j, it);
    deps.forEach((d, r) -> { if (r == 0) throw fail(409, "Complete \"" + s.items.get(d).label + "\" first."); });
    if (q.obj("expectedDependencies") != null) {
      Map<String, Integer> given = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> e : q.obj("expectedDependencies").entrySet()) given.put(e.getKey(), e.getValue().getAsInt());
      if (!given.equals(deps)) throw conflict("DEPENDENCIES_CHANGED", "An earlier check changed. Refresh and try again.");
    }
    String state = q.need("state", 2, 40), note = q.has("note") ? q.str("note").trim() : "";
    if (!state.matches("[A-Z_]+")) throw field("state", "Unknown state.");
    if (state.equals("NOT_APPLICABLE") && !it.allowNotApplicable) throw field("state", "This check cannot be marked not applicable.");
    if (note.length() > 2000) throw field("note", "Note must be at most 2000 characters.");
    List<String> ids = q.list("evidenceIds");
    for (String id : ids) {
      Evidence e = s.evidence.get(id);
      if (e == null || !e.jobId.equals(j.id) || !e.itemId.equals(itemId)) throw field("evidenceIds", "Unknown photo " + id + ".");
    }
    if (it.type.equals("PHOTO") && !state.equals("NOT_APPLICABLE") && ids.isEmpty()) throw field("evidenceIds", "Add at least one photo.");
    Resp r = new Resp();
    r.revision = (cur == null ? 0 : cur.revision) + 1;
    r.state = state;
    r.note = note;
    r.evidenceIds = ids;
    r.actorName = q.user.fullName;
    r.actorRole = q.user.role;
    r.updatedAt = iso(now());
    s.responses.put(j.id + "|" + itemId, r);
    return saved("SERVICE_REQUIREMENT_RESPONSE", q.requestId(), j.id, itemId, null, r);
  }

  /** Raw PNG upload; the upload's request id becomes the evidence id. */
  static Object upload(Store s, StubServer.Req q, Job j, String itemId, String requestId) {
    checkItem(s, q, j, itemId);
    String version = q.header("X-Job-Version");
    if (version == null || !version.trim().matches("\\d{1,9}")) throw fail(400, "X-Job-Version header is required.");
    if (Integer.parseInt(version.trim()) != j.assignmentVersion) throw conflict("VERSION_CHANGED", "This job's assignment changed. Refresh and try again.");
    byte[] b = q.raw;
    if (b.length < 45 || b.length > 3_145_728) throw fail(400, "The photo must be between 45 bytes and 3 MB.");
    if (!new String(b, 0, 16, java.nio.charset.StandardCharsets.ISO_8859_1).equals("\u0089PNG\r\n\u001a\n\u0000\u0000\u0000\rIHDR")) throw fail(400, "The photo must be a PNG image.");
    int width = ByteBuffer.wrap(b, 16, 4).getInt(), height = ByteBuffer.wrap(b, 20, 4).getInt();
    if (width <= 0 || height <= 0 || width > 10000 || height > 10000) throw fail(400, "The PNG image size is not valid.");
    String name = q.header("X-Evidence-Name") == null ? "service-photo.png" : q.header("X-Evidence-Name").replaceAll("[^A-Za-z0-9._-]", "_");
    Evidence e = new Evidence();
    e.id = requestId;
    e.jobId = j.id;
    e.itemId = itemId;
    e.filename = name.substring(0, Math.min(100, name.length()));
    e.sha256 = sha256(b);
    e.byteSize = b.length;
    e.width = width;
    e.height = height;
    e.actorName = q.user.fullName;
    e.uploadedAt = iso(now());
    e.bytes = b;
    s.evidence.put(e.id, e);
    return saved("SERVICE_EVIDENCE", requestId, j.id, itemId, e, null);
  }

  static Map<String, Object> saved(String kind, String requestId, String jobId, String itemId, Evidence e, Resp r) {
    return ok("kind", kind, "requestId", requestId, "jobId", jobId, "itemId", itemId, "evidence", e, "response", r);
  }

  // ---------------------------------------------------------------- presence

  /** ON_SITE within the site radius; UNVERIFIED without a fix accurate to that radius. */
  static String presenceState(Store s, Job j, double lat, double lon, Double accuracy) {
    int radius = s.pol("siteRadiusMeters", 100);
    if (accuracy == null || accuracy > radius) return "UNVERIFIED";
    return meters(lat, lon, j.latitude, j.longitude) <= radius ? "ON_SITE" : "OFF_SITE";
  }

  static boolean leaveApproved(Store s, Visit v) {
    return s.leaves.values().stream().anyMatch(l -> l.visitId.equals(v.id) && l.status.equals("APPROVED") && l.expiresAt.compareTo(iso(now())) > 0);
  }

  /** On each location update: follows the person against their started site; leaving without approval raises an alert. */
  static void trackPresence(Store s, User u) {
    for (Job j : s.jobs.values()) {
      Visit v = j.openVisit();
      if (!u.id.equals(j.technicianId) || !j.status.equals("WORK_STARTED") || v == null) continue;
      String before = v.presence;
      v.presence = presenceState(s, j, u.lat, u.lon, u.accuracy);
      v.presenceAt = u.locationAt;
      if (v.presence.equals("OFF_SITE") && !"OFF_SITE".equals(before) && !leaveApproved(s, v)) {
        SiteAlert a = new SiteAlert();
        a.id = uuid();
        a.kind = "UNAPPROVED_DEPARTURE";
        a.jobNumber = j.jobNumber;
        a.employeeName = u.fullName;
        a.employeeId = u.employeeId;
        a.currentState = "OPEN";
        a.createdAt = iso(now());
        a.visitId = v.id;
        s.siteAlerts.add(a);
        s.alertManagers("UPDATE", "Left site without approval", u.fullName + " left " + j.jobNumber + ".", "site-presence", j.id);
      }
      if (v.presence.equals("ON_SITE")) s.siteAlerts.stream().filter(a -> v.id.equals(a.visitId)).forEach(a -> a.currentState = "CLOSED");
    }
  }

  // ---------------------------------------------------------------- priority offers

  static void expireOffers(Store s) {
    s.offers.values().stream().filter(f -> f.status.equals("OFFERED") && !f.expiresAt.isAfter(now())).forEach(f -> f.status = "EXPIRED");
  }

  static Offer openOffer(Store s, StubServer.Req q) {
    expireOffers(s);
    Offer f = s.offers.get(q.p(1));
    if (f == null || !f.technicianId.equals(q.user.id)) throw fail(404, "Offer not found.");
    if (!f.status.equals("OFFERED")) throw fail(409, "This offer is " + words(f.status) + ". Ask management to review it.");
    return f;
  }

  static Object createOffer(Store s, StubServer.Req q) {
    User t = s.users.get(q.need("technicianId", 1, 64));
    if (t == null || !t.active || !TECH.contains(t.role)) throw field("technicianId", "Choose an active field technician or helper.");
    String reason = q.need("reason", 3, 500), approval = q.has("approval_reason") ? q.need("approval_reason", 3, 500) : q.need("approvalReason", 3, 500);
    JsonObject d = q.has("job_draft") ? q.obj("job_draft") : q.obj("jobDraft");
    for (String k : List.of("customerName", "serviceCategory", "natureOfWork", "siteAddress", "priority"))
      if (d == null || str(d, k) == null || str(d, k).isBlank()) throw field("job_draft." + k, label(k) + " is required.");
    if (!s.categories.containsKey(str(d, "serviceCategory"))) throw field("job_draft.serviceCategory", "Unknown service category.");
    Integer minutes = q.integer("expiresInMinutes");
    if (minutes != null && (minutes < 5 || minutes > 240)) throw field("expiresInMinutes", "Expiry must be 5 to 240 minutes.");
    expireOffers(s);
    if (s.offers.values().stream().anyMatch(f -> f.technicianId.equals(t.id) && f.status.equals("OFFERED"))) throw fail(409, t.fullName + " already has an open urgent offer.");
    Offer f = new Offer();
    f.id = uuid();
    f.status = "OFFERED";
    f.reason = reason;
    f.draft = d.deepCopy();
    f.technicianId = t.id;
    f.approvalReason = approval;
    f.createdById = q.user.id;
    f.expiresAt = (f.createdAt = now()).plus(Duration.ofMinutes(minutes == null ? s.pol("priorityOfferMinutes", 30) : minutes));
    s.offers.put(f.id, f);
    s.alert(t.id, "PRIORITY", "Urgent service offer", Store.draftLine(d), "priority-services", null);
    return ok("message", "Urgent service offered to " + t.fullName + ".", "request", offer(s, f));
  }

  /** PriorityServiceOffer uses snake_case keys; the current site is live while the offer is open. */
  static Map<String, Object> offer(Store s, Offer f) {
    if (f.status.equals("OFFERED")) f.currentJobId = s.currentJobOf(s.users.get(f.technicianId));
    Job current = f.currentJobId == null ? null : s.jobs.get(f.currentJobId), made = f.jobId == null ? null : s.jobs.get(f.jobId);
    return map("id", f.id, "status", f.status, "reason", f.reason, "job_draft", f.draft, "current_job_id", f.currentJobId,
        "current_job_number", current == null ? null : current.jobNumber, "current_job_status", current == null ? null : current.status,
        "job_id", f.jobId, "job_number", made == null ? null : made.jobNumber, "approval_reason", f.approvalReason, "expires_at", iso(f.expiresAt),
        "technician_id", f.technicianId, "technician_name", s.users.get(f.technicianId).fullName, "decline_reason", f.declineReason);
  }

  // ---------------------------------------------------------------- small helpers

  static Stream<Job> visible(Store s, User u) { return s.jobs.values().stream().filter(j -> s.canSee(u, j)); }

  static Job raw(Store s, String id) {
    Job j = s.jobs.get(id);
    if (j == null) throw fail(404, "Job not found.");
    return j;
  }

  static Completion completion(Store s, StubServer.Req q) {
    Completion c = s.completions.get(q.p(1));
    if (c == null) throw fail(404, "Completion not found.");
    return c;
  }

  static <T> List<T> newest(java.util.Collection<T> items) {
    List<T> list = new ArrayList<>(items);
    Collections.reverse(list);
    return list;
  }

  static boolean matches(Job j, String text) {
    for (String v : new String[] {j.jobNumber, j.customerName, j.customerMobile, j.siteAddress, j.natureOfWork, j.serviceCategory, j.technicianName, j.technicianEmployeeId})
      if (v != null && v.toLowerCase().contains(text)) return true;
    return false;
  }

  static boolean inState(Job j, String state) {
    return switch (state) {
      case "OPEN" -> !Store.DONE.contains(j.status);
      case "UNASSIGNED" -> j.technicianId == null && !Store.DONE.contains(j.status);
      case "PENDING", "POSTPONED", "CONTINUE_NEXT_DAY", "COMPLETED" -> j.status.equals(state);
      default -> true;
    };
  }

  static Map<String, Object> technician(Store s, User u, boolean lead) {
    s.checkDuty(u);
    boolean free = u.onDuty() && "AVAILABLE".equals(u.availability);
    String reason = lead ? "Team Lead" : !u.onDuty() ? "Off duty" : !free ? "Busy" : u.role.equals("HELPER") ? "Helper · basic services only" : null;
    return map("id", u.id, "name", u.fullName, "employeeId", u.employeeId, "hasRecentLocation", s.recentLocation(u),
        "availability", u.availability, "onDuty", u.onDuty(), "eligible", lead || free, "availabilityReason", reason);
  }

  static Object receipt(Store s, String kind, String requestId, String scope, User u) {
    Receipt rc = s.receipt(kind, requestId);
    return ok("saved", rc != null && rc.scope.equals(scope) && (rc.userId.equals(u.id) || MGR.contains(u.role)));
  }

  /** Reads a StatusLocation {latitude, longitude, accuracyMeters, recordedAt, isMock}: lat, lon, accuracy (-1 if none), epoch second. */
  static double[] location(JsonObject o) {
    try {
      double lat = o.get("latitude").getAsDouble(), lon = o.get("longitude").getAsDouble();
      double acc = o.has("accuracyMeters") && !o.get("accuracyMeters").isJsonNull() ? o.get("accuracyMeters").getAsDouble() : -1;
      Instant at = o.has("recordedAt") ? parseInstant("location.recordedAt", o.get("recordedAt").getAsString()) : now();
      if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw field("location", "Location is out of range.");
      if (at.isBefore(now().minus(Duration.ofMinutes(10))) || at.isAfter(now().plus(Duration.ofMinutes(2))))
        throw field("location", "The location is not current. Capture a fresh location and retry.");
      return new double[] {lat, lon, acc, at.getEpochSecond()};
    } catch (NullPointerException | IllegalStateException | UnsupportedOperationException e) {
      throw field("location", "Location needs latitude, longitude and recordedAt.");
    }
  }

  static void updateLocation(User u, double[] fix) {
    Instant at = Instant.ofEpochSecond((long) fix[3]);
    if (at.isAfter(now())) at = now();
    if (u.locationAt != null && !at.isAfter(u.locationAt)) return;
    u.lat = fix[0];
    u.lon = fix[1];
    u.accuracy = fix[2] < 0 ? null : fix[2];
    u.locationAt = at;
  }

  static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }

  static <T extends Number> T need(T v, String field) {
    if (v == null) throw field(field, label(field) + " is required.");
    return v;
  }
}
