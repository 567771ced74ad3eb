/*
 * Serializable root grouping exercises with category and evidence maps, private so only this file
 * can use it.
 */
package com.zaltefen.ma.data

import kotlinx.serialization.Serializable

@Serializable
private data class ExerciseLibrary(
    val exercises: List<Exercise>,
    val categories: Map<String, Map<String, String>>,
    val evidence: Map<String, Evidence>
)
