/*
 * Pairs a workspace destination's id and display label with its FieldIcon.
 */
package com.jalritor.fieldservice.ui.components

data class WorkspaceDestination(val id: String, val label: String, val icon: FieldIcon)
