// Stand-in for the ra.genius.net library (not served): written from the app's calls only.
package ra.genius.net.http.handler;

import ra.genius.net.GBean;

/**
 * One link of a request's handler chain, run on the main thread. Each handler gets the bean the
 * previous one returned; returning null ends the chain.
 */
public interface IHttpHandler {

	GBean handle(GBean bean);
}
