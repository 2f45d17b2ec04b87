package com.calledor.wgc2022.net.http;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.http.decoder.IDecoder;

/**
 * 응답 body {"code", "message", "entity"} 를 읽는다. 전체 body 는 항상 "json" 으로 (GResultHandler 용),
 * entity 는 type 1 이면 JSONObject, 2 이면 JSONArray 로 "entity" 에 넣고, 3 이면 읽지 않는다.
 */
public class GJSONDecoder implements IDecoder {

	private final int mType;

	public GJSONDecoder(int type) {
		mType = type;
	}

	@Override
	public void decode(GBean bean, String body) throws Exception {
		// A body that is not a JSON object throws, and nothing is put in the bean.
		JSONObject json = new JSONObject(body);
		bean.put("json", json);
		// opt returns null when "entity" is missing or of another type, so result can receive a
		// null entity.
		if (mType == 1) bean.put("entity", json.optJSONObject("entity"));
		else if (mType == 2) bean.put("entity", json.optJSONArray("entity"));
	}
}
