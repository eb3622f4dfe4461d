package com.bridabex.subway.locator;

/**
 * A reverse-geocode result, filled by GoogleGeocoder from the platform Geocoder or from the
 * server's Google-style reply. street holds the street number from the server path; route the
 * street name; adminArea1 the state's short name.
 */
public final class AddressResult {
    public String formattedAddress;
    public String street;
    public String route;
    public String locality;
    public String adminArea1;
    public String adminArea2;
    public String adminArea3;
    public String country;
    public String postalCode;
    public double latitude;
    public double longitude;
}
