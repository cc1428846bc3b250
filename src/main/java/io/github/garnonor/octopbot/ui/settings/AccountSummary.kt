package io.github.garnonor.octopbot.ui.settings

import android.content.Context
import java.time.LocalDate

/**
 * An account's status, flattened to the few things that can be said in a glance.
 */
data class AccountSummary(
    val name: String,
    /** The subscription's display name; null when there is none. */
    val tier: String? = null,
    /** The account behind the card, if known. */
    val accountHint: String? = null,
    /** When membership ends. */
    val memberUntil: LocalDate? = null,
    /** The credit balance. */
    val credits: Double? = null,
    /** The part that lapses, and when. */
    val expiring: Double? = null,
    val expiringOn: LocalDate? = null,
    /** The part of [credits] that does not expire. */
    val permanent: Double? = null,
) {
    /**
     * Depends on tier alone; memberUntil or credits being set does not make this true.
     */
    val member: Boolean get() = tier != null

    /**
     * demo ignores its context and always returns null, so callers must cope with no demo account.
     */
    companion object {
        /** A demo account; this build has none. */
        fun demo(context: Context): AccountSummary? = null
    }
}
