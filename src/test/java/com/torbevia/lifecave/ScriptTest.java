/*
 * Plays the script in res/raw/script.txt through the real engine, as a player would. onPage notes
 * each page name the text reaches into pages, so a test can check the path taken; choice finds a
 * menu button by its label; pick chooses a gallery entry in Bookmarks or Endings the way a click
 * would. The tests cover the way to an ending through the goto, the conditional page and the menu,
 * the film and the return after it, the slide's buttons and auto mode, a faint fill, the bookmark
 * marker, and progress that outlives a restart and plays again from a bookmark or an ending.
 */
package com.torbevia.lifecave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** The script of res/raw/script.txt played through the engine: pages, film, slide, saved progress. */
public class ScriptTest extends GameRobot {
	/**
	 * Page names in the order seen, with each run of the same page kept once.
	 */
	final List<String> pages = new ArrayList<String>();

	boolean inGame() {
		return unit() instanceof Game && text() != null;
	}

	/** Notes the page the text is on; true on page name while one of the wait bits is set. */
	boolean onPage(String name, int waitBits) {
		if (!inGame()) return false;
		tPage p = text().mPage; // the drawing thread may be making it
		// A page still without tags gives null and is not noted.
		String now = (p == null || p.tagArry == null) ? null : p.name();
		// Polling sees the same page many times, so a name is added only when it differs from the
		// last one.
		if (now != null && (pages.isEmpty() || !pages.get(pages.size() - 1).equals(now))) pages.add(now);
		// With waitBits -1, any wait bit that is set matches.
		return name.equals(now) && waits(waitBits);
	}

	CImageButtonVP choice(String label) {
		// The drawing thread may change the parts list during the scan; the exception then gives
		// null and the caller's polling tries again.
		try {
			for (int i = 0; i < game().mGameV.mArryParts.size(); i++) {
				CViewParts p = game().mGameV.mArryParts.get(i);
				if (p instanceof CImageButtonVP && label.equals(((CImageButtonVP) p).mBtText)) return (CImageButtonVP) p;
			}
		} catch (RuntimeException changing) {
		}
		return null;
	}

	/** Plays to the menu and takes the way into the light, up to the ending's halt. */
	void playToTheEnding() {
		// a choice button is made above the screen, then slides in
		playUntil("the menu", () -> onPage("DOOR", CTextVP.WAIT_MENU) && choice("Walk into the light") != null
				&& choice("Walk into the light").done() && choice("Walk into the light").mY >= 0);
		// Choosing this label leads on to EXIT.
		tap(choice("Walk into the light"));
		playUntil("the ending", () -> onPage("EXIT", CTextVP.WAIT_HALT));
	}

	void pick(int item) {
		Gallery g = (Gallery) app().findViewById(R.id.Gallery01);
		// setSelection, then performItemClick, so the unit's OnItemClickListener runs as it would
		// for a tap.
		g.setSelection(item);
		idle();
		g.performItemClick(g.getSelectedView(), item, item);
		idle();
	}

	String shownTitle() {
		return ((TextView) app().findViewById(R.id.TextView01)).getText().toString();
	}

	@Test
	public void playsThroughAGotoTheConditionalPageAndTheMenuToAnEnding() {
		startGame();
		playToTheEnding();
		// the goto jumps over SKIPPED; courage 1 + 3 - 1 = 3 meets 'courage >= 3'
		assertEquals(Arrays.asList("START", "HALL", "BRAVE", "DOOR", "EXIT"), pages);
		// The variable holds the sum from the pages played.
		assertEquals(3, (int) text().mTagValDic.get("courage"));
		// The menu's other choice is gone once one is taken.
		assertNull(choice("Stay in the dark"));
		// The first element names the ending reached.
		assertEquals(Arrays.asList("EXIT", ""), Arrays.asList(text().mEndingArry));
		assertTrue(screen(false).contains("The end."));
	}

	@Test
	public void theFilmPlaysAndTheGameGoesOnPastItsTag() {
		startGame();
		playUntil("the film", () -> unit() instanceof PlayMovie);
		ShadowBitmapSurfaceView.Video video = Shadow.extract(((PlayMovie) unit()).mVideo);
		// PlayMovie builds the URI from the clip's raw resource id.
		assertTrue(video.uri.toString().endsWith("/" + R.raw.clip));
		until("the film's start", () -> video.playing);
		// At the clip's end, onCompletion changes back to the parent unit, the game.
		until("the game again", this::inGame);
		until("the line after the film", () -> screen(false).contains("After the film"));
		assertFalse(screen(false).contains("Brave enough"));
		assertTrue(unit() instanceof Game);
	}

	@Test
	public void theSlideTurnsByItsButtonsAndByAutoModeAndEndsAfterItsLastPage() {
		startGame();
		playUntil("the slide", () -> inGame() && waits(CTextVP.WAIT_SLIDE));
		// tagSlide hides the left button last
		until("the slide's buttons", () -> text().mSlideL != null && !text().mSlideL.visible());
		CImageButtonVP left = text().mSlideL, right = text().mSlideR;
		assertFalse(left.visible());
		// The right button turns to page 2, whose label counts the pages, and the left button
		// shows once the slide is off page 1.
		tap(right);
		assertEquals(2, text().mSlideNowNo);
		assertEquals("2/3", right.mBtText);
		assertTrue(left.visible());
		tap(left);
		assertEquals(1, text().mSlideNowNo);
		assertFalse(left.visible());
		// Auto mode turns the slide by itself; it is turned off again before the last taps.
		click(R.id.bt_auto);
		until("auto mode's turn", () -> text().mSlideNowNo == 2);
		click(R.id.bt_auto);
		// Two taps from page 1 go past the last of the three pages.
		tap(right);
		tap(right);
		assertFalse(waits(CTextVP.WAIT_SLIDE));
		// Once the slide ends, both of its buttons leave the view.
		assertNull(right.mV);
		assertNull(left.mV);
		until("the text after the slide", () -> screen(false).contains("Three pages"));
	}

	@Test
	public void aFillFainterThanItsFrameCountStillEnds() {
		startGame();
		playUntil("a touch wait", () -> inGame() && waits(CTextVP.WAIT_TOUCH));
		synchronized (game().mGameV) { // between two frames, as the engine reads its tags
			text().tagFill(255, 255, 255, 10, 1); // alpha 10 over 800 ms: 16 frames
		}
		key(KeyEvent.KEYCODE_ENTER);
		// At 10 alpha over 16 frames each frame adds less than one; the wait must still end.
		until("the fill's end", () -> !waits(CTextVP.WAIT_IMAGE_ANIM));
	}

	@Test
	public void theBookmarkButtonShowsAMarkerAndRecordsABookmark() {
		startGame();
		playUntil("a touch wait", () -> inGame() && waits(CTextVP.WAIT_TOUCH));
		// The bookmark button records a milestone and shows a marker.
		click(R.id.bt_siop);
		CViewParts mk = game().mGameV.findParts("Bookmark");
		assertNotNull(mk);
		// no button of the layout covers the marker (its clip rect's right and bottom are inclusive)
		int[] at = new int[2];
		game().mGameV.getLocationInWindow(at);
		Rect marker = new Rect(mk.mClipRect.left, mk.mClipRect.top, mk.mClipRect.right + 1, mk.mClipRect.bottom + 1);
		// The clip rect is in the game view's coordinates; the offset puts it in window
		// coordinates like the buttons.
		marker.offset(at[0], at[1]);
		for (int id : new int[] { R.id.bt_sound, R.id.bt_auto, R.id.bt_speed, R.id.bt_siop, R.id.bt_sio }) {
			View b = app().findViewById(id);
			b.getLocationInWindow(at);
			assertFalse(b.getResources().getResourceEntryName(id) + " covers the marker", Rect.intersects(marker, new Rect(at[0], at[1], at[0] + b.getWidth(), at[1] + b.getHeight())));
		}
		Milestone ms = text().mMsArry.lastObject();
		// A bookmark (kind 2) made at the restore point's position, which is entry 0.
		assertEquals(2, ms.kind);
		assertEquals(text().mMsArry.get(0).pos, ms.pos);
		// The marker goes away by itself.
		until("the marker's end", () -> game().mGameV.findParts("Bookmark") == null);
	}

	@Test
	public void savedProgressSurvivesAndBookmarksAndEndingsPlayFromTheirPoints() {
		startGame();
		playUntil("the hall", () -> onPage("HALL", CTextVP.WAIT_TOUCH));
		// A bookmark on the HALL page.
		click(R.id.bt_siop);
		playToTheEnding();
		key(KeyEvent.KEYCODE_BACK); // leaving saves
		relaunch();

		// the game goes on from its last save point
		click(R.id.bt_start);
		// Any wait on EXIT shows the ending has been restored.
		until("the ending again", () -> onPage("EXIT", -1));

		click(R.id.bt_sio);
		assertTrue(unit() instanceof Bookmarks);
		ImageAdapter marks = ((Bookmarks) unit()).mAdpt;
		// entry 0 starts over; <milestone> (kind 0) only moved the restore point
		assertEquals(Arrays.asList("はじめから", "HALL", "DOOR"), Arrays.asList(marks.mTitles));
		assertEquals(2, marks.mKinds[1]);
		// Play stays disabled until an entry is picked.
		assertFalse(app().findViewById(R.id.Button02).isEnabled());
		pick(1);
		assertEquals("HALL", shownTitle());
		click(R.id.Button02);
		until("the bookmark", () -> inGame() && screen(false).contains("great hall"));
		// Variables, characters and the shown image come back from the bookmark's milestone.
		assertEquals(3, (int) text().mTagValDic.get("courage"));
		assertEquals("hero", text().mTagCharDic.get("hero").file);
		assertEquals("sky", text().appearImage);

		click(R.id.bt_sio);
		click(R.id.Button01);
		assertTrue(unit() instanceof Endings);
		pick(1);
		// An ending not yet reached shows "???" and cannot be played.
		assertEquals("???", shownTitle());
		assertFalse(app().findViewById(R.id.Button02).isEnabled());
		pick(0);
		assertEquals("EXIT", shownTitle());
		click(R.id.Button02);
		until("the ending", () -> inGame() && screen(false).contains("step out into the light"));

		click(R.id.bt_sio);
		click(R.id.Button01);
		// Back from Endings leads to Bookmarks, then Back from Bookmarks goes to the game.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(unit() instanceof Bookmarks);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(unit() instanceof Game);
	}
}
