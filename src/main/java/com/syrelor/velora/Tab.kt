package com.syrelor.velora

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's navigation tabs, each with its icon. */
enum class Tab(val icon: ImageVector) {
    /**
     * Declaration order fixes each tab's ordinal and its place in entries.
     */
    Agenda(Icons.Filled.DateRange),
    Clients(Icons.Filled.Face),
    Services(Icons.Filled.List),
    /**
     * Reports takes ChartIcon rather than one of the Icons.Filled vectors.
     */
    Reports(ChartIcon),
    Settings(Icons.Filled.Settings),
}
