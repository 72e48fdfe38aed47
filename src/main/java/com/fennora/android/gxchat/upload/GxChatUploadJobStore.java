/*
 * Persists upload jobs in a local SQLite table behind static methods that share one lazily created
 * SQLiteOpenHelper. createJob inserts a pending row and reads it back as a GxChatUploadJob. The
 * finders return at most one row each, and the mark methods move a row between statuses and update
 * progress, retry and cancel fields. Every finder except getJob filters on environmentKey, which
 * is built from the configured base URL and a hash of the token, so rows written under another
 * server or account are not returned. Reads swallow exceptions and return null, and updates
 * through update() fail silently.
 */
package com.fennora.android.gxchat.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxchat.model.GxChatAttachment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class GxChatUploadJobStore {
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "gxchat_upload_jobs.db";
	private static final String TABLE = "upload_jobs";
	/**
	 * Volatile so the double-checked locking in database() publishes a fully constructed helper to
	 * other threads.
	 */
	private static volatile Helper dbHelper;

	private GxChatUploadJobStore() {
	}

	public static GxChatUploadJob createJob(Context context, String sessionId, int currentGroupId,
											List<Uri> uris, List<GxChatAttachment> previewAttachments) {
		long now = System.currentTimeMillis();
		// Dashes are removed from the random UUID, giving "gxup_" plus 32 hex characters.
		String jobId = "gxup_" + UUID.randomUUID().toString().replace("-", "");
		ContentValues values = new ContentValues();
		values.put("job_id", jobId);
		values.put("environment_key", environmentKey(context));
		values.put("session_id", trimToNull(sessionId));
		values.put("current_group_id", Math.max(0, currentGroupId));
		values.put("uri_json", GxChatUploadJob.urisToJson(uris));
		values.put("preview_json", GxChatUploadJob.attachmentsToJson(previewAttachments));
		values.put("status", GxChatUploadJob.STATUS_PENDING);
		values.put("progress_percent", -1);
		values.put("file_index", 0);
		// uris must be non-null here. file_count counts null entries, while urisToJson drops them,
		// so the two can differ.
		values.put("file_count", uris.size());
		values.put("bytes_sent", 0L);
		values.put("total_bytes", 0L);
		values.put("result_group_id", 0);
		values.put("attachments_json", "[]");
		values.put("error_message", (String) null);
		values.put("cancel_requested", 0);
		values.put("attempt", 0);
		values.put("next_attempt_at", 0L);
		values.put("created_at", now);
		values.put("updated_at", now);
		values.put("consumed_at", 0L);
		// insertWithOnConflict reports failure through its return value, not an exception. The
		// re-read below is what detects a row that was not written.
		database(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// Reading the row back makes the returned object carry the stored, normalized values. If
		// the insert did not happen, getJob returns null and the exception below is thrown.
		GxChatUploadJob job = getJob(context, jobId);
		if (job == null) {
			throw new IllegalStateException("Unable to persist upload job");
		}
		return job;
	}

	public static GxChatUploadJob getJob(Context context, String jobId) {
		String normalizedJobId = trimToNull(jobId);
		if (normalizedJobId == null) return null;
		Cursor cursor = null;
		try {
			// The limit "1" stops the scan after the first match; job_id is the primary key
			// anyway.
			cursor = database(context).query(TABLE, null, "job_id=?", new String[]{normalizedJobId}, null, null, null, "1");
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			}
			return null;
		} catch (Exception ignored) {
			return null;
		} finally {
			close(cursor);
		}
	}

	// Oldest active job that is due; cancel requests are picked up regardless of the retry delay.
	public static GxChatUploadJob nextRunnableJob(Context context) {
		Cursor cursor = null;
		try {
			String envKey = environmentKey(context);
			long now = System.currentTimeMillis();
			// Running rows qualify as well as pending ones, so a row still marked running is
			// handed out again. The retry time is bound as a string, but the column's INTEGER
			// affinity makes SQLite compare it numerically.
			cursor = database(context).query(TABLE, null,
					"environment_key=? AND consumed_at=0 AND status IN (?,?)"
							+ " AND (cancel_requested=1 OR next_attempt_at=0 OR next_attempt_at<=?)",
					new String[]{envKey, GxChatUploadJob.STATUS_PENDING, GxChatUploadJob.STATUS_RUNNING,
							String.valueOf(now)},
					null, null, "created_at ASC", "1");
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			}
			return null;
		} catch (Exception ignored) {
			return null;
		} finally {
			close(cursor);
		}
	}

	/**
	 * Runs the same full query as nextRunnableJob and discards the row, keeping only whether one
	 * exists.
	 */
	public static boolean hasRunnableJobs(Context context) {
		return nextRunnableJob(context) != null;
	}

	/**
	 * Returns the most recently updated pending or running, unconsumed job for the session in the
	 * current environment.
	 */
	public static GxChatUploadJob findActiveForSession(Context context, String sessionId) {
		String normalizedSessionId = trimToNull(sessionId);
		if (normalizedSessionId == null) return null;
		Cursor cursor = null;
		try {
			cursor = database(context).query(TABLE, null,
					"environment_key=? AND session_id=? AND consumed_at=0 AND status IN (?,?)",
					new String[]{environmentKey(context), normalizedSessionId,
							GxChatUploadJob.STATUS_PENDING, GxChatUploadJob.STATUS_RUNNING},
					null, null, "updated_at DESC", "1");
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			}
			return null;
		} catch (Exception ignored) {
			return null;
		} finally {
			close(cursor);
		}
	}

	/**
	 * Returns the newest finished job (succeeded, failed or canceled) for the session that
	 * markConsumed has not yet stamped.
	 */
	public static GxChatUploadJob findUnconsumedForSession(Context context, String sessionId) {
		String normalizedSessionId = trimToNull(sessionId);
		if (normalizedSessionId == null) return null;
		Cursor cursor = null;
		try {
			cursor = database(context).query(TABLE, null,
					"environment_key=? AND session_id=? AND consumed_at=0 AND status IN (?,?,?)",
					new String[]{environmentKey(context), normalizedSessionId,
							GxChatUploadJob.STATUS_SUCCEEDED,
							GxChatUploadJob.STATUS_FAILED,
							GxChatUploadJob.STATUS_CANCELED},
					null, null, "updated_at DESC", "1");
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			}
			return null;
		} catch (Exception ignored) {
			return null;
		} finally {
			close(cursor);
		}
	}

	/**
	 * attempt is raised with raw SQL because ContentValues can only set values, not express
	 * attempt+1. The increment and the status update are two separate statements. Unlike update(),
	 * an exception from execSQL propagates to the caller. The method returns a fresh read, which
	 * is null if no row has this id.
	 */
	public static GxChatUploadJob markRunning(Context context, String jobId) {
		ContentValues values = new ContentValues();
		values.put("status", GxChatUploadJob.STATUS_RUNNING);
		values.put("error_message", (String) null);
		values.put("next_attempt_at", 0L);
		values.put("updated_at", System.currentTimeMillis());
		database(context).execSQL("UPDATE " + TABLE + " SET attempt=attempt+1 WHERE job_id=?", new Object[]{jobId});
		update(context, jobId, values);
		return getJob(context, jobId);
	}

	/**
	 * Forces the status back to running and clamps values the same way as the GxChatUploadJob
	 * constructor, so stored and in-memory values agree.
	 */
	public static void markProgress(Context context, String jobId,
									int progressPercent, int fileIndex, int fileCount,
									long bytesSent, long totalBytes) {
		ContentValues values = new ContentValues();
		values.put("status", GxChatUploadJob.STATUS_RUNNING);
		values.put("progress_percent", Math.max(-1, Math.min(100, progressPercent)));
		values.put("file_index", Math.max(0, fileIndex));
		values.put("file_count", Math.max(0, fileCount));
		values.put("bytes_sent", Math.max(0L, bytesSent));
		values.put("total_bytes", Math.max(0L, totalBytes));
		values.put("updated_at", System.currentTimeMillis());
		update(context, jobId, values);
	}

	/**
	 * Also clears cancel_requested, so a cancel request that arrives before this call is dropped
	 * once the job succeeds.
	 */
	public static void markSucceeded(Context context, String jobId, int resultGroupId, List<GxChatAttachment> attachments) {
		ContentValues values = new ContentValues();
		values.put("status", GxChatUploadJob.STATUS_SUCCEEDED);
		values.put("progress_percent", 100);
		values.put("result_group_id", Math.max(0, resultGroupId));
		values.put("attachments_json", GxChatUploadJob.attachmentsToJson(attachments));
		values.put("error_message", (String) null);
		values.put("cancel_requested", 0);
		values.put("next_attempt_at", 0L);
		values.put("updated_at", System.currentTimeMillis());
		update(context, jobId, values);
	}

	/**
	 * Returns the row to pending and keeps attempt and the error text. nextRunnableJob skips the
	 * row until nextAttemptAtMs has passed, unless a cancel is requested. A value of 0 makes it
	 * due at once.
	 */
	public static void markPendingRetry(Context context, String jobId, String errorMessage, long nextAttemptAtMs) {
		ContentValues values = new ContentValues();
		values.put("status", GxChatUploadJob.STATUS_PENDING);
		values.put("error_message", trimToNull(errorMessage));
		values.put("next_attempt_at", Math.max(0L, nextAttemptAtMs));
		values.put("updated_at", System.currentTimeMillis());
		update(context, jobId, values);
	}

	public static void markFailed(Context context, String jobId, String errorMessage) {
		ContentValues values = new ContentValues();
		values.put("status", GxChatUploadJob.STATUS_FAILED);
		values.put("error_message", trimToNull(errorMessage));
		values.put("next_attempt_at", 0L);
		values.put("updated_at", System.currentTimeMillis());
		update(context, jobId, values);
	}

	/**
	 * Only raises the flag and leaves the status unchanged. nextRunnableJob returns a flagged
	 * pending or running row even during a retry delay, so the cancel can be acted on.
	 */
	public static void requestCancel(Context context, String jobId) {
		String normalizedJobId = trimToNull(jobId);
		if (normalizedJobId == null) return;
		ContentValues values = new ContentValues();
		values.put("cancel_requested", 1);
		values.put("updated_at", System.currentTimeMillis());
		update(context, normalizedJobId, values);
	}

	/**
	 * Clearing the flag together with setting canceled keeps a finished row from looking like an
	 * outstanding cancel request.
	 */
	public static void markCanceled(Context context, String jobId) {
		ContentValues values = new ContentValues();
		values.put("status", GxChatUploadJob.STATUS_CANCELED);
		values.put("cancel_requested", 0);
		values.put("next_attempt_at", 0L);
		values.put("updated_at", System.currentTimeMillis());
		update(context, jobId, values);
	}

	/**
	 * A nonzero consumed_at excludes the row from every finder except getJob. The row itself is
	 * kept until deleteJob.
	 */
	public static void markConsumed(Context context, String jobId) {
		String normalizedJobId = trimToNull(jobId);
		if (normalizedJobId == null) return;
		ContentValues values = new ContentValues();
		values.put("consumed_at", System.currentTimeMillis());
		values.put("updated_at", System.currentTimeMillis());
		update(context, normalizedJobId, values);
	}

	public static void deleteJob(Context context, String jobId) {
		String normalizedJobId = trimToNull(jobId);
		if (normalizedJobId == null) return;
		try {
			database(context).delete(TABLE, "job_id=?", new String[]{normalizedJobId});
		} catch (Exception ignored) {
		}
	}

	/**
	 * An id that matches no row updates zero rows and raises no error.
	 */
	private static void update(Context context, String jobId, ContentValues values) {
		try {
			database(context).update(TABLE, values, "job_id=?", new String[]{jobId});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Double-checked locking: the unsynchronized read covers the common path, and the second read
	 * inside the lock stops two threads from each creating a helper. The helper keeps the
	 * application context rather than the caller's context.
	 */
	private static SQLiteDatabase database(Context context) {
		Helper helper = dbHelper;
		if (helper == null) {
			synchronized (GxChatUploadJobStore.class) {
				helper = dbHelper;
				if (helper == null) {
					helper = new Helper(context.getApplicationContext());
					dbHelper = helper;
				}
			}
		}
		return helper.getWritableDatabase();
	}

	/**
	 * Columns are looked up by name; a missing or NULL column turns into "" or 0, which the
	 * constructor then normalizes.
	 */
	private static GxChatUploadJob fromCursor(Cursor cursor) {
		return new GxChatUploadJob(
				getString(cursor, "job_id"),
				getString(cursor, "environment_key"),
				getNullableString(cursor, "session_id"),
				getInt(cursor, "current_group_id"),
				getString(cursor, "uri_json"),
				getString(cursor, "preview_json"),
				getString(cursor, "status"),
				getInt(cursor, "progress_percent"),
				getInt(cursor, "file_index"),
				getInt(cursor, "file_count"),
				getLong(cursor, "bytes_sent"),
				getLong(cursor, "total_bytes"),
				getInt(cursor, "result_group_id"),
				getString(cursor, "attachments_json"),
				getNullableString(cursor, "error_message"),
				getInt(cursor, "cancel_requested") != 0,
				getInt(cursor, "attempt"),
				getLong(cursor, "next_attempt_at"),
				getLong(cursor, "created_at"),
				getLong(cursor, "updated_at"),
				getLong(cursor, "consumed_at")
		);
	}

	// Scopes jobs to the server and account; the token is stored only as a hash.
	private static String environmentKey(Context context) {
		String baseUrl = trimToNull(GxChatEnvironment.getBaseUrl(context));
		String token = trimToNull(GxChatEnvironment.getToken(context));
		return (baseUrl == null ? "" : baseUrl.replaceFirst("/+$", "")) + "|" + sha256(token == null ? "" : token);
	}

	/**
	 * Produces 64 lowercase hex characters. If SHA-256 is unavailable, it falls back to the hex
	 * form of String.hashCode.
	 */
	private static String sha256(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder(digest.length * 2);
			for (byte item : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte prints
				// as exactly two digits.
				builder.append(String.format(Locale.US, "%02x", item & 0xff));
			}
			return builder.toString();
		} catch (Exception ignored) {
			return Integer.toHexString(value.hashCode());
		}
	}

	private static String getString(Cursor cursor, String column) {
		String value = getNullableString(cursor, column);
		return value != null ? value : "";
	}

	/**
	 * getColumnIndex returns -1 for an unknown column, which is treated the same as SQL NULL.
	 */
	private static String getNullableString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index)) return null;
		return cursor.getString(index);
	}

	private static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index)) return 0;
		return cursor.getInt(index);
	}

	private static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index)) return 0L;
		return cursor.getLong(index);
	}

	private static void close(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Uses the same rules as GxChatUploadJob.trimToNull, so ids normalized here match values
	 * normalized there.
	 */
	private static String trimToNull(String value) {
		if (value == null) return null;
		String trimmed = value.trim();
		if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;
		return trimmed;
	}

	private static final class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column defaults match the fallbacks in the GxChatUploadJob constructor, for
			// example '[]' for JSON and -1 for progress.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
					+ "job_id TEXT PRIMARY KEY,"
					+ "environment_key TEXT NOT NULL,"
					+ "session_id TEXT,"
					+ "current_group_id INTEGER NOT NULL DEFAULT 0,"
					+ "uri_json TEXT NOT NULL DEFAULT '[]',"
					+ "preview_json TEXT NOT NULL DEFAULT '[]',"
					+ "status TEXT NOT NULL,"
					+ "progress_percent INTEGER NOT NULL DEFAULT -1,"
					+ "file_index INTEGER NOT NULL DEFAULT 0,"
					+ "file_count INTEGER NOT NULL DEFAULT 0,"
					+ "bytes_sent INTEGER NOT NULL DEFAULT 0,"
					+ "total_bytes INTEGER NOT NULL DEFAULT 0,"
					+ "result_group_id INTEGER NOT NULL DEFAULT 0,"
					+ "attachments_json TEXT NOT NULL DEFAULT '[]',"
					+ "error_message TEXT,"
					+ "cancel_requested INTEGER NOT NULL DEFAULT 0,"
					+ "attempt INTEGER NOT NULL DEFAULT 0,"
					+ "next_attempt_at INTEGER NOT NULL DEFAULT 0,"
					+ "created_at INTEGER NOT NULL DEFAULT 0,"
					+ "updated_at INTEGER NOT NULL DEFAULT 0,"
					+ "consumed_at INTEGER NOT NULL DEFAULT 0"
					+ ")");
			// Covers the environment and status filters of nextRunnableJob and its created_at
			// ordering.
			db.execSQL("CREATE INDEX IF NOT EXISTS idx_upload_jobs_env_status ON " + TABLE
					+ "(environment_key,status,next_attempt_at,created_at)");
			// Supports the session finders, which filter on environment and session and sort by
			// updated_at.
			db.execSQL("CREATE INDEX IF NOT EXISTS idx_upload_jobs_session ON " + TABLE
					+ "(environment_key,session_id,updated_at)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Re-runs onCreate. With IF NOT EXISTS, an existing table and its indexes are left
			// exactly as they are.
			onCreate(db);
		}
	}
}
