/*
 * Immutable value holding a pairing's id, code, secret and expiry value.
 */
package com.draranix.mardinitv

data class Pairing(val id: String, val code: String, val secret: String, val expiresAt: Long)
