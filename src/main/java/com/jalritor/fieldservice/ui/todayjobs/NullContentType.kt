package com.jalritor.fieldservice.ui.todayjobs

// Default content type for list items: always null.
object NullContentType : (Any) -> Any? {
    /**
     * Ignores the item, so every list item shares one content type.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
