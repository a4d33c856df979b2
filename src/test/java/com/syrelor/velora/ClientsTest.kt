/*
 * Covers the clients area end to end: list counts and search, the inactive-client filters with
 * their WhatsApp return message, the detail screen's figures and actions, the create and edit form
 * with its rules, and importing phone contacts. Server data is seeded through `post` and `done`.
 * Results are read back from the server's account map, located by `masterId`, which `start`
 * records at sign-up. A nested ContentProvider registered under the contacts authority supplies
 * fixed rows to the import screen. Dial and WhatsApp links are checked through the shadow
 * application's started activities.
 */
package com.syrelor.velora

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.syrelor.velora.shared.Appointment
import com.syrelor.velora.shared.AppointmentStatus
import com.syrelor.velora.shared.BusinessType
import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.ClientField
import com.syrelor.velora.shared.Service
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 9-13: clients list, inactive clients, detail, form, contacts import. */
class ClientsTest : AppTest() {
    /** The phone's contacts as the contacts provider returns them: name and number. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection, selection, arguments and sort order and returns every row in `rows`
         * as (display name, number), so any filtering or normalising seen in the tests is done by
         * the app.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { rows.forEach { addRow(it.toList()) } }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * Kept in the companion so the provider instance Robolectric creates reads the rows the
         * test set; it must be assigned before the provider is registered.
         */
        companion object { var rows = listOf<Pair<String, String>>() }
    }

    private val app get() = context as Application
    /**
     * The first node that accepts text input is taken to be the search field.
     */
    private val search get() = compose.onAllNodes(hasSetTextAction())[0]
    private var masterId = ""
    /**
     * getValue throws if called before `start` has stored the master id.
     */
    private fun account() = server.accounts.getValue(masterId)

    /**
     * Records the new master's id so account() can find its server-side data.
     */
    private fun start(type: BusinessType = BusinessType.SPA) = signUp(type).also { masterId = it.master.id }

    private fun openTab(name: String = "Clientes") {
        launch()
        waitText(name).performClick()
    }

    /**
     * performTextInput appends, so an existing value must be cleared first when replacing it.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Consumes the next queued activity, so each expected launch needs its own call.
     */
    private fun lastUrl() = shadowOf(app).nextStartedActivity.data.toString()

    /** Books [client] [daysAgo] days back and marks it done, as closing the appointment does. */
    private fun done(client: Client, service: Service, daysAgo: Long) {
        val at = Instant.now().minus(Duration.ofDays(daysAgo)).toString()
        val a = post("/appointments", Appointment(clientId = client.id!!, serviceId = service.id!!, startsAt = at))
        runBlocking {
            api.call("PUT", "/appointments/${a.id}", api.json.encodeToString(serializer(), a.copy(status = AppointmentStatus.DONE)), serializer<Appointment>())
        }
    }

    private fun contacts(vararg rows: Pair<String, String>) {
        Contacts.rows = rows.toList()
        // Registering under the ContactsContract authority makes the app's contact queries reach
        // this provider.
        Robolectric.setupContentProvider(Contacts::class.java, AUTHORITY)
    }

    @Test
    fun listsAndSearches() {
        start()
        post("/clients", Client(name = "Ana López", phone = "5511111111"))
        post("/clients", Client(name = "Beto", phone = "5522222222"))
        post("/clients", Client(name = "Carla", phone = "5533333333"))
        openTab()
        // "shown de total": all 3 clients are visible before any search.
        waitText("3 de 3")
        waitText("Ana López"); waitText("5522222222")
        search.performTextInput("ana")
        waitText("1 de 3")
        compose.onNodeWithText("Beto").assertDoesNotExist()
        // Search also matches phone digits: "2222" finds only Beto.
        search.performTextClearance(); search.performTextInput("2222")
        waitText("1 de 3"); waitText("Beto")
        search.performTextClearance(); search.performTextInput("zzz")
        waitText("Nadie coincide con «zzz».")
        compose.onNodeWithText("Nuevo cliente", useUnmergedTree = true).performClick()
        waitText("Cumpleaños (opcional)")
    }

    @Test
    fun emptyListUsesTheBusinessNoun() {
        // FISIOTERAPIA uses "paciente" for its tab, empty message and buttons.
        start(BusinessType.FISIOTERAPIA)
        openTab("Pacientes")
        waitText("Aún no hay pacientes")
        compose.onNodeWithText("Nuevo paciente", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Agregar paciente").performClick()
        waitText("Nuevo paciente")
    }

    @Test
    fun inactiveClientsGetAReturnMessage() {
        val master = start().master
        val ana = post("/clients", Client(name = "Ana", phone = "5511111111"))
        val beto = post("/clients", Client(name = "Beto", phone = "5522222222"))
        val carla = post("/clients", Client(name = "Carla", phone = "5533333333"))
        post("/clients", Client(name = "Dora", phone = "5544444444"))
        val corte = post("/services", Service(name = "Corte", priceCents = 20000, durationMin = 30))
        // Ana and Beto last visited 40 days ago, and Carla 10; Dora never did. The 30-day filter
        // lists only Ana: Beto has a booking in two days, Carla is too recent, and Dora has no
        // visit.
        done(ana, corte, 40)
        done(beto, corte, 40)
        post("/appointments", Appointment(clientId = beto.id!!, serviceId = corte.id!!, startsAt = Instant.now().plus(Duration.ofDays(2)).toString()))
        done(carla, corte, 10)
        openTab()
        waitText("Sin visita 30 días").performClick()
        waitText("Última visita hace 40 días")
        listOf("Beto", "Carla", "Dora").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        compose.onNodeWithText("WhatsApp").performClick()
        // The return message is built from the master and the client's first-listed name.
        assertEquals(waLink("5511111111", returnMessage(Session(master) {}, "Ana")), lastUrl())
        compose.onNodeWithText("Ana").performClick()
        // Coming back from the detail keeps the 30-day filter and its list.
        compose.onNodeWithContentDescription("Volver").performClick()
        waitText("Última visita hace 40 días")
        // At 40 days, Ana doesn't pass the 60-day filter, leaving it empty.
        compose.onNodeWithText("Sin visita 60 días").performClick()
        waitText("Nadie lleva más de 60 días sin visitarle")
    }

    @Test
    fun detailShowsStatsRecordAndActions() {
        start()
        val field = post("/client-fields", ClientField(label = "Alergias"))
        val ana = post("/clients", Client(name = "Ana", phone = "5511111111", notes = "Prefiere mañanas", custom = mapOf(field.id!! to "Látex")))
        done(ana, post("/services", Service(name = "Corte", priceCents = 20000, durationMin = 30)), 3)
        done(ana, post("/services", Service(name = "Tinte", priceCents = 10000, durationMin = 60)), 40)
        openTab()
        waitText("Ana").performClick()
        waitText("Citas realizadas: 2 · Canceladas: 0")
        // $300.00 is 20000 + 10000 cents and $150.00 their average over the two done visits.
        waitText("$300.00"); waitText("$200.00"); waitText("$150.00")
        waitText("Látex"); waitText("Prefiere mañanas")
        compose.onNodeWithText("Llamar").performClick()
        assertEquals("tel:5511111111", lastUrl())
        compose.onNodeWithText("WhatsApp").performClick()
        // With no message text, the link carries an empty text parameter.
        assertEquals(waLink("5511111111", ""), lastUrl())
        compose.onNodeWithText("Editar datos").performClick()
        waitText("Editar cliente")
        compose.onNodeWithText("Ana").performTextClearance()
        type("Nombre", "Ana María")
        compose.onNodeWithText("Guardar").performClick()
        waitText("Editar datos"); waitText("Ana María")
        // Only the name changed; the phone, notes and custom field value are unchanged on the
        // server.
        assertEquals(ana.copy(name = "Ana María"), account().clients[ana.id])
    }

    @Test
    fun formCreatesAClientWithRecordFields() {
        start()
        val field = post("/client-fields", ClientField(label = "Alergias"))
        openTab()
        compose.onNodeWithText("Nuevo cliente", useUnmergedTree = true).performClick()
        type("Nombre", "Eva")
        type("Teléfono", "5566666666")
        compose.onNodeWithText("Sin registrar").performClick()
        // Picks the first clickable date whose label contains " 15, ", the 15th of the month
        // shown, so the stored birthday ends in "-15".
        compose.onAllNodes(hasText(" 15, ", substring = true) and hasClickAction())[0].performClick()
        compose.onNodeWithText("Aceptar").performClick()
        waitText("Quitar")
        waitText("Alergias"); type("Alergias", "Polen")
        type("Notas adicionales", "Llega temprano")
        compose.onNodeWithText("Guardar").performClick()
        waitText("1 de 1")
        val eva = account().clients.values.single()
        // Custom values are stored keyed by the field's id.
        assertEquals(Client(eva.id, "Eva", "5566666666", eva.birthday, "Llega temprano", mapOf(field.id!! to "Polen")), eva)
        assertTrue(eva.birthday!!.endsWith("-15"))
    }

    @Test
    fun formRulesAndServerError() {
        start()
        val ana = post("/clients", Client(name = "Ana", phone = "5511111111", birthday = "1990-04-12", notes = "Nota"))
        openTab()
        waitText("Ana").performClick()
        waitText("Editar datos").performClick()
        compose.onNodeWithText("Ana").performTextClearance()
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        // A name of only spaces counts as empty and keeps saving disabled.
        type("Nombre", "   ")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        type("Nombre", "Ana")
        compose.onNodeWithText("Quitar").performClick()
        waitText("Sin registrar")
        compose.onNodeWithText("5511111111").performTextClearance()
        compose.onNodeWithText("Nota").performTextClearance()
        // The client is removed under the server's lock so this change doesn't interleave with
        // requests the server is handling; the next save must fail with "No encontrado" and leave
        // save enabled.
        synchronized(server) { account().clients.remove(ana.id) }
        compose.onNodeWithText("Guardar").assertIsEnabled().performClick()
        waitText("No encontrado")
        compose.onNodeWithText("Guardar").assertIsEnabled()
        synchronized(server) { account().clients[ana.id!!] = ana }
        compose.onNodeWithText("Guardar").performClick()
        waitText("Editar datos")
        // With the client restored, the save succeeds. The cleared phone, birthday and notes leave
        // only the id and name set.
        assertEquals(Client(ana.id, "Ana"), account().clients[ana.id])
    }

    @Test
    fun importsSelectedContacts() {
        start()
        contacts("Ana" to "5511111111", "Beto" to "5522222222", "Carla" to "5533333333")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        openTab()
        waitText("Contactos").performClick()
        waitText("3 contactos")
        search.performTextInput("bet")
        waitText("1 contactos")
        // Selections survive clearing the search: Beto was chosen while filtered and Carla after,
        // giving two to import.
        compose.onNodeWithText("Beto").performClick()
        search.performTextClearance()
        waitText("Carla").performClick()
        waitText("Importar (2)").performClick()
        waitText("Se agregaron 2. ")
        assertEquals(setOf("Beto" to "5522222222", "Carla" to "5533333333"), account().clients.values.map { it.name to it.phone }.toSet())
    }

    @Test
    fun importAsksPermissionNormalisesAndCountsSkipped() {
        start()
        post("/clients", Client(name = "Ya", phone = "5533333333"))
        // "+52 55 1111 1111" is normalised to 5511111111, so "55-1111-1111" duplicates it and is
        // dropped. "1234" and "Corto" are also left out of the list, leaving Ana and Carla.
        contacts(
            "Ana" to "+52 55 1111 1111", "Ana dup" to "55-1111-1111", "1234" to "5544444444",
            "Corto" to "1234567", "Carla" to "55 3333 3333",
        )
        openTab()
        waitText("Contactos").performClick()
        // Without the contacts permission the screen offers "Permitir acceso"; the permission is
        // granted before the tap so the request succeeds.
        waitText("Permitir acceso")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        compose.onNodeWithText("Permitir acceso").performClick()
        waitText("2 contactos")
        waitText("5511111111")
        listOf("Ana dup", "1234", "Corto").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        compose.onNodeWithText("Seleccionar todos").performClick()
        waitText("Importar (2)").performClick()
        // Carla's normalised number matches the existing client, so one of the two is skipped and
        // one is added.
        waitText("Se agregaron 1. 1 ya estaban registrados o no tenían un teléfono válido.")
        assertNull(account().clients.values.firstOrNull { it.name == "Ana dup" })
        assertEquals("5511111111", account().clients.values.single { it.name == "Ana" }.phone)
    }
}
