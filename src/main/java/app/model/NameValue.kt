/*
 * Plain pair of two strings, compared and hashed by both fields.
 */
package app.model

data class NameValue(val name: String, val value: String)
