package com.syrelor.velora

/** Tone of a status: neutral, success, warning or danger. */
enum class Tone { Neutral, Success, Warning, Danger }
