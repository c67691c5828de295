/*
 * Drives one running game through a bundled mission with Game's key and field helpers. The @Before
 * method goes from the main menu into the first mission of the third mission type with aiPaused
 * set, so each test begins in play (gameState 0). Tests then press or hold keys, wait on canvas
 * fields, and check those fields, the campaign data and the record store. The clock checks read
 * missionStartTime, wait 300 ms in a screen that should stop the clock, and expect the value to
 * have moved forward by at least that much.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/** The bundled maps: play, overview map, pause, finish. */
public class MissionIT {

	@Before
	public void captureTheFlag() throws Exception {
		Game.toMenu();
		Game.set("aiPaused", true);
		// New game, the third mission type, the mission list.
		Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(5, Game.get("screenState"));
		// The second mission is locked.
		Game.press(Game.DOWN, Game.FIRE);
		// A locked mission does not start: FIRE leaves the game in the menu state (gameState 1),
		// so UP goes back to the first mission.
		assertTrue(Game.is("gameState", 1));
		Game.press(Game.UP, Game.FIRE);
		Game.await(Game.when("gameState", 0));
	}

	@Test
	public void keysMoveTurnAndFire() throws Exception {
		// 4 * 256 + 128 = 1152; the move check below waits until playerX has grown by more than
		// 256 from its start.
		assertEquals(4 * 256 + 128, Game.get("playerX"));
		assertTrue(Game.is("unitCount", 5));
		assertEquals(40, Game.get("ammo"));
		final int x = (Integer) Game.get("playerX");
		Game.hold(Game.UP, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Integer) Game.get("playerX") > x + 256;
			}
		});
		// RIGHT is held only until heading changes from 0, yet the next line asks that it is
		// already past 24 by then.
		Game.hold(Game.RIGHT, Game.whenNot("heading", 0));
		assertTrue(((Number) Game.get("heading")).intValue() > 24);
		// FIRE is held until exactly one shot is spent, 40 to 39.
		Game.hold(Game.FIRE, Game.when("ammo", 39));
	}

	@Test
	public void mapViewHoldsTheClock() throws Exception {
		Game.press(Game.RIGHT_SOFT);
		assertTrue(Game.is("subState", 6));
		long start = (Long) Game.get("missionStartTime");
		Game.await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object[] images = (Object[]) Game.get("mapImages");
				// The map view must have loaded mapImages[6] before the offset is checked and
				// scrolled.
				return images != null && images[6] != null;
			}
		});
		assertEquals(0, Game.get("mapOffsetX"));
		Game.hold(Game.RIGHT, Game.when("mapOffsetX", 2));
		// These 300 ms in the map view must push missionStartTime forward by at least as much.
		Thread.sleep(300);
		Game.press(Game.FIRE);
		assertTrue(Game.is("subState", 0));
		assertNotNull(Game.get("screenBuffer"));
		assertTrue((Long) Game.get("missionStartTime") >= start + 300);
	}

	@Test
	public void pauseAndResume() throws Exception {
		Game.press(Game.LEFT_SOFT);
		assertTrue(Game.is("subState", 1));
		assertEquals(0, Game.get("screenState"));
		assertEquals(7, Game.get("menuItemCount"));
		long start = (Long) Game.get("missionStartTime");
		Thread.sleep(300);
		Game.press(Game.FIRE);
		assertTrue(Game.is("gameState", 0) && Game.is("subState", 0));
		assertTrue((Long) Game.get("missionStartTime") >= start + 300);
	}

	@Test
	public void wonMissionKeepsTimeUnlocksAndEntersNext() throws Exception {
		Game.hold(Game.UP, Game.when("playerHasFlag", true));
		// DOWN is held until the mission ends (subState -1), after UP has taken the flag.
		Game.hold(Game.DOWN, Game.when("subState", -1));
		Game.press(Game.FIRE);
		assertEquals(6, Game.get("screenState"));
		int time = (Integer) Game.get("elapsedSeconds");
		// Under 900 seconds, the limit that the out-of-time case below goes past with 901 seconds.
		assertTrue(time < 900);
		assertEquals(time, ((int[][][]) Game.data("bestTimes"))[0][2][0]);
		assertEquals(2, ((int[][]) Game.data("missionsDone"))[2][0]);
		byte[] record = Game.store().getRecord(2);
		DataInputStream stored = new DataInputStream(new ByteArrayInputStream(record));
		// Six ints are skipped to reach the stored best time.
		stored.skipBytes(6 * 4);
		assertEquals(time, stored.readInt());
		// restart builds a fresh canvas and manager over the same store, so this checks that the
		// unlock was written and not only kept in memory.
		Object next = Game.field(Game.restart(), "campaign");
		assertEquals(2, ((int[][]) Game.field(next, "missionsDone"))[2][0]);
		// FIRE on the result screen enters the next mission, index 1.
		Game.press(Game.FIRE);
		Game.await(Game.when("gameState", 0));
		assertEquals(1, Game.get("currentMission"));

		// Out of time: nothing is kept, and the menu comes back.
		Game.set("missionStartTime", System.currentTimeMillis() - 901000L);
		// With missionStartTime 901 s in the past, the clock is over 900 and the mission ends on
		// time.
		Game.await(Game.when("subState", -1));
		Game.press(Game.FIRE);
		assertEquals(0, Game.get("screenState"));
		// The failed mission keeps 900 as mission 1's entry, and missionsDone stays 2.
		assertEquals(900, ((int[][][]) Game.data("bestTimes"))[1][2][0]);
		assertEquals(2, ((int[][]) Game.data("missionsDone"))[2][0]);
	}

	@Test
	public void hitStartsTheChaseAndTheTakeOverOfATeamMate() throws Exception {
		// What a hit by opponent 0 sets.
		Game.set("focusUnit", (byte) 0);
		Game.set("attackReady", true);
		Game.await(Game.when("chaseMode", true));
		int[] unitX = (int[]) Game.get("unitX");
		int mateX = unitX[3];
		// RIGHT_SOFT during the chase takes over team mate 3: playerX becomes that mate's x and a
		// countdown starts.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(false, Game.get("chaseMode"));
		assertEquals(true, Game.get("countdownActive"));
		assertEquals(mateX, Game.get("playerX"));
		assertEquals(Game.get("savedPlayerX"), unitX[3]);
		assertEquals(1, Game.get("enemiesAlive"));
		// Play goes on in subState 0 once the countdown ends.
		Game.await(Game.when("countdownActive", false));
		assertTrue(Game.is("subState", 0));
	}
}
