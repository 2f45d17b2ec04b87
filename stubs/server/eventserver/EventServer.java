// Stands in for the app's event server in tests (a test fixture, not product code): one in-process
// HTTP server per JVM on 127.0.0.1 and a free port, its state (EventApi) first read from seed.json.
// Robolectric may load this class again in its sandbox class loader, so the port and the server's
// entry point are kept in the System properties, which every class loader shares.
package eventserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class EventServer {

	static final String PORT = "eventserver.port";
	private static final String HOOK = "eventserver.hook";
	/** Name of the session cookie that login sets. */
	public static final String COOKIE = "wgc_session";
	private static final EventServer INSTANCE = new EventServer();

	private EventServer() {
	}

	/** Starts the server once per JVM (later calls only return it). */
	public static EventServer start() {
		Properties p = System.getProperties();
		synchronized (p) {
			if (!(p.get(HOOK) instanceof Function)) {
				try {
					EventApi api = new EventApi();
					HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
					server.createContext("/", api);
					server.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "eventserver");
						t.setDaemon(true);
						return t;
					}));
					server.start();
					p.put(HOOK, (Function<Object[], Object>) api::hook);
					p.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	private static Object call(Object... args) {
		start();
		return ((Function<Object[], Object>) System.getProperties().get(HOOK)).apply(args);
	}

	public static int port() {
		start();
		return Integer.parseInt(System.getProperty(PORT));
	}

	/** Drops sessions, uploads and everything posted, and reloads the seed. */
	public static void reset() {
		call("reset");
	}

	/**
	 * Changes one stored field, e.g. set("app", 1, "version_android", "9.0.0"); set("app", 1,
	 * "fail POST user", 500) makes that call answer with that status (0 or reset() ends it).
	 */
	public static void set(String table, int id, String field, Object value) {
		call("set", table, id, field, value);
	}

	/** The stored row as JSON text (a user with its password), or null. */
	public static String get(String table, int id) {
		return (String) call("get", table, id);
	}

	/** Opens a session for a seeded user and returns the value of the COOKIE cookie, or null. */
	public static String login(String email) {
		return (String) call("login", email);
	}
}
