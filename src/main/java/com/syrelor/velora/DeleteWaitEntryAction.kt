package com.syrelor.velora

import com.syrelor.velora.shared.WaitEntry
import kotlinx.coroutines.CoroutineScope

// The waiting-room list's delete handler – deletes the entry, ignoring failures,
// then reloads the day.
internal class DeleteWaitEntryAction(
    private val data: Loaded<DayData>,
    private val api: Api,
    private val entry: WaitEntry,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(
        @Suppress("unused") scope: CoroutineScope,
    ) {
        // runCatching swallows any delete failure, so the reload below always runs and the list
        // shows server state.
        runCatching { api.delete("/waitlist/${entry.id}") }
        data.reload()
    }
}
