package app.vpn.ui

/** A tariff of /api/apk/tariffs: price in roubles, days and gigabytes, its sku, title and badge. */
data class Tariff(val price: Int, val days: Int, val gb: Int, val sku: String, val name: String, val badge: String)

/** Referral figures of /api/apk/referral-stats; percent is the traffic cashback that bonus_gb accrues from. */
data class ReferralStats(val linked: Boolean, val links: String, val total: Int, val success: Int, val gb: Int, val days: Int, val percent: Float)

/** The invite of /api/apk/invite: its status, referral code and links. */
data class InviteInfo(val status: String, val refCode: String, val pageUrl: String, val installUrl: String, val apkUrl: String)
