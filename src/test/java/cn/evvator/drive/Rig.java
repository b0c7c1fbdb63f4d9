package cn.evvator.drive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub computer from stubs/ once for the test run and drives Home's views.
 */
final class Rig {
	static final String CODE = "1234567890";
	static File root;
	static File space;
	static int port;

	static synchronized void start() throws Exception {
		if (root == null) {
			root = Files.createTempDirectory("computer").toFile();
			space = new File(root, "li");
			Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Computer.java",
					root.getPath(), "0", CODE + "=li:李雷").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
			port = Integer.parseInt(line.replace("listening on ", ""));
		}
		clear(space);
		space.mkdirs();
		Context context = RuntimeEnvironment.getApplication();
		Cloud.prefs(context).edit().clear().putString("server", "http://127.0.0.1:" + port).apply();
	}

	static void clear(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) clear(child);
		file.delete();
	}

	static File put(String path, byte[] bytes) throws Exception {
		File file = new File(space, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Runs the main looper until the condition holds, while Home's pool works in the background.
	 */
	static void until(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		fail("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	static void collect(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	static View find(View view, String text) {
		if (view instanceof TextView && (text == null ? view instanceof EditText : ((TextView) view).getText().toString().equals(text))) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Types the code on the pairing screen and taps 配对并连接.
	 */
	static void pair(Activity home, String code) {
		((EditText) find(home.getWindow().getDecorView(), null)).setText(code);
		tap(home, "配对并连接");
	}

	static void tap(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
	}
}
