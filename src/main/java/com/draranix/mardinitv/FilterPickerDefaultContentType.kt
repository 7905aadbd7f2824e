package com.draranix.mardinitv

/** Default content type of a filter picker row: none. */
internal val FilterPickerDefaultContentType: (Any?) -> Any? = { null }
