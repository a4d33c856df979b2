/*
 * Sends only the enabled day rows as work days, with break times only when a row's break is on,
 * then saves the daily limit if it changed.
 */
package com.syrelor.velora

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrelor.velora.shared.WorkDay

import kotlinx.serialization.serializer

suspend fun saveHours(api: Api, rows: SnapshotStateList<DayRow>, limitValue: Int?, session: Session) {
    val body = rows.filter { it.on }.map { row ->
        WorkDay(
            weekday = row.weekday,
            start = row.start.toString(),
            end = row.end.toString(),
            breakStart = if (row.breakOn) row.breakStart.toString() else null,
            breakEnd = if (row.breakOn) row.breakEnd.toString() else null,
        )
    }
    // The request body is sent as already encoded JSON
    val encoded = api.json.encodeToString(serializer<List<WorkDay>>(), body)
    // Not caught here: a failed PUT propagates and skips the limit update.
    api.call("PUT", "/work-days", encoded, serializer<List<WorkDay>>())
    if (limitValue != session.master.dailyLimit) {
        saveSettings(api, session) { it.copy(dailyLimit = limitValue) }
    }
}
