package cn.evvator.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	static final long MARCH = 1742025600000L;

	/**
	 * Stands in for the phone's MediaStore: each row's bytes are a file named by its id.
	 */
	public static class Media extends ContentProvider {
		static File dir;
		static final List<Object[]> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] arguments, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			for (int i = rows.size() - 1; i >= 0; i--) {
				Object[] row = rows.get(i);
				if ((boolean) row[3] != uri.getPath().contains("video")) continue;
				long id = (long) row[0];
				long size = new File(dir, String.valueOf(id)).length();
				Object[] values = new Object[columns.length];
				for (int c = 0; c < columns.length; c++)
					values[c] = switch (columns[c]) {
						case MediaStore.MediaColumns._ID -> id;
						case MediaStore.MediaColumns.DISPLAY_NAME -> row[1];
						case MediaStore.MediaColumns.SIZE -> size;
						case MediaStore.MediaColumns.DATE_TAKEN -> row[2];
						case MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED -> (long) row[2] / 1000;
						case MediaStore.MediaColumns.MIME_TYPE -> (boolean) row[3] ? "video/mp4" : "image/jpeg";
						case MediaStore.MediaColumns.VOLUME_NAME -> "external_primary";
						default -> 1;
					};
				cursor.addRow(values);
			}
			return cursor;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] arguments) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] arguments) { return 0; }
	}

	Application app;

	@Before
	public void phone() throws Exception {
		Rig.start();
		app = RuntimeEnvironment.getApplication();
		Media.dir = Files.createTempDirectory("media").toFile();
		Media.rows.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		shadowOf(app).grantPermissions(Backup.PHOTO, Backup.VIDEO);
		Cloud.pair(app, Rig.CODE);
	}

	static byte[] media(long id, String name, long taken, boolean video, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(id).nextBytes(bytes);
		Files.write(new File(Media.dir, String.valueOf(id)).toPath(), bytes);
		Media.rows.add(new Object[]{id, name, taken, video});
		return bytes;
	}

	/**
	 * Starts the Backup job as the scheduler does and waits for it to finish.
	 */
	static ShadowJobService run() throws Exception {
		Backup service = Robolectric.setupService(Backup.class);
		JobParameters parameters = new JobParameters(null, null, Backup.NOW, new PersistableBundle(), new Bundle(),
				null, 0, false, false, false, null, null, null);
		assertTrue(service.onStartJob(parameters));
		ShadowJobService job = Shadow.extract(service);
		Rig.until(job::getIsJobFinished);
		return job;
	}

	String info() {
		return Cloud.prefs(app).getString("info", "");
	}

	@Test
	public void backupRunPutsPhotosAndVideosInTheMonthsAlbum() throws Exception {
		byte[] one = media(1, "IMG_1.jpg", MARCH, false, 1000);
		byte[] two = media(2, "IMG_2", MARCH, false, 2000);
		byte[] clip = media(3, "VID_3.mp4", MARCH, true, 3000);
		Backup.schedule(app, true);
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		assertTrue(scheduler.getPendingJob(Backup.REGULAR).isPeriodic());
		assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getPendingJob(Backup.NOW).getNetworkType());
		assertFalse(run().getIsRescheduleNeeded());
		File album = new File(Rig.space, "手机相册/202503");
		assertArrayEquals(one, Files.readAllBytes(new File(album, "IMG_1.jpg").toPath()));
		assertArrayEquals(two, Files.readAllBytes(new File(album, "IMG_2.jpg").toPath()));
		assertArrayEquals(clip, Files.readAllBytes(new File(album, "VID_3.mp4").toPath()));
		assertTrue(info(), info().endsWith(" · 新增 3 项，已备份 0 项"));
	}

	@Test
	public void scanSkipsWhatIsHeldAndSendsLargeFilesInParts() throws Exception {
		byte[] held = media(1, "held.jpg", MARCH, false, 500);
		Rig.put("手机相册/202001/old.jpg", held);
		byte[] big = media(2, "big.mp4", MARCH, true, 9 * 1024 * 1024 + 7);
		run();
		assertTrue(info(), info().endsWith(" · 新增 1 项，已备份 1 项"));
		assertArrayEquals(big, Files.readAllBytes(new File(Rig.space, "手机相册/202503/big.mp4").toPath()));
		assertEquals(1, new File(Rig.space, "手机相册/202503").list().length);

		run();
		assertTrue(info(), info().endsWith(" · 新增 0 项，已备份 2 项"));
		assertEquals(1, new File(Rig.space, "手机相册/202503").list().length);
	}

	@Test
	public void refusedPairingUnpairsWithoutRetry() throws Exception {
		media(1, "IMG_1.jpg", MARCH, false, 100);
		Cloud.prefs(app).edit().putString("tok", "expired").apply();
		assertFalse(run().getIsRescheduleNeeded());
		assertFalse(Cloud.paired(app));
		assertEquals("配对已失效，请重新连接", info());
	}
}
