/*
 * Pairs a kind with a state; jobNumber may be omitted and defaults to null.
 */
package com.jalritor.fieldservice.network

data class CustomerWorkUpdate(
    val kind: String,
    val state: String,
    val jobNumber: String? = null,
)
