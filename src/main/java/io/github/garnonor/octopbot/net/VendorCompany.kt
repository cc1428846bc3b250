package io.github.garnonor.octopbot.net

/**
 * 一家"公司":同一 vendor 下的套餐分组。
 */
data class VendorCompany(val id: String, val plans: List<KeyVendor>) {
    /** 是否属于置顶公司。 */
    val featured: Boolean get() = id in FEATURED

    companion object {
        /**
         * This order sets company order in group(); companies not listed here come after all of
         * these.
         */
        val FEATURED = listOf("tencent", "aliyun", "volcengine", "deepseek", "zhipu", "kimi", "minimax", "siliconflow")
        const val CUSTOM = "custom"

        /**
         * 每家公司里"主套餐"(展开顺位首个)的 vendor.id,分组时置顶。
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

        /** 把扁平 key_vendor 列表按 vendor 分组(保持相对序),组内 PREFERRED_PLAN 置顶,公司按 FEATURED 顺序排列。 */
        fun group(vendors: List<KeyVendor>): List<VendorCompany> =
            vendors.groupBy { it.vendor }.map { (companyId, plans) ->
                val preferredId = PREFERRED_PLAN[companyId]
                // stable 重排:preferred 套餐置前,其余保持相对序。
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
