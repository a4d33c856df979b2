package com.syrelor.velora

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syrelor.velora.shared.Review
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer

/** Publica o retira una opinión vía PUT /reviews/{id}/publish; revierte el toggle si falla. */
internal suspend fun publishReview(api: Api, review: Review, on: Boolean, list: SnapshotStateList<Review>, i: Int) {
    // Any failure puts the original review back at index i, so i must still point at it.
    runCatching {
        api.call("PUT", "/reviews/${review.id}/publish",
            api.json.encodeToString(review.copy(published = on)), serializer<Unit?>())
    }.onFailure { list[i] = review }
}
