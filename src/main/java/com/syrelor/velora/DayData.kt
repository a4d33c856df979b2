/*
 * Groups appointments, blocks and wait entries into one holder with read-only properties.
 */
package com.syrelor.velora

import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.Block
import com.syrelor.velora.shared.WaitEntry

internal class DayData(val appointments: List<Appointment>, val blocks: List<Block>, val waiting: List<WaitEntry>)
