/*
 * Picks the text for the Strict confirm button: the strict-on string when enabling, otherwise the
 * shared confirm string.
 */
package com.zaltefen.ma.ui.schedule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zaltefen.ma.R

// Label of the Strict confirm TextButton: "strict on" when enabling, a plain confirm otherwise.
internal class StrictLabel(private val enable: Boolean) {
    /**
     * The RowScope receiver keeps this usable only inside a row, such as a button's content.
     */
    @Composable
    operator fun RowScope.invoke() =
        Text(stringResource(if (enable) R.string.schedule_strict_on else R.string.common_confirm))
}
