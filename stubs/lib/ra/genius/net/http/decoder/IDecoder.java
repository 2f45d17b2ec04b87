// Stand-in for the ra.genius.net library (not served): written from the app's calls only.
package ra.genius.net.http.decoder;

import ra.genius.net.GBean;

/**
 * Turns the answer's body into values of the bean, on the request's background thread.
 */
public interface IDecoder {

	void decode(GBean bean, String body) throws Exception;
}
