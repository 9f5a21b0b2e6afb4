import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 2: from the start to the main menu, and what the main menu offers. */
public class MenuTest
{
	@After
	public void tearDown()
	{
		Game.stop();
	}

	@Test
	public void startShowsLogosTitleSoundQuestionAndMenu()
	{
		Game.start();
		Game.waitState(1);
		Game.waitFor(() -> Game.i("state") == 29 && Game.i("messageId") == 25, 5000);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(5);
		assertEquals(true, Game.get("GameCanvas", "soundOn"));
		assertNotNull(Game.get("GameCanvas", "splashImage"));
		assertNotNull(((Object[]) Game.get("GameCanvas", "spriteLayers"))[8]);
		assertEquals(103, ((short[]) Game.get("GameCanvas", "scriptIndex")).length);
	}

	@Test
	public void menuMovesSkipsStageSelectAndTogglesSound()
	{
		Game.toMenu(Game.RIGHT_SOFT);
		assertEquals(false, Game.get("GameCanvas", "soundOn"));
		Game.press(Game.DOWN);
		assertEquals(2, Game.i("menuSel"));
		Game.press(Game.FIRE);
		assertEquals(true, Game.get("GameCanvas", "soundOn"));
		Game.press(Game.UP);
		assertEquals(0, Game.i("menuSel"));
		Game.press(Game.UP);
		assertEquals(5, Game.i("menuSel"));
	}
}
