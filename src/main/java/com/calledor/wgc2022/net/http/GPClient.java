/*
 * HTTP client for the server API, built on GHttpClient. Callers add ordered parameters, an
 * optional progress dialog, a decoder and handlers, and open() picks the wire format from the
 * parameters. A "_method" of GET sends every parameter as a query string. Otherwise the request is
 * a POST with a URL-encoded form, or multipart/form-data when any value is a File. connect
 * attaches the cookies stored in SPUtil, and addHandler hands this client's success status to each
 * GFailedHandler.
 */
package com.calledor.wgc2022.net.http;

import android.app.ProgressDialog;
import android.content.Context;

import com.calledor.wgc2022.util.SPUtil;

import org.apache.commons.httpclient.Cookie;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;

import ra.genius.net.GHttpClient;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * 서버 API 요청. "_method" 는 보통 parameter 로 보낸다: GET 이면 parameter 들을 query string 으로,
 * 그 외에는 POST form 으로 (File 이 있으면 multipart) 보내고 서버가 "_method" 를 verb 로 읽는다.
 * 저장된 쿠키를 Cookie header 로 보낸다.
 */
public class GPClient extends GHttpClient {

	/** 성공으로 보는 HTTP status, GFailedHandler 가 읽는다. */
	private final int mSuccessStatus;

	/** 순서대로의 parameter, 같은 이름이 여러번 올 수 있다 (e.g. answers[]). */
	private final ArrayList<String> mNames = new ArrayList<>();
	/**
	 * Runs parallel to mNames: index i in both lists is one parameter, which is why each
	 * addParameter appends to both.
	 */
	private final ArrayList<Object> mValues = new ArrayList<>();

	private boolean mIsProgress = false;
	private ProgressDialog mProgress;

	public GPClient(Context context) {
		this(context, 200);
	}

	public GPClient(Context context, int successStatus) {
		super(context);
		mSuccessStatus = successStatus;
	}

	public void addParameter(String name, String value) {
		mNames.add(name);
		mValues.add(value);
	}

	public void addParameter(String name, int value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, File value) {
		mNames.add(name);
		mValues.add(value);
	}

	/** 요청 중 Activity 에 progress dialog 를 띄운다. */
	public void addProgress() {
		mIsProgress = true;
	}

	@Override
	public void addHandler(IHttpHandler handler) {
		// Copying the status here is what makes a client built with, say, 201 treat 201 as
		// success. A GFailedHandler not added through this method keeps its default of 200.
		if (handler instanceof GFailedHandler) ((GFailedHandler) handler).mSuccessStatus = mSuccessStatus;
		super.addHandler(handler);
	}

	@Override
	protected void onStart() {
		// ProgressDialog.show needs an Activity context. onFinish dismisses the dialog only if it
		// was created and is still showing.
		if (mIsProgress) mProgress = ProgressDialog.show(getContext(), null, null);
	}

	@Override
	protected void onFinish() {
		if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
	}

	@Override
	protected HttpURLConnection open() throws IOException {
		boolean isMultipart = false;
		String method = null;
		for (int i = 0; i < mNames.size(); i++) {
			if (mValues.get(i) instanceof File) isMultipart = true;
			// If "_method" appears twice, the last value wins. Without any "_method", method stays
			// null and the request takes the POST route.
			if (mNames.get(i).equals("_method")) method = (String) mValues.get(i);
		}

		if ("GET".equals(method)) {
			// The _method pair itself goes into the query. For example, a URI ending in
			// "list?page=1" with _method GET and id 3 becomes "list?page=1&_method=GET&id=3".
			String uri = getUri() + (getUri().contains("?") ? "&" : "?") + query();
			return connect(uri);
		}

		HttpURLConnection conn = connect(getUri());
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (!isMultipart) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(query().getBytes("UTF-8"));
			out.close();
			return conn;
		}

		// The boundary includes the current time in milliseconds, so it differs between requests.
		String boundary = "----GPClient" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (int i = 0; i < mNames.size(); i++) {
			Object value = mValues.get(i);
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + mNames.get(i) + "\"";
			if (value instanceof File) {
				head += "; filename=\"" + ((File) value).getName() + "\"\r\nContent-Type: application/octet-stream";
			}
			out.write((head + "\r\n\r\n").getBytes("UTF-8"));
			// File contents are streamed straight into the body. Any other value is written as
			// UTF-8 text.
			if (value instanceof File) Files.copy(((File) value).toPath(), out);
			else out.write(((String) value).getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter, with its trailing "--", ends the multipart body after the last
		// part.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return conn;
	}

	/** 연결을 열고 저장된 쿠키를 Cookie header 로 붙인다. */
	private HttpURLConnection connect(String uri) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		Cookie[] cookies = SPUtil.getInstance().getCookie(getContext());
		if (cookies != null && cookies.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (Cookie c : cookies) {
				// Cookies are joined into one header as "a=1; b=2". When none are stored, no
				// Cookie header is sent.
				if (sb.length() > 0) sb.append("; ");
				sb.append(c.getName()).append('=').append(c.getValue());
			}
			conn.setRequestProperty("Cookie", sb.toString());
		}
		return conn;
	}

	/** name=value&... (UTF-8 URL encoding) */
	private String query() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mNames.size(); i++) {
			if (i > 0) sb.append('&');
			// Names and values are URL-encoded as UTF-8, so a space becomes "+" and "&" becomes
			// "%26", keeping the pairs apart.
			sb.append(URLEncoder.encode(mNames.get(i), "UTF-8")).append('=')
					.append(URLEncoder.encode((String) mValues.get(i), "UTF-8"));
		}
		return sb.toString();
	}
}
