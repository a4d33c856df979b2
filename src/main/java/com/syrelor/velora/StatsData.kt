/*
 * Holds one Stats value together with a list of Expense entries.
 */
package com.syrelor.velora

import com.syrelor.velora.shared.Expense
import com.syrelor.velora.shared.Stats

class StatsData(val stats: Stats, val expenses: List<Expense>)
