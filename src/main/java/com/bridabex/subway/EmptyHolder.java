/*
 * Declares a final class with no members, so it holds nothing.
 */
package com.bridabex.subway;

public final class EmptyHolder {
}
