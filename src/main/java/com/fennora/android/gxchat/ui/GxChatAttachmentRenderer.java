/*
 * Builds Android view trees for chat attachments in two places: thumbnail tiles in the message
 * composer, and attachment blocks inside chat messages. Composer tiles can carry upload status,
 * progress, retry and cancel controls. Message blocks show a single sized image, a grid of images,
 * or document cards. A caller builds one renderer from a context, screen density, display size and
 * label strings, then calls the render or create methods; each call builds fresh views and reads
 * only those final fields. Sizing helpers turn display size and density into pixel boxes, label
 * helpers turn name, MIME type and byte size into text, and every picture goes through loadImage.
 */
package com.fennora.android.gxchat.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxchat.model.GxChatAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every field is final and set once in the constructor, so one instance can serve any number of
 * render calls; click handling is handed back to the caller through the three nested listener
 * interfaces.
 */
final class GxChatAttachmentRenderer {
    /**
     * Fired from the click handlers that createMessageAttachmentsView, createImagesBlock and
     * createImageGrid attach to images and document cards in a message.
     */
    interface AttachmentClickListener {
        void onAttachmentClick(GxChatAttachment attachment);
    }
    /**
     * Receives the attachment's position in the list last passed to renderComposerPreview,
     * together with the attachment; only the non-upload composer preview wires this listener.
     */
    interface AttachmentRemoveListener {
        void onAttachmentRemove(int index, GxChatAttachment attachment);
    }
    /**
     * Both callbacks carry no arguments because one status applies to every tile of an upload
     * preview; retry is wired only for failed uploads, cancel whenever a listener is supplied.
     */
    interface UploadActionListener {
        void onCancelUpload();
        void onRetryUpload();
    }

    /**
     * Upper bound in dp on a message bubble's width; maxMessageContentWidthPx turns it into
     * pixels, e.g. 1360 px at density 2.
     */
    private static final int MAX_MESSAGE_IMAGE_WIDTH_DP = 680;
    private static final int IMAGE_CORNER_DP = 12;
    private static final int CARD_CORNER_DP = 14;
    private final Context context;
    /**
     * Multiplier from dp to pixels used by dp(); the sizing helpers divide by max(0.1, density) so
     * a zero density cannot cause division by zero.
     */
    private final float density;
    /**
     * Display size in pixels; maxMessageContentWidthPx derives bubble width from the width and
     * maxSingleImageHeightPx derives image height caps from the height.
     */
    private final int displayWidthPx;
    private final int displayHeightPx;
    /**
     * Fallback texts: imageLabel and attachmentLabel name tiles without a title,
     * openAttachmentShortLabel marks openable attachments, and uploadingAttachmentLabel is the
     * default upload status.
     */
    private final String imageLabel;
    private final String attachmentLabel;
    private final String openAttachmentShortLabel;
    private final String uploadingAttachmentLabel;
    private final String uploadCancelLabel;
    private final String uploadRetryLabel;
    private final String uploadRemoveLabel;

    /**
     * Stores its arguments unchanged; the context is used both to construct every view and to
     * resolve colors and strings, so it should be the context whose theme the chat views use.
     */
    GxChatAttachmentRenderer(Context context,
                             float density,
                             int displayWidthPx,
                             int displayHeightPx,
                             String imageLabel,
                             String attachmentLabel,
                             String openAttachmentShortLabel,
                             String uploadingAttachmentLabel,
                             String uploadCancelLabel,
                             String uploadRetryLabel,
                             String uploadRemoveLabel) {
        this.context = context;
        this.density = density;
        this.displayWidthPx = displayWidthPx;
        this.displayHeightPx = displayHeightPx;
        this.imageLabel = imageLabel;
        this.attachmentLabel = attachmentLabel;
        this.openAttachmentShortLabel = openAttachmentShortLabel;
        this.uploadingAttachmentLabel = uploadingAttachmentLabel;
        this.uploadCancelLabel = uploadCancelLabel;
        this.uploadRetryLabel = uploadRetryLabel;
        this.uploadRemoveLabel = uploadRemoveLabel;
    }

    /**
     * Editable composer preview: tiles are built outside upload mode, so each shows a remove
     * button wired to removeListener and no status strip or progress bar.
     */
    void renderComposerPreview(LinearLayout container, List<GxChatAttachment> attachments,
                               AttachmentRemoveListener removeListener) {
        renderComposerPreviewInternal(container, attachments, false, uploadingAttachmentLabel,
                -1, false, false, removeListener, null);
    }

    /**
     * Upload preview without explicit status: progress -1 keeps the progress bar hidden and the
     * strip falls back to uploadingAttachmentLabel; with no action listener no retry or cancel
     * buttons appear.
     */
    void renderComposerUploadPreview(LinearLayout container, List<GxChatAttachment> attachments) {
        renderComposerPreviewInternal(container, attachments, true, uploadingAttachmentLabel,
                -1, false, false, null, null);
    }

    /**
     * Full upload preview: a blank statusText is replaced by the default uploading label before
     * the tiles are built, and all tiles share the same status, progress and failed/submitting
     * flags.
     */
    void renderComposerUploadPreview(LinearLayout container, List<GxChatAttachment> attachments,
                                     String statusText,
                                     int progressPercent,
                                     boolean failed,
                                     boolean submitting,
                                     final UploadActionListener uploadActionListener) {
        renderComposerPreviewInternal(container, attachments, true,
                firstNonEmpty(statusText, uploadingAttachmentLabel),
                progressPercent,
                failed,
                submitting,
                null,
                uploadActionListener);
    }

    /**
     * Rebuilds the container from scratch on every call. A null container makes this a no-op, but
     * attachments must be non-null because isEmpty is called on it directly.
     */
    private void renderComposerPreviewInternal(LinearLayout container, List<GxChatAttachment> attachments,
                                               final boolean uploadMode,
                                               final String uploadStatusText,
                                               final int uploadProgressPercent,
                                               final boolean uploadFailed,
                                               final boolean uploadSubmitting,
                                               final AttachmentRemoveListener removeListener,
                                               final UploadActionListener uploadActionListener) {
        if (container == null) {
            return;
        }
        // Clearing first means a repeated call replaces the old tiles instead of appending, and an
        // empty list leaves no stale tiles behind when the container is hidden.
        container.removeAllViews();
        // The container's parent, when it is a View, is treated as the surrounding preview panel
        // and shown or hidden together with the container.
        View previewContainer = container.getParent() instanceof View ? (View) container.getParent() : null;
        if (attachments.isEmpty()) {
            container.setVisibility(View.GONE);
            if (previewContainer != null) previewContainer.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        if (previewContainer != null) previewContainer.setVisibility(View.VISIBLE);
        for (int index = 0; index < attachments.size(); index++) {
            final GxChatAttachment attachment = attachments.get(index);
            // The loop index is copied into a final local so the anonymous click handler captures
            // this tile's position rather than the loop variable.
            final int attachmentIndex = index;
            // No remove handler in upload mode or without a listener. The captured index reflects
            // the list at render time, so it matches the caller's list only until that list
            // changes and the preview is rendered again.
            View.OnClickListener removeClick = uploadMode || removeListener == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeListener.onAttachmentRemove(attachmentIndex, attachment);
                }
            };
            container.addView(createComposerPreviewTile(attachment, removeClick, uploadMode,
                    uploadStatusText, uploadProgressPercent, uploadFailed, uploadSubmitting, uploadActionListener));
        }
    }

    /**
     * Plain message view: not selectable, not selected, no local download in progress.
     */
    View createMessageAttachmentsView(List<GxChatAttachment> attachments, AttachmentClickListener clickListener) {
        return createMessageAttachmentsView(attachments, clickListener, false, false);
    }

    View createMessageAttachmentsView(List<GxChatAttachment> attachments, AttachmentClickListener clickListener, boolean selectable, boolean selected) {
        return createMessageAttachmentsView(attachments, clickListener, selectable, selected, false);
    }

    /**
     * Splits attachments into images and other files, keeping relative order within each group,
     * then places all images above all files. For example [pdf, img1, img2] yields a two-image
     * grid followed by one pdf card. clickListener is invoked without a null check, so a listener
     * is required whenever attachments are clickable.
     */
    View createMessageAttachmentsView(List<GxChatAttachment> attachments, final AttachmentClickListener clickListener, final boolean selectable, final boolean selected, final boolean localDownloading) {
        // Outer vertical block that wraps its content, with 2 dp above and 4 dp below to separate
        // it from surrounding message content.
        LinearLayout attachmentsBlock = new LinearLayout(context);
        attachmentsBlock.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams attachmentsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        attachmentsParams.setMargins(0, dp(2), 0, dp(4));
        attachmentsBlock.setLayoutParams(attachmentsParams);

        final List<GxChatAttachment> imageItems = new ArrayList<GxChatAttachment>();
        List<GxChatAttachment> fileItems = new ArrayList<GxChatAttachment>();
        // isImage alone decides the group; a document with an image preview still goes to the file
        // cards.
        for (GxChatAttachment attachment : attachments) {
            if (attachment.isImage()) {
                imageItems.add(attachment);
            } else {
                fileItems.add(attachment);
            }
        }
        if (!imageItems.isEmpty()) {
            attachmentsBlock.addView(createImagesBlock(imageItems, clickListener, selectable, selected, localDownloading));
        }
        if (!fileItems.isEmpty()) {
            LinearLayout filesBlock = new LinearLayout(context);
            filesBlock.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams filesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 7 dp top margin only appears when images sit above, so a files-only message
            // starts flush with the block.
            filesParams.setMargins(0, imageItems.isEmpty() ? 0 : dp(7), 0, 0);
            filesBlock.setLayoutParams(filesParams);
            for (final GxChatAttachment attachment : fileItems) {
                // Each card gets its own handler so the tap reports the exact attachment captured
                // in this iteration.
                filesBlock.addView(createDocumentAttachmentCard(attachment, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onAttachmentClick(attachment);
                    }
                }, selectable, selected, localDownloading));
            }
            attachmentsBlock.addView(filesBlock);
        }
        return attachmentsBlock;
    }

    /**
     * One image gets a box sized from its own dimensions; two or more share the fixed-width grid
     * layout.
     */
    private View createImagesBlock(final List<GxChatAttachment> imageItems, final AttachmentClickListener clickListener, boolean selectable, boolean selected, boolean localDownloading) {
        if (imageItems.size() == 1) {
            final GxChatAttachment attachment = imageItems.get(0);
            return createSingleImageAttachment(attachment, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onAttachmentClick(attachment);
                }
            }, selectable, selected, localDownloading);
        }
        return createImageGrid(imageItems, clickListener, selectable, selected, localDownloading);
    }

    /**
     * The box size is computed before the remote-pending check, so a placeholder occupies the same
     * space the loaded image will.
     */
    private View createSingleImageAttachment(final GxChatAttachment attachment, View.OnClickListener clickListener, boolean selectable, boolean selected, boolean localDownloading) {
        ImageBox box = computeSingleImageBox(attachment);
        FrameLayout frame = createImageFrame(box.widthPx, box.heightPx, clickListener, selectable, selected, true);
        if (attachment.isRemotePending()) {
            addRemotePendingOverlay(frame, localDownloading);
            return frame;
        }
        // FIT_CENTER keeps the whole picture visible; the transparent background overrides the
        // default preview color set by createImageView so letterboxed areas show through.
        ImageView view = createImageView(ImageView.ScaleType.FIT_CENTER);
        view.setBackgroundColor(Color.TRANSPARENT);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // loadImage receives the box size as its target, and singleImageUrl prefers the
        // fullest-quality URL available.
        loadImage(view, singleImageUrl(attachment, box.widthPx), box.widthPx, box.heightPx);
        return frame;
    }

    /**
     * Lays images out at full content width. An odd count puts the first image alone as a 4:3
     * hero, and the rest fill rows of two. For example five images give a hero and two rows, and
     * four images give two rows.
     */
    private View createImageGrid(List<GxChatAttachment> imageItems, final AttachmentClickListener clickListener, boolean selectable, boolean selected, boolean localDownloading) {
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        int blockWidth = maxMessageContentWidthPx();
        LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(blockWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        blockParams.setMargins(0, dp(2), 0, dp(2));
        grid.setLayoutParams(blockParams);

        int index = 0;
        if (imageItems.size() % 2 == 1) {
            final GxChatAttachment item = imageItems.get(index);
            // Hero is 4:3 of the block width, e.g. an 800 px block gives a 600 px high hero.
            int heroHeight = Math.round((blockWidth * 3f) / 4f);
            FrameLayout hero = createGridImageCell(blockWidth, heroHeight, item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onAttachmentClick(item);
                }
            }, selectable, selected, localDownloading);
            LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(blockWidth, heroHeight);
            heroParams.setMargins(0, 0, 0, dp(4));
            grid.addView(hero, heroParams);
            index++;
        }

        int gap = dp(4);
        // Two columns split the width minus one gap, e.g. (800 - 8) / 2 = 396 px wide and 297 px
        // high at density 2. The 72 dp floor stays below that, since the block is never narrower
        // than dp(196).
        int cellWidth = Math.max(dp(72), (blockWidth - gap) / 2);
        int cellHeight = Math.round((cellWidth * 3f) / 4f);
        while (index < imageItems.size()) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(blockWidth, cellHeight);
            // A bottom gap is added only when more images remain after this row's two. With five
            // images, the row starting at index 1 gets a gap (3 < 5) and the row at index 3 does
            // not (5 < 5 is false).
            rowParams.setMargins(0, 0, 0, index + 2 < imageItems.size() ? gap : 0);
            grid.addView(row, rowParams);

            // Shares index with the outer loop. After the optional hero the remaining count is
            // always even, so every row is filled with exactly two cells.
            for (int column = 0; column < 2 && index < imageItems.size(); column++, index++) {
                final GxChatAttachment item = imageItems.get(index);
                FrameLayout cell = createGridImageCell(cellWidth, cellHeight, item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onAttachmentClick(item);
                    }
                }, selectable, selected, localDownloading);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(cellWidth, cellHeight);
                // Only the second column gets a left gap, so two cells plus one gap fill the row
                // width.
                cellParams.setMargins(column == 0 ? 0 : gap, 0, 0, 0);
                row.addView(cell, cellParams);
            }
        }
        return grid;
    }

    /**
     * Grid cells crop to fill their fixed box and ask the attachment for a preview URL sized to
     * the cell width; pending remote images get the download placeholder instead.
     */
    private FrameLayout createGridImageCell(int widthPx, int heightPx, GxChatAttachment attachment, View.OnClickListener clickListener, boolean selectable, boolean selected, boolean localDownloading) {
        FrameLayout frame = createImageFrame(widthPx, heightPx, clickListener, selectable, selected, false);
        if (attachment.isRemotePending()) {
            addRemotePendingOverlay(frame, localDownloading);
            return frame;
        }
        ImageView view = createImageView(ImageView.ScaleType.CENTER_CROP);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadImage(view, attachment.getPreviewUrlForWidth(widthPx), widthPx, heightPx);
        return frame;
    }

    /**
     * Gives a pending remote image an opaque rounded background with a border, then centers either
     * an indeterminate spinner over a downloading label or a tap-to-download label with the attach
     * icon above it.
     */
    private void addRemotePendingOverlay(FrameLayout frame, boolean localDownloading) {
        frame.setBackground(makeRoundedDrawable(color(R.color.gxchat_file_preview_bg),
                dp(IMAGE_CORNER_DP),
                dp(1),
                color(R.color.gxchat_file_card_border)));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        if (localDownloading) {
            ProgressBar progress = new ProgressBar(context);
            progress.setIndeterminate(true);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(22), dp(22));
            progressParams.gravity = Gravity.CENTER_HORIZONTAL;
            progressParams.setMargins(0, 0, 0, dp(6));
            content.addView(progress, progressParams);
        }
        TextView label = new TextView(context);
        label.setText(context.getString(localDownloading ? R.string.gxchat_attachment_downloading : R.string.gxchat_attachment_tap_to_download));
        label.setTextColor(color(R.color.gxchat_text_secondary));
        label.setTextSize(12f);
        label.setGravity(Gravity.CENTER);
        if (!localDownloading) {
            label.setCompoundDrawablePadding(dp(6));
            // The icon is placed as the top compound drawable so it sits above the label text
            // without an extra view.
            label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_gxchat_attach_24, 0, 0);
        }
        content.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        frame.addView(content, contentParams);
    }

    /**
     * Frame shared by single images and grid cells. Clipping to the outline keeps child images
     * inside the rounded background. Stroke color goes selected, then selectable, then plain card
     * border. Width is zero only for an unselected, non-selectable single image with a transparent
     * background.
     */
    private FrameLayout createImageFrame(int widthPx, int heightPx, View.OnClickListener clickListener, boolean selectable, boolean selected, boolean transparentBackground) {
        FrameLayout frame = new FrameLayout(context);
        frame.setClipToOutline(true);
        int strokeColor = selected ? color(R.color.gxchat_search_asset_active_border) : color(selectable ? R.color.gxchat_search_asset_border : R.color.gxchat_file_card_border);
        int strokeWidth = (selectable || selected || !transparentBackground) ? dp(1) : 0;
        int backgroundColor = transparentBackground ? Color.TRANSPARENT : color(R.color.gxchat_file_preview_bg);
        frame.setBackground(makeRoundedDrawable(backgroundColor, dp(IMAGE_CORNER_DP), strokeWidth, strokeColor));
        // Clickability follows the presence of a listener, so frames without one do not swallow
        // taps.
        frame.setClickable(clickListener != null);
        if (clickListener != null) frame.setOnClickListener(clickListener);
        // These LinearLayout params apply when the frame is added without params; the grid
        // replaces them with its own hero and cell params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPx, heightPx);
        params.setMargins(0, dp(2), 0, dp(2));
        frame.setLayoutParams(params);
        return frame;
    }

    /**
     * adjustViewBounds is off so the view keeps the size its parent gives it regardless of the
     * bitmap. The preview background shows until an image arrives unless the caller overrides it.
     */
    private ImageView createImageView(ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setScaleType(scaleType);
        view.setAdjustViewBounds(false);
        view.setBackgroundColor(color(R.color.gxchat_file_preview_bg));
        return view;
    }

    /**
     * Horizontal document card: a 52 dp thumbnail, a weighted text column, then a trailing action
     * icon or spinner. Selectable or selected cards switch to the search-asset background and
     * border colors.
     */
    private View createDocumentAttachmentCard(final GxChatAttachment attachment, View.OnClickListener clickListener, boolean selectable, boolean selected, boolean localDownloading) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(9), dp(9), dp(9), dp(9));
        int strokeColor = selected ? color(R.color.gxchat_search_asset_active_border) : color(selectable ? R.color.gxchat_search_asset_border : R.color.gxchat_file_card_border);
        int backgroundColor = selectable || selected ? color(R.color.gxchat_search_asset_bg) : color(R.color.gxchat_file_card_bg);
        card.setBackground(makeRoundedDrawable(backgroundColor, dp(CARD_CORNER_DP), dp(1), strokeColor));
        card.setClickable(clickListener != null);
        if (clickListener != null) card.setOnClickListener(clickListener);
        // Uses the same content width as the image grid so cards and images line up in one
        // message.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(maxMessageContentWidthPx(), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(3), 0, dp(5));
        card.setLayoutParams(cardParams);

        FrameLayout thumbFrame = new FrameLayout(context);
        thumbFrame.setClipToOutline(true);
        thumbFrame.setBackground(makeRoundedDrawable(color(R.color.gxchat_file_preview_bg), dp(IMAGE_CORNER_DP - 1), dp(1), color(R.color.gxchat_file_card_border)));
        LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        thumbParams.setMargins(0, 0, dp(11), 0);
        card.addView(thumbFrame, thumbParams);

        String previewUrl = attachment.getDocPreviewUrl();
        // A picture thumbnail is shown only when the preview URL passes looksLikeImageUrl;
        // otherwise an uppercase extension label fills the thumbnail box.
        if (looksLikeImageUrl(previewUrl)) {
            ImageView preview = createImageView(ImageView.ScaleType.FIT_CENTER);
            preview.setBackgroundColor(Color.TRANSPARENT);
            thumbFrame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadImage(preview, previewUrl, dp(52), dp(52));
        } else {
            TextView ext = new TextView(context);
            ext.setText(extensionLabel(attachment));
            ext.setTextColor(color(R.color.gxchat_text_primary));
            ext.setTextSize(11f);
            ext.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            ext.setGravity(Gravity.CENTER);
            ext.setIncludeFontPadding(false);
            thumbFrame.addView(ext, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all space left between the thumbnail
        // and the action slot, so long titles ellipsize instead of pushing the icon out.
        card.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // The storage badge appears only for network-only, LAN, direct-LAN or pending attachments.
        // A network-only attachment matching none of the other flags falls through to the
        // extension text in storageBadgeLabel.
        if (attachment.isNetworkOnly() || attachment.isLan() || attachment.isDirectLan() || attachment.isRemotePending()) {
            TextView badge = new TextView(context);
            badge.setText(storageBadgeLabel(attachment));
            badge.setTextColor(color(R.color.gxchat_text_secondary));
            badge.setTextSize(10f);
            badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setSingleLine(true);
            badge.setIncludeFontPadding(false);
            badge.setPadding(dp(7), 0, dp(7), 0);
            // A 999 dp radius exceeds half of the 20 dp badge height, so the background renders as
            // a pill.
            badge.setBackground(makeRoundedDrawable(color(R.color.gxchat_theme_control), dp(999), dp(1), color(R.color.gxchat_file_card_border)));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20));
            badgeParams.setMargins(0, 0, 0, dp(5));
            textColumn.addView(badge, badgeParams);
        }

        TextView title = new TextView(context);
        title.setText(documentTitle(attachment));
        title.setTextColor(color(R.color.gxchat_text_primary));
        title.setTextSize(14f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(dp(1), 1f);
        textColumn.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(context);
        // The fixed literal stands in when attachmentSubtitle is blank. Pending attachments
        // replace the text with the download status, prefixed by the formatted size if one exists,
        // e.g. "3 MB · " plus the download label.
        String subtitleText = firstNonEmpty(attachmentSubtitle(attachment), "Документ");
        if (attachment.isRemotePending()) {
            subtitleText = context.getString(localDownloading
                    ? R.string.gxchat_attachment_downloading
                    : R.string.gxchat_attachment_tap_to_download);
            String sizeText = attachment.getFormattedSize();
            if (sizeText != null && !sizeText.isEmpty()) {
                subtitleText = sizeText + " · " + subtitleText;
            }
        }
        subtitle.setText(subtitleText);
        subtitle.setTextColor(color(R.color.gxchat_text_secondary));
        subtitle.setTextSize(12f);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(0, dp(4), 0, 0);
        textColumn.addView(subtitle, subtitleParams);

        // Fixed 24 dp action slot, so a spinner and an icon take the same space.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        actionParams.setMargins(dp(8), 0, 0, 0);
        if (localDownloading) {
            ProgressBar progress = new ProgressBar(context);
            progress.setIndeterminate(true);
            card.addView(progress, actionParams);
        } else {
            // Pending attachments show the attach icon as a download cue; others show the open
            // icon.
            ImageView action = createIconView(attachment.isRemotePending() ? R.drawable.ic_gxchat_attach_24 : R.drawable.ic_gxchat_open_24,
                    color(R.color.gxchat_theme_icon_muted),
                    16);
            card.addView(action, actionParams);
        }
        return card;
    }

    /**
     * Fixed 90x104 dp tile with a 64 dp preview area above a title and a meta line. A failed
     * upload switches the border to the error text color.
     */
    private View createComposerPreviewTile(final GxChatAttachment attachment, View.OnClickListener removeClickListener,
                                           final boolean uploadMode,
                                           String uploadStatusText,
                                           int uploadProgressPercent,
                                           boolean uploadFailed,
                                           boolean uploadSubmitting,
                                           final UploadActionListener uploadActionListener) {
        FrameLayout tile = new FrameLayout(context);
        int strokeColor = color(uploadFailed ? R.color.gxchat_error_text : R.color.gxchat_file_card_border);
        tile.setBackground(makeRoundedDrawable(color(R.color.gxchat_file_card_bg), dp(CARD_CORNER_DP), dp(1), strokeColor));
        tile.setClipToOutline(true);
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(dp(90), dp(104));
        tileParams.setMargins(0, 0, dp(8), dp(3));
        tile.setLayoutParams(tileParams);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(5), dp(5), dp(5), dp(5));
        tile.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout preview = new FrameLayout(context);
        preview.setClipToOutline(true);
        preview.setBackground(makeRoundedDrawable(color(R.color.gxchat_file_preview_bg), dp(IMAGE_CORNER_DP - 1), dp(1), color(R.color.gxchat_file_card_border)));
        body.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        // Preview choice, in this order: an image with a composer preview URL is center-cropped,
        // any other URL that looks like an image is fitted whole, and anything else shows the
        // extension label.
        String previewUrl = attachment.getComposerPreviewUrl();
        if (attachment.isImage() && previewUrl != null) {
            ImageView image = createImageView(ImageView.ScaleType.CENTER_CROP);
            preview.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadImage(image, previewUrl, dp(80), dp(64));
        } else if (looksLikeImageUrl(previewUrl)) {
            ImageView image = createImageView(ImageView.ScaleType.FIT_CENTER);
            preview.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadImage(image, previewUrl, dp(80), dp(64));
        } else {
            TextView iconLabel = new TextView(context);
            iconLabel.setText(extensionLabel(attachment));
            iconLabel.setTextColor(color(R.color.gxchat_text_primary));
            iconLabel.setTextSize(12f);
            iconLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            iconLabel.setGravity(Gravity.CENTER);
            iconLabel.setIncludeFontPadding(false);
            preview.addView(iconLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Upload mode stacks an 18 dp status strip at the bottom of the preview. The 3 dp progress
        // bar is added after it, so FrameLayout draws the bar over the strip's lower edge.
        if (uploadMode) {
            TextView statusView = new TextView(context);
            statusView.setText(composerTileStatusLabel(uploadStatusText, uploadProgressPercent, uploadFailed, uploadSubmitting));
            statusView.setTextColor(color(R.color.gxchat_theme_on_dark_chip));
            statusView.setTextSize(9f);
            statusView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            statusView.setGravity(Gravity.CENTER);
            statusView.setSingleLine(true);
            statusView.setEllipsize(TextUtils.TruncateAt.END);
            statusView.setIncludeFontPadding(false);
            statusView.setPadding(dp(3), 0, dp(3), 0);
            statusView.setBackgroundColor(color(uploadFailed ? R.color.gxchat_file_status_chip_error : R.color.gxchat_file_status_chip_bg));
            preview.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18), Gravity.BOTTOM));
            // Progress is hidden for failures and for negative percentages, which the callers use
            // to mean "no progress known".
            if (!uploadFailed && uploadProgressPercent >= 0) {
                preview.addView(createUploadProgressBar(uploadProgressPercent, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
            }
            // Controls appear only when a listener exists: retry top-left only for failures, and
            // cancel top-right in every case, disabled and faded to 55% while submitting.
            if (uploadActionListener != null) {
                if (uploadFailed) {
                    ImageView retryButton = createTileActionButton(R.drawable.ic_gxchat_refresh_24, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadActionListener.onRetryUpload();
                        }
                    });
                    FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.TOP | Gravity.LEFT);
                    retryParams.setMargins(dp(3), dp(3), 0, 0);
                    // Accessibility descriptions on these buttons are fixed literals rather than
                    // localized resources.
                    retryButton.setContentDescription("Повторить");
                    tile.addView(retryButton, retryParams);
                }
                ImageView cancelButton = createTileActionButton(R.drawable.ic_gxchat_close_24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploadActionListener.onCancelUpload();
                    }
                });
                cancelButton.setEnabled(!uploadSubmitting);
                cancelButton.setAlpha(uploadSubmitting ? 0.55f : 1f);
                FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.TOP | Gravity.RIGHT);
                cancelParams.setMargins(0, dp(3), dp(3), 0);
                cancelButton.setContentDescription("Отменить");
                tile.addView(cancelButton, cancelParams);
            }
        } else {
            // Outside upload mode the same top-right corner holds the remove button, clickable
            // only when a remove handler was built.
            ImageView remove = createIconView(R.drawable.ic_gxchat_close_24, color(R.color.gxchat_theme_icon_muted), 15);
            remove.setBackground(makeRoundedDrawable(color(R.color.gxchat_theme_surface), dp(999), dp(1), color(R.color.gxchat_file_card_border)));
            remove.setClickable(removeClickListener != null);
            if (removeClickListener != null) remove.setOnClickListener(removeClickListener);
            FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.TOP | Gravity.RIGHT);
            removeParams.setMargins(0, dp(3), dp(3), 0);
            remove.setContentDescription("Убрать");
            tile.addView(remove, removeParams);
        }

        TextView title = new TextView(context);
        // The title goes through composerTileTitle, so it is flattened to one plain line and never
        // blank.
        title.setText(composerTileTitle(attachment));
        title.setTextColor(color(R.color.gxchat_text_primary));
        title.setTextSize(11f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(17));
        titleParams.setMargins(0, dp(5), 0, 0);
        body.addView(title, titleParams);

        TextView meta = new TextView(context);
        meta.setText(composerTileMeta(attachment));
        meta.setTextColor(color(R.color.gxchat_text_secondary));
        meta.setTextSize(10f);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setGravity(Gravity.CENTER);
        meta.setIncludeFontPadding(false);
        body.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(13)));
        return tile;
    }

    /**
     * Failed or submitting states always show text. Otherwise a non-negative percent wins and is
     * clamped, e.g. 130 becomes "100%". With neither, the status text or the default uploading
     * label is shown.
     */
    private String composerTileStatusLabel(String statusText, int progressPercent, boolean failed, boolean submitting) {
        if (failed || submitting) {
            return firstNonEmpty(statusText, uploadingAttachmentLabel);
        }
        if (progressPercent >= 0) {
            return String.valueOf(Math.max(0, Math.min(100, progressPercent))) + "%";
        }
        return firstNonEmpty(statusText, uploadingAttachmentLabel);
    }

    /**
     * Action buttons are always clickable and focusable, so they can be reached without touch;
     * callers may still disable them afterwards.
     */
    private ImageView createTileActionButton(int iconRes, View.OnClickListener clickListener) {
        ImageView button = createIconView(iconRes, color(R.color.gxchat_theme_icon_muted), 15);
        button.setBackground(makeRoundedDrawable(color(R.color.gxchat_theme_surface), dp(999), dp(1), color(R.color.gxchat_file_card_border)));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(clickListener);
        return button;
    }

    /**
     * Horizontal bar on a 0..100 scale. Progress is clamped into that range and the same tint is
     * used for determinate and indeterminate drawing, with a separate track tint.
     */
    private ProgressBar createUploadProgressBar(int progressPercent, boolean indeterminate) {
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(Math.max(0, Math.min(100, progressPercent)));
        progress.setIndeterminate(indeterminate);
        progress.setProgressTintList(ColorStateList.valueOf(color(R.color.gxchat_file_progress)));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(color(R.color.gxchat_file_progress_track)));
        progress.setIndeterminateTintList(ColorStateList.valueOf(color(R.color.gxchat_file_progress)));
        return progress;
    }

    /**
     * documentTitle's spans are dropped by toString, and newlines become spaces so the single-line
     * title stays on one row. A blank result falls back to the image or attachment label.
     */
    private String composerTileTitle(GxChatAttachment attachment) {
        CharSequence title = documentTitle(attachment);
        String value = (title == null ? "" : title.toString()).replace('\n', ' ').trim();
        if (value.length() == 0) {
            return attachment.isImage() ? imageLabel : attachmentLabel;
        }
        return value;
    }

    /**
     * Meta line prefers the formatted byte size; with no positive size it shows the image label
     * for images and the extension label otherwise.
     */
    private String composerTileMeta(GxChatAttachment attachment) {
        String size = formatAttachmentSize(attachment.getSize());
        if (size.length() > 0) return size;
        return attachment.isImage() ? imageLabel : extensionLabel(attachment);
    }

    /**
     * Tinted with a color filter so one drawable serves every theme color, padded 2 dp on each
     * side.
     */
    private ImageView createIconView(int iconRes, int tintColor, int sizeDp) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(tintColor);
        icon.setPadding(dp(2), dp(2), dp(2), dp(2));
        icon.setAdjustViewBounds(false);
        icon.setMaxWidth(dp(sizeDp));
        icon.setMaxHeight(dp(sizeDp));
        return icon;
    }

    /**
     * Builds the card subtitle from parts joined by joinMetaParts, which drops blank ones.
     * Network-only files list a LAN literal, storage code, size and a desktop-only note. Other
     * files list a document literal (non-images only), size and the open label when an open URL
     * exists. For example a 2048-byte document with an open URL gives the literal, "2 КБ" and the
     * open label.
     */
    String attachmentSubtitle(GxChatAttachment attachment) {
        List<String> parts = new ArrayList<String>();
        if (attachment.isNetworkOnly()) {
            parts.add(attachment.isDirectLan() ? "Direct LAN" : "LAN-файл");
            parts.add(attachment.getStorageCode());
            // The attachment's own formatted size wins, and the computed one is the fallback;
            // firstNonEmpty yields null when both are blank, hence the check.
            String size = firstNonEmpty(attachment.getFormattedSize(), formatAttachmentSize(attachment.getSize()));
            if (size != null) parts.add(size);
            parts.add("только desktop");
            return joinMetaParts(parts);
        }
        if (!attachment.isImage()) {
            parts.add("Документ");
        }
        String size = formatAttachmentSize(attachment.getSize());
        if (size.length() > 0) parts.add(size);
        if (attachment.getOpenUrl() != null) parts.add(openAttachmentShortLabel);
        return joinMetaParts(parts);
    }

    /**
     * Priority: pending download status first, then direct LAN, then LAN, else the uppercase
     * extension.
     */
    private String storageBadgeLabel(GxChatAttachment attachment) {
        if (attachment.isRemotePending()) return context.getString(R.string.gxchat_attachment_not_downloaded);
        if (attachment.isDirectLan()) return "P2P";
        if (attachment.isLan()) return "LAN";
        return extensionLabel(attachment);
    }

    /**
     * Steps by 1024 per unit. Zero or negative gives "", which callers treat as no size. 1536
     * bytes is 1.5 KB and prints "2 КБ". 5 MB prints one decimal in the default locale's format.
     * Values of 10 or more in MB or GB drop the decimal, e.g. 15 MB prints "15 МБ".
     */
    String formatAttachmentSize(long bytes) {
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " Б";
        double kb = bytes / 1024d;
        if (kb < 1024) return String.format(Locale.getDefault(), "%.0f КБ", kb);
        double mb = kb / 1024d;
        if (mb < 1024) return String.format(Locale.getDefault(), mb >= 10 ? "%.0f МБ" : "%.1f МБ", mb);
        double gb = mb / 1024d;
        return String.format(Locale.getDefault(), gb >= 10 ? "%.0f ГБ" : "%.1f ГБ", gb);
    }

    /**
     * Each value is trimmed by firstNonEmpty, and null, blank or "null" entries are skipped so no
     * doubled or leading separators appear.
     */
    private String joinMetaParts(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            value = firstNonEmpty(value);
            if (value == null) continue;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * content, file and android.resource URIs go to the loader unchanged; everything else first
     * goes through GxChatEnvironment.resolveUrl with the application context before loading at the
     * requested target size.
     */
    private void loadImage(ImageView imageView, String rawUrl, int widthPx, int heightPx) {
        String url = rawUrl;
        if (!isLocalUri(url)) {
            url = GxChatEnvironment.resolveUrl(context.getApplicationContext(), url);
        }
        GxChatImageLoader.loadInto(imageView, url, widthPx, heightPx);
    }

    /**
     * Prefix checks run on the trimmed value and are case-sensitive, so only lowercase scheme
     * spellings count as local.
     */
    private boolean isLocalUri(String value) {
        String url = firstNonEmpty(value);
        return url != null
                && (url.startsWith("content://")
                || url.startsWith("file://")
                || url.startsWith("android.resource://"));
    }

    /**
     * The first non-blank candidate wins, from the original URL down through progressively smaller
     * renditions to the icon, so a single image shows the largest version available.
     */
    private String singleImageUrl(GxChatAttachment attachment, int widthPx) {
        return firstNonEmpty(attachment.getUrl(),
                attachment.getLarge(),
                attachment.getMedium(),
                attachment.getPreviewUrlForWidth(widthPx),
                attachment.getCompact(),
                attachment.getSmall(),
                attachment.getTiny(),
                attachment.getIcon());
    }

    /**
     * Immutable width and height pair in pixels returned by computeSingleImageBox.
     */
    private static final class ImageBox {
        final int widthPx;
        final int heightPx;

        ImageBox(int widthPx, int heightPx) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
        }
    }

    /**
     * Converts pixels back to dp, guarding density with a 0.1 floor and never returning less than
     * 1.
     */
    private int logicalWidth(int physicalPx) {
        return Math.max(1, Math.round(physicalPx / Math.max(0.1f, density)));
    }

    /**
     * Fits one image inside the bubble width and a height cap. At density 2 on a 1080x2340
     * display, width is 773 px and the cap is 1638 px. A 400x300 image gives 773x580. A 300x1200
     * image is limited to 410 px wide by the height cap, its height of 1640 is clamped to 1638,
     * and the result is 410x1638.
     */
    private ImageBox computeSingleImageBox(GxChatAttachment attachment) {
        float aspect = aspectRatio(attachment);
        int availableWidth = maxMessageContentWidthPx();
        int maxHeight = maxSingleImageHeightPx();

        if (attachment.hasImageDimensions()) {
            // The stored image width is scaled by density as if it were dp, so a small image is
            // not stretched past that size; without dimensions only the bubble width applies.
            int sourceWidth = logicalImageDimensionToPhysicalPx(attachment.getWidth());
            // Width at which the image would reach the height cap at its aspect ratio, never wider
            // than the bubble.
            int fittedWidth = Math.min(availableWidth, Math.max(1, Math.round(maxHeight * aspect)));
            availableWidth = Math.min(fittedWidth, sourceWidth);
        }

        int boxWidth = Math.max(dp(1), availableWidth);
        int boxHeight = Math.max(dp(1), Math.round(boxWidth / aspect));
        // Rounding or missing dimensions can still overshoot the cap, so height is clamped and
        // width recomputed from the same aspect ratio.
        if (boxHeight > maxHeight) {
            boxHeight = maxHeight;
            boxWidth = Math.max(dp(1), Math.round(boxHeight * aspect));
        }
        return new ImageBox(boxWidth, boxHeight);
    }

    /**
     * Scales an image dimension by density, treating non-positive input as 1 and never returning
     * below dp(1).
     */
    private int logicalImageDimensionToPhysicalPx(int imageDimensionPx) {
        return Math.max(dp(1), Math.round(Math.max(1, imageDimensionPx) * Math.max(0.1f, density)));
    }

    private int maxSingleImageHeightPx() {
        // 70% of the display height in dp, clamped between 240 and 900 dp. For example 2340 px at
        // density 2 is 1170 dp, 70% is 819 dp, and the result is 1638 px.
        float maxHeightDp = Math.max(240f, Math.min((displayHeightPx / Math.max(0.1f, density)) * 0.70f, 900f));
        return Math.max(dp(1), Math.round(maxHeightDp * density));
    }

    /**
     * The bubble takes the smallest of 76% of the display width, 680 dp, and the display width
     * minus 44 dp. Then 24 dp is removed, with a 196 dp floor. At 1080 px and density 2 that is
     * min(821, 1360, 992) = 821, and 821 - 48 = 773 px.
     */
    private int maxMessageContentWidthPx() {
        int maxMessageWidth = dp(MAX_MESSAGE_IMAGE_WIDTH_DP);
        int reservedSide = dp(44);
        int messageBubbleWidth = Math.min(Math.min(Math.round(displayWidthPx * 0.76f), maxMessageWidth),
                displayWidthPx - reservedSide);
        return Math.max(dp(196), messageBubbleWidth - dp(24));
    }

    private float aspectRatio(GxChatAttachment attachment) {
        if (attachment.getWidth() > 0 && attachment.getHeight() > 0) {
            // Ratio is clamped to 0.05..20 so extreme panoramas or strips stay displayable, e.g.
            // 4000x100 gives 40, clamped to 20. Unknown dimensions fall back to 4:3.
            return Math.max(0.05f, Math.min(20f, (float) attachment.getWidth() / (float) attachment.getHeight()));
        }
        return 4f / 3f;
    }

    /**
     * Drops any query string, keeps the part after the last forward or back slash unless that is
     * empty, then tints the final dot and extension. For example "docs/report.final.pdf?x=1"
     * becomes "report.final" plus a secondary-colored dot and a tertiary-colored "pdf". Names
     * starting with a dot, like ".env", stay plain.
     */
    private CharSequence documentTitle(GxChatAttachment attachment) {
        String value = firstNonEmpty(attachment.getName(), attachmentLabel);
        value = value == null ? attachmentLabel : value;
        value = value.replaceAll("\\?.*$", "");
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < value.length()) {
            value = value.substring(slash + 1);
        }
        int dot = value.lastIndexOf('.');
        if (dot > 0 && dot + 1 < value.length()) {
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(value.substring(0, dot));
            int separatorStart = spannable.length();
            spannable.append('.');
            int extensionStart = spannable.length();
            spannable.append(value.substring(dot + 1));
            spannable.setSpan(new ForegroundColorSpan(color(R.color.gxchat_text_secondary)), separatorStart, separatorStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(color(R.color.gxchat_text_tertiary)), extensionStart, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
        return value;
    }

    /**
     * Only the first non-blank of name, URL and open URL is examined. If it has no extension, the
     * MIME subtype is used, e.g. "application/pdf" becomes "PDF". A MIME value without a usable
     * subtype is cut to 8 characters, and IMG or FILE is the last fallback.
     */
    private String extensionLabel(GxChatAttachment attachment) {
        String name = firstNonEmpty(attachment.getName(), attachment.getUrl(), attachment.getOpenUrl());
        String extension = extensionFromName(name);
        if (extension != null) return extension.toUpperCase(Locale.getDefault());
        String mime = firstNonEmpty(attachment.getMimeType(), attachment.getType());
        if (mime != null) {
            int slash = mime.indexOf('/');
            if (slash >= 0 && slash + 1 < mime.length()) {
                return mime.substring(slash + 1).toUpperCase(Locale.getDefault());
            }
            return mime.length() > 8 ? mime.substring(0, 8).toUpperCase(Locale.getDefault()) : mime.toUpperCase(Locale.getDefault());
        }
        return attachment.isImage() ? "IMG" : "FILE";
    }

    /**
     * Strips the query and path, then returns the text after the last dot, trimmed and capped at 8
     * characters. For example "a/archive.tar.gz?v=2" gives "gz". It returns null for no dot, a
     * leading dot or a trailing dot.
     */
    private String extensionFromName(String value) {
        String name = firstNonEmpty(value);
        if (name == null) return null;
        int question = name.indexOf('?');
        if (question >= 0) name = name.substring(0, question);
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < name.length()) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot + 1 < name.length()) {
            String extension = name.substring(dot + 1).trim();
            return extension.length() > 8 ? extension.substring(0, 8) : extension;
        }
        return null;
    }

    /**
     * Lowercased before testing. Any URL containing "preview" anywhere counts as an image;
     * otherwise the path, without its query, must end in a common raster image extension.
     */
    private boolean looksLikeImageUrl(String value) {
        String url = firstNonEmpty(value);
        if (url == null) return false;
        url = url.toLowerCase(Locale.US);
        if (url.contains("preview")) return true;
        int query = url.indexOf('?');
        if (query >= 0) url = url.substring(0, query);
        return url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")
                || url.endsWith(".webp") || url.endsWith(".gif") || url.endsWith(".avif");
    }

    /**
     * Returns the first argument that is not null, blank or the literal "null" after trimming,
     * already trimmed; a null varargs array or no match gives null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            String trimmed = trimToNull(value);
            if (trimmed != null) return trimmed;
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // The text "null" in any case counts as absent, just like null or whitespace.
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;
        return trimmed;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. dp(4) at density 2.625 is 10.5, which rounds to 11.
        return Math.round(value * density);
    }

    private GradientDrawable makeVerticalGradientDrawable(int startColor, int endColor, int radiusPx, int strokeWidthPx, int strokeColor) {
        // Two-color top-to-bottom gradient with rounded corners; the stroke is applied only for a
        // positive width.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        gradient.setCornerRadius(radiusPx);
        if (strokeWidthPx > 0) gradient.setStroke(strokeWidthPx, strokeColor);
        return gradient;
    }

    private GradientDrawable makeRoundedDrawable(int color, int radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        // A zero stroke width skips the border entirely, which is how borderless single-image
        // frames are drawn.
        if (strokeWidthPx > 0) drawable.setStroke(strokeWidthPx, strokeColor);
        return drawable;
    }

    private int color(int colorRes) {
        // Resolves a color resource through ContextCompat using the renderer's context, so
        // theme-dependent colors follow that context.
        return ContextCompat.getColor(context, colorRes);
    }
}
