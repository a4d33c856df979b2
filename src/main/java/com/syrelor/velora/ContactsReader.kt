package com.syrelor.velora

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// Coroutine block that reads the phone contacts of the device.
internal fun readContactsTask(context: Context): suspend CoroutineScope.() -> List<PhoneContact> = {
    readContacts(context)
}
