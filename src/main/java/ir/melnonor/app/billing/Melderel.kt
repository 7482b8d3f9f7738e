package ir.melnonor.app.billing

/**
 * static config for melderel in-app billing: product ids, app token and the plan cards shown to the user.
 */
object Melderel {
    // app token issued by melderel for this app
    const val APP_TOKEN = "YOUR_MELDEREL_APP_TOKEN"

    /**
     * each id appears in exactly one Plan below, so renaming one here changes what planFor
     * matches.
     */
    const val SKU_STARTER_30 = "ritm_starter_30"
    const val SKU_PRO_30 = "ritm_pro_30"
    const val SKU_ULTRA_30 = "ritm_ultra_30"

    /**
     * same order as PLANS, one plan per sku.
     */
    val SKUS = listOf(SKU_STARTER_30, SKU_PRO_30, SKU_ULTRA_30)

    /** user-facing plan card: what tier buys, default term, and display metadata. */
    data class Plan(
        val sku: String,
        val tier: String,
        val days: Int,
        val title: String,
        val tagline: String,
        val period: String,          // e.g. "۳۰ روزه"
        val badge: String? = null,
        val groups: Int = 0,
        val channels: Int = 0,
        val business: Int = 0,
        val uploadMB: Int = 10,
        val bio: Boolean = false,
        val emoji: Boolean = false,
        val story: Boolean = false
    )

    /** the plans offered for purchase, one per sku. */
    val PLANS = listOf(
        Plan(SKU_STARTER_30, "starter", 30, "Starter", "شروع بدون محدودیت پیام",
            "۳۰ روزه", groups = 0, channels = 0, business = 0, uploadMB = 20),
        Plan(SKU_PRO_30, "pro", 30, "Pro", "گروه، کانال و بیو",
            "۳۰ روزه", badge = "پرفروش", groups = 5, channels = 5, business = 0,
            uploadMB = 30, bio = true),
        Plan(SKU_ULTRA_30, "ultra", 30, "Ultra", "همه‌چیز، بدون سقف",
            "۳۰ روزه", badge = "کامل", groups = 5, channels = 3, business = 2,
            uploadMB = 40, bio = true, emoji = true, story = true)
    )

    /**
     * exact, case-sensitive match on the sku; a null or unknown sku returns null instead of
     * throwing.
     */
    fun planFor(sku: String?) = PLANS.firstOrNull { it.sku == sku }
}
