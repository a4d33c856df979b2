package com.syrelor.velora

import com.syrelor.velora.shared.Expense

/** Deletes an expense, ignoring failures, then reloads the data. */
suspend fun deleteExpense(data: Loaded<StatsData>, api: Api, expense: Expense) {
    // Any failure is swallowed, and the reload below runs either way.
    runCatching { api.delete("/expenses/${expense.id}") }
    data.reload()
}
