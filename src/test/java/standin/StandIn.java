package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evletix.italk.util.AppConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in back end in-process on a loopback address of its own, the socket on a free port, and waits for
 * the app's callbacks on the main looper.
 */
public final class StandIn {

	private StandIn() {
	}

	public static BackEnd start() throws IOException {
		// a loopback address of its own, so that test runs side by side don't meet on the fixed HTTP ports
		AppConfig.serverHost = "127.0.0." + (2 + new Random().nextInt(250));
		try (ServerSocket probe = new ServerSocket(0)) {
			AppConfig.socketPort = probe.getLocalPort();
		}
		return BackEnd.start("stubs/standin/watches.json", AppConfig.serverHost, AppConfig.socketPort);
	}

	/** Runs the main looper until done holds, for up to ten seconds. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
