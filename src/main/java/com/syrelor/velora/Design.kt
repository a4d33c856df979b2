package com.syrelor.velora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Empty content: fills a required RowScope slot while drawing nothing.
 */
internal val designPlaceholder: @Composable RowScope.() -> Unit = { }
