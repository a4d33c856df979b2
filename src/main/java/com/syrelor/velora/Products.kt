/*
 * Shows the product catalog and a form to create, edit or delete one product through the Api.
 * ProductsList loads GET /products through rememberLoad and LoadBox, then shows either an empty
 * state or a card of items. Each item opens ProductForm with that product, and the empty state's
 * action opens it with null. ProductFormScreen keeps the name and price text as local state and
 * reparses the price into cents on every recomposition. Save and delete both go through a local
 * run helper, which sets busy, clears the error and calls close only after the request returns
 * without an ApiException.
 */
package com.syrelor.velora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syrelor.velora.shared.Product
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer
import java.util.Locale

// --- Productos (catálogo que se vende; se suman a la cita al cerrarla) ---

@Composable
fun ProductsList(api: Api, open: (Screen) -> Unit) {
    val load = rememberLoad { api.call("GET", "/products", null, serializer<List<Product>>()) }
    LoadBox(load, "los productos") { products ->
        if (products.isEmpty()) EmptyState(
            "Aún no hay productos",
            "Registre lo que vende (cremas, esmaltes, shampoo) para sumarlo a la cita al cerrarla.",
            actionLabel = "Agregar producto",
            onAction = { open(Screen.ProductForm(null)) },
        )
        else Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 104.dp),
        ) {
            VCard {
                products.forEachIndexed { index, product ->
                    if (index > 0) ItemDivider()
                    // Passing the tapped product makes the form start in edit mode with its fields
                    // filled in.
                    Item(product.name, onClick = { open(Screen.ProductForm(product)) }) {
                        Text(
                            money(product.priceCents),
                            style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Serif),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ProductFormScreen(api: Api, existing: Product?, close: () -> Unit) {
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // Turns stored cents into editable text, so 1250 becomes "12.50"; Locale.US forces a dot
    // separator instead of the device locale's.
    var price by remember { mutableStateOf(existing?.let { "%.2f".format(Locale.US, it.priceCents / 100.0) } ?: "") }
    var confirmDelete by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Recomputed from the price text on every recomposition. A null result counts as invalid: it
    // marks a non-empty field as an error and keeps Guardar disabled.
    val cents = parseMoney(price)

    // Runs a request while busy; closes on success, shows the API error otherwise.
    fun run(block: suspend () -> Unit) {
        // Set before launching so the buttons disable at once, before the request has started.
        busy = true
        // Clears the previous failure message so it does not stay on screen during a new attempt.
        error = null
        scope.launch {
            try {
                block()
                close()
            } catch (e: ApiException) {
                // Only ApiException is shown on screen. The screen stays open so the user can
                // correct the data and retry.
                error = e.message
            } finally {
                // Runs on success and failure alike, so the buttons become usable again after an
                // error.
                busy = false
            }
        }
    }

    SubScreen(if (existing == null) "Nuevo producto" else "Editar producto", close) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                VCard(contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedTextField(
                            name, { name = it.take(100) }, Modifier.fillMaxWidth(),
                            label = { Text("Nombre") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            price, { price = it }, Modifier.fillMaxWidth(),
                            label = { Text("Precio") },
                            prefix = { Text("$") },
                            isError = price.isNotEmpty() && cents == null,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                    }
                }
                if (existing != null) {
                    // Only existing products can be deleted. The button just raises the
                    // confirmation flag, and it is disabled while a request is running.
                    SecondaryButton("Eliminar producto", { confirmDelete = true }, Modifier.fillMaxWidth(), !busy, true)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            BottomActions {
                PrimaryButton(
                    if (busy) "Guardando…" else "Guardar",
                    {
                        run {
                            // The name is trimmed before sending. The !! relies on Guardar being
                            // enabled only when cents is non-null.
                            val p = Product(name = name.trim(), priceCents = cents!!)
                            // A new product is POSTed to the collection, while an existing one is
                            // PUT to its own id. Both use the Api's json encoder.
                            if (existing == null) api.call("POST", "/products", api.json.encodeToString(p), serializer<Product>())
                            else api.call("PUT", "/products/${existing.id}", api.json.encodeToString(p), serializer<Product>())
                        }
                    },
                    Modifier.weight(1f),
                    enabled = !busy && name.isNotBlank() && cents != null,
                )
            }
        }
    }

    // The dialog is composed only while the flag is set. Confirming clears the flag first, then
    // deletes through run, which closes the screen once the delete succeeds.
    if (confirmDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    run { api.delete("/products/${existing.id}") }
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") }
            },
            title = { Text("¿Eliminar «${existing.name}»?") },
            text = { Text("Esta acción no se puede deshacer.") },
        )
    }
}
