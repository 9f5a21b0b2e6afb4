/*
 * Drives the game from launch through the main menu by pressing keys and waiting on its state
 * numbers, and reads its fields by name through the Game helper. Each test reaches the menu with
 * toMenu, whose key answers the sound question: RIGHT_SOFT answers no and LEFT_SOFT answers yes.
 * tearDown stops the game so that the next test starts fresh. Several checks expect no saved
 * progress, so the progress test zeroes and saves it again before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** From the start to the main menu, and what the main menu offers. */
public class MenuTest
{
	@After
	public void tearDown()
	{
		Game.stop();
	}

	/** Two logos, the title, the sound question answered yes, loading, then the menu. */
	@Test
	public void startShowsLogosTitleSoundQuestionAndMenu()
	{
		Game.start();
		assertEquals(0, Game.i("state"));
		Game.waitFor(() -> Game.get("GameCanvas", "logoImage") != null, 5000);
		Object logo = Game.get("GameCanvas", "logoImage");
		Game.waitState(1);
		// A different image object in state 1 shows that the second logo replaced the first.
		assertNotSame(logo, Game.get("GameCanvas", "logoImage"));
		Game.waitFor(() -> Game.i("state") == 29 && Game.i("messageId") == 25, 5000);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(5);
		// Going from loading to the menu records state 2 as the previous one.
		assertEquals(2, Game.i("prevState"));
		assertEquals(true, Game.get("GameCanvas", "soundOn"));
		assertNotNull(Game.get("GameCanvas", "splashImage"));
		assertNotNull(((Object[]) Game.get("GameCanvas", "spriteLayers"))[8]);
		assertEquals(103, ((short[]) Game.get("GameCanvas", "textIndex")).length);
	}

	/** Sound answered no; down and up wrap through the items, skipping Stage select. */
	@Test
	public void menuMovesSkipsStageSelectAndTogglesSound()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		assertEquals(false, Game.get("GameCanvas", "soundOn"));
		// With no progress, DOWN goes from item 0 straight to 2, and FIRE on item 2 turns the
		// sound on.
		Game.press(Game.DOWN);
		assertEquals(2, Game.i("menuSel"));
		Game.press(Game.FIRE);
		assertEquals(true, Game.get("GameCanvas", "soundOn"));
		Game.press(Game.UP);
		assertEquals(0, Game.i("menuSel"));
		// UP from 0 wraps to the last item, 5, and DOWN from 5 wraps back to 0.
		Game.press(Game.UP);
		assertEquals(5, Game.i("menuSel"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.i("menuSel"));
	}

	/** Help, and About on its second page, each left with the right soft key. */
	@Test
	public void helpAndAboutReturnToMenu()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.waitState(15);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(5);
		// Leaving Help puts the selection back on item 3, so one DOWN reaches About.
		assertEquals(3, Game.i("menuSel"));
		Game.press(Game.DOWN, Game.FIRE);
		Game.waitState(6);
		Game.waitFor(() -> Game.i("stateTimer") >= 25, 5000);
		assertEquals(6, Game.i("state"));
		// State 6 is left at once, since the state is checked without a wait.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, Game.i("state"));
	}

	/** Exit asks; no returns to the menu, yes ends the loop and destroys the MIDlet. */
	@Test
	public void exitAsksThenEndsTheGame()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Game.press(Game.UP, Game.FIRE);
		Game.waitFor(() -> Game.i("state") == 29 && Game.i("messageId") == 27, 5000);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(5);
		// menuSel still holds Exit after the no, so FIRE asks again.
		Game.press(Game.FIRE);
		Game.waitState(29);
		// The yes key goes straight to the emulator's display, and the wait then watches for the
		// current MIDlet to change rather than for a game state.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.LEFT_SOFT);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Game.LEFT_SOFT);
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		assertEquals(false, Game.get("GameCanvas", "running"));
	}

	/** 1 9 7 3 on the menu unlocks all six stages; a wrong key restarts the sequence. */
	@Test
	public void codeUnlocksEveryStage()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		// MIDP key codes 49 to 57 are the digits 1 to 9, so this is 1 9 3 7 3: the first 3 breaks
		// the code and maxStage stays 0.
		Game.press(49, 57, 51, 55, 51);
		assertEquals(0, Game.i("maxStage"));
		Game.press(49, 57, 55, 51);
		assertEquals(6, Game.i("maxStage"));
		// With six stages open, DOWN now stops on Stage select (item 1), and UP there wraps to
		// stage 5.
		Game.press(Game.DOWN, Game.FIRE);
		Game.waitState(17);
		Game.press(Game.UP);
		assertEquals(5, Game.i("menuSel"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.i("menuSel"));
	}

	/** Progress written by saveProgress (instead of clearing a stage) is read back on a restart, then reset. */
	@Test
	public void progressIsLoadedOnRestart()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.set("GameCanvas", "maxStage", 3);
		Game.call("GameCanvas", "saveProgress");
		Game.set("GameCanvas", "maxStage", 0);
		Game.stop();
		Game.toMenu(Game.RIGHT_SOFT);
		assertEquals(3, Game.i("maxStage"));
		// Zero progress is saved again so that later tests, which expect Stage select to be
		// skipped, start from it.
		Game.set("GameCanvas", "maxStage", 0);
		Game.call("GameCanvas", "saveProgress");
	}
}
