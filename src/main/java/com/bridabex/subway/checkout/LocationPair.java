package com.bridabex.subway.checkout;

import android.location.Location;

/**
 * Holds two locations. Both fields are public, mutable and null until set.
 */
public final class LocationPair
{
  public Location first;
  public Location second;
}
