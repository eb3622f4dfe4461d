/*
 * Declares an empty final class with no members.
 */
package com.bridabex.subway.locator;

public final class LocatorStub {
}
