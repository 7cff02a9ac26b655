// Stand-in for the pre-2015 Play Services client type that a connection-failure listener receives
// (see src/main/java/unnamed/Listeners.java); not served by any registry.
package unnamed;

/**
 * A location client as passed to Listeners.ResultCallback.onConnectionFailed.
 */
public interface PlayServicesClient {
}
