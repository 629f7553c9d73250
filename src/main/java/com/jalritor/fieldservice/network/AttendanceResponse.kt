/*
 * Wraps a status and a list of attendance entries, either of which may be null.
 */
package com.jalritor.fieldservice.network

data class AttendanceResponse(val status: String?, val attendance: List<AttendanceEntry>?)
