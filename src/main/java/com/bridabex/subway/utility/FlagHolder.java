/*
 * A mutable holder for one boolean, false until set.
 */
package com.bridabex.subway.utility;

public final class FlagHolder
{
  public boolean enabled;
}
