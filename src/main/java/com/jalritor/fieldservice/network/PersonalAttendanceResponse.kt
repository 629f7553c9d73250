/*
 * Carries one employee's monthly attendance reply: identity, month and date strings, daily entries
 * and correction records.
 */
package com.jalritor.fieldservice.network

data class PersonalAttendanceResponse(
    val status: String,
    val employeeId: String,
    val employeeName: String,
    val month: String,
    val currentMonth: String,
    val today: String,
    val generatedAt: String,
    val attendance: List<PersonalAttendanceEntry>,
    val corrections: List<AttendanceCorrection>,
)
