/*
 * Turns a per-job content-type function into a lookup by list position; out-of-range positions
 * throw.
 */
package com.jalritor.fieldservice.ui.todayjobs

import com.jalritor.fieldservice.network.Job

class ItemContentTypeLookup(
    private val contentType: (Job) -> Any?,
    private val items: List<Job>
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}
