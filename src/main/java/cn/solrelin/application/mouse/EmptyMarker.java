/*
 * Declares a final public class with no fields or methods.
 */
package cn.solrelin.application.mouse;

public final class EmptyMarker {
}
