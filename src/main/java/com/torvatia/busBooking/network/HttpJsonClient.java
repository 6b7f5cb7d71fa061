/*
 * Sends a request and parses the reply as a single JSON object. For POST the parameters go in a
 * JSON body, and for GET they are appended to the URL as an encoded query string. The reply body,
 * or the error stream's body when reading fails, ends up in the public responseBody. When
 * connecting fails, a short label goes there instead. The connection, buffers and results are
 * fields that each call resets and overwrites, so one object serves one request at a time.
 */
package com.torvatia.busBooking.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpJsonClient {
    URL url;
    HttpURLConnection connection;
    String charset = "UTF-8";
    StringBuilder queryBuilder;
    StringBuilder errorBuilder;
    DataOutputStream wr;
    String queryString;
    String jsonBody;
    JSONObject params;
    JSONObject result = null;
    StringBuilder responseBuilder;
    String responseCode = "";
    /**
     * Read by callers after requestObject. It holds the raw reply or error body, or "connection
     * timeout" or "no internet" when connecting failed and no later read replaced the label.
     */
    public String responseBody = "";
    String connectionError = "";
    String failed = "";

    /*
     *  url - url to make http request to
     *  methodType - POST of GET
     *  params = key - parameter name, value - parameter value
     */
    public final JSONObject requestObject(String url, String methodType, HashMap<String, String> parameters) {
        queryBuilder = new StringBuilder();
        params = new JSONObject();
        result = null;
        responseBuilder = null;
        responseBody = "";

        int i = 0;
        for (String key : parameters.keySet()) {
            try {
                // Keys of a HashMap are unique, so accumulate stores each value as a plain string:
                // {from: "Moshi"} yields {"from":"Moshi"}.
                params.accumulate(key, parameters.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (i != 0) queryBuilder.append("&");

                // For the GET query, values are URL-encoded in UTF-8 and keys are not.
                queryBuilder.append(key).append("=").append(URLEncoder.encode(parameters.get(key), charset));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            i++;
        }

        jsonBody = params.toString();

        // open the connection
        if (methodType.equals("POST")) {
            // POST sends the JSON body with a 5-second connect timeout and no read timeout set.
            // Each specific exception caught below is a subclass of IOException, so it has to come
            // before the general clause, or Java rejects it as unreachable.
            try {
                this.url = new URL(url);
                connection = (HttpURLConnection) this.url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept-Charset", charset);
                connection.setConnectTimeout(5000);
                connection.connect();

                queryString = queryBuilder.toString();

                jsonBody = params.toString();

                wr = new DataOutputStream(connection.getOutputStream());
                // Encoded to UTF-8 bytes so that non-ASCII values are sent unchanged.
                wr.write(jsonBody.getBytes(charset));
                wr.flush();
                wr.close();
            } catch (SocketTimeoutException ex) {
                ex.printStackTrace();
                responseBody = "connection timeout";
            } catch (ConnectException ex) {
                responseBody = "no internet";
            } catch (UnknownHostException ex) {
                responseBody = "no internet";
            } catch (IOException ex) {
                ex.printStackTrace();
                connectionError = "false";
            }
        } else if (methodType.equals("GET")) {
            String newUrl = url;
            // Parameters travel in the query string; with none, the bare URL is used.
            if (queryBuilder.length() != 0) newUrl += "?" + queryBuilder.toString();

            try {
                this.url = new URL(newUrl);
                connection = (HttpURLConnection) this.url.openConnection();
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Charset", charset);
                connection.setConnectTimeout(15000);
                connection.connect();
            } catch (ConnectException ex) {
                responseBody = "no internet";

                ex.printStackTrace();
            } catch (UnknownHostException ex) {
                responseBody = "no internet";
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        try {
            try {
                responseCode = Integer.toString(connection.getResponseCode());
            } catch (IOException ex) {
                responseCode = Integer.toString(connection.getResponseCode());
            }

            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis));

            String line;
            responseBuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                responseBuilder.append(line);
            }

            // On success responseBody holds the body with its line breaks removed.
            responseBody = responseBuilder.toString();
        } catch (IOException e) {
            failed = "false";
            e.printStackTrace();

            // try reading the error message
            try {
                // getErrorStream supplies the body the server sent with an error status, and that
                // body then replaces responseBody.
                BufferedInputStream bis = new BufferedInputStream(connection.getErrorStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(bis));

                String line;
                errorBuilder = new StringBuilder();
                while ((line = br.readLine()) != null) errorBuilder.append(line);


                responseBody = errorBuilder.toString();


            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        connection.disconnect();
        try {
            // Only a successful read sets responseBuilder, so an error reply returns null, as does
            // a body that is not a JSON object.
            if (responseBuilder != null) result = new JSONObject(responseBuilder.toString());

        } catch (JSONException e) {
        }

        return result;
    }

}
