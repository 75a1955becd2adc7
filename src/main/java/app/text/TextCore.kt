/*
 * Empty open base class with no members; TextIndexing extends it.
 */
package app.text

open class TextCore
