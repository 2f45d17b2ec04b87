/*
 * Shows a tapped push message as a popup and, if the user accepts, opens a screen chosen by the
 * push type. onCreate builds image-loader options and then passes the launch intent to
 * onNewIntent, so a first launch and any later intent sent to a running instance take the same
 * path. A user who is not logged in sees nothing, because the activity just finishes. The "alarm"
 * type uses the two-button Alert helper, and every other type inflates a custom layout with an
 * optional image. Both accept paths go through startApp, which picks the target from push_type_id,
 * or opens the intro screen when this activity is the root of its task.
 */
package com.calledor.wgc2022.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvIntro;
import com.calledor.wgc2022.atv.message.AtvMessageTalk;
import com.calledor.wgc2022.atv.module.talk.AtvTalkDetail;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.CommonUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.ResizableImageView;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class AtvC2DM extends Activity {
	
	public static final String ACTION_NOTIFY = "ACTION_NOTIFY";
	private static final String TAG = "GCM";

	/**
	 * Set in startApp. It is true when this activity is the base of its task, so no other app
	 * screen lies beneath it.
	 */
	private boolean isBottom = false;
	private String mMessage = "";
	/**
	 * Image path taken from the photo_1 extra and trimmed. An empty value makes the popup hide its
	 * image view.
	 */
	private String image_url="";
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.e(TAG, "노티파이 액티비티");
		
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Sends the launching intent through the same handling that later intents get, so both
		// cases build the same popup.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		
		// Returning right after finish keeps every route below, including startApp, from running
		// without a session.
		if(!SPUtil.getInstance().getIsLogin(this)) {	//로그인 상태가 아니라면 
			finish();
			return;
		}
		
		LogUtil.intent(TAG, intent);
		
		String type = intent.getStringExtra("type");
		
		// The comparison is null-safe, so a missing type extra falls through to the custom popup
		// branch.
		if(type != null && type.equals("alarm")) {
			
			mMessage = intent.getStringExtra("message");
			Alert alert = new Alert();
			alert.setOnCloseListener(new Alert.OnCloseListener() {
				
				@Override
				public void onClose(DialogInterface dialog, int which) {
					// BUTTON1 is the first label, the confirm entry. Any other button, including
					// the second, only closes the activity.
					if(which == Alert.BUTTON1) {
						startApp(intent);
					} else {
						finish();
					}
				}
			});
			alert.showAlert(this, mMessage, true, new String[] {"확인", "닫기"});
			
		} else {
			
			mMessage = intent.getStringExtra("message");
			
			try {
				image_url = intent.getStringExtra("photo_1");
				// When the extra is missing, trim() throws NullPointerException. The handler below
				// catches it, so image_url becomes empty and the image stays hidden.
				image_url=image_url.trim();
				LogUtil.e("이미지 성공:"+image_url);
			}catch (NullPointerException e){
				image_url="";
				LogUtil.e("이미지 null");
				
			} 
			catch (Exception e) {
				image_url="";
				LogUtil.e("이미지 실패:"+image_url);
			}

			Context context;
			// API 11 and later get the Holo light dialog theme, and older devices get the plain
			// light theme with no title bar.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			}else {
				context = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);	//테마적용..
			
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is inflated with a null parent, so layout parameters apply only once the
			// builder attaches it.
			View v = inflater.inflate(R.layout.push_message_popup, null);
			
			TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			TextView tvMessage = (TextView) v.findViewById(R.id.tvMessage);
			ResizableImageView ivImage = (ResizableImageView) v.findViewById(R.id.ivImage);

			Button btnOk = (Button) v.findViewById(R.id.btnOk);
			Button btnClose = (Button) v.findViewById(R.id.btnClose);

			tvMessage.setText(mMessage);

			if ("".equals(image_url)){
				ivImage.setVisibility(View.GONE);
			}else {
				ivImage.setVisibility(View.VISIBLE);
				// image_url is a path added after the fixed host prefix. For example, "/img/a.jpg"
				// becomes the prefix followed by "/img/a.jpg".
				String url = "https://server.example" + image_url;
				Glide.with(this).load(url).into(ivImage);
			}
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startApp(intent);
				}
			});
			
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AtvC2DM.this.finish();
				}
			});
			
			builder.setView(v);
			// Pressing Back or touching outside cancels the dialog. Finishing here keeps the
			// activity from staying open with no dialog showing.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AtvC2DM.this.finish();
				}
			});
			builder.show();
		}
	}

	/**
	 * When this activity is the task root, the intro screen opens with the push extras. Otherwise
	 * push_type_id 1 or 2 opens talk detail, 3 opens message talk, and 11 or any other value just
	 * finishes. For example, "3" with app screens below this one leads to goMesage.
	 */
	private void startApp(Intent intent) {
		
		String pushTypeId = intent.getStringExtra("push_type_id");
		
		ComponentName component = new ComponentName(this, AtvC2DM.class); 
		// This check runs before the type routing, because a root-of-task launch must go to intro
		// whatever the push type is.
		isBottom = component.equals(CommonUtil.getAtv(TAG, this, component).baseActivity);
		
		if(isBottom) {
			goIntro(intent);
		} else if("1".equals(pushTypeId)) {
			goTalk(intent);
		}else if("2".equals(pushTypeId)){
			goTalk(intent);
		}else if("3".equals(pushTypeId)){ //메시지
			goMesage(intent);
		}else if("11".equals(pushTypeId)) {
			finish();
		} else {	//default
			finish();
		}
	}

	private void goIntro(Intent intent) {
		// Reuses the push intent so its extras reach the intro screen, marked with ACTION_NOTIFY.
		// CLEAR_TOP together with SINGLE_TOP hands the intent to an existing intro instance
		// instead of stacking a new one.
		intent.setAction(ACTION_NOTIFY);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(this, AtvIntro.class);
        startActivity(intent);
	}
	
	private void goTalk(Intent intent) {
		intent.setAction(ACTION_NOTIFY);
		// setFlags replaces any flags the intent already carried, leaving only CLEAR_TOP, which
		// removes screens above an existing talk detail.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(AtvC2DM.this, AtvTalkDetail.class);
		startActivity(intent);
		
		AtvC2DM.this.finish();
	}
	
	private void goMesage(Intent intent) {
		intent.setAction(ACTION_NOTIFY);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(AtvC2DM.this, AtvMessageTalk.class);
		startActivity(intent);
		
		AtvC2DM.this.finish();
	}
}
