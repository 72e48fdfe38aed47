/*
 * Keeps an offline copy of chat lists, session details, messages, outbox items, keyboard drafts,
 * read state and small per-session UI flags, so screens can show data without a network round
 * trip. A lazily created SQLite database is the main store. Chat lists and session details are
 * also written as JSON blobs to SharedPreferences, and their loaders try the database first and
 * fall back to those blobs. Every row and blob key carries an environment key built from the base
 * URL and a SHA-256 of the token, so data for one server or account is never returned for another.
 * The realtime and read-state mutators change messages, session rows, list order and unread
 * summaries inside one transaction. Once the work is done they notify GxChatLocalStoreEvents; the
 * ones whose catch block returns early send nothing after a failure. Exceptions are swallowed
 * throughout, so loads answer null or empty and writes silently do nothing.
 */
package com.fennora.android.gxchat.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxchat.core.GxChatMessagePayloadMatcher;
import com.fennora.android.gxchat.model.GxChatBotRuntime;
import com.fennora.android.gxchat.model.GxChatKeyboard;
import com.fennora.android.gxchat.model.GxChatListResult;
import com.fennora.android.gxchat.model.GxChatMessage;
import com.fennora.android.gxchat.model.GxChatMessageWindow;
import com.fennora.android.gxchat.model.GxChatOutboxItem;
import com.fennora.android.gxchat.model.GxChatParticipant;
import com.fennora.android.gxchat.model.GxChatProviderInfo;
import com.fennora.android.gxchat.model.GxChatReadState;
import com.fennora.android.gxchat.model.GxChatSession;
import com.fennora.android.gxchat.model.GxChatSessionDetails;
import com.fennora.android.gxchat.model.GxChatSessionInfo;
import com.fennora.android.gxchat.model.GxChatTag;
import com.fennora.android.gxchat.model.GxChatUnreadSummary;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only facade; the private constructor below prevents instances, and the only shared state
 * is the lazily built database helper.
 */
public final class GxChatCacheStore {
	private static final String PREFS = "gxchat_cache";
	private static final String DATABASE_NAME = "gxchat_offline_cache.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which only runs the same CREATE
	 * IF NOT EXISTS statements, so new tables appear but existing tables are not altered.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Prefix for SharedPreferences keys holding session-detail blobs; see key().
	 */
	private static final String SESSION_PREFIX = "session:";
	/**
	 * Prefix for SharedPreferences keys holding chat-list blobs; see listKey().
	 */
	private static final String LIST_PREFIX = "list:";
	/**
	 * Volatile so the double-checked locking in dbHelper() publishes a fully built helper to other
	 * threads.
	 */
	private static volatile CacheDbHelper dbHelper;

	private GxChatCacheStore() {
	}

	/**
	 * Writes the list to the database first, then mirrors it as one JSON blob in preferences under
	 * the same hashed key. Both writes swallow their own failures, so the two change events below
	 * fire even when nothing was stored.
	 */
	public static void saveChatList(
		Context context,
		String query,
		String scope,
		boolean unreadOnly,
		GxChatListResult result,
		List<GxChatTag> tags
	) {
		saveChatListToDb(context, query, scope, unreadOnly, result, tags);
		try {
			JSONObject root = new JSONObject();
			root.put("cached_at", System.currentTimeMillis());
			root.put("me_person_id", result.getMePersonId());
			// A null cursor is stored as "", which optString turns back into null on load.
			root.put("next_cursor", result.getNextCursor() == null ? "" : result.getNextCursor());
			root.put("has_more", result.hasMore() ? 1 : 0);
			root.put("unread_summary", unreadSummaryToJson(result.getUnreadSummary()));
			root.put("sessions", sessionsToJson(result.getSessions()));
			root.put("tags", tagsToJson(tags));
			// apply() commits asynchronously, so a load right after this call may still read the
			// previous blob; the database copy is checked first anyway.
			prefs(context).edit().putString(listKey(context, query, scope, unreadOnly), root.toString()).apply();
		} catch (Exception ignored) {
		}
		GxChatLocalStoreEvents.notifyChatListChanged(query, scope, unreadOnly, "saveChatList");
		GxChatLocalStoreEvents.notifyUnreadSummaryChanged("saveChatList");
	}

	/**
	 * Returns the database copy when a chat_lists row exists for this key. The preference blob is
	 * read only when that row is missing or reading it threw. Null means nothing cached or the
	 * blob could not be parsed.
	 */
	public static CachedChatList loadChatList(
		Context context,
		String query,
		String scope,
		boolean unreadOnly
	) {
		CachedChatList dbCached = loadChatListFromDb(context, query, scope, unreadOnly);
		if (dbCached != null) {
			return dbCached;
		}

		String raw = prefs(context).getString(listKey(context, query, scope, unreadOnly), null);
		if (raw == null || raw.trim().isEmpty()) {
			return null;
		}
		try {
			JSONObject root = new JSONObject(raw);
			long mePersonId = toLong(root.opt("me_person_id"));
			List<GxChatSession> sessions = new ArrayList<>();
			JSONArray jsonSessions = root.optJSONArray("sessions");
			if (jsonSessions != null) {
				for (int i = 0; i < jsonSessions.length(); i++) {
					JSONObject value = jsonSessions.optJSONObject(i);
					if (value == null) {
						continue;
					}
					GxChatSession session = GxChatSession.fromJson(value, mePersonId);
					// Sessions whose id is blank after trimming are dropped, so callers never see
					// an entry they cannot open.
					if (!session.getSessionId().trim().isEmpty()) {
						sessions.add(session);
					}
				}
			}
			List<GxChatTag> tags = GxChatTag.listFromJson(root.optJSONArray("tags"));
			String nextCursor = optString(root, "next_cursor");
			// The list counts as having more pages when the flag is 1 or any cursor survived; for
			// example has_more 0 with next_cursor "abc" still gives true.
			boolean hasMore = root.optInt("has_more", 0) == 1 || nextCursor != null;
			GxChatUnreadSummary unreadSummary = GxChatUnreadSummary.fromJson(root.optJSONObject("unread_summary"));
			GxChatListResult result = new GxChatListResult(sessions, mePersonId, nextCursor, hasMore, unreadSummary);
			return new CachedChatList(result, tags, toLong(root.opt("cached_at")));
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Database copy first, then a preference blob. The blob holds no read state and leaves out
	 * pending or failed messages, so only messages the server accepted are replayed later.
	 */
	public static void saveSessionDetails(Context context, GxChatSessionDetails details) {
		saveSessionDetailsToDb(context, details);
		try {
			JSONObject root = new JSONObject();
			root.put("session_id", details.getSessionId());
			root.put("title", details.getTitle() == null ? "" : details.getTitle());
			root.put("subtitle", details.getSubtitle() == null ? "" : details.getSubtitle());
			root.put("me_person_id", details.getMePersonId());
			root.put("cached_at", System.currentTimeMillis());
			JSONArray messages = new JSONArray();
			for (GxChatMessage message : details.getMessages()) {
				if (message.isPending() || message.isFailed()) {
					continue;
				}
				messages.put(message.toCacheJson());
			}
			root.put("messages", messages);
			root.put("session_info", details.getSessionInfo().toCacheJson());
			JSONArray participants = new JSONArray();
			for (GxChatParticipant participant : details.getParticipants()) {
				participants.put(participant.toCacheJson());
			}
			root.put("participants", participants);
			JSONArray externalParticipants = new JSONArray();
			for (GxChatParticipant participant : details.getExternalParticipants()) {
				externalParticipants.put(participant.toCacheJson());
			}
			root.put("external_participants", externalParticipants);
			root.put("bot_runtime", details.getBotRuntime().toCacheJson());
			// The preference key hashes the environment key with the raw session id, which is not
			// trimmed here, unlike the database paths.
			prefs(context).edit().putString(key(context, details.getSessionId()), root.toString()).apply();
		} catch (Exception ignored) {
		}
		GxChatLocalStoreEvents.notifySessionDetailsChanged(details.getSessionId(), "saveSessionDetails");
		GxChatLocalStoreEvents.notifySessionMessagesChanged(details.getSessionId(), "saveSessionDetails");
	}

	/**
	 * A positive mePersonId from the caller overrides the stored one and is passed to every
	 * GxChatMessage.fromJson call. When the session_meta row is missing, the preference blob is
	 * used instead.
	 */
	public static GxChatSessionDetails loadSessionDetails(Context context, String sessionId, long mePersonId) {
		GxChatSessionDetails dbCached = loadSessionDetailsFromDb(context, sessionId, mePersonId);
		if (dbCached != null) {
			return dbCached;
		}
		String raw = prefs(context).getString(key(context, sessionId), null);
		if (raw == null || raw.trim().isEmpty()) {
			return null;
		}
		try {
			JSONObject root = new JSONObject(raw);
			long effectiveMePersonId = mePersonId > 0 ? mePersonId : toLong(root.opt("me_person_id"));
			List<GxChatMessage> messages = new ArrayList<>();
			JSONArray jsonArray = root.optJSONArray("messages");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject value = jsonArray.optJSONObject(i);
					if (value != null) {
						messages.add(GxChatMessage.fromJson(value, effectiveMePersonId));
					}
				}
			}
			List<GxChatParticipant> participants = new ArrayList<>();
			JSONArray participantArray = root.optJSONArray("participants");
			if (participantArray != null) {
				for (int i = 0; i < participantArray.length(); i++) {
					JSONObject value = participantArray.optJSONObject(i);
					if (value != null) {
						participants.add(GxChatParticipant.fromJson(value));
					}
				}
			}
			List<GxChatParticipant> externalParticipants = new ArrayList<>();
			JSONArray externalArray = root.optJSONArray("external_participants");
			if (externalArray != null) {
				for (int i = 0; i < externalArray.length(); i++) {
					JSONObject value = externalArray.optJSONObject(i);
					if (value != null) {
						externalParticipants.add(GxChatParticipant.fromJson(value));
					}
				}
			}
			return new GxChatSessionDetails(
				sessionId,
				optString(root, "title"),
				optString(root, "subtitle"),
				messages,
				effectiveMePersonId,
				null,
				GxChatSessionInfo.fromJson(root.optJSONObject("session_info")),
				participants,
				externalParticipants,
				GxChatBotRuntime.fromJson(root.optJSONObject("bot_runtime"))
			);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Replaces the whole outbox of one session in a single transaction: delete every row, then
	 * insert the items in list order. Items that are null or belong to another session are
	 * skipped. A failure rolls back, returns and sends no events.
	 */
	public static void saveOutboxItems(Context context, String sessionId, List<GxChatOutboxItem> items) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			String scope = environmentKey(context);
			long now = System.currentTimeMillis();
			db = writableDatabase(context);
			db.beginTransaction();
			db.delete(
				"outbox",
				"environment_key=? AND session_id=?",
				new String[]{scope, cleanSessionId}
			);
			int position = 0;
			for (GxChatOutboxItem item : items) {
				if (item == null || !cleanSessionId.equals(item.getSessionId())) {
					continue;
				}
				// Each kept item gets now + position as updated_at_ms, so loadOutboxItems, which
				// sorts ascending, gives back the list order: with now = 1000 three items get
				// 1000, 1001 and 1002. Two items with the same key collapse into the later one,
				// because of CONFLICT_REPLACE.
				saveOutboxItemToDb(db, scope, cleanSessionId, item, now + position);
				position++;
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
			return;
		} finally {
			endTransactionQuietly(db);
		}
		GxChatLocalStoreEvents.notifyOutboxChanged(cleanSessionId, "saveOutboxItems");
		GxChatLocalStoreEvents.notifySessionMessagesChanged(cleanSessionId, "saveOutboxItems");
	}

	/**
	 * Always returns a list, never null; it is empty for a blank id or on error. Rows whose
	 * payload names another session are filtered out again after parsing.
	 */
	public static List<GxChatOutboxItem> loadOutboxItems(Context context, String sessionId) {
		List<GxChatOutboxItem> items = new ArrayList<>();
		Cursor cursor = null;
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null) {
				return items;
			}

			String scope = environmentKey(context);
			cursor = readableDatabase(context).query(
				"outbox",
				new String[]{"payload_json"},
				"environment_key=? AND session_id=?",
				new String[]{scope, cleanSessionId},
				null,
				null,
				"updated_at_ms ASC"
			);
			while (cursor != null && cursor.moveToNext()) {
				JSONObject json = toJsonObject(cursor.getString(0));
				if (json == null) {
					continue;
				}
				GxChatOutboxItem item = GxChatOutboxItem.fromJson(json);
				if (cleanSessionId.equals(item.getSessionId())) {
					items.add(item);
				}
			}
			return items;
		} catch (Exception ignored) {
			return items;
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * Events fire only when a row was actually deleted, so removing an unknown key stays silent.
	 */
	public static void removeOutboxItem(Context context, String sessionId, String outboxKey) {
		String cleanSessionId = trimToNull(sessionId);
		try {
			String cleanOutboxKey = trimToNull(outboxKey);
			if (cleanSessionId == null || cleanOutboxKey == null) {
				return;
			}

			int deleted = writableDatabase(context).delete(
				"outbox",
				"environment_key=? AND session_id=? AND outbox_key=?",
				new String[]{environmentKey(context), cleanSessionId, cleanOutboxKey}
			);
			if (deleted <= 0) {
				return;
			}
		} catch (Exception ignored) {
			return;
		}
		GxChatLocalStoreEvents.notifyOutboxChanged(cleanSessionId, "removeOutboxItem");
		GxChatLocalStoreEvents.notifySessionMessagesChanged(cleanSessionId, "removeOutboxItem");
	}

	/**
	 * Deletes every outbox row of the session and notifies only when at least one row went away.
	 */
	public static void clearOutbox(Context context, String sessionId) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null) {
			return;
		}
		try {
			int deleted = writableDatabase(context).delete(
				"outbox",
				"environment_key=? AND session_id=?",
				new String[]{environmentKey(context), cleanSessionId}
			);
			if (deleted <= 0) {
				return;
			}
		} catch (Exception ignored) {
			return;
		}
		GxChatLocalStoreEvents.notifyOutboxChanged(cleanSessionId, "clearOutbox");
		GxChatLocalStoreEvents.notifySessionMessagesChanged(cleanSessionId, "clearOutbox");
	}

	/**
	 * A null or empty keyboard deletes the stored draft and notifies only when a row existed.
	 * Otherwise the inline form of the keyboard is wrapped with a kind and a timestamp and
	 * upserted. There is at most one draft per (environment, session).
	 */
	public static void saveKeyboardDraft(
		Context context,
		String sessionId,
		GxChatKeyboard keyboard
	) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null) {
			return;
		}
		try {
			SQLiteDatabase db = writableDatabase(context);
			if (keyboard == null || keyboard.isEmpty()) {
				int deleted = db.delete(
					"drafts",
					"environment_key=? AND session_id=?",
					new String[]{environmentKey(context), cleanSessionId}
				);
				if (deleted > 0) {
					GxChatLocalStoreEvents.notifyKeyboardDraftChanged(cleanSessionId, "saveKeyboardDraft");
				}
				return;
			}
			JSONObject root = new JSONObject();
			root.put("kind", "keyboard");
			root.put("keyboard", keyboard.asInline().toJson());
			root.put("updated_at_ms", System.currentTimeMillis());

			ContentValues values = new ContentValues();
			values.put("environment_key", environmentKey(context));
			values.put("session_id", cleanSessionId);
			values.put("draft_json", root.toString());
			values.put("updated_at_ms", System.currentTimeMillis());
			db.insertWithOnConflict("drafts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception ignored) {
			return;
		}
		GxChatLocalStoreEvents.notifyKeyboardDraftChanged(cleanSessionId, "saveKeyboardDraft");
	}

	/**
	 * Reads the wrapped form written above; a row without a "keyboard" object is parsed as if the
	 * whole JSON were the keyboard, always with the "inline" type.
	 */
	public static GxChatKeyboard loadKeyboardDraft(Context context, String sessionId) {
		Cursor cursor = null;
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null) {
				return null;
			}
			cursor = readableDatabase(context).query(
				"drafts",
				new String[]{"draft_json"},
				"environment_key=? AND session_id=?",
				new String[]{environmentKey(context), cleanSessionId},
				null,
				null,
				null,
				"1"
			);
			if (cursor != null && cursor.moveToFirst()) {
				JSONObject root = toJsonObject(cursor.getString(0));
				if (root == null) {
					return null;
				}
				JSONObject keyboardJson = root.optJSONObject("keyboard");
				return GxChatKeyboard.fromJson(keyboardJson != null ? keyboardJson : root, "inline");
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Deletes the draft row; the change event fires only when something was deleted.
	 */
	public static void clearKeyboardDraft(Context context, String sessionId) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null) {
			return;
		}
		try {
			int deleted = writableDatabase(context).delete(
				"drafts",
				"environment_key=? AND session_id=?",
				new String[]{environmentKey(context), cleanSessionId}
			);
			if (deleted <= 0) {
				return;
			}
		} catch (Exception ignored) {
			return;
		}
		GxChatLocalStoreEvents.notifyKeyboardDraftChanged(cleanSessionId, "clearKeyboardDraft");
	}

	/**
	 * Three-valued result: TRUE or FALSE for a stored choice, null when nothing is stored, the row
	 * lacks "collapsed", the id is blank or mePersonId is not positive. The state key includes
	 * mePersonId, so each person has a separate flag per session.
	 */
	public static Boolean loadReplyKeyboardCollapsed(Context context, String sessionId, long mePersonId) {
		Cursor cursor = null;
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null || mePersonId <= 0L) {
				return null;
			}
			cursor = readableDatabase(context).query(
				"ui_state",
				new String[]{"state_json"},
				"environment_key=? AND session_id=? AND state_key=?",
				new String[]{
					environmentKey(context),
					cleanSessionId,
					replyCollapsedStateKey(mePersonId)
				},
				null,
				null,
				null,
				"1"
			);
			if (cursor != null && cursor.moveToFirst()) {
				JSONObject root = toJsonObject(cursor.getString(0));
				if (root != null && root.has("collapsed")) {
					return Boolean.valueOf(root.optBoolean("collapsed", false));
				}
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Upserts the flag under the per-person state key and notifies only after the insert call
	 * returns without throwing; invalid ids are ignored silently.
	 */
	public static void saveReplyKeyboardCollapsed(
		Context context,
		String sessionId,
		long mePersonId,
		boolean collapsed
	) {
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null || mePersonId <= 0L) {
				return;
			}
			JSONObject root = new JSONObject();
			root.put("collapsed", collapsed);
			root.put("updated_at_ms", System.currentTimeMillis());

			ContentValues values = new ContentValues();
			values.put("environment_key", environmentKey(context));
			values.put("session_id", cleanSessionId);
			values.put("state_key", replyCollapsedStateKey(mePersonId));
			values.put("state_json", root.toString());
			values.put("updated_at_ms", System.currentTimeMillis());
			writableDatabase(context).insertWithOnConflict(
				"ui_state",
				null,
				values,
				SQLiteDatabase.CONFLICT_REPLACE
			);
			GxChatLocalStoreEvents.notifyUiStateChanged(cleanSessionId, "saveReplyKeyboardCollapsed");
		} catch (Exception ignored) {
		}
	}

	/**
	 * Writes only the read_state row. Unread counts, list order and summaries stay as they are,
	 * and no event fires; applyReadState does all of that.
	 */
	public static void saveReadState(Context context, String sessionId, GxChatReadState readState) {
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null) {
				return;
			}
			SQLiteDatabase db = writableDatabase(context);
			saveReadStateToDb(db, environmentKey(context), cleanSessionId, readState, System.currentTimeMillis());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Null for a blank id, a missing row, unparseable JSON or any failure.
	 */
	public static GxChatReadState loadReadState(Context context, String sessionId) {
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null) {
				return null;
			}
			SQLiteDatabase db = readableDatabase(context);
			return loadReadStateFromDb(db, environmentKey(context), cleanSessionId);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Moves the last-read id forward only and clears unread state for the session. The read-state
	 * save and the unread-count update run as separate database steps, not one transaction.
	 */
	public static void markSessionReadLocally(Context context, String sessionId, long lastReadChatMessageId) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null) {
			return;
		}
		GxChatReadState current = loadReadState(context, cleanSessionId);
		// The new last-read id is the larger of the stored one and the argument, with negatives
		// clamped to 0: stored 120 and argument 100 give 120, and argument -5 leaves 120.
		long nextLastRead = Math.max(current == null ? 0L : current.getLastReadChatMessageId(), Math.max(0L, lastReadChatMessageId));
		saveReadState(
			context,
			cleanSessionId,
			new GxChatReadState(cleanSessionId, nextLastRead, 0L, 0L, 0L, 0, false, true)
		);
		updateSessionUnreadCount(context, cleanSessionId, 0);
		GxChatLocalStoreEvents.notifyReadStateChanged(cleanSessionId, "markSessionReadLocally");
		GxChatLocalStoreEvents.notifyChatListChanged(null, null, null, "markSessionReadLocally");
		GxChatLocalStoreEvents.notifyUnreadSummaryChanged("markSessionReadLocally");
	}

	/**
	 * Applies one incoming message atomically: upsert the message, work out the new unread count,
	 * rewrite the session's list projection, mark it read when own, refresh the summaries and
	 * reorder cached lists. Pending and failed messages are ignored. Events fire only after a
	 * successful commit.
	 */
	public static void applyRealtimeMessage(Context context, String sessionId, GxChatMessage message, long mePersonId, boolean own) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null || message.isPending() || message.isFailed()) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			String scope = environmentKey(context);
			long now = System.currentTimeMillis();
			db = writableDatabase(context);
			db.beginTransaction();
			upsertMessageToDb(db, scope, cleanSessionId, message, now);
			// Must run before the projection update, because it reads the stored unread_count that
			// the next step overwrites; reading afterwards would count the message twice.
			int unreadCount = nextUnreadCountForRealtime(db, scope, cleanSessionId, message, own);
			updateSessionProjectionForMessage(db, scope, cleanSessionId, message, unreadCount, mePersonId, now);
			// When own is true the session is marked read up to this message's positive key.
			if (own) {
				saveReadStateToDb(
					db,
					scope,
					cleanSessionId,
					new GxChatReadState(cleanSessionId, GxChatMessageWindow.positiveKey(message), 0L, 0L, 0L, 0, false, true),
					now
				);
			}
			// Recomputed after the session row changed, so the stored summaries include this
			// message's unread increment.
			updateUnreadSummariesInDb(db, scope);
			touchCachedListsForSession(db, scope, cleanSessionId, unreadCount);
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
			return;
		} finally {
			endTransactionQuietly(db);
		}
		GxChatLocalStoreEvents.notifySessionMessagesChanged(cleanSessionId, "applyRealtimeMessage");
		GxChatLocalStoreEvents.notifyChatListChanged(null, null, null, "applyRealtimeMessage");
		GxChatLocalStoreEvents.notifyUnreadSummaryChanged("applyRealtimeMessage");
	}

	/**
	 * Deletes rows whose message_id or chat_message_id equals the id, then rebuilds the session
	 * preview from the highest-position message left. Unread counts are not lowered here. If no
	 * message is left, the session row keeps its old preview.
	 */
	public static void applyRealtimeDelete(Context context, String sessionId, long messageId) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null || messageId <= 0L) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			String scope = environmentKey(context);
			db = writableDatabase(context);
			db.beginTransaction();
			db.delete(
				"messages",
				"environment_key=? AND session_id=? AND (message_id=? OR chat_message_id=?)",
				new String[]{scope, cleanSessionId, String.valueOf(messageId), String.valueOf(messageId)}
			);
			updateSessionProjectionFromLastCachedMessage(db, scope, cleanSessionId);
			updateUnreadSummariesInDb(db, scope);
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
			return;
		} finally {
			endTransactionQuietly(db);
		}
		GxChatLocalStoreEvents.notifySessionMessagesChanged(cleanSessionId, "applyRealtimeDelete");
		GxChatLocalStoreEvents.notifyChatListChanged(null, null, null, "applyRealtimeDelete");
		GxChatLocalStoreEvents.notifyUnreadSummaryChanged("applyRealtimeDelete");
	}

	/**
	 * Stores a server-provided read state and derives the session's unread count from it, counting
	 * 0 when hasUnread is false. A zero count unlinks the session from unread-only lists; a
	 * positive count moves it to the top of the lists that qualify. Everything runs in one
	 * transaction, and events fire after commit.
	 */
	public static void applyReadState(Context context, String sessionId, GxChatReadState readState) {
		String cleanSessionId = trimToNull(sessionId);
		if (cleanSessionId == null || readState == null) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			String scope = environmentKey(context);
			db = writableDatabase(context);
			db.beginTransaction();
			saveReadStateToDb(db, scope, cleanSessionId, readState, System.currentTimeMillis());
			int unreadCount = readState.hasUnread() ? readState.getUnreadCount() : 0;
			updateSessionUnreadCount(db, scope, cleanSessionId, unreadCount);
			updateUnreadSummariesInDb(db, scope);
			if (unreadCount <= 0) {
				removeSessionFromUnreadLists(db, scope, cleanSessionId);
			} else {
				touchCachedListsForSession(db, scope, cleanSessionId, unreadCount);
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
			return;
		} finally {
			endTransactionQuietly(db);
		}
		GxChatLocalStoreEvents.notifyReadStateChanged(cleanSessionId, "applyReadState");
		GxChatLocalStoreEvents.notifyChatListChanged(null, null, null, "applyReadState");
		GxChatLocalStoreEvents.notifyUnreadSummaryChanged("applyReadState");
	}

	/**
	 * Prefers a summary computed from the sessions table. A zero result is trusted when any
	 * session row exists for this environment. Only with no session rows does it fall back to the
	 * most recently cached list's stored summary, and then to an empty summary.
	 */
	public static GxChatUnreadSummary loadUnreadSummary(Context context) {
		Cursor cursor = null;
		try {
			String scope = environmentKey(context);
			SQLiteDatabase db = readableDatabase(context);
			GxChatUnreadSummary computed = computeUnreadSummaryFromDb(db, scope);
			if (computed.hasUnread() || hasSessionRows(db, scope)) {
				return computed;
			}

			cursor = db.query(
				"chat_lists",
				new String[]{"unread_summary_json"},
				"environment_key=?",
				new String[]{scope},
				null,
				null,
				"cached_at_ms DESC",
				"1"
			);
			if (cursor != null && cursor.moveToFirst()) {
				return GxChatUnreadSummary.fromJson(toJsonObject(cursor.getString(0)));
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
		return GxChatUnreadSummary.empty();
	}

	/**
	 * Serializes sessions in list order; each element comes from sessionToJson.
	 */
	private static JSONArray sessionsToJson(List<GxChatSession> sessions) {
		JSONArray array = new JSONArray();
		for (GxChatSession session : sessions) {
			array.put(sessionToJson(session));
		}
		return array;
	}

	/**
	 * Builds the JSON shape stored in list_json and in preference blobs. Most nullable text fields
	 * become "", and flags become 1 or 0. If any getter throws, the fields put so far are kept and
	 * the partial object is returned.
	 */
	private static JSONObject sessionToJson(GxChatSession session) {
		JSONObject item = new JSONObject();
		try {
			item.put("session_id", session.getSessionId());
			item.put("title", session.getTitle());
			item.put("avatar", session.getAvatarUrl() == null ? "" : session.getAvatarUrl());
			item.put("subtitle", session.getSubtitle() == null ? "" : session.getSubtitle());
			item.put("last_message", session.getLastMessage() == null ? "" : session.getLastMessage());
			item.put("preview_prefix", session.getLastMessagePreviewPrefix() == null ? "" : session.getLastMessagePreviewPrefix());
			item.put("last_message_image_thumbnail_url", session.getLastMessageImageThumbnailUrl() == null ? "" : session.getLastMessageImageThumbnailUrl());
			item.put("updated_at", session.getUpdatedAt() == null ? "" : session.getUpdatedAt());
			item.put("provider_title", session.getProviderTitle() == null ? "" : session.getProviderTitle());
			GxChatProviderInfo providerInfo = session.getProviderInfo();
			item.put("provider", providerInfo.getKey());
			item.put("channel", providerInfo.getChannel() == null ? "" : providerInfo.getChannel());
			item.put("bot_runtime", session.getBotRuntime().toCacheJson());
			item.put("tags", tagsToJson(session.getTags()));
			item.put("list_color", session.getListColor() == null ? "" : session.getListColor());
			item.put("list_accent_color", session.getListAccentColor() == null ? "" : session.getListAccentColor());
			item.put("unread_count", session.getUnreadCount());
			item.put("is_group", session.isGroup() ? 1 : 0);
			item.put("pinned", session.isPinned() ? 1 : 0);
		} catch (Exception ignored) {
		}
		return item;
	}

	/**
	 * One object per tag in the same order; a tag whose getters throw still adds whatever fields
	 * were put before the failure.
	 */
	private static JSONArray tagsToJson(List<GxChatTag> tags) {
		JSONArray array = new JSONArray();
		for (GxChatTag tag : tags) {
			JSONObject item = new JSONObject();
			try {
				item.put("id", tag.getId() == null ? "" : tag.getId());
				item.put("name", tag.getName());
				item.put("color", tag.getColor() == null ? "" : tag.getColor());
				item.put("count", tag.getCount());
			} catch (Exception ignored) {
			}
			array.put(item);
		}
		return array;
	}

	/**
	 * The summary as stored in chat_lists and blobs; a missing capped label becomes "".
	 */
	private static JSONObject unreadSummaryToJson(GxChatUnreadSummary unreadSummary) {
		JSONObject item = new JSONObject();
		try {
			item.put("chats_count", unreadSummary.getChatsCount());
			item.put("messages_count", unreadSummary.getMessagesCount());
			item.put("messages_count_capped", unreadSummary.getMessagesCountCapped() == null ? "" : unreadSummary.getMessagesCountCapped());
		} catch (Exception ignored) {
		}
		return item;
	}

	/**
	 * Cache key for one list request. Query and scope are trimmed, and null, blank or "null" all
	 * count as "", so query " foo " and "foo" share a key. The key is the SHA-256 of environment
	 * key, query, scope and 1 or 0 joined by newlines, behind LIST_PREFIX.
	 */
	private static String listKey(Context context, String query, String scope, boolean unreadOnly) {
		String normalizedQuery = emptyIfNull(trimToNull(query));
		String normalizedScope = emptyIfNull(trimToNull(scope));
		return LIST_PREFIX + sha256(environmentKey(context) + "\n" + normalizedQuery + "\n" + normalizedScope + "\n" + (unreadOnly ? "1" : "0"));
	}

	/**
	 * Partition key used in every table and preference key: the trimmed base URL, a newline, then
	 * the SHA-256 hex of the token, or of "" when there is none. Switching server or token makes
	 * all earlier rows unreachable without deleting them.
	 */
	private static String environmentKey(Context context) {
		String baseUrl = GxChatEnvironment.getBaseUrl(context);
		String token = GxChatEnvironment.getToken(context);
		return emptyIfNull(trimToNull(baseUrl)) + "\n" + sha256(token == null ? "" : token);
	}

	/**
	 * One transaction: replace the chat_lists row, drop its old session links, then upsert each
	 * session and relink it at a dense position. Session rows are shared by all lists of the
	 * environment, so this save also changes what other cached lists show for the same sessions. A
	 * failure rolls the whole list back.
	 */
	private static void saveChatListToDb(
		Context context,
		String query,
		String scope,
		boolean unreadOnly,
		GxChatListResult result,
		List<GxChatTag> tags
	) {
		SQLiteDatabase db = null;
		try {
			String cacheKey = listKey(context, query, scope, unreadOnly);
			String environmentKey = environmentKey(context);
			long now = System.currentTimeMillis();
			db = writableDatabase(context);
			db.beginTransaction();

			ContentValues listValues = new ContentValues();
			listValues.put("cache_key", cacheKey);
			listValues.put("environment_key", environmentKey);
			listValues.put("query", emptyIfNull(trimToNull(query)));
			listValues.put("scope", emptyIfNull(trimToNull(scope)));
			listValues.put("unread_only", unreadOnly ? 1 : 0);
			listValues.put("me_person_id", result.getMePersonId());
			listValues.put("next_cursor", emptyIfNull(trimToNull(result.getNextCursor())));
			listValues.put("has_more", result.hasMore() ? 1 : 0);
			listValues.put("unread_summary_json", unreadSummaryToJson(result.getUnreadSummary()).toString());
			listValues.put("tags_json", tagsToJson(tags).toString());
			listValues.put("cached_at_ms", now);
			db.insertWithOnConflict("chat_lists", null, listValues, SQLiteDatabase.CONFLICT_REPLACE);

			db.delete("list_sessions", "cache_key=?", new String[]{cacheKey});

			int position = 0;
			for (GxChatSession session : result.getSessions()) {
				String sessionId = trimToNull(session.getSessionId());
				// Blank-id sessions are skipped before the position counter moves, so stored
				// positions stay 0, 1, 2… without gaps.
				if (sessionId == null) {
					continue;
				}
				JSONObject sessionJson = sessionToJson(session);
				ContentValues sessionValues = new ContentValues();
				sessionValues.put("environment_key", environmentKey);
				sessionValues.put("session_id", sessionId);
				sessionValues.put("list_json", sessionJson.toString());
				sessionValues.put("title", session.getTitle());
				sessionValues.put("subtitle", session.getSubtitle());
				sessionValues.put("last_message", session.getLastMessage());
				sessionValues.put("updated_at", session.getUpdatedAt());
				sessionValues.put("unread_count", session.getUnreadCount());
				sessionValues.put("is_group", session.isGroup() ? 1 : 0);
				sessionValues.put("pinned", session.isPinned() ? 1 : 0);
				sessionValues.put("sort_index", position);
				sessionValues.put("cached_at_ms", now);
				// REPLACE deletes the old row and inserts a new one, so columns not set here, such
				// as details_cached_at_ms, return to their defaults.
				db.insertWithOnConflict("sessions", null, sessionValues, SQLiteDatabase.CONFLICT_REPLACE);

				ContentValues linkValues = new ContentValues();
				linkValues.put("cache_key", cacheKey);
				linkValues.put("session_id", sessionId);
				linkValues.put("position", position);
				db.insertWithOnConflict("list_sessions", null, linkValues, SQLiteDatabase.CONFLICT_REPLACE);
				position++;
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			endTransactionQuietly(db);
		}
	}

	/**
	 * Returns null when no chat_lists row matches the key. Sessions are read through list_sessions
	 * joined with sessions of this environment in link order, so a link whose session row is gone
	 * is dropped. Rows with unparseable JSON or a blank id are dropped as well.
	 */
	private static CachedChatList loadChatListFromDb(
		Context context,
		String query,
		String scope,
		boolean unreadOnly
	) {
		Cursor listCursor = null;
		Cursor sessionCursor = null;
		try {
			String cacheKey = listKey(context, query, scope, unreadOnly);
			String environmentKey = environmentKey(context);
			SQLiteDatabase db = readableDatabase(context);
			listCursor = db.query(
				"chat_lists",
				null,
				"cache_key=?",
				new String[]{cacheKey},
				null,
				null,
				null,
				"1"
			);
			if (listCursor == null || !listCursor.moveToFirst()) {
				return null;
			}

			long mePersonId = getLong(listCursor, "me_person_id");
			String nextCursor = trimToNull(getString(listCursor, "next_cursor"));
			boolean hasMore = getInt(listCursor, "has_more") == 1 || nextCursor != null;
			long cachedAtMs = getLong(listCursor, "cached_at_ms");
			GxChatUnreadSummary unreadSummary = GxChatUnreadSummary.fromJson(
				toJsonObject(getString(listCursor, "unread_summary_json"))
			);
			List<GxChatTag> tags = GxChatTag.listFromJson(
				toJsonArray(getString(listCursor, "tags_json"))
			);
			List<GxChatSession> sessions = new ArrayList<>();
			sessionCursor = db.rawQuery(
				"SELECT s.list_json " +
					"FROM list_sessions ls " +
					"JOIN sessions s ON s.environment_key=? AND s.session_id=ls.session_id " +
					"WHERE ls.cache_key=? " +
					"ORDER BY ls.position ASC",
				new String[]{environmentKey, cacheKey}
			);
			while (sessionCursor != null && sessionCursor.moveToNext()) {
				JSONObject value = toJsonObject(sessionCursor.getString(0));
				if (value == null) {
					continue;
				}
				GxChatSession session = GxChatSession.fromJson(value, mePersonId);
				if (trimToNull(session.getSessionId()) != null) {
					sessions.add(session);
				}
			}

			GxChatListResult result = new GxChatListResult(
				sessions,
				mePersonId,
				nextCursor,
				hasMore,
				unreadSummary
			);
			return new CachedChatList(result, tags, cachedAtMs);
		} catch (Exception ignored) {
			return null;
		} finally {
			closeQuietly(sessionCursor);
			closeQuietly(listCursor);
		}
	}

	/**
	 * Writes a full detail snapshot in one transaction: replace session_meta, mirror the read
	 * state, refresh the session row's title and subtitle, then rewrite the message list. A blank
	 * session id stores nothing.
	 */
	private static void saveSessionDetailsToDb(Context context, GxChatSessionDetails details) {
		SQLiteDatabase db = null;
		try {
			String sessionId = trimToNull(details.getSessionId());
			if (sessionId == null) {
				return;
			}
			String environmentKey = environmentKey(context);
			long now = System.currentTimeMillis();
			db = writableDatabase(context);
			db.beginTransaction();

			JSONArray participants = participantsToJson(details.getParticipants());
			JSONArray externalParticipants = participantsToJson(details.getExternalParticipants());
			ContentValues metaValues = new ContentValues();
			metaValues.put("environment_key", environmentKey);
			metaValues.put("session_id", sessionId);
			metaValues.put("title", details.getTitle());
			metaValues.put("subtitle", details.getSubtitle());
			metaValues.put("me_person_id", details.getMePersonId());
			// A null read state serializes to an empty object, because readStateToJson catches the
			// failure.
			metaValues.put("read_state_json", readStateToJson(details.getReadState()).toString());
			metaValues.put("session_info_json", details.getSessionInfo().toCacheJson().toString());
			metaValues.put("participants_json", participants.toString());
			metaValues.put("external_participants_json", externalParticipants.toString());
			metaValues.put("bot_runtime_json", details.getBotRuntime().toCacheJson().toString());
			metaValues.put("cached_at_ms", now);
			db.insertWithOnConflict("session_meta", null, metaValues, SQLiteDatabase.CONFLICT_REPLACE);

			saveReadStateToDb(
				db,
				environmentKey,
				sessionId,
				details.getReadState(),
				now
			);

			ContentValues sessionDetailValues = new ContentValues();
			sessionDetailValues.put("environment_key", environmentKey);
			sessionDetailValues.put("session_id", sessionId);
			sessionDetailValues.put("title", details.getTitle());
			sessionDetailValues.put("subtitle", details.getSubtitle());
			sessionDetailValues.put("details_cached_at_ms", now);
			// Insert-ignore followed by update keeps a session row's list fields, such as
			// list_json, unread_count and sort_index, while overwriting title, subtitle and the
			// details timestamp; REPLACE would reset them.
			db.insertWithOnConflict("sessions", null, sessionDetailValues, SQLiteDatabase.CONFLICT_IGNORE);
			db.update(
				"sessions",
				sessionDetailValues,
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId}
			);

			List<GxChatMessage> cacheableMessages = cacheableMessages(details.getMessages());
			// Must be read before the delete below, because the messages kept come from the rows
			// about to be removed.
			List<GxChatMessage> retainedNewerMessages = retainedNewerCachedMessages(
				db,
				environmentKey,
				sessionId,
				cacheableMessages,
				details.getMePersonId()
			);
			db.delete(
				"messages",
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId}
			);
			int position = 0;
			// Server messages fill positions 0 to n-1 and kept newer cached messages follow. For
			// example, remote keys 10, 11 and 12 plus a cached realtime key 13 end up at positions
			// 0, 1, 2 and 3.
			for (GxChatMessage message : cacheableMessages) {
				insertSnapshotMessageToDb(db, environmentKey, sessionId, message, position, now);
				position++;
			}
			for (GxChatMessage message : retainedNewerMessages) {
				insertSnapshotMessageToDb(db, environmentKey, sessionId, message, position, now);
				position++;
			}

			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			endTransactionQuietly(db);
		}
	}

	/**
	 * Copy of the source without null, pending or failed entries; the order is kept.
	 */
	private static List<GxChatMessage> cacheableMessages(List<GxChatMessage> source) {
		List<GxChatMessage> result = new ArrayList<>();
		for (GxChatMessage message : source) {
			if (message == null || message.isPending() || message.isFailed()) {
				continue;
			}
			result.add(message);
		}
		return result;
	}

	/**
	 * Inserts one snapshot row; a message key already written in this snapshot is replaced, so the
	 * later duplicate wins with its own position.
	 */
	private static void insertSnapshotMessageToDb(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		GxChatMessage message,
		int position,
		long now
	) {
		ContentValues values = new ContentValues();
		values.put("environment_key", environmentKey);
		values.put("session_id", sessionId);
		values.put("message_key", messageDbKey(message, position));
		values.put("chat_message_id", message.getChatMessageId());
		values.put("message_id", message.getId());
		values.put("message_json", message.toCacheJson().toString());
		values.put("date", message.getDate());
		values.put("position", position);
		values.put("cached_at_ms", now);
		db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Collects cached messages newer than everything in the server snapshot, usually ones added by
	 * realtime events after the snapshot was taken. When the snapshot has no positive key it keeps
	 * nothing. On any error it also keeps nothing, so only the snapshot is written.
	 */
	private static List<GxChatMessage> retainedNewerCachedMessages(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		List<GxChatMessage> remoteMessages,
		long mePersonId
	) {
		List<GxChatMessage> retained = new ArrayList<>();
		long remoteMaxPositiveKey = maxPositiveMessageKey(remoteMessages);
		if (remoteMaxPositiveKey <= 0L) {
			return retained;
		}

		Cursor cursor = null;
		try {
			cursor = db.query(
				"messages",
				new String[]{"message_json"},
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId},
				null,
				null,
				"position ASC"
			);
			while (cursor != null && cursor.moveToNext()) {
				JSONObject json = toJsonObject(cursor.getString(0));
				if (json == null) {
					continue;
				}
				GxChatMessage cached = GxChatMessage.fromJson(json, mePersonId);
				if (shouldRetainNewerCachedMessage(cached, remoteMessages, retained, remoteMaxPositiveKey)) {
					retained.add(cached);
				}
			}
		} catch (Exception ignored) {
			retained.clear();
		} finally {
			closeQuietly(cursor);
		}
		return retained;
	}

	/**
	 * Package-visible decision for one cached message. It is kept only if it is durable, its
	 * positive key is strictly above the remote maximum, and no equivalent copy is in the snapshot
	 * or among messages already kept. With remote max 50: key 50 gives false, a new key 51 gives
	 * true, and a second 51 gives false.
	 */
	static boolean shouldRetainNewerCachedMessage(
		GxChatMessage cached,
		List<GxChatMessage> remoteMessages,
		List<GxChatMessage> retainedMessages,
		long remoteMaxPositiveKey
	) {
		if (cached == null || cached.isPending() || cached.isFailed() || remoteMaxPositiveKey <= 0L) {
			return false;
		}
		long cachedKey = GxChatMessageWindow.positiveKey(cached);
		if (cachedKey <= remoteMaxPositiveKey) {
			return false;
		}
		return !containsEquivalentDurableMessage(remoteMessages, cached)
			&& !containsEquivalentDurableMessage(retainedMessages, cached);
	}

	/**
	 * Largest positive key in the list; 0 for an empty list or when no message has a positive key.
	 */
	private static long maxPositiveMessageKey(List<GxChatMessage> messages) {
		long maxKey = 0L;
		for (GxChatMessage message : messages) {
			if (message == null) {
				continue;
			}
			maxKey = Math.max(maxKey, GxChatMessageWindow.positiveKey(message));
		}
		return maxKey;
	}

	/**
	 * Pending and failed entries never count as matches. A candidate with a positive key matches
	 * by sameMessage or an equal key. One without a positive key matches by sameMessage or the
	 * same user-visible payload.
	 */
	private static boolean containsEquivalentDurableMessage(List<GxChatMessage> messages, GxChatMessage candidate) {
		long candidateKey = GxChatMessageWindow.positiveKey(candidate);
		for (GxChatMessage message : messages) {
			if (message == null || message.isPending() || message.isFailed()) {
				continue;
			}
			if (candidateKey > 0L) {
				if (GxChatMessageWindow.sameMessage(message, candidate)
					|| GxChatMessageWindow.positiveKey(message) == candidateKey) {
					return true;
				}
				continue;
			}
			if (GxChatMessageWindow.sameMessage(message, candidate)
				|| GxChatMessagePayloadMatcher.hasSameUserVisiblePayload(message, candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs a session_meta row; sessions known only from lists return null here and fall back to
	 * preference blobs. Messages come back in position order.
	 */
	private static GxChatSessionDetails loadSessionDetailsFromDb(
		Context context,
		String sessionId,
		long mePersonId
	) {
		Cursor metaCursor = null;
		Cursor messageCursor = null;
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null) {
				return null;
			}
			String environmentKey = environmentKey(context);
			SQLiteDatabase db = readableDatabase(context);
			metaCursor = db.query(
				"session_meta",
				null,
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, cleanSessionId},
				null,
				null,
				null,
				"1"
			);
			if (metaCursor == null || !metaCursor.moveToFirst()) {
				return null;
			}

			long resolvedMePersonId = mePersonId > 0 ? mePersonId : getLong(metaCursor, "me_person_id");
			List<GxChatMessage> messages = new ArrayList<>();
			messageCursor = db.query(
				"messages",
				new String[]{"message_json"},
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, cleanSessionId},
				null,
				null,
				"position ASC"
			);
			while (messageCursor != null && messageCursor.moveToNext()) {
				JSONObject value = toJsonObject(messageCursor.getString(0));
				if (value != null) {
					messages.add(GxChatMessage.fromJson(value, resolvedMePersonId));
				}
			}

			List<GxChatParticipant> participants = participantsFromJson(
				toJsonArray(getString(metaCursor, "participants_json"))
			);
			List<GxChatParticipant> externalParticipants = participantsFromJson(
				toJsonArray(getString(metaCursor, "external_participants_json"))
			);
			GxChatReadState metaReadState = GxChatReadState.fromJson(
				toJsonObject(getString(metaCursor, "read_state_json"))
			);
			// The read_state table wins. The session_meta copy is used only when that row is
			// missing, or is both not schema-ready and empty.
			GxChatReadState readState = loadReadStateFromDb(db, environmentKey, cleanSessionId);
			if (readState == null || (!readState.isSchemaReady() && readState.isEmpty())) {
				readState = metaReadState;
			}
			return new GxChatSessionDetails(
				cleanSessionId,
				trimToNull(getString(metaCursor, "title")),
				trimToNull(getString(metaCursor, "subtitle")),
				messages,
				resolvedMePersonId,
				readState,
				GxChatSessionInfo.fromJson(toJsonObject(getString(metaCursor, "session_info_json"))),
				participants,
				externalParticipants,
				GxChatBotRuntime.fromJson(toJsonObject(getString(metaCursor, "bot_runtime_json")))
			);
		} catch (Exception ignored) {
			return null;
		} finally {
			closeQuietly(messageCursor);
			closeQuietly(metaCursor);
		}
	}

	/**
	 * Swallows its own failure, so one bad item is skipped without aborting the outbox transaction
	 * around it.
	 */
	private static void saveOutboxItemToDb(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		GxChatOutboxItem item,
		long updatedAtMs
	) {
		try {
			ContentValues values = new ContentValues();
			values.put("environment_key", environmentKey);
			values.put("session_id", sessionId);
			values.put("outbox_key", item.getKey());
			values.put("payload_json", item.toJson().toString());
			values.put("updated_at_ms", updatedAtMs);
			db.insertWithOnConflict("outbox", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception ignored) {
		}
	}

	/**
	 * State key made per person; for example mePersonId 7 gives "reply_keyboard_collapsed:7".
	 */
	private static String replyCollapsedStateKey(long mePersonId) {
		return "reply_keyboard_collapsed:" + String.valueOf(mePersonId);
	}

	/**
	 * One row per (environment, session), replaced on each save; failures are swallowed so
	 * callers' transactions continue.
	 */
	private static void saveReadStateToDb(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		GxChatReadState readState,
		long updatedAtMs
	) {
		try {
			ContentValues values = new ContentValues();
			values.put("environment_key", environmentKey);
			values.put("session_id", sessionId);
			values.put("read_state_json", readStateToJson(readState).toString());
			values.put("updated_at_ms", updatedAtMs);
			db.insertWithOnConflict("read_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Null when no row exists, the JSON is blank or unparseable, or the query fails.
	 */
	private static GxChatReadState loadReadStateFromDb(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId
	) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				"read_state",
				new String[]{"read_state_json"},
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId},
				null,
				null,
				null,
				"1"
			);
			if (cursor != null && cursor.moveToFirst()) {
				JSONObject json = toJsonObject(cursor.getString(0));
				return json == null ? null : GxChatReadState.fromJson(json);
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Context variant that opens its own transaction: set the count, refresh the summaries and, at
	 * zero, unlink the session from unread-only lists.
	 */
	private static void updateSessionUnreadCount(Context context, String sessionId, int unreadCount) {
		SQLiteDatabase db = null;
		try {
			String cleanSessionId = trimToNull(sessionId);
			if (cleanSessionId == null) {
				return;
			}
			String environmentKey = environmentKey(context);
			db = writableDatabase(context);
			db.beginTransaction();
			updateSessionUnreadCount(db, environmentKey, cleanSessionId, unreadCount);
			updateUnreadSummariesInDb(db, environmentKey);
			if (unreadCount <= 0) {
				removeSessionFromUnreadLists(db, environmentKey, cleanSessionId);
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			endTransactionQuietly(db);
		}
	}

	/**
	 * Updates an existing message in place or appends a new one. A message with a positive key is
	 * looked up by either id column; a hit reuses that row's key and position, so message 42
	 * stored as "chat:42" at position 7 stays at 7. Otherwise it is appended after the current
	 * maximum position with a key from messageDbKey. A failed lookup also appends.
	 */
	private static void upsertMessageToDb(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		GxChatMessage message,
		long now
	) {
		Cursor cursor = null;
		String existingKey = null;
		int position = -1;
		try {
			long positiveKey = GxChatMessageWindow.positiveKey(message);
			if (positiveKey > 0L) {
				cursor = db.query(
					"messages",
					new String[]{"message_key", "position"},
					"environment_key=? AND session_id=? AND (chat_message_id=? OR message_id=?)",
					new String[]{
						environmentKey,
						sessionId,
						String.valueOf(positiveKey),
						String.valueOf(positiveKey)
					},
					null,
					null,
					null,
					"1"
				);
				if (cursor != null && cursor.moveToFirst()) {
					existingKey = cursor.getString(0);
					position = cursor.getInt(1);
				}
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}

		if (position < 0) {
			position = nextMessagePosition(db, environmentKey, sessionId);
		}
		String messageKey = trimToNull(existingKey);
		if (messageKey == null) {
			messageKey = messageDbKey(message, position);
		}

		ContentValues values = new ContentValues();
		values.put("environment_key", environmentKey);
		values.put("session_id", sessionId);
		values.put("message_key", messageKey);
		values.put("chat_message_id", message.getChatMessageId());
		values.put("message_id", message.getId());
		values.put("message_json", message.toCacheJson().toString());
		values.put("date", message.getDate());
		values.put("position", position);
		values.put("cached_at_ms", now);
		db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Next free position: 0 for a session without messages, otherwise MAX + 1, so a maximum of 9
	 * gives 10.
	 */
	private static int nextMessagePosition(SQLiteDatabase db, String environmentKey, String sessionId) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
				"SELECT MAX(position) FROM messages WHERE environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId}
			);
			if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
				return 0;
			}
			return Math.max(0, cursor.getInt(0) + 1);
		} catch (Exception ignored) {
			return 0;
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * Sending your own message yields 0. A message marked own but not flagged own by the caller
	 * keeps the current count; any other message adds 1.
	 */
	private static int nextUnreadCountForRealtime(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		GxChatMessage message,
		boolean own
	) {
		if (own) {
			return 0;
		}
		int current = currentSessionUnreadCount(db, environmentKey, sessionId);
		if (message.isOwn()) {
			return current;
		}
		return Math.max(0, current + 1);
	}

	/**
	 * Stored unread count clamped to at least 0; 0 when there is no session row or the query
	 * fails.
	 */
	private static int currentSessionUnreadCount(SQLiteDatabase db, String environmentKey, String sessionId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				"sessions",
				new String[]{"unread_count"},
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId},
				null,
				null,
				null,
				"1"
			);
			if (cursor != null && cursor.moveToFirst()) {
				return Math.max(0, cursor.getInt(0));
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
		return 0;
	}

	/**
	 * Starts from the stored list JSON, or an empty object, and patches preview, last message,
	 * update time and unread count under the alternate key spellings the parser may read. It then
	 * reparses through GxChatSession and reserializes with sessionToJson, so list_json keeps the
	 * shape saveChatListToDb writes. Insert-ignore plus update keeps sort_index and
	 * details_cached_at_ms.
	 */
	private static void updateSessionProjectionForMessage(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		GxChatMessage message,
		int unreadCount,
		long mePersonId,
		long now
	) {
		JSONObject listJson = loadSessionListJson(db, environmentKey, sessionId);
		if (listJson == null) {
			listJson = new JSONObject();
		}
		try {
			listJson.put("session_id", sessionId);
			// Falls back to the session id as title only when neither "title" nor "chatName" has
			// text.
			if (trimToNull(optString(listJson, "title")) == null && trimToNull(optString(listJson, "chatName")) == null) {
				listJson.put("title", sessionId);
			}
			listJson.put("last_message", messagePreview(message));
			listJson.put("lastMessage", messagePreview(message));
			JSONObject messageJson = message.toCacheJson();
			listJson.put("last", messageJson);
			listJson.put("message", messageJson);
			// Uses the message date when it has text, otherwise the current time in milliseconds
			// as a string.
			listJson.put("updated_at", firstNonEmpty(message.getDate(), String.valueOf(now)));
			listJson.put("unread_count", Math.max(0, unreadCount));
		} catch (Exception ignored) {
		}

		GxChatSession projection = GxChatSession.fromJson(listJson, mePersonId);
		ContentValues values = new ContentValues();
		values.put("environment_key", environmentKey);
		values.put("session_id", sessionId);
		values.put("list_json", sessionToJson(projection).toString());
		values.put("title", projection.getTitle());
		values.put("subtitle", projection.getSubtitle());
		values.put("last_message", projection.getLastMessage());
		values.put("updated_at", projection.getUpdatedAt());
		values.put("unread_count", projection.getUnreadCount());
		values.put("is_group", projection.isGroup() ? 1 : 0);
		values.put("pinned", projection.isPinned() ? 1 : 0);
		values.put("cached_at_ms", now);
		db.insertWithOnConflict("sessions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		db.update(
			"sessions",
			values,
			"environment_key=? AND session_id=?",
			new String[]{environmentKey, sessionId}
		);
	}

	/**
	 * Rebuilds the projection from the highest-position message still cached, keeping the stored
	 * unread count. mePersonId 0 is passed because no person id is known here. With no messages
	 * left nothing changes.
	 */
	private static void updateSessionProjectionFromLastCachedMessage(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId
	) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				"messages",
				new String[]{"message_json"},
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId},
				null,
				null,
				"position DESC",
				"1"
			);
			if (cursor != null && cursor.moveToFirst()) {
				JSONObject json = toJsonObject(cursor.getString(0));
				if (json == null) {
					return;
				}
				GxChatMessage last = GxChatMessage.fromJson(json, 0L);
				int unreadCount = currentSessionUnreadCount(db, environmentKey, sessionId);
				updateSessionProjectionForMessage(db, environmentKey, sessionId, last, unreadCount, 0L, System.currentTimeMillis());
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * Null when the session has no row. When list_json is missing or unparseable, a minimal object
	 * is built from the title and subtitle columns, with the session id as title fallback.
	 */
	private static JSONObject loadSessionListJson(SQLiteDatabase db, String environmentKey, String sessionId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				"sessions",
				new String[]{"list_json", "title", "subtitle"},
				"environment_key=? AND session_id=?",
				new String[]{environmentKey, sessionId},
				null,
				null,
				null,
				"1"
			);
			if (cursor != null && cursor.moveToFirst()) {
				JSONObject json = toJsonObject(cursor.getString(0));
				if (json != null) {
					return json;
				}
				JSONObject fallback = new JSONObject();
				fallback.put("session_id", sessionId);
				fallback.put("title", firstNonEmpty(cursor.getString(1), sessionId));
				fallback.put("subtitle", cursor.isNull(2) ? "" : cursor.getString(2));
				return fallback;
			}
		} catch (Exception ignored) {
			return null;
		} finally {
			closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Negative counts become 0. The column and the count inside list_json are updated together, so
	 * both readers agree. A session without a row stays absent; this only updates.
	 */
	private static void updateSessionUnreadCount(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		int unreadCount
	) {
		int safeUnreadCount = Math.max(0, unreadCount);
		ContentValues values = new ContentValues();
		values.put("unread_count", safeUnreadCount);
		JSONObject listJson = loadSessionListJson(db, environmentKey, sessionId);
		if (listJson != null) {
			try {
				listJson.put("unread_count", safeUnreadCount);
				values.put("list_json", listJson.toString());
			} catch (Exception ignored) {
			}
		}
		db.update(
			"sessions",
			values,
			"environment_key=? AND session_id=?",
			new String[]{environmentKey, sessionId}
		);
	}

	/**
	 * For each cached list of the environment: an unread-only list unlinks the session when the
	 * count is 0. Otherwise the session moves to the top if it is already linked or the list is
	 * broad, meaning no query and a scope that is empty or "chats". Filtered lists therefore never
	 * gain a session they did not contain.
	 */
	private static void touchCachedListsForSession(
		SQLiteDatabase db,
		String environmentKey,
		String sessionId,
		int unreadCount
	) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				"chat_lists",
				new String[]{"cache_key", "query", "scope", "unread_only"},
				"environment_key=?",
				new String[]{environmentKey},
				null,
				null,
				null
			);
			while (cursor != null && cursor.moveToNext()) {
				String cacheKey = cursor.getString(0);
				String query = cursor.getString(1);
				String scope = cursor.getString(2);
				boolean unreadOnly = cursor.getInt(3) == 1;
				boolean broadChatsCache = trimToNull(query) == null
					&& (trimToNull(scope) == null || "chats".equals(trimToNull(scope)));
				boolean alreadyLinked = isSessionLinkedToList(db, cacheKey, sessionId);
				if (unreadOnly && unreadCount <= 0) {
					db.delete(
						"list_sessions",
						"cache_key=? AND session_id=?",
						new String[]{cacheKey, sessionId}
					);
					continue;
				}
				if (!alreadyLinked && !broadChatsCache) {
					continue;
				}
				moveSessionToTop(db, cacheKey, sessionId);
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * True when a link row exists for this list and session; false on error.
	 */
	private static boolean isSessionLinkedToList(
		SQLiteDatabase db,
		String cacheKey,
		String sessionId
	) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				"list_sessions",
				new String[]{"session_id"},
				"cache_key=? AND session_id=?",
				new String[]{cacheKey, sessionId},
				null,
				null,
				null,
				"1"
			);
			return cursor != null && cursor.moveToFirst();
		} catch (Exception ignored) {
			return false;
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * Shifts every link of the list down by one, including this session's own link, then writes
	 * this session at 0. A0, B1, C2 moving C becomes A1, B2, C0; gaps left behind do not affect
	 * ORDER BY position.
	 */
	private static void moveSessionToTop(SQLiteDatabase db, String cacheKey, String sessionId) {
		db.execSQL("UPDATE list_sessions SET position=position+1 WHERE cache_key=?", new Object[]{cacheKey});
		ContentValues values = new ContentValues();
		values.put("cache_key", cacheKey);
		values.put("session_id", sessionId);
		values.put("position", 0);
		db.insertWithOnConflict("list_sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Unlinks the session from every unread-only list of the environment; other lists keep it.
	 */
	private static void removeSessionFromUnreadLists(SQLiteDatabase db, String environmentKey, String sessionId) {
		Cursor cursor = null;
		try {
			cursor = db.query(
				"chat_lists",
				new String[]{"cache_key"},
				"environment_key=? AND unread_only=1",
				new String[]{environmentKey},
				null,
				null,
				null
			);
			while (cursor != null && cursor.moveToNext()) {
				db.delete(
					"list_sessions",
					"cache_key=? AND session_id=?",
					new String[]{cursor.getString(0), sessionId}
				);
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
	}

	/**
	 * Writes the same environment-wide summary into every cached list row, whatever its filter.
	 */
	private static void updateUnreadSummariesInDb(SQLiteDatabase db, String environmentKey) {
		GxChatUnreadSummary summary = computeUnreadSummaryFromDb(db, environmentKey);
		ContentValues values = new ContentValues();
		values.put("unread_summary_json", unreadSummaryToJson(summary).toString());
		db.update("chat_lists", values, "environment_key=?", new String[]{environmentKey});
	}

	/**
	 * Counts sessions with a positive unread count and sums those counts; above 99 the capped
	 * label is "99+". Counts 3, 0 and 120 give 2 chats, 123 messages and "99+". Errors yield an
	 * empty summary.
	 */
	private static GxChatUnreadSummary computeUnreadSummaryFromDb(SQLiteDatabase db, String environmentKey) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
				"SELECT COUNT(*), COALESCE(SUM(unread_count), 0) FROM sessions WHERE environment_key=? AND unread_count>0",
				new String[]{environmentKey}
			);
			if (cursor != null && cursor.moveToFirst()) {
				int chatsCount = Math.max(0, cursor.getInt(0));
				int messagesCount = Math.max(0, cursor.getInt(1));
				JSONObject json = new JSONObject();
				json.put("chats_count", chatsCount);
				json.put("messages_count", messagesCount);
				json.put("messages_count_capped", messagesCount > 99 ? "99+" : "");
				return GxChatUnreadSummary.fromJson(json);
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(cursor);
		}
		return GxChatUnreadSummary.empty();
	}

	/**
	 * True when at least one session row exists for the environment; loadUnreadSummary uses it to
	 * tell "no unread" from "nothing cached".
	 */
	private static boolean hasSessionRows(SQLiteDatabase db, String environmentKey) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
				"SELECT 1 FROM sessions WHERE environment_key=? LIMIT 1",
				new String[]{environmentKey}
			);
			return cursor != null && cursor.moveToFirst();
		} catch (Exception ignored) {
			return false;
		} finally {
			closeQuietly(cursor);
		}
	}

	private static String messagePreview(GxChatMessage message) {
		return message.getPreviewText();
	}

	private static JSONArray participantsToJson(List<GxChatParticipant> participants) {
		JSONArray array = new JSONArray();
		for (GxChatParticipant participant : participants) {
			array.put(participant.toCacheJson());
		}
		return array;
	}

	private static List<GxChatParticipant> participantsFromJson(JSONArray array) {
		List<GxChatParticipant> participants = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject value = array.optJSONObject(i);
				if (value != null) {
					participants.add(GxChatParticipant.fromJson(value));
				}
			}
		}
		return participants;
	}

	/**
	 * A null read state makes the first getter throw, which is caught, so "{}" is stored.
	 */
	private static JSONObject readStateToJson(GxChatReadState readState) {
		JSONObject json = new JSONObject();
		try {
			json.put("session_id", readState.getSessionId());
			json.put("last_read_chat_message_id", readState.getLastReadChatMessageId());
			json.put("first_unread_chat_message_id", readState.getFirstUnreadChatMessageId());
			json.put("first_unread_message_id", readState.getFirstUnreadMessageId());
			json.put("last_unread_chat_message_id", readState.getLastUnreadChatMessageId());
			json.put("unread_count", readState.getUnreadCount());
			json.put("has_unread", readState.hasUnread() ? 1 : 0);
			json.put("schema_ready", readState.isSchemaReady() ? 1 : 0);
		} catch (Exception ignored) {
		}
		return json;
	}

	/**
	 * Picks the first available identity: chat id, then id, then local outbox key, then position
	 * plus a hash of date and text. Chat id 42 gives "chat:42", and no ids with outbox key "abc"
	 * give "local:abc". The last form includes the position, so the same message stored at another
	 * position gets another key.
	 */
	private static String messageDbKey(GxChatMessage message, int position) {
		if (message.getChatMessageId() > 0L) {
			return "chat:" + String.valueOf(message.getChatMessageId());
		}
		if (message.getId() > 0L) {
			return "id:" + String.valueOf(message.getId());
		}
		String localOutboxKey = trimToNull(message.getLocalOutboxKey());
		if (localOutboxKey != null) {
			return "local:" + localOutboxKey;
		}
		return "pos:" + String.valueOf(position) + ":" + sha256(message.getDate() + "\n" + message.getText());
	}

	/**
	 * Null for null, blank or "null" text and for anything that does not parse as a JSON object.
	 */
	private static JSONObject toJsonObject(String raw) {
		String value = trimToNull(raw);
		if (value == null) {
			return null;
		}
		try {
			return new JSONObject(value);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Same rules as toJsonObject, for arrays.
	 */
	private static JSONArray toJsonArray(String raw) {
		String value = trimToNull(raw);
		if (value == null) {
			return null;
		}
		try {
			return new JSONArray(value);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * The cursor helpers return null or 0 when the column is absent from the projection or holds
	 * SQL NULL.
	 */
	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index)) {
			return null;
		}
		return cursor.getString(index);
	}

	private static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index)) {
			return 0L;
		}
		return cursor.getLong(index);
	}

	private static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index)) {
			return 0;
		}
		return cursor.getInt(index);
	}

	private static void closeQuietly(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		try {
			cursor.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Ends only a transaction that is open. When setTransactionSuccessful was not reached, ending
	 * it rolls the changes back.
	 */
	private static void endTransactionQuietly(SQLiteDatabase db) {
		try {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * First argument that is non-blank after trimming, returned trimmed; null when there is none.
	 */
	private static String firstNonEmpty(String... values) {
		if (values == null) {
			return null;
		}
		for (String value : values) {
			String clean = trimToNull(value);
			if (clean != null) {
				return clean;
			}
		}
		return null;
	}

	/**
	 * Double-checked lazy creation of the single helper from the application context. After the
	 * first call, the Context passed in is ignored.
	 */
	private static CacheDbHelper dbHelper(Context context) {
		CacheDbHelper helper = dbHelper;
		if (helper == null) {
			synchronized (GxChatCacheStore.class) {
				helper = dbHelper;
				if (helper == null) {
					helper = new CacheDbHelper(context.getApplicationContext());
					dbHelper = helper;
				}
			}
		}
		return helper;
	}

	private static SQLiteDatabase writableDatabase(Context context) {
		return dbHelper(context).getWritableDatabase();
	}

	private static SQLiteDatabase readableDatabase(Context context) {
		return dbHelper(context).getReadableDatabase();
	}

	/**
	 * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters, with each byte zero-padded. If
	 * hashing fails it falls back to the decimal String.hashCode.
	 */
	private static String sha256(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(value.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				String hex = Integer.toHexString(b & 0xff);
				if (hex.length() == 1) {
					builder.append('0');
				}
				builder.append(hex);
			}
			return builder.toString();
		} catch (Exception ignored) {
			return String.valueOf(value.hashCode());
		}
	}

	/**
	 * Private preferences file shared by all list and session blobs of every environment.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	private static String key(Context context, String sessionId) {
		return SESSION_PREFIX + sha256(environmentKey(context) + "\n" + sessionId);
	}

	/**
	 * Null for a missing key, JSON null, blank text or the text "null"; numbers and other values
	 * come back as trimmed text.
	 */
	private static String optString(JSONObject object, String name) {
		if (object == null || !object.has(name) || object.isNull(name)) {
			return null;
		}
		String value = String.valueOf(object.opt(name)).trim();
		if (value.isEmpty() || "null".equalsIgnoreCase(value)) {
			return null;
		}
		return value;
	}

	/**
	 * Treats null, blank and any case of "null" as absent, so " NULL " gives null.
	 */
	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
			return null;
		}
		return trimmed;
	}

	/**
	 * Numbers are converted with longValue, so fractions are truncated; other values are parsed as
	 * decimal text; anything else, or null, gives 0.
	 */
	private static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value != null) {
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (Exception ignored) {
			}
		}
		return 0L;
	}

	/**
	 * Creation and upgrade share one idempotent schema script.
	 */
	private static final class CacheDbHelper extends SQLiteOpenHelper {
		CacheDbHelper(Context context) {
			super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createSchema(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only missing tables and indexes are created; tables that already exist keep their
			// columns unchanged.
			createSchema(db);
		}

		/**
		 * Primary keys define uniqueness. There is one row per (environment, session) in sessions,
		 * session_meta, drafts and read_state, and one link per (list, session). Messages are
		 * unique per message_key, outbox items per outbox_key, and UI flags per state_key.
		 * chat_lists needs only cache_key because the environment is already hashed into it.
		 */
		private void createSchema(SQLiteDatabase db) {
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS chat_lists (" +
					"cache_key TEXT PRIMARY KEY," +
					"environment_key TEXT NOT NULL," +
					"query TEXT," +
					"scope TEXT," +
					"unread_only INTEGER NOT NULL DEFAULT 0," +
					"me_person_id INTEGER NOT NULL DEFAULT 0," +
					"next_cursor TEXT," +
					"has_more INTEGER NOT NULL DEFAULT 0," +
					"unread_summary_json TEXT," +
					"tags_json TEXT," +
					"cached_at_ms INTEGER NOT NULL DEFAULT 0" +
					")"
			);
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS sessions (" +
					"environment_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"list_json TEXT," +
					"title TEXT," +
					"subtitle TEXT," +
					"last_message TEXT," +
					"updated_at TEXT," +
					"unread_count INTEGER NOT NULL DEFAULT 0," +
					"is_group INTEGER NOT NULL DEFAULT 0," +
					"pinned INTEGER NOT NULL DEFAULT 0," +
					"sort_index INTEGER NOT NULL DEFAULT 0," +
					"cached_at_ms INTEGER NOT NULL DEFAULT 0," +
					"details_cached_at_ms INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(environment_key, session_id)" +
					")"
			);
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS list_sessions (" +
					"cache_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"position INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(cache_key, session_id)" +
					")"
			);
			// Serves the position-ordered join in loadChatListFromDb and the position updates in
			// moveSessionToTop.
			db.execSQL("CREATE INDEX IF NOT EXISTS idx_list_sessions_order ON list_sessions(cache_key, position)");
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS session_meta (" +
					"environment_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"title TEXT," +
					"subtitle TEXT," +
					"me_person_id INTEGER NOT NULL DEFAULT 0," +
					"read_state_json TEXT," +
					"session_info_json TEXT," +
					"participants_json TEXT," +
					"external_participants_json TEXT," +
					"bot_runtime_json TEXT," +
					"cached_at_ms INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(environment_key, session_id)" +
					")"
			);
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS messages (" +
					"environment_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"message_key TEXT NOT NULL," +
					"chat_message_id INTEGER NOT NULL DEFAULT 0," +
					"message_id INTEGER NOT NULL DEFAULT 0," +
					"message_json TEXT NOT NULL," +
					"date TEXT," +
					"position INTEGER NOT NULL DEFAULT 0," +
					"cached_at_ms INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(environment_key, session_id, message_key)" +
					")"
			);
			// Serves position-ordered reads and the MAX(position) lookup for one session.
			db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_session_order ON messages(environment_key, session_id, position)");
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS drafts (" +
					"environment_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"draft_json TEXT," +
					"updated_at_ms INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(environment_key, session_id)" +
					")"
			);
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS outbox (" +
					"environment_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"outbox_key TEXT NOT NULL," +
					"payload_json TEXT," +
					"updated_at_ms INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(environment_key, session_id, outbox_key)" +
					")"
			);
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS read_state (" +
					"environment_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"read_state_json TEXT," +
					"updated_at_ms INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(environment_key, session_id)" +
					")"
			);
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS ui_state (" +
					"environment_key TEXT NOT NULL," +
					"session_id TEXT NOT NULL," +
					"state_key TEXT NOT NULL," +
					"state_json TEXT," +
					"updated_at_ms INTEGER NOT NULL DEFAULT 0," +
					"PRIMARY KEY(environment_key, session_id, state_key)" +
					")"
			);
		}
	}

	/**
	 * Immutable result of loadChatList: the list, its tags and the save time in milliseconds,
	 * which is 0 when the blob lacked one. Only this store can construct it.
	 */
	public static final class CachedChatList {
		private final GxChatListResult result;
		private final List<GxChatTag> tags;
		private final long cachedAtMs;

		private CachedChatList(GxChatListResult result, List<GxChatTag> tags, long cachedAtMs) {
			this.result = result;
			this.tags = tags;
			this.cachedAtMs = cachedAtMs;
		}

		public GxChatListResult getResult() {
			return result;
		}

		public List<GxChatTag> getTags() {
			return tags;
		}

		public long getCachedAtMs() {
			return cachedAtMs;
		}
	}
}
