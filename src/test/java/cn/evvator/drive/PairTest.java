package cn.evvator.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairTest {
	@Before
	public void stub() throws Exception {
		Rig.start();
		Rig.put("docs/.keep", new byte[0]).delete();
		Rig.put("a.txt", "hello".getBytes(StandardCharsets.UTF_8));
	}

	Home pairWith(String code) {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Rig.pair(home, code);
		return home;
	}

	@Test
	public void pairingOpensTheListing() throws Exception {
		Home home = pairWith(Rig.CODE);
		Rig.until(() -> Rig.screen(home).contains("李雷的空间 · E 盘可用"));
		assertTrue(Rig.screen(home).contains("2 项"));
		assertEquals("李雷", Cloud.prefs(home).getString("memberName", ""));
		assertEquals("a.txt", home.items.get(1).optString("name"));
	}

	@Test
	public void browsingEntersAFolderAndGoesUp() throws Exception {
		Home home = pairWith(Rig.CODE);
		Rig.until(() -> home.items.size() == 2);
		home.list.performItemClick(null, 0, 0);
		Rig.until(() -> Rig.screen(home).contains("这里还没有文件，点「上传文件」开始。"));
		assertTrue(Rig.screen(home).contains("‹  docs"));
		Rig.tap(home, "‹  docs");
		Rig.until(() -> Rig.screen(home).contains("2 项"));
		assertEquals("", home.dir);
	}

	@Test
	public void pairingErrorsKeepThePairingScreen() throws Exception {
		Home home = pairWith("12345");
		assertEquals("请输入完整的 10 位配对码", ShadowToast.getTextOfLatestToast());
		Home refused = pairWith("9999999999");
		Rig.until(() -> Rig.find(refused.getWindow().getDecorView(), "配对并连接") != null);
		assertEquals("配对码无效", ShadowToast.getTextOfLatestToast());
		assertFalse(Cloud.paired(home));
	}

	@Test
	public void anUnreachableComputerIsShown() throws Exception {
		Cloud.prefs(RuntimeEnvironment.getApplication()).edit().putString("server", "http://127.0.0.1:1").putString("tok", "t").apply();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Rig.until(() -> Rig.screen(home).contains("暂时无法连接电脑"));
		assertEquals("无法连接电脑", ShadowToast.getTextOfLatestToast());
	}
}
