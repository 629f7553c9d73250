// Shared helpers for the bundled office pages. The page reaches the server only through
// NativeOffice.request; replies come back through window.__mmesReply.
(function () {
  var seq = 0, pending = {}, sites = {};
  function toB64(text) { return btoa(unescape(encodeURIComponent(text))); }
  function fromB64(b64) { return decodeURIComponent(escape(atob(b64 || ""))); }
  window.__mmesReply = function (id, reply) {
    var done = pending[id]; delete pending[id];
    if (done) done(reply);
  };
  window.__mmesSiteReply = function (id, reply) {
    var done = sites[id]; delete sites[id];
    if (done) done(reply);
  };
  function api(method, path, body) {
    return new Promise(function (resolve, reject) {
      var id = String(++seq);
      pending[id] = function (reply) {
        if (reply.error) return reject(new Error(reply.error));
        var text = fromB64(reply.body), data = null;
        try { data = text ? JSON.parse(text) : null; } catch (e) { data = null; }
        if (reply.status < 200 || reply.status > 299 || (data && data.status && data.status !== "OK")) {
          return reject(new Error((data && data.message) || ("The server answered " + reply.status + ".")));
        }
        resolve(data);
      };
      NativeOffice.request(id, path, method, body == null ? "" : toB64(JSON.stringify(body)),
        body == null ? "" : "application/json");
    });
  }
  function findSite(address) {
    return new Promise(function (resolve, reject) {
      var id = String(++seq);
      sites[id] = function (reply) { reply.error ? reject(new Error(reply.error)) : resolve(reply); };
      NativeOffice.findSite(id, address, "");
    });
  }
  function uuid() {
    if (window.crypto && crypto.randomUUID) return crypto.randomUUID();
    return "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx".replace(/[xy]/g, function (c) {
      var r = Math.random() * 16 | 0; return (c === "x" ? r : (r & 3 | 8)).toString(16);
    });
  }
  function el(tag, text) { var e = document.createElement(tag); if (text != null) e.textContent = String(text); return e; }
  function show(text) { var m = document.getElementById("message"); if (m) m.textContent = text || ""; }
  function account() { try { return JSON.parse(NativeOffice.account()); } catch (e) { return {}; } }
  function columnsOf(rows) {
    var cols = [];
    rows.forEach(function (r) { Object.keys(r).forEach(function (k) { if (cols.indexOf(k) < 0) cols.push(k); }); });
    return cols;
  }
  function cell(v) { return v == null ? "" : (typeof v === "object" ? JSON.stringify(v) : String(v)); }
  function table(target, rows, cols, actions) {
    target.innerHTML = "";
    if (!rows.length) { target.appendChild(el("p", "No records yet.")); return; }
    var t = el("table"), head = el("tr");
    cols.forEach(function (c) { head.appendChild(el("th", c)); });
    if (actions) head.appendChild(el("th", ""));
    t.appendChild(head);
    rows.forEach(function (r) {
      var tr = el("tr");
      cols.forEach(function (c) { tr.appendChild(el("td", cell(r[c]))); });
      if (actions) { var td = el("td"); actions(r).forEach(function (b) { td.appendChild(b); }); tr.appendChild(td); }
      t.appendChild(tr);
    });
    target.appendChild(t);
  }
  function button(text, onClick) { var b = el("button", text); b.type = "button"; b.onclick = onClick; return b; }
  function saveCsv(name, rows, cols) {
    var quote = function (v) { v = cell(v); return /[",\n]/.test(v) ? '"' + v.replace(/"/g, '""') + '"' : v; };
    var lines = [cols.map(quote).join(",")].concat(rows.map(function (r) { return cols.map(function (c) { return quote(r[c]); }).join(","); }));
    NativeOffice.save(name, "text/csv", toB64(lines.join("\n")));
  }
  window.Office = { api: api, findSite: findSite, uuid: uuid, el: el, show: show, account: account, table: table,
    button: button, saveCsv: saveCsv, columnsOf: columnsOf };

  // Section pages (index.html?section=<key>, social.html): the section's records in a table, add a
  // record, export CSV, print, close.
  function section() {
    var key = new URLSearchParams(location.search).get("section") || document.body.getAttribute("data-section");
    var records = [], fields = [];
    var user = account();
    document.getElementById("title").textContent = key;
    document.getElementById("account").textContent = (user.fullName || "") + " · " + (user.role || "");
    function render() {
      var cols = columnsOf(records);
      table(document.getElementById("records"), records, cols);
      var form = document.getElementById("fields");
      if (form.childNodes.length) return;
      var names = fields.length ? fields : cols.filter(function (c) { return ["id", "createdAt", "createdBy"].indexOf(c) < 0; });
      (names.length ? names : ["name", "notes"]).forEach(function (f) {
          var label = el("label", f), input = el("input"); input.name = f; label.appendChild(input); form.appendChild(label);
        });
    }
    function load() {
      show("Loading…");
      return api("GET", "/api/office/" + encodeURIComponent(key)).then(function (data) {
        // Each record's fields are in its "data" object; they are shown with who saved it and when.
        records = ((data && data.records) || []).map(function (r) {
          var row = {}; Object.keys(r.data || {}).forEach(function (k) { row[k] = r.data[k]; });
          row.createdBy = r.createdByName; row.createdAt = r.createdAt; return row;
        });
        fields = (data && data.fields) || [];
        if (data && data.title) document.getElementById("title").textContent = data.title;
        render(); show("");
      }).catch(function (e) { show(e.message); });
    }
    document.getElementById("add").onsubmit = function (event) {
      event.preventDefault();
      var record = {};
      Array.prototype.forEach.call(document.querySelectorAll("#fields input"), function (i) { if (i.value.trim()) record[i.name] = i.value.trim(); });
      api("POST", "/api/office/" + encodeURIComponent(key), { requestId: uuid(), data: record }).then(function () {
        document.getElementById("add").reset(); return load();
      }).catch(function (e) { show(e.message); });
    };
    document.getElementById("refresh").onclick = load;
    document.getElementById("csv").onclick = function () { saveCsv(key + ".csv", records, columnsOf(records)); };
    document.getElementById("print").onclick = function () { NativeOffice.print(); };
    document.getElementById("close").onclick = function () { NativeOffice.close(); };
    document.getElementById("lookup").onclick = function () {
      findSite(document.getElementById("site").value).then(function (s) {
        document.getElementById("siteResult").textContent = s.label + " (" + s.latitude + ", " + s.longitude + ")";
      }).catch(function (e) { document.getElementById("siteResult").textContent = e.message; });
    };
    load();
  }
  if (document.getElementById("records") && document.getElementById("add")) {
    if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", section); else section();
  }
})();
