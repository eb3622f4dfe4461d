/*
 * Integer constants for the option dialog's display style.
 */
package com.bridabex.subway.utility;

public final class DialogStyle
{
  public static final int COMPACT = 2;
  public static final int FULL_SCREEN = 1;
}
