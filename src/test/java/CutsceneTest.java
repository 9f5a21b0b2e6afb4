/*
 * Walks the player into stage places that open cutscenes and dialogs, then reads the game's fields
 * to check the letterbox, camera pan, dialog lines and portraits, skipping, and the hand-over to
 * another spy. walkInto holds RIGHT one frame at a time until the wanted state appears, so every
 * check starts from the first frames of that state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Cutscenes and dialogs in the stages. */
public class CutsceneTest
{
	@After
	public void tearDown()
	{
		Game.stop();
	}

	private static void walkInto(int stage, int spy, int column, int state)
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(stage, spy);
		Game.teleportInView(column);
		Game.waitFor(() -> {
			Game.hold(Game.RIGHT, 1);
			return Game.i("state") == state;
		}, 5000);
		// Two more frames let the state's entry work finish before the checks.
		Game.frames(2);
	}

	/** Stage 2: the letterbox closes, the camera pans, the talker's dialog opens within it, then play. */
	@Test
	public void reachingItsPlacePlaysTheCutscene()
	{
		walkInto(2, 0, 18, 20);
		Object trigger = Game.get("GameCanvas", "focusActor");
		Game.waitFor(() -> Game.i("stateTimer") == 5, 3000);
		Game.waitState(19);
		assertEquals(20, Game.i("prevState"));
		// The pan ends with the camera at 31 * 16 = 496 px.
		assertEquals(31 * 16, Game.i("cameraX"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(20);
		Game.waitState(11);
		// Once played, the checkpoint is done, so walking back over it starts nothing.
		assertTrue((Boolean) Game.get(trigger, "done"));
		Game.hold(Game.LEFT, 10);
		Game.hold(Game.RIGHT, 10);
		assertEquals("played once", 11, Game.i("state"));
	}

	/** Stage 0: the right soft key runs the rest of the script at once, drawing nothing. */
	@Test
	public void rightSoftKeySkipsTheCutscene()
	{
		walkInto(0, 0, 50, 20);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(11, Game.i("state"));
		assertNull(Game.get("GameCanvas", "focusActor"));
		assertEquals(0, Game.i(Game.player(), "anim"));
	}

	/** Stage 0: the panel, each speaker's portrait, parts of a long line, the next line, then closing. */
	@Test
	public void dialogShowsPortraitsAndLines()
	{
		walkInto(0, 1, 19, 19);
		Object talker = Game.get("Actor", "dialogActor");
		assertEquals("Chief", 13, Game.i("stateTimer"));
		Game.press(Game.FIRE);
		assertEquals("the rest of line 34", 34, Game.i(talker, "lineIndex"));
		Game.waitFor(() -> {
			Game.press(Game.FIRE);
			return Game.i(talker, "lineIndex") == 35;
		}, 5000);
		assertEquals("the spy herself", 25 + 1, Game.i("stateTimer"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(11);
		assertNull(Game.get("Actor", "dialogActor"));
		Game.hold(Game.RIGHT, 20);
		assertEquals("a dialog plays once", 11, Game.i("state"));
	}

	/** Stage 0: a dialog closed in the middle of a line leaves the next dialog's first line whole. */
	@Test
	public void nextDialogStartsAtItsFirstCharacter()
	{
		walkInto(0, 0, 19, 19);
		// Waits for dialog phase 3, when text is shown, so that FIRE stops a line partway through.
		Game.waitFor(() -> Game.i(Game.get("Actor", "dialogActor"), "phase") == 3, 3000);
		Game.press(Game.FIRE);
		assertTrue(Game.i("textCharPos") > 0);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(11);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(12);
		while(Game.i("menuSel") != 3)
		{
			Game.press(Game.DOWN);
		}

		// Restart from the pause menu: confirm, then pick the spy, then play from the stage start.
		Game.press(Game.FIRE, Game.LEFT_SOFT, Game.FIRE);
		Game.waitState(11);
		Game.teleport(19);
		Game.waitFor(() -> {
			Game.hold(Game.RIGHT, 1);
			return Game.i("state") == 19;
		}, 15000);
		assertEquals(0, Game.i("textCharPos"));
	}

	/** Stage 1: the focused checkpoint turns left, so the other spy takes over, face and all. */
	@Test
	public void cutsceneHandsControlToAnotherSpy()
	{
		walkInto(1, 0, 20, 20);
		Object first = Game.player();
		Game.waitState(11);
		Object now = Game.player();
		assertNotSame(first, now);
		assertSame(now, Game.get("GameCanvas", "cameraTarget"));
		assertEquals((byte) 1, Game.get(now, "variant"));
		assertEquals((byte) 1, Game.get("Actor", "chosenSpy"));
		// The new player comes in with full lives, 4.
		assertEquals(4, Game.i(now, "lives"));
		// Only the checkpoint reached last is still loaded, so the first checkpoint found among
		// the actors is that one.
		assertSame("the checkpoint passed before is gone", Game.get("Actor", "lastCheckpoint"), Game.actorOfKind(29));
		Game.waitFor(() -> Game.i(Game.get("GameCanvas", "hud"), "anim") == 11, 3000);
	}
}
