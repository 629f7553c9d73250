/*
 * Adapts a per-item content-type lambda into an index lookup on items; an out-of-range index
 * throws.
 */
package com.jalritor.fieldservice.ui.users

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
