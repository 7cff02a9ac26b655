package unnamed;

import org.apache.http.client.methods.HttpPost;

import java.io.UnsupportedEncodingException;

/**
 * Fills the body and headers of a POST before HttpClientFactory sends it.
 */
public interface RequestCustomizer {

	void customize(HttpPost post) throws UnsupportedEncodingException;
}
