package com.calledor.wgc2022.net.http;

import ra.genius.net.GBean;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * status 가 client 의 성공 status 가 아니면 (응답이 없으면 0) failedExecute 를 부르고 chain 을 끝낸다.
 * 성공이면 bean 을 다음 handler 로 넘긴다.
 */
public abstract class GFailedHandler implements IHttpHandler {

	/** GPClient.addHandler 가 client 의 성공 status 로 정한다. */
	int mSuccessStatus = 200;

	public abstract void failedExecute(GBean bean);

	@Override
	public GBean handle(GBean bean) {
		// The status must match exactly. For example, a 201 fails unless the client was built with
		// 201.
		if (bean.getHttpStatus() != mSuccessStatus) {
			failedExecute(bean);
			// null stops the chain, so no later handler sees a failed response.
			return null;
		}
		return bean;
	}
}
