/*
 * Integer constants for the option dialog's button layout mode.
 */
package com.bridabex.subway.utility;

public final class ButtonLayoutMode
{
  public static final int DOUBLE_BUTTON = 2;
  public static final int SINGLE_BUTTON = 1;
}
