/*
 * Resolves an address to coordinates, and coordinates to an address, by trying providers in turn
 * over Android Handler messages. geocodeAddress and reverseGeocode build an ordered provider list
 * and pass it to a chain method. The chain method removes the first provider, wraps the final
 * handler in a chain callback and dispatches to that provider. The callback forwards any success
 * to the final handler, or calls the chain method again with the shorter list; an empty list ends
 * with an Exception-coded message. Native providers call the platform Geocoder synchronously,
 * while the server provider goes through RestServiceClient and a callback that parses the JSON
 * reply.
 */
package com.bridabex.subway.locator;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.utility.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleGeocoder {
    /**
     * Runs one forward provider and delivers its reply to pendingHandler. The Google and native
     * entries both call geocodeNative, which answers before returning; the server entry answers
     * later, through ForwardServerCallback.
     */
    private static void geocodeWithProvider(String address, final ForwardProvider provider, final Handler pendingHandler) {
        switch (provider) {
            case SWGeocodeGoogle:
                geocodeNative(address, pendingHandler);
                break;
            case SWGeocodeNative:
                geocodeNative(address, pendingHandler);
                break;
            case SWGeocodeServerService:
                // new Handler(callback) binds to the calling thread's Looper, so the server reply
                // is handled on the thread that started the chain, and that thread must have a
                // Looper.
                Handler handler = new Handler(new ForwardServerCallback(pendingHandler));
                JSONObject params = new JSONObject();
                try {
                    params.put("address", address);
                } catch (JSONException e) {
                }
                RestServiceClient.getAddressGeocodeAsync(params, handler);
                break;
            default:
                // Reached only for a provider not handled above; it sends the Exception code with
                // an empty list as payload.
                List<LocationInfo> geocodeResult = new ArrayList<>();
                Message geocodeMessage = new Message();
                geocodeMessage.what = GeocodeResultCode.Exception.getCode();
                geocodeMessage.obj = geocodeResult;
                pendingHandler.sendMessage(geocodeMessage);
                break;
        }
    }

    /**
     * Reverse counterpart of geocodeWithProvider. The Google and native entries both call
     * reverseGeocodeNative; the server entry posts the coordinates and lets ReverseServerCallback
     * parse the reply.
     */
    private static void reverseGeocodeWithProvider(Location address, final ReverseProvider provider, final Handler pendingHandler) {
        Handler handler;
        switch (provider) {
            case SWReverseGeocodeGoogle:

                reverseGeocodeNative(address, pendingHandler);
                break;
            case SWReverseGeocodeNative:

                reverseGeocodeNative(address, pendingHandler);
                break;
            case SWReverseGeocodeServerService:
                JSONObject params = new JSONObject();
                try {
                    // Coordinates go as URL-encoded decimal strings; for example, -73.98 stays
                    // "-73.98" because '-' and '.' are not escaped.
                    params.put("longitude", URLEncoder.encode(String.valueOf(address.getLongitude()), "utf-8"));
                    params.put("latitude", URLEncoder.encode(String.valueOf(address.getLatitude()), "utf-8"));
                } catch (Exception e) {
                }

                handler = new Handler(new ReverseServerCallback(pendingHandler));
                RestServiceClient.getAddressGeocodeAsync(params, handler);
                break;
            default:
                Message geocodeMessage = new Message();
                geocodeMessage.what = GeocodeResultCode.Exception.getCode();
                // A null payload with the Exception code, so ReverseChainCallback sees no result.
                geocodeMessage.obj = null;
                pendingHandler.sendMessage(geocodeMessage);
                break;
        }
    }

    /**
     * Starts a forward lookup. pendingHandler ends up with a Success message whose obj is a
     * GeocodeResult, or an Exception message once every provider has failed.
     */
    public static void geocodeAddress(String address, final Handler pendingHandler) {
        List<ForwardProvider> providers = new ArrayList<>();
        providers.add(ForwardProvider.SWGeocodeGoogle);
        providers.add(ForwardProvider.SWGeocodeServerService);
        providers.add(ForwardProvider.SWGeocodeNative);
        // The list is built fresh here because the chain consumes it entry by entry.
        geocodeChain(address, providers, pendingHandler);
    }

    /**
     * Starts a reverse lookup. pendingHandler ends up with Success and an AddressResult, or
     * Exception with an empty list as obj.
     */
    public static void reverseGeocode(Location location, final Handler pendingHandler) {
        List<ReverseProvider> providers = new ArrayList<>();
        providers.add(ReverseProvider.SWReverseGeocodeGoogle);
        providers.add(ReverseProvider.SWReverseGeocodeServerService);
        providers.add(ReverseProvider.SWReverseGeocodeNative);
        reverseGeocodeChain(location, providers, pendingHandler);
    }

    /**
     * Runs one step of the forward chain; address must be non-null and providers must be mutable.
     * Example: with [Google, Server, Native], Google is removed and run. If it answers Unknown,
     * ForwardChainCallback calls back here with [Server, Native], and so on until a success or an
     * empty list.
     */
    static void geocodeChain(String address, final List<ForwardProvider> providers, final Handler finalHandler) {
        // An address that trims to exactly ", ," skips every provider and reports failure at once.
        if (providers.size() == 0 || address.trim().equals(", ,")) {
            // The failure result is sent to the final handler
            LocationInfo finalResult = new LocationInfo();
            // The failure message still carries a GeocodeResult, wrapping an empty LocationInfo
            // rather than null.
            GeocodeResult geocodeResult = new GeocodeResult(finalResult);
            Message finalMessage = new Message();
            finalMessage.what = GeocodeResultCode.Exception.getCode();
            finalMessage.obj = geocodeResult;
            finalHandler.sendMessage(finalMessage);
            return;
        }
        // Try the first remaining provider; on failure the callback moves on to the next one
        ForwardProvider provider = providers.get(0);
        // The entry is removed before dispatch, and the same list object goes to the callback, so
        // the next step starts from the following provider.
        providers.remove(0);
        ForwardChainCallback doneCallback = new ForwardChainCallback(finalHandler, address, providers);
        Handler handler = new Handler(doneCallback);
        geocodeWithProvider(address, provider, handler);
    }

    /**
     * Reverse counterpart of geocodeChain. It has no address check, and an empty provider list
     * ends with an Exception message whose obj is an empty list rather than an AddressResult.
     */
    static void reverseGeocodeChain(Location location, final List<ReverseProvider> providers, final Handler finalHandler) {

        if (providers.size() == 0) {
            List<LocationInfo> finalResult = new ArrayList<>();
            Message finalMessage = new Message();
            finalMessage.what = GeocodeResultCode.Exception.getCode();
            finalMessage.obj = finalResult;
            finalHandler.sendMessage(finalMessage);
            return;
        }
        ReverseProvider provider = providers.get(0);
        providers.remove(0);
        ReverseChainCallback doneCallback = new ReverseChainCallback(finalHandler, location,
                providers);
        Handler handler = new Handler(doneCallback);
        reverseGeocodeWithProvider(location, provider, handler);
    }

    /**
     * Parses a Google-style geocoding JSON reply into a LocationInfo, using the first result's
     * formatted_address and geometry.location. Returns null when status is not "OK", there are no
     * results, geometry or location is missing, or parsing throws.
     */
    static LocationInfo parsePlacemarkJson(String jsonText) {

        LocationInfo result = null;
        try {
            Logger.logVerbose("placemarksFromJSON: " + jsonText);
            final JSONObject json = new JSONObject(jsonText);
            String statusOk = json.optString("status");
            if (!statusOk.equals("OK")) {
                return result;
            }

            JSONArray resultsArray = json.optJSONArray("results");
            if (resultsArray.length() == 0) {
                return result;
            }

            JSONObject first = resultsArray.getJSONObject(0);

            // grab geometry, grab location, grab lat and long
            JSONObject geometryObject = first.optJSONObject("geometry");

            if (geometryObject == null) {
                return result;
            }

            JSONObject locationObject = geometryObject.optJSONObject("location");
            if (locationObject == null) {
                return result;
            }

            // optDouble yields NaN for a missing or non-numeric field, so a location object
            // without lat or lng still produces a LocationInfo, with NaN coordinates.
            double latitude = locationObject.optDouble("lat");
            double longitude = locationObject.optDouble("lng");

            String address = first.optString("formatted_address");
            result = new LocationInfo();
            result.label = address;
            // The Location's provider name is set to the formatted address string.
            result.location = new Location(address);
            result.location.setLatitude(latitude);
            result.location.setLongitude(longitude);

        } catch (Exception ex) {
            // A parse error is logged with the raw reply text instead of being thrown.
            Logger.logError("Error calling GoogleGeocoder.geocodeAddressString Method params: " + jsonText);
        }

        return result;
    }

    @SuppressLint("NewApi")
    private static void geocodeNative(String addressString, final Handler pendingHandler) {
        int maxRetries = 2;
        int retries = 0;
        final Geocoder geocoder = new Geocoder(SubwayApplication.getAppContext());
        List<LocationInfo> geocodeResults = new ArrayList<>();
        LocationInfo finalResult = new LocationInfo();

        // Geocoder.isPresent exists from API 9; on older levels the service is assumed present.
        if (Build.VERSION.SDK_INT >= 9 ? Geocoder.isPresent() : true) { // Since API 9
            boolean bSuccess = false;
            // Example: an empty result on the first attempt and an exception on the second both
            // count, leaving retries at 2 and ending the loop with bSuccess false.
            while (retries < maxRetries) {
                try {
                    List<Address> addressObjectArray = geocoder.getFromLocationName(addressString, 1);
                    if (addressObjectArray.size() > 0) {
                        LocationInfo locInfo = new LocationInfo();
                        // The label is the input address string, not a formatted address from the
                        // Geocoder.
                        locInfo.label = addressString;
                        locInfo.location = new Location(locInfo.label);
                        locInfo.location.setLatitude(addressObjectArray.get(0).getLatitude());
                        locInfo.location.setLongitude(addressObjectArray.get(0).getLongitude());
                        bSuccess = true;
                        finalResult = locInfo;
                        break;
                    } else {
                        retries++;
                    }
                } catch (Exception ex) {
                    Logger.logError("Error calling GoogleGeocoder.geocodeAddressStringUsingNativeGeocoder", ex);
                    retries++;
                }
            }

            Message finalMessage = new Message();
            if (bSuccess) {
                GeocodeResult geocodeResult2 = new GeocodeResult(finalResult);
                finalMessage.what = GeocodeResultCode.Success.getCode();
                finalMessage.obj = geocodeResult2;
                // Done and return the location
            } else { // Failure
                GeocodeResult geocodeResult = new GeocodeResult(null);
                // Unknown (-1) is not above Exception, so ForwardChainCallback moves to the next
                // provider.
                finalMessage.what = GeocodeResultCode.Unknown.getCode();
                finalMessage.obj = geocodeResult;
            }
            pendingHandler.sendMessage(finalMessage);
        } else {
            Message finalMessage = new Message();
            finalMessage.what = GeocodeResultCode.Unknown.getCode();
            finalMessage.obj = new GeocodeResult(null);
            pendingHandler.sendMessage(finalMessage);
        }
    }

    /**
     * Reverse-geocodes with the platform Geocoder on the calling thread, making up to two
     * attempts. It then sends pendingHandler Success with an AddressResult built from the first
     * Address, or Unknown with a null payload.
     */
    private static void reverseGeocodeNative(Location location, final Handler pendingHandler) {
        int maxRetries = 2;
        int retries = 0;
        final Geocoder geocoder = new Geocoder(SubwayApplication.getAppContext(), Locale.getDefault());
        List<AddressResult> reverseGeocodeResult = new ArrayList<>();
        AddressResult finalResult = new AddressResult();

        if (Build.VERSION.SDK_INT >= 9 ? Geocoder.isPresent() : true) { // Since API 9
            boolean bSuccess = false;
            while (retries < maxRetries) {
                try {
                    List<Address> addressObjectArray = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addressObjectArray.size() > 0) {
                        AddressResult ar = new AddressResult();
                        ar.formattedAddress = addressObjectArray.get(0).getAddressLine(0) + (addressObjectArray.get(0).getMaxAddressLineIndex() > 0 ? ", " + addressObjectArray.get(0).getAddressLine(1) : "");
                        String subThoroughFare = addressObjectArray.get(0).getSubThoroughfare();
                        String thoroughFare = addressObjectArray.get(0).getThoroughfare();
                        // Street is "number name" when both parts exist, and the thoroughfare
                        // alone, possibly null, when there is no number. It stays unset when a
                        // number has no thoroughfare.
                        if (subThoroughFare != null) {
                            if (thoroughFare != null) {
                                ar.street = subThoroughFare + " " + thoroughFare;
                            }
                        } else {
                            ar.street = thoroughFare;
                        }

                        ar.route = addressObjectArray.get(0).getPremises();
                        ar.locality = addressObjectArray.get(0).getLocality();
                        ar.adminArea2 = addressObjectArray.get(0).getSubAdminArea();
                        String adminAreaLine = addressObjectArray.get(0).getAddressLine(0);

                        if (addressObjectArray.get(0).getMaxAddressLineIndex() > 0) {
                            adminAreaLine = addressObjectArray.get(0).getAddressLine(1);
                        }

                        // Example: "Town, County, XY 12345" gives the parts "Town", "County" and
                        // "XY 12345", so adminArea1 becomes "XY"; a line with fewer than three
                        // parts leaves it unset.
                        String adminAreaAddress[] = adminAreaLine.split(", ");
                        if (adminAreaAddress.length > 2) {
                            // Take the first word of the third comma-separated part as the state
                            ar.adminArea1 = adminAreaAddress[2].split(" ")[0];
                        }

                        ar.country = addressObjectArray.get(0).getCountryName();
                        ar.postalCode = addressObjectArray.get(0).getPostalCode();

                        // The stored coordinates are the queried ones, not those of the matched
                        // Address.
                        ar.latitude = location.getLatitude();
                        ar.longitude = location.getLongitude();

                        bSuccess = true;
                        finalResult = ar;
                        break;
                    } else {
                        retries++;
                    }
                } catch (Exception ex) {
                    Logger.logVerbose("Error calling GoogleGeocoder.reverseGeocodeLocationUsingNativeGeocoder Method params: " +
                            "lat:" + location.getLatitude() + " long:" + location.getLongitude());
                    retries++;
                }
            }

            Message finalMessage = new Message();
            if (bSuccess) {
                finalMessage.what = GeocodeResultCode.Success.getCode();
                finalMessage.obj = finalResult;
                // Done and return the location
            } else { // Failure
                finalMessage.what = GeocodeResultCode.Unknown.getCode();
                // A null payload, so ReverseChainCallback moves on to the next provider.
                finalMessage.obj = null;
            }
            pendingHandler.sendMessage(finalMessage);
        } else {
            Message finalMessage = new Message();
            finalMessage.what = GeocodeResultCode.Unknown.getCode();
            finalMessage.obj = null;
            pendingHandler.sendMessage(finalMessage);
        }
    }

    /**
     * Synchronously returns the admin area of the first Address found at the location, trying
     * twice. Returns null when the Geocoder is absent or when both attempts give no address or
     * throw.
     */
    public static String getStateFromLocation(Location location) {
        final Geocoder geocoder = new Geocoder(SubwayApplication.getAppContext(), Locale.getDefault());
        List<AddressResult> reverseGeocodeResult = new ArrayList<>();
        AddressResult finalResult = new AddressResult();

        if (Build.VERSION.SDK_INT >= 9 ? Geocoder.isPresent() : true) { // Since API 9
            for (int retries = 0; retries < 2; retries++) {
                try {
                    List<Address> addressObjectArray = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // An empty list does not stop the loop, so a second attempt is made just as
                    // after an exception.
                    if (addressObjectArray.size() > 0) {
                        return addressObjectArray.get(0).getAdminArea();
                    }
                } catch (Exception ex) {
                    Logger.logVerbose("Error calling GoogleGeocoder.getStateFromLocationUsingNativeGeocoder Method params: " +
                            "lat:" + location.getLatitude() + " long:" + location.getLongitude());
                }
            }
        }

        return null;
    }

    /**
     * Converts a reverse-geocoding server reply into a new Message for the chain. The result is
     * Success with an AddressResult when the reply is a JSON string with status "OK" and a first
     * result that has geometry.location. It is Unknown for any other status, and Exception
     * otherwise, including on parse errors. A successful pastMessage must carry a String as obj.
     */
    static Message parseReverseGoogleResponse(Message pastMessage) {
        Message finalMessage = new Message();
        try {
            // Defaulting to Exception covers an incoming failure, a null payload, and a missing
            // geometry or location.
            finalMessage.what = GeocodeResultCode.Exception.getCode();

            if (pastMessage.what > GeocodeResultCode.Exception.getCode() && pastMessage.obj != null) {
                String restResponse = (String) pastMessage.obj;
                final JSONObject json = new JSONObject(restResponse);
                String statusOk = json.optString("status");
                if (statusOk.equals("OK")) {
                    JSONArray results = json.getJSONArray("results");
                    // Only the first result is read; an empty results array throws here and ends
                    // as Exception.
                    JSONObject first = results.getJSONObject(0);
                    AddressResult ar = new AddressResult();
                    ar.formattedAddress = first.optString("formatted_address");
                    JSONArray arr = first.getJSONArray("address_components");


                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject addrObject = arr.getJSONObject(i);
                        String longName = addrObject.optString("long_name");
                        String shortName = addrObject.optString("short_name");
                        JSONArray typesArr = addrObject.getJSONArray("types");
                        // Only the first listed type decides the field; for example, types
                        // ["locality", "political"] set locality.
                        String type = typesArr.optString(0);

                        // adminArea1 takes the short name, while the other fields take the long
                        // name.
                        if (type.equals("street_number"))
                            ar.street = longName;
                        else if (type.equals("route"))
                            ar.route = longName;
                        else if (type.equals("locality"))
                            ar.locality = longName;
                        else if (type.equals("administrative_area_level_3"))
                            ar.adminArea3 = longName;
                        else if (type.equals("administrative_area_level_2"))
                            ar.adminArea2 = longName;
                        else if (type.equals("administrative_area_level_1"))
                            ar.adminArea1 = shortName;

                        // Country and postal code are tested separately from the chain above, both
                        // using long names.
                        if (type.equals("country"))
                            ar.country = longName;
                        else if (type.equals("postal_code"))
                            ar.postalCode = longName;
                    }

                    // grab geometry, grab location, grab lat and long
                    JSONObject geometryObject = first.optJSONObject("geometry");
                    if (geometryObject == null) {
                        // Components parsed so far are dropped; the message keeps the Exception
                        // code and a null obj.
                        return finalMessage;
                    }

                    JSONObject locationObject = geometryObject.optJSONObject("location");
                    if (locationObject == null) {
                        return finalMessage;
                    }

                    // These coordinates come from the reply, whereas reverseGeocodeNative keeps
                    // the queried ones.
                    double latitude = locationObject.optDouble("lat");
                    double longitude = locationObject.optDouble("lng");

                    ar.latitude = latitude;
                    ar.longitude = longitude;
                    finalMessage.obj = ar;
                    finalMessage.what = GeocodeResultCode.Success.getCode();
                } else {
                    finalMessage.what = GeocodeResultCode.Unknown.getCode();
                }
            }
        } catch (Exception ex) {
            Logger.logError("Error calling GoogleGeocoder.reverseGeocodeLocationUsingGoogle : ", ex);
            finalMessage.what = GeocodeResultCode.Exception.getCode();
        }

        return finalMessage;
    }
}
