/*
 * Exercises the notice screens against EventServer's module 270 and its notices. It covers the
 * tree list that descends by parent id, the detail layout and its links, the folding list, a list
 * built from a JSON array extra, the write and edit form, and the three routes of the link viewer.
 * Screens get their data only through intent extras: EXTRAS_JSON_STRING carries a module or notice
 * record, and EXTRAS_EVENT_ID and EXTRAS_MODULE_ID select the data. The helpers build those
 * intents, wait for list rows and build row views from the adapter. Navigation is checked through
 * the next started intent, which a test opens itself when it needs the following screen.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.atv.module.notice.AtvNormalWebView;
import com.calledor.wgc2022.atv.module.notice.AtvNotice;
import com.calledor.wgc2022.atv.module.notice.AtvNoticeDetail;
import com.calledor.wgc2022.atv.module.notice.AtvNoticeFold;
import com.calledor.wgc2022.atv.module.notice.AtvNoticeRowLevel;
import com.calledor.wgc2022.atv.module.notice.AtvNoticeWrite;
import com.calledor.wgc2022.view.GListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eventserver.EventServer;

/** Notices: the tree, detail, folding, rows from an array, writing / editing, the link viewer. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

	/**
	 * The application context used to build every intent in these tests.
	 */
	private Application app;

	/** A staff member logged in on the gate: no selected event is stored yet (only AtvIntro's saved-login start stores it). */
	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// Logs in after Host.start, so each test runs as user 1.
		Host.logIn(1);
	}

	/**
	 * Builds the intent for the top of the tree: module 270's record as JSON plus event 1 and
	 * module 270. The writing test reopens it to find its new notice in the list.
	 */
	private Intent tree() {
		return new Intent(app, AtvNotice.class).putExtra("EXTRAS_JSON_STRING", EventServer.get("modules", 270))
				.putExtra("EXTRAS_EVENT_ID", 1).putExtra("EXTRAS_MODULE_ID", 270);
	}

	/**
	 * Rows arrive after a server fetch, so this waits until the count equals rows exactly. It is
	 * an exact count, not a minimum, so an extra or missing notice holds the test here.
	 */
	private static GListView listOf(Activity a, int rows) {
		GListView list = a.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == rows);
		return list;
	}

	/**
	 * Builds the row view directly from the adapter with no recycled view, and the tests click the
	 * listeners bound on that view.
	 */
	private static View row(GListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Reads the id of the record that the started screen was given.
	 */
	private static int idOf(Intent intent) throws Exception {
		return new JSONObject(intent.getStringExtra("EXTRAS_JSON_STRING")).getInt("id");
	}

	@Test
	public void treeOpensTheNextLevelForARowWithChildrenAndTheDetailForALeaf() throws Exception {
		AtvNotice top = Host.open(tree());
		GListView list = listOf(top, 2);
		assertEquals("공지사항", ((TextView) top.findViewById(R.id.txtTopTitle)).getText().toString());
		// Each row shows its title and summary, each on its own line.
		assertEquals("참가 안내\nGuide for attendees\n", Host.texts(row(list, 0)));

		row(list, 0).findViewById(R.id.baseTitle).performClick();
		Intent next = Host.waitForNext(top);
		// The parent id is passed as a string extra. Notice 1 has children, so its row opens
		// another tree level instead of a detail.
		assertEquals("1", next.getStringExtra("parent_notice_id"));
		AtvNotice level = Host.open(next);
		GListView children = listOf(level, 2);
		assertTrue(Host.texts(row(children, 0)).startsWith("Program\n"));

		row(children, 1).findViewById(R.id.baseTitle).performClick();
		Intent detail = Host.waitForNext(level);
		assertEquals(AtvNoticeDetail.class.getName(), detail.getComponent().getClassName());
		// Notice 3 has no children, so its row opens the detail with its own record.
		assertEquals(3, idOf(detail));
	}

	@Test
	public void detailShowsTheNoticeAndOpensItsLinks() {
		AtvNoticeDetail d = Host.open(new Intent(app, AtvNoticeDetail.class).putExtra("EXTRAS_JSON_STRING", EventServer.get("notices", 2)));
		ViewGroup scroll = d.findViewById(R.id.baseScroll);
		// The scroll's texts follow the detail layout: title, summary, contents, then each link's
		// label followed by its URL.
		assertEquals("Program\nProgram and venue map\nThe full program and the venue map.\nProgram (PDF)\n"
				+ "https://files.example/uploads/program.pdf\nVenue map\nhttps://files.example/uploads/venue_map.jpg\n"
				+ "Homepage\nhttps://wgc.example/program\n", Host.texts(scroll));
		ImageView photo = d.findViewById(R.id.imgContent);
		// The content image loads asynchronously; the wait ends once a decoded bitmap is set.
		Host.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

		// The links sit in the scroll's last child, and child 2 is the third link. A web link
		// opens the in-app viewer with the URL in link_url.
		ViewGroup links = (ViewGroup) scroll.getChildAt(scroll.getChildCount() - 1);
		links.getChildAt(2).performClick();
		Intent web = Host.waitForNext(d);
		assertEquals(AtvNormalWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("https://wgc.example/program", web.getStringExtra("link_url"));
	}

	@Test
	public void foldTitleOpensAndShutsTheBodyAndTheImageOpensTheFirstLink() {
		AtvNoticeFold f = Host.open(new Intent(app, AtvNoticeFold.class).putExtra("EXTRAS_EVENT_ID", 1)
				.putExtra("EXTRAS_MODULE_ID", 270).putExtra("title", "공지사항"));
		// The fold list shows four notices, and position 1 is the Program notice.
		View program = row(listOf(f, 4), 1);
		View body = program.findViewById(R.id.llfold);
		// The body starts hidden; each click on the title flips it between visible and gone.
		assertEquals(View.GONE, body.getVisibility());
		program.findViewById(R.id.baseTitle).performClick();
		assertEquals(View.VISIBLE, body.getVisibility());
		assertEquals("Program\nThe full program and the venue map.\n", Host.texts(program));
		program.findViewById(R.id.baseTitle).performClick();
		assertEquals(View.GONE, body.getVisibility());

		// The row's image opens the notice's first link with ACTION_VIEW, here the PDF, not the
		// viewer screen.
		program.findViewById(R.id.ivimage).performClick();
		Intent view = Host.waitForNext(f);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://files.example/uploads/program.pdf"), view.getData());
	}

	@Test
	public void rowLevelListsTheGivenNoticesAndOpensTheDetail() throws Exception {
		// The rows come from the JSON_ARRAY extra, not from a server fetch; notices 2 and 3 are
		// passed in that order.
		JSONArray children = new JSONArray().put(new JSONObject(EventServer.get("notices", 2)))
				.put(new JSONObject(EventServer.get("notices", 3)));
		AtvNoticeRowLevel r = Host.open(new Intent(app, AtvNoticeRowLevel.class).putExtra("JSON_ARRAY", children.toString())
				.putExtra("EXTRAS_EVENT_ID", 1).putExtra("EXTRAS_MODULE_ID", 270).putExtra("title", "참가 안내"));
		GListView list = listOf(r, 2);
		assertEquals("Shuttle bus\nEvery 30 minutes\n", Host.texts(row(list, 1)));

		row(list, 1).findViewById(R.id.baseTitle).performClick();
		// The second row opens the detail for notice 3.
		assertEquals(3, idOf(Host.waitForNext(r)));
	}

	@Test
	public void writeWithAPhotoThenEdit() throws Exception {
		AtvNoticeWrite w = Host.open(new Intent(app, AtvNoticeWrite.class).putExtra("EXTRAS_MODULE_ID", 270));
		((EditText) w.findViewById(R.id.edtContent1)).setText("Lunch");
		((EditText) w.findViewById(R.id.edtContent2)).setText("Hall C");
		((EditText) w.findViewById(R.id.edtContent)).setText("Lunch is served at noon.");
		// The photo slot offers a source dialog, and item 1 starts a pick for a result.
		w.findViewById(R.id.imgPhoto1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		File jpg = new File(app.getCacheDir(), "picked.jpg");
		// A real 8x8 JPEG is written so that the form can decode and upload it.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		w.findViewById(R.id.btnWrite).performClick();
		Host.waitFor(w::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		// The new notice is expected to get id 5 on the server.
		JSONObject made = new JSONObject(EventServer.get("notices", 5));
		// Written with no parent, the notice is stored with parent_notice 0, which places it at
		// the top of the tree.
		assertEquals(Arrays.asList("Lunch", "Hall C", "Lunch is served at noon.", 0),
				Arrays.asList(made.get("title"), made.get("summary"), made.get("contents"), made.get("parent_notice")));
		assertTrue(made.getString("photo_1").startsWith("/uploads/"));
		// The tree now lists three rows, with the new notice at position 2.
		assertTrue(Host.texts(row(listOf(Host.open(tree()), 3), 2)).startsWith("Lunch\n"));

		// 수정: 서버의 사진은 캐시로 받아 다시 보낸다, 서버의 동영상은 그대로 둔다
		EventServer.set("notices", 2, "video_1", "/uploads/opening.mp4");
		AtvNoticeWrite e = Host.open(new Intent(app, AtvNoticeWrite.class).putExtra("EXTRAS_MODULE_ID", 270)
				.putExtra("EXTRAS_JSON_STRING", EventServer.get("notices", 2)));
		EditText title = e.findViewById(R.id.edtContent1);
		assertEquals("Program", title.getText().toString());
		// The tag appears once the server photo has been downloaded into the cache. Saving before
		// that would not re-send it.
		Host.waitFor(() -> e.findViewById(R.id.imgPhoto1).getTag() != null);
		title.setText("Program (updated)");
		e.findViewById(R.id.btnWrite).performClick();
		Host.waitFor(e::isFinishing);
		JSONObject edited = new JSONObject(EventServer.get("notices", 2));
		assertEquals("Program (updated)", edited.getString("title"));
		// The photo is uploaded again and gets a new path, unlike the video.
		assertNotEquals("/uploads/notice_1.png", edited.getString("photo_1"));
		assertTrue(edited.getString("photo_1").startsWith("/uploads/"));
		assertEquals("/uploads/opening.mp4", edited.getString("video_1"));
	}

	@Test
	public void normalWebViewShowsDocumentsInTheViewerImagesInThePhotoScreenAndHandsOtherLinksOn() {
		AtvNormalWebView pdf = Host.open(new Intent(app, AtvNormalWebView.class).putExtra("link_url", "https://wgc.example/uploads/program.pdf"));
		// A PDF link is loaded into the WebView through the viewer service, with the document URL
		// as its file parameter.
		assertEquals("https://api.example/pdfViewer?file=https://wgc.example/uploads/program.pdf",
				shadowOf((WebView) pdf.findViewById(R.id.wvMain)).getLastLoadedUrl());

		AtvNormalWebView jpg = Host.open(new Intent(app, AtvNormalWebView.class).putExtra("link_url", "https://files.example/uploads/venue_map.jpg"));
		Intent photo = Host.waitForNext(jpg);
		assertEquals(AtvShowPhoto.class.getName(), photo.getComponent().getClassName());
		// An image link starts only the photo screen, with the single URL as the list extra.
		assertNull(shadowOf(jpg).getNextStartedActivity());
		assertEquals(new ArrayList<>(Arrays.asList("https://files.example/uploads/venue_map.jpg")), photo.getStringArrayListExtra("EXTRAS_DATA"));

		AtvNormalWebView other = Host.open(new Intent(app, AtvNormalWebView.class).putExtra("link_url", "https://wgc.example/program"));
		// Any other link is handed to ACTION_VIEW.
		Intent view = Host.waitForNext(other);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://wgc.example/program"), view.getData());
	}
}
