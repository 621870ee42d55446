package com.welrevio.core.repository

import kotlinx.coroutines.flow.FlowCollector

private class CultoCollector(private val repository: HimnosRepository) : FlowCollector<List<CultoEntry>> {
    override suspend fun emit(entries: List<CultoEntry>) {
        // Every saved entry has nid 0L; only copies change, not the emitted entries.
        repository.writeJson(repository.listaCultoFile, repository.cultoFileMutex, entries.map { it.copy(nid = 0L) })
    }
}
