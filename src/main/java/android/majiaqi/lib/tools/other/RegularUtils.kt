package android.majiaqi.lib.tools.other

object RegularUtils {
    private val MOBILE = Regex("^1\\d{10}$")
    private val BLANK = Regex("[ \\t\\r\\n]")

    /** A mainland China mobile number: 11 digits starting with 1. */
    @JvmStatic
    fun isMobile(mobile: String?): Boolean = mobile != null && MOBILE.matches(mobile)

    /** The text without spaces, tabs and line breaks ("" for null). */
    @JvmStatic
    fun replaceBlank(str: String?): String = str?.replace(BLANK, "") ?: ""

    /** A card number with all but its last 4 digits masked, e.g. "**** **** **** 1234". */
    @JvmStatic
    fun replaceBank(card: String?): String {
        val digits = replaceBlank(card)
        if (digits.length <= 4) return digits
        val masked = StringBuilder()
        val hidden = digits.length - 4
        for (i in 0 until hidden) {
            if (i > 0 && i % 4 == 0) masked.append(' ')
            masked.append('*')
        }
        return masked.append(' ').append(digits.substring(hidden)).toString()
    }
}
