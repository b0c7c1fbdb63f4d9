package cn.evvator.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ActivityController<Home> controller;
	Home home;
	JobScheduler scheduler;

	/**
	 * Pairs through Home with auto backup on, which asks for the media permissions.
	 */
	@Before
	public void paired() throws Exception {
		Rig.start();
		controller = Robolectric.buildActivity(Home.class).setup();
		home = controller.get();
		scheduler = home.getSystemService(JobScheduler.class);
		Rig.pair(home, Rig.CODE);
		Rig.until(() -> home.list != null && home.transfer.getText().toString().equals("这里还没有文件，点「上传文件」开始。"));
	}

	/**
	 * Answers the permission request Home made, granting all or nothing.
	 */
	void answer(boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertEquals(Home.PERM, request.requestCode);
		int[] results = new int[request.requestedPermissions.length];
		if (grant) shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
		else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	String status() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return home.status.getText().toString();
	}

	AlertDialog settings() {
		Rig.tap(home, "备份设置");
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void statusLineFollowsThePermissionAnswerAndTheBackup() {
		answer(true);
		assertNotNull(scheduler.getPendingJob(Backup.NOW));
		assertEquals("等待安卓安排备份", status());
		Cloud.prefs(home).edit().putString("info", "12-24 08:00 · 新增 1 项，已备份 0 项").apply();
		assertEquals("12-24 08:00 · 新增 1 项，已备份 0 项", status());
	}

	@Test
	public void logoutFromTheSettingsDialog() {
		answer(true);
		Rig.find(settings().getWindow().getDecorView(), "管理相册权限").performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
		scheduler.cancelAll();
		controller.pause().resume();
		assertNotNull(scheduler.getPendingJob(Backup.NOW));

		AlertDialog dialog = settings();
		assertNotNull(Rig.find(dialog.getWindow().getDecorView(), "相册权限  ·  全部照片和视频"));
		Rig.find(dialog.getWindow().getDecorView(), "退出当前手机").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Cloud.paired(home));
		assertTrue(scheduler.getAllPendingJobs().isEmpty());
		assertNull(home.list);
		assertNotNull(Rig.find(home.getWindow().getDecorView(), "配对并连接"));
	}

	@Test
	public void backupBranches() {
		answer(false);
		assertEquals("未获得相册权限，仍可手动上传", ShadowToast.getTextOfLatestToast());
		assertNull(scheduler.getPendingJob(Backup.REGULAR));
		assertEquals("尚未授予相册权限", status());

		shadowOf(home.getApplication()).grantPermissions(Backup.permissions());
		View dialog = settings().getWindow().getDecorView();
		((Switch) Rig.find(dialog, "允许使用移动流量")).setChecked(false);
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, scheduler.getPendingJob(Backup.REGULAR).getNetworkType());
		((Switch) Rig.find(dialog, "自动备份照片和视频")).setChecked(false);
		assertTrue(scheduler.getAllPendingJobs().isEmpty());
		assertEquals("自动备份已暂停", status());
		Rig.find(dialog, "检查新照片和视频").performClick();
		assertEquals("请先打开自动备份", ShadowToast.getTextOfLatestToast());

		Cloud.prefs(home).edit().remove("tok").apply();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(Rig.find(home.getWindow().getDecorView(), "配对并连接"));
	}
}
