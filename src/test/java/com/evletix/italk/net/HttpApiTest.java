/*
 * Exercises the watch-binding and firewall JSON calls against the backend that StandIn.start()
 * launches, after a real login. setUp logs in through LoginApi, waits for the protobuf reply, and
 * copies its user id, token and session key into the UserSession singleton, which every request
 * body below reads. The backend is stopped after each test. Requests run asynchronously, so the
 * post and bind helpers block in StandIn.await until the Result listener has seen onEnd, then
 * return what onSuccess stored.
 */
package com.evletix.italk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evletix.italk.data.WatchPhoneRsp;
import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.data.api.GetFireWallReq;
import com.evletix.italk.data.api.GetFireWallRsp;
import com.evletix.italk.data.api.SetFireWallReq;
import com.evletix.italk.data.api.WatchBindAppReq;
import com.evletix.italk.data.request.JsonBody;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.request.RequestParams;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * Binding a watch and its call firewall over the JSON calls, as a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
	/**
	 * The one watch id that every request in both tests names, so a bind is seen by the firewall
	 * calls that follow it.
	 */
	private static final int WATCH = 900001;
	private BackEnd backEnd;

	/** Keeps what onSuccess got. */
	static final class Result extends HttpResponseListener {
		/**
		 * Only onSuccess sets this, so it stays null when a call ends without success.
		 */
		Object value;
		/**
		 * The helpers use this as their wait condition, and they read value only after it turns
		 * true.
		 */
		boolean ended;

		@Override
		public void onSuccess(Object t, Response response) {
			value = t;
			super.onSuccess(t, response);
		}

		@Override
		public void onEnd(Response response) {
			ended = true;
			super.onEnd(response);
		}
	}

	@Before
	public void setUp() throws Exception {
		backEnd = StandIn.start();
		AppConfig.init(RuntimeEnvironment.getApplication());
		// A one-slot array lets the anonymous listener store the reply that this thread then polls
		// for.
		byte[][] body = new byte[1][];
		LoginApi.login("13800138000", PasswordEncoder.encode("123456"), "1.0", new HttpListener<byte[]>() {
			@Override
			public void onSuccess(byte[] data, Response<byte[]> response) {
				body[0] = data;
			}
		});
		// login is asynchronous, so the session cannot be filled until the reply bytes have
		// arrived.
		StandIn.await(() -> body[0] != null);
		// The login reply body is a protobuf LoginResponse, and its token and session key go into
		// the request bodies built in the tests.
		Messages.LoginResponse login = Messages.LoginResponse.parseFrom(body[0]);
		UserSession session = UserSession.getInstance();
		session.account = "13800138000";
		session.userId = login.getUserId();
		session.token = login.getToken();
		session.sessionKey = login.getSessionKey();
	}

	@After
	public void tearDown() {
		backEnd.stop();
	}

	/**
	 * Posts body as JSON with the shared headers and decodes the reply into type. It returns
	 * whatever onSuccess received, which the caller casts back to type.
	 */
	private static <T> Object post(String url, Class<T> type, Object body) throws InterruptedException {
		Result r = new Result();
		JsonRequest<T> request = new JsonRequest<T>(url, type).setMethod(HttpMethods.Post)
				.setHeaders(RequestParams.createHeaders()).setHttpBody(new JsonBody(body)).setHttpListener(r);
		HttpExecutor.getInstance().executeAsync(request);
		StandIn.await(() -> r.ended);
		return r.value;
	}

	/**
	 * Binds WATCH for the session user with the given code. The returned BaseRsp has result 1 on
	 * success, or 0 with an error message for a wrong code, as the first test shows.
	 */
	private static BaseRsp bind(int code) throws InterruptedException {
		Result r = new Result();
		UserSession s = UserSession.getInstance();
		HttpApi.bindWatch(s.account, s.userId, WATCH, null, code, r);
		StandIn.await(() -> r.ended);
		return (BaseRsp) r.value;
	}

	@Test
	public void bindWatchWithItsVerifyCode() throws Exception {
		UserSession s = UserSession.getInstance();
		// Port 9039 serves the device-management path, while the firewall calls below go to port
		// 9000 on the same host.
		WatchPhoneRsp phone = (WatchPhoneRsp) post("http://" + AppConfig.serverHost
				+ ":9039/dev_manage/second/get_watch_phone", WatchPhoneRsp.class,
				new WatchBindAppReq(s.account, s.userId, s.token, WATCH));
		assertEquals(1, phone.getResult());
		assertEquals("13900000001", phone.getWatch_mobile());

		// A wrong code is refused first, and the right code, 1234, still binds afterwards, so one
		// failed attempt does not block a later correct one.
		BaseRsp wrong = bind(4321);
		assertEquals(0, wrong.getResult());
		assertFalse(wrong.getErrMsg().isEmpty());
		assertEquals(1, bind(1234).getResult());
	}

	@Test
	public void firewallOfABoundWatch() throws Exception {
		UserSession s = UserSession.getInstance();
		String base = "http://" + AppConfig.serverHost + ":9000/app_manage/second/";
		GetFireWallReq get = new GetFireWallReq(s.token, s.userId, s.sessionKey, WATCH, 1);
		// Before the watch is bound, reading its firewall fails with result 0.
		assertEquals(0, ((GetFireWallRsp) post(base + "getfirewall", GetFireWallRsp.class, get)).getResult());

		// Binding with the correct code makes the firewall readable. The switch starts off and
		// reads back on after setfirewall with true.
		bind(1234);
		assertFalse(((GetFireWallRsp) post(base + "getfirewall", GetFireWallRsp.class, get)).getSwitch_flag());
		SetFireWallReq set = new SetFireWallReq(s.token, s.userId, s.sessionKey, WATCH, 1, true);
		assertEquals(1, ((BaseRsp) post(base + "setfirewall", BaseRsp.class, set)).getResult());
		assertTrue(((GetFireWallRsp) post(base + "getfirewall", GetFireWallRsp.class, get)).getSwitch_flag());
	}
}
