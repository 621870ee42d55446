package com.welrevio.core.repository

import kotlinx.coroutines.flow.FlowCollector

internal class CultoCollector(private val repository: HimnosRepository) : FlowCollector<List<CultoEntry>> {
    override suspend fun emit(entries: List<CultoEntry>) {
        // Every saved entry has instanceId 0L; only copies change, not the emitted entries.
        repository.writeJson(repository.listaCultoFile, repository.cultoFileMutex, entries.map { it.copy(instanceId = 0L) })
    }
}
