/*
 * Holds a client's display name and phone number, as readSelectedClientContact builds them.
 */
package com.jalritor.fieldservice.ui.jobs

data class ClientContact(val name: String, val phone: String)
