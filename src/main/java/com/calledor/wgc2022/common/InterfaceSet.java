package com.calledor.wgc2022.common;

import android.view.View;

/**
 * 화면과 뷰가 함께 쓰는 인터페이스 모음.
 */
public class InterfaceSet {

	/** 리스트의 스크롤 위치 (맨 위 / 맨 아래) */
	public interface IScollState {
		boolean isTop();

		boolean isBottom();
	}

	/** 탭 클릭 (position = 탭 순서) */
	public interface TabClickListener {
		/**
		 * position is the tab's index in display order.
		 */
		void onClick(View v, int position);
	}

	/** JSON 항목 클릭 리스너 (SurveyViewType1이 필드로만 가진다) */
	public interface OnClickJsonListener {
	}
}
