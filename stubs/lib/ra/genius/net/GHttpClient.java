// Stand-in for the ra.genius.net library (not served): written from the app's calls only.
package ra.genius.net;

import android.content.Context;
import android.util.Log;

import org.apache.commons.httpclient.Cookie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ra.genius.net.http.decoder.IDecoder;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Base of a request run by GExecutor: the subclass opens the connection and writes the request
 * (open), this class reads the answer into a GBean and runs the handler chain.
 */
public abstract class GHttpClient {

	private static final String TAG = "GHttpClient";

	private final Context mContext;
	private String mUri;
	private IDecoder mDecoder;
	private final List<IHttpHandler> mHandlers = new ArrayList<>();
	volatile boolean mCancelled;

	public GHttpClient(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	public String getUri() {
		return mUri;
	}

	public void setDecoder(IDecoder decoder) {
		mDecoder = decoder;
	}

	public void addHandler(IHttpHandler handler) {
		mHandlers.add(handler);
	}

	/** Opens the connection to the URI and writes the request; the answer is read from it. */
	protected abstract HttpURLConnection open() throws IOException;

	/** Main thread, when the request starts. */
	protected void onStart() {
	}

	/** Main thread, when the request ended (before the handler chain) or was cancelled. */
	protected void onFinish() {
	}

	/** Background thread: sends the request and reads the answer. Status 0 when no answer came. */
	GBean request() {
		GBean bean = new GBean();
		bean.put("cookies", new Cookie[0]);
		try {
			HttpURLConnection conn = open();
			int status = conn.getResponseCode();
			bean.setHttpStatus(status);
			bean.put("cookies", cookies(conn));
			String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
			conn.disconnect();
			if (mDecoder != null) mDecoder.decode(bean, body);
		} catch (Exception e) {
			Log.e(TAG, mUri + " : " + e);
		}
		return bean;
	}

	/** Main thread: each handler gets what the previous one returned; null ends the chain. */
	void handle(GBean bean) {
		for (IHttpHandler h : mHandlers) {
			bean = h.handle(bean);
			if (bean == null) break;
		}
	}

	private static Cookie[] cookies(HttpURLConnection conn) {
		String host = conn.getURL().getHost();
		List<Cookie> list = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(e.getKey())) continue;
			for (String header : e.getValue()) {
				// "name=value; Path=/; Domain=...; ..."
				String[] parts = header.split(";");
				int eq = parts[0].indexOf('=');
				Cookie c = new Cookie(host, parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim(), "/", null, false);
				for (int i = 1; i < parts.length; i++) {
					String[] av = parts[i].split("=", 2);
					if (av.length < 2) continue;
					if (av[0].trim().equalsIgnoreCase("path")) c.setPath(av[1].trim());
					else if (av[0].trim().equalsIgnoreCase("domain")) c.setDomain(av[1].trim());
				}
				list.add(c);
			}
		}
		return list.toArray(new Cookie[0]);
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
