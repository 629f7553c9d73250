/*
 * Builds the role-filtered list of office tools, turns a chosen tool into a URL under the server
 * address, and renders the list as grouped buttons. The composable reads the role, officeTools
 * filters the catalogue for it, and each button hands its tool to the caller. That caller can then
 * pass it to officeToolUrl, which rebuilds the same list to check the tool against it.
 */
package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.normalizeServerUrl

/**
 * Unknown and null roles fall through to an empty list. CEO gets materials plus all 33 catalogue
 * entries (34 tools), since CEO passes every access branch.
 */
fun officeTools(role: String?): List<OfficeTool> {
    val materials = OfficeTool("materials", "Materials & signed receipts", "Service operations")
    // Field technicians and helpers stop here, so materials is the only tool they see.
    if (role in listOf("FIELD_TECHNICIAN", "HELPER")) return listOf(materials)
    if (role !in listOf("CEO", "TEAM_LEAD", "MARKETING_TELECALLER")) return emptyList()
    // Materials is put first only for CEO and team leads. A marketing telecaller passes the check
    // above but gets only access-0 entries, without materials.
    val leading = if (role in listOf("CEO", "TEAM_LEAD")) listOf(materials) else emptyList()
    // Entries given no fourth argument take their access from OfficeTool's default.
    val all = listOf(
        OfficeTool("leads", "CRM", "Sales & customers"),
        OfficeTool("priority", "Priority services", "Sales & customers"),
        OfficeTool("customers", "Customers", "Sales & customers"),
        OfficeTool("products", "Products & costs", "Sales & customers"),
        OfficeTool("requests", "Service requests", "Sales & customers"),
        OfficeTool("marketing", "Social marketing", "Marketing"),
        OfficeTool("social-dm", "DM inbox", "Marketing"),
        OfficeTool("social-replies", "Comment reply rehearsal", "Marketing", 1),
        OfficeTool("dm-readiness", "DM delivery rehearsal", "Marketing", 1),
        OfficeTool("public-media", "Public artwork releases", "Marketing", 1),
        OfficeTool("website-readiness", "Website request entries", "Marketing", 1),
        OfficeTool("services", "Service catalogue", "Service operations", 1),
        OfficeTool("requirements", "Service checks", "Service operations", 1),
        OfficeTool("availability", "Availability", "Service operations", 1),
        OfficeTool("bookings", "Appointments", "Service operations", 1),
        OfficeTool("care", "Service care", "Service operations", 1),
        OfficeTool("warranties", "Warranty reviews", "Service operations", 1),
        OfficeTool("invoiceDrafts", "Invoices", "Service operations", 1),
        OfficeTool("customerIntake", "Customer enquiries", "Service operations", 1),
        OfficeTool("inventory", "Stock & orders", "Service operations", 1),
        OfficeTool("amc", "AMC & renewals", "Service operations", 1),
        OfficeTool("purchases", "Supplier invoices", "Finance & administration", 2),
        OfficeTool("expenses", "Expenses", "Finance & administration", 2),
        OfficeTool("ledger", "General ledger", "Finance & administration", 2),
        OfficeTool("tax", "GST preparation", "Finance & administration", 2),
        OfficeTool("irp", "IRP rehearsal", "Finance & administration", 2),
        OfficeTool("notifications", "Notification permissions", "Finance & administration", 2),
        OfficeTool("notification-outbox", "Notification outbox", "Finance & administration", 2),
        OfficeTool("payment-readiness", "Payment readiness", "Finance & administration", 2),
        OfficeTool("integration-deliveries", "Integration deliveries", "Finance & administration", 2),
        OfficeTool("business-readiness", "Stock & rate readiness", "Finance & administration", 2),
        OfficeTool("dashboard", "Office CEO dashboard", "Finance & administration", 2),
        OfficeTool("users", "Office User Management", "Finance & administration", 2),
    )
    // access 0: every office role; 1: CEO and team leads; otherwise CEO only
    return leading + all.filter { when (it.access) { 0 -> true; 1 -> role in listOf("CEO", "TEAM_LEAD"); else -> role == "CEO" } }
}
/**
 * Takes the tool key as a path or query value without escaping it, so keys must stay URL-safe as
 * they are in the catalogue.
 */
fun officeToolUrl(base: String, role: String?, tool: OfficeTool): String {
    // Rebuilds the list for the role. A tool that role is not offered makes require throw
    // IllegalArgumentException before any URL is built.
    require(tool in officeTools(role))
    val normalised = normalizeServerUrl(base)
    // Materials and marketing have their own pages, and every other key becomes a section query.
    // For example, "leads" appends "office/?section=leads" to the normalised base.
    return normalised + if (tool.key == "materials") "office/materials.html" else if (tool.key == "marketing") "office/social.html" else "office/?section=${tool.key}"
}
/**
 * With no current user the role is null, so only the heading texts are shown.
 */
@Composable fun OfficeWorkspace(onOpen: (OfficeTool)->Unit) = OfficeWorkspaceContent(RetrofitClient.currentUser?.role, onOpen)
@Composable fun OfficeWorkspaceContent(role: String?, onOpen: (OfficeTool)->Unit) {
    Column(verticalArrangement=Arrangement.spacedBy(12.dp), horizontalAlignment=Alignment.Start) {
        Text("Office tools", style=MaterialTheme.typography.headlineMedium)
        Text("CRM, marketing and the rest of your office workspace.")
        Text("Open any tool here using your current MMES login. Access follows your role.", style=MaterialTheme.typography.bodySmall)
        // groupBy keeps groups in the order their first tool appears. For CEO this puts "Service
        // operations" first, because materials leads the list. Buttons keep the catalogue order
        // within each group.
        officeTools(role).groupBy { it.group }.forEach { (group, tools) -> Text(group, style=MaterialTheme.typography.titleLarge, modifier=Modifier.padding(top=12.dp)); tools.forEach { tool -> OutlinedButton({onOpen(tool)}, Modifier.fillMaxWidth().heightIn(min=50.dp)) { Text(tool.title, Modifier.weight(1f)); Text("→")}} }
    }
}
