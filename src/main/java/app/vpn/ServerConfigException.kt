/*
 * Exception carrying a message and an optional, nullable code string.
 */
package app.vpn

class ServerConfigException(val code: String?, message: String) : Exception(message)
