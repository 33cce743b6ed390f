package app.bridge

/**
 * Receives the values that KeyboardView sends: key values and text, and dictionary entries to
 * remove.
 */
interface ValueListener {
    /** A value from a tap, a swipe or a dictionary pick; flag is false for the deletes before a picked word. */
    fun onFlagChanged(value: String, flag: Boolean? = null)

    /** A value from a moving finger; flag is the turn of a corner gesture. */
    fun onValueChanged(value: String, flag: Boolean? = null)

    /** A dictionary word to remove. */
    fun onValueRemoved(value: String)
}
