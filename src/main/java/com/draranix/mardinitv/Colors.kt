package com.draranix.mardinitv

import androidx.compose.ui.graphics.Color

// The app's palette: a dark ink background, raised panels, mint accents, violet selection and
// muted secondary text.
val mint = Color(0xFF3DDC97)
val ink = Color(0xFF0B0F1A)
val panel = Color(0xFF1C2436)
val muted = Color(0xFFA3ADBF)
val violet = Color(0xFF6A4CE0)
