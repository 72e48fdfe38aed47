/*
 * Builds a read-only preview row for a chat message draft that is still being written: a round
 * avatar with initials, then a bubble holding the actor name, the draft body and a footer label
 * with pulsing dots. create is the entry point; it assembles the row from the private builders and
 * puts a single content description on the outer row. Every size goes through dp, which scales by
 * the density given to the constructor, and the widths of the bubble's children are capped using
 * screenWidthPx. The body is parsed as HTML only when there is text and the draft's parse mode
 * says html; otherwise it stays plain text, and Linkify runs when no URL spans are present.
 */
package com.fennora.android.gxchat.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.model.GxChatMessageDraft;
import com.fennora.android.gxobject.core.GxObjectText;

import java.util.Locale;

public final class GxChatMessageDraftRenderer {
    private final Context context;
    /**
     * Multiplied into every dp value and rounded; at density 2.0, dp(14) gives 28 px.
     */
    private final float density;
    /**
     * Only used in create to cap the bubble's content width.
     */
    private final int screenWidthPx;

    public GxChatMessageDraftRenderer(Context context,
                                      float density,
                                      int screenWidthPx) {
        this.context = context;
        this.density = density;
        this.screenWidthPx = screenWidthPx;
    }

    /**
     * Builds a new view tree on each call. The actor label must be non-null, because initials
     * calls trim on it.
     */
    public View create(GxChatMessageDraft draft) {
        String actorLabel = draft.getActorLabel();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        layout.setPadding(dp(14), dp(6), dp(14), dp(6));
        layout.setAlpha(0.92f);
        layout.setClickable(false);
        layout.setFocusable(false);
        // Give the wrapper a consolidated contentDescription (actor + a
        // short snippet of the draft text).
        String draftText = firstNonEmpty(GxObjectText.previewFromText(draft.getText()), "");
        // This is empty when the draft has no text, and that picks the shorter string resource
        // below.
        String bodyForAt = accessibilitySnippet(draftText);
        String draftAt = bodyForAt.isEmpty()
                ? context.getString(R.string.gxchat_cd_agent_draft, actorLabel)
                : context.getString(R.string.gxchat_cd_agent_draft_with_text, actorLabel, bodyForAt);
        layout.setContentDescription(draftAt);
        layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView avatar = createAvatar(actorLabel);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        avatarParams.setMargins(0, 0, dp(10), 0);
        layout.addView(avatar, avatarParams);

        // Outer bubble — wrap-content width so the bubble hugs the actor
        // line, body, and footer. The children get a max width so long
        // text still wraps.
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(11), dp(8), dp(11), dp(7));
        bubble.setMinimumWidth(dp(120));
        // Agent bubble is a read-only preview — taps have no meaning and no
        // handler is attached. Mark non-clickable so TalkBack doesn't
        // announce the bubble as a button.
        bubble.setClickable(false);
        bubble.setFocusable(false);
        bubble.setBackground(makeDraftBubbleDrawable());
        // Small lift: this is an inline preview rather than a modal surface.
        bubble.setElevation(dp(3));
        // Resetting translation Z keeps the bubble's total Z equal to its 3dp elevation.
        bubble.setTranslationZ(0f);

        // Cap at 720dp so long drafts don't turn into a billboard on
        // tablets.
        int maxWidthDp = 720;
        // Worked at density 2 on a 1080 px screen: dp(720)=1440 and 1080−84=996, so the min is 996
        // and the floor of 240 leaves 996. On very narrow screens the 120dp floor wins.
        int maxWidth = Math.max(dp(120), Math.min(dp(maxWidthDp), screenWidthPx - dp(42)));

        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Children get maxWidth minus 22dp, which matches the bubble's 11dp left and right
        // padding, and never less than 98dp. In the 996 px case above, that gives 952.
        bubble.addView(createActorLine(actorLabel, Math.max(dp(98), maxWidth - dp(22))));
        bubble.addView(createBodyText(draft, Math.max(dp(98), maxWidth - dp(22))));
        bubble.addView(createFooter());
        layout.addView(bubble, bubbleParams);

        return layout;
    }

    private TextView createActorLine(String actorLabel, int maxWidth) {
        TextView actorText = new TextView(context);
        actorText.setText(actorLabel);
        actorText.setTextColor(ContextCompat.getColor(context, R.color.gxchat_agent_draft_actor));
        actorText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        actorText.setTextSize(12);
        actorText.setSingleLine(true);
        actorText.setEllipsize(TextUtils.TruncateAt.END);
        actorText.setMaxWidth(maxWidth);
        actorText.setIncludeFontPadding(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(3));
        actorText.setLayoutParams(params);
        return actorText;
    }

    private TextView createBodyText(GxChatMessageDraft draft, int maxWidth) {
        TextView textView = new TextView(context);
        String rawText = firstNonEmpty(GxObjectText.previewFromText(draft.getText()), "");
        // firstNonEmpty has already trimmed the text, so this is false only when the draft text is
        // null, empty or whitespace.
        boolean hasText = rawText.trim().length() > 0;
        if (!hasText) {
            // Show an italic placeholder while the draft has no text yet.
            rawText = context.getString(R.string.gxchat_agent_draft_empty);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        }
        // Passing hasText keeps the placeholder from ever being parsed as HTML.
        CharSequence styledText = renderText(rawText, draft.getParseMode(), hasText);
        textView.setText(styledText);
        textView.setTextColor(ContextCompat.getColor(
                context,
                hasText ? R.color.gxchat_agent_draft_text : R.color.gxchat_agent_draft_placeholder));
        textView.setLinkTextColor(ContextCompat.getColor(context, R.color.gxchat_theme_link));
        textView.setTextSize(14);
        textView.setLineSpacing(dp(1), 1.35f);
        textView.setGravity(Gravity.LEFT);
        textView.setMaxWidth(maxWidth);
        textView.setIncludeFontPadding(true);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Linkify runs for plain strings, such as the placeholder, and for spanned text without
        // URL spans. It is skipped when HTML anchors already produced links, so those links stay
        // as the markup defined them.
        if (!(styledText instanceof Spanned)
                || ((Spanned) styledText).getSpans(0, styledText.length(), URLSpan.class).length == 0) {
            Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        }
        return textView;
    }

    private LinearLayout createFooter() {
        LinearLayout footerRow = new LinearLayout(context);
        footerRow.setOrientation(LinearLayout.HORIZONTAL);
        footerRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, 0);
        footerRow.setLayoutParams(params);

        TextView footer = new TextView(context);
        footer.setText(context.getString(R.string.gxchat_agent_draft_label));
        footer.setTextColor(ContextCompat.getColor(context, R.color.gxchat_agent_draft_footer));
        footer.setTextSize(11);
        footer.setSingleLine(true);
        footer.setIncludeFontPadding(false);
        footerRow.addView(footer);

        // Three pulsing dots after the footer label.
        TextView dots = new TextView(context);
        dots.setText("  •••");
        dots.setTextColor(ContextCompat.getColor(context, R.color.gxchat_agent_draft_footer));
        dots.setTextSize(11);
        dots.setAlpha(0.78f);
        dots.setSingleLine(true);
        dots.setIncludeFontPadding(false);
        // The empty description stands in for the bullet characters.
        dots.setContentDescription("");
        // The animation starts at once and never ends, so the dots keep pulsing for as long as the
        // view exists.
        dots.startAnimation(createDotsPulseAnimation());
        footerRow.addView(dots);
        return footerRow;
    }

    private Animation createDotsPulseAnimation() {
        // One fade from 0.35 to full opacity takes 640 ms. REVERSE then fades back, so a full
        // pulse takes 1280 ms.
        AlphaAnimation pulse = new AlphaAnimation(0.35f, 1f);
        pulse.setDuration(640L);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        return pulse;
    }

    /**
     * Example: "a\n\n   b" becomes "a     b" after newline replacement, and the loop then shrinks
     * it to "a b". Tabs and other whitespace are not collapsed.
     */
    private static String accessibilitySnippet(String body) {
        if (body == null) {
            return "";
        }
        // Collapse newlines + runs of spaces and cap at 140 chars so the
        // content description stays short.
        String collapsed = body.replace('\n', ' ').replace('\r', ' ').trim();
        // Each pass only halves a run of spaces, so the loop repeats until no double space
        // remains.
        while (collapsed.contains("  ")) {
            collapsed = collapsed.replace("  ", " ");
        }
        if (collapsed.length() <= 140) {
            return collapsed;
        }
        // Text longer than 140 characters becomes 137 characters plus the ellipsis, for 138 in
        // total.
        return collapsed.substring(0, 137) + "…";
    }

    private TextView createAvatar(String actorLabel) {
        TextView avatar = new TextView(context);
        avatar.setGravity(Gravity.CENTER);
        avatar.setText(initials(actorLabel));
        avatar.setTextColor(ContextCompat.getColor(context, R.color.gxchat_agent_draft_actor));
        avatar.setTextSize(13);
        avatar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        avatar.setIncludeFontPadding(false);
        avatar.setBackground(makeAvatarDrawable());
        avatar.setClickable(false);
        avatar.setFocusable(false);
        return avatar;
    }

    private CharSequence renderText(String rawText, String parseMode, boolean hasText) {
        if (hasText) {
            // parseMode must be non-null. Matching ignores case and surrounding spaces, so " HTML
            // " counts as html, and any other value renders as plain text.
            String trimmed = parseMode.trim().toLowerCase(Locale.US);
            if ("html".equals(trimmed)) {
                try {
                    // Block tags such as paragraphs leave newlines at the end of the parsed text;
                    // trimming them stops the bubble from growing an empty last line. If parsing
                    // throws, the raw markup is shown as plain text.
                    return trimTrailingNewlines(Html.fromHtml(rawText, Html.FROM_HTML_MODE_LEGACY));
                } catch (Exception ignored) {
                    return rawText;
                }
            }
            // Plain text is wrapped as a Spanned with no URL spans, so createBodyText still runs
            // Linkify on it.
            return new SpannableStringBuilder(rawText);
        }
        return rawText;
    }

    /**
     * Walks back over any mix of \n and \r. It returns the same object when nothing is trimmed,
     * and an empty sequence when the text is all newlines.
     */
    private CharSequence trimTrailingNewlines(CharSequence text) {
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        if (end == text.length()) {
            return text;
        }
        return text.subSequence(0, end);
    }

    /**
     * Takes the first letter of each whitespace-separated word, upper-cased, and stops at two:
     * "ada lovelace king" gives "AL", "ada" gives "A", and a blank label gives "AI".
     */
    private static String initials(String source) {
        String trimmed = source.trim();
        if (trimmed.isEmpty()) {
            return "AI";
        }
        StringBuilder builder = new StringBuilder();
        String[] parts = trimmed.split("\\s+");
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            builder.append(part.substring(0, 1).toUpperCase(Locale.US));
            if (builder.length() >= 2) {
                break;
            }
        }
        if (builder.length() == 0) {
            return "AI";
        }
        return builder.toString();
    }

    private GradientDrawable makeAvatarDrawable() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        ContextCompat.getColor(context, R.color.gxchat_agent_draft_avatar_start),
                        ContextCompat.getColor(context, R.color.gxchat_agent_draft_avatar_end)
                });
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A 999dp radius is far larger than the 32dp avatar, so the rectangle draws as a full
        // circle.
        drawable.setCornerRadius(dp(999));
        return drawable;
    }

    private GradientDrawable makeDraftBubbleDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(context, R.color.gxchat_agent_draft_bubble_bg));
        drawable.setStroke(dp(1), ContextCompat.getColor(context, R.color.gxchat_agent_draft_border));
        float outer = dp(18);
        float tail = dp(6);
        // Radii come in x,y pairs, clockwise from the top-left. Only the bottom-right corner uses
        // the small tail radius, which gives the bubble its pointed corner next to the footer.
        drawable.setCornerRadii(new float[] {
                outer, outer, // top-left
                outer, outer, // top-right
                tail, tail,   // bottom-right
                outer, outer  // bottom-left
        });
        return drawable;
    }

    /**
     * Returns the trimmed value, not the original, so the draft body loses leading and trailing
     * whitespace before it is rendered. A null or blank value yields the fallback.
     */
    private static String firstNonEmpty(String value, String fallback) {
        String normalizedValue = value == null ? null : value.trim();
        if (normalizedValue == null || normalizedValue.isEmpty()) {
            return fallback;
        }
        return normalizedValue;
    }

    /**
     * Math.round rounds halves up: at density 1.5, dp(11) is 16.5 and becomes 17.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }
}
