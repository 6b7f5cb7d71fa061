/*
 * Sends a form-encoded GET or POST request and parses the reply as a JSON array. requestArray
 * builds the query from the parameter map, opens the connection for the given method and reads the
 * status and body. If that read fails, it falls back to the error stream. The status code and a
 * message are left in public fields for the caller. Those fields and the connection are instance
 * state that each call overwrites, so read them before calling again on the same object.
 */
package com.torvatia.busBooking.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpArrayClient {
	URL url;
	HttpURLConnection connection;
	String charset = "UTF-8";
	StringBuilder queryBuilder;
	DataOutputStream wr;
	String queryString;
	StringBuilder respBuilder;
	JSONObject jsonResp = null;
	JSONArray jsonArray = null;
	/**
	 * Status code of the last request as text, for example "404".
	 */
	public String responseCode = "";
	/**
	 * After a readable reply this holds the raw body. After a failed read it holds the error body,
	 * or that body's "message" field when the error body is a JSON object.
	 */
	public String errorMessage = "";
	
	/*
	 *  url - url to make http request to
	 *  methodType - POST of GET
	 *  params = key - parameter name, value - parameter value
	 */ 
	public final JSONArray requestArray(String url, String methodType, HashMap<String, String> params) {
		queryBuilder = new StringBuilder();		
		respBuilder = null;
		jsonArray = null;
		
		int i = 0;
		for (String key : params.keySet()) {
			 try {
				 if(i != 0) queryBuilder.append("&");    		             	
	             
				 // Only values are URL-encoded and keys go in as given, so {from: "Dar es Salaam"}
				 // becomes from=Dar+es+Salaam. Pair order follows the HashMap's iteration order.
				 queryBuilder.append(key).append("=").append(URLEncoder.encode(params.get(key), charset));
				 
	         } catch (UnsupportedEncodingException e) {e.printStackTrace();}
			
			i++;
		}
		
		// open the connection
		if(methodType.equals("POST")) {
			try {
				this.url = new URL(url);
				connection = (HttpURLConnection)this.url.openConnection();
				connection.setDoOutput(true);		
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	
				connection.setRequestProperty("Accept-Charset", charset);
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);				
				connection.connect();
				
				queryString = queryBuilder.toString();		
				wr = new DataOutputStream(connection.getOutputStream());
				// writeBytes keeps only the low byte of each char, which is enough because the
				// encoded query is all ASCII.
				wr.writeBytes(queryString);
				wr.flush();
				wr.close();
				
				Integer.toString(connection.getResponseCode());
			} catch (IOException ex) {
				ex.printStackTrace();				
				errorMessage = ex.getMessage();
			}
		} else if(methodType.equals("GET")) {
			String newUrl = url;
			// With no parameters the bare URL is used, without a trailing question mark.
			if(queryBuilder.length() != 0) newUrl += "?" + queryBuilder.toString();
			
			try {		
				this.url = new URL(newUrl);
				connection = (HttpURLConnection) this.url.openConnection();
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept-Charset", charset);
				connection.setConnectTimeout(15000);
				connection.connect();
			} catch (IOException ex) {
				ex.printStackTrace();
				errorMessage = ex.getMessage();				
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
			respBuilder = new StringBuilder();
			// Lines are joined without separators, which JSON parsing tolerates.
			while ((line = br.readLine()) != null) {
			  respBuilder.append(line);
			}
				
			errorMessage = respBuilder.toString();
		} catch (IOException e) {
			e.printStackTrace();
			
			// try reading the error message
			try {
				BufferedInputStream bis = new BufferedInputStream(connection.getErrorStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(bis));
					
				String line;
				StringBuilder result = new StringBuilder();
				while ((line = br.readLine()) != null) result.append(line);
				errorMessage = result.toString();
				
				
				try {
					JSONObject errorJson = new JSONObject(result.toString());
					errorMessage = errorJson.getString("message");
				} catch (Exception ignore) {}
			} catch (IOException ex) { ex.printStackTrace();}
		}
		
		connection.disconnect();
		
		try {
			// respBuilder stays null when the body could not be read, so a failed request returns
			// null, as does a body that is not a JSON array.
			if (respBuilder != null) jsonArray = new JSONArray(respBuilder.toString());
		} catch (JSONException e) {
		}		
		
		return jsonArray;
	}
}
