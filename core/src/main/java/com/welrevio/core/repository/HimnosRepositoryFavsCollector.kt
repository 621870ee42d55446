/*
 * Saves each emitted favorites set through the repository's writeJson, using the favorites file
 * and its own mutex.
 */
package com.welrevio.core.repository

import kotlinx.coroutines.flow.FlowCollector

internal class FavoritosCollector(private val repository: HimnosRepository) : FlowCollector<Set<Int>> {
    override suspend fun emit(value: Set<Int>) {
        repository.writeJson(repository.favoritosFile, repository.favoritosFileMutex, value)
    }
}
