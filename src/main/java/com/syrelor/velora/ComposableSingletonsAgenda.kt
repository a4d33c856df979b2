/*
 * Holds fixed Spanish labels and icons for the agenda screens as composable lambdas in one object.
 * Each lambda is created once, when the object initializes, and the same instance is handed out on
 * every use. Those with a RowScope receiver fit button content slots; the rest fit plain slots
 * such as labels, titles and icons. The strings are literals, so they show as written whatever the
 * device language is.
 */
package com.syrelor.velora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every value here is a single, unchanging reference. A composable that receives one sees an equal
 * parameter on recomposition and can skip redrawing that slot.
 */
object ComposableSingletonsAgenda {
    /**
     * Renders the same text as shareSlotsDialogText, but each is its own instance, so editing one
     * leaves the other unchanged.
     */
    val shareSlotsMenuText: @Composable () -> Unit =
        {
            Text("Compartir horarios libres")
        }

    val addWaitlistText: @Composable () -> Unit =
        {
            Text("Agregar a lista de espera")
        }

    val blockSlotText: @Composable () -> Unit =
        {
            Text("Bloquear horario")
        }

    val moreVertIcon: @Composable () -> Unit =
        {
            Icon(Icons.Filled.MoreVert, "Más acciones del día")
        }

    /**
     * The RowScope receiver means this fits only where a RowScope lambda is expected, such as
     * Material 3 button content, and not in a plain () -> Unit slot.
     */
    val whatsAppNoticeButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Avisar por WhatsApp")
        }

    val removeFromListButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Quitar de la lista")
        }

    val unblockQuestionText: @Composable () -> Unit =
        {
            Text("¿Quitar este bloqueo?")
        }

    val unblockInfoText: @Composable () -> Unit =
        {
            Text("Ese horario volverá a estar disponible para reservas.")
        }

    val removeBlockButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Quitar bloqueo")
        }

    val keepButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Conservar")
        }

    val todayButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Hoy")
        }

    val monthButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Mes")
        }

    /**
     * AutoMirrored arrows flip in right-to-left layouts, so "previous" keeps pointing toward the
     * start edge.
     */
    val previousWeekIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Semana anterior")
        }

    val nextWeekIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Semana siguiente")
        }

    val weekButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Semana")
        }

    val previousMonthIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mes anterior")
        }

    val nextMonthIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Mes siguiente")
        }

    val smsButtonText: @Composable RowScope.() -> Unit =
        {
            Text("SMS")
        }

    val whatsAppButtonText: @Composable RowScope.() -> Unit =
        {
            Text("WhatsApp")
        }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and the surrounding control has to carry the label.
     */
    val addIcon: @Composable () -> Unit =
        {
            Icon(Icons.Filled.Add, null)
        }

    /**
     * Renders the same word as notesLabelText; the two are separate instances, so either can
     * change without touching the other.
     */
    val notesHeaderText: @Composable () -> Unit =
        {
            Text("Notas")
        }

    val notesLabelText: @Composable () -> Unit =
        {
            Text("Notas")
        }

    val reasonLabelText: @Composable () -> Unit =
        {
            Text("Motivo (opcional)")
        }

    val selectPlaceholderText: @Composable () -> Unit =
        {
            Text("Seleccione")
        }

    val shareSlotsDialogText: @Composable () -> Unit =
        {
            Text("Compartir horarios libres")
        }

    /**
     * Identical to closeSheetButtonText; changing one leaves the other as it is.
     */
    val closeDialogButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Cerrar")
        }

    val noteLabelText: @Composable () -> Unit =
        {
            Text("Nota (opcional)")
        }

    val notePlaceholderText: @Composable () -> Unit =
        {
            Text("Por ejemplo: prefiere por la mañana")
        }

    val addButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Agregar")
        }

    val removeButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Quitar")
        }

    val addProductText: @Composable () -> Unit =
        {
            Text("Agregar producto")
        }

    val closeSheetButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Cerrar")
        }
}
