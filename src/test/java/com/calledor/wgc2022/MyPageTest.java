/*
 * Drives the my-page, profile and settings screens under Robolectric, checking what they show and
 * what ends up in EventServer's users and in SPUtil's stored flags. Each test calls Host.start(),
 * logs in a fixed user id, and then opens screens through Host.open. It performs clicks itself,
 * captures the intents the screens start and hands results back itself. Because results are fed
 * back with receiveResult, each test decides when a child screen's outcome reaches its parent. The
 * logout test uses this to pass result code 99990 from settings to my page and then to the main
 * screen.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calledor.wgc2022.atv.AtvWebView;
import com.calledor.wgc2022.atv.InternalStorageContentProvider;
import com.calledor.wgc2022.atv.event.AtvEventSettingMain;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.atv.module.AtvMyPage;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.atv.user.AtvUserProfile;
import com.calledor.wgc2022.util.SPUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import eventserver.EventServer;

/** My page, profile, settings and logout. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

	@Before
	public void setUp() {
		Host.start();
	}

	/**
	 * Fetches the server's current record for a user as a JSON string. Tests parse it again after
	 * each action so they see what the app actually saved, not SPUtil's local copy.
	 */
	private static String user(int id) throws Exception {
		return EventServer.get("users", id);
	}

	@Test
	public void myPageShowsUserAndLogoutReachesLoginGate() throws Exception {
		// Logs in as user 1 before the main screen opens. The tab click only produces a started
		// intent, which Host.waitForNext captures and the test then opens itself.
		Host.logIn(1);
		AtvAppMain main = Host.open(new Intent(RuntimeEnvironment.getApplication(), AtvAppMain.class));
		main.findViewById(R.id.tabpage).performClick();
		Intent toMyPage = Host.waitForNext(main);
		// The toMyPage intent is kept so that results can later be routed back from my page to
		// main with it.
		AtvMyPage myPage = Host.open(toMyPage);
		String texts = Host.texts(myPage.getWindow().getDecorView());
		// Host.texts puts each visible text on its own line, so name, title and organisation must
		// be consecutive lines in this order.
		assertTrue(texts, texts.contains("Dr. Minjun Kim\nManager\nWGC Secretariat"));
		ImageView myPhoto = (ImageView) myPage.findViewById(R.id.ivphoto);
		// The photo loads asynchronously, so the test waits for a drawable before clicking it.
		Host.waitFor(() -> myPhoto.getDrawable() != null); // the server's photo

		// photo -> profile; its OK re-reads the stored user
		myPhoto.performClick();
		Intent toProfile = shadowOf(myPage).getNextStartedActivity();
		assertEquals(AtvUserProfile.class.getName(), toProfile.getComponent().getClassName());
		// Only SPUtil's stored user is changed here, not the server. Seeing the new job title
		// after RESULT_OK therefore shows that my page re-reads the stored user on that result.
		SPUtil.getInstance().setUserInfo(myPage, new JSONObject(user(1)).put("job_title", "Director"));
		shadowOf(myPage).receiveResult(toProfile, Activity.RESULT_OK, null);
		assertTrue(Host.texts(myPage.getWindow().getDecorView()).contains("Director"));

		// settings icon -> settings: version from the server, logout asks and logs out
		EventServer.set("app", 1, "version_android", "1.0.7");
		myPage.findViewById(R.id.btnTopRightImg2).performClick();
		Intent toSettings = shadowOf(myPage).getNextStartedActivity();
		// The version was put on the server before settings opened, so the text checked next can
		// only come from a fetch made by settings.
		AtvEventSettingMain settings = Host.open(toSettings);
		// trim() allows for the trailing newline that Host.texts adds after each text.
		Host.waitFor(() -> "1.0.7".equals(Host.texts(settings.findViewById(R.id.tvversion)).trim()));
		settings.findViewById(R.id.lllogout).performClick();
		// The logout click opens a confirmation dialog, and its tvok button performs the logout.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvok).performClick();
		Host.waitFor(settings::isFinishing);
		// On logout, settings finishes with result code 99990, clears the login flag and resets
		// the stored user number to -1.
		assertEquals(99990, shadowOf(settings).getResultCode());
		assertFalse(SPUtil.getInstance().getIsLogin(settings));
		assertEquals(-1, SPUtil.getInstance().getUserNumber(settings));

		// 99990 passes up through my page to the main screen, which opens the login gate
		shadowOf(myPage).receiveResult(toSettings, 99990, null);
		// Receiving 99990 from settings makes my page finish with the same code, which relays it
		// one level up.
		assertTrue(myPage.isFinishing());
		assertEquals(99990, shadowOf(myPage).getResultCode());
		shadowOf(main).receiveResult(toMyPage, 99990, null);
		// Given 99990 from my page, main starts the login gate and finishes itself.
		assertEquals(AtvUserLoginGate.class.getName(), Host.waitForNext(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsTogglesSaveAndStoreFlags() throws Exception {
		Host.logIn(1);
		Context c = RuntimeEnvironment.getApplication();
		// Push starts on and the information flag starts off, so one click on each icon flips it.
		SPUtil.getInstance().setIsOnPush(c, true);
		SPUtil.getInstance().setIsInformation(c, false);
		AtvEventSettingMain settings = Host.open(new Intent(c, AtvEventSettingMain.class));
		ImageView alarm = (ImageView) settings.findViewById(R.id.ivalarm), info = (ImageView) settings.findViewById(R.id.ivinformation);
		// Host.settle wraps the click so that the server update it causes is done before the user
		// is read back. With push turned off, the server field is_alarm_off becomes 1.
		Host.settle(alarm::performClick);
		assertEquals(1, new JSONObject(user(1)).getInt("is_alarm_off"));
		assertFalse(SPUtil.getInstance().getIsOnPush(c));
		// Settings reports RESULT_OK once a toggle has changed something.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		Host.settle(info::performClick);
		// Turning information on shows a dialog whose text contains the quoted phrase; the test
		// looks through every shown dialog for it.
		assertTrue(ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> Host.texts(d.getWindow().getDecorView()).contains("will be shown to others")));
		// After this click the server's is_public reads 0 while the local information flag reads
		// true. The test pins that pairing as the app produces it.
		assertEquals(0, new JSONObject(user(1)).getInt("is_public"));
		assertTrue(SPUtil.getInstance().getIsInformation(c));
	}

	@Test
	public void profileEditsAndNewPhotoReachServerAndComeBack() throws Exception {
		// User 4 has a level of 50 or less, so the name area starts the web account editor. The
		// test checks only the started intent and does not open that editor.
		Host.logIn(4);
		Context c = RuntimeEnvironment.getApplication();
		AtvUserProfile profile = Host.open(new Intent(c, AtvUserProfile.class));
		assertTrue(Host.texts(profile.getWindow().getDecorView()).contains("John Smith\nSales\nDrill Corp\nUSA"));

		// level <= 50: the name area opens the web account editor
		profile.findViewById(R.id.llprofile).performClick();
		assertEquals(AtvWebView.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// photo -> "Album" -> the gallery's pick comes back as a file
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ImageView photo = (ImageView) profile.findViewById(R.id.ivphoto);
		photo.performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// With no photo loaded the dialog lists two items: 0 is the camera (see the camera test)
		// and 1 is the album. The delete test clicks a third item, and only after a photo has
		// loaded.
		assertEquals(2, pick.getListView().getAdapter().getCount());
		shadowOf(pick).clickOnItem(1);
		Intent gallery = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picked = new File(c.getCacheDir(), "picked.png");
		// The picked file is filled with a real image downloaded from the server. This lets the
		// last assertion compare byte sizes after the round trip.
		try (InputStream in = new URL("https://files.example/uploads/user_3.png").openStream()) {
			Files.copy(in, picked.toPath());
		}
		// The gallery answers with a file URI as the result's data, which is how the profile
		// receives the chosen image.
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		((EditText) profile.findViewById(R.id.edtfacebook)).setText("fb.example/john");
		// Saving uploads the edited fields and the new photo, then finishes with RESULT_OK.
		profile.findViewById(R.id.btnsave).performClick();
		Host.waitFor(profile::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		JSONObject saved = new JSONObject(user(4));
		assertEquals("fb.example/john", saved.getString("facebook"));
		String path = saved.getString("photo_1");
		// The server stores the upload under /uploads/ with a name ending in photo.jpg, even
		// though a PNG was picked.
		assertTrue(path, path.startsWith("/uploads/") && path.endsWith("photo.jpg"));
		// The saved photo path is also written to SPUtil's user, so the local copy matches the
		// server.
		assertEquals(path, SPUtil.getInstance().getUserInfo(c).getString("photo_1"));

		// opened again, the photo comes back from the server into the cache
		AtvUserProfile again = Host.open(new Intent(c, AtvUserProfile.class));
		ImageView photo2 = (ImageView) again.findViewById(R.id.ivphoto);
		// The tag is set to the local cache path once the photo has been downloaded. The size
		// check then confirms it is the same image that was uploaded.
		Host.waitFor(() -> photo2.getTag() != null);
		assertEquals(Files.size(picked.toPath()), new File((String) photo2.getTag()).length());
	}

	@Test
	public void profileSaveWithoutPhotoDeletesIt() throws Exception {
		Host.logIn(1);
		AtvUserProfile profile = Host.open(new Intent(RuntimeEnvironment.getApplication(), AtvUserProfile.class));
		ImageView photo = (ImageView) profile.findViewById(R.id.ivphoto);
		// The test waits until the server photo has loaded, because only then does the photo
		// dialog offer the delete item.
		Host.waitFor(() -> photo.getTag() != null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		photo.performClick();
		// Item 2 removes the photo, which clears the tag at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertNull(photo.getTag());
		profile.findViewById(R.id.btnsave).performClick();
		Host.waitFor(profile::isFinishing);
		// Saving with no photo clears photo_1 on the server to an empty string.
		assertEquals("", new JSONObject(user(1)).getString("photo_1"));
	}

	@Test
	public void profileSaveWhilePhotoNotLoadedKeepsIt() throws Exception {
		Host.logIn(1);
		Context c = RuntimeEnvironment.getApplication();
		// the stored path is one the server cannot serve, so the photo never loads
		SPUtil.getInstance().setUserInfo(c, new JSONObject(user(1)).put("photo_1", "/uploads/gone.png"));
		AtvUserProfile profile = Host.open(new Intent(c, AtvUserProfile.class));
		profile.findViewById(R.id.btnsave).performClick();
		Host.waitFor(profile::isFinishing);
		// The server's own path for user 1 is unchanged. A save while the photo never loaded
		// leaves photo_1 alone instead of clearing it as the previous test does.
		assertEquals("/uploads/user_1.png", new JSONObject(user(1)).getString("photo_1"));
	}

	@Test
	public void cameraWithoutExternalStorageWritesThroughOwnProvider() throws Exception {
		// With external storage removed, the camera intent's output goes to the app's own content
		// provider instead of a public file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Host.logIn(4);
		// A controller is kept, not just the activity, so the same screen can be recreated later
		// in the test.
		ActivityController<AtvUserProfile> screen = Robolectric.buildActivity(AtvUserProfile.class).setup();
		AtvUserProfile profile = screen.get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		profile.findViewById(R.id.ivphoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(profile).getNextStartedActivity();
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output extra is the provider's fixed URI. Its last path segment names the file under
		// getFilesDir where the camera app is expected to write.
		assertEquals(InternalStorageContentProvider.CONTENT_URI, out);
		// the camera app writes the picture where the provider keeps it
		File shot = new File(profile.getFilesDir(), out.getLastPathSegment());
		try (InputStream in = new URL("https://files.example/uploads/user_3.png").openStream()) {
			Files.copy(in, shot.toPath());
		}
		// the screen is recreated while the camera is in front
		profile = screen.recreate().get();
		// The result goes to the recreated instance. The test passes only if that instance still
		// resolves the picture to the provider's file, whose path ends up as the photo tag.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(shot.getPath(), profile.findViewById(R.id.ivphoto).getTag());
	}

	@Test
	public void level51HidesInformationRows() throws Exception {
		// User 3 has level 51, the level StartTest reads for the same member. Above 50 the
		// information rows are hidden on both screens, and the name area starts nothing.
		Host.logIn(3);
		Context c = RuntimeEnvironment.getApplication();
		AtvUserProfile profile = Host.open(new Intent(c, AtvUserProfile.class));
		assertEquals(View.GONE, profile.findViewById(R.id.llinformation).getVisibility());
		profile.findViewById(R.id.llprofile).performClick();
		assertNull(shadowOf(profile).getNextStartedActivity());
		AtvEventSettingMain settings = Host.open(new Intent(c, AtvEventSettingMain.class));
		assertEquals(View.GONE, settings.findViewById(R.id.llinformation).getVisibility());
	}
}
