package io.github.garnonor.octopbot.net

import java.io.IOException

/** A [ModelSourceException] is an endpoint being wrong or absent, not the server failing. */
class ModelSourceException(
    val reason: Reason,
    val status: Int = 0,
    val detail: String? = null,
) : IOException(detail) {
    /**
     * status stays 0 unless given; detail is also the IOException message.
     */
    enum class Reason { InvalidKey, Limit, BadUrl, UnknownVendor, Vendor, Unreachable, NoModels, NoModel, KeyRejected, Quota }
}
