/*
 * Serializable root grouping exercises with category and evidence maps, internal so only this
 * module, where ExerciseRepository decodes it, can use it.
 */
package com.zaltefen.ma.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ExerciseLibrary(
    val exercises: List<Exercise>,
    val categories: Map<String, Map<String, String>>,
    val evidence: Map<String, Evidence>
)
