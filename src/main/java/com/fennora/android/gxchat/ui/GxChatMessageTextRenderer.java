/*
 * Builds and rebinds TextViews for chat message bodies. bindTextView sets colours and sizing,
 * then, unless the text is emoji-only, converts the raw text according to the message's parse mode
 * (HTML, a small Markdown subset, or plain). It then runs Linkify while putting back the URL spans
 * the parser made, turns slash commands into clickable spans that report to CommandCallbacks, and
 * can add search-highlight backgrounds. The order matters: slash commands are skipped where URL or
 * monospace spans already sit, so links and code spans must exist before applySlashCommandSpans
 * runs.
 */
package com.fennora.android.gxchat.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.model.GxChatMessage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GxChatMessageTextRenderer {
    interface CommandCallbacks {
        void onSlashCommandClick(GxChatMessage message, String command);
    }

    private static final Pattern SLASH_COMMAND = Pattern.compile(
            "(^|[\\s\\(\\[\\{])(/(?:[A-Za-zА-Яа-я0-9_][A-Za-zА-Яа-я0-9_-]{0,63})(?:@[A-Za-z0-9_]{1,64})?)"
    );
    /**
     * An http or https scheme followed by a run of characters other than whitespace, angle
     * brackets and parentheses; used only by the search fallback.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "https?://[^\\s<>()]+",
            Pattern.CASE_INSENSITIVE
    );

    private final Context context;
    private final CommandCallbacks commandCallbacks;
    /**
     * Display density used by dp() to turn dp values into pixels.
     */
    private final float density;

    GxChatMessageTextRenderer(Context context, float density, CommandCallbacks commandCallbacks) {
        this.context = context;
        this.density = density;
        this.commandCallbacks = commandCallbacks;
    }

    TextView createTextView(GxChatMessage message, String text, boolean emojiOnly, boolean searchMatch,
                            boolean searchActive, String searchQuery, int maxTextWidth) {
        TextView textView = new TextView(context);
        textView.setTag(R.id.gxchat_message_text, Boolean.TRUE);
        bindTextView(textView, message, text, emojiOnly, searchMatch, searchActive, searchQuery, maxTextWidth);
        return textView;
    }

    /**
     * Sets every visual property on each call, so a view that was bound for another message is
     * fully reset. setTextSize takes sp here, so emoji-only text is drawn at 54sp and normal text
     * at 15sp.
     */
    void bindTextView(TextView textView, GxChatMessage message, String text, boolean emojiOnly,
                      boolean searchMatch, boolean searchActive, String searchQuery, int maxTextWidth) {
        textView.setVisibility(View.VISIBLE);
        textView.setTextColor(ContextCompat.getColor(context, message.isOwn()
                ? R.color.gxchat_message_own_text
                : R.color.gxchat_message_in_text));
        textView.setLinkTextColor(ContextCompat.getColor(context, R.color.gxchat_theme_link));
        textView.setTextSize(emojiOnly ? 54.0F : 15.0F);
        textView.setLineSpacing(dp(2), 1.28F);
        textView.setMaxWidth(maxTextWidth);
        textView.setGravity(Gravity.LEFT);
        textView.setIncludeFontPadding(true);
        // A transparent highlight keeps a tapped link or command from flashing the selection
        // colour; LinkMovementMethod is what delivers taps to URLSpan and ClickableSpan.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Emoji-only text skips parsing, linking, commands and search highlighting.
        if (emojiOnly) {
            textView.setText(text);
            return;
        }

        // Parse first, then links, then commands, because command matching checks for the URL and
        // monospace spans made by the first two steps.
        SpannableStringBuilder spannable = renderMessageText(message, text);
        addLinksKeepingUrlSpans(spannable);
        applySlashCommandSpans(spannable, message);

        if (searchMatch) {
            applySearchHighlight(spannable, searchQuery, searchActive);
        }

        textView.setText(spannable);
    }

    private void addLinksKeepingUrlSpans(SpannableStringBuilder spannable) {
        URLSpan[] existing = spannable.getSpans(0, spannable.length(), URLSpan.class);
        int[] starts = new int[existing.length];
        int[] ends = new int[existing.length];
        int[] flags = new int[existing.length];
        for (int i = 0; i < existing.length; i++) {
            starts[i] = spannable.getSpanStart(existing[i]);
            ends[i] = spannable.getSpanEnd(existing[i]);
            flags[i] = spannable.getSpanFlags(existing[i]);
        }
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        for (int i = 0; i < existing.length; i++) {
            for (URLSpan added : spannable.getSpans(starts[i], ends[i], URLSpan.class)) {
                spannable.removeSpan(added);
            }
            spannable.setSpan(existing[i], starts[i], ends[i], flags[i]);
        }
    }

    /**
     * The parse mode is trimmed and lower-cased first; any value other than "html", "markdown" or
     * "md", including null, blank or the literal "null", yields the text unchanged.
     */
    private SpannableStringBuilder renderMessageText(GxChatMessage message, String text) {
        String parseMode = normalizeParseMode(message.getParseMode());

        if ("html".equals(parseMode)) {
            // Html.fromHtml tends to add newlines after block elements, so trailing newlines and
            // spaces are cut before copying into a builder.
            Spanned html = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            return new SpannableStringBuilder(trimTrailingHtmlNewlines(html));
        }

        if ("markdown".equals(parseMode) || "md".equals(parseMode)) {
            return renderMarkdownLite(text);
        }

        return new SpannableStringBuilder(text);
    }

    /**
     * Line-based rendering: CRLF and lone CR become LF, and the split limit -1 keeps trailing
     * empty lines, so each original line break is emitted once. A line whose trimmed form starts
     * with ``` toggles a code block and emits no text, only its line break. Lines inside a block
     * are appended raw, with no inline parsing.
     */
    private SpannableStringBuilder renderMarkdownLite(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');

        String[] lines = normalized.split("\n", -1);
        boolean inCodeBlock = false;
        int codeStart = -1;

        for (int i = 0; i < lines.length; i++) {
            String rawLine = lines[i];

            if (rawLine.trim().startsWith("```")) {
                if (!inCodeBlock) {
                    inCodeBlock = true;
                    // Marks where the block's text begins in out; its span is applied only when
                    // the fence closes or the input ends.
                    codeStart = out.length();
                } else {
                    inCodeBlock = false;
                    // trimLastNewline only moves the span end back over trailing '\n' characters
                    // and leaves them in the builder. Trace "```\nx\n```": the opening fence
                    // appends "\n" with codeStart 0, "x\n" follows, and the closing span covers
                    // 0..2, the "\nx" part of "\nx\n".
                    int end = trimLastNewline(out);
                    applyCodeSpan(out, Math.max(0, codeStart), Math.max(codeStart, end));
                }
                if (i < lines.length - 1) {
                    out.append('\n');
                }
                continue;
            }

            int lineStart = out.length();
            if (inCodeBlock) {
                out.append(rawLine);
            } else {
                appendMarkdownLine(out, rawLine);
                applyBlockLineStyle(out, lineStart, out.length(), rawLine);
            }

            if (i < lines.length - 1) {
                out.append('\n');
            }
        }

        // An unclosed fence styles everything from the fence to the end of the text as code.
        if (inCodeBlock && codeStart >= 0 && codeStart < out.length()) {
            applyCodeSpan(out, codeStart, out.length());
        }

        return out;
    }

    /**
     * Strips block markers before inline parsing. A heading (1-6 '#' then whitespace) loses its
     * hashes and indentation, while "#x" or seven hashes stay literal. A quote gets a "│ " prefix
     * in place of '>'. A "- " or "* " bullet keeps its leading indentation and gets "• ", so "  -
     * item" becomes "  • item".
     */
    private void appendMarkdownLine(SpannableStringBuilder out, String line) {
        String content = line;
        String trimmed = line.trim();

        if (trimmed.matches("^#{1,6}\\s+.*")) {
            int level = 0;
            while (level < trimmed.length() && trimmed.charAt(level) == '#') level++;
            content = trimmed.substring(level).trim();
        } else if (trimmed.startsWith(">")) {
            content = line.substring(line.indexOf('>') + 1).trim();
            out.append("│ ");
        } else if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
            content = trimmed.substring(2);
            out.append(line.substring(0, Math.max(0, line.indexOf(trimmed.charAt(0)))));
            out.append("• ");
        }

        appendInlineMarkdown(out, content);
    }

    /**
     * Single left-to-right scan that tries, in this order: **bold**, __bold__, `code`,
     * [label](url), then *italic* or _italic_. Text inside a matched pair is appended verbatim, so
     * markers are not nested. An opening marker with no usable close is output literally and the
     * scan moves on by one character.
     */
    private void appendInlineMarkdown(SpannableStringBuilder out, String text) {
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("**", i)) {
                int end = text.indexOf("**", i + 2);
                // The close must leave at least one character between the markers, so "****" is
                // not an empty bold run.
                if (end > i + 2) {
                    int start = out.length();
                    out.append(text, i + 2, end);
                    out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 2;
                    continue;
                }
            }

            if (text.startsWith("__", i)) {
                int end = text.indexOf("__", i + 2);
                if (end > i + 2) {
                    int start = out.length();
                    out.append(text, i + 2, end);
                    out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 2;
                    continue;
                }
            }

            if (text.charAt(i) == '`') {
                int end = text.indexOf('`', i + 1);
                if (end > i + 1) {
                    int start = out.length();
                    out.append(text, i + 1, end);
                    applyCodeSpan(out, start, out.length());
                    i = end + 1;
                    continue;
                }
            }

            // Needs "](" after the '[' and a ')' with a non-empty URL between them. Only http,
            // https, mailto and tel targets become links; other targets leave the '[' as a
            // literal. The explicit colour and underline make the label look like a link, beside
            // its URLSpan.
            if (text.charAt(i) == '[') {
                int labelEnd = text.indexOf("](", i + 1);
                if (labelEnd > i + 1) {
                    int urlEnd = text.indexOf(')', labelEnd + 2);
                    if (urlEnd > labelEnd + 2) {
                        String label = text.substring(i + 1, labelEnd);
                        String url = text.substring(labelEnd + 2, urlEnd).trim();
                        if (url.startsWith("http://") || url.startsWith("https://")
                                || url.startsWith("mailto:") || url.startsWith("tel:")) {
                            int start = out.length();
                            out.append(label);
                            out.setSpan(new URLSpan(url), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            out.setSpan(
                                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gxchat_theme_link)),
                                    start,
                                    out.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                            out.setSpan(new UnderlineSpan(), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            i = urlEnd + 1;
                            continue;
                        }
                    }
                }
            }

            // Both the opening and closing marker must pass isItalicDelimiter. The close is simply
            // the next same marker; if that one fails the check, the opener is output literally.
            if ((text.charAt(i) == '*' || text.charAt(i) == '_') && isItalicDelimiter(text, i)) {
                char marker = text.charAt(i);
                int end = text.indexOf(marker, i + 1);
                if (end > i + 1 && isItalicDelimiter(text, end)) {
                    int start = out.length();
                    out.append(text, i + 1, end);
                    out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end + 1;
                    continue;
                }
            }

            out.append(text.charAt(i));
            i++;
        }
    }

    /**
     * Re-reads the raw line because appendMarkdownLine already removed its markers. The span
     * covers the whole emitted line, including a "│ " quote prefix. Heading scales: level 1 gives
     * 1.55, level 2 gives 1.35, level 3 gives 1.18, and levels 4-6 give 1.08.
     */
    private void applyBlockLineStyle(SpannableStringBuilder out, int start, int end, String rawLine) {
        if (start >= end) return;
        String trimmed = rawLine.trim();

        if (trimmed.matches("^#{1,6}\\s+.*")) {
            int level = 0;
            while (level < trimmed.length() && trimmed.charAt(level) == '#') level++;
            float scale = level <= 1 ? 1.55F : level == 2 ? 1.35F : level == 3 ? 1.18F : 1.08F;
            out.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new RelativeSizeSpan(scale), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (trimmed.startsWith(">")) {
            out.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gxchat_text_secondary)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

    /**
     * Also marks code for applySlashCommandSpans, which skips any range that carries a
     * TypefaceSpan. Empty ranges are ignored.
     */
    private void applyCodeSpan(SpannableStringBuilder out, int start, int end) {
        if (start >= end) return;
        out.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(
                new BackgroundColorSpan(ContextCompat.getColor(context, R.color.gxchat_markdown_code_bg)),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        out.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gxchat_markdown_code_text)),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    /**
     * Returns the index after the last non-newline character without changing the builder; returns
     * 0 if the builder holds only newlines.
     */
    private int trimLastNewline(SpannableStringBuilder text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        return end;
    }

    /**
     * A marker counts as a delimiter unless a letter or digit sits on both sides; the string edges
     * count as non-word. So the underscores in "snake_case" stay literal, while "_a_" is italic.
     */
    private boolean isItalicDelimiter(String text, int index) {
        char marker = text.charAt(index);
        if (marker != '*' && marker != '_') return false;
        boolean leftWord = index > 0 && Character.isLetterOrDigit(text.charAt(index - 1));
        boolean rightWord = index + 1 < text.length() && Character.isLetterOrDigit(text.charAt(index + 1));
        return !leftWord || !rightWord;
    }

    /**
     * Matches run on the rendered text, so group 2 offsets index straight into the spannable.
     * Ranges that overlap a link (including Linkify results) or code are left alone. Each
     * remaining command gets a clickable span and an underline.
     */
    private void applySlashCommandSpans(SpannableStringBuilder spannable, GxChatMessage message) {
        Matcher matcher = SLASH_COMMAND.matcher(spannable.toString());
        int linkColor = ContextCompat.getColor(context, R.color.gxchat_theme_link);
        while (matcher.find()) {
            int start = matcher.start(2);
            int end = matcher.end(2);
            if (start < 0 || end <= start) continue;
            if (overlaps(spannable, start, end, URLSpan.class)) continue;
            if (overlaps(spannable, start, end, TypefaceSpan.class)) continue;
            String command = spannable.subSequence(start, end).toString();
            spannable.setSpan(
                    new SlashCommandSpan(message, command, linkColor),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * True when at least one span of the type intersects start..end.
     */
    private <T> boolean overlaps(Spannable spannable, int start, int end, Class<T> type) {
        T[] spans = spannable.getSpans(start, end, type);
        return spans != null && spans.length > 0;
    }

    /**
     * A trimmed query shorter than 2 chars, a blank one, or the literal "null" falls back to
     * highlighting http(s) URLs. Otherwise the text and query are both lower-cased with the device
     * locale, and each non-overlapping match is highlighted. The next search starts at the
     * previous match's end, so "aaaa" with query "aa" highlights 0-2 and 2-4. The active search
     * result uses a separate colour.
     */
    private void applySearchHighlight(SpannableStringBuilder spannable, String query, boolean searchActive) {
        String needle = trimToNull(query);
        if (needle == null || needle.length() < 2 || spannable.length() == 0) {
            applyUrlSearchHighlight(spannable, searchActive);
            return;
        }

        String source = spannable.toString().toLowerCase(Locale.getDefault());
        String lowerQuery = needle.toLowerCase(Locale.getDefault());
        int color = ContextCompat.getColor(
                context,
                searchActive ? R.color.gxchat_search_match_active : R.color.gxchat_search_match
        );
        int index = source.indexOf(lowerQuery, 0);
        while (index >= 0) {
            int end = index + lowerQuery.length();
            spannable.setSpan(new BackgroundColorSpan(color), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = source.indexOf(lowerQuery, end);
        }
    }

    /**
     * Gives every http(s) run a background and underline in the search colour.
     */
    private void applyUrlSearchHighlight(SpannableStringBuilder spannable, boolean searchActive) {
        Matcher matcher = URL_PATTERN.matcher(spannable.toString());
        int color = ContextCompat.getColor(
                context,
                searchActive ? R.color.gxchat_search_match_active : R.color.gxchat_search_match
        );
        while (matcher.find()) {
            spannable.setSpan(
                    new BackgroundColorSpan(color),
                    matcher.start(),
                    matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannable.setSpan(new UnderlineSpan(), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Non-static, so a tap reads the renderer's commandCallbacks; with no callbacks set, a tap
     * does nothing. Drawing forces the colour given at creation and an underline, whatever the
     * paint defaults are.
     */
    private final class SlashCommandSpan extends ClickableSpan {
        private final GxChatMessage message;
        private final String command;
        private final int color;

        SlashCommandSpan(GxChatMessage message, String command, int color) {
            this.message = message;
            this.command = command;
            this.color = color;
        }

        @Override public void onClick(View widget) {
            if (commandCallbacks != null) commandCallbacks.onSlashCommandClick(message, command);
        }

        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Strips trailing '\n' and space characters. The input is returned unchanged when there is
     * nothing to trim.
     */
    private CharSequence trimTrailingHtmlNewlines(Spanned html) {
        int end = html.length();
        while (end > 0 && (html.charAt(end - 1) == '\n' || html.charAt(end - 1) == ' ')) {
            end--;
        }
        if (end == html.length()) return html;
        return html.subSequence(0, end);
    }

    /**
     * Lower-casing uses Locale.US so the result does not depend on the device locale; "HTML "
     * becomes "html".
     */
    private String normalizeParseMode(String parseMode) {
        String value = trimToNull(parseMode);
        if (value == null) return "plain";
        return value.toLowerCase(Locale.US);
    }

    /**
     * A case-insensitive literal "null" is treated the same as a null or blank value.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;
        return trimmed;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(2) is 5.5, which rounds to 6.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }
}
