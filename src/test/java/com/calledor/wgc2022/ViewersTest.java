/*
 * Opens the web view, the photo viewers and the custom toast under Robolectric with EventServer
 * fixtures. The tests check the URLs the screens load, the Intents they start, their titles and
 * the comments the server stores. Each test runs after Host.start and a login with 1, and the like
 * test relies on that login because the comment it finds carries user_id 1. The web view picks its
 * handling from the URL: documents go through a docs viewer, images go to the photo viewer, and
 * other pages load as they are.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.atv.AtvShowPhotoLike;
import com.calledor.wgc2022.atv.AtvWebView;
import com.calledor.wgc2022.atv.user.AtvUserProfile;
import com.calledor.wgc2022.view.CommonToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eventserver.EventServer;

/** Web view, photo viewers, the centred toast. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

	/**
	 * Application context shared by the Intents and string lookups of every test.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.logIn(1);
	}

	/**
	 * Reads the top-bar title, where the web view shows its page name and the photo viewer its
	 * position.
	 */
	private static String title(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.txtTopTitle)).getText().toString();
	}

	/**
	 * The web view takes its target only from link_url.
	 */
	private static Intent web(Context c, String url) {
		return new Intent(c, AtvWebView.class).putExtra("link_url", url);
	}

	@Test
	public void webViewLoadsPagesDocumentsAndImages() {
		// the profile's edit link: the page loads with the stored session cookie
		AtvUserProfile profile = Host.open(new Intent(c, AtvUserProfile.class));
		// The llprofile row starts AtvWebView; Host.open then runs that Intent.
		profile.findViewById(R.id.llprofile).performClick();
		AtvWebView page = Host.open(shadowOf(profile).getNextStartedActivity());
		assertEquals("Edit Profile", title(page));
		assertEquals("https://conference.example/mypage/regis_login_info_01.php",
				shadowOf((WebView) page.findViewById(R.id.wvMain)).getLastLoadedUrl());
		// The check reads cookies for conference-site.example and needs the EventServer.COOKIE
		// name among them.
		assertTrue(CookieManager.getInstance().getCookie("https://conference-site.example").contains(EventServer.COOKIE + "="));

		// a document goes through the docs viewer
		AtvWebView doc = Host.open(web(c, "https://files.example/uploads/program.pdf"));
		// A .pdf URL gets the generic title_detail and loads embedded through the docs.google.com
		// gview viewer, with its own URL appended unencoded after url=.
		assertEquals(c.getString(R.string.title_detail), title(doc));
		assertEquals("http://docs.google.com/gview?embedded=true&url=https://files.example/uploads/program.pdf",
				shadowOf((WebView) doc.findViewById(R.id.wvMain)).getLastLoadedUrl());

		// an image opens the photo viewer
		AtvWebView img = Host.open(web(c, "https://files.example/uploads/venue_map.jpg"));
		// An image URL is not loaded in the web view; it starts AtvShowPhoto with a one-item list
		// holding that URL.
		Intent next = shadowOf(img).getNextStartedActivity();
		assertEquals(AtvShowPhoto.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList("https://files.example/uploads/venue_map.jpg"), next.getStringArrayListExtra("EXTRAS_DATA"));
	}

	@Test
	public void photoViewerPagesThroughItsImages() {
		ArrayList<String> list = new ArrayList<>(Arrays.asList("https://files.example/uploads/venue_map.jpg", "/uploads/album_1.png"));
		AtvShowPhoto viewer = Host.open(new Intent(c, AtvShowPhoto.class).putExtra("EXTRAS_DATA", list));
		ViewPager pager = viewer.findViewById(R.id.pager);
		String name = c.getString(R.string.photo_detail);
		// The title is photo_detail plus "(current/total)" counted from 1, so page 0 of 2 shows
		// "(1/2)".
		assertEquals(name + "(1/2)", title(viewer));
		Host.waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		// The first image is cached under its last path segment, venue_map.jpg, once the first
		// page has a drawable.
		assertTrue(new File(c.getCacheDir(), "venue_map.jpg").isFile());

		// Moving to page 1 updates the title at once to "(2/2)". The second image, a relative
		// path, shows up in the cache as album_1.png only later, hence the wait.
		pager.setCurrentItem(1);
		assertEquals(name + "(2/2)", title(viewer));
		Host.waitFor(() -> new File(c.getCacheDir(), "album_1.png").isFile());

		// no list: the viewer closes
		assertTrue(Host.open(new Intent(c, AtvShowPhoto.class)).isFinishing());
	}

	@Test
	public void photoLikeThenUnlike() throws Exception {
		ArrayList<String> list = new ArrayList<>(Arrays.asList("/uploads/album_2.png"));
		AtvShowPhotoLike like = Host.settle(() -> Host.open(new Intent(c, AtvShowPhotoLike.class).putExtra("EXTRAS_DATA", list)
				.putExtra("EXTRAS_JSON_STRING", EventServer.get("documents", 4))));
		// The same button is clicked twice: it first asks alert_like and then, once liked,
		// alert_unlike.
		for (int msg : new int[]{R.string.alert_like, R.string.alert_unlike}) {
			like.findViewById(R.id.btnLike).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c.getString(msg), shadowOf(ask).getMessage().toString());
			// The server is read only after Host.settle has run the confirm click.
			Host.settle(ask.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
			String mine = EventServer.get("comments", 5); // like = my comment "like" on the document
			// After liking, comment 5 belongs to user 1 with contents "like"; after unliking, the
			// same id returns null.
			if (msg == R.string.alert_like) assertTrue(mine, mine.contains("\"user_id\":1") && mine.contains("\"contents\":\"like\""));
			else assertNull(mine, mine);
		}
	}

	@Test
	public void commonToastIsCentred() {
		new CommonToast(c).showToast("Saved", Toast.LENGTH_SHORT);
		Toast t = ShadowToast.getLatestToast();
		// CommonToast centres only vertically, through CENTER_VERTICAL, and shows its text in
		// R.id.text of its own view.
		assertEquals(Gravity.CENTER_VERTICAL, t.getGravity());
		assertEquals("Saved", ((TextView) t.getView().findViewById(R.id.text)).getText().toString());
	}
}
