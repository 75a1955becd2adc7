/*
 * Empty open class that only extends TextIndexing.
 */
package app.text

open class TextExtras : TextIndexing()
