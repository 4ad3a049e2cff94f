package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import standin.BackEnd;
import standin.StandIn;

/**
 * The app's start, as README gives it: starts the stand-in back end, launches the app from its
 * launcher under Robolectric and prints each screen it goes through and where it lands. With
 * -Daccount= and -Dpassword= it starts as a phone that has signed in before with that account;
 * without, as a phone that has never run the app, which stops at the intro.
 * Run with: mvn -B -q test -Dtest=AppStart [-Daccount=13800138000 -Dpassword=123456]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackEnd backEnd = StandIn.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			AppConfig.init(app);
			String account = System.getProperty("account");
			if (account != null) {
				PreferenceHelper prefs = PreferenceUtil.getPreferences(app);
				prefs.put("splash", false);
				prefs.put("versionCode", 1);
				UserSession session = UserSession.getInstance();
				session.account = account;
				session.password = PasswordEncoder.encode(System.getProperty("password", ""));
				session.save();
			}
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = show(launch);
			// the splash (and the login it starts) may take a few seconds, then moves on
			for (Intent next; (next = following(screen)) != null;) {
				screen = show(next);
			}
			System.out.println("[start] landed on " + screen.getClass().getName()
					+ (UserSession.getInstance().userId == null ? "" : " as user " + UserSession.getInstance().userId));
		} finally {
			backEnd.stop();
		}
	}

	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("[start] " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen this one starts once it has finished its work, or null if it stays. */
	private static Intent following(Activity screen) throws InterruptedException {
		StandIn.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return screen.isFinishing();
		});
		return screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
	}
}
