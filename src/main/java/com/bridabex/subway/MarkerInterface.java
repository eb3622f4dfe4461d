/*
 * Declares an interface with no methods; implementing it adds no behavior.
 */
package com.bridabex.subway;

public interface MarkerInterface {
}
