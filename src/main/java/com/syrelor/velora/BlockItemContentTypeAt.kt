/*
 * Maps a list index to the content type of the block there, which may be null.
 */
package com.syrelor.velora

import com.syrelor.velora.shared.Block

internal class BlockItemContentTypeAt(
    private val contentType: (Block) -> Any?,
    private val items: List<Block>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
