package com.syrelor.velora

/** Páginas de la pantalla de Configuración. */
enum class SettingsPage { Business, Payment, Messages, Hours, Fields, BookingPage, Reviews }
