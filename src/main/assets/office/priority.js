// Priority (urgent) service offers: list them and offer a new one to a technician, whose app then
// shows it among its urgent offers.
(function () {
  var O = window.Office, user = O.account();
  document.getElementById("account").textContent = (user.fullName || "") + " · " + (user.role || "");
  function options(select, list) {
    var chosen = select.value;
    select.innerHTML = "";
    list.forEach(function (o) { var e = O.el("option", o.label); e.value = o.value; select.appendChild(e); });
    if (chosen) select.value = chosen;
  }
  function load() {
    O.show("Loading…");
    return O.api("GET", "/api/operations/priority-services").then(function (data) {
      var offers = (data && data.requests) || [], people = {};
      offers.forEach(function (r) { if (r.technician_id) people[r.technician_id] = r.technician_name; });
      var rows = offers.map(function (r) {
        var d = r.job_draft || {};
        return { technician: r.technician_name || "", customer: d.customerName, service: d.serviceCategory,
          priority: d.priority, status: r.status, job: r.job_number || "", expires: r.expires_at || "" };
      });
      O.table(document.getElementById("offers"), rows, ["technician", "customer", "service", "priority", "status", "job", "expires"]);
      O.show("");
      // Technicians come from the team list (managers) and from earlier offers.
      return O.api("GET", "/api/operations/team").then(function (t) { return (t && t.team) || []; }, function () { return []; })
        .then(function (team) {
          team.forEach(function (m) { people[m.id] = m.fullName + " · " + m.employeeId; });
          options(document.getElementById("technician"), Object.keys(people).map(function (id) { return { value: id, label: people[id] }; }));
          return O.api("GET", "/api/service-catalogue");
        }).then(function (c) {
          options(document.getElementById("category"), ((c && c.categories) || []).map(function (x) { return { value: x.name, label: x.name }; }));
        });
    }).catch(function (e) { O.show(e.message); });
  }
  document.getElementById("create").onsubmit = function (event) {
    event.preventDefault();
    var f = event.target.elements;
    var offer = { requestId: O.uuid(), technicianId: f.technicianId.value, reason: f.reason.value.trim(),
      approval_reason: f.approval_reason.value.trim(),
      job_draft: { customerName: f.customerName.value.trim(), serviceCategory: f.serviceCategory.value.trim(),
        natureOfWork: f.natureOfWork.value.trim(), siteAddress: f.siteAddress.value.trim(), priority: f.priority.value } };
    O.api("POST", "/api/operations/priority-services", offer).then(function () {
      event.target.reset(); O.show("Offer sent."); return load();
    }).catch(function (e) { O.show(e.message); });
  };
  document.getElementById("lookup").onclick = function () {
    O.findSite(document.getElementById("site").value).then(function (s) {
      document.getElementById("siteResult").textContent = s.label + " (" + s.latitude + ", " + s.longitude + ")";
    }).catch(function (e) { document.getElementById("siteResult").textContent = e.message; });
  };
  document.getElementById("refresh").onclick = load;
  document.getElementById("print").onclick = function () { NativeOffice.print(); };
  document.getElementById("close").onclick = function () { NativeOffice.close(); };
  load();
})();
