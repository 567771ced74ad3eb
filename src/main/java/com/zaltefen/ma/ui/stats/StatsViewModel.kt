/*
 * Turns the store's events and active intervals into one summary StateFlow, recomputed whenever
 * either of them changes.
 */
package com.zaltefen.ma.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zaltefen.ma.data.StatsStore
import com.zaltefen.ma.data.StatsSummary
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

// 生イベント列と進行中区間を結合して集計する。
class StatsViewModel(stats: StatsStore) : ViewModel() {
    /**
     * Upstream collection continues for 5,000 ms after the last subscriber leaves; until the first
     * combined emission, readers see the summary of two empty lists.
     */
    val summary: StateFlow<StatsSummary> = stats.events
        .combine(stats.active) { events, active -> StatsStore.summarize(events, active) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatsStore.summarize(emptyList(), emptyList()))
}
