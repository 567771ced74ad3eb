/*
 * Holds one serializable exercise record, with its title and instruction text stored as
 * string-keyed maps.
 */
package com.zaltefen.ma.data

import kotlinx.serialization.Serializable

@Serializable
data class Exercise(
    val id: String,
    val category: String,
    val minSeconds: Int,
    val title: Map<String, String>,
    val instruction: Map<String, String>
)
