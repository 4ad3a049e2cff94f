/*
 * Starts a BackEnd through StandIn before each test and stops it after, then calls LoginApi and a
 * hand-built register POST. Each request gets a Recorder, and the test waits until its calls list
 * holds "end", so the callbacks have finished before the body or the order is checked. Replies are
 * decoded from the raw bytes with the protobuf classes of Messages and ItalkProtos.
 */
package com.evletix.italk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.BytesRequest;
import com.litesuits.http.request.content.ByteArrayBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import proto.ItalkProtos;
import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * The account calls of LoginApi against the stand-in back end.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginApiTest {
	/**
	 * Reassigned in loginWithTheServerDownFails after being stopped, so tearDown always stops a
	 * running instance.
	 */
	private BackEnd backEnd;

	/** Records the callbacks of one request in order. */
	static final class Recorder extends HttpListener<byte[]> {
		/**
		 * Filled in from the listener callbacks; tests compare the whole list, for example start,
		 * failure, end when the server is down.
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * The raw reply bytes, left null unless onSuccess ran.
		 */
		byte[] body;

		@Override
		public void onStart(com.litesuits.http.request.AbstractRequest<byte[]> request) {
			calls.add("start");
		}

		@Override
		public void onSuccess(byte[] data, Response<byte[]> response) {
			calls.add("success");
			body = data;
		}

		@Override
		public void onFailure(HttpException e, Response<byte[]> response) {
			calls.add("failure");
		}

		@Override
		public void onEnd(Response<byte[]> response) {
			calls.add("end");
		}
	}

	@Before
	public void setUp() throws Exception {
		backEnd = StandIn.start();
	}

	@After
	public void tearDown() {
		backEnd.stop();
	}

	/**
	 * Encodes the password with PasswordEncoder before sending, then waits for "end", which comes
	 * after either success or failure.
	 */
	private static Recorder login(String phone, String password) throws Exception {
		Recorder r = new Recorder();
		LoginApi.login(phone, PasswordEncoder.encode(password), "1.0", r);
		StandIn.await(() -> r.calls.contains("end"));
		return r;
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		Recorder right = login("13800138000", "123456");
		// Exact order is checked: end follows success, and failure does not appear.
		assertEquals(List.of("start", "success", "end"), right.calls);
		Messages.LoginResponse ok = Messages.LoginResponse.parseFrom(right.body);
		assertEquals(1, ok.getCode());
		assertTrue(ok.getUserId() > 0);
		assertFalse(ok.getSessionKey().isEmpty());
		// the launcher's auto-login reads the same reply as ItalkProtos.LoginResponse
		assertEquals(1, ItalkProtos.LoginResponse.parseFrom(right.body).getResultCode());

		// The same number with another password still ends in onSuccess at the HTTP level, since
		// its body parses, but the reply carries code 0 and a message.
		Messages.LoginResponse wrong = Messages.LoginResponse.parseFrom(login("13800138000", "654321").body);
		assertEquals(0, wrong.getCode());
		assertFalse(wrong.getMsg().isEmpty());
	}

	@Test
	public void loginWithTheServerDownFails() throws Exception {
		// Stopping the back end first makes the request fail, so the listener sees failure instead
		// of success.
		backEnd.stop();
		assertEquals(List.of("start", "failure", "end"), login("13800138000", "123456").calls);
		// Restarted so that tearDown has a running back end to stop.
		backEnd = StandIn.start();
	}

	private static ItalkProtos.RegisterResponse register(String phone, String code) throws Exception {
		Recorder r = new Recorder();
		ItalkProtos.RegisterRequest request = ItalkProtos.RegisterRequest.newBuilder().setPhoneNumber(phone)
				.setNickname("Mum").setPassword(PasswordEncoder.encode("abc123")).setVerifyCode(code).setType(0)
				.setOsVersion("15").build();
		// Builds the register call by hand: a POST to port 8001 at /app/login, with headers from
		// LoginApi.buildHeaders for italk.req_phoneregister and the serialized request as the
		// body.
		BytesRequest post = new BytesRequest("http://" + AppConfig.serverHost + ":8001/app/login").setMethod(HttpMethods.Post)
				.setHeaders(LoginApi.buildHeaders("italk.req_phoneregister"))
				.setHttpBody(new ByteArrayBody(request.toByteArray())).setHttpListener(r);
		HttpExecutor.getInstance().executeAsync(post);
		StandIn.await(() -> r.calls.contains("end"));
		return ItalkProtos.RegisterResponse.parseFrom(r.body);
	}

	@Test
	public void verifyCodeThenRegister() throws Exception {
		Recorder code = new Recorder();
		LoginApi.requestVerifyCode("13911112222", 0, code);
		StandIn.await(() -> code.calls.contains("end"));
		assertEquals(1, ItalkProtos.VerifyCodeResponse.parseFrom(code.body).getResult());
		// Reads the code the back end issued for this number and type 0, so the test can send it
		// back.
		String sent = backEnd.verifyCode("13911112222", 0);
		assertNotNull(sent);

		// Picks a code that differs from the issued one: if the issued code is 000000 it sends
		// 000001, so this attempt is rejected with 0 in every case.
		assertEquals(0, register("13911112222", sent.equals("000000") ? "000001" : "000000").getResult());
		// The right code registers the number, after which the new password logs in with code 1.
		assertEquals(1, register("13911112222", sent).getResult());
		assertEquals(1, Messages.LoginResponse.parseFrom(login("13911112222", "abc123").body).getCode());
		// the code is used up, and a registered number gets no new one
		assertEquals(0, register("13911112222", sent).getResult());
		Recorder again = new Recorder();
		LoginApi.requestVerifyCode("13911112222", 0, again);
		StandIn.await(() -> again.calls.contains("end"));
		assertEquals(0, ItalkProtos.VerifyCodeResponse.parseFrom(again.body).getResult());
	}
}
