/*
 * Stand-in for the game's map and score server. The game asks http://maps.example/maps/...; its
 * JVM reaches this program by http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 *   load.php?userid=..&mapid=..   a 6-character user id (a new one for "000000") and the map file
 *                                 <mapid>.bin from the maps folder, or int 0 and a message
 *   scores.php                    the table as "name,time;" entries, best ten
 *   scores.php?name=..&code=..&time=..&token=..   keeps the entry when the token is good and
 *                                 answers the table, or "enotokay" when it is not
 * Usage: java server.MapServer [port] [maps folder]
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapServer implements Runnable {

	private static final char[] KEY = {9, 3, 14, 0, 7, 12, 5, 10, 1, 15, 6, 2, 11, 4, 13, 8};

	private final ServerSocket socket;
	private final File maps;
	private final List<String> names = new ArrayList<String>();
	private final List<Integer> times = new ArrayList<Integer>();
	private int nextUserId = 100000;

	public MapServer(ServerSocket socket, File maps) {
		this.socket = socket;
		this.maps = maps;
		String[] start = {"Ace", "Blaze", "Cobra", "Dash", "Echo", "Flint", "Ghost", "Hawk", "Iris", "Jet"};
		for (int i = 0; i < start.length; i++) {
			names.add(start[i]);
			times.add(200 + 30 * i);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File maps = new File(args.length > 1 ? args[1] : "stubs/maps");
		new MapServer(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), maps).run();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public synchronized String table() {
		StringBuilder table = new StringBuilder();
		for (int i = 0; i < names.size() && i < 10; i++) {
			table.append(names.get(i)).append(',').append(times.get(i)).append(';');
		}
		return table.toString();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
				String request = in.readLine();
				for (String header = request; header != null && header.length() > 0; header = in.readLine()) {
				}
				if (request == null) {
					continue;
				}
				String uri = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(" HTTP/"));
				byte[] body = answer(uri);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
				out.flush();
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private byte[] answer(String uri) throws Exception {
		int query = uri.indexOf('?');
		String path = query < 0 ? uri : uri.substring(0, query);
		Map<String, String> params = new HashMap<String, String>();
		if (query >= 0) {
			for (String pair : uri.substring(query + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		if (path.endsWith("/load.php")) {
			return loadMap(params.get("userid"), params.get("mapid"));
		}
		if (path.endsWith("/scores.php")) {
			if (params.containsKey("name")) {
				if (!validToken(params.get("token"))) {
					return "enotokay".getBytes("ISO-8859-1");
				}
				addScore(params.get("name"), Integer.parseInt(params.get("time")));
			}
			return table().getBytes("ISO-8859-1");
		}
		return message("Unknown request");
	}

	private byte[] loadMap(String userId, String mapId) throws Exception {
		File map = new File(maps, mapId + ".bin");
		if (mapId == null || !mapId.matches("[0-9]{6}") || !map.isFile()) {
			return message("Unknown map code " + mapId);
		}
		if (userId == null || userId.length() != 6 || userId.equals("000000")) {
			synchronized (this) {
				userId = Integer.toString(++nextUserId);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(userId.getBytes("ISO-8859-1"));
		out.write(Files.readAllBytes(map.toPath()));
		return out.toByteArray();
	}

	private static byte[] message(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(0);
		data.writeUTF(text);
		return out.toByteArray();
	}

	// In each pair of the token, the first char less 'A' is the key char xor the second less 'A'.
	private static boolean validToken(String token) {
		if (token == null || token.length() != 2 * KEY.length) {
			return false;
		}
		for (int i = 0; i < KEY.length; i++) {
			if (token.charAt(2 * i) - 'A' != (KEY[i] ^ (token.charAt(2 * i + 1) - 'A'))) {
				return false;
			}
		}
		return true;
	}

	private synchronized void addScore(String name, int time) {
		int at = 0;
		while (at < times.size() && times.get(at) <= time) {
			at++;
		}
		names.add(at, name);
		times.add(at, time);
	}
}
