/*
 * Maps a list index to its item's content type; the index must be within items.
 */
package com.brivofen.ui.membership

class ContentTypeOfItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
