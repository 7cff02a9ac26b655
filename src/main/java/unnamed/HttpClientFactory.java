package unnamed;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {
	private HttpClientFactory(){}
	private static HttpClientFactory instance = null;
	public static synchronized HttpClientFactory getInstance(){
		if(instance == null){
			instance = new HttpClientFactory();
		}
		return instance;
	}
	public HttpClient createHttpClient(boolean verifyHost){
		BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20*1000);
        HttpConnectionParams.setSoTimeout(params, 40*1000); 
		try{
			// The system's trust store and hostname verification
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			if (verifyHost) {
				socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, "UTF-8");
		    
		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", socketFactory, 443));
	
		    ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, registry);
		        
		    return new DefaultHttpClient(connectionManager, params);
		}catch (Throwable t) {
			return new DefaultHttpClient(params);
		}
	}
	public synchronized RestResponse execute(final Context context, final HttpClient httpClient, final RequestCustomizer customizer, final String absoluteUrl, final boolean keepWholeBody) {
		final RestResponse restResponse = new RestResponse();
		if(absoluteUrl != null) {
			try{
				final HttpPost post = new HttpPost(absoluteUrl);
				customizer.customize(post);
				long startedAt = AppUtils.getCurrentTimeMillis();
				long requestDataSize = -1;
				if(post.getEntity() != null) {
					requestDataSize = post.getEntity().getContentLength();
				}
				HttpResponse response = httpClient.execute(post);
				long spentOnConnection = AppUtils.getCurrentTimeMillis() - startedAt;
				
				long responseSize = -1;
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					responseSize = entity.getContentLength();
					final InputStream content = entity.getContent();
					restResponse.setStatus(RequestStatus.SUCCESS);
					restResponse.setBody(readResponseBody(context, content, keepWholeBody));
				}

				// Log
				new LocationDatabase(context).logStatistic("COMMUNICATION", "T:" + spentOnConnection + "ms,ReqSize:" + requestDataSize + ",ResSize:" + responseSize, KLConstants.COMMUNICATION_STAT_TYPE);
			} catch (ClientProtocolException cpe) {
				restResponse.setStatus(RequestStatus.FAILURE);
				restResponse.setError(cpe);
			} catch (IOException ioe) {
				restResponse.setStatus(RequestStatus.FAILURE);
				restResponse.setError(ioe);
			} catch (Exception e) {
				AppUtils.logError(context, "478", e);
				restResponse.setStatus(RequestStatus.FAILURE);
				restResponse.setError(e);
			} catch (Throwable t) {
				AppUtils.logError(context, "465", t);
				restResponse.setStatus(RequestStatus.FAILURE);
				restResponse.setError(t);
			}
		}
		return restResponse;
	}
	private static String readResponseBody(final Context context, final InputStream content, final boolean keepWholeBody) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	    final StringBuilder sb = new StringBuilder();
	    try {
	        String line;
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	        }
	    } finally {
	        try {
	        	content.close();
	        } catch (final IOException e) {
	        	AppUtils.logError(context, "202", e);
	        }
	    }
	    String body = sb.toString();
	    if (body.contains("\\u0027")) body = body.replace("\\u0027", "'");
	    if (body.contains("\\\"")) body = body.replace("\\\"", "\"");
	    if (!keepWholeBody && body.length() > 2) // Drops the first character and the last two (closing character and appended newline)
	    	body = body.substring(1, body.length() - 2);
	    return body;
	}
}
