/*
 * Wraps a list of Translator values in one read-only property.
 */
package translation

class TranslatorList(translators: List<Translator>) {
    /**
     * Keeps the caller's list reference without copying it.
     */
    val translators = translators;
}
