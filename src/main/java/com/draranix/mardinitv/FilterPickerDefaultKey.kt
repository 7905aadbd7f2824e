package com.draranix.mardinitv

/** Default content type of a filter picker row: none. */
private val FilterPickerDefaultContentType: (Any?) -> Any? = { null }
