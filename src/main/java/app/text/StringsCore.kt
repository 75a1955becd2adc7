/*
 * Opens StringsCore for subclassing; all of its behaviour comes from TextExtras.
 */
package app.text

open class StringsCore : TextExtras()
