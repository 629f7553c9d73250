/*
 * MMES stub server: a stand-in for the app's real backend, for local runs and tests only.
 *
 * OfficeApi: what the office WebView pages reach through the app's /api proxy: material documents
 * with a generated PDF (and its X-MMES-PDF-SHA256 / X-MMES-Document-State headers), the service
 * catalogue, and generic per-tool office records with the tools' role-based access.
 */
package mmes.stub;

import static mmes.stub.StubServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mmes.stub.Store.*;

final class OfficeApi {
  private OfficeApi() {}

  /** Office tool keys and access levels as the app's office workspace lists them (0: CEO, TL, telecaller; 1: CEO, TL; 2: CEO). */
  static final Map<String, Integer> TOOLS = new LinkedHashMap<>();

  static {
    for (String k : "leads customers products requests marketing social-dm".split(" ")) TOOLS.put(k, 0);
    for (String k : "social-replies dm-readiness public-media website-readiness services requirements availability bookings care warranties invoiceDrafts customerIntake inventory amc".split(" ")) TOOLS.put(k, 1);
    for (String k : "purchases expenses ledger tax irp notifications notification-outbox payment-readiness integration-deliveries business-readiness dashboard users".split(" ")) TOOLS.put(k, 2);
  }

  static final class Line { String name, unit; double quantity; }
  static final class Doc { String id, number, type, technicianId, jobId, note, createdAt, createdById, cancelReason, cancelledAt; boolean cancelled; List<Line> items = new ArrayList<>(); }
  static final class Rec { String id, createdAt, updatedAt, createdByName; int version = 1; JsonObject data; }

  static void register(StubServer r, Store s) {
    // ------------------------------------------------------------ material documents (technicians and helpers: their own)
    r.add("GET", "api/material-documents", FIELD, q -> ok("documents", JobApi.newest(s.documents.values()).stream()
        .filter(d -> canSee(q.user, d)).limit(200).map(d -> view(s, d)).toList()));

    // Issues a document from a draft: {requestId (the draft UUID; or id), type, items: [{name, quantity, unit}], jobId?, technicianId?, note?}.
    r.add("POST", "api/material-documents", FIELD, q -> {
      String id = q.has("requestId") ? q.str("requestId") : q.str("id"); // the draft id
      if (!isUuid(id)) throw field("requestId", "requestId (the draft id) must be a lower-case UUID.");
      return s.once("MATERIAL", id, "materials", q.user, () -> {
        if (s.documents.containsKey(id)) throw fail(409, "This document id is already used.");
        Doc d = new Doc();
        d.type = q.need("type", 2, 30);
        if (!d.type.matches("[A-Z_]+")) throw field("type", "Type must look like ISSUE or RETURN.");
        User tech = MGR.contains(q.user.role) && q.has("technicianId") ? s.users.get(q.str("technicianId")) : q.user;
        if (tech == null || !tech.active) throw field("technicianId", "Choose an active team member.");
        d.jobId = q.str("jobId");
        if (d.jobId != null && (!s.jobs.containsKey(d.jobId) || !s.canSee(q.user, s.jobs.get(d.jobId)))) throw field("jobId", "Unknown job.");
        if (q.has("items")) for (JsonElement e : q.body().getAsJsonArray("items")) {
          Line l = GSON.fromJson(e, Line.class);
          if (l.name == null || l.name.isBlank() || l.name.length() > 100 || l.quantity <= 0 || l.quantity > 100000) throw field("items", "Each item needs a name (up to 100 characters) and a quantity above zero.");
          if (l.unit == null) l.unit = "pcs";
          d.items.add(l);
        }
        if (d.items.isEmpty() || d.items.size() > 50) throw field("items", "Add 1 to 50 items.");
        d.note = q.str("note");
        if (d.note != null && d.note.length() > 1000) throw field("note", "Note must be at most 1000 characters.");
        d.id = id;
        d.technicianId = tech.id;
        d.createdById = q.user.id;
        issue(s, d);
        return ok("message", "Document " + d.number + " issued.", "document", view(s, d));
      });
    });

    r.add("GET", "api/material-documents/([^/]+)", FIELD, q -> ok("document", view(s, doc(s, q.p(1), q.user))));

    r.add("GET", "api/material-documents/([^/]+)/pdf", FIELD, q -> {
      Doc d = doc(s, q.p(1), q.user);
      byte[] pdf = pdf(s, d);
      return new Raw(200, "application/pdf", pdf, Map.of("X-MMES-PDF-SHA256", sha256(pdf), "X-MMES-Document-State", d.cancelled ? "CANCELLED" : "ISSUED",
          "Content-Disposition", "attachment; filename=\"" + d.number.replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf\""));
    });

    r.add("POST", "api/material-documents/([^/]+)/cancel", MGR, q -> {
      Doc d = doc(s, q.p(1), q.user);
      String reason = q.need("reason", 3, 500);
      if (!d.cancelled) {
        d.cancelled = true;
        d.cancelReason = reason;
        d.cancelledAt = iso(now());
        s.alert(d.technicianId, "UPDATE", "Document " + d.number + " cancelled", reason, "materials", d.jobId);
      }
      return ok("message", "Document " + d.number + " is cancelled.", "document", view(s, d));
    });

    // ------------------------------------------------------------ service catalogue
    r.add("GET", "api/service-catalogue", OFFICE, q -> ok("divisions", s.divisions.values(), "offerings", s.offerings.values(), "skills", s.skills.values(),
        "categories", s.categories.values().stream().map(c -> map("name", c.name, "divisionId", c.divisionId, "revision", c.revision,
            "items", c.itemIds.stream().map(s.items::get).toList())).toList()));

    // Editing an offering bumps its version, so a create with the old version gets 409 OFFERING_CHANGED.
    r.add("PATCH", "api/service-catalogue/offerings/([^/]+)", MGR, q -> {
      Offering o = s.offerings.get(q.p(1));
      if (o == null) throw fail(404, "Offering not found.");
      if (JobApi.need(q.integer("expectedVersion"), "expectedVersion") != o.version) throw conflict("OFFERING_CHANGED", "This offering changed. Reload it.");
      if (q.has("requiredSkillId") && !s.skills.containsKey(q.str("requiredSkillId"))) throw field("requiredSkillId", "Unknown skill.");
      if (q.has("name")) o.name = q.need("name", 2, 100);
      o.active = q.bool("active", o.active);
      o.helperEligible = q.bool("helperEligible", o.helperEligible);
      if (q.body().has("requiredSkillId")) o.requiredSkillId = q.str("requiredSkillId");
      o.version++;
      return ok("message", "Offering updated.", "offering", o);
    });

    // ------------------------------------------------------------ generic office records: /api/office/{tool}[/{id}]
    r.add("GET", "api/office/([^/]+)", OFFICE, q -> { // newest first, 50 a page, optional ?q= text filter
      String text = q.q("q") == null ? "" : q.q("q").toLowerCase();
      List<Rec> all = JobApi.newest(records(s, q).values()).stream().filter(x -> x.data.toString().toLowerCase().contains(text)).toList();
      int from = q.q("cursor") == null ? 0 : Integer.parseInt(unb64(q.q("cursor")).replaceFirst("^o", "")), to = Math.min(all.size(), from + 50);
      return ok("section", q.p(1), "records", all.subList(Math.min(from, to), to), "nextCursor", to < all.size() ? b64("o" + to) : null);
    });

    r.add("POST", "api/office/([^/]+)", OFFICE, q -> q.has("requestId") ? s.once("OFFICE", q.requestId(), q.p(1), q.user, () -> create(s, q)) : create(s, q));
    r.add("GET", "api/office/([^/]+)/([^/]+)", OFFICE, q -> ok("record", record(s, q)));
    r.add("PUT", "api/office/([^/]+)/([^/]+)", OFFICE, q -> update(s, q, false));
    r.add("PATCH", "api/office/([^/]+)/([^/]+)", OFFICE, q -> update(s, q, true));
    r.add("DELETE", "api/office/([^/]+)/([^/]+)", OFFICE, q -> {
      records(s, q).remove(record(s, q).id);
      return ok("message", "Record deleted.", "deleted", true, "id", q.p(2));
    });
  }

  // ---------------------------------------------------------------- material documents

  static boolean canSee(User u, Doc d) { return MGR.contains(u.role) || u.id.equals(d.technicianId) || u.id.equals(d.createdById); }

  static Doc doc(Store s, String id, User u) {
    Doc d = s.documents.get(id);
    if (d == null || !canSee(u, d)) throw fail(404, "Document not found.");
    return d;
  }

  static void issue(Store s, Doc d) {
    d.number = "MD " + (++s.docSeq) + "/" + (today().getYear() % 100);
    d.createdAt = iso(now());
    s.documents.put(d.id, d);
  }

  static void seedDocument(Store s, JsonObject o) { issue(s, GSON.fromJson(o, Doc.class)); }

  static Map<String, Object> view(Store s, Doc d) {
    Job j = d.jobId == null ? null : s.jobs.get(d.jobId);
    return map("id", d.id, "number", d.number, "type", d.type, "cancelled", d.cancelled, "state", d.cancelled ? "CANCELLED" : "ISSUED",
        "technicianId", d.technicianId, "technicianName", s.users.get(d.technicianId).fullName, "issuedByName", s.users.get(d.createdById).fullName,
        "jobId", d.jobId, "jobNumber", j == null ? null : j.jobNumber, "note", d.note, "items", d.items, "createdAt", d.createdAt,
        "cancelledAt", d.cancelledAt, "cancelReason", d.cancelReason, "pdfSha256", sha256(pdf(s, d)));
  }

  /** A one-page A4 PDF listing the document, written by hand so every xref offset is exact. */
  static byte[] pdf(Store s, Doc d) {
    User t = s.users.get(d.technicianId);
    Job j = d.jobId == null ? null : s.jobs.get(d.jobId);
    List<String> lines = new ArrayList<>(List.of("MMES material document " + d.number, "", "State: " + (d.cancelled ? "CANCELLED" : "ISSUED"),
        "Type: " + d.type, "Issued: " + d.createdAt, "Technician: " + t.fullName + " (" + t.employeeId + ")", "Issued by: " + s.users.get(d.createdById).fullName,
        "Job: " + (j == null ? "-" : j.jobNumber + " " + j.customerName), "", "Items:"));
    for (Line l : d.items) lines.add("  " + l.name + " x " + (l.quantity == Math.rint(l.quantity) ? String.valueOf((long) l.quantity) : String.valueOf(l.quantity)) + " " + l.unit);
    if (d.note != null) lines.addAll(List.of("", "Note: " + d.note));
    if (d.cancelled) lines.addAll(List.of("", "CANCELLED " + d.cancelledAt + ": " + d.cancelReason));
    lines.addAll(List.of("", "Document id: " + d.id, "Generated by the MMES stub server (test stand-in)."));
    StringBuilder content = new StringBuilder("BT\n/F1 11 Tf\n14 TL\n50 800 Td\n");
    for (String line : lines) {
      String safe = line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
      content.append('(').append(safe, 0, Math.min(95, safe.length())).append(") Tj T*\n");
    }
    String stream = content.append("ET\n").toString();
    String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + stream.length() + " >>\nstream\n" + stream + "endstream"};
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
    for (int i = 0; i < objects.length; i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.length())); // ASCII only, so characters are bytes
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    int start = pdf.length();
    pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.US_ASCII);
  }

  // ---------------------------------------------------------------- office records

  /** The records of the tool named in the path, after the role check for that tool. */
  static Map<String, Rec> records(Store s, StubServer.Req q) {
    Integer level = TOOLS.get(q.p(1));
    if (level == null) throw fail(404, "Unknown office tool: " + q.p(1));
    if (level == 2 ? !q.user.role.equals("CEO") : level == 1 && !MGR.contains(q.user.role)) throw fail(403, "Your role may not use this office tool.");
    return s.office.computeIfAbsent(q.p(1), k -> new LinkedHashMap<>());
  }

  static Map<String, Object> create(Store s, StubServer.Req q) {
    Map<String, Rec> all = records(s, q);
    JsonObject data = q.has("data") ? q.obj("data") : q.body().deepCopy();
    data.remove("requestId");
    if (data.size() == 0) throw field("data", "The record is empty.");
    Rec x = new Rec();
    x.id = uuid();
    x.createdAt = x.updatedAt = iso(now());
    x.createdByName = q.user.fullName;
    x.data = data;
    all.put(x.id, x);
    return ok("message", "Record saved.", "record", x);
  }

  /** With expectedVersion (body or query), a stale version gets 409. */
  static Rec record(Store s, StubServer.Req q) {
    Rec x = records(s, q).get(q.p(2));
    if (x == null) throw fail(404, "Record not found.");
    Integer expected = q.method.equals("GET") ? null : q.has("expectedVersion") ? q.integer("expectedVersion") : q.q("expectedVersion") == null ? null : Integer.valueOf(q.q("expectedVersion"));
    if (expected != null && expected != x.version) throw conflict("VERSION_CHANGED", "This record changed (version " + x.version + "). Reload it.");
    return x;
  }

  /** PUT replaces the data; PATCH merges top-level fields. */
  static Object update(Store s, StubServer.Req q, boolean merge) {
    Rec x = record(s, q);
    JsonObject data = q.has("data") ? q.obj("data") : q.body().deepCopy();
    data.remove("expectedVersion");
    if (merge) data.entrySet().forEach(e -> x.data.add(e.getKey(), e.getValue()));
    else x.data = data;
    x.version++;
    x.updatedAt = iso(now());
    return ok("message", "Record updated.", "record", x);
  }
}
