package com.syrelor.velora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ContactCheckbox(
    sel: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    phone: PhoneContact
) {
    // The map is keyed by phone number, and a missing key means unselected, so it is compared with
    // true. With a null callback the box does not take clicks, so the enclosing row must do the
    // toggling.
    Checkbox(checked = sel[phone.phone] == true, onCheckedChange = null)
}

@Composable
private fun RowScope.ContactsImportButton(
    selectedCount: Int,
    scope: CoroutineScope,
    api: Api,
    importing: MutableState<Boolean>,
    sel: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    contacts: MutableState<List<PhoneContact>?>,
    status: MutableState<String?>
) {
    PrimaryButton(
        text = if (importing.value) "Importando…" else "Importar ($selectedCount)",
        onClick = {
            importing.value = true
            scope.launch { contactsImport(api, sel, contacts, importing, status) }
        },
        modifier = Modifier.weight(1f),
        enabled = !importing.value && selectedCount > 0
    )
}

private fun MutableState<String>.setSearchText(value: String) {
    this.value = value
}

private fun MutableState<Int?>.setSelectedIndex(value: Int?) {
    this.value = value
}

private fun MutableState<String>.setNameField(value: String) {
    this.value = value
}

private fun MutableState<String>.setPhoneField(value: String) {
    this.value = value
}

private fun MutableState<LocalDate>.setBirthDateField(value: LocalDate) {
    this.value = value
}

private fun MutableState<String>.setNotesField(value: String) {
    this.value = value
}

private fun MutableState<String>.setEmailField(value: String) {
    this.value = value
}

private fun MutableState<List<PhoneContact>?>.setContacts(value: List<PhoneContact>) {
    this.value = value
}

private fun MutableState<String>.setContactsQuery(value: String) {
    this.value = value
}

private fun MutableState<String>.setContactsFilter(value: String) {
    this.value = value
}

/**
 * Returning Nothing lets this be used where any type is expected.
 */
private fun <T : Throwable> T.rethrow(): Nothing = throw this
