package ir.melderel.billingclient.util

/**
 * Outcome of a billing call: the market's response code (0 = ok, 1 = cancelled, 3 = billing
 * unavailable, 4 = item unavailable, 5 = developer error, 6 = error, 7 = already owned,
 * 8 = not owned) or one of the helper's own negative codes (-1002 bad response, -1003 signature
 * check failed, -1005 cancelled by the user, -1006 unknown purchase result, -1100 service
 * connection failed).
 */
class IabResult(val response: Int, val message: String = "") {
    val isSuccess: Boolean
        get() = response == 0

    override fun toString(): String = "IabResult(response=$response, message=$message)"
}
