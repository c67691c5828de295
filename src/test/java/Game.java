import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged game in MicroEmulator, as its users do, and reaches into it. The game's
 * classes come from the emulator's own class loader, so their fields are read by name.
 */
public class Game {

	// Keys of MicroEmulator's default device.
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public static Object midlet;
	public static Object canvas;

	/** Starts the game and skips the intro up to the splash screen. */
	public static void start() throws Exception {
		final Object before = midlet;
		Headless.main(new String[]{"target/paintball.jar"});
		await(new Callable<Boolean>() {
			public Boolean call() {
				midlet = MIDletBridge.getCurrentMIDlet();
				return midlet != null && midlet != before && display().getCurrent() != null;
			}
		});
		canvas = field(midlet, "canvas");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				if (is("gameState", -2) && Boolean.TRUE.equals(get("menuReady"))) {
					key("keyPressed", FIRE);
				}
				return is("gameState", 1);
			}
		});
		settle();
	}

	/** Starts the game and answers the splash screen, up to the main menu. */
	public static void toMenu() throws Exception {
		start();
		press(FIRE);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key once the menus have settled. */
	public static void press(int... keys) throws Exception {
		for (int key : keys) {
			key("keyPressed", key);
			key("keyReleased", key);
			settle();
		}
	}

	/** Hands a key to the canvas as the emulator's key events do. */
	public static void key(String event, int key) throws Exception {
		canvas.getClass().getMethod(event, int.class).invoke(canvas, key);
	}

	/** Waits while a menu slides in or is still to be drawn. */
	public static void settle() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !is("gameState", 1) || (!(Boolean) get("menuTransitioning") && !(Boolean) get("menuRedraw")
						&& !(Boolean) get("menuDirty") && get("screenState").equals(get("lastScreenState")));
			}
		});
	}

	/** Holds a key until the condition holds. */
	public static void hold(int key, Callable<Boolean> until) throws Exception {
		key("keyPressed", key);
		try {
			await(until);
		} finally {
			key("keyReleased", key);
		}
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in screen " + get("screenState") + ", state " + get("gameState") + "/" + get("subState"));
			}
			Thread.sleep(20);
		}
	}

	public static Callable<Boolean> when(final String name, final Object value) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return is(name, value);
			}
		};
	}

	public static Callable<Boolean> whenNot(final String name, final Object value) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !is(name, value);
			}
		};
	}

	public static boolean is(String name, Object value) throws Exception {
		Object got = get(name);
		return got instanceof Number ? ((Number) got).intValue() == ((Number) value).intValue() : value.equals(got);
	}

	/** A field of the canvas. */
	public static Object get(String name) throws Exception {
		return canvas == null ? null : field(canvas, name);
	}

	public static void set(String name, Object value) throws Exception {
		find(canvas.getClass(), name).set(canvas, value);
	}

	/** A field of the record store and network manager. */
	public static Object data(String name) throws Exception {
		return field(get("campaign"), name);
	}

	public static Object field(Object owner, String name) throws Exception {
		return find(owner.getClass(), name).get(owner);
	}

	private static Field find(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static RecordStore store() throws Exception {
		return RecordStore.openRecordStore("example.paintball", false);
	}

	/** A second start: the record store and network manager that the game makes on its start, over the same store. */
	public static Object restart() throws Exception {
		ClassLoader loader = canvas.getClass().getClassLoader();
		Class<?> main = loader.loadClass("JaniceMain");
		Class<?> view = loader.loadClass("TacticalCanvas");
		Object fresh = view.getConstructor(main).newInstance(midlet);
		Object manager = loader.loadClass("MapDataManager").getConstructor(main, view).newInstance(midlet, fresh);
		find(view, "campaign").set(fresh, manager);
		return fresh;
	}

	/** Sends the game's HTTP requests to a port of this machine, as the README's start does. */
	public static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	private static ServerSocket lastServer;
	private static final List<Socket> held = new CopyOnWriteArrayList<Socket>();

	/** A server on this machine that answers every request with the body, or never answers when it is null. */
	public static int reply(final byte[] body) throws Exception {
		final ServerSocket socket = lastServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		held.clear();
		Thread server = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket client = socket.accept();
						held.add(client);
						if (body != null) {
							client.getInputStream().read(new byte[4096]);
							OutputStream out = client.getOutputStream();
							out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
							out.write(body);
							client.close();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		server.setDaemon(true);
		server.start();
		return socket.getLocalPort();
	}

	/** Whether the last server of reply() holds a connection. */
	public static Callable<Boolean> held() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !held.isEmpty();
			}
		};
	}

	/** Closes the last server of reply() and the connections that it holds. */
	public static void hangUp() throws Exception {
		lastServer.close();
		for (Socket client : held) {
			client.close();
		}
	}
}
