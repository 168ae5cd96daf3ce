/*
 * Contract for types that report an integer size.
 */
package app.model2

interface Sized {
    fun size(): Int
}
