package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

import java.util.UUID

import kotlin.jvm.internal.Ref

/** Minted once, never replaced. */
internal fun MutablePreferences.installId(id: Ref.ObjectRef<String>) {
    val existing = this[AppStore.Keys.installId]
    // A stored id is reused, so every call returns the same value once one exists.
    if (existing != null) {
        id.element = existing
    } else {
        // The fresh id is written before it is handed back through id.
        val fresh = UUID.randomUUID().toString()
        this[AppStore.Keys.installId] = fresh
        id.element = fresh
    }
}
