package com.syrelor.velora

/** Estado de carga de una pantalla. */
sealed interface Load<out T> {
    /**
     * Loading and Failed are Load<Nothing>, so covariance lets them fit any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ok<T>(val value: T) : Load<T>
    data class Failed(val message: String, val status: Int = 0) : Load<Nothing>
}
