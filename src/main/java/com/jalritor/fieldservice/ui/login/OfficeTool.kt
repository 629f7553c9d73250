/*
 * Plain value describing one office tool; access defaults to zero.
 */
package com.jalritor.fieldservice.ui.login

data class OfficeTool(
    val key: String,
    val title: String,
    val group: String,
    val access: Int = 0
)
