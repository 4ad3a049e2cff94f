// Stand-in back end (the app's socket and HTTP server, which can't be had here): the account calls on port 8001.
package standin;

import com.google.protobuf.InvalidProtocolBufferException;

import proto.ItalkProtos;
import protocol.Messages;

/**
 * Login, verification codes, register and reset password; the op header names the operation. The
 * body is a ResetPasswordRequest for a reset, else a RegisterRequest (LoginApi sends login and
 * verification-code requests in it too). A verification code can't be sent by SMS here: it is
 * printed to the log.
 */
final class Accounts {

	private Accounts() {
	}

	/** The reply body for one call, or null for an unknown operation or body. */
	static byte[] answer(BackEnd b, String op, byte[] body) {
		try {
			if ("italk.req_resetpasswd".equals(op)) {
				ItalkProtos.ResetPasswordRequest in = ItalkProtos.ResetPasswordRequest.parseFrom(body);
				String why = setPassword(b, false, in.getPhone(), null, in.getPassword(), in.getVerifyCode());
				return ItalkProtos.ResetPasswordResponse.newBuilder().setResult(why.isEmpty() ? 1 : 0).setMsg(why).build()
						.toByteArray();
			}
			return answer(b, op, ItalkProtos.RegisterRequest.parseFrom(body));
		} catch (InvalidProtocolBufferException e) {
			return null;
		}
	}

	private static byte[] answer(BackEnd b, String op, ItalkProtos.RegisterRequest in) {
		String phone = in.getPhoneNumber();
		BackEnd.User user = b.accounts.get(phone);
		if ("italk.req_login".equals(op)) {
			if (user == null || !user.password.equals(in.getPassword())) {
				return Messages.LoginResponse.newBuilder().setCode(0).setMsg("wrong phone number or password").build()
						.toByteArray();
			}
			user.token = BackEnd.newKey();
			user.sessionKey = BackEnd.newKey();
			BackEnd.log("login " + phone + " as user " + user.id);
			return Messages.LoginResponse.newBuilder().setCode(1).setMsg("").setUserId(user.id).setToken(user.token)
					.setSessionKey(user.sessionKey).setNickname(user.nickname).setHeadUrl(user.headUrl).build()
					.toByteArray();
		}
		if ("italk.req_verifycode".equals(op)) {
			String why = in.getType() == 0 && user != null ? "phone number already registered"
					: in.getType() != 0 && user == null ? "no account with this phone number" : null;
			if (why == null) {
				String code = String.format("%06d", b.random.nextInt(1000000));
				b.verifyCodes.put(phone + "/" + in.getType(), code);
				BackEnd.log("verification code for " + phone + (in.getType() == 0 ? " (register): " : " (reset): ") + code);
			}
			return ItalkProtos.VerifyCodeResponse.newBuilder().setResult(why == null ? 1 : 0).setMsg(why == null ? "" : why)
					.build().toByteArray();
		}
		if ("italk.req_phoneregister".equals(op)) {
			String why = setPassword(b, true, phone, in.getNickname(), in.getPassword(), in.getVerifyCode());
			return ItalkProtos.RegisterResponse.newBuilder().setResult(why.isEmpty() ? 1 : 0).setMsg(why).build()
					.toByteArray();
		}
		return null;
	}

	/** Registers an account or resets its password, given the code issued for it; "" or why not. */
	private static String setPassword(BackEnd b, boolean register, String phone, String nickname, String password,
			String verifyCode) {
		BackEnd.User user = b.accounts.get(phone);
		String key = phone + "/" + (register ? 0 : 1);
		String code = b.verifyCodes.get(key);
		if (code == null || !code.equals(verifyCode)) {
			return "wrong verification code";
		}
		if (register == (user != null)) {
			return register ? "phone number already registered" : "no account with this phone number";
		}
		b.verifyCodes.remove(key);
		if (register) {
			user = b.newUser(phone, nickname);
		}
		user.password = password;
		BackEnd.log((register ? "registered " : "password reset for ") + phone + ", user " + user.id);
		return "";
	}
}
