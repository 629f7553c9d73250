/*
 * Gives whole seconds from last to now, truncated toward zero, or null when last is null, negative
 * or after now.
 */
package com.jalritor.fieldservice

fun diagnosticAgeSeconds(now: Long, last: Long?): Long? =
    if (last == null || last < 0L || now < last) null else (now - last) / 1000L
