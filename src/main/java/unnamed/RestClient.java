/*
 * Sends POST requests through HttpClientFactory.execute, using one HttpClient held by the
 * instance. postForm and postJson get their target from resolveServerUrl, which reads, and may
 * write, server URL settings in LocationDatabase, and they keep the whole response body.
 * fetchMatrix instead posts to a URL the caller gives, gets back a trimmed body and splits it into
 * a three-level list of strings. The no-argument constructor builds its client with
 * createHttpClient(false).
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RestClient {
	private static final String REST_API_BASE_URL = "https://prod.service.example/";
	private static final String REST_API_BASE_URL_WIDGET = "https://widget.service.example/";
	private static final String REST_API_BASE_URL_PARTNER_A = "https://partner-a.service.example/";
	private static final String REST_API_BASE_URL_PARTNER_B = "https://partner-b.service.example/api/";
	private final String logPrefix = "KLRestClient: ";
	private final HttpClient httpClient;
	public RestClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	public RestClient() {
		this(HttpClientFactory.getInstance().createHttpClient(false));
	}

	/**
	 * Picks the base URL in this order: a stored main URL that differs from its default, when
	 * preferMainUrl and its switch are on. Next, when the active-endpoint switch is on and both
	 * active and primary URLs are stored, the active URL if it equals the primary or
	 * PREFER_ACTIVE_URL_ENDPOINT is set, otherwise the primary. Failing both, a built-in base
	 * chosen by developer key. For example, active A and primary B with the preference off gives B
	 * + KitLocate/ + endPoint.
	 */
	private String resolveServerUrl(final Context context, final boolean preferMainUrl, final String endPoint) {
		final LocationDatabase locSettings = new LocationDatabase(context);
		String apiUrl = null;
		boolean mainUrlOverridden = false;
		// Prefer main URL if such was requested and the switch is on
		if (preferMainUrl && locSettings.getBooleanSetting(KLConstants.PREFER_MAIN_URL_ENABLED)) {
			apiUrl = locSettings.getGlbString(KLConstants.MAIN_SERVER_URL);
			if (apiUrl != null && !apiUrl.equalsIgnoreCase(KLConstants.MAIN_SERVER_URL.getDefaultValue())) {
				mainUrlOverridden = true;
			}
		}
		if (!mainUrlOverridden) {
			final boolean useActiveBaseUrlEndpoint = locSettings.getBooleanSetting(KLConstants.ACTIVE_URL_ENDPOINT_ENABLED);
			boolean activeUrlResolved = false;
			String existingPrimaryURL = null;
			if (useActiveBaseUrlEndpoint) {
				String storedActiveUrlEndpointURL = locSettings.getGlbString(KLConstants.ACTIVE_URL_ENDPOINT);
				if (storedActiveUrlEndpointURL != null) {
					existingPrimaryURL = locSettings.getStringSetting(KLConstants.PRIMARY_SERVER_URL);
					if (existingPrimaryURL != null) {
						if (existingPrimaryURL.equalsIgnoreCase(storedActiveUrlEndpointURL)) {
							apiUrl = storedActiveUrlEndpointURL;
							activeUrlResolved = true;
						} else if (locSettings.getGlbBoolean(KLConstants.PREFER_ACTIVE_URL_ENDPOINT)) {
							apiUrl = storedActiveUrlEndpointURL;
							activeUrlResolved = true;
						} else {
							apiUrl = existingPrimaryURL;
							activeUrlResolved = true;
						}
					}
				}
			}
			if (!activeUrlResolved) {
				apiUrl = REST_API_BASE_URL;
				// The stored developer key must parse as a UUID; any other string makes
				// UUID.fromString throw IllegalArgumentException out of this method and its
				// callers.
				UUID proxy = UUID.fromString(locSettings.getStringSetting(KLConstants.DEVELOPER_KEY));
				if (KLConstants.PARTNER_A_KEY.equals(proxy)) {
					apiUrl = REST_API_BASE_URL_PARTNER_A;
				} else if (KLConstants.PARTNER_B_KEY.equals(proxy)) {
					apiUrl = REST_API_BASE_URL_PARTNER_B;
				} else if (KLConstants.WIDGET_KEY.equals(proxy)) {
					apiUrl = REST_API_BASE_URL_WIDGET;
				}
				// Remember the default URL while the active endpoint switch is on
				if (useActiveBaseUrlEndpoint && !preferMainUrl) {
					if (existingPrimaryURL == null) {
						locSettings.putString(KLConstants.PRIMARY_SERVER_URL, apiUrl);
					}
					locSettings.putString(KLConstants.CURRENT_SERVER_URL, apiUrl);
				}
			}
		}
		if (apiUrl != null) {
			apiUrl = apiUrl + "KitLocate/" + endPoint;
		}
		return apiUrl;
	}
	/**
	 * Returns null when the setting holds an empty string, ignoring case; otherwise it returns the
	 * matrix fetched from that URL.
	 */
	public ArrayList<ArrayList<ArrayList<String>>> fetchMatrixByKey(final LocationDatabase locSettings, String jsonData, GlbSetting<String> keyName) {
		final String url = locSettings.getGlbString(keyName);
		if (!url.equalsIgnoreCase("")) {
			return fetchMatrix(locSettings.getContext(), jsonData, url);
		}
		return null;
	}
	/**
	 * jsonData goes out as the strMessage form field rather than as a JSON body, and keepWholeBody
	 * false makes readResponseBody drop the first character and the last two once the body is
	 * longer than two characters.
	 */
	private RestResponse postMessage(final Context context, final String jsonData, final String url) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("strMessage", jsonData));
		params.add(new BasicNameValuePair("strAdditionalParams", "4.76"));
		return HttpClientFactory.getInstance().execute(context, httpClient, new RequestCustomizer() {
			@Override
			public void customize(HttpPost post) throws UnsupportedEncodingException {
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
		}, url, false);
	}
	// Public methods
	public ArrayList<ArrayList<ArrayList<String>>> fetchMatrix(final Context context, final String jsonData, final String url) {
		// Rows split on !=!=!=, cells on !!@@!! and values on =-=-=-; for example
		// a=-=-=-b!!@@!!c!=!=!=d gives [[[a, b], [c]], [[d]]]. A null body, from a failed request
		// or a missing entity, gives an empty list, while an empty body gives one row holding one
		// cell with one empty string.
		final ArrayList<ArrayList<ArrayList<String>>> answer = new ArrayList<ArrayList<ArrayList<String>>>();
		final RestResponse response = postMessage(context, jsonData, url);
		final String responseBody = response.getBody();
		if (responseBody != null) {
			final String[] rows = responseBody.split("!=!=!=");
			for (final String row : rows) {
				final ArrayList<ArrayList<String>> rowCells = new ArrayList<ArrayList<String>>();
				final String[] cells = row.split("!!@@!!");
				for (final String cell : cells) {
					final ArrayList<String> cellValues = new ArrayList<String>();
					Collections.addAll(cellValues, cell.split("=-=-=-"));
					rowCells.add(cellValues);
				}
				answer.add(rowCells);
			}
		}
		return answer;
	}
	/**
	 * postForm and postJson pass keepWholeBody true, so the body comes back untrimmed; their
	 * boolean reaches resolveServerUrl as preferMainUrl.
	 */
	public RestResponse postForm(final Context context, final ArrayList<NameValuePair> params, boolean preferIntegrationEndpoint, String endpoint) {
		return HttpClientFactory.getInstance().execute(context, httpClient, new RequestCustomizer() {
			@Override
			public void customize(HttpPost post) throws UnsupportedEncodingException {
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
		}, resolveServerUrl(context, preferIntegrationEndpoint, endpoint), true);
	}
	public RestResponse postJson(final Context context, final JSONObject json, boolean preferIntegrationEndpoint, String endpoint) {
		return HttpClientFactory.getInstance().execute(context, httpClient, new RequestCustomizer() {
			@Override
			public void customize(HttpPost post) throws UnsupportedEncodingException {
				post.setEntity(new StringEntity(json.toString(), "UTF-8"));
				post.setHeader("Content-Type", "application/json");
			}
		}, resolveServerUrl(context, preferIntegrationEndpoint, endpoint), true);
	}
}
