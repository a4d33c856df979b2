package com.syrelor.velora

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readContacts(context: Context): List<PhoneContact> {
    val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
    val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
    // Keyed by normalized phone, so each number appears once; insertion order keeps the cursor's
    // case-insensitive name order, and putIfAbsent keeps the first name seen for a number.
    val result = LinkedHashMap<String, PhoneContact>()
    // A null cursor yields an empty list; use closes the cursor even if reading throws.
    context.contentResolver.query(uri, projection, null, null, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE")?.use { cursor ->
        while (cursor.moveToNext()) {
            val name = cursor.getString(0)?.trim().orEmpty()
            // Keeps digits only, e.g. "+52 55 1234 5678" becomes "525512345678", which then
            // normalizes to "5512345678".
            val phone = cursor.getString(1)?.filter { it.isDigit() }.orEmpty()
            // 12-digit numbers starting with "52" carry the country code; keep the local 10 digits
            val normalized = if (phone.length == 12 && phone.startsWith("52")) phone.drop(2) else phone
            // Rows are dropped when the name has no letter or the normalized number is outside
            // 8..15 digits.
            if (name.any { it.isLetter() } && normalized.length in 8..15) result.putIfAbsent(normalized, PhoneContact(name, normalized))
        }
    }
    return result.values.toList()
}

@Composable
fun ContactsImportScreen(api: Api, close: () -> Unit) {
    val session = LocalSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var loaded by remember { mutableStateOf<List<PhoneContact>?>(null) }
    val selected = remember { mutableStateMapOf<String, PhoneContact>() }
    var query by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on granted, so contacts load when access is granted, on the IO dispatcher to keep the
    // query off the main thread.
    LaunchedEffect(granted) { if (granted) loaded = withContext(Dispatchers.IO) { readContacts(context) } }
    SubScreen("Importar contactos", close) { padding ->
        val filtered = loaded.orEmpty().filter { query.isBlank() || it.name.contains(query, true) || it.phone.contains(query) }
        if (!granted) EmptyCard("Veloria necesita permiso de Contactos solo al presionar esta opción. Las bases de WhatsApp no se revisan ni almacenan; solo subes los contactos seleccionados.", "Permitir acceso", { permission.launch(Manifest.permission.READ_CONTACTS) }, padding)
        else Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(query, { query = it }, label = { Text("Buscar contacto") }, singleLine = true, modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Buscar contacto para importar" })
            Text("${selected.size} seleccionados", modifier = Modifier.padding(vertical = 8.dp))
            message?.let { Text(it) }
            // Rows and selection share the phone key, which is unique after deduplication in
            // readContacts.
            LazyColumn(Modifier.weight(1f)) { items(filtered, { it.phone }) { contact -> PhoneContactRow(contact, contact.phone in selected, { selected[contact.phone] = it }, { if (contact.phone in selected) selected.remove(contact.phone) else selected[contact.phone] = contact }) } }
            // The selection is cleared only after every batch succeeds; any exception, including a
            // null session, keeps the selection and shows its message, and busy disables the
            // button meanwhile.
            Button(
                onClick = { scope.launch { busy = true; message = null; try { val list = selected.values.toList(); in10Batches(list) { api.importContacts(session!!.token, it) }; selected.clear() } catch (e: Exception) { message = e.message } finally { busy = false } }; Unit },
                enabled = !busy && selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp).semantics { contentDescription = "Subir ${selected.size} contactos seleccionados a la cola" },
            ) { Text(if (busy) "Enviando..." else "Subir a la cola") }
        }
    }
}
