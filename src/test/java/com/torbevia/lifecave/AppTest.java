/*
 * Robolectric tests of the app shell, each starting on a fresh CApp through GameRobot. They check
 * the way from Title into the game and back, the keys and touch gestures that end waits, skip
 * ahead or open the backlog, and the button states that outlive a restart. The music tests follow
 * a Play from mPlayList to a fade in mStopList, or to mSuspendList on pause and back on resume.
 * The last two check that Title's reset empties both preference files and that the debug overlay
 * sits on top of the game view and cycles its three modes.
 */
package com.torbevia.lifecave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The app shell: Title, the game's start and keys, its buttons, its music, the debug overlay. */
public class AppTest extends GameRobot {

	@Test
	public void opensOnTitleWhoseBackClosesTheApp() {
		// onCreate asks for Title before any user input.
		assertTrue(unit() instanceof Title);
		key(KeyEvent.KEYCODE_BACK);
		// Title does not take Back, so dispatchKeyEvent finishes the activity.
		assertTrue(app().isFinishing());
	}

	@Test
	public void startPlaysTheScriptAndBackReturnsToTitle() {
		click(R.id.bt_start);
		// The script's first line shows that Game ran init and the text part is drawing.
		until("the first line", () -> unit() instanceof Game && text() != null && screen(false).contains("Life Cave"));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(unit() instanceof Title);
		// In the game, Back goes back to Title without closing the app.
		assertFalse(app().isFinishing());
	}

	@Test
	public void enterEndsATouchWait() {
		startGame();
		until("a touch wait", () -> waits(CTextVP.WAIT_TOUCH));
		key(KeyEvent.KEYCODE_ENTER);
		assertFalse(waits(CTextVP.WAIT_TOUCH));
		until("the next line", () -> screen(false).contains("A lamp flickers on"));
	}

	@Test
	public void aTapSoonAfterAnotherStillEndsATouchWait() {
		startGame();
		until("a touch wait", () -> waits(CTextVP.WAIT_TOUCH));
		int x = game().mGameV.width() - 2, y = game().mGameV.height() / 2;
		touch(x, y, x, y); // beside the text, where no part takes it
		tap(text()); // within 600 ms of the first: a double tap
		assertFalse(waits(CTextVP.WAIT_TOUCH));
	}

	@Test
	public void aLongHorizontalSwipeFastForwardsPastTouchWaits() {
		startGame();
		until("a touch wait", () -> waits(CTextVP.WAIT_TOUCH));
		// A swipe of 600 px across at mid height.
		touch(100, 240, 700, 240);
		assertTrue(text().fastForward);
		// the first screen's second touch wait passes by itself
		until("the second screen", () -> screen(false).contains("Waves"));
	}

	@Test
	public void aLongVerticalSwipeOpensTheBacklogWhichBackCloses() {
		startGame();
		playUntil("the second screen", () -> screen(false).contains("A crystal shines") && waits(CTextVP.WAIT_TOUCH));
		// A swipe of 440 px down the screen.
		touch(400, 20, 400, 460);
		assertTrue(waits(CTextVP.WAIT_BACKLOG));
		// the clear moved the first screen there
		assertTrue(screen(true).contains("Life Cave"));
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(waits(CTextVP.WAIT_BACKLOG));
		assertTrue(unit() instanceof Game);
	}

	@Test
	public void buttonStatesAreReadBackAfterARestart() {
		// startGame leaves the speed at state 0, so this click moves it to 1; auto then turns on
		// and sound off.
		startGame(); // speed: 1 -> 2 -> 0
		click(R.id.bt_speed);
		click(R.id.bt_auto);
		click(R.id.bt_sound);
		assertEquals(0.0f, CSoundBGM.defaultVolume(), 0);
		key(KeyEvent.KEYCODE_BACK);
		// Preferences outlive the relaunch, so each button reads its saved state.
		relaunch();
		click(R.id.bt_start);
		until("the game", () -> unit() instanceof Game && text() != null);
		assertEquals(1, game().btSpeed.state());
		assertEquals(1, text().CTXT_UPDATE_COUNT);
		// At speed state 1 the text is not in fast mode.
		assertEquals(0, text().mState.attr & CTextVP.A_FAST);
		assertTrue(text().mState.tagTouchAutoMode);
		assertEquals(0.0f, CSoundBGM.defaultVolume(), 0);
		click(R.id.bt_sound);
		assertEquals(1.0f, CSoundBGM.defaultVolume(), 0);
	}

	@Test
	public void musicFadesOutOnLeavingAndItsPlayerIsReleased() {
		// Gives every clip a 60 s duration so the players can be prepared and looped.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		startGame();
		until("the music", () -> app().mPlayList.size() == 1);
		MediaPlayer player = app().mPlayList.get(0).mPlayer;
		assertEquals("theme", app().mPlayList.get(0).mFile);
		key(KeyEvent.KEYCODE_BACK);
		// Leaving moves the theme's Play from the play list into the stop list to fade.
		assertTrue(app().mPlayList.isEmpty());
		assertEquals(1, app().mStopList.size());
		// The fade task empties the list, then stops its timer and clears the field.
		until("the end of the fade and its timer", () -> app().mStopList.isEmpty() && app().mVolumeTimerTask == null);
		// The released player is in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void pauseSuspendsLoopedMusicAndResumeRestartsIt() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		startGame();
		until("the music", () -> app().mPlayList.size() == 1);
		// onPause hands the looped theme to the suspend list.
		ctl.pause();
		assertTrue(app().mPlayList.isEmpty());
		assertEquals(1, app().mSuspendList.size());
		ctl.resume();
		// onResume puts it back into the play list and starts its player.
		assertEquals(1, app().mPlayList.size());
		assertEquals("theme", app().mPlayList.get(0).mFile);
		assertTrue(shadowOf(app().mPlayList.get(0).mPlayer).getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void resetClearsTheSavedProgress() {
		startGame();
		until("a touch wait", () -> waits(CTextVP.WAIT_TOUCH));
		key(KeyEvent.KEYCODE_BACK); // leaving saves
		// Both the bookmark and the ending files have content to clear.
		assertTrue(U.getPrefs("MSBookMarks").getAll().size() > 0);
		assertTrue(U.getPrefs("Endings").getAll().size() > 0);
		// Title's reset clears all saved progress through CTextAdVP.prefsAllClear.
		click(R.id.bt_reset);
		assertEquals(0, U.getPrefs("MSBookMarks").getAll().size());
		assertEquals(0, U.getPrefs("Endings").getAll().size());
	}

	@Test
	public void debugSquareCyclesTheOverlayWhichShowsWhatDpPrints() {
		startGame();
		CDbgVP dbg = CApp.sDbgVP;
		assertNotNull(dbg);
		// addDbgVP puts the overlay at layer 1000, the last of the game view's parts.
		assertTrue(game().mGameV.mArryParts.lastObject() == dbg);
		CApp.dp("hello overlay");
		until("the printed line", () -> {
			StringBuilder s = new StringBuilder();
			// The overlay keeps separate runs, so they are joined before the search.
			for (int i = 0; i < dbg.mArry.size(); i++) s.append(dbg.mArry.get(i).s);
			return s.toString().contains("hello overlay");
		});
		// the overlay outlives the game, so its mode comes back to where it was
		int mode = dbg.mMode;
		int x = game().mGameV.width() - 5;
		for (int k = 1; k <= 3; k++) {
			// Touches in the top right corner; with mode 2 the three touches give 0, 1, 2.
			touch(x, 5, x, 5);
			assertEquals((mode + k) % 3, dbg.mMode);
		}
	}
}
