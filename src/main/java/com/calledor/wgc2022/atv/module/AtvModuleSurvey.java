/*
 * Shows a survey for one module: it fetches the module record, then fetches the same module path
 * again for its poll properties, builds one answer view per question and posts the answers as a
 * poll. Control runs from init to callApi_getModuleInfo, whose success handler calls
 * callApi_getPollInfo, whose success handler calls setData and setNodata; the send button then
 * leads to callApi_insertPoll. setData and callApi_insertPoll share mJsonArrayQuestion and depend
 * on mBaseSurvey holding exactly one child per question, in the array's order. mLayoutParams must
 * be set before setData runs, since every question view is added with it.
 */
package com.calledor.wgc2022.atv.module;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.SurveyViewType1;
import com.calledor.wgc2022.view.SurveyViewType2;
import com.calledor.wgc2022.view.SurveyViewType3;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvModuleSurvey extends AtvBase {

	private View mBaseData = null;
	private View mBaseNodata = null;

	private ScrollView mScroll = null;
	private LinearLayout mBaseSurvey = null;
	private Button mBtnSend = null;
	private TextView tvOverview = null;

	/**
	 * Both IDs come from the intent in getBundle, where an absent extra reads as 0; mModuleID
	 * forms the module URL path and is sent as module_id with the poll.
	 */
	private int mEventID = 0;
	private int mModuleID = 0;
	private JSONObject mJsonEvent = null;
	private JSONObject mJsonModule = null;
	/**
	 * Stays null until callApi_getPollInfo reads it; the index of each question here is also the
	 * index of its view in mBaseSurvey.
	 */
	private JSONArray mJsonArrayQuestion = null;
	private LinearLayout.LayoutParams mLayoutParams = null;

	/**
	 * Empty until poll_overview arrives with the poll info.
	 */
	String strOverview = "";

	@Override
	protected boolean getBundle() {

		// A missing extra gives 0, which fails the check below; for example, module 12 with no
		// event ID makes getBundle return false.
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

		mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());

		return mEventID >= 1 && mModuleID >= 1;
	}


	@Override
	protected void setView() {
		setView(R.layout.atv_module_survey);
	}


	@Override
	protected void findView() {
		mBaseData = findViewById(R.id.baseData);
		mBaseNodata = findViewById(R.id.baseNodata);
		mScroll = (ScrollView) findViewById(R.id.scroll);
		mBaseSurvey = (LinearLayout) findViewById(R.id.baseSurvey);
		mBtnSend = (Button) findViewById(R.id.btnSend);
		tvOverview = (TextView) findViewById(R.id.tvOverview);
		mBtnSend.setText(LangUtil.getStringFromRes(getContext(),R.string.submit));

	}


	@Override
	protected void init() {

		mTxtTopTitle.setVisibility(View.VISIBLE);
		String module_name = JSONUtil.getString(mJsonModule,"name");
		if (mLanguageType == 2) {
			module_name = JSONUtil.getString(mJsonModule, "name_en");
		}
		mTxtTopTitle.setText(module_name);

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopLeftImg.setBackground(null);
		// setData adds every question view with these params, so they must exist before the poll
		// info comes back.
		mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The send button stays hidden until setData finds at least one question.
		mBtnSend.setVisibility(View.GONE);

		// This is the first request; the poll request is chained from its success handler.
		callApi_getModuleInfo();
	}


	private void setData()
	{
		tvOverview.setText(strOverview);

		// The null check is inside the loop condition, so a missing question array adds no views
		// and leaves the send button hidden.
		for (int i = 0; mJsonArrayQuestion != null && i < mJsonArrayQuestion.length(); i++)
		{
			JSONObject jsonQuestion = JSONUtil.getJSONObject(mJsonArrayQuestion, i);
			// Type 0 maps to SurveyViewType3, 1 to SurveyViewType1 (with its "case" choices) and 2
			// to SurveyViewType2. A missing type (-1) or an unknown type adds an empty view, so
			// every later question keeps its view index.
			int q_type = JSONUtil.getInteger(jsonQuestion, "type", -1);
			String q_title = JSONUtil.getString(jsonQuestion, "title", "");
			switch (q_type) {
			case 0:
			{
				SurveyViewType3 viewType3 = new SurveyViewType3(this);
				viewType3.setQuestion(q_title, "");
				mBaseSurvey.addView(viewType3, mLayoutParams);
			}
			break;


			case 1:
			{
				SurveyViewType1 viewType1 = new SurveyViewType1(this);
				viewType1.setQuestion(q_title, JSONUtil.getJSONArray(jsonQuestion, "case"));
				mBaseSurvey.addView(viewType1, mLayoutParams);
			}
			break;


			case 2:
			{
				SurveyViewType2 viewType2 = new SurveyViewType2(this);
				viewType2.setQuestion(q_title);
				mBaseSurvey.addView(viewType2, mLayoutParams);
			}
			break;

			default:
				mBaseSurvey.addView(new View(this), mLayoutParams);
			break;
			}

		}

		if (mJsonArrayQuestion != null && mJsonArrayQuestion.length() > 0)
		{
			mBtnSend.setVisibility(View.VISIBLE);
		}

	}


	@Override
	protected void configureListener() {

		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});


		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Sending is only attempted when questions exist, which also keeps
				// callApi_insertPoll from reading a null array.
				if (mJsonArrayQuestion != null && mJsonArrayQuestion.length() > 0) {

					for (int i = 0; i < mJsonArrayQuestion.length(); i++) {
						JSONObject jsonQuestion = JSONUtil.getJSONObject(mJsonArrayQuestion, i);
						View viewAnswer = mBaseSurvey.getChildAt(i);
					}

					callApi_insertPoll();
				}

			}
		});
	}


	private void callApi_getPollInfo() {

        GPClient ga = new GPClient(this, 200);
        ga.setUri("https://api.example" + String.format("/api/v1/module/%s", mModuleID));
        ga.addParameter("_method", "GET");
        ga.setDecoder(new GJSONDecoder(1));
        ga.addProgress();
        // Status 401 shows the no-data toast, 400 and 500 are only logged, and any other status
        // shows the system error toast.
        ga.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean in) {
                LogUtil.d("failedExecute bean : " + in.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + in.getHttpStatus());

                if (in.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
                } else if (in.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (in.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });

        ga.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean in) {
                JSONObject obj = (JSONObject) in.get("entity");
				// The questions and the overview both live under entity.module.properties, in its
				// question and poll_overview keys.
				JSONObject properites = JSONUtil.getJSONObject(JSONUtil.getJSONObject(obj,"module"),"properties");
				mJsonArrayQuestion = JSONUtil.getJSONArray(properites,"question");
				strOverview = JSONUtil.getString(properites,"poll_overview");

				setData();
				// The no-data screen shows when the array is null or empty; for example, three
				// questions give setNodata(false) and the survey is shown.
				setNodata(!(mJsonArrayQuestion != null && mJsonArrayQuestion.length() > 0));
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(ga);
    }

	private void callApi_insertPoll() {

        GPClient ga = new GPClient(this);
        ga.setUri("https://api.example/api/v1/poll");
        ga.addProgress();
        ga.addParameter("_method", "POST");
        // The server matches the answers below to the module through this ID.
        ga.addParameter("module_id", mModuleID);

		JSONObject jsonQuestion = null;
		View viewAnswer = null;
		// Answers are added as repeated "answers[]" parameters in question order, so the server
		// pairs them by position; a question of no known type gets an empty answer. Each cast
		// assumes the child at index i is the view type built for that question's type.
		for (int i = 0; i < mJsonArrayQuestion.length(); i++) {
			jsonQuestion = JSONUtil.getJSONObject(mJsonArrayQuestion, i);
			viewAnswer = mBaseSurvey.getChildAt(i);

			switch (JSONUtil.getInteger(jsonQuestion, "type", -1)) {
				case 0: {
					// An unanswered question (-1) is sent as 0
					ga.addParameter("answers[]", ((SurveyViewType3) viewAnswer).getAnswer() == -1 ? 0 : ((SurveyViewType3) viewAnswer).getAnswer());
				}
				break;
				case 1: {
					ga.addParameter("answers[]", ((SurveyViewType1) viewAnswer).getAnswer2());
				}
				break;
				case 2: {
					ga.addParameter("answers[]", ((SurveyViewType2) viewAnswer).getAnswer());
				}
				break;
				default:
					ga.addParameter("answers[]", "");
				break;
			}
		}

        ga.setDecoder(new GJSONDecoder(3));
        ga.addProgress();
        ga.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean in) {
                LogUtil.d("failedExecute bean : " + in.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + in.getHttpStatus());

                if (in.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
                } else if (in.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

					Alert alert = new Alert();
					alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.survey_duplication_join));
					alert.setOnCloseListener(new Alert.OnCloseListener() {
						@Override
						public void onClose(DialogInterface dialog, int result) {
							finish();
						}
					});

                } else if (in.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });

        ga.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean in) {
				// On success a confirmation alert is shown, and closing it finishes the screen.
				Alert alert = new Alert();
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.survey_ok));
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int result) {
						finish();
					}
				});

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(ga);

    }


	private void setNodata(boolean show) {

		// When show is true the data area is hidden and the no-survey text is filled in and shown;
		// when false only the data area is visible.
		if (show)
		{
			TextView tv = (TextView) findViewById(R.id.txtNoData);
			tv.setText(LangUtil.getStringFromRes(getContext(),R.string.nodata_survey));
			mBaseData.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);
		}
		else
		{
			mBaseData.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);
		}
	}


	private void callApi_getModuleInfo()
	{
		GPClient ga = new GPClient(this);
		// Same module path as callApi_getPollInfo; this call only takes the module record for the
		// title.
		ga.setUri("https://api.example" + String.format("/api/v1/module/%s", mModuleID));
		ga.addParameter("_method", "GET");
		ga.setDecoder(new GJSONDecoder(1));

		ga.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean in) {
				Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
			}
		});

		ga.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean in) {
				JSONObject jsonEntity = (JSONObject) in.get("entity");

				// An error while reading the entity is only logged, and the handler carries on to
				// set the title and start the poll request.
				try {
					Log.i("설문 모듈 데이터 ", jsonEntity.toString());
					mJsonModule = JSONUtil.getJSONObject(jsonEntity, "module");

				} catch (Exception e) {
					Log.e("설문 모듈 데이터 에러", e.toString());
				}

				// The title comes from the fetched module; mLanguageType 2 selects name_en instead
				// of name.
				String module_name = JSONUtil.getString(mJsonModule,"name");
				if (mLanguageType == 2) {
					module_name = JSONUtil.getString(mJsonModule, "name_en");
				}
				mTxtTopTitle.setText(module_name);

				mBtnTopLeftImg.setVisibility(View.VISIBLE);
				mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
				mBtnTopLeftImg.setBackground(null);
				// Params and the hidden send button are set again before the poll request, so
				// setData starts from the same state it has after init.
				mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mBtnSend.setVisibility(View.GONE);

                // Chained here so the poll request starts only after the module request succeeds.
                callApi_getPollInfo();
				return null;
			}
		});


		GExecutor.getInstance().execute(ga);
	}

}
