/*
 * Provides a shared page layout: a full-size column that scrolls vertically, pads its content by
 * 20dp and spaces children 16dp apart, with a headline title always placed first.
 */
package com.zaltefen.ma.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MaPage(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so it sits inside the scrolling area and scrolls with
    // the content instead of staying fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        content()
    }
}
