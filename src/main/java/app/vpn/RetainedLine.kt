/*
 * Immutable pair of a string value and an Int bytes field.
 */
package app.vpn

data class RetainedLine(val value: String, val bytes: Int)
