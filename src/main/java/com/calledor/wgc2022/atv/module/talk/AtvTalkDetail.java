/*
 * Shows one feed post together with its comments and nested replies, and lets the user add
 * comments or replies, delete their own comments, and edit or delete their own post. The post ID
 * comes from the launching intent, either directly on a notification action or inside a JSON
 * extra, and in the JSON case the header is drawn from that extra at once. callApi_getDocument
 * then fetches the post, redraws the header and flattens the comments into the list, marking each
 * row with base_type 1 or 2. Tapping a top-level comment stores its ID in mReplayId, which decides
 * whether the next send targets the post or that comment. Every successful change refetches the
 * post and sets RESULT_OK so the caller can tell something may have changed.
 */
package com.calledor.wgc2022.atv.module.talk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.CommonUtil;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Acts as its own row factory: GListView calls makeView for each flattened comment row, while the
 * post itself lives in a separate header view above the rows.
 */
public class AtvTalkDetail extends AtvBase implements GListView.IMakeView{
	// Widget
	private GListView 		mList					= null;
	/**
	 * Empty wrapper that is added as the list header; the inflated post layout sits inside it.
	 */
	private LinearLayout	mHeader					= null;
	/**
	 * Inflated header_talk layout; setDataHeader and setNodata look up every header widget through
	 * this view.
	 */
	private LinearLayout	mHeaderBase				= null;
	private View			mBaseHeaderContent		= null;
	
	// View
	private TextView		tvreply					= null;
	/**
	 * Label showing the current reply target, taken from the activity layout rather than the
	 * header; hidden when the next comment goes to the post.
	 */
	private TextView		mTxtReplyNickName		= null;
	private EditText		mEdtInput				= null;
	private Button			mBtnSend				= null;
	
	
	// Values
	private int				mModuleID				= 0;
	/**
	 * ID used to build the fetch URL; getBundle refuses to start when it is empty.
	 */
	private String			mDocumentID				= "";
	/**
	 * Compared with author IDs to show edit and delete buttons; the -100 fallback differs from the
	 * -1 author fallback, so a missing ID on both sides never counts as a match.
	 */
	private int 			mMyUserId				= -1;
	/**
	 * Replaced by each successful fetch; edit and comment insertion read the post ID and JSON from
	 * here.
	 */
	private JSONObject 		mTalkInfo				= null;
	private int				mType					= 0;
	/**
	 * Empty means the next comment is posted on the document; otherwise it holds the target
	 * comment's ID as a string.
	 */
	private String			mReplayId				= "";
	/**
	 * Kept in a field so the OK listener built in setAlert can dismiss the dialog it belongs to.
	 */
	private Dialog 			dialog 					= null;


	@Override protected boolean getBundle() {
		LogUtil.intent(getIntent());
		
		// Reads the logged-in user's ID from stored user info, falling back to -100 when none is
		// found.
		mMyUserId = JSONUtil.getInteger(SPUtil.getInstance().getUserInfo(AtvTalkDetail.this), "id", -100);
		// A notification launch carries only the document ID, so nothing is drawn until the fetch
		// returns.
		if ( "ACTION_NOTIFY".equals(getIntent().getAction()) ) {
			mDocumentID = getIntent().getStringExtra("document_id");
		} else { 
			mType  = getIntent().getIntExtra("EXTRAS_TYPE", 0);
			// Other launches pass the whole post as a JSON string, and its "id" becomes the
			// document ID.
			mTalkInfo = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
			mDocumentID = JSONUtil.getString(mTalkInfo, "id", "");
		}

		LogUtil.d("mModuleID : "+mModuleID);
		LogUtil.d("mDocumentID : "+mDocumentID);
		// Returns false when no ID was found by either path.
		return !FormatUtil.isNullorEmpty(mDocumentID);
	}

	@Override protected void setView() {
		setView(R.layout.atv_talk_detail);
	}

	@Override protected void findView() {
		mList = findViewById(R.id.list);

		mHeader = new LinearLayout(this);
		mList.addHeaderView(mHeader);
		
		mHeaderBase = (LinearLayout) InflateUtil.inflate(this, R.layout.header_talk, null);
		mHeader.addView(mHeaderBase, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mBaseHeaderContent = (LinearLayout)mHeaderBase.findViewById(R.id.baseContent);
		// Found on the activity, not on mHeaderBase, unlike the other reply-related widgets.
		mTxtReplyNickName = findViewById(R.id.txtReplyNickName);
		
		mEdtInput = findViewById(R.id.edtInput);
		mBtnSend = findViewById(R.id.btnSend);
		
		
	}

	@Override protected void init() {
		// top menu
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
		mBtnTopLeftImg.setBackground(null);
		mTxtTopTitle.setText("Live Feed");

		// list
		mList.setViewMaker(R.layout.row_talk_reply, this);
		if ( mType == 1 ) {
			mBaseHeaderContent.setVisibility(View.VISIBLE);
		} else {
			mBaseHeaderContent.setVisibility(View.VISIBLE);
		}
		
		// data
		if ( "ACTION_NOTIFY".equals(getIntent().getAction()) ) {
			mList.setVisibility(View.GONE);
		} else {
			setDataHeader(mTalkInfo);
		}
		
		// Always fetches fresh data with the list cleared first and no scroll to the last row,
		// even when the header was just drawn from the extra.
		callApi_getDocument(true, false);
	}

	@Override
	protected void configureListener() {
		// Top : Back
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				finish();
			}
		});

		//댓글 입력 리스너
		mBtnSend.setOnClickListener(v -> {
			//댓글이 비었으면 알림 표시후 return
			if(FormatUtil.isNullorEmpty(mEdtInput.getText().toString())){
				new Alert().showAlert(v.getContext(), getString(R.string.alert_reply_empty_en));
				return;
			}
			// An empty mReplayId sends a document-level comment; otherwise the text goes out as a
			// reply to that comment.
			callApi_insertReply(mReplayId,mEdtInput.getText().toString());
		});

		//답글 대상 제거 리스너
		mTxtReplyNickName.setOnClickListener(v -> {
			// Tapping the label cancels the reply target but leaves the typed text in place.
			mTxtReplyNickName.setText("");
			mReplayId = "";
			mTxtReplyNickName.setVisibility(View.GONE);
		});
		
	}
	
	/**
	 * Fills the header widgets from a post object; it runs once from the intent extra and again
	 * after every fetch, and each run sets RESULT_OK.
	 */
	private void setDataHeader (final JSONObject data) {
		setResult(RESULT_OK);

		final JSONObject userInfo = JSONUtil.getJSONObject(data, "user");
		final JSONArray commentsArray = JSONUtil.getJSONArray(data, "comments");
		GImageView imgProfile = (GImageView) mHeaderBase.findViewById(R.id.imgProfile);
		TextView txtName = (TextView) mHeaderBase.findViewById(R.id.txtName);
		ImageButton btnEdit = (ImageButton) mHeaderBase.findViewById(R.id.btnEdit);
		ImageButton btnDelete = (ImageButton) mHeaderBase.findViewById(R.id.btnDelete);
		TextView txtContent = (TextView) mHeaderBase.findViewById(R.id.txtContent);
		TextView txtContent2 = (TextView) mHeaderBase.findViewById(R.id.txtContent2);
		View baseImgContent = mHeaderBase.findViewById(R.id.baseImgContent);
		final GImageView imgContent = mHeaderBase.findViewById(R.id.imgContent);
		TextView txtImgCount = (TextView) mHeaderBase.findViewById(R.id.txtImgCount);
		TextView txtReplyCount = (TextView) mHeaderBase.findViewById(R.id.txtReplyCount);
		TextView txtViewCount = (TextView) mHeaderBase.findViewById(R.id.txtViewCount);
		TextView txtDate = (TextView)mHeaderBase.findViewById(R.id.txtDate);

		ImageButton btnDelete2 = mHeaderBase.findViewById(R.id.btnDelete2);

		ViewGroup.LayoutParams imgLp = imgContent.getLayoutParams();
		// Image height scales the first display size by 318 / (640 + 40dp in pixels); for example
		// 1080 with dipToPixel giving 120 yields 1080 × 318 / 760 = 451.9, cast to 451.
		imgLp.height = (int)(ImageUtil.getDisplaySize(this)[0] * (318.0 / (640.0 + ImageUtil.dipToPixel(getContext(), 40))));
		
		final int userId = JSONUtil.getInteger(userInfo, "id", -1);
		String html = "";
		
		html = JSONUtil.getString(data, "contents", "").replaceAll("album","");

		if (mType == 1) {
			txtContent2.setVisibility(View.GONE);
		} else {
			txtContent2.setVisibility(View.GONE);
		}
		
		// Edit and delete appear only on the user's own post, and which delete button shows
		// depends on whether the header content is visible.
		if ( mMyUserId == userId ) {	// own post
			if ( mBaseHeaderContent.getVisibility() == View.VISIBLE ) {
				btnEdit.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
				btnDelete2.setVisibility(View.GONE);
			} else {
				btnEdit.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnDelete2.setVisibility(View.VISIBLE);
			}
			
			btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), AtvTalkWrite.class);
					intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
					// Sends the most recently fetched post to the editor; onActivityResult reloads
					// this screen when the editor returns RESULT_OK.
					intent.putExtra("EXTRAS_JSON_STRING", mTalkInfo.toString());
					startActivityForResult(intent, 1004);
				}
			});
			
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					Alert alert = new Alert();
					alert.setOnCloseListener(new Alert.OnCloseListener() {
						public void onClose(DialogInterface dialog, int which) {
							if (Alert.BUTTON1 == which) {
								// The ID comes from the post object captured at render time, not
								// from mTalkInfo.
								String documentId = JSONUtil.getString(data, "id", "", false);
								callApi_deleteDocumentList(documentId);
							}
						}
					});
					// BUTTON1 is the first label, "delete", so only that choice triggers the
					// request.
					alert.showAlert(v.getContext(), getString(R.string.write_delete_en), true, new String[]{getString(R.string.delete_en), getString(R.string.cancel_en)});
				}
			});

			btnDelete2.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					Alert alert = new Alert();
					alert.setOnCloseListener(new Alert.OnCloseListener() {
						public void onClose(DialogInterface dialog, int which) {
							if (Alert.BUTTON1 == which) {
								String documentId = JSONUtil.getString(data, "id", "", false);
								callApi_deleteDocumentList(documentId);
							}
						}
					});
					alert.showAlert(v.getContext(), getString(R.string.write_delete_en), true, new String[]{getString(R.string.delete_en), getString(R.string.cancel_en)});
				}
			});
		}
		else {
			btnEdit.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			btnDelete2.setVisibility(View.GONE);
			
		}
		
		txtName.setText(JSONUtil.getString(userInfo, "f_name", "") + " " + JSONUtil.getString(userInfo, "l_name", ""));


		txtContent.setText(JSONUtil.getString(data, "contents", ""));
		txtContent2.setText(JSONUtil.getString(data, "contents", ""));
		// Counts only top-level comments; nested replies inside each comment do not add to this
		// number.
		txtReplyCount.setText(String.format(getString(R.string.reply_count_en), FormatUtil.toPriceFormat(commentsArray.length())));
		txtViewCount.setText(String
				.format(getString(R.string.view_count_en), FormatUtil.toPriceFormat(JSONUtil.getInteger(data, "view", 0))));

		txtDate.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(data, "created_at", "", false)));


		String imgUrl = JSONUtil.getString(userInfo, "photo_1", "", false);
		// Profiles without a photo show the app logo, and the loader callback is cleared so a late
		// download cannot overwrite it.
		if (!FormatUtil.isNullorEmpty(imgUrl)) {
			setImageView(imgProfile, imgUrl);
		} else {
			imgProfile.setCallback(null);
			imgProfile.setImageResource(R.drawable.ic_logo);
		}
		
		String postPicturePath = JSONUtil.getString(data, "photo_1", "", false);
		LogUtil.d("id : " + userId);
		imgProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
			}
		});
		
		// The image block appears only when photo_1 is set, since the count below assumes that
		// first photo exists.
		if (!FormatUtil.isNullorEmpty(postPicturePath)) {
			baseImgContent.setVisibility(View.VISIBLE);
			setImageView(imgContent, postPicturePath);
			
			// number of additional photos beyond the first
			int iCount = -1;
			// Only slots photo_1 to photo_5 are checked, so any further keys are ignored.
			for ( int i=1; i<=5; i++) {
				String imgPath = JSONUtil.getString(data, "photo_"+i, "", false);
				if ( !FormatUtil.isNullorEmpty(imgPath) ) {
					iCount++;
				}
			}
			if ( iCount > 0 ) {
				txtImgCount.setVisibility(View.VISIBLE);
				txtImgCount.setText("+"+iCount);
			} else {
				txtImgCount.setVisibility(View.GONE);
			}
		} else {
			imgContent.setCallback(null);
			imgContent.setTag(null);
			baseImgContent.setVisibility(View.GONE);
		}
		
		imgContent.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Collects non-empty photo paths in slot order, and opens the viewer only if at
				// least one exists.
				ArrayList<String> datas = new ArrayList<>();
				for ( int i=1; i<=5; i++) {
					
					String imgPath = JSONUtil.getString(data, "photo_"+i, "");
					if ( FormatUtil.isNullorEmpty(imgPath) ) {
						imgPath = JSONUtil.getString(data, "photo_"+i, "");
					}
					
					if ( !FormatUtil.isNullorEmpty(imgPath) ) {
						datas.add(imgPath);
					}
				}

				if ( datas.size() > 0 ) {
					Intent newIntent = new Intent(v.getContext(), AtvShowPhoto.class);
					newIntent.putExtra("EXTRAS_DATA", datas);
					startActivity(newIntent);
				}
			}
		});
		
		// reply
		boolean hasData = mList.getCountAll() > 0;
		setNodata(hasData);
	}
	
	/**
	 * Loads a remote image unless the view's tag already holds the same file name, so a recycled
	 * view showing the same picture is not reloaded.
	 */
	private void setImageView (final GImageView imageView, String imgUrl) {
		imageView.setCallback(null);
		final String tag = FileUtil.getFileName(imgUrl);
		// Callers already skip empty URLs, so this branch covers direct calls with an empty path.
		if ( FormatUtil.isNullorEmpty(imgUrl) ) {
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.ic_launcher);
		} else {
			if ( !tag.equals((String)imageView.getTag()) ) {
				imageView.setTag(null);
				imageView.setImageResource(R.drawable.ic_launcher);
				
				imageView.setCallback(new GImageView.Callback() {
					public void callback (int status, Object object, Bitmap bitmap) {
						// The callback removes itself first so a repeated delivery does nothing.
						imageView.setCallback(null); // 중복 호출 Block
						if ( bitmap != null ) {
							imageView.setImageBitmap(bitmap);
							// The tag is set only after a successful decode, so a failed load
							// leaves the tag null and the next bind retries.
							imageView.setTag((String)object);
						}
					}
				});
				
				// The stored path is relative and is appended to the API host before loading.
				String url = "https://api.example" + imgUrl;
				imageView.setImageURLCache(url, tag); // object ==> tag
			}
		}
	}
	
	/**
	 * With rows present the reply box uses the centre background and shows the bottom shadow; with
	 * none it uses the footer background and hides the shadow.
	 */
	private void setNodata (final boolean _isData) {
		View baseReply = mHeaderBase.findViewById(R.id.baseReply);
		View shadowReBot = mHeaderBase.findViewById(R.id.shadowReBot);

		if ( _isData ) {
			shadowReBot.setVisibility(View.VISIBLE);
			baseReply.setBackgroundResource(R.drawable.bg_re_center_gray);
		} else {
			shadowReBot.setVisibility(View.GONE);
			baseReply.setBackgroundResource(R.drawable.bg_re_foot_gray);
		}
		
	}

	/**
	 * Binds one flattened row: base_type 1 is a top-level comment with a profile picture, and 2 is
	 * a nested reply with a reply icon. Listeners are reattached on each bind because rows are
	 * recycled.
	 */
	public View makeView (GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
		final JSONObject data = adapter.getItem(position);
		final JSONObject userInfo = JSONUtil.getJSONObject(data, "user");
		LinearLayout baseRow = convertView.findViewById(R.id.baseRow);
		GImageView imgProfile = convertView.findViewById(R.id.imgProfile);
		View imgReply = convertView.findViewById(R.id.imgReply);
		TextView txtName = convertView.findViewById(R.id.txtName);
		ImageButton btnDelete = convertView.findViewById(R.id.btnDelete);
		TextView txtContent = convertView.findViewById(R.id.txtContent);
		TextView txtDate = convertView.findViewById(R.id.txtDate);
		Button btnReply = convertView.findViewById(R.id.btnReply);
		View emptyBot = convertView.findViewById(R.id.emptyBot);
		View line = convertView.findViewById(R.id.line);
		int id = JSONUtil.getInteger(userInfo, "id");
		
		txtName.setText(JSONUtil.getString(userInfo, "f_name", "") + " " + JSONUtil.getString(userInfo, "l_name", ""));
		txtContent.setText(JSONUtil.getString(data, "contents", ""));
		txtDate.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(data, "created_at", "")));
		
		String imgUrl = JSONUtil.getString(userInfo, "photo_1", "", false);
		if (!FormatUtil.isNullorEmpty(imgUrl)) {
			setImageView(imgProfile, imgUrl);
		} else {
			imgProfile.setCallback(null);
			imgProfile.setImageResource(R.drawable.ic_logo);
		}
		
		// Rows missing base_type are treated as top-level comments.
		int baseType = JSONUtil.getInteger(data, "base_type", 1);
		if ( baseType == 1 ) {
			imgProfile.setVisibility(View.VISIBLE);
			imgReply.setVisibility(View.GONE);
		} else {
			imgProfile.setVisibility(View.GONE);
			imgReply.setVisibility(View.VISIBLE);
		}
		
		// Delete is offered only on comments whose author ID matches the logged-in user.
		if ( mMyUserId == JSONUtil.getInteger(userInfo, "id", -1) ) {
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}
		
		imgProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		
		// Only top-level comments can become reply targets. Tapping the current target again (for
		// example with mReplayId "42" on comment 42) clears it and the input, while tapping
		// another replaces it.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int baseType = JSONUtil.getInteger(data, "base_type", 1);
				if ( baseType == 1 ) {
					int iCommentID = JSONUtil.getInteger(data, "id", -1);
					if(mReplayId.length() > 0 && mReplayId.equals(""+iCommentID)){
						mEdtInput.setText("");
						mReplayId = "";
						mTxtReplyNickName.setText("");
						mTxtReplyNickName.setVisibility(View.GONE);

					}else{
						// A missing comment ID reads as -1 and is ignored, so no target is set.
						if(iCommentID > 0){
							mReplayId = String.valueOf(iCommentID);
							// Shows the target as "@position first last", taken from the comment's
							// user object.
							mTxtReplyNickName.setText("@" + JSONUtil.getString(JSONUtil.getJSONObject(data,"user"), "position", "") + " " + JSONUtil.getString(JSONUtil.getJSONObject(data,"user"), "f_name", "") + " " +JSONUtil.getString(JSONUtil.getJSONObject(data,"user"),"l_name",""));
							mTxtReplyNickName.setVisibility(View.VISIBLE);
							CommonUtil.hideKeyPad(mEdtInput, false);
						}
					}
				}
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					public void onClose(DialogInterface dialog, int which) {
						if (Alert.BUTTON1 == which) {
							// Works for both top-level comments and nested replies, since each row
							// carries its own comment ID.
							String id = JSONUtil.getString(data, "id", "", false);
							callApi_deleteReply(id);
						}
					}
				});
				alert.showAlert(v.getContext(), getString(R.string.alert_reply_delete_en), true, new String[]{getString(R.string.delete_en), getString(R.string.cancel_en)});
			}
		});

		return convertView;
	}
	
	
	
	/**
	 * Fetches the post and rebuilds the header and rows. isClear empties the list first, and
	 * isLastSelection scrolls to the final row. Every failure closes the screen: 401 shows a
	 * toast, 400 and 500 are only logged, and other codes show the system alert.
	 */
	private void callApi_getDocument (final boolean isClear, final boolean isLastSelection) {
		GPClient client = new GPClient(this, 200);
		client.setUri("https://api.example/api/v1/document/" +mDocumentID);
		client.addParameter("_method", "GET");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		
		client.addHandler(new GFailedHandler() {
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if ( bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if ( bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if ( bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500"); 
				} else {
					Alert.toastLong(getContext(), getString(R.string.alert_system_en));
					
				}
				finish();
			}
		});
		
		client.addHandler(new IHttpHandler() {
			public GBean handle(GBean bean) {
				if ( isClear ) {
					mList.removeAll();
				}
				
				mTalkInfo = (JSONObject) bean.get("entity");
				// The module ID is known only after a fetch and stays 0 before one; edit and
				// comment insertion send it.
				mModuleID = JSONUtil.getInteger(mTalkInfo, "module_id", 0);
				mList.setVisibility(View.VISIBLE);
				setDataHeader(mTalkInfo);
					
				JSONArray commentsArray = JSONUtil.getJSONArray(mTalkInfo, "comments");	
				// Each top-level comment is followed by its own nested replies, so rows for [A
				// with replies a1 and a2, B] appear as A, a1, a2, B.
				for ( int i=0, n=commentsArray.length(); i<n; i++ ) {
					JSONObject comment = JSONUtil.getJSONObject(commentsArray, i);
					// The base_type marker is written into the JSON objects themselves, and
					// makeView reads it later.
					JSONUtil.put(comment, "base_type", 1);
					mList.addItem(comment);

					JSONArray comments = JSONUtil.getJSONArray(comment, "comments");
					for ( int j=0, n2=comments.length(); j<n2; j++ ) {
						JSONObject objectJ = JSONUtil.getJSONObject(comments, j);
						JSONUtil.put(objectJ, "base_type", 2);
						mList.addItem(objectJ);
					}
				}
				
				boolean hasData = mList.getCountAll() > 0;
				setNodata(hasData);
				
				// The scroll runs from a message delayed by 400 ms, after this handler has
				// returned and the rows have been added.
				new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if ( isLastSelection ) {
							if (mList.getCountAll() > 0) {
								mList.setSelection(mList.getCountAll()-1);
							}
						}
					}
				}.sendEmptyMessageDelayed(0, 400);
				
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
		
	/**
	 * Posts a comment on the document when id is empty, or on the given comment otherwise. A
	 * failed send keeps the input and target, while a successful one goes through
	 * resetCommentInputAndRefresh.
	 */
	private void callApi_insertReply(String id, final String reply) {
		final boolean isDocument = FormatUtil.isNullorEmpty(id);
		GPClient client = new GPClient(this);
		client.setUri("https://api.example/api/v1/comment");
		client.addParameter("_method", "POST");
		client.addParameter("module_id", mModuleID);
		client.addParameter("contents", reply);
		if ( FormatUtil.isNullorEmpty(id) ) {
			client.addParameter("component_type", "document");
			// Falls back to 0 if the post object has no ID.
			client.addParameter("component_id", JSONUtil.getInteger(mTalkInfo, "id", 0));
		}
		else {
			client.addParameter("component_type", "comment");
			client.addParameter("component_id", id);
		}
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if (bean.getHttpStatus() == 401) {
					
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}

				// A failed send keeps the typed text and the reply target, and tells the user it
				// was not posted.
				Alert.toastLong(getContext(), getString(R.string.alert_system_en));
			}
		});
		
		client.addHandler(new IHttpHandler() {
			public GBean handle(GBean bean) {
				resetCommentInputAndRefresh(isDocument);
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Clears the input and reply target before refetching. The list jumps to the last row only
	 * after a document-level comment, then the success popup is shown.
	 */
	private void resetCommentInputAndRefresh(boolean isDocument) {
		mEdtInput.setText("");
		mReplayId = "";
		mTxtReplyNickName.setText("");
		mTxtReplyNickName.setVisibility(View.GONE);

		callApi_getDocument(true, isDocument);

		setAlert(getString(R.string.alert_reply_ok_en));
	}


	/**
	 * Shows a one-button popup with the message as its title; the dialog is a few dp narrower than
	 * the display, and the cancel button is hidden.
	 */
	private void setAlert(String message)
	{
			dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

			View rv = getLayoutInflater().inflate(R.layout.dialog_popup, null);

			// Runs before mDeviceSize is read for the popup width.
			getDisplaySize();
			rv.setLayoutParams(new LinearLayout.LayoutParams((int)(mDeviceSize[0] - ImageUtil.dipToPixel(getContext(), 10)), LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView title =  rv.findViewById(R.id.title);
			TextView content =  rv.findViewById(R.id.content);
			TextView cancel =  rv.findViewById(R.id.tvcancel);
			TextView ok =  rv.findViewById(R.id.tvok);

			title.setText(message);

			cancel.setVisibility(View.GONE);

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});


			dialog.setContentView(rv);
			// Uses a transparent window background so only the inflated popup layout is visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


			dialog.show();

	}


	
	/**
	 * Deletes one comment or reply. Both the failure handler and the success handler set RESULT_OK
	 * and reload the list, but only success shows the confirmation alert.
	 */
	private void callApi_deleteReply(String id) {
		GPClient client = new GPClient(this, 200);
		String url = "https://api.example/api/v1/comment/" + id;
		client.setUri(url);
		client.addParameter("_method", "DELETE");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		
		client.addHandler(new GFailedHandler() {
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : " + bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
				if ( bean.getHttpStatus() == 401) {
					
				} else if ( bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if ( bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500"); 
				}

				setResult(RESULT_OK);
				callApi_getDocument(true, false);
			}
		});
		
		client.addHandler(new IHttpHandler() {
			public GBean handle(GBean bean) {
				setResult(RESULT_OK);
				callApi_getDocument(true, false);

                new Alert().showAlert(getContext(), getString(R.string.alert_reply_delete_ok_en));
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
	

	/**
	 * Deletes the whole post; on success the screen closes with RESULT_OK. On failure it stays
	 * open: 401 reloads the post, 400 and 500 are logged, and other codes show a toast.
	 */
	private void callApi_deleteDocumentList (String documentId) {
		GPClient client = new GPClient(this, 200);
		String url = "https://api.example/api/v1/document/" + documentId;
		client.setUri(url);
		client.addParameter("_method", "DELETE");
		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		
		client.addHandler(new GFailedHandler() {
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

				if ( bean.getHttpStatus() == 401 ) {
					callApi_getDocument(true, false);
				}else if ( bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if ( bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500"); 
				} else {
					Alert.toastLong(getContext(), getString(R.string.alert_system_en));
				}
			}
		});
		
		client.addHandler(new IHttpHandler() {
			public GBean handle(GBean bean) {
				setResult(RESULT_OK);
				finish();
				return null;
			}
		});
		
		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	
	/**
	 * Any child returning RESULT_OK triggers a reload, whatever the request code. The result is
	 * passed on to this screen's caller, and the list scrolls to its last row.
	 */
	@Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if ( RESULT_OK == resultCode ) {
			setResult(RESULT_OK);
			callApi_getDocument(true, true);
		}
	}
	
}
