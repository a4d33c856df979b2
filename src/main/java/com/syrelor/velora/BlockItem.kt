package com.syrelor.velora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrelor.velora.shared.Block

// items(blocks) { b -> … } – one BlockCard per blocked slot, with a remember'd
// per-row remove callback.
internal class BlockItem(
    private val items: List<Block>,
    private val removing: MutableState<Block?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("unused") scope: LazyItemScope,
        i: Int,
    ) {
        val b = items[i]
        // remember(b) rebuilds the callback when the row shows a different block, so removing
        // always receives the block this row displays.
        BlockCard(b, remember(b) { BlockRemoveAction(b, removing) })
    }
}
