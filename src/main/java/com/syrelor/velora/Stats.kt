/*
 * Draws the monthly reports screen and the form for adding an expense. StatsScreen keeps the shown
 * month as year-month text and builds a loader that fetches that month's stats and then its
 * expense list over the first-to-last-day range. It renders the combined StatsData once LoadBox
 * has it. The month arrows rewrite the text, and because the loader is remembered per month, each
 * change yields a new loader. Tapping an expense stores it in deleting, which raises a
 * confirmation dialog that hands it to deleteExpense, while ExpenseFormScreen gathers the new
 * expense in local state and passes those state holders to submitExpense from a coroutine.
 */
package com.syrelor.velora

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.EXPENSE_CATEGORIES
import com.syrelor.velora.shared.Expense
import com.syrelor.velora.shared.Stats
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

// Ícono de barras para la pantalla de reportes.
val ChartIcon: ImageVector = ImageVector.Builder(
    name = "Reportes",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // Three filled 4-unit-wide bars standing on y = 20, with heights 9, 16 and 12 from left to
    // right.
    path(fill = SolidColor(Color.Black)) {
        moveTo(4f, 20f); lineTo(4f, 11f); lineTo(8f, 11f); lineTo(8f, 20f); close()
        moveTo(10f, 20f); lineTo(10f, 4f); lineTo(14f, 4f); lineTo(14f, 20f); close()
        moveTo(16f, 20f); lineTo(16f, 8f); lineTo(20f, 8f); lineTo(20f, 20f); close()
    }
}.build()

/**
 * monthTitle gives the full month name and four-digit year for the header, and shortDay gives the
 * day number and short month name for expense captions.
 */
val monthTitle = DateTimeFormatter.ofPattern("MMMM yyyy", MX)
val shortDay = DateTimeFormatter.ofPattern("d MMM", MX)

@Composable
fun StatsScreen(api: Api, open: (Screen) -> Unit) {
    val session = LocalSession.current
    // The month is held as ISO year-month text, such as "2024-05", so the saveable state stores a
    // plain String; it is parsed back into a YearMonth on every composition.
    var month by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    val shown = YearMonth.parse(month)
    // Se cargan las estadísticas y luego los gastos del mes.
    val load = remember(shown, api) {
        suspend {
            // For February 2024 this builds "from=2024-02-01&to=2024-02-29", since atEndOfMonth
            // accounts for month length and leap years; both requests share the same range.
            val range = "from=${shown.atDay(1)}&to=${shown.atEndOfMonth()}"
            // The two requests run one after the other inside the suspend block, so the expense
            // list is fetched only after the stats call returns, and a failure in either one fails
            // the whole load.
            StatsData(
                api.call<Stats>("GET", "/stats?$range"),
                api.call<List<Expense>>("GET", "/expenses?$range"),
            )
        }
    }
    val state = rememberLoad(month, load)
    val scope = rememberCoroutineScope()
    // Gasto que espera confirmación para borrarse.
    var deleting by remember { mutableStateOf<Expense?>(null) }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        ScreenTitle("Reportes")
        // The left arrow has no lower bound. The right arrow is enabled only while the shown month
        // is before three months from now: in May, July can still step forward to August, and
        // August stops there.
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ month = shown.minusMonths(1).toString() }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mes anterior")
            }
            Text(
                cap(shown.format(monthTitle)),
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // Se avanza como mucho hasta tres meses después del actual.
            IconButton(
                { month = shown.plusMonths(1).toString() },
                enabled = shown < YearMonth.now().plusMonths(3),
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Mes siguiente")
            }
        }

        // d holds both results of the loader, the stats as d.stats and the month's expenses as
        // d.expenses.
        LoadBox(state, "los reportes") { d ->
            val s = d.stats
            Column(
                Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Resultado del mes: lo realizado menos los gastos.
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Text("Resultado del mes", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
                    // Booked amounts are left out of the result. With 150000 cents done and 200000
                    // cents of expenses, neto is -50000, which is shown in the error color.
                    val neto = s.doneCents - s.expensesCents
                    Text(
                        money(neto),
                        style = MaterialTheme.typography.headlineMedium.copy(fontFamily = Serif),
                        color = if (neto < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    )
                    // Realizado ya incluye los productos vendidos.
                    Text(
                        if (s.productsCents > 0) "Realizado (incluye ${money(s.productsCents)} en productos) menos gastos" else "Realizado menos gastos",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The bar and the three metrics below it use the same colors in the same
                    // order, so each swatch matches its bar segment.
                    MoneyBar(s.doneCents, s.bookedCents, s.expensesCents)
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Metric("Realizado", money(s.doneCents), Modifier.weight(1f), swatch = MaterialTheme.colorScheme.primary)
                        Metric("Previsto", money(s.bookedCents), Modifier.weight(1f), swatch = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
                        Metric("Gastos", money(s.expensesCents), Modifier.weight(1f), swatch = MaterialTheme.colorScheme.outline)
                    }
                }

                // Section and metric labels take their nouns from the session, so the wording
                // follows whatever terms the session supplies for appointments and clients.
                SectionLabel(cap(session.appointments))
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Metric("Realizadas", s.doneCount.toString(), Modifier.weight(1f))
                        Metric("Agendadas", s.bookedCount.toString(), Modifier.weight(1f))
                        Metric("Canceladas", s.cancelledCount.toString(), Modifier.weight(1f))
                        Metric("No asistió", s.noShowCount.toString(), Modifier.weight(1f))
                    }
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Metric("Ticket medio", money(s.avgTicketCents), Modifier.weight(1f))
                        Metric("En línea", s.onlineCount.toString(), Modifier.weight(1f))
                        Metric("${cap(session.clients)} nuevos", s.newClients.toString(), Modifier.weight(1f))
                    }
                }

                // Productos vendidos, con su total en el título de la sección.
                if (s.byProduct.isNotEmpty()) {
                    SectionLabel("Productos vendidos · ${money(s.productsCents)}")
                    VCard {
                        // A divider is placed before every item except the first, so dividers only
                        // ever separate two rows; the same pattern is used in every list below.
                        s.byProduct.forEachIndexed { i, p ->
                            if (i > 0) ItemDivider()
                            Item(
                                title = p.name,
                                caption = "${p.qty} vendidos",
                                trailing = { Text(money(p.revenueCents), style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Serif)) },
                            )
                        }
                    }
                }

                SectionLabel("Por servicio")
                VCard {
                    // With no services, the placeholder is the only content, because the loop that
                    // follows then has nothing to iterate.
                    if (s.byService.isEmpty()) {
                        Item(
                            title = "Sin ${session.appointments} realizadas",
                            caption = "Aparecen aquí al marcar ${session.appointments} como realizadas.",
                        )
                    }
                    s.byService.forEachIndexed { i, sv ->
                        if (i > 0) ItemDivider()
                        // The caption uses the singular noun only when the count is exactly 1, so
                        // zero takes the plural.
                        Item(
                            title = sv.name,
                            caption = "${sv.count} ${if (sv.count == 1) session.appointment else session.appointments}",
                            trailing = { Text(money(sv.revenueCents), style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Serif)) },
                        )
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel("Gastos", Modifier.weight(1f))
                    // Adding an expense goes through the open callback to the ExpenseForm screen
                    // instead of showing an inline form.
                    TextButton({ open(Screen.ExpenseForm) }) {
                        Icon(Icons.Default.Add, null, Modifier.size(18.dp))
                        Text("Gasto", Modifier.padding(start = 4.dp))
                    }
                }
                VCard {
                    // The empty placeholder depends on the expense list, while the rows below come
                    // from the per-category totals in the stats, so each part reads from a
                    // different response.
                    if (d.expenses.isEmpty()) {
                        Item(
                            title = "Sin gastos este mes",
                            caption = "Registre insumos, renta o publicidad para ver su resultado real.",
                        )
                    }
                    s.byCategory.forEachIndexed { i, c ->
                        if (i > 0) ItemDivider()
                        // Each category row gets the month's expense total, so its bar shows that
                        // category's share: 3000 cents out of 12000 cents fills a quarter of the
                        // width.
                        CategoryRow(c.category, c.amountCents, s.expensesCents)
                    }
                }
                // Cada gasto del mes; al tocarlo se ofrece borrarlo.
                if (d.expenses.isNotEmpty()) {
                    SectionLabel("Detalle de gastos")
                    VCard {
                        d.expenses.forEachIndexed { i, ex ->
                            if (i > 0) ItemDivider()
                            // The caption joins the short date with the note, and listOfNotNull
                            // drops a null note, so an expense without one shows only its date,
                            // with no trailing separator.
                            Item(
                                title = ex.category,
                                caption = listOfNotNull(LocalDate.parse(ex.spentOn).format(shortDay), ex.note).joinToString(" · "),
                                onClick = { deleting = ex },
                                trailing = { Text(money(ex.amountCents), style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Serif)) },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is present while deleting holds an expense. Confirm clears deleting first, which
    // closes the dialog at once, and then runs deleteExpense in the screen's coroutine scope with
    // the load state, the api and the chosen expense.
    deleting?.let { ex ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("¿Borrar este gasto?") },
            text = { Text("${ex.category} de ${money(ex.amountCents)} del ${LocalDate.parse(ex.spentOn).format(shortDay)}") },
            confirmButton = {
                TextButton({ deleting = null; scope.launch { deleteExpense(state, api, ex) } }) { Text("Borrar") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("Cancelar") } },
        )
    }
}

@Composable
private fun Metric(label: String, value: String, modifier: Modifier, swatch: Color? = null) =
    Column(modifier) {
        // The colored square is drawn only when a swatch is given, so the appointment metrics show
        // a bare label.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Muestra del color con el que la cifra aparece en la barra.
            if (swatch != null) Box(Modifier.size(10.dp).clip(Radius.element).background(swatch))
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        Text(value, style = MaterialTheme.typography.titleMedium.copy(fontFamily = Serif), fontWeight = FontWeight.Medium, maxLines = 1)
    }

// Barra proporcional de tres colores: realizado, previsto y gastos.
@Composable
private fun MoneyBar(done: Long, booked: Long, expenses: Long) {
    // The floor of 1 keeps the weight division defined when all three amounts are zero.
    val total = maxOf(done + booked + expenses, 1)
    Row(
        Modifier.padding(top = 12.dp).fillMaxWidth().height(10.dp).clip(Radius.element)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .semantics { contentDescription = "Realizado ${money(done)}, previsto ${money(booked)}, gastos ${money(expenses)}" },
    ) {
        // Row weights must be greater than zero, so zero amounts get no segment. For 6000 done,
        // 3000 booked and 1000 in expenses, the weights are 0.6, 0.3 and 0.1.
        listOf(
            done to MaterialTheme.colorScheme.primary,
            booked to MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
            expenses to MaterialTheme.colorScheme.outline,
        ).forEach { (cents, c) ->
            if (cents > 0) Box(Modifier.weight(cents.toFloat() / total).fillMaxSize().background(c))
        }
        // rest is positive when the three amounts add up to zero: total is then 1 and no segment
        // was drawn, so an empty box of weight 1 fills the row and the plain track shows through.
        val rest = total - done - booked - expenses
        if (rest > 0) Box(Modifier.weight(rest.toFloat() / total))
    }
}

@Composable
private fun CategoryRow(category: String, amount: Long, total: Long) =
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(category, Modifier.weight(1f))
            Text(money(amount), style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Serif))
        }
        Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(6.dp).clip(Radius.element).background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
            // The fill fraction is the amount over the total, with the total floored at 1 so a
            // zero total cannot divide by zero.
            Box(Modifier.fillMaxWidth(amount.toFloat() / maxOf(total, 1)).height(6.dp).background(MaterialTheme.colorScheme.outline))
        }
    }

// ── Alta de un gasto ────────────────────────────────────────────────
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExpenseFormScreen(api: Api, close: () -> Unit) {
    // Several fields keep their MutableState holder as well as a delegated variable. The holders
    // themselves are passed to submitExpense, so the suspending call reads and sets these fields
    // through them and not through copies of their values.
    val spentOnState = remember { mutableStateOf(LocalDate.now()) }
    var spentOn by spentOnState
    val categoryState = remember { mutableStateOf<String?>(null) }
    var category by categoryState
    var amount by remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    var picking by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val scope = rememberCoroutineScope()
    // Recomputed on every keystroke: text that does not parse, or parses to zero or less, gives
    // null, and null both disables saving and can flag the field.
    val cents = parseMoney(amount)?.takeIf { it > 0 }

    SubScreen("Registrar gasto", close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SectionLabel("Categoría")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip sets that category. Tapping the selected chip again sets the
                    // same value, so once a category is picked it can be changed but not cleared.
                    EXPENSE_CATEGORIES.forEach { c ->
                        FilterChip(category == c, { category = c }, label = { Text(c) })
                    }
                }
                SectionLabel("Detalle")
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The error outline shows only once something has been typed, so an empty
                        // field is not flagged while still blocking the save.
                        OutlinedTextField(
                            value = amount,
                            onValueChange = { amount = it },
                            label = { Text("Importe") },
                            prefix = { Text("$") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            isError = amount.isNotEmpty() && cents == null,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The field shows the chosen date through long and only opens the date
                        // dialog; the date starts as today.
                        PickerField("Fecha", long(spentOn), Modifier.fillMaxWidth(), { picking = true })
                        // Input is cut to its first 200 characters as it arrives, pasted text
                        // included.
                        OutlinedTextField(
                            value = note,
                            onValueChange = { note = it.take(200) },
                            label = { Text("Nota (opcional)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The error message shows below the fields and is cleared each time a new save
                // begins.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            BottomActions {
                PrimaryButton(
                    if (saving) "Guardando…" else "Guardar",
                    {
                        // Setting saving before the launch disables the button in the same frame,
                        // so repeated taps cannot start a second submit while one is running.
                        saving = true; error = null
                        // The button is enabled only when cents is non-null, and the non-null
                        // assertion here relies on that. The amount goes in as a number, while the
                        // other fields go in as their holders.
                        scope.launch { submitExpense(api, cents!!, close, spentOnState, categoryState, noteState, errorState, savingState) }
                    },
                    Modifier.weight(1f),
                    enabled = !saving && category != null && cents != null,
                )
            }
        }
    }

    // Confirming a date stores it and closes the dialog in one step. Dismissing closes the dialog
    // and leaves the earlier date unchanged.
    if (picking) DateDialog(spentOn, { picking = false }, { spentOn = it; picking = false })
}
