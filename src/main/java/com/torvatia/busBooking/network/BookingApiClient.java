package com.torvatia.busBooking.network;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object replies on top of the two clients: makeHttpRequest sends a form-encoded body like
 * HttpArrayClient, requestObject a JSON body like HttpJsonClient. responseBody and jsonBody hold
 * the last reply's text, errorMessage the form client's error text.
 */
public final class BookingApiClient {
    public String responseBody = "";
    public String errorMessage = "";
    public String jsonBody = "";

    public final JSONObject makeHttpRequest(String url, String methodType, HashMap<String, String> params) {
        HttpArrayClient client = new HttpArrayClient();
        client.requestArray(url, methodType, params);
        // HttpArrayClient leaves the body of a successful reply in errorMessage.
        errorMessage = client.errorMessage;
        responseBody = client.errorMessage;
        jsonBody = client.errorMessage;
        if (!client.responseCode.startsWith("2")) return null;
        try {
            return new JSONObject(client.errorMessage);
        } catch (JSONException e) {
            return null;
        }
    }

    public final JSONObject requestObject(String url, String methodType, Map<String, String> params) {
        HttpJsonClient client = new HttpJsonClient();
        JSONObject result = client.requestObject(url, methodType, new HashMap<>(params));
        responseBody = client.responseBody;
        jsonBody = client.responseBody;
        return result;
    }
}
