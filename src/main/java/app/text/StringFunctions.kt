/*
 * Empty open class that adds no members to StringSearch.
 */
package app.text

open class StringFunctions : StringSearch() {
}
