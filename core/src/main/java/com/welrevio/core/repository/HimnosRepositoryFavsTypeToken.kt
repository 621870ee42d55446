/*
 * Gives Gson the full Set<Int> type so favorites keep their generic element type.
 */
package com.welrevio.core.repository

import com.google.gson.reflect.TypeToken

internal class FavsTypeToken : TypeToken<Set<Int>>()
