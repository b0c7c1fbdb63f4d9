/*
 * Runs scheduled photo and video backups as an Android JobService. Static helpers decide from
 * permissions, preferences and the active network whether backup may run. schedule keeps a
 * periodic fifteen-minute job and can add a one-off immediate job. onStartJob admits one run at a
 * time through the running flag and executes a Task on the single-thread lane. onStopJob stops
 * that Task, and the Task reports the outcome and tells the scheduler whether to retry.
 */
package cn.evvator.drive;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.webkit.MimeTypeMap;

import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Backup extends JobService {
	static final String OLD = "android.permission.READ_EXTERNAL_STORAGE";
	static final String PHOTO = "android.permission.READ_MEDIA_IMAGES";
	static final String VIDEO = "android.permission.READ_MEDIA_VIDEO";
	static final String LIMITED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
	static final int REGULAR = 4201;
	static final int NOW = 4202;
	static final AtomicBoolean running = new AtomicBoolean();
	static final ExecutorService lane = Executors.newSingleThreadExecutor();
	final Map<Integer, Task> jobs = new ConcurrentHashMap<>();

	static boolean granted(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Partial "selected photos" access exists only from API 34.
	 */
	static boolean selected(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && granted(context, LIMITED);
	}

	/**
	 * From API 33 either the matching media permission or partial selection is enough; earlier
	 * only the legacy storage permission counts.
	 */
	static boolean readable(Context context, boolean video) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? granted(context, video ? VIDEO : PHOTO) || selected(context)
				: granted(context, OLD);
	}

	static boolean any(Context context) {
		return readable(context, false) || readable(context, true);
	}

	/**
	 * Partial selection alone does not count as full access here.
	 */
	static boolean full(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? granted(context, PHOTO) && granted(context, VIDEO) : granted(context, OLD);
	}

	static String[] permissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			return new String[]{PHOTO, VIDEO, LIMITED};
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) return new String[]{PHOTO, VIDEO};
		return new String[]{OLD};
	}

	static boolean auto(Context context) {
		return Cloud.prefs(context).getBoolean("auto", true);
	}

	static boolean mobile(Context context) {
		return Cloud.prefs(context).getBoolean("mobile", true);
	}

	/**
	 * True only when the active network is Wi-Fi and not metered.
	 */
	static boolean wifi(Context context) {
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
		return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				&& !manager.isActiveNetworkMetered();
	}

	/**
	 * Status text is stored under "info"; each call overwrites the previous message.
	 */
	static void report(Context context, String message) {
		Cloud.prefs(context).edit().putString("info", message).apply();
	}

	/**
	 * Requires any network when mobile data is allowed, otherwise an unmetered one; retries back
	 * off linearly from 60 seconds and the job persists across reboots.
	 */
	static JobInfo.Builder builder(Context context, int id) {
		return new JobInfo.Builder(id, new ComponentName(context, Backup.class))
				.setRequiredNetworkType(mobile(context) ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED)
				.setBackoffCriteria(60000, JobInfo.BACKOFF_POLICY_LINEAR).setPersisted(true);
	}

	static void schedule(Context context, boolean now) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// Both jobs are cancelled whenever backup is off, unpaired or lacks any media permission.
		if (!auto(context) || !Cloud.paired(context) || !any(context)) {
			scheduler.cancel(REGULAR);
			scheduler.cancel(NOW);
			report(context, !auto(context) ? "已暂停备份" : !Cloud.paired(context) ? "配对已失效，请重新连接" : "请授予照片和视频权限");
			return;
		}
		try {
			JobInfo existing = scheduler.getPendingJob(REGULAR);
			int network = mobile(context) ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED;
			// The periodic job is only rebuilt when missing or its network requirement changed, so
			// repeated calls don't restart its period.
			if (existing == null || existing.getNetworkType() != network)
				if (scheduler.schedule(builder(context, REGULAR).setPeriodic(15 * 60 * 1000L).build()) != JobScheduler.RESULT_SUCCESS) throw new IllegalStateException();
			// No immediate job is queued while a run is already in progress.
			if (now && !running.get()) {
				report(context, mobile(context) || wifi(context) ? "等待安卓安排备份" : "等待非计费 Wi-Fi");
				if (scheduler.schedule(builder(context, NOW).setMinimumLatency(0).build()) != JobScheduler.RESULT_SUCCESS)
					throw new IllegalStateException();
			}
		} catch (RuntimeException error) {
			report(context, "系统暂未允许后台任务，请检查电池设置");
		}
	}

	@Override
	public boolean onStartJob(JobParameters parameters) {
		if (!auto(this) || !Cloud.paired(this) || !any(this)) return false;
		if (!mobile(this) && !wifi(this)) {
			report(this, "等待非计费 Wi-Fi");
			return false;
		}
		// Only one Task runs across both job ids; a second start while one runs is declined.
		if (!running.compareAndSet(false, true)) return false;
		Task task = new Task(parameters);
		jobs.put(parameters.getJobId(), task);
		lane.execute(task);
		// True means work continues on the lane, so jobFinished must be called later.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters parameters) {
		Task task = jobs.remove(parameters.getJobId());
		if (task != null) task.stop();
		// Asks the scheduler to reschedule only while backup is still enabled, paired and
		// permitted.
		return auto(this) && Cloud.paired(this) && any(this);
	}

	final class Task implements Runnable {
		final JobParameters parameters;
		/**
		 * Token snapshot taken at creation; stillPaired fails once it is cleared or replaced,
		 * stopping the scan.
		 */
		final String pairing;
		volatile boolean cancel;
		volatile Thread worker;
		Task(JobParameters parameters) {
			this.parameters = parameters;
			pairing = Cloud.prefs(Backup.this).getString("tok", "");
		}
		boolean stillPaired() {
			return !pairing.isEmpty() && pairing.equals(Cloud.prefs(Backup.this).getString("tok", ""));
		}
		void stop() {
			cancel = true;
			Thread thread = worker;
			if (thread != null) thread.interrupt();
		}
		@Override public void run() {
			// Cancelled before the lane reached it: just release the running flag.
			if (cancel) { running.set(false); return; }
			worker = Thread.currentThread();
			boolean reschedule = false;
			try {
				scan(this);
			} catch (Exception error) {
				reschedule = !cancel && stillPaired();
				if (!reschedule) return;
				// A 401 clears the stored token and is never rescheduled.
				boolean unauthorized = error instanceof Cloud.Problem && ((Cloud.Problem) error).code == 401;
				if (!unauthorized && auto(Backup.this) && Cloud.paired(Backup.this) && any(Backup.this)) {
					report(Backup.this, error instanceof InterruptedIOException ? "稍后继续备份"
							: Cloud.error(error) + "，稍后再试");
				} else {
					reschedule = false;
					report(Backup.this, unauthorized ? "配对已失效，请重新连接" :
							error instanceof InterruptedIOException ? "稍后继续备份" : Cloud.error(error) + "，稍后再试");
					if (unauthorized) Cloud.prefs(Backup.this).edit().remove("tok").apply();
				}
			} finally {
				worker = null;
				running.set(false);
				jobs.remove(parameters.getJobId(), this);
				// Clears any interrupt left by stop so the lane thread's next task does not start
				// interrupted.
				Thread.interrupted();
				// When stopped by the system, onStopJob has already answered, so jobFinished is
				// skipped.
				if (!cancel) jobFinished(parameters, reschedule);
			}
		}
	}

	/**
	 * A recognised extension is kept; otherwise one from the MIME type is appended if it is in the
	 * short list, else "video" or "img". E.g. "clip" with video/mp4 becomes "clip.mp4"; a
	 * leading-dot name like ".x" counts as having no suffix.
	 */
	static String mediaName(String displayName, String mimeType, boolean video, long id) {
		String name = displayName == null || displayName.isEmpty()
				? (video ? "VID_" : "IMG_") + id : displayName;
		String suffix = name.lastIndexOf('.') > 0
				? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		if (!suffix.matches("jpe?g|png|gif|webp|avif|bmp|tiff?|heic|heif|dng|raw|orf|cr[23]|nef|arw|rw2|raf|ico|svg|jxl|mp4|m4v|mov|webm|3gpp?2?|3g2|mkv|avi|flv|ts|mpe?g|wmv|m2ts|vob|asf|divx|rmvb|ogv|mxf|m4s|f4v|qt|mjpeg|mts")) {
			String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (extension == null || !extension.matches("png|jpg|jpeg|mp4|webp|mkv|heic|webm"))
				extension = video ? "video" : "img";
			name += "." + extension;
		}
		return name;
	}

	/**
	 * Each Task gets its own AlbumScan, so its counters and history handle start fresh.
	 */
	void scan(Task task) throws Exception {
		new AlbumScan(this, task).run();
	}
}
