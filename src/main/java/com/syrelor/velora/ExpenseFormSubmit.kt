/*
 * Posts a new expense built from the form's state holders, then closes the form on success or
 * stores the API error message. Either way, it clears the busy flag.
 */
package com.syrelor.velora

import androidx.compose.runtime.MutableState
import com.syrelor.velora.shared.Expense
import java.time.LocalDate
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer

/** Saves the expense, then closes the form, or surfaces the error and re-arms it. */
suspend fun submitExpense(
    api: Api,
    cents: Long?,
    close: () -> Unit,
    day: MutableState<LocalDate>,
    category: MutableState<String?>,
    note: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // cents and category are forced non-null with !!, so callers must submit only once both
        // are set; a blank note is sent as null.
        api.call(
            "POST",
            "/expenses",
            api.json.encodeToString(Expense(
                spentOn = day.value.toString(),
                category = category.value!!,
                amountCents = cents!!,
                note = note.value.ifBlank { null },
            )),
            serializer<Expense>(),
        )
        close()
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        // Runs on every exit path, so the form is re-armed after an error too.
        busy.value = false
    }
}
