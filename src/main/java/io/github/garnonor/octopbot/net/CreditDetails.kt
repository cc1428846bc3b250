package io.github.garnonor.octopbot.net

/** Structured payment details: amount needed, current balance and kind, each optional. */
data class CreditDetails(val need: Double?, val balance: Double?, val kind: String?)
