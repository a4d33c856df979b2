package com.syrelor.velora

import com.syrelor.velora.shared.Client
import com.syrelor.velora.shared.Service

/** Clientes y servicios precargados para un formulario. */
internal class FormData(val clients: List<Client>, val services: List<Service>)
