package io.github.garnonor.octopbot.net

/**
 * Same order as group(): the preferred plan first, the rest tie.
 */
internal class VendorCompanyPreferredFirst(private val companyId: String) : Comparator<KeyVendor> {
    override fun compare(
        a: KeyVendor,
        b: KeyVendor,
    ): Int = compareValues(b.id == VendorCompany.PREFERRED_PLAN[companyId], a.id == VendorCompany.PREFERRED_PLAN[companyId])
}
