// Stand-in for the ra.genius.net library (not served): written from the app's calls only.
package ra.genius.net;

import java.util.HashMap;

/**
 * The answer of one request as the handler chain sees it: the HTTP status (0 when no answer came)
 * and named values, e.g. "cookies" (Cookie[] of the answer's Set-Cookie) and what the decoder put.
 */
public class GBean {

	private final HashMap<String, Object> mValues = new HashMap<>();
	private int mHttpStatus;

	public Object get(String key) {
		return mValues.get(key);
	}

	public void put(String key, Object value) {
		mValues.put(key, value);
	}

	public int getHttpStatus() {
		return mHttpStatus;
	}

	public void setHttpStatus(int status) {
		mHttpStatus = status;
	}

	@Override
	public String toString() {
		return "GBean{status=" + mHttpStatus + ", " + mValues + "}";
	}
}
