/*
 * Empty open class linking TextCore to TextExtras, with no members.
 */
package app.text

open class TextIndexing : TextCore()
