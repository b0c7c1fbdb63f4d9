package cn.evvator.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * Stands in for the system's documents provider: content://docs/<name> is a file in dir.
	 */
	public static class Docs extends ContentProvider {
		static File dir;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] arguments, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[]{uri.getLastPathSegment()});
			return cursor;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] arguments) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] arguments) { return 0; }
	}

	Home home;

	@Before
	public void browse() throws Exception {
		Rig.start();
		Docs.dir = Files.createTempDirectory("docs").toFile();
		Robolectric.setupContentProvider(Docs.class, "docs");
		Rig.put("docs/a.txt", "hello".getBytes(StandardCharsets.UTF_8));
		Cloud.pair(RuntimeEnvironment.getApplication(), Rig.CODE);
		home = Robolectric.buildActivity(Home.class).setup().get();
		Rig.until(() -> home.items.size() == 1);
		home.list.performItemClick(null, 0, 0);
		Rig.until(() -> home.items.size() == 1 && "docs".equals(home.dir) && !home.transfer.getText().toString().startsWith("正在"));
	}

	/**
	 * Answers the picker Home opened with the given documents.
	 */
	void answer(String action, String... names) {
		Intent picker = shadowOf(home).getNextStartedActivity();
		assertEquals(action, picker.getAction());
		Intent data = new Intent();
		ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/" + names[0]));
		for (int i = 1; i < names.length; i++) clip.addItem(new ClipData.Item(Uri.parse("content://docs/" + names[i])));
		if (names.length == 1) data.setData(clip.getItemAt(0).getUri());
		else data.setClipData(clip);
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, data);
	}

	@Test
	public void downloadSavesTheFile() throws Exception {
		home.list.performItemClick(null, 0, 0);
		answer(Intent.ACTION_CREATE_DOCUMENT, "saved.txt");
		Rig.until(() -> "已保存到选择的位置".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(Docs.dir, "saved.txt").toPath()));
	}

	@Test
	public void uploadPutsEachFileInTheFolderShown() throws Exception {
		Files.write(new File(Docs.dir, "one.jpg").toPath(), new byte[]{1, 2, 3});
		Files.write(new File(Docs.dir, "二.txt").toPath(), "二".getBytes(StandardCharsets.UTF_8));
		Rig.tap(home, "上传文件");
		answer(Intent.ACTION_OPEN_DOCUMENT, "one.jpg", "二.txt");
		Rig.until(() -> "已上传 2 个文件".equals(ShadowToast.getTextOfLatestToast()) && home.items.size() == 3);
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Rig.space, "docs/one.jpg").toPath()));
		assertArrayEquals("二".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(Rig.space, "docs/二.txt").toPath()));
	}

	@Test
	public void refusedTransfers() throws Exception {
		new File(Rig.space, "docs/a.txt").delete();
		home.list.performItemClick(null, 0, 0);
		answer(Intent.ACTION_CREATE_DOCUMENT, "gone.txt");
		Rig.until(() -> "文件已不存在".equals(ShadowToast.getTextOfLatestToast()));
		Rig.until(() -> Rig.screen(home).contains("这里还没有文件"));

		Cloud.prefs(home).edit().putString("tok", "expired").apply();
		Files.write(new File(Docs.dir, "one.jpg").toPath(), new byte[]{1});
		Rig.tap(home, "上传文件");
		answer(Intent.ACTION_OPEN_DOCUMENT, "one.jpg");
		Rig.until(() -> Rig.find(home.getWindow().getDecorView(), "配对并连接") != null);
		assertEquals("配对已失效，请重新连接", ShadowToast.getTextOfLatestToast());
	}
}
