package com.welrevio.core.api

import kotlin.coroutines.cancellation.CancellationException

/**
 * Ejecuta [block] y envuelve su valor o su excepción en un [Result]. La cancelación de la
 * corrutina se relanza. Es `inline` para que el bloque pueda llamar funciones `suspend`.
 */
internal inline fun <T> resultOf(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (e: Exception) {
    Result.failure(e)
}
