package com.syrelor.velora

import androidx.compose.runtime.MutableState

import com.syrelor.velora.shared.Service

import kotlinx.serialization.serializer

/** Guarda un servicio (alta si no hay existente, edición si lo hay). */
private suspend fun saveService(
    priceCents: Long?,
    durationMinutes: Int?,
    depositCents: Long?,
    existing: Service?,
    api: Api,
    name: MutableState<String>,
    color: MutableState<String>,
    onlineDraft: MutableState<Boolean>,
    categoryDraft: MutableState<String>,
    descriptionDraft: MutableState<String>,
    bufferDraft: MutableState<String>,
) {
    // priceCents and durationMinutes must be non-null, or !! throws. A blank category or
    // description becomes null, and unparseable buffer text or a missing deposit becomes 0.
    val body = Service(
        name = name.value.trim(),
        priceCents = priceCents!!,
        durationMinutes = durationMinutes!!,
        colorHex = color.value,
        online = onlineDraft.value,
        category = categoryDraft.value.trim().ifBlank { null },
        description = descriptionDraft.value.trim().ifBlank { null },
        bufferMinutes = bufferDraft.value.toIntOrNull() ?: 0,
        depositCents = depositCents ?: 0,
    )
    // With no existing service this creates one with POST; otherwise it sends PUT to that
    // service's id. The decoded reply is discarded.
    if (existing == null) {
        api.call("POST", "/services", api.json.encodeToString(serializer<Service>(), body), serializer<Service>())
    } else {
        val path = "/services/${existing.id}"
        api.call("PUT", path, api.json.encodeToString(serializer<Service>(), body), serializer<Service>())
    }
}

/** Borra un servicio. */
private suspend fun deleteService(api: Api, existing: Service) {
    api.delete("/services/${existing.id}")
}
