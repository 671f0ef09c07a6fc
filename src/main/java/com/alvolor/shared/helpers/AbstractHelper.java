/*
 * Empty abstract class that declares no members for subclasses.
 */
package com.alvolor.shared.helpers;

public abstract class AbstractHelper {
}
