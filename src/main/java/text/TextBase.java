/*
 * Abstract class with no members; subclasses inherit nothing from it.
 */
package text;

abstract class TextBase {
}
