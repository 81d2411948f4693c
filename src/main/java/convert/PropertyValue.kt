/*
 * The trimmed text is tried as a strict boolean, then Int, Long and Double, so "42" gives an Int
 * and "x" gives the receiver.
 */
package convert

/**
 * A property's value as the type its text spells: a boolean, a whole number, a decimal, or else the
 * value itself.
 */
fun Any.toPropertyValue(): Any {
    val text = toString().trim()
    return text.toBooleanStrictOrNull() ?: text.toIntOrNull() ?: text.toLongOrNull() ?: text.toDoubleOrNull() ?: this
}
