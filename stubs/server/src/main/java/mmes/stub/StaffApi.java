/*
 * MMES stub server: a stand-in for the app's real backend, for local runs and tests only.
 *
 * StaffApi: health, sign-in and passwords, users, skills, profile, duty and location, availability,
 * team and shift extensions, staff alerts, duty alerts and attendance (with corrections).
 */
package mmes.stub;

import static mmes.stub.JobApi.need;
import static mmes.stub.StubServer.*;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mmes.stub.Store.*;

final class StaffApi {
  private StaffApi() {}

  static void register(StubServer r, Store s) {
    r.open("GET", "health", q -> ok("application", "MMES Field Service", "server", "MMES stub server 1.0", "timestamp", iso(now()), "database", "Connected"));

    // ------------------------------------------------------------ sign-in and passwords
    r.open("POST", "api/auth/login", q -> {
      String employeeId = q.need("employeeId", 1, 40), password = q.str("password");
      if (password == null || password.isEmpty()) throw field("password", "Password is required.");
      User u = s.users.values().stream().filter(x -> x.employeeId.equalsIgnoreCase(employeeId)).findFirst().orElse(null);
      if (u != null && u.pwHash == null) throw fail(401, "Set your password with the setup link first.");
      if (u == null || !s.checkPassword(u, password)) throw fail(401, "Employee ID or password is incorrect.");
      if (!u.active) throw fail(403, "This account is inactive. Contact your administrator.");
      String token = token(32);
      s.tokens.put(token, u.id);
      return ok("token", token, "message", "Signed in.", "user", map("id", u.id, "employeeId", u.employeeId, "fullName", u.fullName, "role", u.role));
    });

    r.add("POST", "api/auth/password/change", ANY, q -> {
      if (!s.checkPassword(q.user, q.str("currentPassword"))) throw field("currentPassword", "Current password is incorrect.");
      String next = newPassword(q, "newPassword");
      if (next.equals(q.str("currentPassword"))) throw field("newPassword", "Choose a password different from the current one.");
      s.setPassword(q.user, next);
      s.revokeTokens(q.user); // the app signs out after a change
      return ok("message", "Password changed. Sign in again with the new password.", "saved", true);
    });

    // The one-time setup link from user creation: a small page plus its two API calls.
    r.open("GET", "password-setup", q -> new Raw(200, "text/html; charset=utf-8", SETUP_PAGE.getBytes(StandardCharsets.UTF_8), Map.of()));
    r.open("GET", "api/auth/password-setup/([0-9a-f]{64})", q -> {
      User u = setupUser(s, q.p(1));
      return ok("employeeId", u.employeeId, "fullName", u.fullName);
    });
    r.open("POST", "api/auth/password-setup", q -> {
      String t = q.need("token", 64, 64);
      User u = setupUser(s, t);
      s.setPassword(u, newPassword(q, "password"));
      s.setupTokens.remove(t);
      s.revokeTokens(u);
      return ok("message", "Password set. Sign in with employee ID " + u.employeeId + ".", "employeeId", u.employeeId);
    });

    // ------------------------------------------------------------ users (CEO; team leads may read the directory)
    r.add("GET", "api/capabilities", ANY, q -> ok("skills", s.skills.values()));
    r.add("GET", "api/users", MGR, q -> ok("users", s.users.values().stream().map(u -> account(s, u)).toList()));

    r.add("POST", "api/users", CEO, q -> s.once("USER_CREATE", q.requestId(), "users", q.user, () -> {
      String name = q.need("fullName", 2, 100), role = q.need("role", 1, 40), mobile = q.str("mobile"), email = q.str("email");
      if (!Store.ROLES.contains(role) || role.equals("CEO")) throw field("role", "Choose Team Lead, Field Technician, Helper or Marketing Telecaller.");
      List<String> skillIds = checkSkills(s, role, q.list("skillIds"));
      if (mobile != null && !mobile.isBlank() && !mobile.trim().matches("\\+?[0-9]{10,15}")) throw field("mobile", "Mobile must be 10 to 15 digits.");
      if (email != null && !email.isBlank() && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw field("email", "Email address is not valid.");
      User u = new User();
      u.id = uuid();
      do u.employeeId = "E" + (++s.employeeSeq); while (s.users.values().stream().anyMatch(x -> x.employeeId.equals(u.employeeId)));
      u.fullName = name;
      u.role = role;
      u.mobile = mobile == null || mobile.isBlank() ? null : mobile.trim();
      u.email = email == null || email.isBlank() ? null : email.trim();
      u.skillIds.addAll(skillIds);
      s.users.put(u.id, u);
      return ok("message", "Employee " + u.employeeId + " added. Share the password setup link.", "user", account(s, u), "setupPath", setupPath(s, u));
    }));

    r.add("POST", "api/users/([^/]+)/status", CEO, q -> s.once("USER_STATUS", q.requestId(), q.p(1), q.user, () -> {
      User u = s.user(q.p(1));
      String status = q.need("status", 1, 20);
      if (!Set.of("ACTIVE", "INACTIVE").contains(status)) throw field("status", "Status must be ACTIVE or INACTIVE.");
      q.need("reason", 3, 500);
      if (u.id.equals(q.user.id)) throw field("status", "You cannot change your own employment status.");
      if (u.role.equals("CEO")) throw fail(403, "A CEO account's status cannot be changed here.");
      u.active = status.equals("ACTIVE");
      u.employmentStatus = status;
      int review = 0;
      if (!u.active) { // signed out at once; accepted jobs stay with them until a manager hands them over
        s.revokeTokens(u);
        s.endDuty(u);
        if ((review = s.activeJobs(u)) > 0) s.alertManagers("UPDATE", "Handover review needed", u.fullName + " is inactive with " + review + " accepted job(s).", "jobs", null);
      }
      return ok("message", u.fullName + " is now " + status + ".", "saved", true, "setupPath", null, "employeeId", u.employeeId, "activeJobsNeedingReview", review);
    }));

    r.add("POST", "api/users/([^/]+)/password-setup-link", CEO, q -> {
      User u = s.user(q.p(1));
      if (!u.active) throw fail(409, "Activate this employee before sending a setup link.");
      return ok("message", "Setup link ready. It works once, for 24 hours.", "saved", true, "setupPath", setupPath(s, u), "employeeId", u.employeeId, "activeJobsNeedingReview", null);
    });

    // ------------------------------------------------------------ skills: technicians propose, managers review
    r.add("GET", "api/skill-requests", MGR, q -> ok("requests", s.skillRequests.values().stream()
        .filter(x -> x.status.equals("PENDING")).map(x -> skillRequest(s, x)).toList()));

    r.add("GET", "api/skill-requests/me", TECH, q -> ok(
        "skills", s.skills.values().stream().filter(k -> k.active && (k.basicService || !q.user.role.equals("HELPER"))).toList(),
        "approved", q.user.skillIds.stream().map(s.skills::get).toList(),
        "requests", JobApi.newest(s.skillRequests.values()).stream().filter(x -> x.userId.equals(q.user.id)).map(x -> skillRequest(s, x)).toList()));

    r.add("POST", "api/skill-requests", TECH, q -> s.once("SKILL_PROPOSAL", q.requestId(), "skills", q.user, () -> {
      List<String> ids = checkSkills(s, q.user.role, q.list("skillIds"));
      String note = q.has("note") ? q.str("note").trim() : "";
      if (ids.isEmpty()) throw field("skillIds", "Choose at least one skill.");
      if (note.length() > 500) throw field("note", "Note must be at most 500 characters.");
      if (s.skillRequests.values().stream().anyMatch(x -> x.userId.equals(q.user.id) && x.status.equals("PENDING")))
        throw fail(409, "You already have a skill request waiting for review. Withdraw it to send a new one.");
      SkillReq x = new SkillReq();
      x.id = uuid();
      x.userId = q.user.id;
      x.skillIds = ids;
      x.note = note;
      x.status = "PENDING";
      x.createdAt = now();
      s.skillRequests.put(x.id, x);
      s.alertManagers("UPDATE", "Skill request", q.user.fullName + " asked for a skill review.", "skills", null);
      return ok("message", "Skill request sent for review.", "saved", true);
    }));

    r.add("POST", "api/skill-requests/([^/]+)/review", MGR, q -> {
      SkillReq x = s.skillRequests.get(q.p(1));
      if (x == null) throw fail(404, "Skill request not found.");
      String decision = decision(q), reason = q.need("reason", 3, 500);
      if (!x.status.equals("PENDING")) return reviewed(x.status, decision);
      x.status = decision;
      x.reviewReason = reason;
      User u = s.users.get(x.userId);
      if (decision.equals("APPROVED")) u.skillIds = new ArrayList<>(x.skillIds.stream().filter(id -> s.skills.get(id).active).toList());
      s.alert(u.id, "UPDATE", "Skill request " + words(decision), reason, "skills", null);
      return ok("message", "Skill request " + words(decision) + ".", "saved", true);
    });

    r.add("POST", "api/skill-requests/([^/]+)/withdraw", TECH, q -> {
      SkillReq x = s.skillRequests.get(q.p(1));
      if (x == null || !x.userId.equals(q.user.id)) throw fail(404, "Skill request not found.");
      if (!x.status.equals("PENDING")) return reviewed(x.status, "WITHDRAWN");
      x.status = "WITHDRAWN";
      return ok("message", "Skill request withdrawn.", "saved", true);
    });

    // ------------------------------------------------------------ profile, duty, location, availability
    r.add("GET", "api/operations/profile", ANY, q -> {
      User u = q.user;
      boolean duty = DUTY.contains(u.role);
      return ok("profile", map("id", u.id, "employeeId", u.employeeId, "fullName", u.fullName, "role", u.role, "mobile", u.mobile, "email", u.email,
          "availability", duty ? u.availability : null, "dutyStartedAt", iso(u.dutyStartedAt), "dutyEndsAt", iso(u.dutyEndsAt),
          "locationUpdatedAt", iso(u.locationAt), "skills", u.skillIds.stream().map(id -> s.skills.get(id).name).toList(), "activeAssignments", s.activeJobs(u)));
    });

    // "Refresh duty time": applies an approved extension to the running duty.
    r.add("GET", "api/duty/status", DUTY, q -> {
      boolean extended = q.user.onDuty() && s.applyExtension(q.user);
      return duty(q.user, !q.user.onDuty() ? "Duty is not active." : extended ? "Approved extension applied." : "Duty is active.", extended);
    });

    r.add("POST", "api/duty/start", DUTY, q -> {
      User u = q.user;
      if (u.onDuty()) return duty(u, "Duty already started.", s.applyExtension(u));
      int hour = now().atZone(IST).getHour(), from = s.pol("dutyStartFromHourIst", 7);
      if (hour < from) throw fail(403, "Start duty from " + from + ":00 AM IST using an active technician account.");
      u.dutyStartedAt = u.activityAt = now();
      u.dutyEndsAt = now().plus(Duration.ofHours(s.pol("dutyHours", 9)));
      boolean extended = s.applyExtension(u);
      s.syncAvailability(u);
      String kind = hour < s.pol("earlyBeforeHourIst", 10) ? "EARLY" : hour >= s.pol("lateFromHourIst", 19) ? "LATE" : null;
      if (kind != null) { // early and late starts notify the CEO and team leads
        DutyAlert a = new DutyAlert();
        a.id = uuid();
        a.kind = kind;
        a.startedAt = iso(now());
        a.technicianName = u.fullName;
        a.employeeId = u.employeeId;
        s.dutyAlerts.add(0, a);
        s.alertManagers("DUTY", label(words(kind)) + " duty start", u.fullName + " started duty.", "duty", null);
      }
      // With no assigned job, Start duty records attendance; otherwise the first Work started does.
      if (s.jobs.values().stream().noneMatch(j -> u.id.equals(j.technicianId) && !Store.DONE.contains(j.status))) s.recordAttendance(u, now(), null, "DUTY_START");
      return duty(u, "Duty started.", extended);
    });

    r.add("POST", "api/duty/end", DUTY, q -> {
      boolean was = q.user.onDuty();
      s.endDuty(q.user); // no job status changes automatically
      return duty(q.user, was ? "Duty ended." : "Duty was not active.", false);
    });

    r.add("POST", "api/technicians/location", DUTY, q -> {
      User u = q.user;
      if (!u.onDuty()) throw fail(409, "Duty is not active. Start duty to share your location.");
      double lat = need(q.dbl("latitude"), "latitude"), lon = need(q.dbl("longitude"), "longitude");
      if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw field("latitude", "Location is out of range.");
      Instant at = parseInstant("recordedAt", q.str("recordedAt"));
      if (at.isAfter(now().plus(Duration.ofMinutes(2)))) throw field("recordedAt", "Location time is in the future.");
      if (u.locationAt == null || at.isAfter(u.locationAt)) {
        JobApi.updateLocation(u, new double[] {lat, lon, q.has("accuracyMeters") ? q.dbl("accuracyMeters") : -1, at.getEpochSecond()});
        JobApi.trackPresence(s, u);
      }
      s.applyExtension(u);
      return ok("message", "Location recorded.", "recordedAt", iso(at), "dutyEndsAt", iso(u.dutyEndsAt));
    });

    r.add("POST", "api/operations/availability", DUTY, q -> {
      String value = q.need("availability", 1, 20);
      if (!Set.of("AVAILABLE", "BUSY").contains(value)) throw field("availability", "Availability must be AVAILABLE or BUSY.");
      if (!q.user.onDuty()) throw fail(409, "Start duty before changing availability.");
      int active = s.activeJobs(q.user);
      if (value.equals("AVAILABLE") && active > 0) throw fail(409, active + " active assignment(s) keep you Busy.");
      q.user.availability = value;
      return ok("message", "You are now " + label(words(value)) + ".");
    });

    // ------------------------------------------------------------ team and shift extensions
    // The office priority tool (telecallers too) picks technicians from this list.
    r.add("GET", "api/operations/team", OFFICE, q -> ok("team", s.byRole("FIELD_TECHNICIAN", "HELPER").stream().map(u -> {
      s.checkDuty(u);
      return map("id", u.id, "fullName", u.fullName, "employeeId", u.employeeId, "availability", u.availability, "dutyEndsAt", iso(u.dutyEndsAt), "locationUpdatedAt", iso(u.locationAt));
    }).toList()));

    r.add("POST", "api/operations/shift-extensions", MGR, q -> {
      User t = s.users.get(q.need("technicianId", 1, 64));
      if (t == null || !t.active || !DUTY.contains(t.role)) throw field("technicianId", "Choose an active field team member.");
      Instant start = parseInstant("startsAt", q.str("startsAt")), end = parseInstant("endsAt", q.str("endsAt"));
      String reason = q.need("reason", 3, 500);
      if (!end.isAfter(start) || !end.isAfter(now())) throw field("endsAt", "The end must be after the start and in the future.");
      if (Duration.between(start, end).toMinutes() > 12 * 60 + 5) throw field("endsAt", "An extension can be at most 12 hours.");
      if (start.isBefore(now().minus(Duration.ofHours(1)))) throw field("startsAt", "The start cannot be in the past.");
      ShiftExt x = new ShiftExt();
      x.id = uuid();
      x.technicianId = t.id;
      x.technicianName = t.fullName;
      x.startsAt = iso(start);
      x.endsAt = iso(end);
      x.reason = reason;
      x.approvedByName = q.user.fullName;
      s.extensions.add(x);
      s.alert(t.id, "UPDATE", "Shift extension approved", "Duty may run until " + end.atZone(IST).toLocalTime() + " IST. Tap Refresh duty time to apply it.", "duty", null);
      return ok("message", "Shift extension approved for " + t.fullName + ".");
    });

    r.add("GET", "api/operations/shift-extensions", FIELD, q -> ok("extensions", s.extensions.stream()
        .filter(x -> MGR.contains(q.user.role) || x.technicianId.equals(q.user.id)).sorted(Comparator.comparing((ShiftExt x) -> x.endsAt).reversed()).limit(100).toList()));

    // ------------------------------------------------------------ staff alerts (newest first, 20 a page) and duty alerts
    r.add("GET", "api/operations/alerts", ANY, q -> {
      long before = Long.MAX_VALUE;
      if (q.q("cursor") != null) {
        String c = unb64(q.q("cursor"));
        if (!c.matches("a\\d{1,18}")) throw fail(400, "Invalid cursor.");
        before = Long.parseLong(c.substring(1));
      }
      long limit = before;
      List<Alert> older = JobApi.newest(s.alerts.getOrDefault(q.user.id, List.of())).stream().filter(a -> a.seq < limit).toList();
      List<Alert> page = older.subList(0, Math.min(20, older.size()));
      boolean more = older.size() > 20;
      // Tickets still waiting for the person's answer stay as ongoing notifications.
      List<Map<String, Object>> active = s.jobs.values().stream().filter(j -> q.user.id.equals(j.technicianId) && j.status.equals("NEW"))
          .sorted(Comparator.comparing((Job j) -> j.assignedAt)).map(j -> map("id", "assignment-" + j.id + "-" + j.assignmentVersion, "kind", "ASSIGNMENT",
              "title", "New ticket " + j.jobNumber, "body", j.customerName + " · " + j.serviceCategory + " · " + j.siteAddress,
              "createdAt", iso(j.assignedAt), "route", "jobs", "jobId", j.id)).toList();
      return ok("ownerId", q.user.id, "role", q.user.role, "events", page, "activeAssignments", active, "hasMore", more,
          "nextCursor", more ? b64("a" + page.get(19).seq) : null, "generatedAt", iso(now()));
    });

    r.add("GET", "api/operations/duty-alerts", MGR, q -> ok("alerts", s.dutyAlerts.stream().filter(a -> istDate(Instant.parse(a.startedAt)).equals(today())).toList()));

    // ------------------------------------------------------------ attendance (IST days)
    r.add("GET", "api/operations/attendance", FIELD, q -> ok("attendance", s.attendance.values().stream()
        .filter(a -> a.workDate.equals(today().toString())).sorted(Comparator.comparing((Attendance a) -> a.firstSiteStartedAt)).map(a -> {
          User u = s.users.get(a.userId);
          return map("employeeId", u.employeeId, "technicianName", u.fullName, "firstSiteStartedAt", iso(a.firstSiteStartedAt), "jobNumber", a.jobNumber == null ? "" : a.jobNumber);
        }).toList()));

    r.add("GET", "api/operations/attendance/my-history", ANY, q -> {
      YearMonth current = YearMonth.from(today()), month;
      try { month = q.q("month") == null || q.q("month").isBlank() ? current : YearMonth.parse(q.q("month")); } catch (Exception e) { throw field("month", "Month must look like 2025-01."); }
      if (month.isAfter(current)) throw field("month", "That month has not started yet.");
      String prefix = month + "-";
      return ok("employeeId", q.user.employeeId, "employeeName", q.user.fullName, "month", month.toString(), "currentMonth", current.toString(),
          "today", today().toString(), "generatedAt", iso(now()),
          "attendance", s.attendance.values().stream().filter(a -> a.userId.equals(q.user.id) && a.workDate.startsWith(prefix))
              .sorted(Comparator.comparing((Attendance a) -> a.workDate).reversed()).map(a -> map("workDate", a.workDate, "firstSiteStartedAt", iso(a.firstSiteStartedAt),
                  "jobNumber", a.jobNumber, "source", a.source, "originalFirstSiteStartedAt", iso(a.original), "reviewerName", a.reviewerName)).toList(),
          "corrections", JobApi.newest(s.corrections.values()).stream().filter(c -> c.userId.equals(q.user.id) && c.workDate.startsWith(prefix)).map(c -> correction(s, c, q.user)).toList());
    });

    r.add("POST", "api/operations/attendance/corrections", DUTY, q -> s.once("ATTENDANCE_CORRECTION", q.requestId(), "attendance", q.user, () -> {
      LocalDate date;
      try { date = LocalDate.parse(q.str("workDate")); } catch (Exception e) { throw field("workDate", "Work date must look like 2025-01-31."); }
      if (date.isAfter(today()) || date.isBefore(today().minusDays(60))) throw field("workDate", "Choose a date within the last 60 days.");
      Instant at = parseInstant("requestedStartedAt", q.str("requestedStartedAt"));
      if (!istDate(at).equals(date) || at.isAfter(now())) throw field("requestedStartedAt", "Work started must fall on the work date (IST) and not in the future.");
      String reason = q.need("reason", 10, 1000);
      if (s.corrections.values().stream().anyMatch(c -> c.userId.equals(q.user.id) && c.workDate.equals(date.toString()) && c.status.equals("PENDING")))
        throw fail(409, "A correction for this date is already waiting for review.");
      Correction c = new Correction();
      c.id = uuid();
      c.userId = q.user.id;
      c.workDate = date.toString();
      c.requestedStartedAt = at;
      c.reason = reason;
      c.status = "PENDING";
      c.createdAt = now();
      s.corrections.put(c.id, c);
      s.alertManagers("UPDATE", "Attendance correction", q.user.fullName + " asked to correct " + c.workDate + ".", "attendance", null);
      return ok("message", "Correction sent for review.", "id", c.id, "replayed", false);
    }));

    r.add("GET", "api/operations/attendance/corrections/pending", MGR, q -> ok("requests", s.corrections.values().stream()
        .filter(c -> c.status.equals("PENDING")).limit(200).map(c -> correction(s, c, q.user)).toList(), "limit", 200));

    r.add("POST", "api/operations/attendance/corrections/([^/]+)/review", MGR, q -> {
      Correction c = s.corrections.get(q.p(1));
      if (c == null) throw fail(404, "Correction not found.");
      String decision = decision(q), reason = q.need("reason", 3, 500);
      if (c.userId.equals(q.user.id)) throw fail(403, "You cannot review your own correction.");
      if (!c.status.equals("PENDING")) {
        reviewed(c.status, decision); // a different decision is a conflict
        return ok("message", "Already " + words(decision) + ".", "id", c.id, "replayed", true);
      }
      c.status = decision;
      c.reviewReason = reason;
      c.reviewerName = q.user.fullName;
      if (decision.equals("APPROVED")) {
        s.recordAttendance(s.users.get(c.userId), c.requestedStartedAt, null, "CORRECTION");
        Attendance a = s.attendance.get(c.userId + "|" + c.workDate);
        if (a.original == null && !a.source.equals("CORRECTION")) a.original = a.firstSiteStartedAt;
        c.original = a.original;
        a.firstSiteStartedAt = c.requestedStartedAt;
        a.source = "CORRECTION";
        a.reviewerName = q.user.fullName;
      }
      s.alert(c.userId, "UPDATE", "Attendance correction " + words(decision), c.workDate + ": " + reason, "attendance", null);
      return ok("message", "Correction " + words(decision) + ".", "id", c.id, "replayed", false);
    });
  }

  // ---------------------------------------------------------------- views and checks

  static Map<String, Object> account(Store s, User u) {
    return map("id", u.id, "employeeId", u.employeeId, "fullName", u.fullName, "role", u.role, "isActive", u.active, "mobile", u.mobile, "email", u.email,
        "employmentStatus", u.employmentStatus, "skills", TECH.contains(u.role) ? u.skillIds.stream().map(id -> s.skills.get(id).name).toList() : null);
  }

  static Map<String, Object> skillRequest(Store s, SkillReq x) {
    User u = s.users.get(x.userId);
    return map("id", x.id, "employeeName", u.fullName, "employeeId", u.employeeId, "role", u.role, "status", x.status, "skillIds", x.skillIds,
        "skills", x.skillIds.stream().map(s.skills::get).toList(), "note", x.note, "reviewReason", x.reviewReason);
  }

  static Map<String, Object> correction(Store s, Correction c, User viewer) {
    User u = s.users.get(c.userId);
    Attendance a = s.attendance.get(c.userId + "|" + c.workDate);
    return map("id", c.id, "workDate", c.workDate, "requestedStartedAt", iso(c.requestedStartedAt), "reason", c.reason, "status", c.status,
        "employeeId", u.employeeId, "employeeName", u.fullName, "createdAt", iso(c.createdAt), "reviewerName", c.reviewerName, "reviewReason", c.reviewReason,
        "isOwnRequest", c.userId.equals(viewer.id), "originalFirstSiteStartedAt", iso(c.status.equals("APPROVED") ? c.original : a == null ? null : a.firstSiteStartedAt),
        "jobNumber", a == null ? null : a.jobNumber);
  }

  static Map<String, Object> duty(User u, String message, boolean extended) {
    return ok("message", message, "dutyStartedAt", iso(u.dutyStartedAt), "dutyEndsAt", iso(u.dutyEndsAt),
        "dutyPolicy", u.onDuty() ? (extended ? "EXTENDED" : "STANDARD") : null, "availability", u.availability);
  }

  static String decision(StubServer.Req q) {
    String d = q.need("decision", 1, 20);
    if (!Set.of("APPROVED", "REJECTED").contains(d)) throw field("decision", "Decision must be APPROVED or REJECTED.");
    return d;
  }

  /** A review of something already decided: the same decision again is a harmless repeat, another one a conflict. */
  static Object reviewed(String status, String decision) {
    if (status.equals(decision)) return ok("message", "Already " + words(status) + ".", "saved", true);
    throw fail(409, "This request was already " + words(status) + ".");
  }

  static List<String> checkSkills(Store s, String role, List<String> ids) {
    if (!ids.isEmpty() && !TECH.contains(role)) throw field("skillIds", "Only field technicians and helpers carry skills.");
    for (String id : ids) {
      Skill k = s.skills.get(id);
      if (k == null || !k.active) throw field("skillIds", "Unknown or retired skill: " + id);
      if (role.equals("HELPER") && !k.basicService) throw field("skillIds", "Helpers may choose basic services only.");
    }
    return new ArrayList<>(new LinkedHashSet<>(ids));
  }

  /** New passwords: 8 characters to 72 bytes (a bcrypt-style limit, as the app checks). */
  static String newPassword(StubServer.Req q, String field) {
    String p = q.str(field);
    if (p == null || p.length() < 8) throw field(field, "The new password needs at least 8 characters.");
    if (p.getBytes(StandardCharsets.UTF_8).length > 72) throw field(field, "The new password must be at most 72 bytes.");
    return p;
  }

  static String setupPath(Store s, User u) {
    s.setupTokens.values().removeIf(t -> t.userId.equals(u.id));
    String t = token(32);
    SetupToken st = new SetupToken();
    st.userId = u.id;
    st.expiresAt = now().plus(Duration.ofHours(24));
    s.setupTokens.put(t, st);
    return "/password-setup?token=" + t;
  }

  static User setupUser(Store s, String token) {
    SetupToken st = s.setupTokens.get(token);
    if (st == null || now().isAfter(st.expiresAt)) throw fail(404, "This setup link is not valid any more. Ask for a new one.");
    if (!s.users.get(st.userId).active) throw fail(403, "This account is inactive.");
    return s.users.get(st.userId);
  }

  static final String SETUP_PAGE = """
      <!doctype html><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>MMES password setup</title>
      <body style="font-family:sans-serif;max-width:28em;margin:2em auto"><h1>Set your MMES password</h1><p id="who"></p>
      <form id="f"><input id="p" type="password" minlength="8" placeholder="New password (8+ characters)" required> <button>Set password</button></form><p id="out"></p>
      <script>
      const t = new URLSearchParams(location.search).get('token') || '', base = location.pathname.replace(/password-setup$/, 'api/auth/password-setup');
      const show = (id, j) => document.getElementById(id).textContent = j.fullName ? j.fullName + ' (' + j.employeeId + ')' : j.message;
      fetch(base + '/' + t).then(r => r.json()).then(j => show('who', j));
      document.getElementById('f').onsubmit = e => { e.preventDefault(); fetch(base, {method: 'POST', headers: {'Content-Type': 'application/json'},
        body: JSON.stringify({token: t, password: document.getElementById('p').value})}).then(r => r.json()).then(j => show('out', {message: j.message})); };
      </script>
      """;
}
