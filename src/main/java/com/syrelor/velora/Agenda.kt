/*
 * Shows the agenda over a day, week or month around the selected date: appointments and blocked
 * slots for that span, plus the waitlist in day view only. AgendaScreen turns the range and date
 * into a half-open span [from, to). It loads that span through rememberLoad and reloads it each
 * time the screen resumes. The caller owns the selected date and the screen stack, which change
 * only through onDate and push. The range itself is saveable local state. Removing blocks and
 * waitlist entries launches actions that are handed the loaded data. The helpers below turn
 * statuses, free slots, appointments and blocks into text and cards.
 */
package com.syrelor.velora

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.AppointmentStatus
import com.syrelor.velora.shared.Block
import com.syrelor.velora.shared.FreeDay
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * The span the agenda shows; AgendaScreen keeps the current one in saveable state, so it survives
 * recreation.
 */
private enum class Range { Day, Week, Month }

/**
 * Five "E" letters give the narrow day name, followed by the day of the month; this labels the
 * seven-day strip in day view.
 */
private val weekDay = DateTimeFormatter.ofPattern("EEEEE d", MX)

/** Día local de un instante ISO. */
fun dayOf(instant: String): LocalDate = Instant.parse(instant).atZone(zone).toLocalDate()

/**
 * Draws the agenda for the span around date. onDate asks the caller to select another date, and
 * push opens another screen on top of this one.
 */
@Composable
fun AgendaScreen(api: Api, date: LocalDate, onDate: (LocalDate) -> Unit, push: (Screen) -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var range by rememberSaveable { mutableStateOf(Range.Day) }
    // The span starts at the date itself, at the Monday of its week, or at the first of its month;
    // for a Wednesday, the week view starts two days earlier.
    val from = when (range) {
        Range.Day -> date
        Range.Week -> date.with(DayOfWeek.MONDAY)
        Range.Month -> date.withDayOfMonth(1)
    }
    // to is exclusive: the next day, the following Monday, or the first of the next month; the
    // week title and the free-days query subtract one day to get the last included day.
    val to = when (range) {
        Range.Day -> from.plusDays(1)
        Range.Week -> from.plusWeeks(1)
        Range.Month -> from.plusMonths(1)
    }
    // La lista de espera es de un solo día: solo la vista del día la pide.
    val data = rememberLoad(from to to) {
        // Both bounds are local midnights in zone converted to Instants, so the server receives
        // ISO instants in UTC; appointments starting exactly at to are outside the span.
        val span = "from=${from.atStartOfDay(zone).toInstant()}&to=${to.atStartOfDay(zone).toInstant()}"
        // The waitlist query uses date rather than from, which is the same day in day view; the
        // other views get an empty list, so the waitlist section never shows there.
        DayData(
            api.call("GET", "/appointments?$span"),
            api.call("GET", "/blocks?$span"),
            if (range == Range.Day) api.call("GET", "/waitlist?day=$date") else emptyList(),
        )
    }
    // Al volver a la app (o de una pantalla apilada) se recarga lo que otros pudieron cambiar.
    LifecycleResumeEffect(from to to) {
        // The effect is keyed by the span, so it restarts and reloads when the span changes as
        // well as on each resume.
        data.reload()
        // LifecycleResumeEffect requires its block to end with a pause-or-dispose result; this
        // call supplies it.
        PauseOrDisposeEffect(this)
    }
    // menu and sharing use plain remember, so an open menu or share dialog is not restored after
    // recreation.
    var menu by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    // Holds the block waiting for confirmation; a non-null value shows the unblock dialog at the
    // end of this function.
    val removing = remember { mutableStateOf<Block?>(null) }

    Box(Modifier.fillMaxSize()) {
        Column {
            Row(Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only "Today" also changes the date; the week and month buttons keep the current
                // date and just widen the span around it.
                TextButton({ range = Range.Day; onDate(LocalDate.now()) }, content = ComposableSingletonsAgenda.todayButtonText)
                TextButton({ range = Range.Week }, content = ComposableSingletonsAgenda.weekButtonText)
                TextButton({ range = Range.Month }, content = ComposableSingletonsAgenda.monthButtonText)
                Spacer(Modifier.weight(1f))
                Box {
                    IconButton({ menu = true }, content = ComposableSingletonsAgenda.moreVertIcon)
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem(text = ComposableSingletonsAgenda.shareSlotsMenuText, onClick = { menu = false; sharing = true })
                        DropdownMenuItem(text = ComposableSingletonsAgenda.addWaitlistText, onClick = { menu = false; push(Screen.WaitlistForm(date)) })
                        // Blocking slots is offered only when the session's master has
                        // blocksEnabled.
                        if (session.master.blocksEnabled) DropdownMenuItem(text = ComposableSingletonsAgenda.blockSlotText, onClick = { menu = false; push(Screen.BlockForm(date)) })
                    }
                }
            }
            // El día y la semana avanzan de semana en semana; el mes, de mes en mes.
            val month = range == Range.Month
            // The arrows step by months in month view and by weeks otherwise, so in day view they
            // jump to the same weekday of the neighbouring week.
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    { onDate(if (month) date.minusMonths(1) else date.minusWeeks(1)) },
                    content = if (month) ComposableSingletonsAgenda.previousMonthIcon else ComposableSingletonsAgenda.previousWeekIcon,
                )
                Text(
                    when (range) {
                        Range.Day -> cap(long(date))
                        // A week from a Monday up to the next, exclusive Monday reads as Monday –
                        // Sunday.
                        Range.Week -> "${from.format(shortDay)} – ${to.minusDays(1).format(shortDay)}"
                        Range.Month -> cap(from.format(monthTitle))
                    },
                    Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(
                    { onDate(if (month) date.plusMonths(1) else date.plusWeeks(1)) },
                    content = if (month) ComposableSingletonsAgenda.nextMonthIcon else ComposableSingletonsAgenda.nextWeekIcon,
                )
            }
            // En la vista del día, los siete días de su semana para cambiar de día.
            if (range == Range.Day) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // Seven cells, Monday through Sunday of the date's week; the cell equal to date
                // gets the primaryContainer background.
                for (i in 0L..6L) {
                    val d = date.with(DayOfWeek.MONDAY).plusDays(i)
                    Text(
                        d.format(weekDay),
                        Modifier.weight(1f).clip(Radius.element)
                            .background(if (d == date) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
                            .clickable { onDate(d) }.padding(vertical = 6.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // The agenda list is built from the loaded DayData, received as day.
            LoadBox(data, "la agenda") { day ->
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 104.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The empty message names the span differently in day view and in the wider
                    // views.
                    if (day.appointments.isEmpty()) item {
                        Text(
                            "Sin ${session.appointments} ${if (range == Range.Day) "este día" else "en estas fechas"}.",
                            Modifier.padding(vertical = 16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Semana y mes: las citas por día; tocar el día abre su vista.
                    day.appointments.groupBy { dayOf(it.startsAt) }.forEach { (d, list) ->
                        if (range != Range.Day) item {
                            // In week and month views, each date gets a header in front of its
                            // appointments; tapping it switches to day view on that date. groupBy
                            // keeps the order in which dates first appear in the server's list.
                            SectionLabel(cap(long(d)), Modifier.clickable { range = Range.Day; onDate(d) })
                        }
                        // Keys must be unique across the whole LazyColumn, so appointments use
                        // their id and blocks use a prefixed id that cannot match an appointment
                        // id.
                        items(
                            list.size,
                            AppointmentItemKeyAt({ it.id!! }, list),
                            AppointmentItemContentTypeAt(AppointmentItemNoContentType, list),
                        ) { AppointmentItem(list, push, d)(this, it) }
                    }
                    if (day.blocks.isNotEmpty()) item { SectionLabel("Horarios bloqueados") }
                    // Block rows pass removing to BlockItem; setting it there opens the
                    // confirmation dialog rather than deleting directly.
                    items(
                        day.blocks.size,
                        BlockItemKeyAt({ "bloqueo-${it.id}" }, day.blocks),
                        BlockItemContentTypeAt(BlockItemNoContentType, day.blocks),
                    ) { BlockItem(day.blocks, removing)(this, it) }
                    // Only reached in day view, because the waitlist is loaded only there.
                    if (day.waiting.isNotEmpty()) item {
                        SectionLabel("Lista de espera")
                        VCard {
                            day.waiting.forEachIndexed { i, e ->
                                if (i > 0) ItemDivider()
                                // The subtitle joins the note and the freed-slot notice with " ·
                                // ". With neither, the empty string becomes null and no subtitle
                                // is shown. A note plus a freed slot gives "note · Se liberó un
                                // horario este día".
                                Item(
                                    e.clientName.orEmpty(), e.serviceName,
                                    listOfNotNull(e.note, "Se liberó un horario este día".takeIf { e.freed }).joinToString(" · ").ifEmpty { null },
                                )
                                Row(Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp)) {
                                    TextButton(
                                        {
                                            // The message names the selected date, not the entry's
                                            // own data. The button is disabled when the client has
                                            // no phone, so the empty-phone fallback is never sent.
                                            sendWhatsApp(
                                                context, e.clientPhone.orEmpty(),
                                                "Hola ${e.clientName.orEmpty()}, se liberó un horario el ${long(date)} en " +
                                                    "${session.master.displayName}. ¿Le agendamos su ${session.appointment}?",
                                            )
                                        },
                                        enabled = e.clientPhone != null,
                                        content = ComposableSingletonsAgenda.whatsAppNoticeButtonText,
                                    )
                                    // The delete runs in the screen's coroutine scope and is given
                                    // data, api and the entry.
                                    TextButton({ scope.launch(block = DeleteWaitEntryAction(data, api, e)) }, content = ComposableSingletonsAgenda.removeFromListButtonText)
                                }
                            }
                        }
                    }
                }
            }
        }
        // A null existing appointment makes the form create a new appointment, prefilled with the
        // selected date.
        ExtendedFloatingActionButton({ push(Screen.AppointmentForm(null, date)) }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
            ComposableSingletonsAgenda.addIcon()
            Text("Nueva ${session.appointment}", Modifier.padding(start = 12.dp))
        }
    }

    // El diálogo se cierra antes de borrar; DeleteBlockAction recarga el día.
    removing.value?.let { b ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = ComposableSingletonsAgenda.unblockQuestionText,
            text = ComposableSingletonsAgenda.unblockInfoText,
            confirmButton = {
                TextButton({ removing.value = null; scope.launch(block = DeleteBlockAction(data, api, b)) }, content = ComposableSingletonsAgenda.removeBlockButtonText)
            },
            dismissButton = { TextButton({ removing.value = null }, content = ComposableSingletonsAgenda.keepButtonText) },
        )
    }

    // The free-days load exists only while the dialog is shown, so each opening fetches again. It
    // sends plain local dates with an inclusive end, unlike the instant span used above.
    if (sharing) {
        val free = rememberLoad { api.call<List<FreeDay>>("GET", "/free-days?from=$from&to=${to.minusDays(1)}") }
        // text stays null until the load succeeds, which keeps "Compartir" disabled.
        val text = (free.state as? Load.Ok)?.value?.let(::freeText)
        AlertDialog(
            onDismissRequest = { sharing = false },
            title = ComposableSingletonsAgenda.shareSlotsDialogText,
            text = { LoadBox(free, "los horarios libres") { Text(freeText(it)) } },
            confirmButton = {
                TextButton(
                    {
                        // The dialog closes first, then a chooser is opened for a plain-text share
                        // of the business name and the free slots.
                        sharing = false
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "Horarios libres en ${session.master.displayName}:\n$text")
                        open(context, Intent.createChooser(send, null))
                    },
                    enabled = text != null,
                ) { Text("Compartir") }
            },
            dismissButton = { TextButton({ sharing = false }, content = ComposableSingletonsAgenda.closeDialogButtonText) },
        )
    }
}

/** Los huecos libres, un día por línea: "Lunes 16 de diciembre: 09:00-11:00, 16:00-19:00". */
private fun freeText(days: List<FreeDay>): String =
    if (days.isEmpty()) "No quedan horarios libres."
    else days.joinToString("\n") { "${cap(long(LocalDate.parse(it.day)))}: ${it.windows.joinToString(", ")}" }

/**
 * Spanish label for each status; the when is exhaustive, so adding a status requires a label here.
 */
internal val AppointmentStatus.label
    get() = when (this) {
        AppointmentStatus.BOOKED -> "Agendada"
        AppointmentStatus.DONE -> "Realizada"
        AppointmentStatus.CANCELLED -> "Cancelada"
        AppointmentStatus.NO_SHOW -> "No asistió"
    }

/** El estado de la cita, en el color de su tono. */
@Composable
internal fun StatusText(status: AppointmentStatus) {
    // Status maps to a tone, and the tone maps to a color role below; NO_SHOW uses the tertiary
    // color and CANCELLED the error color.
    val tone = when (status) {
        AppointmentStatus.BOOKED -> Tone.Neutral
        AppointmentStatus.DONE -> Tone.Success
        AppointmentStatus.NO_SHOW -> Tone.Warning
        AppointmentStatus.CANCELLED -> Tone.Danger
    }
    Text(
        status.label,
        style = MaterialTheme.typography.labelMedium,
        color = when (tone) {
            Tone.Neutral -> MaterialTheme.colorScheme.onSurfaceVariant
            Tone.Success -> MaterialTheme.colorScheme.primary
            Tone.Warning -> MaterialTheme.colorScheme.tertiary
            Tone.Danger -> MaterialTheme.colorScheme.error
        },
    )
}

/** Una cita de la agenda: hora, cliente, servicio y estado. */
@Composable
internal fun AppointmentCard(a: Appointment, onClick: () -> Unit) {
    // Start time on the left, client and service in the middle, status on the right; a missing
    // client name shows as empty text.
    VCard {
        Item(
            a.clientName.orEmpty(), a.serviceName,
            onClick = onClick,
            leading = { Text(localTime(a.startsAt), style = TimeStyle) },
            trailing = { StatusText(a.status) },
        )
    }
}

/** Un horario bloqueado, con "Quitar" para liberarlo. */
@Composable
internal fun BlockCard(b: Block, onRemove: () -> Unit) {
    // A null reason falls back to "Horario bloqueado". The subtitle reads as the short day, then
    // the start and end times, for example "· 09:00 – 11:00" after the day.
    VCard {
        Item(
            b.reason ?: "Horario bloqueado",
            "${dayOf(b.startsAt).format(shortDay)} · ${localTime(b.startsAt)} – ${localTime(b.endsAt)}",
            trailing = { TextButton(onRemove, content = ComposableSingletonsAgenda.removeButtonText) },
        )
    }
}
