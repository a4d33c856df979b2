/*
 * Drives the agenda screens of MainActivity against the StubServer that AppTest starts, with data
 * seeded through the same HTTP API the app uses. Each test first calls seed or signUp and only
 * then starts the activity, so the app's first load already sees that data. Results are read both
 * from the screen through waitText and straight from the server's Account maps. Helpers turn clock
 * times into instant strings in the test zone, pick dropdown items, and read the intents the app
 * starts for WhatsApp, SMS and sharing.
 */
package com.syrelor.velora

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.syrelor.velora.shared.*
import com.syrelor.velora.stub.Account
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 5-8: the agenda's day view, appointments, blocks and waiting list. */
class AgendaTest : AppTest() {
    private val today = LocalDate.now()
    /**
     * The same weekday a week later, so a work-day row keyed by today's weekday also covers it.
     */
    private val next = today.plusWeeks(1)
    private lateinit var account: Account
    private lateinit var beto: Client
    private lateinit var carla: Client
    private lateinit var corte: Service

    /**
     * Signs up a fresh master so every test starts with an empty Account, which is kept to inspect
     * what the server stored. Corte lasts 60 minutes plus a 15-minute buffer and costs 20000 cents
     * ($200.00) with a 5000-cent deposit; the slot and label checks below rely on these numbers.
     */
    private fun seed() {
        account = server.accounts.getValue(signUp().master.id)
        beto = post("/clients", Client(name = "Beto", phone = "5511112222"))
        carla = post("/clients", Client(name = "Carla", phone = "5533334444"))
        corte = post("/services", Service(name = "Corte", priceCents = 20000, durationMin = 60, bufferMin = 15, depositCents = 5000))
    }

    /**
     * Turns a wall-clock time on a day into the instant string the server stores, e.g. "11:00"
     * today becomes today at 11:00 in zone; tests compare it with startsAt exactly.
     */
    private fun at(time: String, day: LocalDate = today) = day.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toString()
    private fun book(c: Client, time: String, day: LocalDate = today) = post("/appointments", Appointment(clientId = c.id!!, serviceId = corte.id!!, startsAt = at(time, day)))
    /**
     * Robolectric records activities started from the app; each call takes the oldest one not yet
     * read, so each tap that starts an intent needs exactly one call.
     */
    private fun started() = shadowOf(context as Application).nextStartedActivity
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * The day menu exists only after the agenda has loaded, hence the wait for its title first.
     */
    private fun menu(item: String) { waitText("Agenda"); tap("Más acciones del día"); click(item) }
    /**
     * The chosen option may lie below the fold of the open dropdown, so it is scrolled into view
     * before the click.
     */
    private fun pick(field: String, value: String) { waitText(field).performClick(); compose.onNodeWithText(value).performScrollTo().performClick() }
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun dayView() {
        seed()
        // Only today's weekday gets hours: 09:00 to 18:00 with a break from 14:00 to 15:00. The
        // list is sent with a raw PUT because post() always uses POST.
        runBlocking { api.call("PUT", "/work-days", api.json.encodeToString(listOf(WorkDay(today.dayOfWeek.value, "09:00", "18:00", "14:00", "15:00"))), serializer<List<WorkDay>>()) }
        // Booked out of time order, so the order on screen proves the server sorts by startsAt
        // rather than keeping insertion order.
        book(carla, "11:00")
        book(beto, "09:00")
        post("/blocks", Block(startsAt = at("13:00"), endsAt = at("14:00"), reason = "Comida"))
        post("/waitlist", WaitEntry(clientId = beto.id!!, day = today.toString()))
        launch()
        // Vertical positions; the assertion needs 09:00 above 11:00 and Beto above Carla above the
        // block reason Comida.
        val tops = listOf("09:00", "11:00", "Beto", "Carla", "Comida").map { waitText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops.toString(), tops[0] < tops[1] && tops[2] < tops[3] && tops[3] < tops[4])
        assertEquals(2, compose.onAllNodesWithText("Corte").fetchSemanticsNodes().size)

        // Deleting the block records today in freedDays, so the next GET /waitlist marks today's
        // entries as freed.
        click("Quitar")
        waitText("¿Quitar este bloqueo?")
        click("Quitar bloqueo")
        gone("Comida")
        assertTrue(account.blocks.isEmpty())
        waitText("Se liberó un horario este día")
        compose.onNodeWithText("Avisar por WhatsApp").performScrollTo().performClick()
        val wa = Uri.decode(started().dataString)
        // The phone 5511112222 appears with 52 in front, and Ana is the name signUp registers.
        assertTrue(wa, wa.startsWith("https://wa.me/525511112222?text=Hola Beto, se liberó un horario el ${long(today)} en Ana."))
        compose.onNodeWithText("Quitar de la lista").performScrollTo().performClick()
        gone("Avisar por WhatsApp")
        assertTrue(account.waitlist.isEmpty())

        // The week header spans Monday to Sunday of today's week, and Carla's appointment today
        // must appear in it.
        val monday = today.with(DayOfWeek.MONDAY)
        click("Semana")
        waitText("${monday.format(shortDay)} – ${monday.plusDays(6).format(shortDay)}")
        waitText("Carla")
        tap("Semana siguiente")
        waitText("Sin citas en estas fechas.")
        click("Mes")
        waitText(cap(next.format(monthTitle)))
        click("Hoy")
        waitText(cap(long(today)))
        waitText("Carla")
        tap("Semana siguiente")
        waitText(cap(long(next)))
        waitText("Sin citas este día.")

        // For next: hours 09:00-18:00 minus the break 14:00-15:00, Beto's 11:00 Corte held until
        // 12:15 (60 minutes plus the 15-minute buffer), and the block 16:00-17:00 leave the four
        // windows below. Today's appointments are clipped to the start of next and cut nothing.
        book(beto, "11:00", next)
        post("/blocks", Block(startsAt = at("16:00", next), endsAt = at("17:00", next)))
        menu("Compartir horarios libres")
        val free = "${cap(long(next))}: 09:00-11:00, 12:15-14:00, 15:00-16:00, 17:00-18:00"
        waitText(free)
        click("Compartir")
        // Sharing goes through a chooser, so the text sits on the intent wrapped inside it as
        // EXTRA_INTENT.
        val shared = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Horarios libres en Ana:\n$free", shared.getStringExtra(Intent.EXTRA_TEXT))
        // With dailyLimit 1, Beto's single held appointment fills next, so the server returns no
        // free day.
        account.master = account.master.copy(dailyLimit = 1)
        menu("Compartir horarios libres")
        waitText("No quedan horarios libres.")
        click("Cerrar")
        // Two weeks back from next is a past day; the server cuts everything up to the current
        // minute, so no window is left whatever the limit.
        tap("Semana anterior")
        tap("Semana anterior")
        waitText(cap(long(today.minusWeeks(1))))
        menu("Compartir horarios libres")
        waitText("No quedan horarios libres.")
    }

    @Test
    fun newAppointmentOnTheShownDay() {
        seed()
        launch()
        waitText("Agenda")
        tap("Semana siguiente")
        waitText("Nueva cita").performClick()
        // The form takes its date from the day on screen, next, not from today.
        waitText(long(next))
        // Save stays disabled until both a client and a service are chosen.
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        pick("Cliente", "Carla")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        pick("Servicio", "Corte · $200.00")
        pick("Hora", "15:30")
        compose.onNodeWithText("Notas").performTextInput("Tinte")
        // Creates a client from inside the form; Dora is then picked like any other client.
        click("Nuevo cliente")
        waitText("Nombre").performTextInput("Dora")
        click("Guardar")
        pick("Cliente", "Dora")
        listOf(long(next), "Corte · $200.00", "15:30", "Tinte").forEach { waitText(it) }
        click("Guardar")
        waitText(cap(long(next)))
        waitText("15:30")
        waitText("Dora")
        val saved = account.appointments.values.single()
        assertEquals(at("15:30", next), saved.startsAt)
        assertEquals("Tinte", saved.notes)
        // The saved client must be Dora, who replaced Carla picked earlier.
        assertEquals("Dora", account.clients.getValue(saved.clientId).name)
    }

    @Test
    fun appointmentSaveErrorStaysOnForm() {
        seed()
        launch()
        waitText("Nueva cita").performClick()
        pick("Cliente", "Carla")
        pick("Servicio", "Corte · $200.00")
        // Removing the service after it was picked makes saveAppointment answer 404 "No
        // encontrado"; the form must show it and allow another try.
        account.services.clear()
        click("Guardar")
        waitText("No encontrado")
        compose.onNodeWithText("Guardar").assertIsEnabled()
        assertTrue(account.appointments.isEmpty())
    }

    @Test
    fun appointmentDetail() {
        seed()
        post("/products", Product(name = "Shampoo", priceCents = 12050))
        // The appointment as it looks once the deposit is paid; the expected message texts are
        // built from it.
        val paid = book(beto, "09:00").copy(depositPaid = true)
        val session = Session(account.master) {}
        launch()
        waitText("Beto").performClick()
        waitText("Anticipo de $50.00")
        click("Marcar pagado")
        waitText("Pagado")
        assertTrue(account.appointments.values.single().depositPaid)
        click("WhatsApp")
        assertEquals(waLink("5511112222", confirmMessage(session, paid)), started().dataString)
        click("SMS")
        started().let {
            assertEquals("smsto:5511112222", it.dataString)
            assertEquals(confirmMessage(session, paid), it.getStringExtra("sms_body"))
        }
        // Chosen products stay in the app until the appointment is marked done, which is why
        // productsCents is checked only after Realizada.
        compose.onNodeWithText("Agregar producto").performScrollTo().performClick()
        waitText("Productos")
        click("Agregar")
        click("Cerrar")
        gone("Cerrar")
        // Opening the client and going back must return to the same detail, still showing Pagado.
        click("Beto")
        waitText("Editar datos")
        tap("Volver")
        waitText("Pagado")
        // Marking done sends the chosen Shampoo, so productsCents becomes 12050, and offers a
        // review request.
        click("Realizada")
        waitText("Pedir reseña por WhatsApp").performClick()
        val done = account.appointments.values.single()
        assertEquals(AppointmentStatus.DONE, done.status)
        assertTrue(done.depositPaid)
        assertEquals(12050, done.productsCents)
        assertEquals(waLink("5511112222", reviewMessage(session, paid)), started().dataString)
        waitText("$120.50")
        compose.onNodeWithText("SMS").assertDoesNotExist()
    }

    @Test
    fun noShowAndCancelDropChosenProducts() {
        seed()
        post("/products", Product(name = "Shampoo", priceCents = 12050))
        book(beto, "09:00")
        book(carla, "11:00")
        launch()
        waitText("Carla").performClick()
        compose.onNodeWithText("Agregar producto").performScrollTo().performClick()
        waitText("Shampoo")
        click("Agregar")
        click("Cerrar")
        gone("Cerrar")
        // No-show drops the chosen Shampoo instead of sending it, so productsCents stays 0 and no
        // product line is stored.
        click("No asistió")
        gone("Realizada")
        compose.onNodeWithText("Pedir reseña por WhatsApp").assertDoesNotExist()
        tap("Volver")
        waitText("Beto").performClick()
        click("Cancelar")
        gone("Realizada")
        tap("Volver")
        waitText("Cancelada")
        waitText("No asistió")
        // appointments keeps insertion order, so b is Beto's, booked first, and c is Carla's.
        val (b, c) = account.appointments.values.toList()
        assertEquals(AppointmentStatus.CANCELLED, b.status)
        assertEquals(AppointmentStatus.NO_SHOW, c.status)
        assertEquals(0, c.productsCents)
        assertTrue(account.productLines.isEmpty())
    }

    @Test
    fun blockSlotShowsServerErrorOnTheForm() {
        account = server.accounts.getValue(signUp().master.id)
        // Only with blocksEnabled does the day menu offer Bloquear horario, as
        // waitingListOnTheShownDay checks.
        account.master = account.master.copy(blocksEnabled = true)
        launch()
        menu("Bloquear horario")
        waitText("Desde")
        pick("Desde", "16:00")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        // An end before the start passes the form but POST /blocks refuses it with a 400, whose
        // message must stay on the form.
        pick("Hasta", "15:00")
        compose.onNodeWithText("Motivo (opcional)").performTextInput("Banco")
        click("Guardar")
        waitText("El bloqueo debe terminar después de su inicio")
        pick("Hasta", "17:00")
        click("Guardar")
        waitText("Horarios bloqueados")
        waitText("Banco")
        assertEquals(Block(account.blocks.keys.single(), at("16:00"), at("17:00"), "Banco"), account.blocks.values.single())
    }

    @Test
    fun waitingListOnTheShownDay() {
        seed()
        launch()
        waitText("Agenda")
        tap("Semana siguiente")
        tap("Más acciones del día")
        compose.onNodeWithText("Bloquear horario").assertDoesNotExist()
        click("Agregar a lista de espera")
        waitText("Nota (opcional)")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        pick("Cliente", "Beto")
        pick("Servicio (opcional)", "Corte")
        compose.onNodeWithText("Nota (opcional)").performTextInput("Por la tarde")
        click("Guardar")
        waitText("Avisar por WhatsApp")
        waitText("Corte")
        waitText("Por la tarde")
        // The entry is saved for the day on screen, next, not for today.
        assertEquals(next.toString(), account.waitlist.values.single().day)
        click("Hoy")
        gone("Por la tarde")
    }

    @Test
    fun reloadsOnResumeAndSharesNoSlotsWithoutHours() {
        seed()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitText("Sin citas este día.")
            // STARTED pauses the activity; the booking made while paused can reach the screen only
            // through the reload on RESUMED.
            scenario.moveToState(Lifecycle.State.STARTED)
            book(carla, "11:00")
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitText("Carla")
            menu("Compartir horarios libres")
            // No work days were set, so free-days finds no hours for any day and returns an empty
            // list.
            waitText("No quedan horarios libres.")
        }
    }
}
