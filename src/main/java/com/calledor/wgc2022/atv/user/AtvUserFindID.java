/*
 * Lets a user request their account ID by email, splitting the address into a local part and a
 * domain and posting the joined address to the server's user-ID lookup endpoint. The AtvBase hooks
 * choose the layout, bind the views, disable the OK button and attach the listeners. A shared text
 * watcher enables OK only while both halves hold text. The domain can be typed or picked from a
 * list built from a string-array resource. Tapping OK builds the address and calls
 * callApi_findEmail, whose handlers report the result in toasts.
 */
package com.calledor.wgc2022.atv.user;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.CommonUtil;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;

import org.json.JSONArray;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserFindID extends AtvBase {

	ImageView ivback = null;

	EditText edtemail1 = null;
	EditText edtemail2 = null;
	ImageView ivselect = null;
	TextView tverror = null;

	Button btnok = null;

	private DBHelper mDbHelper = null;

	/**
	 * Builds the DBHelper on the first call and returns that same instance on later calls.
	 */
	private DBHelper getDBHelper() {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_user_find_id);
	}

	@Override
	protected void findView() {
		ivback = (ImageView)findViewById(R.id.ivback);
		edtemail1 = (EditText)findViewById(R.id.edtemail1);
		edtemail2 = (EditText)findViewById(R.id.edtemail2);
		ivselect = (ImageView)findViewById(R.id.ivselect);
		tverror = (TextView)findViewById(R.id.tverror);
		btnok = (Button)findViewById(R.id.btnok);
	}

	@Override
	protected void init() {
		mBaseTopTitle.setVisibility(View.GONE);
		// The button starts disabled; the watcher tw turns it on once both email fields are
		// non-empty.
		btnok.setEnabled(false);
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email1 = edtemail1.getText().toString();
				String email2 = edtemail2.getText().toString();

				if(email1.length() == 0 || email2.length() == 0){
					Toast.makeText(getContext(),"need input email", Toast.LENGTH_SHORT).show();
				}
				String email = email1 + "@" + email2.toLowerCase();
				callApi_findEmail(email);
			}
		});

		// 이메일 리스트를 선택할 수 있게한다.
		ivselect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] items = getResources().getStringArray(R.array.email);

				Alert dlg = new Alert();
				dlg.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dlg, int select) {
						// Only a non-negative selection changes the domain field.
						if (select >= 0) {
							// At index 3 the field is cleared and focused so the user can type a
							// domain; any other index copies that list entry into the field.
							if (select == 3)	{ // 직접입력일 경우
								edtemail2.setText("");
								edtemail2.requestFocus();

								CommonUtil.hideKeyPad(edtemail2, false);
							}else {
								edtemail2.setText(items[select]);
							}
						}
					}
				});
				dlg.showSelet(getContext(), null, -1, items);
			}
		});

		edtemail1.addTextChangedListener(tw);
		edtemail2.addTextChangedListener(tw);
	}

	/**
	 * Both email fields share this watcher, and on each change it rereads both fields rather than
	 * only the changed text s.
	 */
	private TextWatcher tw = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean enable = true;

			String email1 = edtemail1.getText().toString();
			String email2 = edtemail2.getText().toString();

			if (email1.length() > 0 && email2.length() > 0) {
				enable = true;
			} else {
				enable = false;
			}
			btnok.setEnabled(enable);
		}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	private void callApi_findEmail(String email) {
		GPClient client = new GPClient(this);
		client.setUri("https://app-server.example/api/v1/user/get_user_id_email");
		client.addProgress();
		client.addParameter("_method", "POST");
		client.addParameter("user_email", email);
		client.setDecoder(new GJSONDecoder(2));

		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean response) {
				int statusCode = response.getHttpStatus();
				// Every failure status except 411 gets the generic system alert; 411 gets its own
				// not-registered message, and 500 is also logged.
				if (statusCode != 411) Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system), Toast.LENGTH_SHORT).show();
				switch (statusCode) {
					case 411:
						Toast.makeText(getContext(),"Registered email does not exist.", Toast.LENGTH_SHORT).show();
						break;
					case 400:
						break;
					case 500:
						// 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
						LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
						break;
				}
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean response) {
				// A successful response shows the confirmation toast; the entity array is read but
				// nothing further is done with it.
				JSONArray ent = (JSONArray) response.get("entity");
				Toast.makeText(getContext(),"We have forwarded the content to that email.", Toast.LENGTH_SHORT).show();
				return null;
			}
		});

		// Hands the configured client, with its progress indicator, decoder and both handlers, to
		// the shared GExecutor to run.
		GExecutor.getInstance().cancelAndExecute(client);
	}


}
