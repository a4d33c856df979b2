package com.syrelor.velora

import com.syrelor.velora.shared.Block

// items(blocks) key lambda – key of the block at index i.
internal class BlockItemKeyAt(
    private val key: (Block) -> String,
    private val items: List<Block>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items; keys must be unique.
     */
    override fun invoke(i: Int) = key(items[i])
}
