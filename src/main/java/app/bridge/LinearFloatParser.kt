package app.bridge

/** Reads icon path numbers. */
object LinearFloatParser {
    /** token as a number, times scale, plus base; a token that is no number throws NumberFormatException. */
    fun parseScaled(token: String, scale: Float, base: Float): Float = token.toFloat() * scale + base
}
