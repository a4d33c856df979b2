/*
 * Posts a Block covering start to end to /blocks and calls close on success. An ApiException puts
 * its message in error instead, and busy is cleared whatever happens.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import com.syrelor.velora.shared.Block
import java.time.ZonedDateTime
import kotlinx.serialization.serializer

internal suspend fun submitBlock(
    api: Api,
    start: ZonedDateTime,
    end: ZonedDateTime,
    close: () -> Unit,
    reason: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val block = Block(
            startsAt = start.toInstant().toString(),
            endsAt = end.toInstant().toString(),
            reason = reason.value.takeIf { it.isNotBlank() },
        )
        // The Block the server returns is discarded, so close runs only when the call returns
        // without throwing.
        api.call("POST", "/blocks", api.json.encodeToString(serializer<Block>(), block), serializer<Block>())
        close()
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
