/*
 * Drives the catalogue and report screens through the Compose test rule and checks each result
 * against the API. Services and products are created, edited and deleted, unparsable numbers
 * disable saving, failed saves keep the form open, and monthly report totals and expenses are
 * verified. Data is seeded either by typing into forms or by posting directly through the
 * inherited `post` and `api` helpers. Amounts are compared in cents through `money`, so a typed
 * price of 250 is checked as 25000.
 */
package com.syrelor.velora

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.AppointmentStatus
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.Expense
import com.syrelor.velora.shared.Product
import com.syrelor.velora.shared.Service
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 14-17: the catalogue's services and products, the monthly report, expenses. */
class CatalogTest : AppTest() {
    /**
     * Looked up again on each use, so it always matches the Guardar button of whichever form is on
     * screen.
     */
    private val save get() = compose.onNodeWithText("Guardar")
    /**
     * Waits for the field, scrolls it into view and replaces its entire text, so calling it twice
     * on one field sets the value rather than appending to it.
     */
    private fun type(label: String, text: String) = waitText(label).performScrollTo().performTextReplacement(text)
    private fun tab(name: String) { signUp(); launch(); waitText(name).performClick() }
    /**
     * Reified, so the serializer for T is resolved at each call site; blocks the test thread until
     * the server answers.
     */
    private inline fun <reified T> get(path: String): T = runBlocking { api.call<T>("GET", path) }

    @Test
    fun createsEditsAndDeletesAService() {
        tab("Catálogo")
        waitText("Aún no hay servicios")
        compose.onNodeWithText("Nuevo servicio").performClick()
        type("Nombre", "Corte")
        type("Precio", "250")
        type("Duración (min)", "45")
        type("Color", "#2E7D32")
        // After this single click the saved Service expects false for the online-booking position.
        compose.onNodeWithText("Reserva en línea").performClick()
        type("Categoría (opcional)", "Cabello")
        type("Descripción (opcional)", "Corte clásico")
        type("Descanso después (min)", "10")
        type("Anticipo (opcional)", "50")
        save.performClick()
        waitText("45 min")
        compose.onNodeWithText(money(25000)).assertExists()
        compose.onNodeWithContentDescription("Color #2E7D32").assertExists()
        val s = get<List<Service>>("/services").single()
        // 25000 and 5000 are the typed 250 and 50 in cents; 45 and 10 are the typed minute values.
        assertEquals(Service(s.id, "Corte", 25000, 45, "#2E7D32", false, "Cabello", "Corte clásico", 10, 5000), s)
        compose.onNodeWithText("Corte").performClick()
        waitText("Editar servicio")
        // The edit form shows the stored 5000-cent deposit back as "50.00".
        compose.onNodeWithText("50.00").assertExists()
        type("Nombre", "Corte largo")
        type("Precio", "300")
        save.performClick()
        waitText(money(30000))
        compose.onNodeWithText("Corte largo").performClick()
        waitText("Eliminar servicio").performScrollTo().performClick()
        waitText("¿Eliminar «Corte largo»?")
        compose.onNodeWithText("Eliminar").performClick()
        waitText("Aún no hay servicios")
        assertTrue(get<List<Service>>("/services").isEmpty())
    }

    @Test
    fun unparsableNumbersBlockSaving() {
        // Matches any node that carries error semantics, which the form sets on a field whose text
        // can't be parsed.
        val error = SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)
        tab("Catálogo")
        waitText("Nuevo servicio").performClick()
        type("Nombre", "Corte")
        // "25o" ends in a letter, so the price can't be parsed; saving is disabled and the field
        // is flagged.
        type("Precio", "25o")
        type("Duración (min)", "45")
        save.assertIsNotEnabled()
        compose.onNodeWithText("Precio").assert(error)
        type("Precio", "250")
        save.assertIsEnabled()
        // For each triple, the bad value must disable saving and the good value must re-enable it.
        // A duration of 0 is rejected like a non-number, an empty deposit is accepted because it
        // is optional, and a colour name is rejected where a hex value passes.
        for ((field, bad, good) in listOf(Triple("Duración (min)", "x", "45"), Triple("Duración (min)", "0", "45"), Triple("Anticipo (opcional)", "1oo", ""), Triple("Color", "morado", "#C0644A"))) {
            type(field, bad)
            save.assertIsNotEnabled()
            type(field, good)
            save.assertIsEnabled()
        }
        compose.onNodeWithContentDescription("Volver").performClick()
        waitText("Agregar producto").performClick()
        type("Nombre", "Shampoo")
        // Three decimals can't be expressed in whole cents, so 12.345 is rejected.
        type("Precio", "12.345")
        compose.onNodeWithText("Precio").assert(error)
        save.assertIsNotEnabled()
    }

    @Test
    fun createsEditsAndDeletesAProduct() {
        tab("Catálogo")
        waitText("Agregar producto").performClick()
        type("Nombre", "Shampoo")
        type("Precio", "120.50")
        save.performClick()
        waitText(money(12050))
        compose.onNodeWithText("Shampoo").performScrollTo().performClick()
        type("Precio", "99")
        save.performClick()
        waitText(money(9900))
        assertEquals(9900L, get<List<Product>>("/products").single().priceCents)
        compose.onNodeWithText("Shampoo").performScrollTo().performClick()
        waitText("Eliminar producto").performClick()
        waitText("¿Eliminar «Shampoo»?")
        compose.onNodeWithText("Eliminar").performClick()
        waitText("Aún no hay productos")
        assertTrue(get<List<Product>>("/products").isEmpty())
    }

    @Test
    fun failedSavesStayOnTheForm() {
        signUp()
        val sv = post("/services", Service(name = "Corte", priceCents = 20000, durationMin = 30))
        val pr = post("/products", Product(name = "Shampoo", priceCents = 12050))
        launch()
        waitText("Catálogo").performClick()
        for ((name, path) in listOf("Corte" to "/services/${sv.id}", "Shampoo" to "/products/${pr.id}")) {
            waitText(name).performScrollTo().performClick()
            // The record is deleted on the server after its form is open, so saving fails with "No
            // encontrado". The form must stay open with save enabled.
            runBlocking { api.delete(path) }
            save.performClick()
            waitText("No encontrado").assertIsDisplayed()
            save.assertIsEnabled()
            compose.onNodeWithContentDescription("Volver").performClick()
        }
        waitText("Reportes").performClick()
        waitText("Gasto").performScrollTo().performClick()
        compose.onNodeWithText("Renta").performClick()
        type("Importe", "350")
        val token = api.token
        // An invalid token makes the expense save fail with "Sesión no válida"; restoring the
        // saved token and saving again must reach the expense list.
        api.token = "caducado"
        save.performClick()
        waitText("Sesión no válida")
        api.token = token
        save.assertIsEnabled().performClick()
        waitText("Detalle de gastos")
    }

    @Test
    fun monthlyReport() {
        signUp()
        val sv = post("/services", Service(name = "Corte", priceCents = 20000, durationMin = 30))
        val cl = post("/clients", Client(name = "Berta"))
        // Day 10 of the current month, so every appointment and the expense fall in the month the
        // report opens on.
        val day = LocalDate.now().withDayOfMonth(10)
        // Books at h:00 local time in the test zone, converted to an instant for the server.
        fun book(h: Int) = post("/appointments", Appointment(clientId = cl.id!!, serviceId = sv.id!!, startsAt = ZonedDateTime.of(day.atTime(h, 0), zone).toInstant().toString()))
        // The 10:00 and 12:00 bookings are marked done below; the 14:00 one stays only planned.
        val done = listOf(book(10), book(12))
        book(14)
        runBlocking {
            for (a in done) api.call("PUT", "/appointments/${a.id}", api.json.encodeToString(serializer(), a.copy(status = AppointmentStatus.DONE)), serializer<Appointment>())
            // One 12050-cent product is attached to the first done appointment, so it counts in
            // the month's sales.
            api.call("POST", "/appointments/${done[0].id}/products", api.json.encodeToString(serializer(), listOf(Product(name = "Shampoo", priceCents = 12050))), serializer<Appointment>())
        }
        post("/expenses", Expense(spentOn = day.toString(), category = "Renta", amountCents = 10000))
        launch()
        waitText("Reportes").performClick()
        // Net for the month: 2 × 20000 services + 12050 product − 10000 expense = 42050 cents.
        waitText(money(40000 + 12050 - 10000))
        // The chart description reports done income of 52050 (services plus product), 20000 still
        // planned from the 14:00 booking, and 10000 in expenses.
        compose.onNodeWithContentDescription("Realizado ${money(52050)}, previsto ${money(20000)}, gastos ${money(10000)}").assertExists()
        compose.onNodeWithText("Ticket medio").assertExists()
        // Average ticket is 52050 / 2 = 26025 over the two done appointments.
        compose.onNodeWithText(money(52050 / 2)).assertExists()
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Productos vendidos · ${money(12050)}").performScrollTo()
        compose.onNodeWithText("1 vendidos").assertExists()
        compose.onNodeWithText("2 citas").performScrollTo()
        compose.onNodeWithText(money(40000)).assertExists()
        // Several nodes read "Renta"; the last one opens the delete prompt for the expense.
        compose.onAllNodesWithText("Renta").onLast().performScrollTo().performClick()
        waitText("¿Borrar este gasto?")
        compose.onNodeWithText("Borrar").performClick()
        waitText("Sin gastos este mes")
        // The server must return nothing from the first of the month to day 10.
        assertTrue(get<List<Expense>>("/expenses?from=${day.withDayOfMonth(1)}&to=$day").isEmpty())
        val title = DateTimeFormatter.ofPattern("MMMM yyyy", MX)
        val back = compose.onNodeWithContentDescription("Mes anterior")
        val next = compose.onNodeWithContentDescription("Mes siguiente")
        back.performScrollTo().performClick()
        waitText(cap(YearMonth.now().minusMonths(1).format(title)))
        waitText("Sin citas realizadas")
        // Starting from the previous month, four steps forward land three months after the current
        // one. The forward button is then disabled, which caps navigation there.
        repeat(4) { next.performClick() }
        waitText(cap(YearMonth.now().plusMonths(3).format(title)))
        next.assertIsNotEnabled()
        back.assertIsEnabled()
    }

    @Test
    fun registersAnExpense() {
        // The first of the previous month, reached by going one month back both in the report and
        // in the date picker.
        val day = LocalDate.now().minusMonths(1).withDayOfMonth(1)
        tab("Reportes")
        compose.onNodeWithContentDescription("Mes anterior").performClick()
        waitText(cap(day.format(monthTitle)))
        waitText("Gasto").performScrollTo().performClick()
        waitText("Registrar gasto")
        type("Importe", "350")
        // An amount alone doesn't enable saving; a category must be chosen as well. An amount of 0
        // disables it again.
        save.assertIsNotEnabled()
        compose.onNodeWithText("Insumos").performClick()
        save.assertIsEnabled()
        type("Importe", "0")
        save.assertIsNotEnabled()
        type("Importe", "350")
        compose.onNodeWithText("Fecha").performClick()
        compose.onNodeWithContentDescription("Change to previous month").performClick()
        // The picker's day is found by a substring of its US-English date label.
        waitText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true).performClick()
        compose.onNodeWithText("Aceptar").performClick()
        waitText(long(day))
        type("Nota (opcional)", "Tintes")
        save.performClick()
        // Expenses appear as negative amounts: 350 typed becomes −35000 cents.
        waitText(money(-35000))
        waitText("Tintes", substring = true)
        val e = get<List<Expense>>("/expenses?from=$day&to=$day").single()
        // The stored expense keeps the picked date, the category, the amount in cents and the
        // note.
        assertEquals(Expense(e.id, day.toString(), "Insumos", 35000, "Tintes"), e)
    }
}
