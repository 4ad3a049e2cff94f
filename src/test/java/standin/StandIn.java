package standin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.net.HttpApi;
import com.evletix.italk.net.HttpResponseListener;
import com.evletix.italk.socket.ConnectionState;
import com.evletix.italk.socket.SocketConnection;
import com.evletix.italk.util.AppConfig;
import com.litesuits.http.response.Response;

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

	/** Binds a watch to the signed-in user with its verify code, as the bind screen does, and checks the server took it. */
	public static void bindWatch(int watch, int code) throws InterruptedException {
		UserSession session = UserSession.getInstance();
		BaseRsp[] bound = new BaseRsp[1];
		HttpApi.bindWatch(session.account, session.userId, watch, null, code, new HttpResponseListener() {
			@Override
			public void onSuccess(Object t, Response response) {
				bound[0] = (BaseRsp) t;
			}
		});
		await(() -> bound[0] != null);
		assertEquals(1, bound[0].getResult());
	}

	/** Closes the socket as a log-out does, so that it does not reconnect, and marks the app logged out. */
	public static void closeSocket() {
		if (SocketConnection.connection != null) {
			SocketConnection.connection.closed = true;
			SocketConnection.connection.disconnect();
			SocketConnection.connection = null;
		}
		ConnectionState.getInstance().connected = false;
		AppConfig.setLoggedIn(false);
	}
}
