/*
 * Content-type function that returns null for every item it receives.
 */
package com.draranix.mardinitv

internal object NullContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
