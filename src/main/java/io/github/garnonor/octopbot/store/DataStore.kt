package io.github.garnonor.octopbot.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file behind [AppStore]; the delegate keeps one instance per process. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "octop")
