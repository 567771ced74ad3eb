/*
 * Holds today's totals, seven-day completion counts and the current streak.
 */
package com.zaltefen.ma.data

import java.time.LocalDate

data class StatsSummary(val today: DayStats, val week: List<Pair<LocalDate, Int>>, val streak: Int)
