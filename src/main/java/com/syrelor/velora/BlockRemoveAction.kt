package com.syrelor.velora

import androidx.compose.runtime.MutableState
import com.syrelor.velora.shared.Block

// BlockItem's per-row "remove" callback – sets the row to remove.
internal class BlockRemoveAction(
    private val b: Block,
    private val removing: MutableState<Block?>,
) : () -> Unit {
    override fun invoke() {
        // Only records which block is pending; this call deletes nothing itself.
        removing.value = b
    }
}
