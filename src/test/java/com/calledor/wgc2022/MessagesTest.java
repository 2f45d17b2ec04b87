/*
 * Tests the message inbox and a single conversation as user 1, against EventServer data that setUp
 * changes in two rows. Screens are driven through Robolectric, and the list's drawn children are
 * read as text with Host.texts. The refresh tests move the main looper's clock directly to show
 * that a ten-second refresh runs only while the screen is resumed. Sends are checked on the server
 * by message id, and one send goes through a lapsed session and a gallery photo.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calledor.wgc2022.atv.message.AtvMessage;
import com.calledor.wgc2022.atv.message.AtvMessageTalk;
import com.calledor.wgc2022.gcm.AtvC2DM;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.SPUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import eventserver.EventServer;

/** The inbox and a conversation of staff (user 1) with member (3) and booth (4). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		// member's first message unread again, booth's read: partner 3 has 2 unread, partner 4 none
		EventServer.set("messages", 1, "receiver_read", 0);
		EventServer.set("messages", 4, "receiver_read", 1);
		// Must follow Host.start and the two edits, because logIn reads user 1 and opens a session
		// on the server that start resets.
		Host.logIn(1);
	}

	/**
	 * Counts drawn child views, not adapter items, so it holds only while every row fits on the
	 * screen.
	 */
	private static ListView waitForRows(Activity a, int rows) {
		ListView list = a.findViewById(R.id.list);
		Host.waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	/**
	 * Visible texts of drawn row i, one per line.
	 */
	private static String row(ListView list, int i) {
		return Host.texts(list.getChildAt(i));
	}

	/**
	 * Name, date and last message, with no count line because this partner has nothing unread.
	 */
	private static final String BOOTH_ROW = "John Smith\n2022.10.18\nHello, visit our booth!\n";

	@Test
	public void inboxShowsOneRowAPartnerWithUnreadCountAndOpensTheTalk() {
		AtvMessage inbox = Robolectric.buildActivity(AtvMessage.class).setup().get();
		ListView list = waitForRows(inbox, 2);
		// newest first; the count only where something is unread
		assertEquals(BOOTH_ROW, row(list, 0));
		// The final "2" line is the unread count set up in setUp.
		assertEquals("이서연\n2022.10.18\n감사합니다!\n2\n", row(list, 1));
		// the partner's photo where the server has one
		Host.waitFor(() -> "/uploads/user_3.png".equals(list.getChildAt(1).findViewById(R.id.imgProfile).getTag()));

		// The click target is the row's body view, not the row itself.
		list.getChildAt(1).findViewById(R.id.baseBody).performClick();
		Intent next = Host.waitForNext(inbox);
		assertEquals(AtvMessageTalk.class.getName(), next.getComponent().getClassName());
		AtvMessageTalk talk = Host.open(next);
		assertEquals("이서연", ((TextView) talk.findViewById(R.id.txtTopTitle)).getText().toString());
	}

	@Test
	public void searchNeedsAWordAndKeepsTheRowsWhenNothingMatches() {
		AtvMessage inbox = Robolectric.buildActivity(AtvMessage.class).setup().get();
		ListView list = waitForRows(inbox, 2);
		EditText edt = inbox.findViewById(R.id.edtSearch);
		View search = inbox.findViewById(R.id.btnSearch);

		search.performClick();
		// An empty search shows a toast and sends nothing.
		assertEquals("검색어를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		edt.setText("Kim");
		search.performClick();
		assertEquals("검색된 데이터가 없습니다.", ShadowToast.getTextOfLatestToast());
		// With no match, the existing two rows stay in the adapter.
		assertEquals(2, list.getAdapter().getCount());

		edt.setText("John");
		search.performClick();
		// A matching word narrows the inbox to that partner's row.
		waitForRows(inbox, 1);
		assertEquals(BOOTH_ROW, row(list, 0));
	}

	@Test
	public void inboxRefreshesEveryTenSecondsOnlyWhileShown() throws Exception {
		// counted from the opening: the first fetch may take some steps of the clock
		long start = SystemClock.uptimeMillis();
		ActivityController<AtvMessage> c = Robolectric.buildActivity(AtvMessage.class).setup();
		ListView list = waitForRows(c.get(), 2);
		EventServer.set("messages", 4, "contents", "Booth 12 is open");
		Host.waitFor(() -> row(list, 0).contains("Booth 12 is open"));
		// The change appears only after at least 10 s of looper time since opening, so it came
		// from the timed refresh.
		assertTrue(SystemClock.uptimeMillis() - start >= 10000);

		// paused: past 10 s the pending refresh runs without fetching and sets no next one
		c.pause();
		EventServer.set("messages", 4, "contents", "Booth closed");
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idleFor(Duration.ofSeconds(11));
		// A zero next-task time means nothing remains queued on the main looper, so no refresh was
		// rescheduled.
		assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
		assertTrue(row(list, 0).contains("Booth 12 is open"));
		// Resuming starts the refresh again, and it fetches the changed text.
		c.resume();
		Host.waitFor(() -> row(list, 0).contains("Booth closed"));
	}

	@Test
	public void talkShowsMessagesByDayAndMarksReceivedOnesRead() throws Exception {
		// event 1 chosen at the start; the partner's last message came from another event
		SPUtil.getInstance().setSelectedEventInfo(RuntimeEnvironment.getApplication(), new JSONObject(EventServer.get("events", 1)));
		EventServer.set("messages", 3, "event_id", 2);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), AtvMessageTalk.class)
				.putExtra("EXTRAS_JSON_STRING", "{\"message_id\":\"3\",\"sender_name\":\"이서연\"}");
		AtvMessageTalk talk = Host.open(it);
		ListView list = waitForRows(talk, 3);
		ImageView refresh = talk.findViewById(R.id.btnTopRightImg3);
		// The top-right button shows the refresh image.
		assertEquals(R.drawable.btn_top_refresh, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		// theirs with the name, mine apart; the day line only where the day changes
		assertEquals("22.10.17\n이서연\n안녕하세요, 발표 자료 받을 수 있을까요?\n2022.10.17\n", row(list, 0));
		assertEquals("2022.10.17\n네, 보내드리겠습니다.\n", row(list, 1));
		// Row 1 is drawn in the my-message layout.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.baseMe).getVisibility());
		assertEquals("22.10.18\n이서연\n감사합니다!\n2022.10.18\n", row(list, 2));
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.ivContentYou).getVisibility());

		// Opening the talk marks messages 1 and 3, both received by user 1, as read on the server.
		Host.waitFor(() -> EventServer.get("messages", 1).contains("\"receiver_read\":1")
				&& EventServer.get("messages", 3).contains("\"receiver_read\":1"));
		DBHelper db = new DBHelper(talk);
		// The local database's unread count also drops to 0.
		Host.waitFor(() -> db.getMessageUnreadCount() == 0);
		db.close();

		// a reply goes under the chosen event
		((EditText) talk.findViewById(R.id.edtInput)).setText("Here it is");
		talk.findViewById(R.id.btnSend).performClick();
		Host.waitFor(() -> list.getAdapter().getCount() == 4);
		// The reply is stored as message 6 under the chosen event 1.
		assertEquals(1, new JSONObject(EventServer.get("messages", 6)).getInt("event_id"));
	}

	@Test
	public void talkRefreshesEveryTenSecondsOnlyWhileShown() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), AtvMessageTalk.class)
				.putExtra("EXTRAS_JSON_STRING", "{\"message_id\":\"3\",\"sender_name\":\"이서연\"}");
		ActivityController<AtvMessageTalk> c = Robolectric.buildActivity(AtvMessageTalk.class, it).setup();
		ListView list = waitForRows(c.get(), 3);
		DBHelper db = new DBHelper(c.get());
		// Waiting for the read marking first keeps that step from running during the paused
		// period.
		Host.waitFor(() -> db.getMessageUnreadCount() == 0);
		db.close();

		// paused (home key): past 10 s the pending refresh runs without fetching and sets no next one
		c.pause();
		EventServer.set("messages", 3, "contents", "See you soon");
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idleFor(Duration.ofSeconds(11));
		assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
		// Row 2 still shows the old text, so no fetch ran while paused.
		assertTrue(row(list, 2).contains("감사합니다!"));
		c.resume();
		Host.waitFor(() -> row(list, 2).contains("See you soon"));
	}

	@Test
	public void pushOpensTheTalkAndSendsTextAndPhotoToThePartner() throws Exception {
		// Sarah (2) has no messages yet: the title comes from user/{id} alone
		Intent push = new Intent(AtvC2DM.ACTION_NOTIFY).setClass(RuntimeEnvironment.getApplication(), AtvMessageTalk.class)
				.putExtra("push_type_id", "3").putExtra("from_user_id", "2");
		AtvMessageTalk talk = Host.open(push);
		TextView title = talk.findViewById(R.id.txtTopTitle);
		// Sarah has no messages, so the title comes from the user lookup alone.
		Host.waitFor(() -> title.getText().toString().equals("Sarah Lee님과의 대화"));
		EditText input = talk.findViewById(R.id.edtInput);
		View send = talk.findViewById(R.id.btnSend);
		send.performClick();
		// An empty message is refused with a toast.
		assertEquals("메시지를 입력해 주세요.", ShadowToast.getTextOfLatestToast());

		input.setText("See you at noon");
		send.performClick();
		// Send stays disabled while the request is in flight.
		assertFalse(send.isEnabled());
		ListView list = waitForRows(talk, 1);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.baseMe).getVisibility());
		JSONObject sent = new JSONObject(EventServer.get("messages", 6));
		assertEquals("See you at noon", sent.getString("contents"));
		// The sender is the logged-in user 1, and the receiver is the push sender 2.
		assertEquals(1, sent.getInt("sender_id"));
		assertEquals(2, sent.getInt("receiver_id"));

		// a photo from the gallery goes with the next text
		talk.findViewById(R.id.imgPhoto1).performClick();
		// Item 1 of the dialog is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The for-result entry keeps the request code that receiveResult must match.
		Intent pick = shadowOf(talk).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		byte[] png = read("/uploads/message_1.png");
		// The shadow content resolver answers the picked Uri with the image bytes, so the screen
		// can read the photo.
		shadowOf(talk.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
		shadowOf(talk).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		input.setText("Our booth");
		// the session has ended: the send fails and keeps the text and the photo for another try
		SPUtil.getInstance().setCookie(talk, new Cookie[0]);
		// With an empty cookie list, the request goes without a session and fails.
		send.performClick();
		Host.waitFor(() -> input.getText().toString().equals("Our booth"));
		// A new session is stored, so the retry uses the kept text and photo.
		Host.logIn(1);
		send.performClick();
		waitForRows(talk, 2);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivContentMe).getVisibility());
		// The photo send became message 7, since message 6 was the earlier text.
		JSONObject withPhoto = new JSONObject(EventServer.get("messages", 7));
		assertEquals(2, withPhoto.getInt("receiver_id"));
		// Equal byte lengths show the uploaded file is the picked image.
		assertEquals(png.length, read(withPhoto.getString("photo_1")).length);
	}

	private static byte[] read(String path) throws Exception {
		// The files host is routed to the EventServer by Host.start, so this reads the server's
		// stored bytes.
		try (InputStream in = new URL("https://files.example" + path).openStream()) {
			return in.readAllBytes();
		}
	}
}
