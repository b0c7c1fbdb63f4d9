/*
 * Backs up the device's photos and videos from MediaStore to the cloud service. The scan runs in
 * small batches, one run per scheduled job. run obtains a credential and a member id, then scans
 * the image and video collections in an order that alternates between runs. A local SQLite
 * database is used to skip items already finished and to cache digests of large files. Each batch
 * is prepared, checked against the server for content it already holds, and the rest is uploaded
 * in parallel on a shared pool. Throughout, progress rechecks cancellation and network state and
 * throttles status reports. The counters saved, skipped and unreadable feed the summary written at
 * the end.
 */
package cn.evvator.drive;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlbumScan {
	private static final int BATCH_SIZE = 4;
	// Files above this size are uploaded in parts and their digests are cached.
	private static final long CHUNK = 4194304L;
	/**
	 * Static, so every scan shares these BATCH_SIZE / 2 = 2 upload threads.
	 */
	private static final ExecutorService transfers = Executors.newFixedThreadPool(BATCH_SIZE / 2);
	private final Backup service;
	private final Backup.Task task;
	private final SharedPreferences preferences;
	private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM", Locale.US);
	private SQLiteDatabase history;
	private String credential;
	private String memberScope;
	private int saved;
	private int skipped;
	private int unreadable;
	private long lastReport;
	private long lastNetworkCheck;
	/**
	 * Starts true and is switched off for the rest of this scan once /backup/check answers 404;
	 * after that every item goes through uploadParts.
	 */
	private boolean smallProtocol = true;
	AlbumScan(Backup service, Backup.Task task) {
		this.service = service;
		this.task = task;
		preferences = Cloud.prefs(service);
	}

	void run() throws Exception {
		checkActive();
		Backup.report(service, "正在检查照片和视频");
		credential = Cloud.token(service);
		String member = preferences.getString("memberId", "");
		// Falls back to asking the server, and to "owner" when its reply carries no memberId; the
		// fetched value is not written back to preferences here.
		if (member.isEmpty()) member = Cloud.post(service, "/files?path=", null, null, credential).optString("memberId", "owner");
		// memberScope prefixes every history row key and scan preference key, so records made for
		// one member are never matched for another.
		memberScope = "https://files.example|" + member;
		checkActive();
		String key = "videoFirst:" + memberScope;
		boolean videosFirst = preferences.getBoolean(key, false);
		// The flag is flipped before scanning, so the next run starts with the other collection
		// even if this one fails partway.
		preferences.edit().putBoolean(key, !videosFirst).apply();
		try (SQLiteDatabase db = service.openOrCreateDatabase("history.db", Context.MODE_PRIVATE, null)) {
			// history is only open inside this block; completed, prepare and record all use it and
			// must run from here.
			history = db;
			db.execSQL("CREATE TABLE IF NOT EXISTS done (k TEXT PRIMARY KEY, revision TEXT NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS fingerprints (k TEXT PRIMARY KEY, revision TEXT NOT NULL, digest TEXT NOT NULL)");
			scanCollection(videosFirst);
			scanCollection(!videosFirst);
		}
		checkActive();
		String when = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
		Backup.report(service, when + " · 新增 " + saved + " 项，已备份 " + skipped + " 项" + (unreadable == 0 ? "" : "，未完成 " + unreadable + " 项"));
	}

	/**
	 * Throws InterruptedIOException when the task was cancelled, the thread interrupted, the
	 * pairing token changed or auto backup was turned off; this unwinds the whole scan.
	 */
	void checkActive() throws InterruptedIOException {
		if (task.cancel || Thread.currentThread().isInterrupted() || !task.stillPaired() || !Backup.auto(service))
			throw new InterruptedIOException();
	}

	/**
	 * Synchronized because upload threads call it through this::progress while the scanning thread
	 * also calls it. The network check runs at most once a second, and status reports are written
	 * at most every 1500 ms.
	 */
	synchronized void progress(long sent, long total) throws Exception {
		checkActive();
		long now = SystemClock.elapsedRealtime();
		if (now - lastNetworkCheck >= 1000) {
			lastNetworkCheck = now;
			if (!Backup.mobile(service) && !Backup.wifi(service)) throw new InterruptedIOException();
		}
		if (now - lastReport < 1500) return;
		lastReport = now;
		// A negative sent means hashing; zero sent or unknown total means a transfer is starting;
		// otherwise a percentage, e.g. 2097152 of 8388608 gives 25%.
		String label = sent < 0 ? "正在校验" : sent <= 0 || total <= 0 ? "正在传输" : "正在上传 " + sent * 100 / total + "%";
		Backup.report(service, label + " · 本轮已备份 " + saved + " 项");
	}

	private Item readItem(Cursor cursor, Uri collection, boolean video) {
		long id = cursor.getLong(0);
		long size = cursor.getLong(2);
		// Column 4 is DATE_ADDED in seconds, converted to milliseconds to match DATE_TAKEN.
		long updated = cursor.getLong(4) * 1000;
		Uri uri = ContentUris.withAppendedId(collection, id);
		boolean hasVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
		String key = memberScope + "|" + uri + (hasVolume ? ":" + cursor.getString(8) : "");
		// Any change in size, modification time, added time or (API 30+) generation yields a new
		// revision, so completed misses and the item is uploaded again.
		String revision = size + ":" + cursor.getLong(3) + ":" + cursor.getLong(4) + ":" + (hasVolume ? cursor.getLong(7) : 0);
		long taken = cursor.getLong(5);
		long now = System.currentTimeMillis();
		// A missing or implausible DATE_TAKEN (more than a day ahead) falls back to the added
		// time, and failing that to now; the month string is derived from it.
		if (taken <= 0 || taken > now + 86400000L) taken = updated;
		if (taken <= 0 || taken > now + 86400000L) taken = now;
		String name = Backup.mediaName(cursor.getString(1), cursor.getString(6), video, id);
		return new Item(id, size, uri, key, revision, name, monthFormat.format(new Date(taken)));
	}

	private void scanCollection(boolean video) throws Exception {
		if (!Backup.readable(service, video)) return;
		Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Column positions must stay in step with the indices readItem reads; the last two exist
		// only from API 30.
		String[] columns = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED,
				MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns.GENERATION_MODIFIED, MediaStore.MediaColumns.VOLUME_NAME}
				: new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED,
				MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.MIME_TYPE};
		// Remembers how far an interrupted scan got so the next run resumes there.
		String boundaryKey = "scanBefore:" + memberScope + (video ? ":videos" : ":images");
		// -1 means no interrupted scan to resume.
		long currentBoundary = preferences.getLong(boundaryKey, -1);
		// Skips empty rows, items still being written (API 29+) and trashed items (API 30+).
		String where = MediaStore.MediaColumns.SIZE + ">0" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? " AND " + MediaStore.MediaColumns.IS_PENDING + "=0" : "") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? " AND " + MediaStore.MediaColumns.IS_TRASHED + "=0" : "");
		// Rows come in descending id order, so resuming means taking ids at or below the last
		// saved one; the saved row itself is then skipped through the done table.
		if (currentBoundary >= 0) where += " AND " + MediaStore.MediaColumns._ID + "<=?";
		String[] arguments = currentBoundary < 0 ? null : new String[]{String.valueOf(currentBoundary)};
		try (Cursor cursor = service.getContentResolver().query(collection, columns, where, arguments,
				MediaStore.MediaColumns._ID + " DESC")) {
			// A null cursor counts as one unreadable item and skips the collection.
			if (cursor == null) { unreadable++; return; }
			List<Item> batch = new ArrayList<>(BATCH_SIZE);
			while (cursor.moveToNext()) {
				checkActive();
				Item item = readItem(cursor, collection, video);
				if (completed(item)) { skipped++; continue; }
				batch.add(item);
				// A batch is flushed at four items, or as soon as a file above CHUNK joins it, so
				// a large file is never held back behind later ones.
				if (batch.size() == BATCH_SIZE || item.size > CHUNK) {
					process(batch);
					// Saved only after process returns; if it throws, the boundary stays at the
					// previous batch and that work is redone next run.
					preferences.edit().putLong(boundaryKey, item.id).apply();
					batch.clear();
				}
			}
			if (!batch.isEmpty()) process(batch);
			// A completed pass clears the boundary so the next run starts again from the newest
			// items.
			preferences.edit().remove(boundaryKey).apply();
		}
	}

	/**
	 * True only when the same key was finished at the same revision.
	 */
	private boolean completed(Item item) {
		try (Cursor cursor = history.rawQuery("SELECT 1 FROM done WHERE k=? AND revision=?",
				new String[]{item.key, item.revision})) { return cursor.moveToFirst(); }
	}

	/**
	 * A cached digest for a large file returns a Prepared with null bytes, which steers it to
	 * uploadParts and out of the server presence check.
	 */
	private Cloud.Prepared prepare(Item item) throws Exception {
		boolean chunked = item.size > CHUNK;
		if (chunked) {
			try (Cursor cursor = history.rawQuery(
					"SELECT digest FROM fingerprints WHERE k=? AND revision=?",
					new String[]{item.key, item.revision})) {
				if (cursor.moveToFirst()) return new Cloud.Prepared(item.size, cursor.getString(0), null);
			}
		}
		Cloud.Prepared prepared = Cloud.prepare(service, item.uri, item.size, this::progress);
		// A size differing from the MediaStore row means the file changed underneath; process
		// counts this as unreadable.
		if (prepared.size != item.size) throw new FileNotFoundException("媒体文件已变化");
		// Caching the digest lets a retry after interruption skip rehashing the large file; record
		// removes it once the upload is done.
		if (chunked) history.execSQL("INSERT OR REPLACE INTO fingerprints(k,revision,digest) VALUES(?,?,?)",
				new Object[]{item.key, item.revision, prepared.digest});
		return prepared;
	}

	/**
	 * Only items with in-memory bytes are checked; the returned set holds digests the server
	 * reports as present, and stays empty once smallProtocol is off.
	 */
	private Set<String> alreadyStored(List<Item> batch) throws Exception {
		Set<String> present = new HashSet<>();
		if (!smallProtocol) return present;
		JSONArray files = new JSONArray();
		for (Item item : batch)
			if (item.prepared != null && item.prepared.bytes != null)
				files.put(new JSONObject().put("id", item.prepared.digest).put("size", item.size));
		if (files.length() == 0) return present;
		try {
			JSONArray found = Cloud.post(service, "/backup/check", new JSONObject().put("files", files),
					null, credential).getJSONArray("present");
			for (int index = 0; index < found.length(); index++) present.add(found.getString(index));
		} catch (Cloud.Problem error) {
			if (error.code != 404) throw error;
			smallProtocol = false;
		}
		return present;
	}

	/**
	 * Runs on the pool and never throws; errors are wrapped in the Result so process can classify
	 * them on the scanning thread.
	 */
	private Result transfer(Item item) {
		try {
			progress(0, item.size);
			boolean sent = smallProtocol && item.prepared.bytes != null
					? Cloud.uploadSmall(service, item.name, item.month, item.prepared, credential)
					: Cloud.uploadParts(service, item.uri, item.name, item.month, "", this::progress, credential, item.prepared);
			return new Result(item, sent, null);
		} catch (Exception error) {
			return new Result(item, false, error);
		}
	}

	/**
	 * Synchronized on the same lock progress holds while reading saved.
	 */
	private void record(Item item, boolean newUpload) {
		history.execSQL("INSERT OR REPLACE INTO done(k,revision) VALUES(?,?)", new Object[]{item.key, item.revision});
		if (item.size > CHUNK) history.delete("fingerprints", "k=?", new String[]{item.key});
		synchronized (this) { if (newUpload) saved++; else skipped++; }
	}

	private void process(List<Item> batch) throws Exception {
		for (Item item : batch) {
			checkActive();
			// Items whose file vanished or is no longer permitted keep prepared null and are
			// skipped below.
			try { item.prepared = prepare(item); }
			catch (FileNotFoundException | SecurityException error) { unreadable++; }
		}
		// Forces a cancellation and network check before contacting the server.
		progress(0, 0);
		Set<String> stored = alreadyStored(batch);
		CompletionService<Result> completion = new ExecutorCompletionService<>(transfers);
		List<Future<Result>> submitted = new ArrayList<>();
		try {
			for (Item item : batch) {
				if (item.prepared == null) continue;
				if (stored.contains(item.prepared.digest)) record(item, false);
				else submitted.add(completion.submit(() -> transfer(item)));
			}
			Exception failure = null;
			// Takes exactly as many results as were submitted, in completion order.
			for (int i = 0; i < submitted.size(); i++) {
				Result result = completion.take().get();
				checkActive();
				if (result.error == null) record(result.item, result.sent);
				else if (result.error instanceof FileNotFoundException || result.error instanceof SecurityException) unreadable++;
				else if (result.error instanceof Cloud.Problem
						&& (((Cloud.Problem) result.error).code == 422 || ((Cloud.Problem) result.error).code == 400)) {
					history.delete("fingerprints", "k=?", new String[]{result.item.key});
					unreadable++;
				}
				else if (failure == null) failure = result.error;
			}
			if (failure != null) throw failure;
		} finally {
			// Reached early when checkActive or take throws; unfinished uploads are cancelled with
			// interruption.
			for (Future<Result> item : submitted) if (!item.isDone()) item.cancel(true);
		}
	}

	/**
	 * One MediaStore row; prepared is filled in by process and stays null when the file could not
	 * be read.
	 */
	private static final class Item {
		final long id;
		final long size;
		final Uri uri;
		final String key;
		final String revision;
		final String name;
		final String month;
		Cloud.Prepared prepared;
		Item(long id, long size, Uri uri, String key, String revision,
				String name, String month) {
			this.id = id;
			this.size = size;
			this.uri = uri;
			this.key = key;
			this.revision = revision;
			this.name = name;
			this.month = month;
		}
	}

	private static final class Result {
		final Item item;
		final boolean sent;
		final Exception error;
		Result(Item item, boolean sent, Exception error) {
			this.item = item;
			this.sent = sent;
			this.error = error;
		}
	}
}
