/*
 * One manager request, identified by kind and requestId, stored as JSON.
 */
package com.jalritor.fieldservice.network

data class ManagerAttempt(val kind:String,val requestId:String,val jobId:String,val label:String,val payload:String)
