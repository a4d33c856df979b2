package com.syrelor.velora

internal object AppointmentItemNoContentType : (Any) -> Any? {
    /**
     * Null content type for every appointment, so all rows share one type.
     */
    override fun invoke(a: Any): Any? = null
}
