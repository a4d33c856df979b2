package com.syrelor.velora

import com.syrelor.velora.shared.Block
import kotlinx.coroutines.CoroutineScope

// The blocked-slots list's delete handler – deletes the block, ignoring failures,
// then reloads the day.
internal class DeleteBlockAction(
    private val data: Loaded<DayData>,
    private val api: Api,
    private val block: Block,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(
        @Suppress("unused") scope: CoroutineScope,
    ) {
        // runCatching swallows any delete failure, so the reload below always runs and the list
        // shows server state.
        runCatching { api.delete("/blocks/${block.id}") }
        data.reload()
    }
}
