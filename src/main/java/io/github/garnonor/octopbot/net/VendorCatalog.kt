/*
 * Holds a list of KeyVendor entries plus a customAllowed flag.
 */
package io.github.garnonor.octopbot.net

data class VendorCatalog(val vendors: List<KeyVendor>, val customAllowed: Boolean)
