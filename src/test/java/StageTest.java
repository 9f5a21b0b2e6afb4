/*
 * Covers the menu's New game and Stage select paths, character select and stage loading, each
 * reached by key presses and state waits through the Game helper. Progress is written straight
 * into maxStage to open the branches that depend on it. tearDown stops the game after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

/** New game, character and stage select, loading. */
public class StageTest
{
	@After
	public void tearDown()
	{
		Game.stop();
	}

	/** New game opens character select; with progress (set by reflection) it asks first. */
	@Test
	public void newGameAsksBeforeDroppingProgress()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.press(Game.FIRE);
		Game.waitState(3);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(5);
		Game.set("GameCanvas", "maxStage", 2);
		Game.press(Game.FIRE);
		// With progress above 0, New game shows message 26 in state 29 instead of going to state
		// 3.
		Game.waitState(29);
		assertEquals(26, Game.i("messageId"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(5);
		// Answering no keeps the progress.
		assertEquals(2, Game.i("maxStage"));
		Game.press(Game.FIRE);
		Game.waitState(29);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(3);
		// After the yes, loadProgress replaces a planted 5 with 0, which shows that the yes stored
		// zero progress.
		Game.set("GameCanvas", "maxStage", 5);
		Game.call("GameCanvas", "loadProgress");
		assertEquals(0, Game.i("maxStage"));
	}

	/** Character select wraps; the choice shows the loading bar and stage name, then play. */
	@Test
	public void characterSelectChoosesSpyAndLoadsPlay()
	{
		Game.toMenu(Game.LEFT_SOFT);
		Game.press(Game.FIRE);
		Game.waitState(3);
		// LEFT from the start wraps to 2, then RIGHT goes from 2 to 0 and on to 1, so there are
		// three choices.
		Game.press(Game.LEFT);
		assertEquals((byte) 2, Game.get("Actor", "chosenSpy"));
		Game.press(Game.RIGHT, Game.RIGHT);
		assertEquals((byte) 1, Game.get("Actor", "chosenSpy"));
		AtomicBoolean shown = new AtomicBoolean();
		// On each paint during loading (state 10), while the pixel at (57, 294) has the given
		// colour, row 88 is scanned from x 60 to 179 for black, and compareAndSet keeps the flag
		// true once it is set.
		Game.onPaint(image ->
		{
			for(int x = 60; x < 180 && Game.i("state") == 10 && image.getRGB(57, 294) == 0xffffd300; x++)
			{
				shown.compareAndSet(false, image.getRGB(x, 88) == 0xff000000);
			}
		});
		Game.press(Game.LEFT_SOFT);
		Game.waitState(11);
		assertTrue(shown.get());
		assertEquals(10, Game.i("prevState"));
		assertEquals(1, Game.i("savedSpy"));
		assertEquals(80, Game.i("mapWidth"));
		assertSame(Game.player(), Game.get("GameCanvas", "cameraTarget"));
		assertEquals(1, Game.i(Game.player(), "variant"));
		assertEquals(0, Game.get("Actor", "score"));
		BufferedImage image = Game.screen();
		// HUD slots sit 18 pixels apart from x 69, and slots 3 and 4 on row 295 must show these
		// two colours.
		assertEquals(0xfffa3c3c, image.getRGB(69 + 18 * 3, 295));
		assertEquals(0xff0a0a0a, image.getRGB(69 + 18 * 4, 295));
	}

	/** Stage select (progress set by reflection) lists the stages reached and plays the choice. */
	@Test
	public void stageSelectPlaysTheChosenStage()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.set("GameCanvas", "maxStage", 2);
		Game.press(Game.DOWN, Game.FIRE);
		Game.waitState(17);
		// With maxStage 2 the list holds stages 0 to 2, so UP from 0 wraps to 2.
		Game.press(Game.UP);
		assertEquals(2, Game.i("menuSel"));
		Game.press(Game.UP, Game.FIRE);
		Game.waitState(3);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(17);
		// Coming back from character select, stage select keeps the chosen stage, so stage 1 is
		// played.
		Game.press(Game.FIRE);
		Game.waitState(3);
		Game.press(Game.FIRE);
		Game.waitState(11);
		assertEquals(1, Game.i("stage"));
		assertEquals(70, Game.i("mapWidth"));
	}

	/** Each stage loads its map, sprite layers and music; the pause menu leads back to the menu. */
	@Test
	public void everyStageLoadsItsOwnMap()
	{
		Game.toMenu(Game.LEFT_SOFT);
		int[] widths = { 80, 70, 70, 110, 80, 80 };
		for(int s = 0; s < 6; s++)
		{
			Game.play(s, 0);
			assertEquals(s, Game.i("stage"));
			assertEquals(widths[s], Game.i("mapWidth"));
			// Stages 0 to 2 use sound 7 and sprite layers 3 and 4, while stages 3 to 5 use sound 8
			// and layer 5.
			assertEquals(s < 3 ? 7 : 8, Game.i("currentSound"));
			Object[] layers = (Object[]) Game.get("GameCanvas", "spriteLayers");
			assertEquals(s < 3, layers[3] != null && layers[4] != null);
			assertEquals(s > 2, layers[5] != null);
			Game.frames(2);
			// Pause (state 12), move to item 4, answer yes in state 29, and return to the menu in
			// state 5, where the next pass begins.
			Game.press(Game.LEFT_SOFT);
			Game.waitState(12);
			while(Game.i("menuSel") != 4)
			{
				Game.press(Game.DOWN);
			}

			Game.press(Game.FIRE);
			Game.waitState(29);
			Game.press(Game.LEFT_SOFT);
			Game.waitState(5);
		}
	}
}
