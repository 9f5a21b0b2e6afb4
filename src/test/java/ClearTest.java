/*
 * Drives the game through Game to check stage clearing, saved progress, the pause menu and what
 * happens when another screen hides the canvas. Each test starts the MIDlet anew up to the menu,
 * and tearDown ends the game's loop. The record store folder is kept between the tests of one run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Clearing stages, saved progress, the pause menu and hiding the game. */
public class ClearTest
{
	@After
	public void tearDown()
	{
		Game.stop();
	}

	/** Clearing stage 0 (teleport, see toExit) shows the banner, loads stage 1 and saves progress for a restart. */
	@Test
	public void clearingAStageLoadsTheNextAndKeepsProgress()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(0, 0);
		AtomicBoolean shown = new AtomicBoolean();
		// Records whether any paint during state 14 has the expected colour at one pixel of the
		// banner.
		Game.onPaint(image -> shown.compareAndSet(false, Game.i("state") == 14 && image.getRGB(5, 150) == 0xff548eaf));
		toExit();
		assertEquals(64, Game.i(Game.player(), "anim"));
		Game.waitState(11);
		assertTrue(shown.get());
		assertEquals(10, Game.i("prevState"));
		assertEquals(1, Game.i("stage"));
		assertEquals(1, Game.i("maxStage"));
		// After the restart, stage select starts from the saved record, so UP landing on entry 1
		// shows the cleared stage was stored.
		Game.stop();
		Game.toMenu(Game.RIGHT_SOFT);
		Game.press(Game.DOWN, Game.FIRE);
		Game.waitState(17);
		Game.press(Game.UP);
		assertEquals(1, Game.i("menuSel"));
	}

	/** Clearing the last stage (teleport) returns to the main menu. */
	@Test
	public void clearingTheLastStageReturnsToTheMenu()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(5, 0);
		toExit();
		Game.waitState(5);
	}

	/** The pause menu's entries: Resume, Sound, Help, Restart, Main menu and Exit. */
	@Test
	public void pauseMenuEntries()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(0, 0);
		Game.press(Game.UP);
		// While paused, her y stays fixed over three frames, so play is frozen.
		pause(0);
		Object player = Game.player();
		int y = Game.i(player, "y");
		Game.frames(3);
		assertEquals(y, Game.i(player, "y"));
		Game.press(Game.FIRE);
		Game.waitState(11);
		assertSame(player, Game.player());
		assertEquals(12, Game.i("prevState"));
		pause(1);
		Game.press(Game.FIRE);
		assertEquals(true, Game.get("GameCanvas", "soundOn"));
		pause(2);
		Game.press(Game.FIRE);
		Game.waitState(15);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(12);
		// Restart asks first (message 28). RIGHT_SOFT cancels, FIRE asks again, and LEFT_SOFT
		// confirms, which leads to the spy choice (state 3).
		pause(3);
		Game.press(Game.FIRE);
		Game.waitState(29);
		assertEquals(28, Game.i("messageId"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(12);
		Game.press(Game.FIRE);
		Game.waitState(29);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(3);
		Game.press(Game.FIRE);
		Game.waitState(11);
		pause(4);
		Game.press(Game.FIRE);
		Game.waitState(29);
		assertEquals(29, Game.i("messageId"));
		Game.press(Game.LEFT_SOFT);
		Game.waitState(5);
		Game.play(0, 0);
		pause(5);
		Game.press(Game.FIRE);
		Game.waitState(29);
		assertEquals(27, Game.i("messageId"));
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// The key goes straight to the display because press would then wait for frames that the
		// ending game no longer paints.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.LEFT_SOFT);
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}

	/** Showing another screen pauses play and stops the music; back, the music plays and Resume restores play. */
	@Test
	public void hidingTheGamePausesIt()
	{
		Game.toMenu(Game.LEFT_SOFT);
		Game.play(0, 0);
		assertEquals(7, Game.i("currentSound"));
		Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
		Displayable canvas = display.getCurrent();
		// Showing any other screen must pause play and leave the music player realized.
		display.setCurrent(new Form("x"));
		Game.waitState(12);
		assertEquals(11, Game.i("resumeState"));
		assertEquals(Player.REALIZED, ((Player) Game.get("GameCanvas", "player")).getState());
		display.setCurrent(canvas);
		Game.waitFor(canvas::isShown, 3000);
		Game.frames(2);
		assertEquals(12, Game.i("state"));
		assertEquals(Player.STARTED, ((Player) Game.get("GameCanvas", "player")).getState());
		Game.press(Game.FIRE);
		Game.waitState(11);
		assertEquals(0, Game.i("resumeState"));
		assertEquals(10, Game.i("prevState"));
		toExit();
		Game.waitState(11);
		assertEquals("the next stage's music", 7, Game.i("currentSound"));
	}

	private static void pause(int entry)
	{
		Game.frames(2);
		if(Game.i("state") == 11)
		{
			Game.press(Game.LEFT_SOFT);
			Game.waitState(12);
		}

		while(Game.i("menuSel") != entry)
		{
			Game.press(Game.DOWN);
		}
	}

	/**
	 * Moves the player near the exit at column 75, sets the camera there so the exit spawns in
	 * view, and walks right until the stage is cleared.
	 */
	private static void toExit()
	{
		Game.teleport(75);
		Game.set("GameCanvas", "cameraX", 1700);
		Game.hold(Game.RIGHT, 10);
		Game.waitState(14);
	}
}
