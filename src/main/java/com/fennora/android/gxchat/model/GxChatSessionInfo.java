/*
 * Builds one immutable description of a chat session from loosely keyed JSON. Most fields accept
 * several snake_case, camelCase and alternate key names. fromJson reads one object; fromSources
 * parses several objects through fromJson and merges them field by field. Every constructor and
 * factory ends in the full constructor, which trims, clamps and normalizes each value and works
 * out the private-bot and external-group flags again. Send-as options are parsed knowing whether
 * the group is external, and the default sender is then checked against the parsed list.
 * toCacheJson flattens the object back into JSON, with 1/0 flags and empty strings for missing
 * text.
 */
package com.fennora.android.gxchat.model;

import com.fennora.android.gxchat.core.GxChatSessionContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every instance is built by the full constructor at the end of the constructor chain, so every
 * field has been through its normalization there.
 */
public final class GxChatSessionInfo {

    private final String type;
    private final String conversationKind;
    /**
     * Set from an explicit group flag or, in fromJson, from a type of group, group_chat or
     * supergroup in any case. A group never takes the private-type route to privateBotSession.
     */
    private final boolean group;
    private final boolean commentsEnabled;
    private final boolean membersHidden;
    private final boolean manageChatAllowed;
    /**
     * All three counts are clamped to zero or more in the constructor, so a negative input such as
     * -3 is stored as 0.
     */
    private final int membersCount;
    private final int externalMembersCount;
    private final int externalMembersActiveCount;
    private final String publicName;
    private final String publicUrl;
    private final String inviteUrl;
    private final String about;
    private final String privacy;
    private final boolean publicJoinEnabled;
    private final String botServiceCode;
    /**
     * Derived rather than copied. A false argument can still end up true through the bot kind or
     * the private type with a bot code, and an explicit human private kind clears a true one.
     */
    private final boolean privateBotSession;
    private final boolean ownBotSelfDialog;
    /**
     * Also true whenever externalMembersCount is positive. In fromJson an external transport owner
     * sets it too, and it controls which send-as options survive parsing.
     */
    private final boolean externalGroup;
    /**
     * Unmodifiable and deduplicated by option id. The getter returns this same list, so callers
     * cannot add to it.
     */
    private final List<GxChatSendAsOption> sendAsOptions;
    private final List<GxChatBotCommand> botCommands;
    /**
     * Always one of the ids in sendAsOptions, or null when that list is empty.
     */
    private final String defaultSendAsId;
    /**
     * The constructor only trims this value. The filter that drops the generic bot label runs in
     * the JSON parse path, so a direct caller can still store that label.
     */
    private final String privateBotSenderName;

    /**
     * Shortest overload: counts are 0, all text is null, every other flag is false and both lists
     * are empty.
     */
    public GxChatSessionInfo(String type,
                             boolean group,
                             boolean commentsEnabled,
                             boolean membersHidden,
                             boolean manageChatAllowed) {
        this(type, group, commentsEnabled, membersHidden, manageChatAllowed,
                0, 0, 0, null, null, null, null, null, false, null, false, false, false, null, null, Collections.<GxChatSendAsOption>emptyList(), Collections.<GxChatBotCommand>emptyList(), null);
    }

    /**
     * Adds counts and public details; the bot fields and send-as data take their empty defaults.
     */
    public GxChatSessionInfo(String type,
                             boolean group,
                             boolean commentsEnabled,
                             boolean membersHidden,
                             boolean manageChatAllowed,
                             int membersCount,
                             int externalMembersCount,
                             int externalMembersActiveCount,
                             String publicName,
                             String publicUrl,
                             String inviteUrl,
                             String about,
                             String privacy,
                             boolean publicJoinEnabled) {
        this(type, group, commentsEnabled, membersHidden, manageChatAllowed,
                membersCount, externalMembersCount, externalMembersActiveCount,
                publicName, publicUrl, inviteUrl, about, privacy, publicJoinEnabled,
                null, false, false, false, null, null, Collections.<GxChatSendAsOption>emptyList(), Collections.<GxChatBotCommand>emptyList(), null);
    }

    /**
     * Adds the bot code and two bot flags. externalGroup is passed as false but can still become
     * true from a positive externalMembersCount.
     */
    public GxChatSessionInfo(String type,
                             boolean group,
                             boolean commentsEnabled,
                             boolean membersHidden,
                             boolean manageChatAllowed,
                             int membersCount,
                             int externalMembersCount,
                             int externalMembersActiveCount,
                             String publicName,
                             String publicUrl,
                             String inviteUrl,
                             String about,
                             String privacy,
                             boolean publicJoinEnabled,
                             String botServiceCode,
                             boolean privateBotSession,
                             boolean ownBotSelfDialog) {
        this(type, group, commentsEnabled, membersHidden, manageChatAllowed,
                membersCount, externalMembersCount, externalMembersActiveCount,
                publicName, publicUrl, inviteUrl, about, privacy, publicJoinEnabled,
                botServiceCode, privateBotSession, ownBotSelfDialog, false, null, null,
                Collections.<GxChatSendAsOption>emptyList(), Collections.<GxChatBotCommand>emptyList(), null);
    }

    /**
     * Adds send-as data; bot commands stay empty and conversationKind is passed as null.
     */
    public GxChatSessionInfo(String type,
                             boolean group,
                             boolean commentsEnabled,
                             boolean membersHidden,
                             boolean manageChatAllowed,
                             int membersCount,
                             int externalMembersCount,
                             int externalMembersActiveCount,
                             String publicName,
                             String publicUrl,
                             String inviteUrl,
                             String about,
                             String privacy,
                             boolean publicJoinEnabled,
                             String botServiceCode,
                             boolean privateBotSession,
                             boolean ownBotSelfDialog,
                             boolean externalGroup,
                             String defaultSendAsId,
                             String privateBotSenderName,
                             List<GxChatSendAsOption> sendAsOptions) {
        this(type, group, commentsEnabled, membersHidden, manageChatAllowed,
                membersCount, externalMembersCount, externalMembersActiveCount,
                publicName, publicUrl, inviteUrl, about, privacy, publicJoinEnabled,
                botServiceCode, privateBotSession, ownBotSelfDialog, externalGroup,
                defaultSendAsId, privateBotSenderName, sendAsOptions, Collections.<GxChatBotCommand>emptyList(), null);
    }

    /**
     * Every other constructor and factory ends here. It normalizes each input and computes the
     * derived flags again, so callers may pass raw values.
     */
    public GxChatSessionInfo(String type,
                             boolean group,
                             boolean commentsEnabled,
                             boolean membersHidden,
                             boolean manageChatAllowed,
                             int membersCount,
                             int externalMembersCount,
                             int externalMembersActiveCount,
                             String publicName,
                             String publicUrl,
                             String inviteUrl,
                             String about,
                             String privacy,
                             boolean publicJoinEnabled,
                             String botServiceCode,
                             boolean privateBotSession,
                             boolean ownBotSelfDialog,
                             boolean externalGroup,
                             String defaultSendAsId,
                             String privateBotSenderName,
                             List<GxChatSendAsOption> sendAsOptions,
                             List<GxChatBotCommand> botCommands,
                             String conversationKind) {
        this.type = trimToNull(type);
        // conversationKind is normalized before anything else, because the bot-session rule below
        // reads the normalized field and not the argument.
        this.conversationKind = GxChatSessionContract.normalizeConversationKind(conversationKind);
        this.group = group;
        this.commentsEnabled = commentsEnabled;
        this.membersHidden = membersHidden;
        this.manageChatAllowed = manageChatAllowed;
        // Math.max keeps counts non-negative, so a negative external count cannot pass the
        // positive test for externalGroup further down.
        this.membersCount = Math.max(0, membersCount);
        this.externalMembersCount = Math.max(0, externalMembersCount);
        this.externalMembersActiveCount = Math.max(0, externalMembersActiveCount);
        this.publicName = normalizePublicName(publicName);
        this.publicUrl = trimToNull(publicUrl);
        this.inviteUrl = trimToNull(inviteUrl);
        this.about = trimToNull(about);
        this.privacy = trimToNull(privacy);
        this.publicJoinEnabled = publicJoinEnabled;
        // The bot code must be normalized before the privateBotSession rule, which tests the
        // stored code for null.
        this.botServiceCode = GxChatSessionContract.normalizeBotCode(botServiceCode);
        final boolean explicitHumanPrivateKind = GxChatSessionContract.isExplicitHumanPrivateKind(this.conversationKind);
        // Example for the rule below: type "PRIVATE", a non-null bot code, group false, and a kind
        // the contract treats as neither human-private nor bot give true even when the argument
        // was false. The same input with group true gives false.
        final boolean explicitBotConversationKind = GxChatSessionContract.isBotConversationKind(this.conversationKind);
        // An explicit human private kind always overrides every bot-session hint.
        this.privateBotSession = !explicitHumanPrivateKind
                && (privateBotSession
                || explicitBotConversationKind
                || ("private".equalsIgnoreCase(this.type)
                && this.botServiceCode != null
                && !this.group));
        this.ownBotSelfDialog = ownBotSelfDialog;
        // A positive external member count means an external group even when the flag is false.
        // For example, flag false with count 2 stores true.
        this.externalGroup = externalGroup || this.externalMembersCount > 0;
        // Deduplication runs here as well as in the parsers, because fromSources concatenates
        // option lists from several sources before calling this constructor.
        final List<GxChatSendAsOption> normalizedSendAs = sendAsOptions == null
                ? Collections.<GxChatSendAsOption>emptyList()
                : dedupeSendAsOptions(sendAsOptions);
        this.sendAsOptions = Collections.unmodifiableList(normalizedSendAs);
        // Bot commands keep the first entry for each command name. Send-as options differ: a later
        // duplicate replaces the earlier value.
        this.botCommands = Collections.unmodifiableList(
                botCommands == null ? Collections.<GxChatBotCommand>emptyList() : dedupeBotCommands(botCommands)
        );
        // The deduplicated list is used, not the raw argument, so the chosen default always refers
        // to a stored option. For that reason the options must be settled before this line.
        this.defaultSendAsId = normalizeDefaultSendAsId(defaultSendAsId, normalizedSendAs);
        this.privateBotSenderName = trimToNull(privateBotSenderName);
    }

    /**
     * Null text, false flags, zero counts and empty lists. fromJson and fromSources return this
     * for missing input.
     */
    public static GxChatSessionInfo empty() {
        return new GxChatSessionInfo(null, false, false, false, false);
    }

    /**
     * Reads one session object. For each field it tries the key spellings in a fixed order and
     * takes the first non-empty value; a null object gives empty().
     */
    public static GxChatSessionInfo fromJson(JSONObject json) {
        if (json == null) {
            return empty();
        }
        // Key order decides ties: when both "type" and "kind" hold text, "type" wins.
        final String type = firstNonEmpty(
                optString(json, "type"),
                optString(json, "chat_type"),
                optString(json, "chatType"),
                optString(json, "session_type"),
                optString(json, "sessionType"),
                optString(json, "kind"),
                optString(json, "dialog_type"),
                optString(json, "dialogType")
        );
        final String typeText = firstNonEmpty(type);
        final String conversationKind = GxChatSessionContract.normalizeConversationKind(firstNonEmpty(
                optString(json, "conversation_kind"),
                optString(json, "conversationKind"),
                optString(json, "chat_kind"),
                optString(json, "chatKind")
        ));
        // The generic "code" key is tried last, only when none of the more specific bot code keys
        // hold text.
        final String botServiceCode = GxChatSessionContract.normalizeBotCode(firstNonEmpty(
                optString(json, "bot_service_code"),
                optString(json, "botServiceCode"),
                optString(json, "service_code"),
                optString(json, "serviceCode"),
                optString(json, "bot_code"),
                optString(json, "botCode"),
                optString(json, "code")
        ));
        // The JSON flag is ORed with the type text, so "is_group": 0 together with "type":
        // "supergroup" still gives true.
        final boolean group = bool(firstValue(json, "is_group", "isGroup", "group"), false)
                || "group".equalsIgnoreCase(typeText)
                || "group_chat".equalsIgnoreCase(typeText)
                || "supergroup".equalsIgnoreCase(typeText);
        // Read before the external-group flag, because a positive count on its own marks the group
        // as external.
        final int externalGroupMembersCount = positiveInt(firstValue(json,
                "external_group_members_count",
                "externalGroupMembersCount",
                "external_members_count",
                "externalMembersCount"));
        final boolean explicitHumanPrivateKind = GxChatSessionContract.isExplicitHumanPrivateKind(conversationKind);
        final boolean explicitBotConversationKind = GxChatSessionContract.isBotConversationKind(conversationKind);
        // The same rule as in the constructor, here applied to the raw JSON flag. The constructor
        // checks the result again against the normalized fields.
        final boolean privateBotSession = !explicitHumanPrivateKind
                && (bool(firstValue(json,
                "is_private_bot_session",
                "isPrivateBotSession",
                "private_bot_session",
                "privateBotSession"), false)
                || explicitBotConversationKind
                || ("private".equalsIgnoreCase(typeText) && botServiceCode != null && !group));
        // Only the explicit flag keys set this value; no other field implies it.
        final boolean ownBotSelfDialog = bool(firstValue(json,
                "is_own_bot_self_dialog",
                "isOwnBotSelfDialog",
                "own_bot_self_dialog",
                "ownBotSelfDialog"), false);
        // The group is external if it is flagged, if the external member count is positive, or if
        // the transport owner points to an external binding.
        final boolean externalGroup = bool(firstValue(json,
                "is_external_group",
                "isExternalGroup",
                "external_group",
                "externalGroup"), false)
                || externalGroupMembersCount > 0
                || isExternalTransportOwner(json);
        // externalGroup must be known before send-as parsing, because for external groups that
        // parsing drops the operator and all other non-bot senders.
        final List<GxChatSendAsOption> sendAsOptions = parseSendAsOptions(json, externalGroup);
        final List<GxChatBotCommand> botCommands = parseBotCommands(json);
        // The default sender is validated against the parsed options here, and the constructor
        // validates it again after deduplication.
        return new GxChatSessionInfo(
                type,
                group,
                bool(firstValue(json, "comments_enabled", "commentsEnabled"), false),
                bool(firstValue(json, "members_hidden", "membersHidden"), false),
                bool(firstValue(json, "manage_chat", "manageChat", "manage_chat_allowed", "manageChatAllowed"), false),
                positiveInt(firstValue(json, "members_count", "membersCount", "participants_count", "participantsCount")),
                externalGroupMembersCount,
                positiveInt(firstValue(json,
                        "external_group_members_active_count",
                        "externalGroupMembersActiveCount",
                        "external_members_active_count",
                        "externalMembersActiveCount")),
                firstNonEmpty(optString(json, "public_name"), optString(json, "publicName"), optString(json, "username")),
                firstNonEmpty(optString(json, "public_url"), optString(json, "publicUrl")),
                firstNonEmpty(optString(json, "invite_url"), optString(json, "inviteUrl"), optString(json, "link"), optString(json, "url")),
                firstNonEmpty(optString(json, "about"), optString(json, "description")),
                firstNonEmpty(optString(json, "privacy"), optString(json, "visibility")),
                bool(firstValue(json, "public_join_enabled", "publicJoinEnabled", "can_join", "canJoin"), false),
                botServiceCode,
                privateBotSession,
                ownBotSelfDialog,
                externalGroup,
                parseDefaultSendAsId(json, sendAsOptions),
                parsePrivateBotSenderName(json, botServiceCode),
                sendAsOptions,
                botCommands,
                conversationKind
        );
    }

    /**
     * Merges several session objects. Each one is parsed through fromJson first, so alias keys and
     * normalization apply per source. Null entries are skipped, and a null or empty array gives
     * empty().
     */
    public static GxChatSessionInfo fromSources(JSONObject... sources) {
        if (sources == null || sources.length == 0) {
            return empty();
        }
        String type = null;
        String conversationKind = null;
        boolean group = false;
        boolean commentsEnabled = false;
        boolean membersHidden = false;
        boolean manageChatAllowed = false;
        int membersCount = 0;
        int externalMembersCount = 0;
        int externalMembersActiveCount = 0;
        String publicName = null;
        String publicUrl = null;
        String inviteUrl = null;
        String about = null;
        String privacy = null;
        boolean publicJoinEnabled = false;
        String botServiceCode = null;
        boolean privateBotSession = false;
        boolean ownBotSelfDialog = false;
        boolean externalGroup = false;
        String defaultSendAsId = null;
        String privateBotSenderName = null;
        final List<GxChatSendAsOption> sendAsOptions = new ArrayList<>();
        final List<GxChatBotCommand> botCommands = new ArrayList<>();
        // Values from earlier sources win; flags are combined with OR.
        for (JSONObject source : sources) {
            if (source == null) {
                continue;
            }
            final GxChatSessionInfo sourceInfo = fromJson(source);
            type = firstNonEmpty(type, sourceInfo.type);
            conversationKind = firstNonEmpty(conversationKind, sourceInfo.conversationKind);
            group = group || sourceInfo.group;
            commentsEnabled = commentsEnabled || sourceInfo.commentsEnabled;
            membersHidden = membersHidden || sourceInfo.membersHidden;
            manageChatAllowed = manageChatAllowed || sourceInfo.manageChatAllowed;
            // firstPositiveInt keeps the first positive count: sources giving 0, 12 and 30 produce
            // 12.
            membersCount = firstPositiveInt(membersCount, sourceInfo.membersCount);
            externalMembersCount = firstPositiveInt(externalMembersCount, sourceInfo.externalMembersCount);
            externalMembersActiveCount = firstPositiveInt(externalMembersActiveCount, sourceInfo.externalMembersActiveCount);
            publicName = firstNonEmpty(publicName, sourceInfo.publicName);
            publicUrl = firstNonEmpty(publicUrl, sourceInfo.publicUrl);
            inviteUrl = firstNonEmpty(inviteUrl, sourceInfo.inviteUrl);
            about = firstNonEmpty(about, sourceInfo.about);
            privacy = firstNonEmpty(privacy, sourceInfo.privacy);
            publicJoinEnabled = publicJoinEnabled || sourceInfo.publicJoinEnabled;
            botServiceCode = firstNonEmpty(botServiceCode, sourceInfo.botServiceCode);
            privateBotSession = privateBotSession || sourceInfo.privateBotSession;
            ownBotSelfDialog = ownBotSelfDialog || sourceInfo.ownBotSelfDialog;
            externalGroup = externalGroup || sourceInfo.externalGroup;
            defaultSendAsId = firstNonEmpty(defaultSendAsId, sourceInfo.defaultSendAsId);
            privateBotSenderName = firstNonEmpty(privateBotSenderName, sourceInfo.privateBotSenderName);
            // Lists are concatenated in source order. The constructor then removes repeats: it
            // keeps the first command per name, and for send-as options the last value per id at
            // the first id's position.
            if (!sourceInfo.sendAsOptions.isEmpty()) {
                sendAsOptions.addAll(sourceInfo.sendAsOptions);
            }
            if (!sourceInfo.botCommands.isEmpty()) {
                botCommands.addAll(sourceInfo.botCommands);
            }
        }
        // The bot flag is settled on the merged values. Example: the first source marks a private
        // bot session and a second source carries only a human private conversation kind; the
        // merged kind is human private, so the result is false.
        if (GxChatSessionContract.isExplicitHumanPrivateKind(conversationKind)) {
            privateBotSession = false;
        } else if (GxChatSessionContract.isBotConversationKind(conversationKind)
                || ("private".equalsIgnoreCase(type) && botServiceCode != null && !group)) {
            privateBotSession = true;
        }
        return new GxChatSessionInfo(
                type,
                group,
                commentsEnabled,
                membersHidden,
                manageChatAllowed,
                membersCount,
                externalMembersCount,
                externalMembersActiveCount,
                publicName,
                publicUrl,
                inviteUrl,
                about,
                privacy,
                publicJoinEnabled,
                botServiceCode,
                privateBotSession,
                ownBotSelfDialog,
                externalGroup,
                defaultSendAsId,
                privateBotSenderName,
                sendAsOptions,
                botCommands,
                conversationKind
        );
    }

    /**
     * Writes each field under one snake_case key. Null text becomes "", booleans become 1 or 0,
     * and both lists become arrays of each element's toJson output.
     */
    public JSONObject toCacheJson() {
        final JSONObject json = new JSONObject();
        // org.json put can throw JSONException. Any exception here is swallowed, and the object is
        // returned with the keys written so far.
        try {
            json.put("type", type == null ? "" : type);
            json.put("conversation_kind", conversationKind == null ? "" : conversationKind);
            // Flags are written as 1 or 0, which bool reads through its Number branch.
            json.put("is_group", group ? 1 : 0);
            json.put("comments_enabled", commentsEnabled ? 1 : 0);
            json.put("members_hidden", membersHidden ? 1 : 0);
            json.put("manage_chat_allowed", manageChatAllowed ? 1 : 0);
            json.put("members_count", membersCount);
            json.put("external_group_members_count", externalMembersCount);
            json.put("external_group_members_active_count", externalMembersActiveCount);
            json.put("public_name", publicName == null ? "" : publicName);
            json.put("public_url", publicUrl == null ? "" : publicUrl);
            json.put("invite_url", inviteUrl == null ? "" : inviteUrl);
            json.put("about", about == null ? "" : about);
            json.put("privacy", privacy == null ? "" : privacy);
            json.put("public_join_enabled", publicJoinEnabled ? 1 : 0);
            json.put("bot_service_code", botServiceCode == null ? "" : botServiceCode);
            json.put("is_private_bot_session", privateBotSession ? 1 : 0);
            json.put("is_own_bot_self_dialog", ownBotSelfDialog ? 1 : 0);
            json.put("is_external_group", externalGroup ? 1 : 0);
            json.put("default_send_as_id", defaultSendAsId == null ? "" : defaultSendAsId);
            json.put("private_bot_sender_name", privateBotSenderName == null ? "" : privateBotSenderName);
            final JSONArray optionsArray = new JSONArray();
            for (GxChatSendAsOption option : sendAsOptions) {
                optionsArray.put(option.toJson());
            }
            json.put("send_as_options", optionsArray);
            final JSONArray commandsArray = new JSONArray();
            for (GxChatBotCommand command : botCommands) {
                commandsArray.put(command.toJson());
            }
            json.put("bot_commands", commandsArray);
        } catch (Exception ignored) {
        }
        return json;
    }

    public String getType() {
        return type;
    }

    public String getConversationKind() {
        return conversationKind;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public boolean isMembersHidden() {
        return membersHidden;
    }

    public boolean isManageChatAllowed() {
        return manageChatAllowed;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public int getExternalMembersCount() {
        return externalMembersCount;
    }

    public int getExternalMembersActiveCount() {
        return externalMembersActiveCount;
    }

    public String getPublicName() {
        return publicName;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public String getAbout() {
        return about;
    }

    public String getPrivacy() {
        return privacy;
    }

    public boolean isPublicJoinEnabled() {
        return publicJoinEnabled;
    }

    public String getBotServiceCode() {
        return botServiceCode;
    }

    /**
     * Returns the derived value, which may differ from the flag found in the input.
     */
    public boolean isPrivateBotSession() {
        return privateBotSession;
    }

    public boolean isOwnBotSelfDialog() {
        return ownBotSelfDialog;
    }

    public boolean isExternalGroup() {
        return externalGroup;
    }

    public String getDefaultSendAsId() {
        return defaultSendAsId;
    }

    public String getPrivateBotSenderName() {
        return privateBotSenderName;
    }

    /**
     * The list was wrapped by Collections.unmodifiableList in the constructor, so add or remove
     * calls on it throw UnsupportedOperationException.
     */
    public List<GxChatSendAsOption> getSendAsOptions() {
        return sendAsOptions;
    }

    public List<GxChatBotCommand> getBotCommands() {
        return botCommands;
    }

    /**
     * Builds send-as options from one of two layouts: a bot-sender list or a generic send-as list.
     * Labels for bot identities come from a separate group bots array that both layouts share.
     */
    private static List<GxChatSendAsOption> parseSendAsOptions(JSONObject json, boolean externalGroup) {
        final List<GxChatSendAsOption> result = new ArrayList<>();
        // Maps a positive identity id to its label; entries without a usable id or label never
        // enter this map.
        final Map<Long, String> botLabelsByIdentity = labelsByIdentity(firstArray(json,
                "group_bots",
                "groupBots",
                "bots",
                "available_group_bots",
                "availableGroupBots"));
        final JSONArray availableBotSenders = firstArray(json,
                "available_bot_senders",
                "availableBotSenders");
        // A non-empty list of bot senders takes precedence over the generic send-as options.
        if (availableBotSenders != null && availableBotSenders.length() > 0) {
            // The operator option is put first, unless the group is external.
            if (!externalGroup) {
                result.add(GxChatSendAsOption.operator());
            }
            for (int index = 0; index < availableBotSenders.length(); index++) {
                Object value = availableBotSenders.opt(index);
                GxChatSendAsOption option = null;
                // Object entries carry their own fields. The identity id only selects a fallback
                // label from the group bots map, which is passed to GxChatSendAsOption.fromJson.
                if (value instanceof JSONObject) {
                    final JSONObject item = (JSONObject) value;
                    final long identityId = positiveLong(firstValue(item,
                            "identity_id",
                            "identityId",
                            "bot_identity_id",
                            "botIdentityId"));
                    option = GxChatSendAsOption.fromJson(item, botLabelsByIdentity.get(identityId));
                } else if (value != null && !JSONObject.NULL.equals(value)) {
                    final String rawId = trimToNull(String.valueOf(value));
                    if (rawId != null) {
                        // Scalar entries are ids: "bot:42" and "42" both give identity 42 and id
                        // "bot:42". Text that is not a number after the prefix gives identity 0,
                        // which has no label in the map, so the generic bot label is used.
                        final long identityId = rawId.startsWith("bot:")
                                ? positiveLong(rawId.substring(4))
                                : positiveLong(rawId);
                        option = new GxChatSendAsOption(
                                rawId.startsWith("bot:") ? rawId : "bot:" + rawId,
                                "bot",
                                firstNonEmpty(botLabelsByIdentity.get(identityId), "Бот"),
                                identityId,
                                null,
                                null,
                                false
                        );
                    }
                }
                // Only bot options are kept from this list. The operator added above does not pass
                // through this filter.
                if (option != null && option.isBot()) {
                    result.add(option);
                }
            }
            return dedupeSendAsOptions(result);
        }
        final JSONArray sendAsArray = firstArray(json,
                "send_as_options",
                "sendAsOptions",
                "senders",
                "sender_options",
                "senderOptions");
        if (sendAsArray != null) {
            for (int index = 0; index < sendAsArray.length(); index++) {
                final Object value = sendAsArray.opt(index);
                GxChatSendAsOption option = null;
                if (value instanceof JSONObject) {
                    final JSONObject item = (JSONObject) value;
                    final long identityId = positiveLong(firstValue(item,
                            "identity_id",
                            "identityId",
                            "bot_identity_id",
                            "botIdentityId"));
                    option = GxChatSendAsOption.fromJson(item, botLabelsByIdentity.get(identityId));
                } else if (value != null && !JSONObject.NULL.equals(value)) {
                    final String rawId = trimToNull(String.valueOf(value));
                    if (rawId != null) {
                        // For scalars, "operator" in any case maps to the operator option. A value
                        // starting with "bot" gets type bot and the generic bot label. Any other
                        // value uses the raw text as its type, with the operator label and
                        // identity 0.
                        if ("operator".equalsIgnoreCase(rawId)) {
                            option = GxChatSendAsOption.operator();
                        } else {
                            option = new GxChatSendAsOption(rawId,
                                    rawId.startsWith("bot") ? "bot" : rawId,
                                    rawId.startsWith("bot") ? "Бот" : "Оператор",
                                    0,
                                    null,
                                    null,
                                    false);
                        }
                    }
                }
                // For external groups only bot options pass, so an external group with no bot
                // entries ends up with no options.
                if (option != null && (!externalGroup || option.isBot())) {
                    result.add(option);
                }
            }
        }
        // Also reached when no send-as key is present; dedupeSendAsOptions then returns a new
        // empty list.
        return dedupeSendAsOptions(result);
    }

    /**
     * The default may be an object or a scalar. An object is searched for an id under several keys
     * and, failing that, parsed as a full option to take its id.
     */
    private static String parseDefaultSendAsId(JSONObject json, List<GxChatSendAsOption> sendAsOptions) {
        final Object rawValue = firstValue(json,
                "default_send_as",
                "defaultSendAs",
                "default_sender",
                "defaultSender");
        String defaultId = null;
        if (rawValue instanceof JSONObject) {
            final JSONObject item = (JSONObject) rawValue;
            defaultId = firstNonEmpty(
                    optString(item, "id"),
                    optString(item, "value"),
                    optString(item, "send_as"),
                    optString(item, "sendAs")
            );
            if (defaultId == null) {
                // A null option leaves the id null, and the list-based choice in
                // normalizeDefaultSendAsId takes over.
                final GxChatSendAsOption option = GxChatSendAsOption.fromJson(item, null);
                defaultId = option == null ? null : option.getId();
            }
        } else if (rawValue != null && !JSONObject.NULL.equals(rawValue)) {
            defaultId = trimToNull(String.valueOf(rawValue));
        }
        return normalizeDefaultSendAsId(defaultId, sendAsOptions);
    }

    /**
     * Picks the default in three steps: the given id if it exactly equals an option id, else the
     * first option flagged as default, else the first option. Example: options [a, b] with b
     * flagged and a requested "c" give "b"; with no flag they give "a"; an empty list gives null.
     */
    private static String normalizeDefaultSendAsId(String defaultId, List<GxChatSendAsOption> sendAsOptions) {
        final String normalized = trimToNull(defaultId);
        if (normalized != null) {
            for (GxChatSendAsOption option : sendAsOptions) {
                if (normalized.equals(option.getId())) {
                    return normalized;
                }
            }
        }
        for (GxChatSendAsOption option : sendAsOptions) {
            if (option.isDefaultOption()) {
                return option.getId();
            }
        }
        return sendAsOptions.isEmpty() ? null : sendAsOptions.get(0).getId();
    }

    /**
     * When a bot_sender object is present it is the only source consulted. If it has no label, the
     * result is null and the flat keys are not tried.
     */
    private static String parsePrivateBotSenderName(JSONObject json, String botServiceCode) {
        final JSONObject botSender = firstObject(
                json.optJSONObject("bot_sender"),
                json.optJSONObject("botSender")
        );
        if (botSender != null) {
            return normalizePrivateBotSenderName(firstNonEmpty(
                    optString(botSender, "label"),
                    optString(botSender, "title"),
                    optString(botSender, "name"),
                    optString(botSender, "display_name"),
                    optString(botSender, "displayName")
            ));
        }
        return normalizePrivateBotSenderName(firstNonEmpty(
                optString(json, "bot_sender_name"),
                optString(json, "botSenderName"),
                optString(json, "bot_label"),
                optString(json, "botLabel")
        ));
    }

    /**
     * Drops blank values and the generic bot label, so only a specific sender name survives.
     */
    private static String normalizePrivateBotSenderName(String value) {
        final String normalized = trimToNull(value);
        if (normalized == null || isGenericPrivateBotSenderName(normalized)) {
            return null;
        }
        return normalized;
    }

    private static boolean isGenericPrivateBotSenderName(String value) {
        // Matches the English word and its Cyrillic form after trimming, in any case; both "Bot"
        // and " БОТ " count as generic.
        final String normalized = value.trim().toLowerCase(Locale.ROOT);
        return "bot".equals(normalized) || "бот".equals(normalized);
    }

    /**
     * The owner is external if its source equals "external_binding" in any case, or if an external
     * chat id is present. The nested transport_owner source is checked before the flat source
     * keys, and a blank value falls through to the next one.
     */
    private static boolean isExternalTransportOwner(JSONObject json) {
        final JSONObject transportOwner = firstObject(
                json.optJSONObject("transport_owner"),
                json.optJSONObject("transportOwner")
        );
        final String source = transportOwner == null
                ? null
                : optString(transportOwner, "source");
        return "external_binding".equalsIgnoreCase(firstNonEmpty(source,
                optString(json, "transport_owner_source"),
                optString(json, "transportOwnerSource")))
                || trimToNull(optString(json, "external_chat_id")) != null
                || trimToNull(optString(json, "externalChatId")) != null;
    }

    /**
     * Entries that are not objects, lack a positive id or lack a label are skipped. A later entry
     * with the same id replaces the earlier label. Unlike the send-as item lookup, a plain "id"
     * key is accepted as the identity here.
     */
    private static Map<Long, String> labelsByIdentity(JSONArray items) {
        final Map<Long, String> result = new LinkedHashMap<>();
        if (items == null) {
            return result;
        }
        for (int index = 0; index < items.length(); index++) {
            final JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            final long identityId = positiveLong(firstValue(item,
                    "identity_id",
                    "identityId",
                    "bot_identity_id",
                    "botIdentityId",
                    "id"));
            if (identityId <= 0L) {
                continue;
            }
            final String label = firstNonEmpty(
                    optString(item, "label"),
                    optString(item, "title"),
                    optString(item, "name"),
                    optString(item, "display_name"),
                    optString(item, "displayName")
            );
            if (label != null) {
                result.put(identityId, label);
            }
        }
        return result;
    }

    /**
     * Collects commands from the top level, then data, then the session object, and then each
     * level's session_meta. The first command seen under a name wins, so this order sets
     * precedence.
     */
    private static List<GxChatBotCommand> parseBotCommands(JSONObject json) {
        final Map<String, GxChatBotCommand> result = new LinkedHashMap<>();
        mergeBotCommands(result, GxChatBotCommand.listFromJson(json.optJSONArray("bot_commands")));
        mergeBotCommands(result, GxChatBotCommand.listFromJson(json.optJSONArray("botCommands")));

        final JSONObject data = json.optJSONObject("data");
        if (data != null) {
            mergeBotCommands(result, GxChatBotCommand.listFromJson(data.optJSONArray("bot_commands")));
            mergeBotCommands(result, GxChatBotCommand.listFromJson(data.optJSONArray("botCommands")));
        }

        // The top-level session is preferred; data.session is used only when the top level has
        // none.
        final JSONObject session = firstObject(
                json.optJSONObject("session"),
                data == null ? null : data.optJSONObject("session")
        );
        // The reference check keeps the same object from being read twice if session is the json
        // object itself.
        if (session != null && session != json) {
            mergeBotCommands(result, GxChatBotCommand.listFromJson(session.optJSONArray("bot_commands")));
            mergeBotCommands(result, GxChatBotCommand.listFromJson(session.optJSONArray("botCommands")));
        }

        // session_meta blocks are read after all the direct command arrays, so a direct array wins
        // for a shared command name.
        mergeBotCommandsFromMeta(result, json.optJSONObject("session_meta"));
        mergeBotCommandsFromMeta(result, json.optJSONObject("sessionMeta"));
        if (data != null) {
            mergeBotCommandsFromMeta(result, data.optJSONObject("session_meta"));
            mergeBotCommandsFromMeta(result, data.optJSONObject("sessionMeta"));
        }
        if (session != null && session != json) {
            mergeBotCommandsFromMeta(result, session.optJSONObject("session_meta"));
            mergeBotCommandsFromMeta(result, session.optJSONObject("sessionMeta"));
        }
        // An empty result returns the shared empty list rather than allocating a new ArrayList.
        return result.isEmpty()
                ? Collections.<GxChatBotCommand>emptyList()
                : new ArrayList<GxChatBotCommand>(result.values());
    }

    private static void mergeBotCommandsFromMeta(Map<String, GxChatBotCommand> result, JSONObject meta) {
        if (meta == null) {
            return;
        }
        mergeBotCommands(result, GxChatBotCommand.listFromJson(meta.optJSONArray("bot_commands")));
        mergeBotCommands(result, GxChatBotCommand.listFromJson(meta.optJSONArray("botCommands")));
    }

    /**
     * Names already present are never overwritten, so earlier calls take precedence. A null list
     * is ignored.
     */
    private static void mergeBotCommands(Map<String, GxChatBotCommand> result, List<GxChatBotCommand> commands) {
        if (commands == null) {
            return;
        }
        for (GxChatBotCommand command : commands) {
            if (!result.containsKey(command.getCommand())) {
                result.put(command.getCommand(), command);
            }
        }
    }

    /**
     * Applies the same first-wins rule as mergeBotCommands to a list handed to the constructor.
     */
    private static List<GxChatBotCommand> dedupeBotCommands(List<GxChatBotCommand> commands) {
        final Map<String, GxChatBotCommand> result = new LinkedHashMap<>();
        for (GxChatBotCommand command : commands) {
            if (!result.containsKey(command.getCommand())) {
                result.put(command.getCommand(), command);
            }
        }
        return result.isEmpty()
                ? Collections.<GxChatBotCommand>emptyList()
                : new ArrayList<GxChatBotCommand>(result.values());
    }

    /**
     * Null options are dropped. For a repeated id, LinkedHashMap keeps the first insertion
     * position but takes the later value, so [a1, b, a2] becomes [a2, b].
     */
    private static List<GxChatSendAsOption> dedupeSendAsOptions(List<GxChatSendAsOption> sendAsOptions) {
        final Map<String, GxChatSendAsOption> result = new LinkedHashMap<>();
        for (GxChatSendAsOption option : sendAsOptions) {
            if (option != null) {
                result.put(option.getId(), option);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Returns the first key whose value is a JSON array. Keys holding other types are skipped, not
     * converted.
     */
    private static JSONArray firstArray(JSONObject json, String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            final JSONArray value = json.optJSONArray(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static JSONObject firstObject(JSONObject... values) {
        if (values == null) {
            return null;
        }
        for (JSONObject value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Skips keys that are absent or hold an explicit JSON null, so "is_group": null followed by
     * "isGroup": true yields true.
     */
    private static Object firstValue(JSONObject json, String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    /**
     * Any non-null value is turned into text, so numbers and booleans are accepted as strings; for
     * example 42 becomes "42".
     */
    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        final Object value = json.opt(key);
        return value == null ? null : trimToNull(String.valueOf(value));
    }

    /**
     * Each candidate is passed through trimToNull before the check, and the normalized form of the
     * first accepted candidate is returned.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            final String normalized = trimToNull(value);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    private static String trimToNull(String value) {
        return GxChatSessionContract.trimToNull(value);
    }

    /**
     * Strips one leading @ and lower-cases with Locale.US; "@" on its own becomes null.
     */
    private static String normalizePublicName(String value) {
        final String trimmed = trimToNull(value);
        if (trimmed == null) {
            return null;
        }
        final String withoutAt = trimmed.startsWith("@") ? trimmed.substring(1) : trimmed;
        final String normalized = withoutAt.trim().toLowerCase(Locale.US);
        return normalized.length() == 0 ? null : normalized;
    }

    /**
     * A number is true when its int value is non-zero, so 0.5 reads as false. Text is true only
     * for 1, true, yes, y or on in any case, so "false" or "2" gives false. Missing values, JSON
     * null, blank text and the text "null" give the fallback.
     */
    private static boolean bool(Object value, boolean fallback) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        final String text = String.valueOf(value).trim().toLowerCase(Locale.US);
        if (text.length() == 0 || "null".equals(text)) {
            return fallback;
        }
        return "1".equals(text)
                || "true".equals(text)
                || "yes".equals(text)
                || "y".equals(text)
                || "on".equals(text);
    }

    /**
     * Negative values become 0. Numbers with a fraction are truncated (3.9 gives 3), while text
     * that is not an integer, such as "3.9", gives 0.
     */
    private static int positiveInt(Object value) {
        if (value instanceof Number) {
            return Math.max(0, ((Number) value).intValue());
        }
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(String.valueOf(value).trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Follows the same rules as positiveInt over the long range. An identity of 0 from here finds
     * no label, because the label map holds only positive ids.
     */
    private static long positiveLong(Object value) {
        if (value instanceof Number) {
            return Math.max(0L, ((Number) value).longValue());
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Math.max(0L, Long.parseLong(String.valueOf(value).trim()));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Returns the first strictly positive value, or 0. fromSources relies on this so that a zero
     * from an earlier source does not block a later count.
     */
    private static int firstPositiveInt(int... values) {
        if (values == null) {
            return 0;
        }
        for (int value : values) {
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }
}
