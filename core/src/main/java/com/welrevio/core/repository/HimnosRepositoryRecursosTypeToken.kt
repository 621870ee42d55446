/*
 * Captures List<RecursoDiapositivaItem> as a full generic type for Gson parsing.
 */
package com.welrevio.core.repository

import com.welrevio.core.api.RecursoDiapositivaItem
import com.google.gson.reflect.TypeToken

internal class RecursosTypeToken : TypeToken<List<RecursoDiapositivaItem>>()
