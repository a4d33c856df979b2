package com.syrelor.velora

internal object AppointmentItemNoKey : (Any) -> Any? {
    /**
     * Null key for every appointment, so rows are keyed by position.
     */
    override fun invoke(a: Any): Any? = null
}
