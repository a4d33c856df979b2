/*
 * Serializable set of four appointment states; kotlinx.serialization encodes each by its constant
 * name by default.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

@Serializable
enum class AppointmentStatus { BOOKED, DONE, CANCELLED, NO_SHOW }
