/*
 * Lists every destination the app can push onto its navigation as one sealed set. Each screen
 * carries only what it needs to open: the record being edited (null for a new one), the day a form
 * starts on, a client id or a settings page.
 */
package com.syrelor.velora

import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.Product
import com.syrelor.velora.shared.Service

import java.time.LocalDate

// ---- Navegación --------------------------------------------------------------

sealed interface Screen {
    data class AppointmentForm(val existing: Appointment?, val day: LocalDate) : Screen
    data class BlockForm(val day: LocalDate) : Screen
    data class WaitlistForm(val day: LocalDate) : Screen
    data class ServiceForm(val existing: Service?) : Screen
    data class ProductForm(val existing: Product?) : Screen
    data object ExpenseForm : Screen
    data class ClientForm(val existing: Client?) : Screen
    data class ClientDetail(val id: String) : Screen
    data object ContactsImport : Screen
    data class Settings(val page: SettingsPage) : Screen
}
