/*
 * Sorts Himno values ascending by id, the same ordering as LoadLocalIdComparator.
 */
package com.welrevio.core.repository

import com.welrevio.core.model.Himno

internal class RefreshIdComparator : Comparator<Himno> {
    override fun compare(a: Himno, b: Himno): Int = compareValues(a.id, b.id)
}
