/*
 * Abstract class with no members, so it adds nothing to callers.
 */
package text;

abstract class SearchBase {
}
