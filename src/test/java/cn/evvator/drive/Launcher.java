package cn.evvator.drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts Home in its host, Robolectric, against the computer at -Dserver, pairs with
 * -Dcode when given, and prints what the screen says (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Cloud.prefs(RuntimeEnvironment.getApplication()).edit().putString("server", System.getProperty("server", "http://127.0.0.1:8080")).apply();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		System.out.println(Rig.screen(home));
		String code = System.getProperty("code", "");
		if (code.isEmpty()) return;
		Rig.pair(home, code);
		Rig.until(() -> !Rig.screen(home).contains("正在连接") && !Rig.screen(home).contains("正在读取文件"));
		System.out.println(Rig.screen(home));
	}
}
