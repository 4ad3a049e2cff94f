/*
 * Two behaviours of ChatMsg are covered here. A voice stream is fed through setTmpData, with code
 * 1 starting a stream and code 3 ending it, and then check() writes an AMR file whose path comes
 * back from getData() and whose length in seconds comes back from getRcdTime(). getStrTime formats
 * a yyyyMMddHHmmss time as HH:mm for today, with 昨天 for yesterday, a weekday a few days back, or
 * the date further back, all in GMT+8.
 */
package com.evletix.italk.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A received voice message is put together from streamed pieces, and chat rows show their time
 * relative to today.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMsgTest {

	@Before
	public void setUp() {
		AppConfig.init(RuntimeEnvironment.getApplication());
		// The signed-in user is 1001, which differs from the sender 2002 set below.
		UserSession.getInstance().userId = 1001;
		UserSession.getInstance().save();
	}

	/**
	 * The 6-byte magic that opens an AMR file.
	 */
	private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	/** The given number of AMR-NB 12.2 kbit/s frames of 20 ms each. */
	private static byte[] frames(int frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++) {
			// The frame header byte is frame type 7 in bits 3 to 6 plus quality bit 4 (7 << 3 | 4
			// = 60); with a 31-byte payload each frame is 32 bytes.
			out.write(7 << 3 | 4);
			out.write(new byte[31], 0, 31);
		}
		return out.toByteArray();
	}

	@Test
	public void voiceStreamBecomesAnAmrFileWithItsDuration() throws Exception {
		// 130 frames make 4160 bytes and 2.6 s of voice per piece.
		byte[] voice = frames(130);
		ChatMsg msg = new ChatMsg();
		msg.setUserId(2002);
		msg.setMsgType(ChatMsg.MSG_TYPE_VOICE);

		// Bytes left from an earlier stream are dropped when a new one starts (code 1).
		msg.setTmpData(new byte[] { 9, 9, 9 });
		msg.setTmpDataCode(1);
		msg.check();
		// The pieces, larger together than the first 50 KB buffer, arrive in order.
		msg.setTmpData(AMR_HEADER);
		// 200 pieces of 4160 bytes come to 832000 bytes, well past 50 KB.
		for (int i = 0; i < 200; i++) {
			msg.setTmpData(voice);
		}
		msg.setTmpDataCode(3);
		msg.check();

		File file = new File(msg.getData());
		assertTrue(file.getName().endsWith(".amr"));
		byte[] written = Files.readAllBytes(file.toPath());
		// The expected length is 6 + 832000 = 832006; the three leftover bytes from the earlier
		// stream must not appear.
		assertEquals(AMR_HEADER.length + voice.length * 200, written.length);
		byte[] first = new byte[voice.length];
		// The bytes right after the header must be the first piece, so the pieces were joined in
		// order.
		System.arraycopy(written, AMR_HEADER.length, first, 0, first.length);
		assertArrayEquals(voice, first);
		// 200 x 130 frames of 20 ms = 520 s.
		assertEquals(520, msg.getRcdTime());
	}

	/**
	 * The current time in GMT+8 with the hour and minute set to 09:05 and then moved back by the
	 * given days; the seconds are left as they are.
	 */
	private static String timeDaysAgo(int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 5);
		c.add(Calendar.DAY_OF_MONTH, -days);
		return format.format(c.getTime());
	}

	private static String shownTime(String time) {
		ChatMsg msg = new ChatMsg();
		msg.setTime(time);
		return msg.getStrTime();
	}

	@Test
	public void timeIsShownRelativeToToday() {
		assertEquals("09:05", shownTime(timeDaysAgo(0)));
		assertEquals("昨天 09:05", shownTime(timeDaysAgo(1)));

		String threeDaysAgo = timeDaysAgo(3);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		c.add(Calendar.DAY_OF_MONTH, -3);
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday), so subtracting 1 indexes this array.
		String[] weekdays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		assertEquals(weekdays[c.get(Calendar.DAY_OF_WEEK) - 1] + " 09:05", shownTime(threeDaysAgo));

		String old = timeDaysAgo(30);
		// Thirty days back, the expected text is yyyy-MM-dd rebuilt from the input string,
		// followed by the time.
		assertEquals(old.substring(0, 4) + "-" + old.substring(4, 6) + "-" + old.substring(6, 8) + " 09:05",
				shownTime(old));
	}
}
