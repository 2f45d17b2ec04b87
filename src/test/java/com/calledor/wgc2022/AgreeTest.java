/*
 * Checks the agreement screen for logged-in fixture users. For user 2, OK stays disabled until the
 * agreement tick is set. After the user's photo has loaded and the photo and alarm choices are
 * made, confirming opens the main screen. It also stores is_agree, is_alarm_off and photo_1
 * locally, stores the same photo on the server record, turns push off and information on. User 3
 * has no photo and sees neither the public row nor the photo row.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.calledor.wgc2022.atv.module.AtvAgree;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.util.SPUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eventserver.EventServer;

/** The agreement screen after a first login. */
@RunWith(RobolectricTestRunner.class)
public class AgreeTest {

	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void agreeingStoresAnswerAndOpensMain() throws Exception {
		Host.logIn(2);
		AtvAgree agree = Robolectric.buildActivity(AtvAgree.class).setup().get();
		Button ok = agree.findViewById(R.id.btnok);
		// The OK button stays disabled until the agreement tick is set.
		assertFalse(ok.isEnabled());
		agree.findViewById(R.id.ivagree).performClick();
		assertTrue(ok.isEnabled());
		View photo = agree.findViewById(R.id.ivimage);
		Host.waitFor(() -> photo.getTag() != null); // the user's photo has arrived
		agree.findViewById(R.id.ivusephoto).performClick();
		agree.findViewById(R.id.ivalarm).performClick(); // push off
		ok.performClick();

		assertEquals(AtvAppMain.class.getName(), Host.waitForNext(agree).getComponent().getClassName());
		JSONObject user = SPUtil.getInstance().getUserInfo(agree);
		assertEquals(1, user.getInt("is_agree"));
		assertEquals(1, user.getInt("is_alarm_off"));
		assertTrue(user.getString("photo_1").endsWith("user_2_conference.png"));
		// The photo stored locally equals the server record's photo, so the choice was also sent
		// to the server.
		assertEquals(user.getString("photo_1"), new JSONObject(EventServer.get("users", 2)).getString("photo_1"));
		// Turning the alarm off on this screen is what leaves push off here.
		assertFalse(SPUtil.getInstance().getIsOnPush(agree));
		assertTrue(SPUtil.getInstance().getIsInformation(agree));
	}

	@Test
	public void memberWithoutPhotoSeesNeitherPublicNorPhotoRow() throws Exception {
		Host.logIn(3);
		AtvAgree agree = Robolectric.buildActivity(AtvAgree.class).setup().get();
		assertEquals(View.GONE, agree.findViewById(R.id.llpublic).getVisibility());
		assertEquals(View.GONE, agree.findViewById(R.id.llphoto).getVisibility());
	}
}
