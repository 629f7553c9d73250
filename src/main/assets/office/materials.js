// Materials and signed receipts: drafts are kept on the phone by NativeMaterials and sent with
// SYNC; signed PDFs are opened or shared only after the app has checked them.
(function () {
  var O = window.Office, seq = 0, pending = {}, user = O.account();
  window.__materialsReply = function (id, reply) {
    var done = pending[id]; delete pending[id];
    if (done) done(reply);
  };
  function call(action, payload) {
    return new Promise(function (resolve, reject) {
      var id = String(++seq);
      pending[id] = function (r) { r.ok ? resolve(r.data) : reject(new Error(r.error)); };
      NativeMaterials.invoke(id, action, JSON.stringify(payload || {}));
    });
  }
  document.getElementById("account").textContent = (user.fullName || "") + " · " + (user.role || "");
  function documentButtons(d) {
    var share = O.button("Share", function () { call("SHARE", { documentId: d.id }).catch(function (e) { O.show(e.message); }); });
    share.disabled = !!d.cancelled;
    return [O.button("View", function () { call("VIEW", { documentId: d.id }).catch(function (e) { O.show(e.message); }); }), share];
  }
  function showDocuments(list) {
    O.table(document.getElementById("documents"), list, ["number", "type", "state", "createdAt"], documentButtons);
  }
  function load() {
    O.show("");
    return call("LIST").then(function (local) {
      var rows = local.drafts.map(function (d) {
        var item = (d.body.items || [])[0] || {};
        return { id: d.id, type: d.type, item: item.name, quantity: item.quantity, state: d.state,
          document: d.document ? d.document.number : "" };
      });
      O.table(document.getElementById("drafts"), rows, ["type", "item", "quantity", "state", "document"], function (r) {
        var out = [O.button("Forget", function () { call("FORGET", { id: r.id }).then(load).catch(function (e) { O.show(e.message); }); })];
        if (r.state !== "SENT") out.unshift(O.button("Send", function () {
          call("SYNC", { id: r.id }).then(function () { O.show("Sent. The signed receipt is listed below."); return load(); })
            .catch(function (e) { O.show(e.message); });
        }));
        return out;
      });
      showDocuments(local.documents);
      // The server's list is cached on the phone, so it still shows when the server is unreachable.
      return O.api("GET", "/api/material-documents").then(function (data) {
        var list = (data && data.documents) || [];
        showDocuments(list);
        return call("CACHE_PUT", { name: "documents", data: { documents: list } });
      }).catch(function (e) {
        return call("CACHE_GET", { name: "documents" }).then(function (cached) {
          if (cached) showDocuments(cached.documents);
          O.show(e.message);
        });
      });
    }).catch(function (e) { O.show(e.message); });
  }
  document.getElementById("draft").onsubmit = function (event) {
    event.preventDefault();
    var f = event.target.elements;
    var body = { items: [{ name: f.item.value.trim(), quantity: Number(f.quantity.value) }], note: f.note.value.trim() };
    call("DRAFT", { id: O.uuid(), type: f.type.value, body: body }).then(function () {
      event.target.reset(); O.show("Draft saved on this phone."); return load();
    }).catch(function (e) { O.show(e.message); });
  };
  document.getElementById("refresh").onclick = load;
  document.getElementById("close").onclick = function () { NativeOffice.close(); };
  load();
})();
