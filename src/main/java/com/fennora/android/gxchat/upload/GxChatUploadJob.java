/*
 * Holds an immutable snapshot of one upload job row: where it belongs (environment key, session,
 * group), the queued URIs and preview attachments kept as JSON array strings, its status, progress
 * counters, retry bookkeeping and timestamps. The constructor normalizes every input. Blank or
 * "null" strings become a fallback or null, counters are clamped to zero or more, progress is
 * clamped to -1..100, and any unrecognized status becomes pending. Static helpers turn URI and
 * attachment lists into the JSON strings stored in the fields and parse them back. The parse side
 * returns an empty list on blank or malformed input rather than throwing.
 */
package com.fennora.android.gxchat.upload;

import android.net.Uri;

import com.fennora.android.gxchat.model.GxChatAttachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GxChatUploadJob {
	/**
	 * These exact lowercase strings are what the store writes to the status column.
	 * normalizeStatus accepts only these values, so any other spelling is read back as pending.
	 */
	public static final String STATUS_PENDING = "pending";
	public static final String STATUS_RUNNING = "running";
	public static final String STATUS_SUCCEEDED = "succeeded";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_CANCELED = "canceled";

	private final String jobId;
	private final String environmentKey;
	private final String sessionId;
	private final int currentGroupId;
	private final String uriJson;
	private final String previewJson;
	private final String status;
	private final int progressPercent;
	private final int fileIndex;
	private final int fileCount;
	private final long bytesSent;
	private final long totalBytes;
	private final int resultGroupId;
	private final String attachmentsJson;
	private final String errorMessage;
	private final boolean cancelRequested;
	private final int attempt;
	private final long nextAttemptAtMs;
	private final long createdAtMs;
	private final long updatedAtMs;
	private final long consumedAtMs;

	public GxChatUploadJob(String jobId, String environmentKey, String sessionId, int currentGroupId,
						   String uriJson, String previewJson, String status,
						   int progressPercent, int fileIndex, int fileCount,
						   long bytesSent, long totalBytes,
						   int resultGroupId, String attachmentsJson,
						   String errorMessage, boolean cancelRequested,
						   int attempt, long nextAttemptAtMs,
						   long createdAtMs, long updatedAtMs, long consumedAtMs) {
		this.jobId = safe(jobId, "");
		this.environmentKey = safe(environmentKey, "");
		// Unlike jobId and environmentKey, which fall back to "", a blank session id stays null.
		// The store's session finders treat a null session id as "no match".
		this.sessionId = trimToNull(sessionId);
		this.currentGroupId = Math.max(0, currentGroupId);
		// The JSON fields default to "[]", so the parse helpers see a valid empty array rather
		// than null.
		this.uriJson = safe(uriJson, "[]");
		this.previewJson = safe(previewJson, "[]");
		this.status = normalizeStatus(status);
		// -1 means progress is not yet known; createJob writes -1. For example, 150 becomes 100
		// and -5 becomes -1.
		this.progressPercent = Math.max(-1, Math.min(100, progressPercent));
		this.fileIndex = Math.max(0, fileIndex);
		this.fileCount = Math.max(0, fileCount);
		this.bytesSent = Math.max(0L, bytesSent);
		this.totalBytes = Math.max(0L, totalBytes);
		this.resultGroupId = Math.max(0, resultGroupId);
		this.attachmentsJson = safe(attachmentsJson, "[]");
		this.errorMessage = trimToNull(errorMessage);
		this.cancelRequested = cancelRequested;
		this.attempt = Math.max(0, attempt);
		this.nextAttemptAtMs = Math.max(0L, nextAttemptAtMs);
		this.createdAtMs = Math.max(0L, createdAtMs);
		this.updatedAtMs = Math.max(0L, updatedAtMs);
		this.consumedAtMs = Math.max(0L, consumedAtMs);
	}

	public String getJobId() {
		return jobId;
	}

	public String getEnvironmentKey() {
		return environmentKey;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getCurrentGroupId() {
		return currentGroupId;
	}

	public String getUriJson() {
		return uriJson;
	}

	public String getPreviewJson() {
		return previewJson;
	}

	public String getStatus() {
		return status;
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	public int getFileCount() {
		return fileCount;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public int getResultGroupId() {
		return resultGroupId;
	}

	public String getAttachmentsJson() {
		return attachmentsJson;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isCancelRequested() {
		return cancelRequested;
	}

	public int getAttempt() {
		return attempt;
	}

	public long getNextAttemptAtMs() {
		return nextAttemptAtMs;
	}

	public long getCreatedAtMs() {
		return createdAtMs;
	}

	public long getUpdatedAtMs() {
		return updatedAtMs;
	}

	public long getConsumedAtMs() {
		return consumedAtMs;
	}

	/**
	 * Pending and running are the same two statuses the store's nextRunnableJob and
	 * findActiveForSession filter on.
	 */
	public boolean isActive() {
		return STATUS_PENDING.equals(status) || STATUS_RUNNING.equals(status);
	}

	public boolean isSucceeded() {
		return STATUS_SUCCEEDED.equals(status);
	}

	public boolean isFailed() {
		return STATUS_FAILED.equals(status);
	}

	public boolean isCanceled() {
		return STATUS_CANCELED.equals(status);
	}

	/**
	 * 0 is the "not consumed" marker written by createJob. Any positive timestamp counts as
	 * consumed.
	 */
	public boolean isConsumed() {
		return consumedAtMs > 0L;
	}

	/**
	 * Parses uriJson again on every call and returns a new list each time; nothing is cached.
	 */
	public List<Uri> getUris() {
		return parseUris(uriJson);
	}

	public List<GxChatAttachment> getPreviewAttachments() {
		return parseAttachments(previewJson);
	}

	public List<GxChatAttachment> getResultAttachments() {
		return parseAttachments(attachmentsJson);
	}

	/**
	 * The list itself must be non-null, because the loop dereferences it. Null entries are
	 * skipped, so the array can be shorter than the list.
	 */
	public static String urisToJson(List<Uri> uris) {
		JSONArray array = new JSONArray();
		for (Uri uri : uris) {
			if (uri != null) {
				array.put(uri.toString());
			}
		}
		return array.toString();
	}

	/**
	 * Blank entries and entries whose text is "null" are dropped. Input that is not a JSON array,
	 * for example "{}", yields an empty list instead of an exception.
	 */
	public static List<Uri> parseUris(String rawJson) {
		String raw = trimToNull(rawJson);
		if (raw == null) return Collections.<Uri>emptyList();
		try {
			JSONArray array = new JSONArray(raw);
			ArrayList<Uri> uris = new ArrayList<>();
			for (int index = 0; index < array.length(); index++) {
				String value = trimToNull(array.optString(index));
				if (value != null) uris.add(Uri.parse(value));
			}
			return uris;
		} catch (Exception ignored) {
			return Collections.emptyList();
		}
	}

	public static String attachmentsToJson(List<GxChatAttachment> attachments) {
		JSONArray array = new JSONArray();
		if (attachments != null) {
			for (GxChatAttachment attachment : attachments) {
				if (attachment != null) {
					array.put(attachment.toCacheJson());
				}
			}
		}
		return array.toString();
	}

	public static List<GxChatAttachment> parseAttachments(String rawJson) {
		String raw = trimToNull(rawJson);
		if (raw == null) return Collections.emptyList();
		try {
			JSONArray array = new JSONArray(raw);
			ArrayList<GxChatAttachment> attachments = new ArrayList<>();
			for (int index = 0; index < array.length(); index++) {
				// Entries that are not JSON objects are skipped silently.
				JSONObject object = array.optJSONObject(index);
				if (object != null) {
					// If fromJson throws for any entry, the catch below discards the whole list,
					// not just that entry.
					attachments.add(GxChatAttachment.fromJson(object));
				}
			}
			return attachments;
		} catch (Exception ignored) {
			return Collections.emptyList();
		}
	}

	// Unknown or missing statuses fall back to pending.
	static String normalizeStatus(String value) {
		String trimmed = trimToNull(value);
		// The comparison is case-sensitive after trimming: " running " is kept as running, while
		// "Running" falls back to pending.
		if (STATUS_RUNNING.equals(trimmed)
				|| STATUS_SUCCEEDED.equals(trimmed)
				|| STATUS_FAILED.equals(trimmed)
				|| STATUS_CANCELED.equals(trimmed)) {
			return trimmed;
		}
		return STATUS_PENDING;
	}

	private static String safe(String value, String fallback) {
		String trimmed = trimToNull(value);
		return trimmed != null ? trimmed : fallback;
	}

	static String trimToNull(String value) {
		if (value == null) return null;
		String trimmed = value.trim();
		// The literal text "null", in any case, counts as missing just like an empty string. A
		// column or JSON value holding that text therefore reads back as absent.
		if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;
		return trimmed;
	}
}
