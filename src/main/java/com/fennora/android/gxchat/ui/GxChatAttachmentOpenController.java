/*
 * Turns a chat attachment into a user-facing set of actions: a LAN-only notice with a
 * copy-location action, an image preview sheet, or a generic file action sheet. The open method
 * picks one of these three paths. Each path resolves the attachment's raw link with
 * resolveAttachmentUrl, then routes button or sheet choices to the shared open, download, share
 * and copy helpers. Those helpers report problems through short toasts. The string helpers below
 * treat blank text and the literal word null as missing. They feed the titles, subtitles and file
 * names the sheets display.
 */
package com.fennora.android.gxchat.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fennora.android.gxchat.R;
import com.fennora.android.gxchat.core.GxChatEnvironment;
import com.fennora.android.gxchat.model.GxChatAttachment;
import com.fennora.android.gxchat.ui.actions.GxChatActionSheet;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only the context it was built with; every dialog, toast, resource lookup and startActivity
 * call goes through it.
 */
final class GxChatAttachmentOpenController {
    /**
     * Action ids are matched with equals in the sheet listeners, so each id must stay distinct and
     * identical between where it is added and where it is handled.
     */
    private static final String ACTION_OPEN = "open";
    private static final String ACTION_DOWNLOAD = "download";
    private static final String ACTION_SHARE = "share";
    private static final String ACTION_COPY_LINK = "copy_link";
    private static final String ACTION_COPY_LOCATION = "copy_location";

    /**
     * When this is not an Activity, the open and share helpers add FLAG_ACTIVITY_NEW_TASK before
     * starting an activity.
     */
    private final Context context;

    GxChatAttachmentOpenController(Context context) {
        this.context = context;
    }

    /**
     * The checks run in this order: a network-only attachment gets the LAN sheet even if it is
     * also an image, and any other image gets the preview before the plain file sheet is
     * considered.
     */
    void open(GxChatAttachment attachment) {
        if (attachment.isNetworkOnly()) {
            showNetworkAttachmentActions(attachment);
            return;
        }
        if (attachment.isImage()) {
            showImagePreview(attachment);
            return;
        }
        showFileActions(attachment);
    }

    /**
     * Builds a four-entry action sheet whose availability flags come from the resolved URL. Open
     * and share need any resolved URL. Download needs an http or https one. Copy needs only a
     * non-null copy value.
     */
    private void showFileActions(final GxChatAttachment attachment) {
        final String preferredUrl = attachment.getOpenUrl();
        final String resolvedUrl = resolveAttachmentUrl(preferredUrl);
        final String copyLinkValue = firstNonEmpty(resolvedUrl, preferredUrl);
        boolean hasResolvedUrl = resolvedUrl != null;
        // isHttpUrl returns false for null, so an unresolved link also disables download.
        boolean isHttpUrl = isHttpUrl(resolvedUrl);

        List<GxChatActionSheet.Action> actions = new ArrayList<GxChatActionSheet.Action>();
        actions.add(GxChatActionSheet.Action.icon(
            ACTION_OPEN,
            context.getString(R.string.gxchat_attachment_action_open),
            R.drawable.ic_gxchat_open_24,
            false,
            hasResolvedUrl,
            false
        ));
        actions.add(GxChatActionSheet.Action.icon(
            ACTION_DOWNLOAD,
            context.getString(R.string.gxchat_attachment_action_download),
            R.drawable.ic_gxchat_file_24,
            false,
            isHttpUrl,
            false
        ));
        actions.add(GxChatActionSheet.Action.icon(
            ACTION_SHARE,
            context.getString(R.string.gxchat_attachment_action_share),
            R.drawable.ic_gxchat_file_24,
            false,
            hasResolvedUrl,
            false
        ));
        actions.add(GxChatActionSheet.Action.icon(
            ACTION_COPY_LINK,
            context.getString(R.string.gxchat_attachment_action_copy_link),
            R.drawable.ic_gxchat_copy_24,
            false,
            copyLinkValue != null,
            false
        ));

        GxChatActionSheet.show(
            context,
            firstNonEmpty(attachment.getName(), context.getString(R.string.gxchat_attachment)),
            attachmentSubtitle(attachment),
            actions,
            new GxChatActionSheet.Listener() {
                // The listener captures the values computed above, so every action uses the URL
                // resolved when the sheet was built.
                @Override
                public void onAction(GxChatActionSheet.Action action) {
                    String id = action.getId();
                    if (ACTION_OPEN.equals(id)) {
                        openResolvedUrl(resolvedUrl, attachment);
                    } else if (ACTION_DOWNLOAD.equals(id)) {
                        downloadResolvedUrl(resolvedUrl, attachment);
                    } else if (ACTION_SHARE.equals(id)) {
                        shareResolvedUrl(resolvedUrl, attachment);
                    } else if (ACTION_COPY_LINK.equals(id)) {
                        copyResolvedUrl(copyLinkValue);
                    }
                }
            }
        );
    }

    private void showNetworkAttachmentActions(final GxChatAttachment attachment) {
        // The open URL is preferred over the storage code; both are trimmed, and if both are blank
        // the copy entry is passed a false flag and copyLocation would show the no-link toast.
        final String location = firstNonEmpty(attachment.getOpenUrl(), attachment.getStorageCode());
        List<GxChatActionSheet.Action> actions = new ArrayList<GxChatActionSheet.Action>();
        actions.add(GxChatActionSheet.Action.icon(
            ACTION_COPY_LOCATION,
            context.getString(R.string.gxchat_attachment_action_copy_location),
            R.drawable.ic_gxchat_copy_24,
            false,
            location != null,
            false
        ));
        GxChatActionSheet.show(
            context,
            firstNonEmpty(attachment.getName(), context.getString(R.string.gxchat_attachment)),
            networkAttachmentSubtitle(attachment),
            actions,
            new GxChatActionSheet.Listener() {
                @Override
                public void onAction(GxChatActionSheet.Action action) {
                    if (ACTION_COPY_LOCATION.equals(action.getId())) {
                        copyLocation(location);
                    }
                }
            }
        );
    }

    /**
     * Builds a custom bottom sheet with a header, a sized image frame and two rows of buttons. It
     * falls back to the file sheet when the best image URL does not resolve, for example when it
     * is blank or uses a gxchat LAN scheme.
     */
    private void showImagePreview(final GxChatAttachment attachment) {
        String imageUrl = attachment.getBestImageUrl();
        final String url = resolveAttachmentUrl(imageUrl);
        if (url == null) {
            showFileActions(attachment);
            return;
        }
        final String preferredOpenUrl = attachment.getOpenUrl();
        // Copy prefers the image URL, then the resolved open URL, then the raw open URL, so it has
        // a value whenever the preview is shown.
        final String copyLinkValue = firstNonEmpty(url, resolveAttachmentUrl(preferredOpenUrl), preferredOpenUrl);
        final boolean isHttpUrl = isHttpUrl(url);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Example at density 2 on a 1080 x 2340 screen: width is max(480, 1080 - 96) = 984 px.
        // Preferred height is max(520, round(2340 * 0.56) = 1310) = 1310 px.
        int imageWidth = Math.max(dp(240), screenWidth - dp(48));
        int preferredHeight = Math.max(dp(260), Math.round(screenHeight * 0.56f));
        // The height is final because the image loader at the end of this method reuses it as the
        // target size.
        final int imageHeight = imagePreviewHeight(attachment, imageWidth, preferredHeight);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(10), dp(14), dp(14));
        root.setBackground(rounded(
            ContextCompat.getColor(context, R.color.gxchat_theme_surface),
            dp(18),
            dp(1),
            ContextCompat.getColor(context, R.color.gxchat_file_card_border)
        ));

        View handle = new View(context);
        // A 999 dp radius on a 4 dp tall bar gives the grab handle fully rounded ends.
        handle.setBackground(rounded(ContextCompat.getColor(context, R.color.gxchat_file_card_border), dp(999), 0, 0));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(38), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.setMargins(0, 0, 0, dp(12));
        root.addView(handle, handleParams);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout titleWrap = new LinearLayout(context);
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero width lets the title block take the space left over after the fixed
        // 38 dp close button.
        header.addView(titleWrap, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView title = new TextView(context);
        title.setText(firstNonEmpty(attachment.getName(), context.getString(R.string.gxchat_image_label)));
        title.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_primary));
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleWrap.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String subtitle = attachmentSubtitle(attachment);
        // The subtitle view is added only when attachmentSubtitle found a size or type; otherwise
        // the title stands alone.
        if (subtitle != null) {
            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(ContextCompat.getColor(context, R.color.gxchat_text_secondary));
            subtitleView.setTextSize(12);
            subtitleView.setSingleLine(true);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleParams.setMargins(0, dp(2), 0, 0);
            titleWrap.addView(subtitleView, subtitleParams);
        }

        MaterialButton close = iconButton(R.drawable.ic_gxchat_close_24, false);
        close.setContentDescription("Закрыть");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        closeParams.setMargins(dp(8), 0, 0, 0);
        header.addView(close, closeParams);

        FrameLayout imageFrame = new FrameLayout(context);
        imageFrame.setBackground(rounded(
            ContextCompat.getColor(context, R.color.gxchat_file_preview_bg),
            dp(14),
            dp(1),
            ContextCompat.getColor(context, R.color.gxchat_file_card_border)
        ));
        imageFrame.setPadding(dp(3), dp(3), dp(3), dp(3));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
        imageParams.setMargins(0, dp(12), 0, 0);
        root.addView(imageFrame, imageParams);

        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(false);
        imageView.setContentDescription(firstNonEmpty(attachment.getAltText(), attachment.getName(), context.getString(R.string.gxchat_image_label)));
        imageFrame.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Tapping the image opens the URL but leaves the sheet showing, unlike the Open button,
        // which dismisses first.
        imageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResolvedUrl(url, attachment);
            }
        });

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.setMargins(0, dp(12), 0, 0);
        root.addView(actions, actionsParams);

        LinearLayout primaryRow = new LinearLayout(context);
        primaryRow.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(primaryRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));

        // Open and share are always enabled here because the method already returned when the URL
        // was null.
        MaterialButton openButton = actionButton(R.string.gxchat_attachment_action_open, R.drawable.ic_gxchat_open_24, true, true);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openResolvedUrl(url, attachment);
            }
        });
        primaryRow.addView(openButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        MaterialButton shareButton = actionButton(R.string.gxchat_attachment_action_share, R.drawable.ic_gxchat_file_24, false, true);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResolvedUrl(url, attachment);
            }
        });
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        shareParams.setMargins(dp(8), 0, 0, 0);
        primaryRow.addView(shareButton, shareParams);

        LinearLayout secondaryRow = new LinearLayout(context);
        secondaryRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        secondaryParams.setMargins(0, dp(8), 0, 0);
        actions.addView(secondaryRow, secondaryParams);

        // Download is enabled only for http or https URLs. A disabled button gets alpha 0.45 and,
        // being disabled, does not deliver its click.
        MaterialButton downloadButton = actionButton(R.string.gxchat_attachment_action_download, R.drawable.ic_gxchat_file_24, false, isHttpUrl);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadResolvedUrl(url, attachment);
            }
        });
        secondaryRow.addView(downloadButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        MaterialButton copyButton = actionButton(R.string.gxchat_attachment_action_copy_link, R.drawable.ic_gxchat_copy_24, false, copyLinkValue != null);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyResolvedUrl(copyLinkValue);
            }
        });
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        copyParams.setMargins(dp(8), 0, 0, 0);
        secondaryRow.addView(copyButton, copyParams);

        // The transparent outer frame supplies side and bottom margins around the rounded card.
        // Its bottom padding adds the system navigation bar height, so the card sits above that
        // bar.
        FrameLayout container = new FrameLayout(context);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        container.setPadding(dp(12), 0, dp(12), dp(12) + navigationBarInsetPx());
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dialog.setContentView(container);
        // Window and sheet styling is done on show, when the dialog window and the Material
        // bottom-sheet container exist. If either is absent, that part of the styling is skipped.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface ignored) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // Clearing the window and sheet backgrounds leaves only the rounded root
                    // drawable visible, with its corners uncovered.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.setDimAmount(0.18f);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (sheet != null) {
                    sheet.setBackgroundColor(Color.TRANSPARENT);
                    sheet.setClipChildren(false);
                    sheet.setClipToPadding(false);
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                    behavior.setFitToContents(true);
                    // Skipping the collapsed state and setting expanded means the sheet opens at
                    // its full content height, capped at 90% of the screen height.
                    behavior.setSkipCollapsed(true);
                    behavior.setMaxHeight(Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.90f));
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        dialog.show();
        // The load is requested at the preview's computed width and height, after the dialog is
        // shown.
        GxChatImageLoader.loadInto(imageView, url, imageWidth, imageHeight);
    }

    /**
     * Starts an ACTION_VIEW for the URL. A null URL only shows the no-link toast.
     */
    private void openResolvedUrl(String url, GxChatAttachment attachment) {
        if (url == null) {
            Toast.makeText(context, R.string.gxchat_file_no_link, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = intentMimeType(attachment);
            // The MIME type is attached only to non-http URLs such as content or file links; http
            // and https links go out with data alone, so the intent resolves by the URL.
            if (mimeType != null && !isHttpUrl(url)) {
                intent.setDataAndType(uri, mimeType);
            } else {
                intent.setData(uri);
            }
            intent.putExtra(Intent.EXTRA_TITLE, attachment.getName());
            // The read grant lets a receiving app read a content URI passed here. The flag does
            // not change how web links are handled.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception t) {
            Toast.makeText(context, safeMessage(t), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues an http or https URL with the system DownloadManager. When that service is missing or
     * enqueueing throws, it falls back to opening the URL with openResolvedUrl.
     */
    private void downloadResolvedUrl(String url, GxChatAttachment attachment) {
        if (url == null) {
            Toast.makeText(context, R.string.gxchat_file_no_link, Toast.LENGTH_SHORT).show();
            return;
        }
        // DownloadManager accepts only http and https URIs, so other schemes stop here with the
        // unavailable toast instead of reaching the request.
        if (!isHttpUrl(url)) {
            Toast.makeText(context, R.string.gxchat_attachment_download_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            openResolvedUrl(url, attachment);
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(firstNonEmpty(attachment.getName(), context.getString(R.string.gxchat_attachment)));
            String subtitle = attachmentSubtitle(attachment);
            if (subtitle != null) {
                request.setDescription(subtitle);
            }
            String mimeType = intentMimeType(attachment);
            if (mimeType != null) {
                request.setMimeType(mimeType);
            }
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file lands in the public Downloads folder under the sanitized name, and the
            // notification stays visible after completion.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeDownloadName(attachment));
            downloadManager.enqueue(request);
            Toast.makeText(context, R.string.gxchat_attachment_download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception t) {
            openResolvedUrl(url, attachment);
        }
    }

    /**
     * Shares the URL as plain text through a chooser; the file contents are not attached.
     */
    private void shareResolvedUrl(String url, GxChatAttachment attachment) {
        if (url == null) {
            Toast.makeText(context, R.string.gxchat_file_no_link, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra(Intent.EXTRA_TITLE, attachment.getName());
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.gxchat_attachment_share_chooser));
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception t) {
            Toast.makeText(context, safeMessage(t), Toast.LENGTH_SHORT).show();
        }
    }

    private void copyResolvedUrl(String url) {
        copyText(url, "attachment", R.string.gxchat_attachment_link_copied);
    }

    private void copyLocation(String location) {
        copyText(location, "attachment_location", R.string.gxchat_attachment_location_copied);
    }

    /**
     * A null value, including a missing LAN location, shows the no-link toast. If the clipboard
     * service is unavailable, nothing is copied and no toast appears.
     */
    private void copyText(String value, String label, int successMessage) {
        if (value == null) {
            Toast.makeText(context, R.string.gxchat_file_no_link, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(label, value));
            Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins size and type with a middle dot, for example 1536 bytes of application/pdf gives 1.5
     * KB · application/pdf. It returns null when neither is known.
     */
    private String attachmentSubtitle(GxChatAttachment attachment) {
        List<String> parts = new ArrayList<String>();
        String size = firstNonEmpty(attachment.getFormattedSize(), formatBytes(attachment.getSize()));
        if (size != null) {
            parts.add(size);
        }
        // Type falls back from the MIME type to the type field to the upper-cased file extension,
        // so report.pdf with no type fields yields PDF.
        String type = firstNonEmpty(attachment.getMimeType(), attachment.getType(), extensionLabel(attachment.getName()));
        if (type != null) {
            parts.add(type);
        }
        return join(parts);
    }

    /**
     * Returns the unavailable message on the first line and the detail line below it. For example,
     * a LAN attachment gives the message, then LAN · status · 2.0 MB · storage code.
     */
    private String networkAttachmentSubtitle(GxChatAttachment attachment) {
        String message = context.getString(
            attachment.isDirectLan()
                ? R.string.gxchat_direct_lan_attachment_android_unavailable
                : R.string.gxchat_lan_attachment_android_unavailable
        );
        List<String> parts = new ArrayList<String>();
        parts.add(attachment.isDirectLan() ? "Direct LAN" : "LAN");
        // Null or blank status, size or storage code entries are dropped by join rather than
        // leaving empty separators.
        parts.add(attachment.getLanStatus());
        parts.add(firstNonEmpty(attachment.getFormattedSize(), formatBytes(attachment.getSize())));
        parts.add(attachment.getStorageCode());
        String details = join(parts);
        if (details == null) {
            return message;
        }
        return message + "\n" + details;
    }

    /**
     * Zero and negative sizes give null, so callers fall through to the next candidate or omit the
     * size.
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0L) {
            return null;
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }
        // Units step by 1024 with one decimal in US format; for example 1536 gives 1.5 KB and
        // 5242880 gives 5.0 MB.
        float kb = bytes / 1024f;
        if (kb < 1024f) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        float mb = kb / 1024f;
        if (mb < 1024f) {
            return String.format(Locale.US, "%.1f MB", mb);
        }
        return String.format(Locale.US, "%.1f GB", mb / 1024f);
    }

    /**
     * Returns the text after the last dot, upper-cased. For example, a.tar.gz gives GZ. README and
     * name. give null because there is no dot, or nothing follows it.
     */
    private static String extensionLabel(String name) {
        String clean = trimToNull(name);
        if (clean == null) {
            return null;
        }
        int dot = clean.lastIndexOf('.');
        if (dot < 0 || dot == clean.length() - 1) {
            return null;
        }
        String ext = clean.substring(dot + 1).trim();
        if (ext.length() == 0) {
            return null;
        }
        return ext.toUpperCase(Locale.US);
    }

    /**
     * Replaces each of the characters \ / : * ? " < > | with an underscore, so a/b:c.pdf becomes
     * a_b_c.pdf. A blank name uses the timestamped fallback, and the result is cut to 120
     * characters.
     */
    private String safeDownloadName(GxChatAttachment attachment) {
        String fallback = "gxchat_attachment_" + System.currentTimeMillis();
        String name = firstNonEmpty(attachment.getName(), fallback);
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
                safe.append('_');
            } else {
                safe.append(c);
            }
        }
        String cleaned = safe.toString().trim();
        if (cleaned.length() == 0) {
            return fallback;
        }
        if (cleaned.length() > 120) {
            return cleaned.substring(0, 120);
        }
        return cleaned;
    }

    /**
     * Returns null for blank input and for gxchat LAN schemes. Relative paths and http or https
     * URLs go through GxChatEnvironment.resolveUrl with the application context. Any other scheme,
     * such as content:, is returned unchanged.
     */
    private String resolveAttachmentUrl(String raw) {
        String value = trimToNull(raw);
        if (value == null || isGxChatNetworkScheme(value)) {
            return null;
        }
        if (!hasUriScheme(value) || isHttpUrl(value)) {
            return GxChatEnvironment.resolveUrl(context.getApplicationContext(), value);
        }
        return value;
    }

    /**
     * Only values containing a slash are used as MIME types, so a type field like pdf or image is
     * ignored and null is returned.
     */
    private static String intentMimeType(GxChatAttachment attachment) {
        String mimeType = firstNonEmpty(attachment.getMimeType());
        if (mimeType != null && mimeType.contains("/")) {
            return mimeType;
        }
        String type = firstNonEmpty(attachment.getType());
        if (type != null && type.contains("/")) {
            return type;
        }
        return null;
    }

    private static boolean isHttpUrl(String url) {
        String value = trimToNull(url);
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    /**
     * Callers pass an already trimmed, non-null value, and the match is case-sensitive.
     */
    private static boolean isGxChatNetworkScheme(String value) {
        return value.startsWith("gxchat-lan://") || value.startsWith("gxchat-direct-lan://");
    }

    private static boolean hasUriScheme(String value) {
        int colon = value.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        // A scheme is a letter followed by letters, digits, '+', '-' or '.'
        for (int i = 0; i < colon; i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (i > 0 && c >= '0' && c <= '9') || (i > 0 && (c == '+' || c == '-' || c == '.'))) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Empty list, or a list whose entries are all null or empty, gives null; otherwise the
     * non-empty parts are joined with a spaced middle dot.
     */
    private static String join(List<String> parts) {
        if (parts.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (out.length() > 0) {
                out.append(" \u00b7 ");
            }
            out.append(part);
        }
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * Returns the first argument that is neither blank nor the word null, already trimmed, so
     * later candidates act as ordered fallbacks.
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

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String value0 = value.trim();
        // The literal text null in any letter case counts as missing, just like empty text.
        if (value0.isEmpty() || "null".equalsIgnoreCase(value0)) {
            return null;
        }
        return value0;
    }

    /**
     * Falls back to the exception's simple class name, for example ActivityNotFoundException, when
     * the message is null or blank.
     */
    private static String safeMessage(Throwable t) {
        String message = t.getMessage();
        return message != null && !message.trim().isEmpty() ? message : t.getClass().getSimpleName();
    }

    /**
     * Known dimensions scale the width by height over width, then clamp between 220 dp and the
     * preferred height. At density 2, 984 px wide and a 1310 px limit, a 4000 x 3000 image gives
     * round(984 * 0.75) = 738 px. Unknown dimensions use 0.72 of the width with a 260 dp floor,
     * here 708 px.
     */
    private int imagePreviewHeight(GxChatAttachment attachment, int imageWidth, int preferredHeight) {
        if (attachment.getWidth() > 0 && attachment.getHeight() > 0) {
            int scaledHeight = Math.round(imageWidth * ((float) attachment.getHeight() / attachment.getWidth()));
            return Math.max(dp(220), Math.min(preferredHeight, scaledHeight));
        }
        return Math.max(dp(260), Math.min(preferredHeight, Math.round(imageWidth * 0.72f)));
    }

    /**
     * Builds a text-less round button of 38 dp minimum height; filled buttons use the accent fill
     * and an accent-coloured stroke, so no separate border shows.
     */
    private MaterialButton iconButton(int iconRes, boolean filled) {
        MaterialButton button = new MaterialButton(context);
        button.setIconResource(iconRes);
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(0);
        button.setIconSize(dp(18));
        button.setMinWidth(0);
        button.setMinHeight(dp(38));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setText(null);
        button.setCornerRadius(dp(19));
        int fill = filled
            ? ContextCompat.getColor(context, R.color.gxchat_theme_accent)
            : ContextCompat.getColor(context, R.color.gxchat_theme_control);
        int foreground = ContextCompat.getColor(context, filled ? R.color.gxchat_theme_on_accent : R.color.gxchat_text_primary);
        button.setStrokeWidth(dp(1));
        button.setStrokeColor(ColorStateList.valueOf(filled ? fill : ContextCompat.getColor(context, R.color.gxchat_file_card_border)));
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
        button.setIconTint(ColorStateList.valueOf(foreground));
        button.setRippleColor(ColorStateList.valueOf(ContextCompat.getColor(context, filled ? R.color.gxchat_theme_ripple_inverse : R.color.gxchat_theme_ripple)));
        return button;
    }

    /**
     * Shares the icon button's colour scheme but adds a bold single-line label. The enabled flag
     * both disables the button and dims it to 45% alpha.
     */
    private MaterialButton actionButton(int labelRes, int iconRes, boolean filled, boolean enabled) {
        MaterialButton button = new MaterialButton(context);
        button.setText(labelRes);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setIconResource(iconRes);
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(dp(5));
        button.setIconSize(dp(17));
        button.setMinWidth(0);
        button.setMinHeight(dp(42));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setCornerRadius(dp(12));
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.45f);
        int fill = filled
            ? ContextCompat.getColor(context, R.color.gxchat_theme_accent)
            : ContextCompat.getColor(context, R.color.gxchat_theme_control);
        int foreground = ContextCompat.getColor(context, filled ? R.color.gxchat_theme_on_accent : R.color.gxchat_text_primary);
        button.setStrokeWidth(dp(1));
        button.setStrokeColor(ColorStateList.valueOf(filled ? fill : ContextCompat.getColor(context, R.color.gxchat_file_card_border)));
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
        button.setTextColor(foreground);
        button.setIconTint(ColorStateList.valueOf(foreground));
        button.setRippleColor(ColorStateList.valueOf(ContextCompat.getColor(context, filled ? R.color.gxchat_theme_ripple_inverse : R.color.gxchat_theme_ripple)));
        return button;
    }

    private GradientDrawable rounded(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // A stroke width of zero or less skips the border entirely, which the handle bar relies
        // on.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Reads the platform navigation_bar_height dimension; when that resource id is not found, the
     * inset is zero.
     */
    private int navigationBarInsetPx() {
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId <= 0) {
            return 0;
        }
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Rounds to whole pixels; for example dp(14) at density 2.75 is 38.5, which rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
