/*
 * Drives the event app's survey, attendee-search, survey-link and venue screens under Robolectric
 * against the EventServer fixtures. Each test checks what a screen shows, which Intents it starts
 * and what the server received. Every screen opens through open, which builds the same event-1
 * extras for each module. Survey answers are entered by position among the survey's child views,
 * so the tests depend on the order of questions, dividers and options.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.atv.AtvWebView;
import com.calledor.wgc2022.atv.module.AtvModuleSearchUser;
import com.calledor.wgc2022.atv.module.AtvModuleSurvey;
import com.calledor.wgc2022.atv.module.AtvSurvey;
import com.calledor.wgc2022.atv.module.venue.AtvVenue;
import com.calledor.wgc2022.atv.module.venue.AtvVenueDetail;
import com.calledor.wgc2022.atv.user.AtvUserProfile;
import com.calledor.wgc2022.util.LangUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import eventserver.EventServer;

/** Survey, attendee search, survey links and venue, started as the host starts them. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.logIn(3);
	}

	/** The host's Intent: event 1, the module and its JSON. */
	private static <T extends Activity> T open(Class<T> cls, int module) {
		// The module's JSON from EventServer.get("modules", module) travels in EXTRAS_JSON_STRING
		// beside its id, so the screen gets both; the event id is 1 for every screen here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("EXTRAS_EVENT_ID", 1)
				.putExtra("EXTRAS_MODULE_ID", module).putExtra("EXTRAS_JSON_STRING", EventServer.get("modules", module));
		// The result is typed as cls's activity, so callers read its views without a cast.
		return Host.open(intent);
	}

	/**
	 * Joins each row's JSONObject "name" with a trailing comma, e.g. "A,B,". An empty list gives
	 * "", so one assertion pins both the row count and the order.
	 */
	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			sb.append(((JSONObject) list.getItemAtPosition(i)).optString("name")).append(',');
		return sb.toString();
	}

	/** Answers a scale step, a choice and a text, then submits. */
	private static AtvModuleSurvey answer(int step, int choice, String text) {
		AtvModuleSurvey atv = open(AtvModuleSurvey.class, 240);
		ViewGroup survey = atv.findViewById(R.id.baseSurvey);
		// Waiting for all three question views lets them be built before any of them is clicked.
		Host.waitFor(() -> survey.getChildCount() == 3);
		// Steps count from 1 and skip one divider per step, so step n sits at child 2n-2. Step 4
		// clicks child 6, step 5 clicks child 8, and step 0 clicks nothing.
		if (step > 0) // 단계/항목 사이에는 구분선이 끼어 있다
			((ViewGroup) survey.getChildAt(0).findViewById(R.id.baseContent)).getChildAt(step * 2 - 2).performClick();
		// Choices are zero-based at child 2c, so choice 1 clicks child 2; a negative choice leaves
		// the list untouched.
		if (choice >= 0)
			((ViewGroup) survey.getChildAt(1).findViewById(R.id.baseContent)).getChildAt(choice * 2).performClick();
		((EditText) survey.getChildAt(2).findViewById(R.id.edtContent)).setText(text);
		// Sends whatever is selected; the returned activity lets the caller wait on its alert and
		// on its finishing.
		atv.findViewById(R.id.btnSend).performClick();
		return atv;
	}

	@Test
	public void surveyAnswersReachServerInOrder() throws Exception {
		// Step 4, choice 1 and "Great" reach the server as ["4","Day 2","Great"]. The scale step
		// is stored as its number and the choice as its label, both in question order.
		AtvModuleSurvey atv = answer(4, 1, "Great");
		String ok = LangUtil.getStringFromRes(atv, R.string.survey_ok);
		// Reading polls 1 only after the survey_ok alert appears keeps the check from racing the
		// send.
		Host.waitFor(() -> ok.equals(Host.alert()));
		assertEquals("[\"4\",\"Day 2\",\"Great\"]", new JSONObject(EventServer.get("polls", 1)).get("answers").toString());
		assertTrue(Host.texts(atv.getWindow().getDecorView()).contains("Tell us about WGC 2022."));
		// Confirming the alert's positive button closes the screen, which the wait on isFinishing
		// shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(atv::isFinishing);
	}

	@Test
	public void surveyAnsweredTwiceOrEmpty() {
		// The first answer, with an empty text, is still accepted, so an empty text field alone
		// does not block sending.
		AtvModuleSurvey first = answer(5, 0, "");
		String ok = LangUtil.getStringFromRes(first, R.string.survey_ok);
		Host.waitFor(() -> ok.equals(Host.alert()));
		// A second answer with nothing selected gets survey_duplication_join rather than
		// survey_ok. A repeat answer is therefore reported as a duplicate even when the form is
		// empty.
		AtvModuleSurvey again = answer(0, -1, "");
		String dup = LangUtil.getStringFromRes(again, R.string.survey_duplication_join);
		Host.waitFor(() -> dup.equals(Host.alert()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(again::isFinishing);

		// 질문이 없는 모듈은 안내 화면
		AtvModuleSurvey none = open(AtvModuleSurvey.class, 250);
		// baseNodata turning visible marks the end of loading; baseData is checked for GONE only
		// after that.
		Host.waitFor(() -> none.findViewById(R.id.baseNodata).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.baseData).getVisibility());
	}

	@Test
	public void surveyKeepsAnswersInPlaceAfterAQuestionOfUnknownType() throws Exception {
		AtvModuleSurvey atv = open(AtvModuleSurvey.class, 241);
		ViewGroup survey = atv.findViewById(R.id.baseSurvey);
		// btnSend turning visible marks the end of loading for module 241; unlike answer, this
		// test does not wait on a child count.
		Host.waitFor(() -> atv.findViewById(R.id.btnSend).getVisibility() == View.VISIBLE);
		((EditText) survey.getChildAt(1).findViewById(R.id.edtContent)).setText("Tasty");
		atv.findViewById(R.id.btnSend).performClick();
		String ok = LangUtil.getStringFromRes(atv, R.string.survey_ok);
		Host.waitFor(() -> ok.equals(Host.alert()));
		// The unanswered first question still takes slot 0 as "", so "Tasty" stays at index 1 and
		// each answer lines up with its question.
		assertEquals("[\"\",\"Tasty\"]", new JSONObject(EventServer.get("polls", 1)).get("answers").toString());
	}

	@Test
	public void searchUserSortsCountsAndOpensProfile() {
		AtvModuleSearchUser atv = open(AtvModuleSearchUser.class, 230);
		ListView list = atv.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 5);
		// 한글 이름 먼저, 각 묶음은 레벨, 별표, 이름 순
		assertEquals("김민준,이서연,박지훈,John Smith,Sarah Lee,", names(list));
		// participants_count, formatted with the row count "5", must appear among the window's
		// texts.
		assertTrue(Host.texts(atv.getWindow().getDecorView()).contains(
				String.format(LangUtil.getStringFromRes(atv, R.string.participants_count), "5")));
		assertEquals(View.VISIBLE, atv.findViewById(R.id.btnTopRightImg).getVisibility());
		// The click swaps the two groups, putting the Latin names first while each group keeps its
		// own order.
		atv.findViewById(R.id.btnTopRightImg).performClick();
		assertEquals("John Smith,Sarah Lee,김민준,이서연,박지훈,", names(list));

		// After the swap, row 1 is Sarah Lee. Tapping its baseRow starts AtvUserProfile with
		// EXTRAS_ID 2, her id in the fixtures.
		Host.tap(list, 1, R.id.baseRow);
		Intent next = shadowOf(atv).getNextStartedActivity();
		assertEquals(AtvUserProfile.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("EXTRAS_ID", 0));
	}

	@Test
	public void searchUserWithAndWithoutMatch() {
		AtvModuleSearchUser atv = open(AtvModuleSearchUser.class, 230);
		ListView list = atv.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 5);
		EditText edt = atv.findViewById(R.id.edtSearch);
		edt.setText("KOREA"); // 국가/소속, 대소문자 무시
		atv.findViewById(R.id.btnSearch).performClick();
		// "KOREA" matches only the three attendees with Korean names, and they keep their sorted
		// order.
		assertEquals("김민준,이서연,박지훈,", names(list));

		edt.setText("nobody");
		atv.findViewById(R.id.btnSearch).performClick();
		// With no match, a no-data toast appears and the earlier filtered rows stay instead of the
		// list being cleared.
		assertEquals(LangUtil.getStringFromRes(atv, R.string.alert_no_data), ShadowToast.getTextOfLatestToast());
		assertEquals("김민준,이서연,박지훈,", names(list));
	}

	@Test
	public void searchUserAfterAFailedFetchFindsNobody() {
		// With module 999 no attendee list loads, as the test's name says, so a search can only
		// end in the no-data toast.
		AtvModuleSearchUser atv = Host.settle(() -> open(AtvModuleSearchUser.class, 999));
		((EditText) atv.findViewById(R.id.edtSearch)).setText("kim");
		atv.findViewById(R.id.btnSearch).performClick();
		assertEquals(LangUtil.getStringFromRes(atv, R.string.alert_no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void surveyLinksOpenFirstLink() {
		AtvSurvey atv = open(AtvSurvey.class, 250);
		ListView list = atv.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 2);
		// Row 1 is the second link. Its tap leaves the app through ACTION_VIEW on that row's URL
		// rather than opening an in-app screen.
		Host.tap(list, 1, 0);
		Intent next = shadowOf(atv).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("https://survey.example/day2", next.getDataString());
	}

	@Test
	public void venueOpensDetailAndPhotos() {
		AtvVenue atv = open(AtvVenue.class, 260);
		ListView list = atv.findViewById(R.id.list);
		Host.waitFor(() -> list.getCount() == 2);
		assertTrue(Host.texts(atv.getWindow().getDecorView()).contains("행사장"));
		Host.tap(list, 0, 0);
		// Row 0's tap starts AtvVenueDetail; Host.open runs that Intent so the detail's views can
		// be read.
		AtvVenueDetail detail = Host.open(shadowOf(atv).getNextStartedActivity());
		assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("Hall A"));

		detail.findViewById(R.id.imgContent).performClick();
		Intent photos = shadowOf(detail).getNextStartedActivity();
		assertEquals(AtvShowPhoto.class.getName(), photos.getComponent().getClassName());
		// Tapping the image hands the venue's two photo paths to AtvShowPhoto unchanged, as
		// relative "/uploads/..." paths, in order.
		assertEquals(Arrays.asList("/uploads/venue_hall.png", "/uploads/venue_floor.png"),
				photos.getStringArrayListExtra("EXTRAS_DATA"));
	}

	@Test
	public void venueLinksOpenDocumentImageAndPage() {
		// The detail is opened straight from the maps 1 JSON, with no module or event extras.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), AtvVenueDetail.class)
				.putExtra("EXTRAS_JSON_STRING", EventServer.get("maps", 1));
		AtvVenueDetail detail = Host.open(start);
		// Child 3 of baseScroll holds the link views, reached here by index 0 to 2.
		ViewGroup links = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.baseScroll)).getChildAt(3);

		// A PDF link opens AtvWebView with the absolute URL in link_url.
		links.getChildAt(0).performClick();
		Intent doc = shadowOf(detail).getNextStartedActivity();
		assertEquals(AtvWebView.class.getName(), doc.getComponent().getClassName());
		assertEquals("https://files.example/uploads/program.pdf", doc.getStringExtra("link_url"));

		// An image link opens AtvShowPhoto with a one-item list holding its URL.
		links.getChildAt(1).performClick();
		Intent img = shadowOf(detail).getNextStartedActivity();
		assertEquals(AtvShowPhoto.class.getName(), img.getComponent().getClassName());
		assertEquals(new ArrayList<>(Arrays.asList("https://files.example/uploads/venue_map.jpg")),
				img.getStringArrayListExtra("EXTRAS_DATA"));

		// A plain page link leaves the app through ACTION_VIEW with the page's URL.
		links.getChildAt(2).performClick();
		Intent page = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.coex.example", page.getDataString());
	}
}
