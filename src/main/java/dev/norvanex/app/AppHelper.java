/*
 * Declares an empty abstract class; it has no members or behavior.
 */
package dev.norvanex.app;

public abstract class AppHelper {
}
