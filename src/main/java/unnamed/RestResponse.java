/*
 * Mutable result that HttpClientFactory.execute fills in: status stays UNKNOWN when the URL was
 * null or the response had no entity, and body stays null unless an entity was read.
 */
package unnamed;

public class RestResponse {
	private RequestStatus status = RequestStatus.UNKNOWN;
	private String body;
	private Throwable error;
	public RequestStatus getStatus() {
		return status;
	}
	public void setStatus(RequestStatus status) {
		this.status = status;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public void setError(Throwable error) {
		this.error = error;
	}
}
