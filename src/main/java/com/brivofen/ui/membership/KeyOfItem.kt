/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.brivofen.ui.membership

class KeyOfItem(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
