/*
 * Package-private abstract subclass of SearchBase that adds no members.
 */
package text;

abstract class AbstractSearch extends SearchBase {
}
