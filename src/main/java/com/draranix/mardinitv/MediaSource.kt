/*
 * Pairs a stream type tag with its URL; equality compares both fields.
 */
package com.draranix.mardinitv

data class MediaSource(val type: String, val url: String)
