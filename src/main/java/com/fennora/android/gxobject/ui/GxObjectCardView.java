/*
 * Builds one object card as a vertical LinearLayout and rebuilds all of its children on every
 * bind. bindResolved turns a resolved object into a card model. bindCardModel then normalizes the
 * mode, resets padding and background, and picks a renderer: error models go to renderError,
 * compact to renderCompact, and every other mode to renderMedium, which adds field rows only in
 * full mode. bindLoading and bindError swap in placeholder content, and a long press copies the
 * object reference to the clipboard whenever the bound model has one.
 */
package com.fennora.android.gxobject.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennora.android.gxobject.core.GxObjectRuntime;
import com.fennora.android.gxobject.model.GxObjectCardModel;
import com.fennora.android.gxobject.model.GxObjectResolved;

public class GxObjectCardView extends LinearLayout {
    /**
     * Holds the last normalized mode. bindError has no mode argument, so it reuses this value and
     * keeps the mode of the previous bind.
     */
    private String viewMode = "compact";

    public GxObjectCardView(Context context) { super(context); init(); }

    private void init() {
        setOrientation(VERTICAL);
        setClipToPadding(false);
        GxObjectRuntime.markNoScan(this, true);
    }

    public void bindResolved(GxObjectResolved resolved, String mode) { bindCardModel(GxObjectCardModel.fromResolved(resolved, mode), mode); }
    public void bindCardModel(final GxObjectCardModel model, String mode) {
        // Stored before rendering because renderMedium reads the field, not the mode argument, to
        // decide on full-mode field rows.
        viewMode = GxObjectCardModel.normalizeViewMode(mode);
        // Clears earlier content so rebinding the same card replaces its rows instead of appending
        // to them.
        removeAllViews();
        setPadding(dp(10), dp(9), dp(10), dp(9));
        // The error flag chooses both the fill and the stroke colour. Corners are 14dp with a 1dp
        // stroke.
        setBackground(rounded(model.error ? GxObjectUi.COLOR_ERROR_BG : GxObjectUi.COLOR_CARD_BG, 14, 1, model.error ? 0x55b42318 : GxObjectUi.COLOR_BORDER));
        model.color.isEmpty();
        if (model.error) renderError(model);
        else if ("compact".equals(viewMode)) renderCompact(model);
        else renderMedium(model);
        // Resets the long press first, so a card rebound from a model with a reference to one
        // without loses the copy action.
        setLongClickable(false);
        setOnLongClickListener(null);
        if (!model.objectRef.isEmpty()) {
            setLongClickable(true);
            // Returning true consumes the long press, so no other long-press handling runs after
            // the copy.
            setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { copyObjectRef(model.objectRef); return true; } });
        }
    }

    public void bindLoading(String objectRef) {
        removeAllViews();
        setPadding(dp(10), dp(9), dp(10), dp(9));
        // Uses the same normal card chrome as a non-error bind, so the later real content does not
        // shift the card's padding.
        setBackground(rounded(GxObjectUi.COLOR_CARD_BG, 14, 1, GxObjectUi.COLOR_BORDER));
        TextView tv = text("Загрузка объекта…", 13, GxObjectUi.COLOR_MUTED, Typeface.NORMAL);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void bindError(String objectRef, String message) {
        // Builds a fixed error model from the builder and routes it through bindCardModel. It
        // passes the stored viewMode, so the placeholder keeps the mode of the previous bind.
        bindCardModel(GxObjectCardModel.builder().objectRef(objectRef).title("Объект недоступен").subtitle("Не удалось загрузить данные объекта").error("Не удалось загрузить объект").build(), viewMode);
    }

    private void renderError(GxObjectCardModel model) {
        TextView title = text(model.title, 14, GxObjectUi.COLOR_ERROR_TEXT, Typeface.BOLD);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Prefers the explicit error message and falls back to the subtitle. Null or blank text
        // adds no second line.
        String msg = model.errorMessage != null ? model.errorMessage : model.subtitle;
        if (msg != null && !msg.trim().isEmpty()) {
            TextView sub = text(msg, 12, GxObjectUi.COLOR_ERROR_TEXT, Typeface.NORMAL);
            sub.setAlpha(0.82f);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(5), 0, 0);
            addView(sub, lp);
        }
    }

    private void renderCompact(GxObjectCardModel model) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The compact avatar is 34dp square, against 42dp in the medium layout.
        if (model.showAvatar) row.addView(createAvatar(model), new LayoutParams(dp(34), dp(34)));
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        TextView title = text(model.title, 13, GxObjectUi.COLOR_TEXT, Typeface.BOLD);
        texts.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Compact cards have room for one secondary line, so a non-empty subtitle wins and the
        // type title is the fallback.
        String second = !model.subtitle.isEmpty() ? model.subtitle : model.typeTitle;
        if (!second.isEmpty()) {
            TextView sub = text(second, 11, GxObjectUi.COLOR_MUTED, Typeface.NORMAL);
            LayoutParams subLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); subLp.setMargins(0, dp(3), 0, 0); texts.addView(sub, subLp);
        }
        // Width 0 with weight 1 lets the text column take all space the avatar and chip leave,
        // which keeps the chip at the right edge. The 8dp gap applies only when an avatar precedes
        // it.
        LayoutParams textsLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f); textsLp.setMargins(model.showAvatar ? dp(8) : 0, 0, 0, 0); row.addView(texts, textsLp);
        // A price takes priority over the status label, so at most one chip is shown.
        if (!model.price.isEmpty()) row.addView(priceChip(model.price));
        else if (!model.statusLabel.isEmpty()) row.addView(GxObjectUi.chip(getContext(), model.statusLabel));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void renderMedium(GxObjectCardModel model) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (model.showAvatar) row.addView(createAvatar(model), new LayoutParams(dp(42), dp(42)));
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        TextView title = text(model.title, 15, GxObjectUi.COLOR_TEXT, Typeface.BOLD);
        texts.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (!model.subtitle.isEmpty()) {
            TextView sub = text(model.subtitle, 12, GxObjectUi.COLOR_MUTED, Typeface.NORMAL);
            LayoutParams subLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); subLp.setMargins(0, dp(4), 0, 0); texts.addView(sub, subLp);
        }
        LinearLayout tags = new LinearLayout(getContext()); tags.setOrientation(HORIZONTAL); tags.setGravity(Gravity.CENTER_VERTICAL);
        boolean hasTag = false;
        // In the medium layout the type title appears only when there is no subtitle. It sits as a
        // weighted item in the tag row, so a chip after it is pushed right.
        if (model.subtitle.isEmpty() && !model.typeTitle.isEmpty()) { TextView type = text(model.typeTitle, 11, GxObjectUi.COLOR_MUTED, Typeface.NORMAL); tags.addView(type, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); hasTag = true; }
        // The 8dp left margin applies only when the type tag came first, so a lone chip starts
        // flush with the title.
        if (!model.price.isEmpty()) { LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); p.setMargins(hasTag ? dp(8) : 0, 0, 0, 0); tags.addView(priceChip(model.price), p); hasTag = true; }
        else if (!model.statusLabel.isEmpty()) { LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); p.setMargins(hasTag ? dp(8) : 0, 0, 0, 0); tags.addView(GxObjectUi.chip(getContext(), model.statusLabel), p); hasTag = true; }
        // The tag row is attached only when it holds something. An empty row would still add its
        // 5dp top gap.
        if (hasTag) { LayoutParams tp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); tp.setMargins(0, dp(5), 0, 0); texts.addView(tags, tp); }
        LayoutParams textsLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f); textsLp.setMargins(model.showAvatar ? dp(10) : 0, 0, 0, 0); row.addView(texts, textsLp);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Field rows render only in full mode and are capped by limit. For example, a model with
        // 14 fields gives fieldCount = min(10, 14) = 10 rows.
        int limit = "full".equals(viewMode) ? 10 : 6;
        int fieldCount = Math.min(limit, model.fields.size());
        if (fieldCount > 0 && "full".equals(viewMode)) {
            LinearLayout fields = new LinearLayout(getContext()); fields.setOrientation(VERTICAL);
            // Each field shows as a single "label: value" line. The first row has no top margin
            // and later rows get 3dp.
            for (int i = 0; i < fieldCount; i++) { GxObjectCardModel.Field f = model.fields.get(i); TextView field = text(f.label + ": " + f.value, 12, GxObjectUi.COLOR_MUTED, Typeface.NORMAL); LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); lp.setMargins(0, i == 0 ? 0 : dp(3), 0, 0); fields.addView(field, lp); }
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); lp.setMargins(0, dp(8), 0, 0); addView(fields, lp);
        }
    }

    private View createAvatar(GxObjectCardModel model) {
        // The avatar shows the title's first character, or the fallback produced by
        // GxObjectUi.initial for a blank title.
        TextView avatar = text(GxObjectUi.initial(model.title), 18, GxObjectUi.COLOR_CHIP_TEXT, Typeface.BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(rounded(GxObjectUi.COLOR_AVATAR_BG, 12, 0, 0));
        return avatar;
    }

    /**
     * A price chip is bold, single-line and ellipsized, and its 8dp corners are squarer than the
     * pill shape of status chips.
     */
    private TextView priceChip(String value) {
        TextView chip = text(value, 12, GxObjectUi.COLOR_TEXT, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(dp(7), dp(3), dp(7), dp(3));
        chip.setBackground(rounded(GxObjectUi.COLOR_PRICE_BG, 8, 0, 0));
        return chip;
    }

    /**
     * Any exception is swallowed, so a long press cannot crash the host. The toast appears only
     * when a clipboard manager was obtained and the clip was set.
     */
    private void copyObjectRef(String objectRef) {
        try {
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("GxObject", objectRef)); Toast.makeText(getContext(), "Ссылка на объект скопирована", Toast.LENGTH_SHORT).show(); }
        } catch (Exception ignored) {}
    }

    private int dp(float value) { return GxObjectUi.dp(getContext(), value); }
    private GradientDrawable rounded(int color, int radiusDp, int strokeDp, int strokeColor) { return GxObjectUi.rounded(color, radiusDp, strokeDp, strokeColor, getContext()); }
    private TextView text(String value, float sp, int color, int style) { return GxObjectUi.text(getContext(), value, sp, color, style); }
}
