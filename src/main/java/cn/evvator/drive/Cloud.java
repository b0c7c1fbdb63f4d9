/*
 * Talks to the cloud drive on the member's computer. The computer's address is the "server"
 * preference, and pairing stores the token every later request carries. post is the one JSON
 * request; download and the uploads stream raw bytes. Uploads go up in parts of at most 4 MiB
 * under the file's SHA-256 digest, and the computer checks the digest before it keeps the file.
 * Any answer outside 2xx becomes a Problem with its HTTP code.
 */
package cn.evvator.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class Cloud {
	static final long PART = 4194304L;

	static final class Problem extends Exception {
		final int code;
		Problem(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	/**
	 * n bytes of total are done; a negative n means the file is being hashed.
	 */
	interface Progress {
		void update(long n, long total) throws Exception;
	}

	/**
	 * bytes holds the whole file only when it is at most PART long, otherwise null.
	 */
	static final class Prepared {
		final long size;
		final String digest;
		final byte[] bytes;
		Prepared(long size, String digest, byte[] bytes) {
			this.size = size;
			this.digest = digest;
			this.bytes = bytes;
		}
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
	}

	static boolean paired(Context context) {
		return !prefs(context).getString("tok", "").isEmpty();
	}

	static String token(Context context) throws Problem {
		String token = prefs(context).getString("tok", "");
		if (token.isEmpty()) throw new Problem(401);
		return token;
	}

	static void pair(Context context, String code) throws Exception {
		JSONObject answer = post(context, "/pair", new JSONObject().put("code", code), null, null);
		prefs(context).edit().putString("tok", answer.getString("token"))
				.putString("memberId", answer.optString("memberId"))
				.putString("memberName", answer.optString("memberName")).apply();
	}

	static String query(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Sends raw bytes when given, else the JSON body; the answer's code is checked before it is
	 * read.
	 */
	static HttpURLConnection connect(Context context, String path, byte[] payload, String type, String credential) throws Exception {
		String server = prefs(context).getString("server", "https://files.example");
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod("POST");
		if (credential != null) connection.setRequestProperty("Authorization", "Bearer " + credential);
		connection.setDoOutput(true);
		if (payload == null) payload = new byte[0];
		connection.setRequestProperty("Content-Type", type);
		connection.setFixedLengthStreamingMode(payload.length);
		try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			connection.disconnect();
			throw new Problem(code);
		}
		return connection;
	}

	static JSONObject post(Context context, String path, JSONObject body, byte[] raw, String credential) throws Exception {
		HttpURLConnection connection = raw != null ? connect(context, path, raw, "application/octet-stream", credential)
				: connect(context, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json", credential);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) { in.transferTo(answer); }
		String text = answer.toString(StandardCharsets.UTF_8.name());
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	static JSONObject files(Context context, String folder) throws Exception {
		return post(context, "/files?path=" + query(folder), null, null, token(context));
	}

	static void download(Context context, String path, Uri target, Progress progress) throws Exception {
		HttpURLConnection connection = connect(context, "/download?path=" + query(path), null, "application/json", token(context));
		long total = connection.getContentLengthLong();
		long done = 0;
		byte[] buffer = new byte[65536];
		try (InputStream in = connection.getInputStream(); OutputStream out = context.getContentResolver().openOutputStream(target, "wt")) {
			if (out == null) throw new FileNotFoundException(target.toString());
			progress.update(0, total);
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				done += n;
				progress.update(done, total);
			}
		}
	}

	static void upload(Context context, Uri uri, String name, String month, String folder, Progress progress) throws Exception {
		String credential = token(context);
		uploadParts(context, uri, name, month, folder, progress, credential, prepare(context, uri, -1, progress));
	}

	/**
	 * Reads the file once for its digest and its real size.
	 */
	static Prepared prepare(Context context, Uri uri, long size, Progress progress) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		long read = 0;
		byte[] buffer = new byte[65536];
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			if (in == null) throw new FileNotFoundException(uri.toString());
			for (int n; (n = in.read(buffer)) > 0; ) {
				digest.update(buffer, 0, n);
				if (read + n <= PART) kept.write(buffer, 0, n);
				read += n;
				progress.update(-read, size);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
		return new Prepared(read, hex.toString(), read <= PART ? kept.toByteArray() : null);
	}

	/**
	 * One part of the file at offset; the last part answers whether the computer stored it anew.
	 */
	static JSONObject part(Context context, String name, String month, String folder, Prepared prepared, long offset, byte[] bytes, String credential) throws Exception {
		return post(context, "/upload?name=" + query(name) + "&month=" + query(month) + "&folder=" + query(folder)
				+ "&id=" + prepared.digest + "&size=" + prepared.size + "&offset=" + offset, null, bytes, credential);
	}

	static boolean uploadSmall(Context context, String name, String month, Prepared prepared, String credential) throws Exception {
		return part(context, name, month, "", prepared, 0, prepared.bytes, credential).optBoolean("stored");
	}

	static boolean uploadParts(Context context, Uri uri, String name, String month, String folder, Progress progress, String credential, Prepared prepared) throws Exception {
		JSONObject answer = new JSONObject();
		long sent = 0;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			if (in == null) throw new FileNotFoundException(uri.toString());
			while (true) {
				byte[] bytes = in.readNBytes((int) Math.min(PART, prepared.size - sent));
				// A file that ends early changed since it was prepared.
				if (bytes.length == 0 && sent < prepared.size) throw new FileNotFoundException(uri.toString());
				answer = part(context, name, month, folder, prepared, sent, bytes, credential);
				sent += bytes.length;
				progress.update(sent, prepared.size);
				if (sent >= prepared.size) break;
			}
		}
		return answer.optBoolean("stored");
	}

	static String error(Throwable error) {
		if (error instanceof Problem) {
			int code = ((Problem) error).code;
			if (code == 401) return "配对已失效，请重新连接";
			if (code == 403) return "配对码无效";
			if (code == 404) return "文件已不存在";
			if (code == 400 || code == 422) return "文件校验未通过";
			return "电脑暂时无法处理（" + code + "）";
		}
		if (error instanceof FileNotFoundException || error instanceof SecurityException) return "无法读取文件";
		if (error instanceof IOException) return "无法连接电脑";
		return "出现错误";
	}

	static String human(long bytes) {
		if (bytes < 1024) return bytes + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
	}
}
