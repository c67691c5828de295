import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/** Start, about and help, exit. */
public class StartIT {

	@Test
	public void startShowsSplashThenMenuAndExitClosesStore() throws Exception {
		Game.start();
		assertEquals(1, Game.get("screenState"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.get("screenState"));
		assertEquals(false, Game.get("soundEnabled"));
		assertEquals(6, Game.get("menuItemCount"));

		// About: the last main-menu row, with the manifest's version.
		Game.press(Game.UP, Game.FIRE);
		assertEquals(7, Game.get("screenState"));
		String[] about = (String[]) Game.get("infoLines");
		assertTrue(about[0], about[0].endsWith("1.0.0"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.get("screenState"));

		// Help: paged six lines at a time.
		Game.press(Game.UP, Game.FIRE);
		assertEquals(8, Game.get("screenState"));
		assertTrue((Integer) Game.get("menuItemCount") > 6);
		Game.press(Game.DOWN);
		assertEquals(6, Game.get("menuScrollTop"));
		Game.press(Game.RIGHT_SOFT);

		// Exit asks first; no keeps the game, yes closes the store.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(4, Game.get("screenState"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.get("screenState"));
		Game.press(Game.RIGHT_SOFT, Game.FIRE);
		assertEquals(false, Game.get("running"));
		try {
			((RecordStore) Game.data("store")).getNumRecords();
			fail("store still open");
		} catch (RecordStoreNotOpenException e) {
		}
	}
}
