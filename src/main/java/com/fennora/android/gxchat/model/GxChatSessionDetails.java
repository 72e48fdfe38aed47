/*
 * Holds everything shown for one chat session: its identifiers and labels, its messages, the
 * current user's person id, read state, session info, participant lists, bot runtime state and
 * external actions. The four constructors chain from fewest to most arguments, each supplying
 * empty defaults for what it leaves out, and only the widest one stores fields. Nothing changes
 * after construction, and lists come back wrapped read-only so callers cannot add or remove
 * entries.
 */
package com.fennora.android.gxchat.model;

import java.util.Collections;
import java.util.List;

public final class GxChatSessionDetails {
    private final String sessionId;
    private final String title;
    private final String subtitle;
    private final List<GxChatMessage> messages;
    private final GxChatReadState readState;
    private final long mePersonId;
    private final GxChatSessionInfo sessionInfo;
    private final List<GxChatParticipant> participants;
    private final List<GxChatParticipant> externalParticipants;
    private final GxChatBotRuntime botRuntime;
    private final List<GxChatExternalAction> externalActions;

    public GxChatSessionDetails(
            String sessionId,
            String title,
            String subtitle,
            List<GxChatMessage> messages,
            long mePersonId
    ) {
        // This shortest form supplies an empty read state and leaves the remaining defaults to the
        // next constructor in the chain.
        this(sessionId, title, subtitle, messages, mePersonId, GxChatReadState.empty());
    }

    public GxChatSessionDetails(
            String sessionId,
            String title,
            String subtitle,
            List<GxChatMessage> messages,
            long mePersonId,
            GxChatReadState readState
    ) {
        this(
                sessionId,
                title,
                subtitle,
                messages,
                mePersonId,
                readState,
                GxChatSessionInfo.empty(),
                Collections.<GxChatParticipant>emptyList(),
                Collections.<GxChatParticipant>emptyList(),
                GxChatBotRuntime.empty()
        );
    }

    public GxChatSessionDetails(
            String sessionId,
            String title,
            String subtitle,
            List<GxChatMessage> messages,
            long mePersonId,
            GxChatReadState readState,
            GxChatSessionInfo sessionInfo,
            List<GxChatParticipant> participants,
            List<GxChatParticipant> externalParticipants,
            GxChatBotRuntime botRuntime
    ) {
        // Passes null for external actions, which the widest constructor turns into an empty list
        // instead of storing it.
        this(sessionId, title, subtitle, messages, mePersonId, readState, sessionInfo, participants, externalParticipants, botRuntime, null);
    }

    public GxChatSessionDetails(
            String sessionId,
            String title,
            String subtitle,
            List<GxChatMessage> messages,
            long mePersonId,
            GxChatReadState readState,
            GxChatSessionInfo sessionInfo,
            List<GxChatParticipant> participants,
            List<GxChatParticipant> externalParticipants,
            GxChatBotRuntime botRuntime,
            List<GxChatExternalAction> externalActions
    ) {
        // sessionId, title and subtitle are stored unchecked and may be null; only the later
        // fields get replacements for null.
        this.sessionId = sessionId;
        this.title = title;
        this.subtitle = subtitle;
        // messages must be non-null, since Collections.unmodifiableList throws on null. The result
        // is a read-only view over the caller's list, so later edits the caller makes to that list
        // still show through.
        this.messages = Collections.unmodifiableList(messages);
        this.mePersonId = mePersonId;
        // Each optional object or list falls back to an empty instance when null, so the getters
        // for these fields never return null.
        this.readState = readState == null ? GxChatReadState.empty() : readState;
        this.sessionInfo = sessionInfo == null ? GxChatSessionInfo.empty() : sessionInfo;
        this.participants = participants == null ? Collections.<GxChatParticipant>emptyList() : Collections.unmodifiableList(participants);
        this.externalParticipants = externalParticipants == null ? Collections.<GxChatParticipant>emptyList() : Collections.unmodifiableList(externalParticipants);
        this.botRuntime = botRuntime == null ? GxChatBotRuntime.empty() : botRuntime;
        this.externalActions = externalActions == null ? Collections.<GxChatExternalAction>emptyList() : Collections.unmodifiableList(externalActions);
    }

    /**
     * Returns an empty list, not null, when no actions were given.
     */
    public List<GxChatExternalAction> getExternalActions() { return externalActions; }

    public String getSessionId() {
        return sessionId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<GxChatMessage> getMessages() {
        return messages;
    }

    public GxChatReadState getReadState() {
        return readState;
    }

    public long getMePersonId() {
        return mePersonId;
    }

    public GxChatSessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public List<GxChatParticipant> getParticipants() {
        return participants;
    }

    public List<GxChatParticipant> getExternalParticipants() {
        return externalParticipants;
    }

    public GxChatBotRuntime getBotRuntime() {
        return botRuntime;
    }
}
