/*
 * Captures List<CultoEntry> as a full generic type so Gson can read it.
 */
package com.welrevio.core.repository

import com.google.gson.reflect.TypeToken

internal class SavedCultoTypeToken : TypeToken<List<CultoEntry>>()
