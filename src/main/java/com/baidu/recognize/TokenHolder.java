package com.baidu.recognize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenHolder {
	private static final String URL = "https://openapi.baidu.com/oauth/2.0/token";

	private String apiKey;
	private String secretKey;
	private String scope;
	private String token;
	private long expiresAt;

	public TokenHolder(String apiKey, String secretKey, String scope) {
		this.apiKey = apiKey;
		this.secretKey = secretKey;
		this.scope = scope;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	/**
	 * The token must come back with the scope asked for, otherwise the key has no speech
	 * permission and a DemoException is thrown.
	 */
	public void resfresh() throws IOException, DemoException, JSONException {
		String getTokenURL = URL + "?grant_type=client_credentials"
				+ "&client_id=" + ConnUtil.urlEncode(apiKey) + "&client_secret=" + ConnUtil.urlEncode(secretKey);
		HttpURLConnection conn = (HttpURLConnection) new URL(getTokenURL).openConnection();
		conn.setConnectTimeout(5000);
		String result = ConnUtil.getResponseString(conn);
		JSONObject json = new JSONObject(result);
		if (!json.has("access_token")) {
			throw new DemoException("access_token not obtained: " + result);
		}
		if (!json.has("scope")) {
			throw new DemoException("scope not obtained: " + result);
		}
		if (!json.getString("scope").contains(scope)) {
			throw new DemoException("scope not granted: " + scope);
		}
		token = json.getString("access_token");
		expiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
	}
}
