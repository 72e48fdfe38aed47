/*
 * Shows the device's phone contacts as a searchable list built in code, and handles the
 * READ_CONTACTS permission flow. onCreateView builds a search box over a scrolling container. If
 * permission is already granted it calls loadContacts, which reads contacts through
 * GxDeviceContactsRepository on a single background thread and posts the result or error back to
 * the UI thread. allContacts keeps the last loaded set, and filterContacts derives visibleContacts
 * from it and the search text. renderListState then redraws the container from the permission, the
 * loading flag and those two lists, while loadGeneration and destroyed discard results from
 * superseded loads or a view that no longer exists.
 */
package com.fennora.android.gxcontacts.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fennora.android.gxcontacts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GxContactsFragment extends Fragment {

    /**
     * Result of the latest successful load. It is replaced wholesale on the UI thread and emptied
     * on error, and onResume treats an empty list as a reason to load again.
     */
    private final ArrayList<GxDeviceContact> allContacts = new ArrayList<>();

    /**
     * Subset of allContacts matching the current search text, in load order. It is rebuilt only by
     * filterContacts and is what renderListState draws as rows.
     */
    private final ArrayList<GxDeviceContact> visibleContacts = new ArrayList<>();

    /**
     * A single thread, so loads run one at a time in submission order. It belongs to the fragment
     * rather than the view, so a recreated view reuses it until onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Assigned in onCreate, because the Activity Result API requires registration before the
     * fragment is started. A later launch only reuses it.
     */
    private ActivityResultLauncher<String> contactsPermissionLauncher;

    /**
     * Null whenever no view exists, which makes renderListState return early for callbacks that
     * arrive after onDestroyView.
     */
    private LinearLayout listContainer;

    private EditText searchInput;

    /**
     * True after the user refused the last system prompt and false after a grant. permissionState
     * combines it with the rationale check to choose between asking again and sending the user to
     * settings.
     */
    private boolean permissionDeniedInSession;

    /**
     * True from loadContacts until the result or error is applied. While it is set,
     * renderListState shows the loading message and onResume does not start a second load.
     */
    private boolean loading;

    /**
     * Set in onDestroyView and cleared in onCreateView. Both the worker and the posted runnables
     * check it, so they skip work for a view that is gone.
     */
    private boolean destroyed;

    /**
     * Incremented by every loadContacts and captured by its callbacks, which apply their outcome
     * only if it still matches. For example, if loads 1 and 2 are both started, load 1 finishing
     * later sees 1 != 2 and is ignored.
     */
    private int loadGeneration;

    public static GxContactsFragment newInstance() {
        return new GxContactsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the main thread after the system dialog closes. On a grant it clears the denial
        // flag and loads. On a refusal it records the denial, clears loading and redraws, so the
        // prompt can switch to the settings wording when no rationale applies.
        contactsPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean granted) {
                        if (Boolean.TRUE.equals(granted)) {
                            permissionDeniedInSession = false;
                            loadContacts();
                        } else {
                            permissionDeniedInSession = true;
                            loading = false;
                            renderListState();
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // The same instance can get a new view after onDestroyView, and without this reset every
        // load for the new view would be dropped.
        destroyed = false;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(color(context, R.color.gxcontacts_background));
        root.setPadding(dp(16), dp(16), dp(16), 0);

        // The search box has a fixed 44dp height, and the scroll view below takes all remaining
        // height through height 0 and weight 1.
        root.addView(searchBox(context), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(44)
        ));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        // The 112dp bottom padding, with clipping to padding turned off, lets the last row scroll
        // 112dp clear of the bottom edge while rows still draw into the padded area.
        scrollView.setPadding(0, dp(8), 0, dp(112));
        scrollView.setBackgroundColor(color(context, R.color.gxcontacts_background));
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        // Draws the initial state immediately. Without permission this leaves the prompt; with
        // permission, loadContacts redraws straight away with the loading message.
        renderListState();
        if (hasContactsPermission(context)) {
            loadContacts();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // Covers returning from app settings after a grant, when permission now exists but nothing
        // is loaded. The !loading check avoids a duplicate when onCreateView has just started a
        // load. Because the test is allContacts.isEmpty(), a device with no matching contacts is
        // reloaded on every resume.
        if (context != null && hasContactsPermission(context) && allContacts.isEmpty() && !loading) {
            loadContacts();
        }
    }

    @Override
    public void onDestroyView() {
        // The flag is set before the references are cleared, so posted runnables already see the
        // view as gone, and the null listContainer turns later renderListState calls into no-ops.
        destroyed = true;
        listContainer = null;
        searchInput = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After shutdownNow no further loads can be submitted. Queued tasks are dropped and a
        // running one is interrupted.
        executor.shutdownNow();
        super.onDestroy();
    }

    private View searchBox(Context context) {
        LinearLayout search = new LinearLayout(context);
        search.setOrientation(LinearLayout.HORIZONTAL);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(dp(12), 0, dp(8), 0);
        search.setBackground(ContextCompat.getDrawable(context, R.drawable.gxcontacts_search_background));

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(tintedDrawable(
                context,
                R.drawable.ic_gxcontacts_search_24,
                color(context, R.color.gxcontacts_muted)
        ));
        search.addView(icon, new LinearLayout.LayoutParams(dp(16), dp(16)));

        searchInput = new EditText(context);
        searchInput.setHint("Поиск контактов");
        searchInput.setHintTextColor(color(context, R.color.gxcontacts_muted));
        searchInput.setTextColor(color(context, R.color.gxcontacts_text_primary));
        searchInput.setTextSize(15f);
        searchInput.setSingleLine(true);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setPadding(dp(8), 0, dp(8), 0);
        searchInput.setIncludeFontPadding(false);
        // Every text change refilters synchronously on the UI thread, so each keystroke rebuilds
        // all row views from allContacts.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterContacts();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search.addView(searchInput, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
        ));
        return search;
    }

    /**
     * Shows exactly one state, in priority order: no permission, loading, no contacts, no search
     * match, otherwise the rows. For example, with permission, 10 loaded contacts and a query
     * matching none, it shows the "nothing found" message. Clearing first keeps states from
     * mixing.
     */
    private void renderListState() {
        if (listContainer == null) {
            return;
        }

        Context context = listContainer.getContext();
        listContainer.removeAllViews();
        // Permission is checked live rather than cached, so a grant revoked in settings brings the
        // prompt back on the next redraw.
        if (!hasContactsPermission(context)) {
            listContainer.addView(permissionState(context));
            return;
        }
        if (loading) {
            listContainer.addView(messageState(context, "Загружаем контакты…", "Читаем записную книгу устройства."));
            return;
        }
        if (allContacts.isEmpty()) {
            listContainer.addView(messageState(context, "Контактов нет", "В записной книге не найдено контактов с номером телефона."));
            return;
        }
        if (visibleContacts.isEmpty()) {
            listContainer.addView(messageState(context, "Ничего не найдено", "Попробуйте изменить строку поиска."));
            return;
        }

        for (GxDeviceContact contact : visibleContacts) {
            listContainer.addView(contactRow(context, contact));
        }
    }

    private View permissionState(Context context) {
        LinearLayout state = new LinearLayout(context);
        state.setOrientation(LinearLayout.VERTICAL);
        state.setGravity(Gravity.CENTER_HORIZONTAL);
        state.setPadding(dp(12), dp(22), dp(12), dp(20));

        TextView title = new TextView(context);
        title.setText("Нужен доступ к контактам");
        title.setTextColor(color(context, R.color.gxcontacts_text_primary));
        title.setTextSize(16f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        state.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Denied and no rationale to show: the system dialog won't appear again, so send the user to settings.
        final boolean blocked = permissionDeniedInSession
                && !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);

        TextView description = new TextView(context);
        description.setText(
                blocked
                        ? "Доступ к записной книге отключён. Откройте настройки приложения и разрешите контакты."
                        : "Разрешите чтение записной книги, чтобы показать реальные контакты телефона."
        );
        description.setTextColor(color(context, R.color.gxcontacts_text_secondary));
        description.setTextSize(14f);
        description.setGravity(Gravity.CENTER);
        description.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descriptionParams.setMargins(0, dp(8), 0, 0);
        state.addView(description, descriptionParams);

        // Both the label and the click action follow blocked as captured at render time. Before
        // any refusal in the session, blocked is false even if the system would no longer show the
        // dialog. In that case the launch returns a denial at once, the callback sets the flag and
        // redraws, and the button becomes the settings link.
        TextView action = filledButton(
                context,
                blocked ? "Открыть настройки" : "Разрешить доступ"
        );
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (blocked) {
                    openAppSettings();
                } else {
                    requestContactsPermission();
                }
            }
        });
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(44)
        );
        actionParams.setMargins(0, dp(18), 0, 0);
        state.addView(action, actionParams);
        return state;
    }

    /**
     * Title-and-text block used for the loading, empty and no-match states. Unlike the permission
     * prompt it is left-aligned and has no action.
     */
    private View messageState(@NonNull Context context, @NonNull String title, @NonNull String message) {
        LinearLayout state = new LinearLayout(context);
        state.setOrientation(LinearLayout.VERTICAL);
        state.setPadding(dp(12), dp(22), dp(12), dp(20));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(color(context, R.color.gxcontacts_text_primary));
        titleView.setTextSize(16f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setIncludeFontPadding(false);
        state.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(color(context, R.color.gxcontacts_text_secondary));
        messageView.setTextSize(14f);
        messageView.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.setMargins(0, dp(7), 0, 0);
        state.addView(messageView, messageParams);
        return state;
    }

    /**
     * Builds one tappable row: an initials avatar, the name with an optional star, a one-line
     * subtitle, and an inset divider under the text. Tapping goes through openContact.
     */
    private View contactRow(Context context, @NonNull final GxDeviceContact contact) {
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.gxcontacts_list_row_background);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContact(contact);
            }
        });

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowParams.setMargins(0, 0, 0, dp(2));
        row.setLayoutParams(rowParams);

        LinearLayout mainRow = new LinearLayout(context);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        mainRow.setGravity(Gravity.CENTER_VERTICAL);
        mainRow.setPadding(dp(7), dp(7), dp(7), dp(7));
        row.addView(mainRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView avatar = new TextView(context);
        avatar.setText(contact.initials());
        avatar.setTextColor(color(context, R.color.gxcontacts_brand_primary));
        avatar.setTextSize(15f);
        avatar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setIncludeFontPadding(false);
        // The fill colour comes from a hash of the display name, so the same name gets the same
        // shade on every redraw.
        avatar.setBackground(oval(avatarColor(contact.displayName), color(context, R.color.gxcontacts_header_border), dp(1)));
        mainRow.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        textParams.setMargins(dp(8), 0, dp(6), 0);
        mainRow.addView(textBlock, textParams);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        textBlock.addView(titleRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView name = new TextView(context);
        name.setText(contact.displayName);
        name.setTextColor(color(context, R.color.gxcontacts_text_primary));
        name.setTextSize(14f);
        name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setIncludeFontPadding(false);
        titleRow.addView(name, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));

        if (contact.starred) {
            TextView star = new TextView(context);
            star.setText("★");
            star.setTextColor(color(context, R.color.gxcontacts_muted));
            star.setTextSize(16f);
            star.setGravity(Gravity.CENTER);
            star.setIncludeFontPadding(false);
            LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(dp(20), dp(20));
            starParams.setMargins(dp(6), 0, 0, 0);
            titleRow.addView(star, starParams);
        }

        TextView subtitle = new TextView(context);
        subtitle.setText(contact.subtitle());
        subtitle.setTextColor(color(context, R.color.gxcontacts_text_secondary));
        subtitle.setTextSize(13f);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setIncludeFontPadding(false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.setMargins(0, dp(2), 0, 0);
        textBlock.addView(subtitle, subtitleParams);

        View divider = new View(context);
        divider.setBackgroundColor(color(context, R.color.gxcontacts_list_divider));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1)
        );
        // A left inset of 59dp is the 7dp row padding plus the 44dp avatar plus the 8dp text
        // margin, so the divider starts under the text column. The 13dp right inset is the 7dp
        // padding plus the 6dp text margin.
        dividerParams.setMargins(dp(59), 0, dp(13), 0);
        row.addView(divider, dividerParams);
        return row;
    }

    private TextView filledButton(Context context, String label) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(color(context, R.color.gxcontacts_on_primary));
        button.setTextSize(14f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setClickable(true);
        button.setFocusable(true);
        // A stroke width of 0 makes rounded skip the outline, so the transparent stroke colour is
        // never used.
        button.setBackground(rounded(color(context, R.color.gxcontacts_brand_primary), dp(8), Color.TRANSPARENT, 0));
        return button;
    }

    /**
     * Opens this app's system details page through a "package:" URI. If no activity handles the
     * intent it shows a toast instead. After returning, onResume loads the contacts if access was
     * granted there.
     */
    private void openAppSettings() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(context, "Не удалось открыть настройки приложения", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The launcher is only set in onCreate, so the null check covers a call made before
     * registration.
     */
    private void requestContactsPermission() {
        ActivityResultLauncher<String> launcher = contactsPermissionLauncher;
        if (launcher != null) {
            launcher.launch(Manifest.permission.READ_CONTACTS);
        }
    }

    /**
     * Must be called while attached, since requireContext throws otherwise. Loading is set and the
     * list redrawn before the background work starts, so the loading message appears at once. The
     * worker receives the application context, which does not depend on this view.
     */
    private void loadContacts() {
        final Context appContext = requireContext().getApplicationContext();
        loading = true;
        renderListState();

        // Each load gets a generation number so results from superseded loads are dropped.
        final int generation = ++loadGeneration;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<GxDeviceContact> loaded;
                try {
                    loaded = GxDeviceContactsRepository.load(appContext);
                } catch (SecurityException error) {
                    postLoadError(generation, "Нет разрешения на чтение контактов");
                    return;
                } catch (RuntimeException error) {
                    postLoadError(generation, safeMessage(error));
                    return;
                }

                // This check skips posting when the view is already gone. The posted runnable
                // repeats it, because the view can be destroyed or a newer load started before the
                // runnable runs.
                FragmentActivity activity = getActivity();
                if (destroyed || activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || generation != loadGeneration) {
                            return;
                        }
                        loading = false;
                        // The list is replaced rather than appended so repeated loads never
                        // duplicate entries. filterContacts then applies the current search text
                        // and redraws.
                        allContacts.clear();
                        allContacts.addAll(loaded);
                        filterContacts();
                    }
                });
            }
        });
    }

    /**
     * Clears both lists, so the redraw shows the permission prompt if access is missing, otherwise
     * the "no contacts" state, and then shows a toast with the reason.
     */
    private void postLoadError(final int generation, @NonNull final String message) {
        FragmentActivity activity = getActivity();
        if (destroyed || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed || generation != loadGeneration) {
                    return;
                }
                loading = false;
                allContacts.clear();
                visibleContacts.clear();
                renderListState();
                // Getting here means destroyed is false, so the view still exists and the fragment
                // is attached when requireContext is called.
                Toast.makeText(requireContext(), "Не удалось загрузить контакты: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Text that trimToNull maps to null, including a missing search box, means no filter, and
     * every contact is shown. Otherwise the query is lower-cased in the default locale and kept
     * where it occurs as a substring of searchableText(), preserving load order.
     */
    private void filterContacts() {
        visibleContacts.clear();

        // searchInput is null after onDestroyView, in which case the filter falls back to showing
        // everything.
        String query = searchInput == null
                ? null
                : GxDeviceContact.trimToNull(searchInput.getText().toString());
        if (query == null) {
            visibleContacts.addAll(allContacts);
            renderListState();
            return;
        }

        String normalizedQuery = query.toLowerCase(Locale.getDefault());
        for (GxDeviceContact contact : allContacts) {
            if (contact.searchableText().contains(normalizedQuery)) {
                visibleContacts.add(contact);
            }
        }
        renderListState();
    }

    /**
     * Opens the contact's URI with ACTION_VIEW. When there is no URI, or no app handles the
     * intent, it falls back to a toast showing the contact's name.
     */
    private void openContact(@NonNull GxDeviceContact contact) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (contact.contactUri == null) {
            Toast.makeText(context, contact.displayName, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, contact.contactUri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(context, contact.displayName, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Nullable
    private Drawable tintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate() comes before tinting so the tint changes only this instance and not other
        // drawables loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    private GradientDrawable rounded(int color, int radiusPx, int strokeColor, int strokeWidthPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    private GradientDrawable oval(int color, int strokeColor, int strokeWidthPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    private int avatarColor(@NonNull String displayName) {
        int[] palette = new int[]{
                0xFFE8E8EA,
                0xFFF0F0F1,
                0xFFEDEDEF,
                0xFFF4F4F5,
                0xFFEAEAEC,
                0xFFF2F2F3,
                0xFFEFEFF1,
                0xFFEDEEF0
        };
        // Masking the sign bit keeps the remainder non-negative. For example, a hash of -7 becomes
        // 2147483641, and 2147483641 % 8 = 1, which selects the second shade.
        int index = (displayName.hashCode() & 0x7fffffff) % palette.length;
        return palette[index];
    }

    private int color(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    private int dp(float value) {
        // Converts dp to pixels and rounds to the nearest one by adding 0.5 before truncating. For
        // example, at density 2.75, 16dp gives 44.5 and so 44px, and 7dp gives 19.75 and so 19px.
        // It uses getResources(), so the fragment must be attached.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @NonNull
    private static String safeMessage(@Nullable Throwable error) {
        if (error == null) {
            return "неизвестная ошибка";
        }
        String message = GxDeviceContact.trimToNull(error.getMessage());
        return message == null ? error.getClass().getSimpleName() : message;
    }
}
