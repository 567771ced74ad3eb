package com.zaltefen.ma.data

/** Active seconds accumulated for one day. */
data class DailyActive(val date: String, val seconds: Long)
