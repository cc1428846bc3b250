package io.github.garnonor.octopbot.net

/**
 * A "company": the plans grouped under one vendor.
 */
data class VendorCompany(val id: String, val plans: List<KeyVendor>) {
    /** Whether this is one of the featured companies. */
    val featured: Boolean get() = id in FEATURED

    companion object {
        /**
         * This order sets company order in group(); companies not listed here come after all of
         * these.
         */
        val FEATURED = listOf("tencent", "aliyun", "volcengine", "deepseek", "zhipu", "kimi", "minimax", "siliconflow")
        const val CUSTOM = "custom"

        /**
         * The vendor.id of each company's "main plan" (the first when expanded), put first when grouping.
         */
        val PREFERRED_PLAN = mapOf(
            "tencent" to "tencent-tokenhub",
            "aliyun" to "dashscope",
            "volcengine" to "volcengine-cn",
            "zhipu" to "zhipu-cn",
            "kimi" to "kimi-cn",
            "minimax" to "minimax-cn",
            "siliconflow" to "siliconflow-cn",
        )

        /** Groups the flat key_vendor list by vendor (keeping relative order), with the PREFERRED_PLAN first in each group and companies in FEATURED order. */
        fun group(vendors: List<KeyVendor>): List<VendorCompany> =
            vendors.groupBy { it.vendor }.map { (companyId, plans) ->
                val preferredId = PREFERRED_PLAN[companyId]
                // A stable reorder: the preferred plan first, the rest in their relative order.
                val sorted = plans.sortedByDescending { it.id == preferredId }
                // With no PREFERRED_PLAN entry, such as deepseek, no plan is treated as preferred
                // and input order is kept.
                VendorCompany(companyId, sorted)
            }.sortedBy { groupRank(it.id) }

        private fun groupRank(id: String): Int {
            val i = FEATURED.indexOf(id)
            // Unlisted ids share one rank, so the stable sortedBy keeps their first-appearance
            // order.
            return if (i < 0) FEATURED.size else i
        }
    }
}
