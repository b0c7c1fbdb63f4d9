/*
 * A single activity that builds its whole interface in code and shows either a pairing screen or a
 * file browser, chosen by Cloud.paired. Each screen switch calls reset(), which replaces the
 * content view, and then rebuilds the view fields. Network work runs in order on one background
 * thread. Results come back through main(), which drops them once the activity is finishing or
 * destroyed. The sequence counter makes stale listing results get ignored, and busy blocks
 * navigation, listing and picking while a transfer runs. The folder path and the pending transfer
 * targets are kept in saved state, and refreshStatus polls the backup status every 2 seconds while
 * the activity is resumed.
 */
package cn.evvator.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class Home extends Activity {
    static final int BG = 0xfff7f9f6;
    static final int DARK = 0xff193d35;
    static final int MUTED = 0xff61756f;
    static final int GREEN = 0xff116b54;
    static final int PALE = 0xffe2f1e8;
    static final int LINE = 0xffdbe6df;
    static final int WHITE = 0xffffffff;
    /**
     * Request codes: PERM tags the media permission request, and UPLOAD and DOWNLOAD tell apart
     * document picker results in onActivityResult.
     */
    static final int PERM = 101;
    static final int UPLOAD = 102;
    static final int DOWNLOAD = 103;
    /**
     * A single thread means pairing, listing and transfers run strictly in submission order, so a
     * listing queued behind a long upload waits for it to finish.
     */
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout page;
    ListView list;
    TextView space;
    TextView status;
    TextView transfer;
    ProgressBar bar;
    Button upload;
    FilesAdapter adapter;
    /**
     * Relative path of the folder being browsed, with segments joined by '/'; the empty string is
     * the root.
     */
    String dir = "";
    /**
     * Set just before the save picker launches and read in onActivityResult; it is saved in
     * instance state so it survives recreation while the picker is open.
     */
    String downloadPath = "";
    /**
     * Folder captured when the open picker launches, so uploads go to the folder that was shown
     * then, even if dir has changed since.
     */
    String folderForUpload = "";
    /**
     * True from the start of a transfer until the posted finally block clears it; up, open, pick
     * and load all return early while it is set.
     */
    boolean busy;
    final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * elapsedRealtime of the last progress update that passed the throttle in showProgress.
     */
    long tick;
    /**
     * Generation counter, bumped by showPair, load and each transfer start; an async listing
     * applies its result only if the counter still equals the value it captured.
     */
    int sequence;
    /**
     * Set when the app details settings screen is opened, so that onResume reschedules backup once
     * after returning.
     */
    boolean returningFromSettings;
    private OnBackInvokedCallback callback;

    /**
     * Repeats every 2 seconds on the main thread and re-posts itself; onPause removes it and
     * onResume restarts it.
     */
    final Runnable refreshStatus = new Runnable() {
        @Override public void run() {
            if (isDestroyed() || isFinishing()) return;
            if (status != null) {
                String text = Backup.auto(Home.this) ? (Backup.any(Home.this) ? Cloud.prefs(Home.this).getString("info", "等待备份") : "尚未授予相册权限") : "自动备份已暂停";
                status.setText(text);
            }
            // list is non-null only on the browser screen, and showPair nulls it, so this switches
            // to pairing once when pairing is lost; the busy check avoids tearing down the screen
            // mid-transfer.
            if (!Cloud.paired(Home.this) && list != null && !busy) showPair();
            ui.postDelayed(this, 2000);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            dir = saved.getString("dir", "");
            downloadPath = saved.getString("download", "");
            folderForUpload = saved.getString("upload", "");
        }
        // On a paired start the browser is built and backup is scheduled; otherwise only the
        // pairing screen appears.
        if (Cloud.paired(this)) { home(); Backup.schedule(this, true); } else showPair();
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("dir", dir);
        out.putString("download", downloadPath);
        out.putString("upload", folderForUpload);
    }

    @Override public void onResume() {
        super.onResume();
        // Removing first ensures repeated resumes never run two polling chains at once.
        ui.removeCallbacks(refreshStatus);
        ui.post(refreshStatus);
        if (returningFromSettings && Cloud.paired(this)) {
            returningFromSettings = false;
            Backup.schedule(this, true);
        }
    }

    @Override public void onPause() {
        super.onPause();
        ui.removeCallbacks(refreshStatus);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks only; clearing the handler drops callbacks already posted, and
        // main() also checks isDestroyed for later posts.
        pool.shutdown();
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * Converts dp to pixels with rounding, e.g. 14 dp at density 2.75 gives 38.5, which rounds to
     * 39 px.
     */
    int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }
    GradientDrawable bg(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        // A stroke argument of 0 means no border, which is how the filled primary button and the
        // pale cards are drawn.
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }
    LinearLayout box(boolean horizontal) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (horizontal) l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }
    TextView text(String value, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setText(value);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        t.setLineSpacing(dp(2), 1);
        return t;
    }
    Button button(String value, boolean primary, View.OnClickListener click) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(value);
        b.setTextSize(14);
        b.setTextColor(primary ? WHITE : GREEN);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(14), dp(7), dp(14), dp(7));
        b.setBackground(bg(primary ? GREEN : WHITE, 12, primary ? 0 : LINE));
        b.setStateListAnimator(null);
        b.setOnClickListener(click);
        return b;
    }
    /**
     * Non-negative sizes are dp; negative values pass through unchanged as MATCH_PARENT (-1) or
     * WRAP_CONTENT (-2). The last argument becomes a left margin in a row and a top margin in a
     * column.
     */
    void add(LinearLayout parent, View child, int width, int height, int topDp) {
        int w = width >= 0 ? dp(width) : width;
        int h = height >= 0 ? dp(height) : height;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) p.leftMargin = dp(topDp);
        else p.topMargin = dp(topDp);
        parent.addView(child, p);
    }
    /**
     * Zero size along the parent's axis with weight 1 makes the child take all space left over by
     * its siblings.
     */
    void flex(LinearLayout parent, View child) {
        boolean row = parent.getOrientation() == LinearLayout.HORIZONTAL;
        parent.addView(child, new LinearLayout.LayoutParams(row ? 0 : MATCH_PARENT, row ? WRAP_CONTENT : 0, 1));
    }
    /**
     * Every screen starts from a new root view, so old views are detached and the fields that
     * point at them must be rebuilt or nulled by the caller.
     */
    void reset() {
        page = box(false);
        page.setBackgroundColor(BG);
        page.setPadding(dp(20), dp(18), dp(20), dp(12));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            page.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                // System bar, cutout and keyboard insets are added to the base padding; e.g. a 24
                // px status bar makes the top padding dp(16)+24.
                view.setPadding(dp(20) + bars.left, dp(16) + bars.top, dp(20) + bars.right, dp(12) + bars.bottom);
                return insets;
            });
        }
        setContentView(page);
    }
    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Posts work to the main thread and skips it if the activity is finishing or destroyed by the
     * time it runs.
     */
    void main(Runnable r) { ui.post(() -> { if (!isFinishing() && !isDestroyed()) r.run(); }); }
    /**
     * A Cloud.Problem with code 401 removes the stored "tok" preference, calls Backup.schedule
     * with false and returns to pairing; the error toast is shown in every case.
     */
    void problem(Throwable e) {
        if (e instanceof Cloud.Problem && ((Cloud.Problem) e).code == 401) {
            Cloud.prefs(this).edit().remove("tok").apply();
            Backup.schedule(this, false);
            showPair();
        }
        toast(Cloud.error(e));
    }

    void showPair() {
        reset();
        // Nulling these fields makes refreshStatus, load, showProgress and onActivityResult treat
        // the screen as unpaired, and bumping sequence discards any listing still in flight.
        list = null; status = null; transfer = null; bar = null;
        dir = "";
        sequence++;
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        flex(page, scroll);
        LinearLayout body = box(false);
        scroll.addView(body);
        add(body, text("智音私人云盘", 24, DARK, true), MATCH_PARENT, WRAP_CONTENT, 6);
        add(body, text("连接你的电脑", 29, DARK, true), MATCH_PARENT, WRAP_CONTENT, 60);
        add(body, text("请向电脑管理员获取你自己的 10 位配对码。升级到新地址后，每部手机需要重新配对一次。", 15, MUTED, false), MATCH_PARENT, WRAP_CONTENT, 12);
        EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps input at 10 digits, and the click handler rejects anything
        // shorter.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        code.setSingleLine(true);
        code.setGravity(Gravity.CENTER);
        code.setLetterSpacing(0.14f);
        code.setTextSize(22);
        code.setTextColor(DARK);
        code.setHint("输入配对码");
        code.setHintTextColor(0xff8aa298);
        code.setBackground(bg(WHITE, 14, LINE));
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        add(body, code, MATCH_PARENT, 62, 28);
        add(body, button("配对并连接", true, v -> {
            String value = code.getText().toString();
            if (value.length() != 10) { toast("请输入完整的 10 位配对码"); return; }
            // Disabling the button stops a second pairing request from being queued while the
            // first runs.
            v.setEnabled(false);
            ((Button) v).setText("正在连接…");
            pool.execute(() -> {
                try {
                    // The application context is passed because this task may still be running
                    // after the activity is gone.
                    Cloud.pair(getApplicationContext(), value);
                    // After a successful pair the browser is built first, and the media permission
                    // request follows only when auto backup is on.
                    main(() -> { home(); if (Backup.auto(Home.this)) requestMedia(); });
                } catch (Exception e) {
                    // On failure the button is restored so the user can retry, and problem() shows
                    // the error.
                    main(() -> { v.setEnabled(true); ((Button) v).setText("配对并连接"); problem(e); });
                }
            });
        }), MATCH_PARENT, 52, 16);
        LinearLayout card = box(false);
        card.setBackground(bg(PALE, 16, 0));
        card.setPadding(dp(17), dp(16), dp(17), dp(16));
        add(body, card, MATCH_PARENT, WRAP_CONTENT, 32);
        add(card, text("相册自动备份", 16, GREEN, true), MATCH_PARENT, WRAP_CONTENT, 0);
        add(card, text("授权后，本手机的照片和视频会备份到你的个人空间。电脑管理员可以管理这些文件。默认允许使用移动流量，可在「备份设置」中暂停。", 14, DARK, false), MATCH_PARENT, WRAP_CONTENT, 8);
        add(body, text("电脑需开机、联网并运行云盘。", 13, MUTED, false), MATCH_PARENT, WRAP_CONTENT, 22);
    }

    void home() {
        reset();
        LinearLayout top = box(true);
        add(page, top, MATCH_PARENT, WRAP_CONTENT, 2);
        flex(top, text("智音私人云盘", 22, DARK, true));
        add(top, button("备份设置", false, v -> settings()), WRAP_CONTENT, 42, 5);

        LinearLayout sync = box(false);
        sync.setPadding(dp(16), dp(14), dp(16), dp(15));
        sync.setBackground(bg(PALE, 15, 0));
        add(page, sync, MATCH_PARENT, WRAP_CONTENT, 21);
        space = text("正在连接电脑…", 16, GREEN, true);
        status = text("检查备份状态", 13, DARK, false);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        add(sync, space, MATCH_PARENT, WRAP_CONTENT, 0);
        add(sync, status, MATCH_PARENT, WRAP_CONTENT, 6);
        sync.setOnClickListener(v -> settings());

        LinearLayout tools = box(true);
        add(page, tools, MATCH_PARENT, WRAP_CONTENT, 22);
        // The header shows the last path segment, e.g. dir "a/b/photos" gives "‹  photos"; for
        // "docs" lastIndexOf returns -1, so the whole name is used.
        String title = dir.isEmpty() ? "我的文件" : "‹  " + dir.substring(dir.lastIndexOf('/') + 1);
        TextView crumb = text(title, 18, DARK, true);
        crumb.setSingleLine();
        crumb.setEllipsize(TextUtils.TruncateAt.END);
        crumb.setOnClickListener(v -> { if (!dir.isEmpty()) up(); });
        flex(tools, crumb);
        add(tools, button("刷新", false, v -> load()), WRAP_CONTENT, 42, 6);
        upload = button("上传文件", true, v -> pick());
        add(tools, upload, WRAP_CONTENT, 42, 7);

        transfer = text("", 13, MUTED, false);
        transfer.setSingleLine();
        transfer.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        add(page, transfer, MATCH_PARENT, WRAP_CONTENT, 10);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        add(page, bar, MATCH_PARENT, 5, 5);
        bar.setVisibility(View.GONE);

        list = new ListView(this);
        list.setBackgroundColor(BG);
        list.setDivider(null);
        list.setDividerHeight(dp(7));
        list.setPadding(0, dp(10), 0, dp(6));
        list.setClipToPadding(false);
        // The list and adapter are recreated on every rebuild, so items is emptied to match until
        // load fills it.
        items.clear();
        adapter = new FilesAdapter();
        list.setAdapter(adapter);
        flex(page, list);
        list.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
        // On API 33 and later back is handled by a dispatcher callback, which replaces any earlier
        // one so only one stays registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) backRegistration();
        load();
    }

    void backRegistration() {
        if (callback != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
        // dir is read when back fires, not at registration, so it always reflects the folder
        // shown; at the root the task goes to the background.
        callback = () -> { if (!dir.isEmpty() && list != null) up(); else moveTaskToBack(true); };
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
    @Override public void onBackPressed() { if (list != null && !dir.isEmpty()) up(); else moveTaskToBack(true); }
    /**
     * Drops the last path segment, e.g. "a/b" becomes "a" and "a" becomes "", then rebuilds the
     * screen, which reloads the listing.
     */
    void up() { if (busy) return; int slash = dir.lastIndexOf('/'); dir = slash < 0 ? "" : dir.substring(0, slash); home(); }
    void load() {
        if (busy || list == null) return;
        // Snapshot of the new generation; any later screen rebuild or transfer start invalidates
        // this request.
        int current = ++sequence;
        // dir is copied so that navigation during the request cannot change which folder is
        // queried.
        String folder = dir;
        transfer.setText("正在读取文件…");
        pool.execute(() -> {
            try {
                JSONObject root = Cloud.files(this, folder);
                JSONArray array = root.getJSONArray("files");
                main(() -> {
                    // A result that is stale, or that arrives after pairing was shown, is
                    // discarded.
                    if (current != sequence || list == null) return;
                    // The member name comes from the response first, then from the stored
                    // "memberName" preference, then from a fixed default.
                    String member = root.optString("memberName", Cloud.prefs(this).getString("memberName", "本人"));
                    space.setText(member + "的空间 · E 盘可用 " + Cloud.human(root.optLong("available")));
                    items.clear();
                    for (int i = 0; i < array.length(); i++) items.add(array.optJSONObject(i));
                    adapter.notifyDataSetChanged();
                    transfer.setText(items.size() == 0 ? "这里还没有文件，点「上传文件」开始。" : items.size() + " 项");
                });
            } catch (Exception e) {
                // Errors are reported only for the current request, so an old failure cannot
                // overwrite a newer screen or trigger re-pairing.
                main(() -> { if (current == sequence && list != null) { space.setText("暂时无法连接电脑"); transfer.setText("请检查网络后点刷新"); problem(e); } });
            }
        });
    }
    void open(JSONObject item) {
        if (busy) return;
        String name = item.optString("name");
        // Builds the item's path relative to the root, e.g. dir "a" and name "x.jpg" give
        // "a/x.jpg".
        String rel = dir.isEmpty() ? name : dir + "/" + name;
        // Opening a folder navigates into it; a file goes on to the save picker, which names the
        // target after it.
        if (item.optBoolean("folder")) { dir = rel; home(); return; }
        downloadPath = rel;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name);
        try { startActivityForResult(save, DOWNLOAD); } catch (ActivityNotFoundException e) { toast("系统没有可用的文件管理器"); }
    }
    void pick() {
        if (busy) return;
        folderForUpload = dir;
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(open, UPLOAD); } catch (ActivityNotFoundException e) { toast("系统没有可用的文件管理器"); }
    }
    void showProgress(String label, long n, long total) {
        // Throttle UI updates to one per 240 ms, but always show the final one.
        long now = SystemClock.elapsedRealtime();
        // Example: updates 100 ms and 300 ms after the last shown one; the first is dropped and
        // the second passes. An update with n equal to total always passes.
        if (now - tick < 240 && n != total) return;
        tick = now;
        main(() -> {
            if (bar == null || !busy) return;
            bar.setVisibility(View.VISIBLE);
            // A negative n marks a checking phase and total <= 0 an unknown size; both show an
            // indeterminate bar.
            bar.setIndeterminate(n < 0 || total <= 0);
            // The percentage is computed in long before the int cast, e.g. n=512 and total=2048
            // give 25.
            if (n >= 0 && total > 0) bar.setProgress((int) (n * 100 / total));
            transfer.setText(label + (n < 0 ? " · 校验中" : total > 0 ? " · " + (n * 100 / total) + "%" : ""));
        });
    }
    String fileName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) { }
        // If the provider returns no display name, or the query throws, the fallback name includes
        // the current time in milliseconds.
        return "文件-" + System.currentTimeMillis();
    }
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results that arrive while the pairing screen is shown (list null) are ignored.
        if (result != RESULT_OK || data == null || list == null || (request != UPLOAD && request != DOWNLOAD)) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // With multiple selection the URIs arrive in ClipData; a single pick may come only through
        // getData.
        if (data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return;
        // Starting a transfer invalidates any listing in flight, and busy locks navigation until
        // the finally block runs.
        sequence++;
        busy = true;
        upload.setEnabled(false);
        // The targets are copied to locals before the background task, so it keeps them even if
        // the fields change later.
        String savePath = downloadPath;
        String uploadFolder = folderForUpload;
        transfer.setText("准备传输…");
        pool.execute(() -> {
            try {
                if (request == DOWNLOAD) {
                    // Only the first URI is used for a download, since the save picker returns one
                    // destination.
                    Cloud.download(this, savePath, uris.get(0), (n, total) -> showProgress("正在下载", n, total));
                } else {
                    for (Uri uri : uris) {
                        String name = fileName(uri);
                        // Files upload one after another; an exception ends the loop, so later
                        // files are not attempted and the error is reported once.
                        Cloud.upload(this, uri, name, "", uploadFolder, (n, total) -> showProgress(name, n, total));
                    }
                }
                main(() -> toast(request == DOWNLOAD ? "已保存到选择的位置" : "已上传 " + uris.size() + " 个文件"));
            } catch (Exception e) {
                main(() -> problem(e));
            } finally {
                // Always runs, even after a failure: it clears busy first, so the load() that
                // follows is not skipped by its busy check.
                main(() -> { busy = false; if (bar != null) bar.setVisibility(View.GONE); if (upload != null) upload.setEnabled(true); load(); });
            }
        });
    }

    void requestMedia() {
        // With full media access backup is scheduled directly; otherwise the permissions listed by
        // Backup.permissions are requested.
        if (Backup.full(this)) Backup.schedule(this, true);
        else requestPermissions(Backup.permissions(), PERM);
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != PERM) return;
        // Backup is scheduled whatever the user answered, and a toast explains a partial or
        // missing grant.
        Backup.schedule(this, true);
        if (!Backup.full(this)) toast(Backup.any(this) ? "仅备份已授权的内容，可在系统设置中更改" : "未获得相册权限，仍可手动上传");
    }
    /**
     * Built fresh on each call, so the switches and permission line reflect the current
     * preferences and grants.
     */
    void settings() {
        LinearLayout body = box(false);
        body.setPadding(dp(22), dp(10), dp(22), dp(12));
        Switch auto = new Switch(this);
        Switch mobile = new Switch(this);
        auto.setText("自动备份照片和视频");
        auto.setChecked(Backup.auto(this));
        auto.setTextColor(DARK);
        auto.setTextSize(16);
        mobile.setText("允许使用移动流量");
        mobile.setChecked(Backup.mobile(this));
        mobile.setTextColor(DARK);
        mobile.setTextSize(16);
        add(body, auto, MATCH_PARENT, 49, 0);
        add(body, mobile, MATCH_PARENT, 49, 0);
        String permission = Backup.full(this) ? "全部照片和视频" : Backup.any(this) ? "部分内容" : "未授权";
        add(body, text("相册权限  ·  " + permission, 14, GREEN, true), MATCH_PARENT, WRAP_CONTENT, 14);
        add(body, text("备份到你个人空间的「手机相册」，按年月归档。关闭移动流量后只在非计费 Wi-Fi 下备份。电脑离线时稍后重试。", 14, MUTED, false), MATCH_PARENT, WRAP_CONTENT, 9);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        AlertDialog d = new AlertDialog.Builder(this).setTitle("备份设置").setView(scroll).setPositiveButton("完成", null).create();
        auto.setOnCheckedChangeListener((buttonView, checked) -> {
            Cloud.prefs(this).edit().putBoolean("auto", checked).apply();
            // Turning auto backup on without full access closes the dialog and asks for
            // permission; every other toggle just reschedules.
            if (checked && !Backup.full(this)) { d.dismiss(); requestMedia(); } else Backup.schedule(this, true);
        });
        mobile.setOnCheckedChangeListener((buttonView, checked) -> { Cloud.prefs(this).edit().putBoolean("mobile", checked).apply(); Backup.schedule(this, true); });
        // Checks run in order: auto backup off gives a hint, no media access starts a permission
        // request, and otherwise backup is rescheduled.
        add(body, button("检查新照片和视频", true, v -> { d.dismiss(); if (!Backup.auto(this)) toast("请先打开自动备份"); else if (!Backup.any(this)) requestMedia(); else Backup.schedule(this, true); }), MATCH_PARENT, 46, 18);
        // The flag makes onResume reschedule backup once the user returns from the system settings
        // screen.
        add(body, button("管理相册权限", false, v -> { d.dismiss(); returningFromSettings = true; startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }), MATCH_PARENT, 46, 10);
        add(body, button("退出当前手机", false, v -> {
            d.dismiss();
            // Confirming logout does what a 401 does, removing the token, calling Backup.schedule
            // with false and showing pairing, but without an error toast.
            new AlertDialog.Builder(this).setMessage("退出后停止备份。再次登录需要电脑配对码。").setNegativeButton("取消", null)
                    .setPositiveButton("退出", (dialog, which) -> { Cloud.prefs(this).edit().remove("tok").apply(); Backup.schedule(this, false); showPair(); }).show();
        }), MATCH_PARENT, 46, 10);
        d.show();
    }

    /**
     * Reads the activity's shared items list directly, so notifyDataSetChanged must follow any
     * change to it; each call builds a new row and never reuses the old view.
     */
    class FilesAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View old, ViewGroup parent) {
            JSONObject item = items.get(position);
            boolean folder = item.optBoolean("folder");
            String name = item.optString("name");
            LinearLayout row = box(true);
            row.setBackground(bg(WHITE, 13, LINE));
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            LinearLayout labels = box(false);
            flex(row, labels);
            TextView n = text(name, 16, DARK, true);
            n.setMaxLines(2);
            n.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            add(labels, n, MATCH_PARENT, WRAP_CONTENT, 0);
            // mtime is passed to Date as epoch milliseconds and formatted as a date with the China
            // locale; folders show a fixed label instead of size and date.
            String meta = folder ? "文件夹" : Cloud.human(item.optLong("size")) + "   ·   " + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(item.optLong("mtime")));
            add(labels, text(meta, 12, MUTED, false), MATCH_PARENT, WRAP_CONTENT, 4);
            // The trailing label only hints at the action; taps are handled by the list's item
            // click listener, which calls open.
            add(row, text(folder ? "打开  ›" : "下载", 14, GREEN, true), WRAP_CONTENT, WRAP_CONTENT, 14);
            return row;
        }
    }
}
