package com.bridabex.subway.buildmeal.catering;

/**
 * Kinds of catering item a CateringInfo describes (CateringInfo.type).
 */
public final class CateringType
{
  public static final int PLATTER   = 0;
  public static final int GIANT_SUB = 1;

  private CateringType()
  {
  }
}
