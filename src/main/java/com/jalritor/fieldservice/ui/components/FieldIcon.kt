/*
 * Lists the symbols that FieldGlyph draws, including the button icons.
 */
package com.jalritor.fieldservice.ui.components

enum class FieldIcon { JOBS, DUTY, UPDATES, ACCOUNT, OVERVIEW, TEAM, ARROW, CALL, PLACE, SEARCH }
