/*
 * Records one day's first site start, with source defaulting to SITE_WORK and the other optional
 * fields to null.
 */
package com.jalritor.fieldservice.network

data class PersonalAttendanceEntry(
  val workDate: String,
  val firstSiteStartedAt: String,
  val jobNumber: String? = null,
  val source: String = "SITE_WORK",
  val originalFirstSiteStartedAt: String? = null,
  val reviewerName: String? = null,
)
