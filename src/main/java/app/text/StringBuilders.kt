package app.text

object StringBuilders {
    /** A builder holding [parts] in order. */
    @JvmStatic
    fun of(vararg parts: Any?): StringBuilder = StringBuilder().apply { parts.forEach { append(it) } }
}
