// Stands in for the app's event server hosts in tests (a test fixture, not product code): sends
// every https URL whose host ends in ".example" to the local EventServer, with path and query kept;
// other https hosts fail, as there is no outside network here.
package eventserver;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Properties;

public final class ExampleHosts {

	private static final String INSTALLED = "eventserver.hosts";

	private ExampleHosts() {
	}

	/** Starts the server and installs the https handler, once per JVM. */
	public static void install() {
		EventServer.start();
		Properties p = System.getProperties();
		synchronized (p) {
			if (p.getProperty(INSTALLED) == null) {
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
				p.setProperty(INSTALLED, "true");
			}
		}
	}

	private static final class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			if (!u.getHost().toLowerCase(Locale.ROOT).endsWith(".example")) {
				throw new IOException("no outside network: " + u);
			}
			int port = Integer.parseInt(System.getProperty(EventServer.PORT));
			// Opens plain http without TLS, unlike the JDK's own https handler.
			return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
			return openConnection(u);
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}
}
