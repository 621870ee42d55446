package com.welrevio.core.repository

/** Entrada quitada de la lista de culto y la posición que tenía, para poder deshacer. */
data class RemovedCultoEntry(val index: Int, val entry: CultoEntry)
