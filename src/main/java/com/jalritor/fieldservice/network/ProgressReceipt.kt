/*
 * Carries a nullable status and a nullable saved flag.
 */
package com.jalritor.fieldservice.network

data class ProgressReceipt(val status: String?, val saved: Boolean?)
