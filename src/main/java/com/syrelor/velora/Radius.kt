/*
 * Shared rounded corner shapes sized 8, 12 and 28 dp.
 */
package com.syrelor.velora

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Radios redondeados del sistema de diseño. */
object Radius {
    val element = RoundedCornerShape(8.dp)
    val container = RoundedCornerShape(12.dp)
    /**
     * Only the top two corners are rounded; the bottom corners stay square.
     */
    val page = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
}
