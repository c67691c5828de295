import static org.junit.Assert.*;

import org.junit.Test;

/** Settings are kept and read back at the next start. */
public class SettingsIT {

	@Test
	public void settingsAreKeptAndReadBack() throws Exception {
		Game.toMenu();
		// Settings: weapon side, detail, difficulty twice, sound; the right softkey saves.
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(9, Game.get("screenState"));
		Game.press(Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.get("screenState"));
		assertEquals(3, Game.get("menuCursor"));
		assertEquals(false, Game.get("mirrored"));
		assertEquals(true, Game.get("lowDetail"));
		assertEquals(2, Game.get("selectedDifficulty"));
		assertEquals(false, Game.get("soundEnabled"));

		// The next start reads them back from the record store.
		Object next = Game.restart();
		assertEquals(false, Game.field(next, "mirrored"));
		assertEquals(true, Game.field(next, "lowDetail"));
		assertEquals(2, Game.field(next, "selectedDifficulty"));
		assertEquals(false, Game.field(next, "askDifficulty"));
		assertEquals(false, Game.field(next, "soundEnabled"));

		// "Ask each time", then a fixed difficulty again; the cursor stays on the settings entry.
		Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE, Game.RIGHT_SOFT);
		assertEquals(true, Game.field(Game.restart(), "askDifficulty"));
		// A new game now asks for the difficulty.
		Game.press(Game.UP, Game.UP, Game.UP, Game.FIRE, Game.FIRE);
		assertEquals(3, Game.get("screenState"));
		Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN);
		Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE, Game.RIGHT_SOFT);
		next = Game.restart();
		assertEquals(false, Game.field(next, "askDifficulty"));
		assertEquals(0, Game.field(next, "selectedDifficulty"));
	}
}
