package com.zaltefen.ma.data

import kotlinx.serialization.Serializable

/** An evidence entry: title, publisher, link, strength and a note. */
@Serializable
data class Evidence(val title: String, val publisher: String, val url: String, val strength: String, val note: String)
