/*
 * Wraps Apache HttpClient calls to the app's REST service: JSON POST and PUT bodies, GET requests
 * whose outcome comes back as a two-slot {body, error} string array, and endpoint helpers that
 * build URLs from the SettingsStore base URLs with a customer email substituted into the path.
 * Each request this class builds itself gets a fresh UriHttpClient, is tuned by configureClient
 * and is stamped by addDeviceHeaders with device, app, language and customer headers. The GET path
 * is the most defensive: doGet tries a second time with a default route planner and shuts the
 * connection manager down in a finally block. The POST helpers hand the raw HttpResponse back and
 * leave reading the entity to the caller. The asynchronous variants only start one dedicated
 * thread per call and pass it the Handler or callback.
 */
package com.bridabex.subway.service;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.ordering.Customer;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.SyncNotifier;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helper; no fields are shared between calls, so concurrent use from the worker
 * threads started below needs no locking here.
 */
public final class RestServiceClient {
    /**
     * Passes a null header, so only the accept and device headers are sent.
     */
    public static HttpResponse postJson(final String uri, final JSONObject kvpData) throws IOException {
        return postJson(uri, kvpData, null);
    }
    
    public static HttpResponse postJson(final String uri, final JSONObject kvpData, final Header header) throws IOException {
        // A null object becomes an empty request body rather than the text "null".
        final String jkvp = (kvpData != null) ? kvpData.toString() : "";
        return postJsonString(uri, jkvp, header);
    }
    
    /**
     * The array must be non-null, because toString is called on it directly.
     */
    public static HttpResponse postJsonArray(final String uri, final JSONArray data, final Header header) throws IOException {
        final String dataText = data.toString();
        return postJsonString(uri, dataText, header);
    }
    
    /**
     * Exceptions from execute propagate to the caller, who receives the response unread and must
     * consume its entity; unlike doGet there is no second attempt with another route planner.
     */
    public static HttpResponse postJsonString(final String uri, final String jsonData, final Header header) throws IOException {
        // The breadcrumb is left before the request and a second one after it, so a crash trail
        // shows whether a status line ever arrived.
        Utilities.getInstance().leaveBreadcrumb("RestServiceClient", "doPost", "url=%s", uri);
        // A new client is built for every call and never reused across requests.
        final DefaultHttpClient httpClient = new UriHttpClient(
            SubwayApplication.getAppContext(),
            uri
        );
        configureClient(httpClient);
        
        final HttpPost httpPost = new HttpPost(uri);
        // The charset is passed to the entity so that non-ASCII JSON is encoded as UTF-8 bytes
        // rather than in the platform default.
        final StringEntity entity = new StringEntity(jsonData, "UTF-8");
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);

        // The accept header goes first, then the optional caller header, then the device headers;
        // addHeader appends, so none of them replaces another.
        httpPost.addHeader("accept", "application/json");
        if (header != null) {
            httpPost.addHeader(header);
        }
        addDeviceHeaders(httpPost);
        HttpResponse response = httpClient.execute(httpPost);
        Utilities.getInstance().leaveBreadcrumb(
            "RestServiceClient",
            "doPost",
            "response.statusCode=%s",
            Integer.toString(response.getStatusLine().getStatusCode())
        );
        return response;
    }
    
    /**
     * Keeps only the body slot, which is null for a non-200 status, a missing entity or a failed
     * request; the error text is dropped.
     */
    public static String getBody(String uri)
    {
        String[] results = doGet(uri, null, null);
        return results[0];
    }
    /**
     * The header must be non-null, since its name and value are read straight away.
     */
    public static String getBodyWithHeader(String uri, BasicHeader header) {
        String[] results = doGet(uri, header.getName(), header.getValue());
        return results[0];
    }
    /**
     * Returns {data, error}: a 200 with a body fills only data, another status with a body fills
     * only error, a response without an entity gives {null, null}, and a caught exception gives
     * {null, message or ""}.
     */
    public static String[] doGet(String uri, String headerName, String headerValue)
    {
        Utilities.getInstance().leaveBreadcrumb("RestServiceClient", "doGet", "url=%s", uri);
        // The sync flag is raised before the request and lowered after both attempts have
        // finished.
        SyncNotifier.getInstance().setSyncing(true);
        
        String dataResponse = null;
        String errorResponse = null;
        HttpResponse response = null;
        HttpGet httpGet;

        final DefaultHttpClient httpClient = new UriHttpClient(
            SubwayApplication.getAppContext(),
            uri
        );
        configureClient(httpClient);
        
        httpGet = new HttpGet(uri);
        httpGet.addHeader("accept", "application/json");
        addDeviceHeaders(httpGet);
        // The extra header is added only when both name and value are non-null; a null value skips
        // it silently.
        if (headerName != null && headerValue != null) {
            httpGet.addHeader(headerName, headerValue);
        }
        
        // Set by the first attempt's catch blocks; each of them only logs, so the second try block
        // below decides the result.
        boolean responseError = false;
        try {
            response = httpClient.execute(httpGet);
        } catch(ClientProtocolException e) {
            responseError = true;
            Logger.logError(
                    "Error calling RestServiceClient.doGet ClientProtocolException" + " Method params: " +
                    Arrays.toString(new Object[] {uri, headerName}), e
            );
        } catch(IOException e) {
            responseError = true;
            Logger.logError(
                    "Error calling RestServiceClient.doGet IOException" + " Method params: " +
                    Arrays.toString(new Object[] {uri, headerName}), e
            );
        } catch(IllegalStateException e) {
            responseError = true;
            Logger.logError(
                    "Error calling RestServiceClient.doGet IllegalStateException" + " Method params: " +
                    Arrays.toString(new Object[] {uri, headerName}), e
            );
        }
        try {
            // retry once with the default route planner
            if (response == null || responseError) {
                // Replaces the route planner the client was built with by a
                // DefaultHttpRoutePlanner over the same scheme registry, then reruns the same
                // HttpGet object.
                httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry()));
                response = httpClient.execute(httpGet);
            }
            String[] responseData = formatResponse(response);
            dataResponse = responseData[0];
            errorResponse = responseData[1];
        } catch(HttpHostConnectException e) {
            Logger.logError(
                "Error calling RestServiceClient.doGet HttpHostConnectException" + " Method params: " +
                Arrays.toString(new Object[] {uri, headerName}), e
            );
            // A null message becomes "", so the error slot is non-null after any caught exception,
            // even one that has no message.
            errorResponse = e.getMessage() != null ? e.getMessage() : "";
        } catch(ClientProtocolException e) {
            Logger.logError(
                "Error calling RestServiceClient.doGet ClientProtocolException" + " Method params: " +
                Arrays.toString(new Object[] {uri, headerName}), e
            );
            errorResponse = e.getMessage() != null ? e.getMessage() : "";
        } catch(IOException e) {
            Logger.logError(
                "Error calling RestServiceClient.doGet IOException" + " Method params: " +
                Arrays.toString(new Object[] {uri, headerName}), e
            );
            errorResponse = e.getMessage() != null ? e.getMessage() : "";
        } catch(IllegalStateException e) {
            Logger.logError(
                "Error calling RestServiceClient.doGet IllegalStateException" + " Method params: " +
                Arrays.toString(new Object[] {uri, headerName}), e
            );
            errorResponse = e.getMessage() != null ? e.getMessage() : "";
        } finally {
            // Releases the one-off client's connections whether formatting succeeded or failed.
            httpClient.getConnectionManager().shutdown();
        }
        SyncNotifier.getInstance().setSyncing(false);
        
        if (dataResponse != null) {
            Utilities.getInstance().leaveBreadcrumbSimple("RestServiceClient", "doGet-Successful");
        }
        // Only the error branch records the text; the success breadcrumb omits the body.
        if (errorResponse != null) {
            Utilities.getInstance().leaveBreadcrumb(
                    "RestServiceClient",
                    "doGet-errorResponse",
                    "Error: %s",
                    errorResponse
            );
        }

        return new String[] {dataResponse, errorResponse};
    }
    
    /**
     * The settings timeout is in seconds and is multiplied to milliseconds: a setting of 30 gives
     * 30000 ms for both connect and socket read.
     */
    public static void configureClient(DefaultHttpClient httpClient) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), SettingsStore.getInstance().getRequestTimeout() * 1000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), SettingsStore.getInstance().getRequestTimeout() * 1000);
        HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 8192);
        // One automatic retry is allowed, and the true flag permits it even after the request was
        // fully sent; this applies to POST and PUT as well, because every client here is
        // configured through this method.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, true));
    }
    
    /**
     * Sorts the body by status: a 404 with body "Not found" gives {null, "Not found"}, a 200 with
     * body "{}" gives {"{}", null}, and a missing entity gives {null, null}.
     */
    private static String[] formatResponse(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        String dataResponse = null;
        String errorResponse = null;
        
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                // The \p{C} class also matches tab, carriage return and line feed, so "a\r\nb"
                // becomes "ab"; control characters inside JSON string values are lost as well, not
                // only stray bytes.
                if (status == HttpURLConnection.HTTP_OK) {
                    String data = EntityUtils.toString(entity);
                    dataResponse = data.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                } else {
                    String data = EntityUtils.toString(entity);
                    errorResponse = data.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                }
            } catch(final IOException ex) {
                Logger.logError(
                        "Error calling RestServiceClient.formatResponse" + " Method params: " +
                        Arrays.toString(new Object[] {response}), ex
                );
                errorResponse = ex.getMessage() != null ? ex.getMessage() : "";
            } catch(final IllegalStateException ex) {
                Logger.logError(
                        "Error calling RestServiceClient.formatResponse" + " Method params: " +
                        Arrays.toString(new Object[] {response}), ex
                );
                errorResponse = ex.getMessage() != null ? ex.getMessage() : "";
            }
        }
        return new String[] { dataResponse, errorResponse };
    }
    
    /**
     * Converts a new OrderEntity built from the given order, so the caller's instance is not
     * handed to convertOrder; returns null on a conversion failure or whenever getSalesTax returns
     * null.
     */
    public static JSONObject getSalesTaxForOrder(final OrderEntity order, final String customerEmail, final String loyaltyLevel) {
        
        JSONObject taxResponse = null;
        
        try {
            OrderEntity mutableOrder = new OrderEntity(order);
            JSONObject jsonRequest = OrderStoreHelper.convertOrder(mutableOrder, loyaltyLevel);
            taxResponse = getSalesTax(jsonRequest, customerEmail);
        } catch (JSONException e) {
            Logger.logError(
                    "Error calling RestServiceClient.getSalesTax" + " Method params: " +
                    Arrays.toString(new Object[] {order, customerEmail}), e
            );
        }
        
        return taxResponse;
    }
    
    /**
     * Returns the parsed JSON only for a 200 response that has an entity; any other status, a
     * missing entity or any caught exception gives null.
     */
    public static JSONObject getSalesTax(final JSONObject kvpData, String customerEmail) {
        JSONObject taxCalculation = null;
        
        // customerEmail must be non-null because trim is called on it; blank or whitespace-only
        // input is replaced by a fixed guest address.
        if (customerEmail.trim().equals("")) {
            customerEmail = "guest@orders.example";
        }
        String salesUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Customer/{CustomerEmail}/GetSalesTax";
        salesUrl = salesUrl.replace("{CustomerEmail}", Uri.encode(customerEmail, "@"));
        
        try
        {
            // Sent without an auth header; only the accept and device headers are attached.
            final HttpResponse response = postJson(salesUrl, kvpData);
            if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
                final HttpEntity entity = response.getEntity();
                if(entity!=null) {
                    final String jsonString = EntityUtils.toString(entity);                
                    final String jsonData = jsonString.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                    taxCalculation = new JSONObject(jsonData);
                }
            }
        }
        catch(ClientProtocolException e) {
            Logger.logError(
                    "Error calling RestServiceClient.getSalesTax ClientProtocolException" + " params: " +
                    Arrays.toString(new Object[] {kvpData, customerEmail}), e
            );
        } catch(IOException e) {
            Logger.logError(
                    "Error calling RestServiceClient.getSalesTax IOException" + " params: " +
                    Arrays.toString(new Object[] {kvpData, customerEmail}), e
            );
        } catch(IllegalStateException e) {
            Logger.logError(
                    "Error calling RestServiceClient.getSalesTax IllegalStateException" + " params: " +
                    Arrays.toString(new Object[] {kvpData, customerEmail}), e
            );
        } catch(JSONException e) {
            Logger.logError(
                    "Error calling RestServiceClient.getSalesTax JSONException" + " params: " +
                    Arrays.toString(new Object[] {kvpData, customerEmail}), e
            );
        }
        
        return taxCalculation;
    }
    
    /**
     * Headers are appended to whatever the request already carries, so callers add their own
     * before or after without losing any.
     */
    private static void addDeviceHeaders(HttpRequestBase httpRequest) {
        String deviceId;
        httpRequest.addHeader("deviceName", Utilities.getInstance().getDeviceName(true));
        httpRequest.addHeader("deviceSystemName", "Android");
        httpRequest.addHeader("deviceSystemVersion", Build.VERSION.RELEASE);
        // Joins manufacturer and model with " | ", so a maker "maker" and model "M1" give "maker |
        // M1".
        httpRequest.addHeader("deviceModel", Build.MANUFACTURER + " | " + Build.MODEL);
        httpRequest.addHeader("deviceLocalizedModel", Build.PRODUCT);
        httpRequest.addHeader("devicePlatform", Build.MODEL);
        
        httpRequest.addHeader("appName", Utilities.getInstance().getAppName());
        httpRequest.addHeader(
                "appVersion",
                Utilities.getInstance().getVersionName(SubwayApplication.getAppContext())
        );
        httpRequest.addHeader(
                "appBuild",
                Utilities.getInstance().getVersionCode(SubwayApplication.getAppContext())
        );
        httpRequest.addHeader(
                "appInstanceId",
                Utilities.getInstance().getAndroidId(SubwayApplication.getAppContext())
        );
        // The application's debuggable flag chooses between the two appType values.
        if(SubwayApplication.debuggable) {
            httpRequest.addHeader("appType", "Debug");
        } else {
            httpRequest.addHeader("appType", "Release");
        }
        httpRequest.addHeader("Language", SettingsStore.getInstance().getLanguageCode());
        String deviceToken = RemoteNotificationHandler.getInstance().getDeviceToken();
        Customer customer = SessionManager.getCustomer();
        // With no customer in the session the customer header is still added, with a null value.
        String customerEmail = (customer == null) ? null : customer.getEmail();
        httpRequest.addHeader("pushDeviceToken", deviceToken);
        httpRequest.addHeader("customer", customerEmail);
        
        String macAddress = Utilities.getInstance().getWifiMacAddress(SubwayApplication.getAppContext());
        // The Wi-Fi MAC and device id headers are only sent when their lookups return non-null.
        if (macAddress != null) {
            httpRequest.addHeader("wifiMacAddress", macAddress);
        }
        httpRequest.addHeader("carrierCountryCode", Utilities.getInstance().getCountryCode());
        deviceId = Utilities.getInstance().getDeviceIdentifier(SubwayApplication.getAppContext());
        if (deviceId != null) {
            httpRequest.addHeader("deviceID", deviceId);
        }
    }
    
    /**
     * Returns {JSONObject, null} when doGet yields a body; otherwise the doGet array {null, error}
     * is returned unchanged, and a body that fails to parse gives {null, ""}.
     */
    public static Object[] checkCredentials(String emailAddr, String password)
    {
        String credentialsUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Customer/CheckCredentials";
        Object responseData[];
        try {
            String[] credentialsResults = doGet(credentialsUrl, "BasicAuthentication", (emailAddr + "/" + password));
            responseData = credentialsResults;
            String jsonCredentials = credentialsResults[0];
            if (credentialsResults != null && jsonCredentials != null) {
                return new Object[] {new JSONObject(jsonCredentials), null};
            }
        } catch (JSONException e) {
            Logger.logError("Error calling RestServiceClient.checkCredentialsWithEmail Method: " + e);
            responseData = new Object[] {null, ""};
        }
        return responseData;
    }
    
    public static String[] changePasswordWithCredentials(Customer customer, String oldPassword, String newPassword) {
        String[] responseData = null;
        String changePswUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Customer/{CustomerEmail}/ChangePassword";
        // Pattern.quote makes the braces literal for replaceAll; the email is inserted as is,
        // without Uri.encode.
        changePswUrl = changePswUrl.replaceAll(Pattern.quote("{CustomerEmail}"), customer.getEmail());
        String[] results = null;
        try {
            JSONObject kvpData = new JSONObject();
            kvpData.put("oldPassword", oldPassword);
            kvpData.put("newPassword", newPassword);
            // Authenticates with the customer's stored credentials string in the
            // BasicAuthentication header.
            HttpResponse response = postJson(changePswUrl, kvpData, new BasicHeader("BasicAuthentication", customer.getCredentials()));
            // Running the response through formatResponse gives the same {data, error} contract as
            // doGet; the exceptions below turn into {null, message or ""}.
            results = formatResponse(response);
            responseData = results;
        } catch(ClientProtocolException e) {
            Logger.logError("Error calling RestServiceClient.changePasswordWithCredentials ClientProtocolException: " + e);
            responseData = new String[] {null, e.getMessage() != null ? e.getMessage() : ""};
        } catch(IOException e) {
            Logger.logError("Error calling RestServiceClient.changePasswordWithCredentials IOException: " + e);
            responseData = new String[] {null, e.getMessage() != null ? e.getMessage() : ""};
        } catch(IllegalStateException e) {
            Logger.logError("Error calling RestServiceClient.changePasswordWithCredentials IllegalStateException: " + e);
            responseData = new String[] {null, e.getMessage() != null ? e.getMessage() : ""};
        } catch(JSONException e) {
            Logger.logError("Error calling RestServiceClient.changePasswordWithCredentials JSONException: " + e);
            responseData = new String[] {null, e.getMessage() != null ? e.getMessage() : ""};
        }
        return responseData;
    }
    
    /**
     * Sends a PUT and returns the parsed profile only on HTTP 200 with a body; every failure is
     * logged and left as a breadcrumb, and null is returned.
     */
    public static JSONObject updateProfile(JSONObject profileData, Customer credentials) {
        JSONObject profile = null;
        String updateProfileUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Customer/{CustomerEmail}/Profile";
        updateProfileUrl = updateProfileUrl.replaceAll(Pattern.quote("{CustomerEmail}"), credentials.getEmail());
        String errorFound = null;
        try
        {
            Header authHeader = new BasicHeader("BasicAuthentication", credentials.getCredentials());
            // The request is built inline instead of through postJson because this endpoint takes
            // PUT rather than POST.
            DefaultHttpClient httpClient = new UriHttpClient(SubwayApplication.getAppContext(), updateProfileUrl);
            configureClient(httpClient);
            HttpPut httpPut = new HttpPut(updateProfileUrl);
            httpPut.addHeader(authHeader);
            StringEntity entity = new StringEntity(profileData.toString(), "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpPut.setEntity(entity);
            httpPut.addHeader("accept", "application/json");
            addDeviceHeaders(httpPut);

            final HttpResponse response = httpClient.execute(httpPut);
            
            if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
                final HttpEntity httpEntity = response.getEntity();
                if(httpEntity!=null) {
                    final String jsonString = EntityUtils.toString(httpEntity);                
                    final String jsonData = jsonString.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                    profile = new JSONObject(jsonData);
                }
            }
        } catch(ClientProtocolException e) {
            Logger.logError("Error calling RestServiceClient.updateProfile ClientProtocolException: " + e);
            errorFound = "RestServiceClient.updateProfile" + e.getMessage();
        } catch(IOException e) {
            Logger.logError("Error calling RestServiceClient.updateProfile IOException: " + e);
            errorFound = "RestServiceClient.updateProfile" + e.getMessage();
        } catch(IllegalStateException e) {
            Logger.logError("Error calling RestServiceClient.updateProfile IllegalStateException: " + e);
            errorFound = "RestServiceClient.updateProfile" + e.getMessage();
        } catch(JSONException e) {
            Logger.logError("Error calling RestServiceClient.updateProfile: " + e);
            errorFound = "RestServiceClient.updateProfile" + e.getMessage();
        } catch(OutOfMemoryError e) {
            Logger.logError("Error calling RestServiceClient.updateProfile: " + e);
            errorFound = "RestServiceClient.updateProfile" + e.getMessage();
        }
        if (errorFound != null) {
            Utilities.getInstance().leaveBreadcrumb("RestServiceClient", "updateProfile", "errorFound=%s", errorFound);
        }
        return profile;
    }
    
    
    
    /**
     * The status code is 200 for HTTP 200, otherwise the value of the body's errorCode field;
     * transport and JSON failures set 400, and a response without an entity leaves the ApiResponse
     * as constructed.
     */
    public static com.bridabex.subway.utility.ApiResponse addProfileWithCustomerEmail(String customerEmail, JSONObject profileData)
    {
        String addProfileUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Customer/{CustomerEmail}/Profile";
        addProfileUrl = addProfileUrl.replaceAll(Pattern.quote("{CustomerEmail}"), customerEmail);
        com.bridabex.subway.utility.ApiResponse serviceResponse = new com.bridabex.subway.utility.ApiResponse();;
        try {
            HttpResponse response = postJson(addProfileUrl, profileData);
            
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String data = EntityUtils.toString(entity);
                String dataCheck = data.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                JSONObject responseData = new JSONObject(dataCheck);
                // The starting 400 is overwritten on both branches below; it only holds if the
                // status check itself is skipped.
                int errorCode = 400;
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    errorCode = 200;
                } else {
                    // The server sends the code as a string, e.g. {"errorCode":"409"} gives 409; a
                    // missing field makes getString throw a JSONException, which is caught below
                    // as 400.
                    errorCode = Integer.parseInt(responseData.getString("errorCode"));
                }
                serviceResponse.setStatusCode(errorCode);
                // The stored text is the re-serialized JSON, not the raw body.
                serviceResponse.setResponseText(responseData.toString());
            }
        } catch(ClientProtocolException e) {
            serviceResponse.setStatusCode(400);
            Logger.logError("Error calling RestServiceClient.addProfileWithCustomerEmail ClientProtocolException: " + e);
        } catch(IOException e) {
            serviceResponse.setStatusCode(400);
            Logger.logError("Error calling RestServiceClient.addProfileWithCustomerEmail IOException: " + e);
        } catch(IllegalStateException e) {
            serviceResponse.setStatusCode(400);
            Logger.logError("Error calling RestServiceClient.addProfileWithCustomerEmail IllegalStateException: " + e);
        } catch(JSONException e) {
            serviceResponse.setStatusCode(400);
            Logger.logError("Error calling RestServiceClient.addProfileWithCustomerEmail JSONException: " + e);
        }
        
        return serviceResponse;
    }
    
    /**
     * Returns null when getBody gives no body (non-200, missing entity or failed request) or when
     * the body does not parse.
     */
    public static JSONObject checkAvailability(String customerEmail)
    {
        JSONObject jsonAvailability = null;
        String availabilityUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Customer/{CustomerEmail}/CheckAvailability";
        availabilityUrl = availabilityUrl.replaceAll(Pattern.quote("{CustomerEmail}"), customerEmail);
        try {
            String checkAvailability = getBody(availabilityUrl);
            if(checkAvailability != null) {
                jsonAvailability = new JSONObject(checkAvailability);
            }
        } catch(JSONException e) {
            Logger.logError(
                    "Error calling RestServiceClient.checkAvailability" + " Method params: " +
                    Arrays.toString(new Object[] {customerEmail}), e
            );
        }
        
        return jsonAvailability;
    }
    
    /**
     * Each call starts its own new thread; nothing is pooled or queued.
     */
    public static void storeByKeyAsync(final String storeKey, final boolean loadExceptions, Handler handler) {
        new StoreByKeyThread(storeKey, loadExceptions, handler).start();
    }
    
    /**
     * Uses getSubwayServiceUrl, whereas the customer endpoints above use
     * getSecureSubwayServiceUrl.
     */
    public static JSONObject storeByKey(final String storeKey, final boolean loadExceptions) {
        JSONObject storeObject = null;
        String servicePath = String.format("/Stores/%s", storeKey);
        
        String serviceUrl = SettingsStore.getInstance().getSubwayServiceUrl() + servicePath;
        // The query is only appended for true, so key "123" gives
        // "/Stores/123?itemExceptions=true" and false sends no parameter.
        if (loadExceptions) {
            serviceUrl += "?itemExceptions=" + (loadExceptions ? "true" : "false");
        }
        try {
            String storeJson = getBody(serviceUrl);
            if(storeJson != null) {
                storeObject = new JSONObject(storeJson);
            }
        } catch(JSONException e) {
            Logger.logError(
                    "Error calling RestServiceClient.storeByKey" + " Method params: " +
                    Arrays.toString(new Object[] {storeKey, loadExceptions}), e
            );
        } catch(final Exception e) {
            Logger.logError(
                    "Error calling RestServiceClient.storeByKey(...).new Thread() {...}.run" +
                    " Method params: " +
                    Arrays.toString(new Object[] {}), e
            );
        }
        
        return storeObject;
    }
    
    public static void notifyByEmailAsync(final String customerEmail, final String storeId, final String eventName, Handler handler) {
        new NotifyByEmailThread(customerEmail, storeId, eventName, handler).start();
    }
    
    public static void notifyRequestAsync(final JSONObject kvpData, Handler handler) {
        new NotifyRequestThread(kvpData, handler).start();
    }

    public static void getAddressGeocodeAsync(final JSONObject kvpData, Handler handler) {
        new AddressGeocodeThread(kvpData, handler).start();
    }
    
    public static void updateFavoriteStoresAsync(final Customer credentials, final List<String> favoriteStoreKeys, final Handler.Callback callback) {
        new UpdateFavoriteStoresThread(favoriteStoreKeys, credentials, callback).start();
    }
    
    public static void favoriteStoresAsync(final Customer credentials, final Handler.Callback callback) {
        new FavoriteStoresThread(credentials, callback).start();
    }
    
    /**
     * Uses request type 2 with the store id passed in the jsonData slot, against the primary base
     * URL.
     */
    public static void favoriteItemsAsync(Customer credentials, String subwayStoreId, Handler.Callback callback) {
        String serviceUrl = "/Profile/FavoriteItems";
        requestServiceAsync(serviceUrl, 2, subwayStoreId, credentials.getCredentials(), callback);
    }

    /**
     * Same path as favoriteItemsAsync but request type 1 and no data.
     */
    public static void allFavoriteItemsAsync(final Customer credentials, final Handler.Callback callback) {
        String serviceUrl = "/Profile/FavoriteItems";
        requestServiceAsync(serviceUrl, 1, null, credentials.getCredentials(), callback);
    }
    
    /**
     * Fixes usePrimaryBaseUrl to true; requests that need the other base URL call
     * requestServiceAsyncFull directly.
     */
    private static void requestServiceAsync(final String servicePath, final int requestType, final String jsonData, final String authToken, final Handler.Callback callback) {
        requestServiceAsyncFull(servicePath, requestType, true, jsonData, authToken, callback);
    }
    
    private static void requestServiceAsyncFull(final String servicePath, final int requestType, final boolean usePrimaryBaseUrl, final String jsonData, final String authToken, final Handler.Callback callback) {
        new FullServiceRequestThread(usePrimaryBaseUrl, servicePath, authToken, requestType, callback, jsonData).start();
    }
    
    

    public static void pastOrdersAsync(final Customer credentials, final Handler.Callback callback) {
        String serviceUrl = "/Customer/Profile/PastOrders";
        requestServiceAsync(serviceUrl, 1, null, credentials.getCredentials(), callback);
    }

    public static void encryptionKeyAsync(final Customer credentials, final Handler.Callback callback) {
        String serviceUrl = "/GetEncryptionKey";
        requestServiceAsync(serviceUrl, 1, null, credentials.getCredentials(), callback);
    }
    
    /**
     * Logs an info line and then behaves exactly like startServiceRequest.
     */
    public static void asyncServiceRequest(final String path, final ResponseCallback callback) {
        Logger.logInfo("asyncServiceRequest");
        startServiceRequest(path, callback);
    }
    
    public static void startServiceRequest(final String path, final ResponseCallback callback) {
        new ServiceRequestThread(path, callback).start();
    }
    
    /**
     * Sends the product id array serialized as the data, with request type 2, the non-primary base
     * URL and no auth token; both callbacks are handed to a SicLevelsCallback, which the thread
     * receives instead.
     */
    public static void sicLevelsAsync(final JSONArray productIds, final Handler.Callback callback, final Handler.Callback fallbackCallback) {
        String urlQuery = "/SICLevels";
        String jsonData = productIds.toString();
        String authToken = null;
        Handler.Callback foundationCallback = new SicLevelsCallback(callback, fallbackCallback);
        requestServiceAsyncFull(urlQuery, 2, false, jsonData, authToken, foundationCallback);
    }
}
