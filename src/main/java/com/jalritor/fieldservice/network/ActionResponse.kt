/*
 * Holds the optional status and message that the operations actions return.
 */
package com.jalritor.fieldservice.network

data class ActionResponse(val status: String?, val message: String?)
