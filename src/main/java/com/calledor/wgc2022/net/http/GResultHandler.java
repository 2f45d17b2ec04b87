package com.calledor.wgc2022.net.http;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * GJSONDecoder 가 읽은 응답을 나눠 result 로 넘기고, result 가 돌려준 bean 을 다음 handler 로 넘긴다.
 */
public abstract class GResultHandler implements IHttpHandler {

	/**
	 * @param entity  "entity" (decoder type 에 따라 JSONObject / JSONArray / null)
	 * @param code    body 의 "code"
	 * @param message body 의 "message"
	 * @param json    body 전체
	 */
	public abstract GBean result(GBean bean, Object entity, int code, String message, JSONObject json);

	@Override
	public GBean handle(GBean bean) {
		// Requires GJSONDecoder to have run; without "json" in the bean, json is null and the next
		// line throws.
		JSONObject json = (JSONObject) bean.get("json");
		// A missing code gives 0, and a missing message gives "".
		return result(bean, bean.get("entity"), json.optInt("code"), json.optString("message"), json);
	}
}
