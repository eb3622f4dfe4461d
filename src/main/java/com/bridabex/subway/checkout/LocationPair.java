package com.bridabex.subway.checkout;

import android.location.Location;

/**
 * Holds two locations. Both fields are public, mutable and null until set. The start also notes
 * the device's position as userLocation and searchLocation, which nothing reads.
 */
public final class LocationPair
{
  public Location first;
  public Location second;
  public Location userLocation;
  public Location searchLocation;
}
