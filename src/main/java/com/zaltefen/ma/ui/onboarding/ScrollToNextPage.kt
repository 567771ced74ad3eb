/*
 * Advances a pager by one page with an animated scroll.
 */
package com.zaltefen.ma.ui.onboarding

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the next page. */
internal suspend fun scrollToNextPage(pager: PagerState) {
    // Suspends until the scroll finishes.
    pager.animateScrollToPage(pager.currentPage + 1)
}
