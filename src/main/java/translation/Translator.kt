/*
 * A marker interface with no members, so implementing it adds no methods.
 */
package translation

interface Translator
