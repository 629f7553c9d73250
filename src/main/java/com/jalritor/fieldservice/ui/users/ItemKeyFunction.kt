/*
 * Same index-to-item adapter for key lambdas, whose keys must be non-null.
 */
package com.jalritor.fieldservice.ui.users

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
