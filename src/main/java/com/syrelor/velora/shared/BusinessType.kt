/*
 * Holds serializable business kinds, each carrying a display label plus singular and plural nouns
 * so text can name clients and appointments per kind.
 */
package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/** Kinds of business, with the words used for their clients and appointments. */
@Serializable
enum class BusinessType(val label: String, val client: String, val clients: String, val appointment: String, val appointments: String) {
    SPA("Spa", "cliente", "clientes", "cita", "citas"),
    ESTETICA("Estética o salón", "cliente", "clientes", "cita", "citas"),
    UNAS("Uñas y pestañas", "cliente", "clientes", "cita", "citas"),
    BARBERIA("Barbería", "cliente", "clientes", "cita", "citas"),
    /**
     * Only these two kinds use paciente instead of cliente, and each has its own appointment
     * nouns.
     */
    FISIOTERAPIA("Fisioterapia", "paciente", "pacientes", "sesión", "sesiones"),
    CONSULTORIO("Consultorio", "paciente", "pacientes", "consulta", "consultas"),
    OTRO("Otro", "cliente", "clientes", "cita", "citas");
}
