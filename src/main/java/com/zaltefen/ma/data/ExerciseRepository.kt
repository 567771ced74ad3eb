/*
 * Loads the bundled exercise library from assets on first access and answers lookups against it:
 * exercises that fit a session length, and localized text chosen by full language tag, then by
 * language, then English.
 */
package com.zaltefen.ma.data

import android.content.Context
import kotlinx.serialization.decodeFromString
import java.util.Locale

class ExerciseRepository(context: Context) {
    private val library by lazy {
        context.assets.open("exercises.json").bufferedReader(Charsets.UTF_8).use {
            MaJson.decodeFromString<ExerciseLibrary>(it.readText())
        }
    }

    val evidence: Collection<Evidence> get() = library.evidence.values

    fun forDuration(seconds: Int): List<Exercise> {
        val eligible = library.exercises.filter { it.minSeconds <= seconds }
        // With no fit, returns just the exercise with the lowest minSeconds; minBy throws if the
        // library is empty.
        return eligible.ifEmpty { listOf(library.exercises.minBy { it.minSeconds }) }
    }

    fun category(exercise: Exercise, locale: Locale): String =
        localized(library.categories.getValue(exercise.category), locale)

    fun localized(text: Map<String, String>, locale: Locale): String {
        val languageTag = locale.toLanguageTag()
        text[languageTag]?.let { return it }
        // Chinese falls back to Simplified unless the locale asks for Traditional script.
        val fallback = if (locale.language == "zh" && locale.script != "Hant") "zh-Hans" else locale.language
        // getValue throws if English is also missing.
        return text[fallback] ?: text.getValue("en")
    }
}
