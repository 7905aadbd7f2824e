/*
 * Pairs a channel identifier with the Long recording when it was watched.
 */
package com.draranix.mardinitv

data class WatchEntry(val channelId: String, val watchedAt: Long)
