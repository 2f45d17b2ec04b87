/*
 * Drives the live feed, a post with its comments, the write screen and the photo album under
 * Robolectric against the EventServer, which is reset before each test with user 3 logged in. Each
 * screen is opened from the Intent that the previous screen started, using Host.waitForNext and
 * Host.open. The test then runs the main looper with Host.waitFor until the server's answers reach
 * the list. Assertions check both what the screen shows and the record the action left on the
 * server. The helpers contents, openFeed, openPost and pick are shared by all tests below.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.atv.module.photo.AtvPhotoMain;
import com.calledor.wgc2022.atv.module.talk.AtvTalkDetail;
import com.calledor.wgc2022.atv.module.talk.AtvTalkList;
import com.calledor.wgc2022.atv.module.talk.AtvTalkWrite;
import com.calledor.wgc2022.util.LangUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import eventserver.EventServer;

/** The live feed from the main screen, a post and its comments, writing a post, the photo album. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/**
	 * Application context used to build Intents, read string resources and grant permissions in
	 * the shadow package manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	@Before
	public void setUp() throws Exception {
		// Reloads the seed, so ids asserted below hold in every test: new comments get 5 and 6,
		// and a new document gets 5.
		Host.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Must follow Host.start, because logIn reads user 3 from the server and opens a session
		// there; the my-posts filter and own-post checks depend on this id.
		Host.logIn(3);
	}

	/**
	 * Joins the contents field of each data row, each followed by '|', starting after the header
	 * views. Two rows A and B give "A|B|", and an empty list gives "". Every item in that range
	 * must be a JSONObject.
	 */
	private static String contents(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
			sb.append(((JSONObject) list.getItemAtPosition(i)).optString("contents")).append('|');
		return sb.toString();
	}

	/**
	 * May return an alert that is already closed, so callers use it right after the action that
	 * shows one.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Waits for at least one row so callers can tap straight away.
	 */
	private AtvTalkList openFeed() {
		AtvTalkList feed = Host.open(new Intent(app, AtvTalkList.class));
		ListView list = feed.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() > 0);
		return feed;
	}

	/** Opens row i of the feed as a tap does. */
	private AtvTalkDetail openPost(int i) {
		AtvTalkList feed = openFeed();
		Host.tap(feed.findViewById(R.id.list), i, 0);
		// Takes the next Intent from Robolectric's shared started-activity queue, so nothing else
		// may be pending there when this is called.
		return Host.open(Host.waitForNext(feed));
	}

	/** Picks camera (0) or album (1) in the open photo dialog and answers as that app would. */
	private void pick(AtvTalkWrite write, int item) throws Exception {
		// Item indexes follow the dialog's list: 0 is the camera and 1 is the album.
		shadowOf(dialog()).clickOnItem(item);
		Intent asked = Host.waitForNext(write);
		// 카메라는 받은 주소(앱의 Pictures 폴더 파일)에 쓰고, 앨범은 고른 파일의 주소를 돌려준다
		File f = item == 0 ? new File(write.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()) : new File(app.getCacheDir(), "picked.png");
		try (OutputStream out = new FileOutputStream(f)) {
			// Writes an 8x8 PNG so the screen finds a real image at the returned location.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result is delivered against the same Intent that was asked for, so Robolectric
		// matches it to the request code the screen used.
		shadowOf(write).receiveResult(asked, Activity.RESULT_OK, item == 0 ? null : new Intent().setData(Uri.fromFile(f)));
	}

	@Test
	public void feedFromMainScreenFiltersOpensAndReturnsTabUrl() {
		// Built directly rather than through Host.open, because no Intent leads to the main screen
		// here.
		AtvAppMain main = Robolectric.buildActivity(AtvAppMain.class).setup().get();
		WebView web = main.findViewById(R.id.webview);
		// A true return means the WebView leaves the app: link to the client instead of loading
		// it, and the client starts the feed.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app:open_live_feed"));
		Intent open = Host.waitForNext(main);
		AtvTalkList feed = Host.open(open);
		ListView list = feed.findViewById(R.id.list);
		// The seed holds two posts, listed newest first as the next line shows.
		Host.waitFor(() -> list.getCount() == 2);
		assertEquals("세션 A가 곧 시작합니다.|Welcome to the WGC 2022 live feed!|", contents(list));
		// Position 1 is drawn as the list draws it, and the author's name must appear there as one
		// visible text line.
		assertTrue(Host.texts(list.getAdapter().getView(1, null, list)).contains("Seoyeon Lee\n"));

		// 내 글만: 회원 3의 글 하나, 라벨은 전체 보기로
		feed.findViewById(R.id.btnMyView).performClick();
		Host.waitFor(() -> list.getCount() == 1);
		assertEquals("Welcome to the WGC 2022 live feed!|", contents(list));
		// After filtering, the label switches to the whole-list wording, read through LangUtil
		// like the screen reads it.
		assertEquals(LangUtil.getStringFromRes(app, R.string.whole_write), ((TextView) feed.findViewById(R.id.txtMyread)).getText().toString());

		Host.tap(list, 0, 0);
		Intent next = Host.waitForNext(feed);
		assertEquals(AtvTalkDetail.class.getName(), next.getComponent().getClassName());
		// The post handed to the detail screen carries its comments array in the JSON extra.
		assertTrue(next.getStringExtra("EXTRAS_JSON_STRING").contains("\"comments\""));
		// 글에서 돌아와도 내 글만 보인다
		Host.settle(() -> { shadowOf(feed).receiveResult(next, Activity.RESULT_OK, null); return null; });
		assertEquals("Welcome to the WGC 2022 live feed!|", contents(list));

		// 탭은 url 을 돌려주고, 메인 화면이 그 주소를 연다
		feed.findViewById(R.id.tabmessage).performClick();
		// The tab finishes the feed with RESULT_OK, and its result Intent carries the address.
		assertEquals(Activity.RESULT_OK, shadowOf(feed).getResultCode());
		// Passing the original open Intent lets the main screen match the result to its request.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(feed).getResultIntent());
		assertEquals("https://app.example/web/gas/message/message_list", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void commentReplyAndDeleteOwnComment() throws Exception {
		// Row 1 of the feed is the post that has three comments.
		AtvTalkDetail post = openPost(1);
		ListView list = post.findViewById(R.id.list);
		Host.waitFor(() -> contents(list).equals("Great start!|감사합니다!|See you at booth 12.|"));
		// Row 1's comment shows no delete button, unlike row 5 below, which holds the comment user
		// 3 just wrote.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).getVisibility());

		post.findViewById(R.id.btnSend).performClick();
		// An empty input is refused with an alert before any request is sent.
		assertEquals(app.getString(R.string.alert_reply_empty_en), Host.alert());

		EditText input = post.findViewById(R.id.edtInput);
		input.setText("Nice photos");
		post.findViewById(R.id.btnSend).performClick();
		// A plain comment is appended at the end.
		Host.waitFor(() -> contents(list).endsWith("|Nice photos|"));

		// 댓글을 누르면 답글 대상이 된다
		Host.tap(list, 1, 0);
		// The reply label is "@" followed by the tapped comment's nickname.
		assertEquals("@Dr. Minjun Kim", ((TextView) post.findViewById(R.id.txtReplyNickName)).getText().toString());
		input.setText("Thanks");
		post.findViewById(R.id.btnSend).performClick();
		// The reply lands third, inside the tapped comment's thread after its existing reply, not
		// at the end.
		Host.waitFor(() -> contents(list).equals("Great start!|감사합니다!|Thanks|See you at booth 12.|Nice photos|"));
		// "Nice photos" took id 5 and this reply took id 6; the reply is stored with
		// component_type "comment".
		assertEquals("comment", new JSONObject(EventServer.get("comments", 6)).optString("component_type"));

		// The list's header takes adapter position 0, so position 5 is the fifth data row, "Nice
		// photos".
		Host.tap(list, 5, R.id.btnDelete);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !contents(list).contains("Nice photos"));
		// The deleted comment is gone from the server, not only from the list.
		assertNull(EventServer.get("comments", 5));
		assertEquals(app.getString(R.string.alert_reply_delete_ok_en), Host.alert());

		// 세션이 끊겨 보내지 못하면 쓴 글은 남고 오류를 알린다
		EventServer.reset();
		input.setText("Lost?");
		// settle lets the failed request and its error handling finish before the input and toast
		// are checked.
		Host.settle(() -> post.findViewById(R.id.btnSend).performClick());
		assertEquals("Lost?", input.getText().toString());
		assertEquals(app.getString(R.string.alert_system_en), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownPostShowsPhotosEditsAndDeletes() throws Exception {
		// Row 1 is user 3's own post, with photos.
		AtvTalkDetail post = openPost(1);
		post.findViewById(R.id.imgContent).performClick();
		Intent show = Host.waitForNext(post);
		assertEquals(AtvShowPhoto.class.getName(), show.getComponent().getClassName());
		// The viewer gets the post's photo paths in slot order.
		assertEquals(Arrays.asList("/uploads/feed_1.png", "/uploads/feed_2.png"), show.getStringArrayListExtra("EXTRAS_DATA"));

		post.findViewById(R.id.btnEdit).performClick();
		Intent edit = Host.waitForNext(post);
		AtvTalkWrite write = Host.open(edit);
		// The second slot's tag is set once the existing photo has loaded; editing before that
		// would not reflect the stored photos.
		Host.waitFor(() -> write.findViewById(R.id.imgPhoto2).getTag() != null);
		((EditText) write.findViewById(R.id.edtContent)).setText("Welcome, edited");
		write.findViewById(R.id.btnWrite).performClick();
		Host.waitFor(write::isFinishing);
		// Document 1 is the post that was opened.
		JSONObject doc = new JSONObject(EventServer.get("documents", 1));
		assertEquals("Welcome, edited", doc.optString("contents"));
		// The kept second photo still points under /uploads/, and the empty third slot is saved
		// empty.
		assertTrue(doc.optString("photo_2").startsWith("/uploads/") && doc.optString("photo_3").isEmpty());

		// Handing back RESULT_OK makes the detail screen reload the post, which the next wait
		// checks through its text.
		shadowOf(post).receiveResult(edit, Activity.RESULT_OK, null);
		Host.waitFor(() -> ((TextView) post.findViewById(R.id.txtContent)).getText().toString().equals("Welcome, edited"));
		post.findViewById(R.id.btnDelete).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(post::isFinishing);
		assertNull(EventServer.get("documents", 1));
		// Deleting finishes the screen with RESULT_OK so the feed can refresh.
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

		// 남의 글에는 수정/삭제가 없다
		AtvTalkDetail other = openPost(0);
		// Row 0 belongs to another member.
		assertEquals(View.GONE, other.findViewById(R.id.btnEdit).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.btnDelete).getVisibility());
	}

	@Test
	public void writePostWithPhotosAfterPermission() throws Exception {
		AtvTalkList feed = openFeed();
		feed.findViewById(R.id.btnWrite).performClick();
		Intent w = Host.waitForNext(feed);
		AtvTalkWrite write = Host.open(w);
		// Sending with no text shows the hint alert instead of posting.
		write.findViewById(R.id.btnWrite).performClick();
		assertEquals(LangUtil.getStringFromRes(app, R.string.hint_message), Host.alert());

		// 저장소 권한이 없으면 먼저 묻고, 허락되면 사진 고르기
		write.findViewById(R.id.imgPhoto1).performClick();
		// The first photo tap asks for both storage permissions because none are granted yet.
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(write).getLastRequestedPermission().requestedPermissions));
		// Robolectric does not answer permission requests, so the test grants them in the shadow
		// and delivers the callback itself.
		shadowOf(app).grantPermissions(STORAGE);
		write.onRequestPermissionsResult(AtvTalkWrite.REQUEST_PERMISSION, STORAGE,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// Photo slot 1 is filled from the album.
		pick(write, 1);
		write.findViewById(R.id.imgPhoto2).performClick();
		// Photo slot 2 is filled from the camera.
		pick(write, 0);

		((EditText) write.findViewById(R.id.edtContent)).setText("Coffee break");
		write.findViewById(R.id.btnWrite).performClick();
		Host.waitFor(write::isFinishing);
		// Document 5 is the first new one after the seed.
		JSONObject doc = new JSONObject(EventServer.get("documents", 5));
		assertEquals(221, doc.optInt("module_id"));
		assertTrue(doc.optString("photo_2").startsWith("/uploads/") && doc.optString("photo_3").isEmpty());

		// Returning RESULT_OK reloads the feed, and the new post shows first.
		shadowOf(feed).receiveResult(w, Activity.RESULT_OK, null);
		ListView list = feed.findViewById(R.id.list);
		Host.waitFor(() -> contents(list).startsWith("Coffee break|"));
	}

	@Test
	public void albumAddButtonByLevelAndOnePhoto() throws Exception {
		// The same Intent is opened twice below, once per logged-in user.
		Intent host = new Intent(app, AtvPhotoMain.class).putExtra("EXTRAS_EVENT_ID", 1).putExtra("EXTRAS_MODULE_ID", 222);
		AtvPhotoMain member = Host.open(host);
		Host.waitFor(() -> ((TextView) member.findViewById(R.id.txtTopTitle)).length() > 0);
		// With user 3's stored level, the add button stays hidden.
		assertEquals(View.GONE, member.findViewById(R.id.baseBtn).getVisibility());

		// Replaces the stored login with user 1; only screens opened after this see it.
		Host.logIn(1);
		// Granted ahead of time, so picking a photo below goes straight to the dialog without a
		// permission request.
		shadowOf(app).grantPermissions(STORAGE);
		AtvPhotoMain album = Host.open(host);
		ListView list = album.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 1 && ((TextView) album.findViewById(R.id.txtTopTitle)).length() > 0);
		assertEquals(View.VISIBLE, album.findViewById(R.id.baseBtn).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		// The row has one photo, so its second slot is invisible rather than gone and keeps the
		// row's layout.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.img2).getVisibility());
		row.findViewById(R.id.img1).performClick();
		Intent photo = Host.waitForNext(album);
		assertEquals(AtvTalkDetail.class.getName(), photo.getComponent().getClassName());
		// A photo opens the same detail screen the feed uses, with EXTRAS_TYPE 1 instead of the
		// default 0.
		assertEquals(1, photo.getIntExtra("EXTRAS_TYPE", 0));

		album.findViewById(R.id.baseAdd).performClick();
		Intent add = Host.waitForNext(album);
		AtvTalkWrite write = Host.open(add);
		// An album post takes a single photo, so the second slot is hidden.
		assertEquals(View.INVISIBLE, write.findViewById(R.id.basePhoto2).getVisibility());
		write.findViewById(R.id.btnWrite).performClick();
		// With no image picked, sending shows the image hint rather than the text hint.
		assertEquals(LangUtil.getStringFromRes(app, R.string.hint_image), Host.alert());
		write.findViewById(R.id.imgPhoto1).performClick();
		pick(write, 1);
		write.findViewById(R.id.btnWrite).performClick();
		Host.waitFor(write::isFinishing);
		// The album post is saved with "album" as its contents.
		assertEquals("album", new JSONObject(EventServer.get("documents", 5)).optString("contents"));

		shadowOf(album).receiveResult(add, Activity.RESULT_OK, null);
		// Each album row's item is itself a list of photos, and row 0's list must reach three
		// entries after the reload.
		Host.waitFor(() -> ((ArrayList<?>) list.getItemAtPosition(0)).size() == 3);
	}
}
