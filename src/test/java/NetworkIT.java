/*
 * Runs the game against server.MapServer on a free loopback port, started once for the whole class
 * as a daemon thread; Game.proxy routes the game's HTTP through it, and each test starts the game
 * up to the main menu. download() and newBestAverage() are the shared paths: the first types a map
 * code, the second fakes a finished campaign and sends the score, and both wait until screen 13 is
 * left. For unusual answers a test points the proxy at Game.reply, which answers every request
 * with fixed bytes or never answers. After each network step the tests check the screen, the
 * manager's fields, the record store and what a restart reads back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MapServer;

/** Maps and scores against the map and score server's stand-in, and what the next start reads back of them. */
public class NetworkIT {

	/**
	 * Static and shared by every test, so scores kept by one test stay in its table for the tests
	 * that follow.
	 */
	private static MapServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, which getPort reads back for the proxy.
		server = new MapServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), new File("stubs/maps"));
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
	}

	@Before
	public void startGame() throws Exception {
		// Set before the game starts so that its requests reach this server; tests that call
		// Game.reply point the proxy elsewhere afterwards.
		Game.proxy(server.getPort());
		Game.toMenu();
	}

	/** From the main menu or the maps menu: download, the six digits in place of the last ones and the left softkey, then waits out screen 13. */
	private static void download(String code) throws Exception {
		// From the main menu, DOWN and FIRE open the maps menu first; the FIRE below then opens
		// the code entry, screen 11.
		if (Game.is("screenState", 0)) {
			Game.press(Game.DOWN, Game.FIRE);
		}
		Game.press(Game.FIRE);
		assertEquals(11, Game.get("screenState"));
		while (((StringBuffer) Game.get("passwordInput")).length() > 0) {
			Game.press(Game.RIGHT_SOFT);
		}
		for (char digit : code.toCharArray()) {
			// A char widens to its code, so '1' is key 49, which equals the MIDP key code for that
			// digit.
			Game.press(digit);
		}
		Game.press(Game.LEFT_SOFT);
		// Any screen after 13 ends the wait, the maps menu (10) or the message screen (12), so
		// callers assert which one.
		Game.await(Game.whenNot("screenState", 13));
		Game.settle();
	}

	/**
	 * Joins the wrapped messageLines with single spaces, so text that the game wrapped at a space
	 * can be searched as one string.
	 */
	private static String message() throws Exception {
		StringBuffer text = new StringBuffer();
		for (String line : (String[]) Game.get("messageLines")) {
			text.append(line).append(' ');
		}
		return text.toString();
	}

	@Test
	public void downloadedMapIsStoredListedAndPlays() throws Exception {
		download("123456");
		assertEquals(10, Game.get("screenState"));
		assertEquals(1, Game.data("savedCount"));
		int record = ((int[]) Game.data("recordIds"))[0];
		assertEquals(-119, Game.store().getRecord(record)[0]);

		Object next = Game.restart();
		Object manager = Game.field(next, "campaign");
		assertEquals("Yard", ((String[]) Game.field(manager, "titles"))[0]);
		assertEquals("123456", ((String[]) Game.field(manager, "mapCodes"))[0]);
		// 100001 is the first id this server hands out: nextUserId starts at 100000 and is raised
		// before use.
		assertEquals("100001", Game.field(manager, "userId"));

		// Keys still go to the running canvas, not to the restarted one; DOWN and FIRE open the
		// downloaded maps, screen 14.
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(14, Game.get("screenState"));
		assertEquals("Yard", ((String[]) Game.get("levelLines"))[0]);
		// Back to the menu, new game, the first mission type: the map ends the list, and it plays.
		Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.UP, Game.FIRE, Game.FIRE);
		// The downloaded map comes after eleven bundled missions, at index 11, which
		// currentMission confirms below.
		assertEquals("Yard", ((String[]) Game.get("levelLines"))[11]);
		Game.set("aiPaused", true);
		Game.press(Game.UP, Game.FIRE);
		Game.await(Game.when("gameState", 0));
		assertEquals(11, Game.get("currentMission"));
		// 2 units and 50 shots, unlike the bundled first mission's 5 and 40.
		assertTrue(Game.is("unitCount", 2));
		assertEquals(50, Game.get("ammo"));
		// Paused: maps, downloaded maps and back put the cursor on "downloaded maps".
		Game.press(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
		assertEquals(14, Game.get("screenState"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(10, Game.get("screenState"));
		assertEquals(1, Game.get("menuCursor"));
	}

	@Test
	public void unknownCodeShowsTheServersTextAndKeepsTheMaps() throws Exception {
		download("123456");
		int record = ((int[]) Game.data("recordIds"))[0];
		// No map file has this code, so the server answers int 0 and a message that names the
		// code.
		download("654321");
		assertEquals(12, Game.get("screenState"));
		assertTrue(message(), message().contains(((String[]) Game.data("messages"))[0]));
		assertTrue(message(), message().contains("654321"));
		// The failed download leaves the stored slot, its record id and its title unchanged.
		assertEquals(1, Game.data("savedCount"));
		assertEquals(record, ((int[]) Game.data("recordIds"))[0]);
		assertEquals("Yard", ((String[]) Game.data("titles"))[0]);
		Game.press(Game.FIRE);
		assertEquals(10, Game.get("screenState"));
	}

	@Test
	public void deleteFreesSlotAndRecord() throws Exception {
		download("123456");
		int record = ((int[]) Game.data("recordIds"))[0];
		// From the maps menu: DOWN and FIRE open the downloaded maps, FIRE on the map opens screen
		// 15, and FIRE there deletes it.
		Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
		assertEquals(15, Game.get("screenState"));
		Game.press(Game.FIRE);
		assertEquals(10, Game.get("screenState"));
		assertEquals(0, Game.data("savedCount"));
		// The freed slot reads -1, and the record is gone from the store, so getRecord must throw
		// InvalidRecordIDException.
		assertEquals(-1, ((int[]) Game.data("recordIds"))[0]);
		try {
			Game.store().getRecord(record);
			fail("record kept");
		} catch (InvalidRecordIDException e) {
		}
		assertEquals(0, Game.field(Game.field(Game.restart(), "campaign"), "savedCount"));
		// With none left, "downloaded maps" shows the help message.
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(12, Game.get("screenState"));
	}

	@Test
	public void refreshMergesTheServersTable() throws Exception {
		// Two DOWNs and FIRE open the high scores, screen 18; FIRE there refreshes from the
		// server, and the wait ends when the game is back on 18.
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(18, Game.get("screenState"));
		Game.press(Game.FIRE);
		Game.await(Game.when("screenState", 18));
		Game.settle();
		assertEquals("1.Ace", ((String[]) Game.get("highscoreLines"))[0]);
		Object manager = Game.field(Game.restart(), "campaign");
		// The server's starting table runs from Ace at 200 to Jet, tenth, at 200 + 30 * 9 = 470.
		assertEquals("Jet", ((String[]) Game.field(manager, "scoreNames"))[9]);
		assertEquals(200, ((int[]) Game.field(manager, "scores"))[0]);
		// A table of fewer than ten entries goes on top of the stored one.
		Game.proxy(Game.reply("Kim,150;Lee,160;Max,170;".getBytes("ISO-8859-1")));
		Game.press(Game.FIRE);
		Game.await(Game.when("screenState", 18));
		assertEquals("Kim", ((String[]) Game.data("scoreNames"))[0]);
		// Three entries at 150, 160 and 170 push Ace from index 0 to 3.
		assertEquals("Ace", ((String[]) Game.data("scoreNames"))[3]);
	}

	/** Wins the last team mission with every team mission unlocked, which makes a new best average. */
	private static void newBestAverage() throws Exception {
		// Writes straight into the manager's arrays: every team mission done on all three
		// difficulties and each best time set to 300, so the win below must bring the average
		// under 300.
		int[][][] times = (int[][][]) Game.data("bestTimes");
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			((int[][]) Game.data("missionsDone"))[1][difficulty] = 11;
			for (int mission = 0; mission < 11; mission++) {
				times[mission][1][difficulty] = 300;
			}
		}
		Game.set("aiPaused", true);
		Game.press(Game.FIRE, Game.DOWN, Game.FIRE, Game.UP, Game.FIRE);
		Game.await(Game.when("gameState", 0));
		assertEquals(10, Game.get("currentMission"));
		// All opponents out.
		Game.set("friendsAlive", 0);
		Game.await(Game.when("subState", -1));
		Game.press(Game.FIRE);
		assertEquals(6, Game.get("screenState"));
		assertTrue((Integer) Game.data("bestAverage") < 300);
		// Still true after the win; the two tests below check that a sent score clears it and a
		// refused one keeps it.
		assertEquals(true, Game.data("scoresChanged"));
		Game.press(Game.FIRE);
		assertEquals(19, Game.get("screenState"));
		Game.press(Game.FIRE);
		((TextField) Game.get("nameField")).setString("Tester");
		((TextField) Game.get("codeField")).setString("t@example");
		// Game's keys go only to the canvas, so the form's command is fired by calling
		// commandAction with the canvas's setupCommand and setupForm.
		Game.canvas.getClass().getMethod("commandAction", javax.microedition.lcdui.Command.class, javax.microedition.lcdui.Displayable.class)
				.invoke(Game.canvas, Game.get("setupCommand"), Game.get("setupForm"));
		Game.await(Game.whenNot("screenState", 13));
		Game.settle();
	}

	@Test
	public void bestAverageIsSentAndTheTableComesBack() throws Exception {
		newBestAverage();
		assertEquals(0, Game.get("screenState"));
		int average = (Integer) Game.data("bestAverage");
		// The table is made of name,time; entries, so this finds the entry with the exact average.
		assertTrue(server.table(), server.table().contains(";Tester," + average + ";"));
		assertTrue(java.util.Arrays.asList((String[]) Game.data("scoreNames")).contains("Tester"));
		assertEquals(false, Game.data("scoresChanged"));
	}

	@Test
	public void refusedSendShowsTheMessage() throws Exception {
		// The proxy now answers enotokay, the same answer the server gives for a bad token.
		Game.proxy(Game.reply("enotokay".getBytes("ISO-8859-1")));
		newBestAverage();
		assertEquals(12, Game.get("screenState"));
		assertTrue(message(), message().contains(((String[]) Game.data("messages"))[1]));
		assertEquals(true, Game.data("scoresChanged"));
	}

	@Test
	public void cancelReturnsToThePreviousScreen() throws Exception {
		// reply(null) accepts connections but never answers, so the download stays on screen 13.
		Game.proxy(Game.reply(null));
		Game.press(Game.DOWN, Game.FIRE, Game.FIRE, '1', '2', '3', '4', '5', '6', Game.LEFT_SOFT);
		assertEquals(13, Game.get("screenState"));
		Thread worker = (Thread) Game.data("worker");
		// The worker and a copy of the slots are taken before the cancel so that both can be
		// checked after it.
		int[] slots = ((int[]) Game.data("recordIds")).clone();
		// The cancel is pressed only after the request has reached the server.
		Game.await(Game.held());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(10, Game.get("screenState"));
		// The held connection fails after the cancel, and that changes nothing.
		Game.hangUp();
		// Closing the server socket makes the worker's request fail; the join waits up to 20 s and
		// the thread must have ended.
		worker.join(20000);
		assertFalse(worker.isAlive());
		Game.settle();
		// The late failure must neither switch to the message screen nor store a map.
		assertEquals(10, Game.get("screenState"));
		assertEquals(0, Game.data("savedCount"));
		assertArrayEquals(slots, (int[]) Game.data("recordIds"));
	}
}
