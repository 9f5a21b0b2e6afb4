/*
 * Plays stages through the Game helper by holding or pressing keys for a number of frames, then
 * checks actors' fields, the camera and tiles. Positions are compared in whole pixels through x
 * and y, and heights and columns are counted in tiles of 24 pixels. Every test answers the sound
 * question no, starts a stage with Game.play, and is stopped by tearDown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play, from the player's moves to enemies, items, lives, state 31 and scrolling. */
public class PlayTest
{
	/**
	 * This is the bottom pixel row of tile row 11: 12 rows of 24 pixels minus one gives 287, the y
	 * she has when standing on the floor.
	 */
	private static final int GROUND = 12 * 24 - 1;

	@After
	public void tearDown()
	{
		Game.stop();
	}

	/**
	 * Actor x and y fields are scaled by 256, and shifting right by 8 drops the fraction, so
	 * 0x1280 reads as pixel 18.
	 */
	private static int x(Object actor)
	{
		return Game.i(actor, "x") >> 8;
	}

	private static int y(Object actor)
	{
		return Game.i(actor, "y") >> 8;
	}

	/** Stage 1: walking with the camera behind, a wall that stops her, and a jump over it that lands. */
	@Test
	public void playerWalksJumpsLandsAndStopsAtWalls()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(1, 0);
		Object player = Game.player();
		Game.hold(Game.RIGHT, 40);
		// 8 * 24 - 8 = 184, so she stops eight pixels short of the left edge of column 8.
		assertEquals("the wall at column 8 stops her", 8 * 24 - 8, x(player));
		Game.frames(20);
		// After 20 frames standing still, the camera has settled 80 pixels behind her.
		assertEquals(x(player) - 80, Game.i("cameraX"));
		Game.press(Game.UP);
		// Mid-jump she must be more than 20 pixels above the floor, that is, y below 267.
		assertTrue(y(player) < GROUND - 20);
		Game.hold(Game.RIGHT, 20);
		Game.waitFor(() -> y(player) == GROUND, 3000);
		// A landing x past 216, the right edge of column 8, shows that she cleared the wall.
		assertTrue(x(player) > 9 * 24);
	}

	/** Stage 0: an enemy's touch costs a life and blinks her; her blows beat it, and it stays beaten. */
	@Test
	public void enemiesHurtAndStayBeaten()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(0, 0);
		Object player = Game.player();
		Game.teleport(24);
		Game.waitFor(() -> Game.actorOfKind(6) != null, 5000);
		Object enemy = Game.actorOfKind(6);
		assertTrue("it comes at her", (Boolean) Game.get(enemy, "facingLeft"));
		// Contact drops lives from 4, the count restored after a lost life, to 3.
		Game.waitFor(() -> Game.i(player, "lives") == 3, 5000);
		Game.frames(2);
		assertEquals("no second hit while she blinks", 3, Game.i(player, "lives"));
		// One frame of RIGHT turns her toward the enemy, then FIRE repeats on each poll until no
		// kind 6 actor is left, which is worth 10 points.
		Game.hold(Game.RIGHT, 1);
		Game.waitFor(() -> {
			Game.press(Game.FIRE);
			return Game.actorOfKind(6) == null;
		}, 8000);
		assertEquals(10, Game.get("Actor", "score"));
		// Leaving and coming back, with 60 frames at each place, gives the spawner its chance, and
		// kind 6 must still not appear.
		Game.teleport(2);
		Game.frames(60);
		Game.teleport(24);
		Game.frames(60);
		assertNull("the beaten entry does not spawn again", Game.actorOfKind(6));
	}

	/** Stage 0: the first item adds to the score, the second becomes the held item shown on the HUD. */
	@Test
	public void itemsRaiseScoreOrBecomeHeld()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(0, 0);
		Game.hold(Game.RIGHT, 40);
		Game.waitFor(() -> (Integer) Game.get("Actor", "score") == 5, 3000);
		Game.hold(Game.RIGHT, 50);
		Game.waitFor(() -> (Integer) Game.get("Actor", "heldItem") == 9, 3000);
		assertEquals(2, Game.i(Game.player(), "count"));
		Game.teleportInView(43);
		Game.press(Game.UP);
		Game.hold(Game.RIGHT, 16);
		Game.frames(15);
		// 10 * 24 - 1 = 239 is the bottom of row 9, two rows above GROUND.
		assertEquals("the ledge carries her", 10 * 24 - 1, y(Game.player()));
		// Taking the ledge item raises the score from 5 to 25.
		assertEquals("and its item is taken", 25, Game.get("Actor", "score"));
	}

	/** Stage 5: the arena holds the camera; the gate's tiles are solid until its guard is beaten. */
	@Test
	public void gateHoldsUntilItsGuardIsBeaten()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(5, 0);
		Game.teleportInView(36);
		Game.hold(Game.RIGHT, 20);
		assertTrue((Boolean) Game.get("GameCanvas", "cameraFrozen"));
		// tileAt(44, 11) returns 1 while the gate stands and -1 once it is open.
		assertEquals(1, Game.call("GameCanvas", "tileAt", 44, 11));
		// She attacks and steps right again and again until the gate tile clears, with a limit of
		// 20 seconds.
		Game.waitFor(() -> {
			Game.press(Game.FIRE);
			Game.hold(Game.RIGHT, 2);
			return (Integer) Game.call("GameCanvas", "tileAt", 44, 11) == -1;
		}, 20000);
		assertNull(Game.actorOfKind(8));
		Game.hold(Game.RIGHT, 30);
		assertFalse((Boolean) Game.get("GameCanvas", "cameraFrozen"));
		// 45 * 24 = 1080, so she is past the gate column.
		assertTrue(x(Game.player()) > 45 * 24);
	}

	/** Stage 0: the pit takes her life; the banner shows and she is back at her start with full lives. */
	@Test
	public void lostLifeShowsBannerAndRestores()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(0, 0);
		Object player = Game.player();
		Game.teleport(38);
		Game.frames(30);
		Game.hold(Game.RIGHT, 20);
		Game.waitFor(() -> (Boolean) Game.get("GameCanvas", "messageShown"), 3000);
		// While the banner shows, lives read 0 and anim reads 11.
		assertEquals(0, Game.i(player, "lives"));
		assertEquals(11, Game.i(player, "anim"));
		Game.waitFor(() -> !(Boolean) Game.get("GameCanvas", "messageShown"), 10000);
		assertEquals(4, Game.i(player, "lives"));
		// 2 * 24 + 12 = 60, the middle of column 2, is her starting x.
		assertEquals(2 * 24 + 12, x(player));
	}

	/** Stage 0: down uses the held item: state 31 marks the enemies in view, then play beats them. */
	@Test
	public void heldItemOpensState31()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(0, 0);
		Game.teleport(16);
		Game.waitFor(() -> (Integer) Game.get("Actor", "heldItem") == 9, 3000);
		Game.teleport(25);
		Game.waitFor(() -> Game.actorOfKind(6) != null && (Boolean) Game.call("GameCanvas", "isOnScreen", Game.actorOfKind(6)), 5000);
		Game.press(Game.DOWN);
		// The either-or check also accepts an enemy that is already gone, in case state 31 ends
		// before any poll sees it.
		Game.waitFor(() -> Game.i("state") == 31 || Game.actorOfKind(6) == null, 3000);
		Game.waitState(11);
		assertNull(Game.actorOfKind(6));
		// Using the held item drops count to 1.
		assertEquals(1, Game.i(Game.player(), "count"));
	}

	/** Stage 3: after the ride's cutscene the zone locks the camera, which then scrolls by itself. */
	@Test
	public void stage3ScrollsByItself()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		Game.play(3, 0);
		Object player = Game.player();
		Game.hold(Game.RIGHT, 40);
		Game.waitState(11);
		assertEquals(19, Game.i(player, "anim"));
		Game.hold(Game.RIGHT, 40);
		Game.waitFor(() -> (Boolean) Game.get("GameCanvas", "cameraLocked"), 3000);
		int camera = Game.i("cameraX");
		Game.frames(10);
		// 10 * 8 - 8 = 72, so over ten frames the camera must move at least 72 pixels, which is
		// eight a frame with one frame of slack.
		assertTrue(Game.i("cameraX") >= camera + 10 * 8 - 8);
		// She stays inside the view, to the right of its left edge.
		assertTrue(x(player) > Game.i("cameraX"));
		assertFalse((Boolean) Game.get("GameCanvas", "messageShown"));
	}
}
