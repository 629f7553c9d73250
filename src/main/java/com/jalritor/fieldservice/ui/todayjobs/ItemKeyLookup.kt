/*
 * Turns a per-job key function into a lookup by list position over items.
 */
package com.jalritor.fieldservice.ui.todayjobs

import com.jalritor.fieldservice.network.Job

class ItemKeyLookup(
    private val key: (Job) -> Any,
    private val items: List<Job>
) : (Int) -> Any {
    override fun invoke(position: Int): Any {
        return key(items[position])
    }
}
