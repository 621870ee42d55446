package com.welrevio.core.repository

import kotlinx.coroutines.runBlocking

/** Vuelca a disco el estado pendiente antes de cerrar. */
fun HimnosRepository.shutdown() {
    // This blocks the calling thread until flush finishes.
    runBlocking { flush() }
}
