/*
 * Content-type function that gives every item the same null type.
 */
package com.brivofen.ui.membership

object NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
