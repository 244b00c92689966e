/*
 * Package-private abstract subclass of CharSeqBase that adds no members.
 */
package text;

abstract class AbstractStrings extends CharSeqBase {
}
