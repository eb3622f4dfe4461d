package com.bridabex.subway.host;

import android.location.Address;
import android.location.Geocoder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubserver.StubServer;

/**
 * Stand-in for the device's geocoding service (android.location.Geocoder): forward (text to positions) and
 * reverse (position to address) look-ups answered from the server stand-in's places, as GetAddressGeocode is.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {
	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) throws IOException {
		List<Address> found = new ArrayList<>();
		for (Map<String, Object> p : StubServer.placesNamed(StubServer.places(), name)) if (found.size() < max) found.add(address(p));
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
		Map<String, Object> p = StubServer.placeNear(StubServer.places(), latitude, longitude);
		List<Address> found = new ArrayList<>();
		if (p != null && max > 0) found.add(address(p));
		return found;
	}

	/** A place as the service gives it: one address line, its parts, the state's name as the admin area. */
	private static Address address(Map<String, Object> p) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, StubServer.formattedAddress(p));
		if (!p.get("number").equals("")) a.setSubThoroughfare((String) p.get("number"));
		if (!p.get("street").equals("")) a.setThoroughfare((String) p.get("street"));
		a.setLocality((String) p.get("city"));
		a.setAdminArea((String) p.get("stateName"));
		a.setPostalCode((String) p.get("zip"));
		a.setCountryCode((String) p.get("country"));
		a.setCountryName((String) p.get("countryName"));
		a.setLatitude(((Number) p.get("lat")).doubleValue());
		a.setLongitude(((Number) p.get("lng")).doubleValue());
		return a;
	}
}
