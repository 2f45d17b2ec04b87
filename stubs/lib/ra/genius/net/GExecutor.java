// Stand-in for the ra.genius.net library (not served): written from the app's calls only.
package ra.genius.net;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each request on its own background thread, then its handler chain on the main thread.
 */
public class GExecutor {

	private static final GExecutor sInstance = new GExecutor();

	/** Requests whose answer has not reached the main thread yet. */
	private final List<GHttpClient> mRunning = new ArrayList<>();

	public static GExecutor getInstance() {
		return sInstance;
	}

	public void execute(final GHttpClient client) {
		synchronized (mRunning) {
			mRunning.add(client);
		}
		client.onStart();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GBean bean = client.request();
				main.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mRunning) {
							mRunning.remove(client);
						}
						if (client.mCancelled) return;
						client.onFinish();
						client.handle(bean);
					}
				});
			}
		}).start();
	}

	/** Cancels the unfinished requests of the same Context and URI (their chain never runs), then runs client. */
	public void cancelAndExecute(GHttpClient client) {
		synchronized (mRunning) {
			for (GHttpClient c : mRunning) {
				if (c.getContext() == client.getContext() && c.getUri().equals(client.getUri()) && !c.mCancelled) {
					c.mCancelled = true;
					c.onFinish();
				}
			}
		}
		execute(client);
	}
}
