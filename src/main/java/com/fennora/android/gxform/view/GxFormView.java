/*
 * Renders an Android form from a GxFormSchema node tree and keeps the entered data in one
 * JSONObject, addressed by paths whose segments are node names and, inside repeaters, row indexes.
 * Each setter or restore call replaces state, fills defaults with ensureDefaults and then rebuilds
 * every child view and the table of field bindings through render. Control listeners and dialogs
 * write straight into the values tree and fire the change listener. getValues, exportState and
 * prepareSave first copy text, checkbox and radio state back in. prepareSave then walks the same
 * tree to validate, and either redraws with error messages or builds a payload shaped by the
 * schema.
 */
package com.fennora.android.gxform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fennora.android.gxform.model.GxFormJson;
import com.fennora.android.gxform.model.GxFormNode;
import com.fennora.android.gxform.model.GxFormOption;
import com.fennora.android.gxform.model.GxFormSaveResult;
import com.fennora.android.gxform.model.GxFormSchema;
import com.fennora.android.gxform.model.GxFormValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vertical LinearLayout whose children are all produced by render; the next render call removes
 * every child view, including any a caller added.
 */
public final class GxFormView extends LinearLayout {
    /**
     * Receives the whole values tree after each edit made through a control, a dialog or a
     * repeater button; setSchema, setValues, hydrateFromRecord and restoreState do not fire it.
     */
    public interface OnValueChangeListener {
        void onGxFormValueChanged(GxFormView form, JSONObject values);
    }

    /**
     * Null means no one is told of edits; notifyValueChanged checks for it.
     */
    private OnValueChangeListener onValueChangeListener;
    /**
     * Null until setSchema, or a restoreState whose state holds a parsable schema; while null,
     * render shows a notice and prepareSave fails.
     */
    private GxFormSchema schema;
    /**
     * Nested data tree addressed by the path lists built in the render, validate and payload
     * walks, whose segments are node names and, inside repeaters, row indexes.
     */
    private JSONObject values = new JSONObject();
    /**
     * Set to true only by a failed prepareSave or by restoreState; while false, fieldView ignores
     * errorsByPath and the root shows no summary.
     */
    private boolean showErrors;

    /**
     * Rebuilt on each render and keyed by GxFormJson.pathKey of a field path; syncFieldsFromViews
     * reads it, so it holds only the controls from the latest build.
     */
    private final Map<String, FieldBinding> fieldBindings = new HashMap<>();
    /**
     * Filled by the last failed prepareSave and cleared by a successful one; fieldView looks up a
     * field's message here by the same path key.
     */
    private final Map<String, GxFormValidationError> errorsByPath = new HashMap<>();

    public GxFormView(Context context) {
        super(context);
        init();
    }

    public GxFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from both constructors, so inflated and code-built forms lay out the same: one vertical
     * column with no padding.
     */
    private void init() {
        setOrientation(VERTICAL);
        setClipToPadding(false);
        setPadding(0, 0, 0, 0);
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    public GxFormSchema getSchema() {
        return schema;
    }

    /**
     * Replaces the schema and discards all earlier values and error display, so hydrateFromRecord
     * or setValues must come after it when data is to be shown.
     */
    public void setSchema(GxFormSchema schema) {
        this.schema = schema;
        this.values = new JSONObject();
        this.showErrors = false;
        ensureDefaults();
        render();
    }

    /**
     * Keeps the current schema and replaces only the data with GxFormJson.copyObject of the
     * argument; defaults then fill any field the record leaves missing before the redraw.
     */
    public void hydrateFromRecord(JSONObject value) {
        values = GxFormJson.copyObject(value);
        showErrors = false;
        ensureDefaults();
        render();
    }

    /**
     * Runs syncFieldsFromViews first so the returned tree matches what the controls show, then
     * returns a GxFormJson.copyObject result rather than the field itself.
     */
    public JSONObject getValues() {
        syncFieldsFromViews();
        return GxFormJson.copyObject(values);
    }

    /**
     * Same steps as hydrateFromRecord: copy, hide errors, fill defaults, redraw.
     */
    public void setValues(JSONObject value) {
        values = GxFormJson.copyObject(value);
        showErrors = false;
        ensureDefaults();
        render();
    }

    /**
     * Produces the object restoreState reads: schema (only when one is set), values and
     * show_errors. Live control state is synced in first.
     */
    public JSONObject exportState() {
        syncFieldsFromViews();
        JSONObject result = new JSONObject();
        try {
            if (schema != null) {
                result.put("schema", schema.toJson());
            }
            result.put("values", GxFormJson.copyObject(values));
            result.put("show_errors", showErrors);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put does not fail here.
        }
        return result;
    }

    /**
     * A state without a parsable schema keeps the current one, but values and the error flag are
     * always replaced, with show_errors falling back to false.
     */
    public void restoreState(JSONObject state) {
        JSONObject safeState = GxFormJson.copyObject(state);
        GxFormSchema restoredSchema = GxFormSchema.fromJson(safeState.optJSONObject("schema"));
        if (restoredSchema != null) {
            this.schema = restoredSchema;
        }
        this.values = GxFormJson.copyObject(safeState.optJSONObject("values"));
        this.showErrors = GxFormJson.asBoolean(safeState.opt("show_errors"), false);
        ensureDefaults();
        render();
    }

    /**
     * Returns a failure listing every validation error, or a success carrying a payload built from
     * the schema; either way the form is redrawn to show or clear error messages. Without a schema
     * it fails with a single root error and does not redraw.
     */
    public GxFormSaveResult prepareSave() {
        if (schema == null) {
            ArrayList<GxFormValidationError> errors = new ArrayList<>();
            errors.add(new GxFormValidationError("root", new ArrayList<>(), "Форма не готова"));
            return GxFormSaveResult.failure(errors);
        }

        // Sync before validating so validation sees the same state the controls show.
        syncFieldsFromViews();
        ArrayList<GxFormValidationError> errors = validate(schema.getRoot(), new ArrayList<>());
        if (!errors.isEmpty()) {
            showErrors = true;
            // Errors are keyed by path; validate yields at most one error per field path, so none
            // are overwritten here.
            errorsByPath.clear();
            for (GxFormValidationError error : errors) {
                errorsByPath.put(GxFormJson.pathKey(error.getPath()), error);
            }
            // Redraw so fieldView can attach each message and the root can show the summary count.
            render();
            return GxFormSaveResult.failure(errors);
        }

        showErrors = false;
        errorsByPath.clear();
        // The payload holds only keys the schema describes; values stored under other keys are
        // left out.
        JSONObject record = buildPayload(schema.getRoot(), new ArrayList<>());
        // Redrawing with showErrors false removes messages left from an earlier failed attempt.
        render();
        return GxFormSaveResult.success(record);
    }

    /**
     * Rebuilds the whole view tree from schema and values; because bindings are cleared too,
     * syncFieldsFromViews only ever reads controls from the latest build.
     */
    private void render() {
        removeAllViews();
        fieldBindings.clear();
        if (schema == null) {
            addView(messageView("Форма не загружена", "Передайте schema через setSchema()."));
            return;
        }
        // The root path starts empty; named containers and repeaters extend it as the walk
        // descends.
        View view = renderNode(schema.getRoot(), new ArrayList<>());
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A node is tested as repeater before field and container, and one matching none gets a
     * visible notice instead of being dropped. Inactive nodes return null, which callers skip, so
     * they also take no gap.
     */
    private View renderNode(GxFormNode node, List<Object> scopePath) {
        if (!node.isActive()) {
            return null;
        }
        if (node.isRepeater()) {
            return repeaterView(node, scopePath);
        }
        if (node.isField()) {
            return fieldView(node, scopePath);
        }
        if (node.isContainer()) {
            return containerView(node, scopePath);
        }
        return unknownView(node);
    }

    /**
     * Builds a titled vertical section and renders children into it. A named container adds its
     * name to the path so its fields nest under it; an unnamed one passes scopePath through. A
     * field city inside container address gets path [address, city], but inside an unnamed group
     * just [city].
     */
    private View containerView(GxFormNode node, List<Object> scopePath) {
        String type = node.getNormalizedType();
        String name = node.getName();
        List<Object> path = name == null ? scopePath : GxFormJson.append(scopePath, name);

        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(VERTICAL);
        section.setClipToPadding(false);

        // Only these three types get padding and the panel background; other containers are plain
        // columns.
        boolean panel = "panel".equals(type) || "aside".equals(type) || "tab".equals(type);
        if (panel) {
            section.setPadding(dp(14), dp(14), dp(14), dp(14));
            section.setBackground(drawable("gxform_panel_background"));
        }

        String title = node.getTitle();
        if (title != null) {
            section.addView(text(title, 16, "gxform_text_primary", true), fullWrap());
        }
        String description = node.getDescription();
        if (description != null) {
            section.addView(withTopMargin(text(description, 13, "gxform_text_secondary", false), 4));
        }
        // The error count appears once, at the top of the root node, and only while errors are
        // shown.
        if ("root".equals(type) && showErrors && !errorsByPath.isEmpty()) {
            section.addView(withTopMargin(errorSummary(), title == null ? 0 : 10));
        }

        List<GxFormNode> children = node.getChildren();
        // Tabs show as stacked sections, not switchable pages, so every tab's fields are rendered
        // at once.
        if ("tabs".equals(type)) {
            renderTabsAsSections(section, children, path);
        } else {
            for (GxFormNode child : children) {
                View view = renderNode(child, path);
                if (view != null) {
                    // Gap in dp comes from props.gap, default 12, and is added only when the
                    // section already has a child, title and description included; with no title
                    // and gap 8, three fields get top margins 0, 8, 8.
                    int gap = readGap(node, 12);
                    section.addView(withTopMargin(view, section.getChildCount() == 0 ? 0 : gap));
                }
            }
        }
        return section;
    }

    /**
     * Tab children go straight to containerView, so they get panel styling and add a path segment
     * only when named; other children use the normal dispatch. Spacing is a fixed 10 dp between
     * items.
     */
    private void renderTabsAsSections(LinearLayout section, List<GxFormNode> children, List<Object> scopePath) {
        for (GxFormNode child : children) {
            if ("tab".equals(child.getNormalizedType())) {
                View tabView = containerView(child, scopePath);
                section.addView(withTopMargin(tabView, section.getChildCount() == 0 ? 0 : 10));
            } else {
                View view = renderNode(child, scopePath);
                if (view != null) {
                    section.addView(withTopMargin(view, section.getChildCount() == 0 ? 0 : 10));
                }
            }
        }
    }

    /**
     * Shows the array stored at the repeater's path as one bordered row per element, with add
     * buttons above and below. Without props.name there is no path to store rows under, so a
     * notice is shown instead.
     */
    private View repeaterView(GxFormNode node, List<Object> scopePath) {
        String name = node.getName();
        if (name == null) {
            return messageView("Repeater без props.name", "id: " + node.getId());
        }
        List<Object> path = GxFormJson.append(scopePath, name);
        // arrayAt also stores a new empty array when the path holds anything else, so after
        // rendering the tree has an array here.
        JSONArray rows = arrayAt(path);

        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(VERTICAL);
        section.setPadding(dp(14), dp(14), dp(14), dp(14));
        section.setBackground(drawable("gxform_panel_background"));

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
            text(GxFormJson.firstNonEmpty(node.getTitle(), "Список"), 16, "gxform_text_primary", true),
            new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
        );
        Button addButton = secondaryButton("Добавить");
        // The header button inserts a new empty row at index 0, at the top.
        addButton.setOnClickListener(v -> addRepeaterRow(path, 0));
        header.addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)));
        section.addView(header, fullWrap());

        String description = node.getDescription();
        if (description != null) {
            section.addView(withTopMargin(text(description, 13, "gxform_text_secondary", false), 4));
        }

        if (rows.length() == 0) {
            section.addView(withTopMargin(text("Нет строк. Нажмите «Добавить».", 14, "gxform_text_secondary", false), 12));
        }

        for (int index = 0; index < rows.length(); index++) {
            View rowView = repeaterRowView(node, path, index);
            section.addView(withTopMargin(rowView, 10));
        }

        Button bottomAddButton = secondaryButton("Добавить");
        // The bottom button reads the length at click time and appends; with three rows it inserts
        // at index 3.
        bottomAddButton.setOnClickListener(v -> addRepeaterRow(path, arrayAt(path).length()));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(42));
        params.setMargins(0, dp(10), 0, 0);
        section.addView(bottomAddButton, params);

        return section;
    }

    /**
     * Renders one row's children with the row index appended to the path, so each row's fields
     * read and write their own element. The remove button captures the index, which stays current
     * because each add or remove redraws the form.
     */
    private View repeaterRowView(GxFormNode node, List<Object> arrayPath, int index) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.setBackground(drawable("gxform_input_background"));

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Row labels count from 1 while path indexes count from 0.
        header.addView(
            text("Строка " + (index + 1), 13, "gxform_text_secondary", true),
            new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
        );
        Button removeButton = secondaryButton("Удалить");
        removeButton.setOnClickListener(v -> removeRepeaterRow(arrayPath, index));
        header.addView(removeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
        row.addView(header, fullWrap());

        List<Object> rowPath = GxFormJson.append(arrayPath, index);
        for (GxFormNode child : node.getChildren()) {
            View view = renderNode(child, rowPath);
            if (view != null) {
                row.addView(withTopMargin(view, 10));
            }
        }
        return row;
    }

    /**
     * Wraps a control with label, hint and error text. Hidden fields get no view and no binding,
     * but a missing value is filled from the default so it still reaches the payload.
     */
    private View fieldView(GxFormNode node, List<Object> scopePath) {
        String name = node.getName();
        if (name == null) {
            return messageView("Field без props.name", "type: " + node.getType() + ", id: " + node.getId());
        }
        List<Object> path = GxFormJson.append(scopePath, name);

        if (node.isHiddenField()) {
            if (GxFormJson.getIn(values, path) == null) {
                Object defaultValue = defaultValue(node);
                if (defaultValue != null) {
                    GxFormJson.setIn(values, path, defaultValue);
                }
            }
            return null;
        }

        String pathKey = GxFormJson.pathKey(path);
        // Messages are looked up only while showErrors is on, so entries left in errorsByPath
        // after setValues or setSchema are not displayed.
        GxFormValidationError error = showErrors ? errorsByPath.get(pathKey) : null;

        LinearLayout fieldLayout = new LinearLayout(getContext());
        fieldLayout.setOrientation(VERTICAL);
        fieldLayout.setClipToPadding(false);

        // The label falls back from props.label to props.title to the field name, the first
        // non-empty one winning.
        String label = GxFormJson.firstNonEmpty(
            GxFormJson.optString(node.getProps(), "label"),
            GxFormJson.optString(node.getProps(), "title"),
            name
        );
        // Checkboxes carry their label in their own text, so no separate label is added for them;
        // required fields get a trailing asterisk.
        if (label != null && !"checkbox".equals(node.getNormalizedType())) {
            String required = isRequired(node) ? " *" : "";
            fieldLayout.addView(text(label + required, 13, "gxform_text_primary", true), fullWrap());
        }

        View control = controlView(node, path, error != null);
        // No top margin when nothing precedes the control, which is the case for checkboxes.
        fieldLayout.addView(withTopMargin(control, fieldLayout.getChildCount() == 0 ? 0 : 5));

        String description = GxFormJson.firstNonEmpty(
            GxFormJson.optString(node.getProps(), "description"),
            GxFormJson.optString(node.getProps(), "hint")
        );
        if (description != null) {
            fieldLayout.addView(withTopMargin(text(description, 12, "gxform_text_secondary", false), 4));
        }
        if (error != null) {
            fieldLayout.addView(withTopMargin(text(error.getMessage(), 12, "gxform_error", false), 4));
        }
        return fieldLayout;
    }

    /**
     * Any type other than checkbox, select or radio, unknown ones included, falls through to a
     * text box whose keyboard comes from inputTypeFor.
     */
    private View controlView(GxFormNode node, List<Object> path, boolean hasError) {
        String type = node.getNormalizedType();
        if ("checkbox".equals(type)) {
            return checkboxView(node, path);
        }
        if ("select".equals(type)) {
            return selectView(node, path);
        }
        if ("radio".equals(type)) {
            return radioView(node, path);
        }
        return editTextView(node, path, hasError);
    }

    /**
     * Text box bound to one path. textarea and editorjs are multi-line, everything else
     * single-line. disabled greys it out, while readOnly or readonly only removes focus so the
     * text stays visible as normal.
     */
    private View editTextView(GxFormNode node, List<Object> path, boolean hasError) {
        EditText editText = new EditText(getContext());
        editText.setTextColor(color("gxform_text_primary"));
        editText.setHintTextColor(color("gxform_text_muted"));
        editText.setTextSize(15);
        boolean singleLine = !"textarea".equals(node.getNormalizedType()) && !"editorjs".equals(node.getNormalizedType());
        editText.setSingleLine(singleLine);
        editText.setMinHeight(dp(singleLine ? 46 : 92));
        editText.setGravity(singleLine ? (Gravity.START | Gravity.CENTER_VERTICAL) : (Gravity.START | Gravity.TOP));
        editText.setPadding(dp(12), 0, dp(12), 0);
        editText.setBackground(drawable(hasError ? "gxform_input_error_background" : "gxform_input_background"));
        editText.setEnabled(!GxFormJson.asBoolean(node.getProps().opt("disabled"), false));
        editText.setFocusable(!GxFormJson.asBoolean(firstExisting(node.getProps(), "readOnly", "readonly"), false));
        editText.setFocusableInTouchMode(editText.isFocusable());
        editText.setHint(GxFormJson.firstNonEmpty(GxFormJson.optString(node.getProps(), "placeholder"), ""));
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setInputType(inputTypeFor(node));

        if ("textarea".equals(node.getNormalizedType()) || "editorjs".equals(node.getNormalizedType())) {
            // Rows come from props.rows, default 4, never under 2, and the box may grow 4 lines
            // past that: rows 3 gives 3 to 7 lines, rows 1 gives 2 to 6.
            int rows = Math.max(2, intProp(node.getProps(), "rows", 4));
            editText.setMinLines(rows);
            editText.setMaxLines(Math.max(rows, rows + 4));
        }

        // Initial text is set before the watcher is attached, so filling the box neither writes
        // back nor notifies; a missing value is replaced by the default, which is also stored.
        Object value = valueOrDefault(path, node);
        editText.setText(value == null ? "" : String.valueOf(value));
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Each change stores the raw, untrimmed string; trimming happens only in
                // validation and payload building.
                GxFormJson.setIn(values, path, s == null ? "" : s.toString());
                notifyValueChanged();
            }
        });

        // The binding lets syncFieldsFromViews re-read the text later.
        fieldBindings.put(GxFormJson.pathKey(path), new FieldBinding(node, path, editText));
        return editText;
    }

    /**
     * Checkbox storing a Boolean; its text falls back through label, title, name and a fixed word.
     */
    private View checkboxView(GxFormNode node, List<Object> path) {
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(GxFormJson.firstNonEmpty(
            GxFormJson.optString(node.getProps(), "label"),
            GxFormJson.optString(node.getProps(), "title"),
            node.getName(),
            "Да"
        ));
        checkBox.setTextColor(color("gxform_text_primary"));
        checkBox.setTextSize(15);
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setMinHeight(dp(42));
        checkBox.setEnabled(!GxFormJson.asBoolean(node.getProps().opt("disabled"), false));
        // The checked state is set before the listener is attached, so building the view sends no
        // change event.
        checkBox.setChecked(GxFormJson.asBoolean(valueOrDefault(path, node), false));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            GxFormJson.setIn(values, path, isChecked);
            notifyValueChanged();
        });
        fieldBindings.put(GxFormJson.pathKey(path), new FieldBinding(node, path, checkBox));
        return checkBox;
    }

    private View radioView(GxFormNode node, List<Object> path) {
        // Radio list storing the chosen option's value string. View ids are generated at runtime
        // and mapped back to values through idToValue, which the binding also keeps for syncing.
        RadioGroup group = new RadioGroup(getContext());
        group.setOrientation(VERTICAL);
        group.setPadding(0, 0, 0, 0);
        group.setEnabled(!GxFormJson.asBoolean(node.getProps().opt("disabled"), false));

        Map<Integer, String> idToValue = new HashMap<>();
        // The comparison is by string, so a stored number 2 matches an option whose value is "2".
        String selected = asString(valueOrDefault(path, node));
        List<GxFormOption> options = optionsFor(node);

        for (GxFormOption option : options) {
            RadioButton button = new RadioButton(getContext());
            int id = View.generateViewId();
            button.setId(id);
            button.setText(option.getLabel());
            button.setTextColor(color(option.isDisabled() ? "gxform_text_muted" : "gxform_text_primary"));
            button.setTextSize(15);
            // An option is clickable only when it is itself enabled and the whole group is not
            // disabled.
            button.setEnabled(!option.isDisabled() && group.isEnabled());
            idToValue.put(id, option.getValue());
            group.addView(button, new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, dp(42)));
            if (option.getValue().equals(selected)) {
                // check runs before the listener is set below, so preselection neither writes to
                // values nor notifies.
                group.check(id);
            }
        }

        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            String value = idToValue.get(checkedId);
            GxFormJson.setIn(values, path, value);
            notifyValueChanged();
        });

        fieldBindings.put(GxFormJson.pathKey(path), new FieldBinding(node, path, group, idToValue));
        return group;
    }

    /**
     * The select is a plain TextView that opens a dialog on tap; its binding yields SKIP during
     * sync, so user changes reach values only through the dialogs.
     */
    private View selectView(GxFormNode node, List<Object> path) {
        TextView selectView = new TextView(getContext());
        selectView.setTextSize(15);
        selectView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        selectView.setSingleLine(true);
        selectView.setEllipsize(TextUtils.TruncateAt.END);
        selectView.setMinHeight(dp(46));
        selectView.setPadding(dp(12), 0, dp(12), 0);
        selectView.setBackground(drawable("gxform_select_background"));
        selectView.setTextColor(color("gxform_text_primary"));
        selectView.setEnabled(!GxFormJson.asBoolean(node.getProps().opt("disabled"), false));
        updateSelectText(selectView, node, path);
        selectView.setOnClickListener(v -> {
            if (!selectView.isEnabled()) {
                return;
            }
            // multiple is read at tap time, choosing between one stored string and a stored
            // JSONArray.
            boolean multiple = GxFormJson.asBoolean(node.getProps().opt("multiple"), false);
            if (multiple) {
                showMultiSelectDialog(node, path, selectView);
            } else {
                showSingleSelectDialog(node, path, selectView);
            }
        });
        fieldBindings.put(GxFormJson.pathKey(path), new FieldBinding(node, path, selectView));
        return selectView;
    }

    /**
     * Single-choice dialog. Tapping an enabled option stores its value, refreshes the text and
     * closes; tapping a disabled one changes nothing and leaves the dialog open. The neutral
     * button stores JSON null. With no options the tap does nothing.
     */
    private void showSingleSelectDialog(GxFormNode node, List<Object> path, TextView selectView) {
        List<GxFormOption> options = optionsFor(node);
        if (options.isEmpty()) {
            return;
        }
        String[] labels = new String[options.size()];
        String current = asString(GxFormJson.getIn(values, path));
        // -1 tells the dialog no item is checked, as when the stored value matches no option.
        int selectedIndex = -1;
        for (int index = 0; index < options.size(); index++) {
            labels[index] = options.get(index).getLabel();
            if (options.get(index).getValue().equals(current)) {
                selectedIndex = index;
            }
        }

        new AlertDialog.Builder(getContext())
            .setTitle(GxFormJson.firstNonEmpty(node.getTitle(), "Выберите значение"))
            .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                GxFormOption option = options.get(which);
                if (option.isDisabled()) {
                    return;
                }
                GxFormJson.setIn(values, path, option.getValue());
                updateSelectText(selectView, node, path);
                notifyValueChanged();
                dialog.dismiss();
            })
            .setNeutralButton("Очистить", (dialog, which) -> {
                GxFormJson.setIn(values, path, JSONObject.NULL);
                updateSelectText(selectView, node, path);
                notifyValueChanged();
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Multi-choice dialog working on a local set, so Cancel leaves values untouched and only the
     * positive button writes.
     */
    private void showMultiSelectDialog(GxFormNode node, List<Object> path, TextView selectView) {
        List<GxFormOption> options = optionsFor(node);
        if (options.isEmpty()) {
            return;
        }
        HashSet<String> selectedValues = new HashSet<>();
        Object value = GxFormJson.getIn(values, path);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                // Stored elements are compared as strings, the same way updateSelectText does.
                selectedValues.add(String.valueOf(array.opt(index)));
            }
        }

        String[] labels = new String[options.size()];
        boolean[] checked = new boolean[options.size()];
        for (int index = 0; index < options.size(); index++) {
            labels[index] = options.get(index).getLabel();
            checked[index] = selectedValues.contains(options.get(index).getValue());
        }

        new AlertDialog.Builder(getContext())
            .setTitle(GxFormJson.firstNonEmpty(node.getTitle(), "Выберите значения"))
            .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                GxFormOption option = options.get(which);
                if (option.isDisabled()) {
                    return;
                }
                if (isChecked) {
                    selectedValues.add(option.getValue());
                } else {
                    selectedValues.remove(option.getValue());
                }
            })
            .setPositiveButton("Готово", (dialog, which) -> {
                // The result follows option order, not click order, and drops stored values that
                // match no option: stored [b, x] with options a and b, then ticking a, gives [a,
                // b].
                JSONArray array = new JSONArray();
                for (GxFormOption option : options) {
                    if (selectedValues.contains(option.getValue())) {
                        array.put(option.getValue());
                    }
                }
                GxFormJson.setIn(values, path, array);
                updateSelectText(selectView, node, path);
                notifyValueChanged();
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /**
     * Shows the labels of selected options joined by a comma, or the placeholder in the muted
     * color when nothing matches; a stored value with no matching option counts as nothing
     * selected.
     */
    private void updateSelectText(TextView selectView, GxFormNode node, List<Object> path) {
        List<GxFormOption> options = optionsFor(node);
        Object value = GxFormJson.getIn(values, path);
        boolean multiple = GxFormJson.asBoolean(node.getProps().opt("multiple"), false);
        ArrayList<String> labels = new ArrayList<>();

        if (!multiple) {
            String selected = asString(value);
            for (GxFormOption option : options) {
                if (option.getValue().equals(selected)) {
                    labels.add(option.getLabel());
                    break;
                }
            }
        } else {
            HashSet<String> selected = new HashSet<>();
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int index = 0; index < array.length(); index++) {
                    selected.add(String.valueOf(array.opt(index)));
                }
            }
            for (GxFormOption option : options) {
                if (selected.contains(option.getValue())) {
                    labels.add(option.getLabel());
                }
            }
        }

        if (labels.isEmpty()) {
            selectView.setText(GxFormJson.firstNonEmpty(GxFormJson.optString(node.getProps(), "placeholder"), "Выбрать"));
            selectView.setTextColor(color("gxform_text_muted"));
        } else {
            selectView.setText(TextUtils.join(", ", labels));
            selectView.setTextColor(color("gxform_text_primary"));
        }
    }

    /**
     * Walks the schema the same way render does and collects at most one message per active named
     * field; nameless fields and repeaters are skipped, and each repeater row is checked under its
     * own indexed path.
     */
    private ArrayList<GxFormValidationError> validate(GxFormNode node, List<Object> scopePath) {
        ArrayList<GxFormValidationError> errors = new ArrayList<>();
        if (!node.isActive()) {
            return errors;
        }

        if (node.isContainer()) {
            String name = node.getName();
            List<Object> path = name == null ? scopePath : GxFormJson.append(scopePath, name);
            for (GxFormNode child : node.getChildren()) {
                errors.addAll(validate(child, path));
            }
            return errors;
        }

        if (node.isRepeater()) {
            String name = node.getName();
            if (name == null) {
                return errors;
            }
            List<Object> path = GxFormJson.append(scopePath, name);
            JSONArray rows = arrayAt(path);
            for (int index = 0; index < rows.length(); index++) {
                List<Object> rowPath = GxFormJson.append(path, index);
                for (GxFormNode child : node.getChildren()) {
                    errors.addAll(validate(child, rowPath));
                }
            }
            return errors;
        }

        if (node.isField()) {
            String name = node.getName();
            if (name == null) {
                return errors;
            }
            List<Object> path = GxFormJson.append(scopePath, name);
            String message = validateField(node, path);
            if (message != null) {
                errors.add(new GxFormValidationError(node.getId(), path, message));
            }
        }
        return errors;
    }

    /**
     * Checks run in a fixed order and the first failure wins: required first, then, for non-empty
     * values only, length, pattern, date formats and numeric range. An empty optional field passes
     * everything.
     */
    private String validateField(GxFormNode node, List<Object> path) {
        Object value = GxFormJson.getIn(values, path);
        String type = node.getNormalizedType();

        if (node.isHiddenField()) {
            return null;
        }

        if (isRequired(node)) {
            // A required checkbox must be true and a required multi-select needs at least one
            // element; other types fail when isEmpty holds, which includes a blank string.
            if ("checkbox".equals(type)) {
                if (!GxFormJson.asBoolean(value, false)) {
                    return "Обязательное поле";
                }
            } else if ("select".equals(type) && GxFormJson.asBoolean(node.getProps().opt("multiple"), false)) {
                if (!(value instanceof JSONArray) || ((JSONArray) value).length() == 0) {
                    return "Обязательное поле";
                }
            } else if (isEmpty(value)) {
                return "Обязательное поле";
            }
        }

        if (isEmpty(value)) {
            return null;
        }

        // Lengths are measured on trimmed text: minLength 3 rejects " ab " because "ab" has two
        // characters.
        String text = String.valueOf(value).trim();
        // Both camelCase and snake_case keys are accepted, the first present one winning.
        Integer minLength = intObject(firstExisting(node.getProps(), "minLength", "min_length"));
        Integer maxLength = intObject(firstExisting(node.getProps(), "maxLength", "max_length", "maxChars", "max_chars"));
        if (minLength != null && text.length() < minLength) {
            return "Минимум символов: " + minLength;
        }
        if (maxLength != null && text.length() > maxLength) {
            return "Максимум символов: " + maxLength;
        }

        String pattern = GxFormJson.trimToNull(GxFormJson.optString(node.getProps(), "pattern"));
        if (pattern != null) {
            try {
                // matches needs the whole text to fit the pattern, not just a part of it.
                if (!Pattern.compile(pattern).matcher(text).matches()) {
                    return "Неверный формат";
                }
            } catch (PatternSyntaxException ignored) {
                // An invalid custom regex is skipped.
            }
        }

        // Format rules use props.inputType, else props.type, else the node type.
        String inputType = GxFormJson.firstNonEmpty(
            GxFormJson.optString(node.getProps(), "inputType"),
            GxFormJson.optString(node.getProps(), "type"),
            type
        );
        // Only digit counts and separators are checked, not whether month or day are in range.
        if (("date".equals(type) || "date".equals(inputType)) && !text.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            return "Формат даты: YYYY-MM-DD";
        }
        // Seconds are optional and T separates date from time.
        if (("datetime".equals(type) || "datetime-local".equals(inputType)) && !text.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?$")) {
            return "Формат: YYYY-MM-DDTHH:mm";
        }
        // strictInteger rejects decimals such as 12.0 and values beyond int range; bounds are
        // compared as doubles, so min 1.5 rejects 1.
        if ("integer".equals(inputType) || "int".equals(inputType)) {
            Integer parsed = strictInteger(text);
            if (parsed == null) {
                return "Введите целое число";
            }
            Double min = GxFormJson.asDouble(node.getProps().opt("min"));
            Double max = GxFormJson.asDouble(node.getProps().opt("max"));
            if (min != null && parsed < min) {
                return "Значение должно быть не меньше " + trimNumber(min);
            }
            if (max != null && parsed > max) {
                return "Значение должно быть не больше " + trimNumber(max);
            }
        }
        // GxFormJson.asDouble parses the text; min and max work as in the integer case.
        if ("number".equals(inputType)) {
            Double parsed = GxFormJson.asDouble(text);
            if (parsed == null) {
                return "Введите число";
            }
            Double min = GxFormJson.asDouble(node.getProps().opt("min"));
            Double max = GxFormJson.asDouble(node.getProps().opt("max"));
            if (min != null && parsed < min) {
                return "Значение должно быть не меньше " + trimNumber(min);
            }
            if (max != null && parsed > max) {
                return "Значение должно быть не больше " + trimNumber(max);
            }
        }
        return null;
    }

    /**
     * Builds the save payload from the schema, not from values: named containers become nested
     * objects, unnamed ones merge their children into the parent, repeaters become arrays of row
     * objects and fields contribute one key each. Inactive nodes contribute nothing.
     */
    private JSONObject buildPayload(GxFormNode node, List<Object> scopePath) {
        JSONObject payload = new JSONObject();
        if (!node.isActive()) {
            return payload;
        }

        if (node.isContainer()) {
            String name = node.getName();
            List<Object> path = name == null ? scopePath : GxFormJson.append(scopePath, name);
            JSONObject childPayload = new JSONObject();
            for (GxFormNode child : node.getChildren()) {
                merge(childPayload, buildPayload(child, path));
            }
            // An unnamed container hands its children's keys up, so merge flattens them into the
            // parent.
            if (name == null) {
                return childPayload;
            }
            try {
                payload.put(name, childPayload);
            } catch (JSONException ignored) {
                // put(String, JSONObject) does not fail for a non-null name.
            }
            return payload;
        }

        if (node.isRepeater()) {
            String name = node.getName();
            if (name == null) {
                return payload;
            }
            List<Object> path = GxFormJson.append(scopePath, name);
            JSONArray rows = arrayAt(path);
            JSONArray serializedRows = new JSONArray();
            // The row count follows the stored array, and each row object holds only the schema's
            // field keys.
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = new JSONObject();
                List<Object> rowPath = GxFormJson.append(path, index);
                for (GxFormNode child : node.getChildren()) {
                    merge(row, buildPayload(child, rowPath));
                }
                serializedRows.put(row);
            }
            try {
                payload.put(name, serializedRows);
            } catch (JSONException ignored) {
                // put(String, JSONArray) does not fail for a non-null name.
            }
            return payload;
        }

        if (node.isField()) {
            String name = node.getName();
            if (name == null) {
                return payload;
            }
            List<Object> path = GxFormJson.append(scopePath, name);
            try {
                payload.put(name, serializeFieldValue(node, GxFormJson.getIn(values, path)));
            } catch (JSONException ignored) {
                // A value that JSONObject rejects is left out of the payload.
            }
        }
        return payload;
    }

    /**
     * Converts a stored value to its payload form: hidden values pass as they are, null becoming
     * JSON null; checkboxes become booleans; multi-selects become arrays; integer and number
     * inputs become numbers when they parse; strings are trimmed.
     */
    private Object serializeFieldValue(GxFormNode node, Object value) {
        String type = node.getNormalizedType();

        if (node.isHiddenField()) {
            return value == null ? JSONObject.NULL : value;
        }

        if ("checkbox".equals(type)) {
            return GxFormJson.asBoolean(value, false);
        }
        if ("select".equals(type) && GxFormJson.asBoolean(node.getProps().opt("multiple"), false)) {
            if (value instanceof JSONArray) {
                return GxFormJson.copyArray((JSONArray) value);
            }
            return new JSONArray();
        }

        String inputType = GxFormJson.firstNonEmpty(
            GxFormJson.optString(node.getProps(), "inputType"),
            GxFormJson.optString(node.getProps(), "type"),
            type
        );
        if ("integer".equals(inputType) || "int".equals(inputType)) {
            Integer parsed = GxFormJson.asInteger(value);
            // Unparsable input is sent raw rather than dropped, so "12a" stays the string "12a".
            return parsed == null ? rawOrNull(value) : parsed;
        }
        if ("number".equals(inputType)) {
            Double parsed = GxFormJson.asDouble(value);
            return parsed == null ? rawOrNull(value) : parsed;
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String) {
            return ((String) value).trim();
        }
        return value;
    }

    /**
     * Copies each bound control's current state into values, skipping select views whose data
     * already lives in values.
     */
    private void syncFieldsFromViews() {
        for (FieldBinding binding : fieldBindings.values()) {
            Object value = binding.readValue();
            if (value != FieldBinding.SKIP) {
                GxFormJson.setIn(values, binding.path, value);
            }
        }
    }

    /**
     * Gives each active field a starting value where values has none and makes sure each named
     * repeater path holds an array. Rows inside repeaters are not visited here; their fields get
     * defaults from valueOrDefault when rendered.
     */
    private void ensureDefaults() {
        if (schema == null) {
            return;
        }
        ensureDefaultsForNode(schema.getRoot(), new ArrayList<>());
    }

    private void ensureDefaultsForNode(GxFormNode node, List<Object> scopePath) {
        if (!node.isActive()) {
            return;
        }
        if (node.isContainer()) {
            String name = node.getName();
            List<Object> path = name == null ? scopePath : GxFormJson.append(scopePath, name);
            for (GxFormNode child : node.getChildren()) {
                ensureDefaultsForNode(child, path);
            }
        } else if (node.isRepeater()) {
            String name = node.getName();
            if (name == null) {
                return;
            }
            List<Object> path = GxFormJson.append(scopePath, name);
            if (!(GxFormJson.getIn(values, path) instanceof JSONArray)) {
                GxFormJson.setIn(values, path, new JSONArray());
            }
        } else if (node.isField()) {
            String name = node.getName();
            if (name == null) {
                return;
            }
            List<Object> path = GxFormJson.append(scopePath, name);
            if (GxFormJson.getIn(values, path) == null) {
                String type = node.getNormalizedType();
                // A checkbox always gets a Boolean, false when there is no usable default; a
                // multi-select gets its default only if that is an array, else an empty array;
                // other fields stay absent without a default.
                if ("checkbox".equals(type)) {
                    GxFormJson.setIn(values, path, GxFormJson.asBoolean(defaultValue(node), false));
                } else if ("select".equals(type) && GxFormJson.asBoolean(node.getProps().opt("multiple"), false)) {
                    Object defaultValue = defaultValue(node);
                    GxFormJson.setIn(values, path, defaultValue instanceof JSONArray ? defaultValue : new JSONArray());
                } else {
                    Object defaultValue = defaultValue(node);
                    if (defaultValue != null) {
                        GxFormJson.setIn(values, path, defaultValue);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored value, or the default (storing it too) when none is stored; the result
     * may be null.
     */
    private Object valueOrDefault(List<Object> path, GxFormNode node) {
        Object existing = GxFormJson.getIn(values, path);
        if (existing == null) {
            Object defaultValue = defaultValue(node);
            if (defaultValue != null) {
                GxFormJson.setIn(values, path, defaultValue);
            }
            return defaultValue;
        }
        return existing;
    }

    /**
     * The default comes from the first present, non-null key in this order, so props with default
     * 5 and value 7 yield 5.
     */
    private Object defaultValue(GxFormNode node) {
        return firstExisting(node.getProps(), "defaultValue", "default_value", "default", "value");
    }

    /**
     * Inserts an empty object at index, clamped to 0..length, by copying into a new array. With
     * rows [r0, r1], index 0 gives [new, r0, r1] and index 2 gives [r0, r1, new]; the loop runs
     * one past the end so the append case has a slot. It then notifies and redraws so row numbers
     * and captured indexes stay current.
     */
    private void addRepeaterRow(List<Object> arrayPath, int index) {
        JSONArray rows = arrayAt(arrayPath);
        JSONArray updated = new JSONArray();
        int insertAt = Math.max(0, Math.min(index, rows.length()));
        for (int i = 0; i <= rows.length(); i++) {
            if (i == insertAt) {
                updated.put(new JSONObject());
            }
            if (i < rows.length()) {
                updated.put(rows.opt(i));
            }
        }
        GxFormJson.setIn(values, arrayPath, updated);
        notifyValueChanged();
        render();
    }

    /**
     * Copies every row except index into a new array; an index out of range leaves the rows as
     * they were, though the listener still fires and the form redraws.
     */
    private void removeRepeaterRow(List<Object> arrayPath, int index) {
        JSONArray rows = arrayAt(arrayPath);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (i != index) {
                updated.put(rows.opt(i));
            }
        }
        GxFormJson.setIn(values, arrayPath, updated);
        notifyValueChanged();
        render();
    }

    /**
     * Returns the array at path, replacing anything else there, a missing value included, with a
     * new empty array stored into values, so callers can rely on the array being part of the tree.
     */
    private JSONArray arrayAt(List<Object> path) {
        Object value = GxFormJson.getIn(values, path);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray array = new JSONArray();
        GxFormJson.setIn(values, path, array);
        return array;
    }

    /**
     * Options may sit under any of these keys; the first present one is handed to
     * GxFormOption.fromUnknown.
     */
    private List<GxFormOption> optionsFor(GxFormNode node) {
        Object options = firstExisting(node.getProps(), "options", "items", "values", "choices", "staticOptions");
        return GxFormOption.fromUnknown(options);
    }

    private View unknownView(GxFormNode node) {
        return messageView("Неизвестный тип ноды", node.getType() + " (id: " + node.getId() + ")");
    }

    /**
     * Boxed notice used for unknown nodes, nameless fields and repeaters, and the missing schema;
     * the body is left out when blank.
     */
    private View messageView(String title, String body) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setPadding(dp(14), dp(14), dp(14), dp(14));
        layout.setBackground(drawable("gxform_panel_background"));
        layout.addView(text(title, 15, "gxform_text_primary", true), fullWrap());
        if (GxFormJson.trimToNull(body) != null) {
            layout.addView(withTopMargin(text(body, 13, "gxform_text_secondary", false), 5));
        }
        return layout;
    }

    /**
     * The count is the number of distinct error paths from the last failed save.
     */
    private View errorSummary() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setPadding(dp(12), dp(10), dp(12), dp(10));
        layout.setBackground(drawable("gxform_input_error_background"));
        layout.addView(text("Незаполненные обязательные поля: " + errorsByPath.size(), 14, "gxform_error", true), fullWrap());
        return layout;
    }

    /**
     * sp sets the text size; line spacing gets 2 dp extra and font padding is off.
     */
    private TextView text(String value, int sp, String colorName, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(value);
        textView.setTextSize(sp);
        textView.setTextColor(color(colorName));
        textView.setIncludeFontPadding(false);
        textView.setLineSpacing(dp(2), 1);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    private Button secondaryButton(String text) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(color("gxform_brand_primary"));
        button.setBackground(drawable("gxform_button_secondary_background"));
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        return button;
    }

    /**
     * Public so a host can make a button styled like the form; nothing inside the form calls it.
     */
    public Button createPrimaryButton(String text) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(0xffffffff);
        button.setBackground(drawable("gxform_button_primary_background"));
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(14), 0, dp(14), 0);
        return button;
    }

    private LayoutParams fullWrap() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Replaces the view's layout params with full-width, wrap-height ones plus a top margin in dp,
     * which the parent LinearLayout then uses on addView.
     */
    private View withTopMargin(View view, int topDp) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(topDp), 0, 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Picks the soft keyboard. Multi-line types win over any inputType; otherwise the first
     * matching name decides, and unknown names get plain text with sentence capitals.
     */
    private int inputTypeFor(GxFormNode node) {
        String inputType = GxFormJson.firstNonEmpty(
            GxFormJson.optString(node.getProps(), "inputType"),
            GxFormJson.optString(node.getProps(), "type"),
            node.getNormalizedType()
        );
        if ("textarea".equals(node.getNormalizedType()) || "editorjs".equals(node.getNormalizedType())) {
            return android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        if ("password".equals(inputType)) {
            return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if ("email".equals(inputType)) {
            return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        if ("url".equals(inputType)) {
            return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI;
        }
        if ("tel".equals(inputType) || "phone".equals(inputType)) {
            return android.text.InputType.TYPE_CLASS_PHONE;
        }
        if ("integer".equals(inputType) || "int".equals(inputType)) {
            return android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if ("number".equals(inputType)) {
            return android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if ("date".equals(inputType) || "datetime".equals(inputType) || "datetime-local".equals(inputType)) {
            return android.text.InputType.TYPE_CLASS_DATETIME;
        }
        return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }

    /**
     * Shallow copy of source keys into target; a later key overwrites an earlier one, so two
     * unnamed groups both holding a field x leave the second one's value.
     */
    private void merge(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        JSONArray names = source.names();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i);
            try {
                target.put(key, source.opt(key));
            } catch (JSONException ignored) {
                // Keys come from an existing JSONObject, so put does not throw.
            }
        }
    }

    /**
     * Sends a GxFormJson.copyObject result, not the live field, to the listener.
     */
    private void notifyValueChanged() {
        if (onValueChangeListener != null) {
            onValueChangeListener.onGxFormValueChanged(this, GxFormJson.copyObject(values));
        }
    }

    private boolean isRequired(GxFormNode node) {
        return GxFormJson.asBoolean(node.getProps().opt("required"), false);
    }

    /**
     * Only null, JSON null, blank strings and empty arrays count as empty; false and 0 do not, so
     * a required number field holding 0 passes.
     */
    private boolean isEmpty(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        return false;
    }

    /**
     * Keeps a raw value for the payload but turns Java null into JSON null so the key still
     * appears.
     */
    private Object rawOrNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Returns the value of the first key that is present and not JSON null, or null when none is
     * or props is null.
     */
    private Object firstExisting(JSONObject props, String... keys) {
        if (props == null) {
            return null;
        }
        for (String key : keys) {
            if (props.has(key) && !props.isNull(key)) {
                return props.opt(key);
            }
        }
        return null;
    }

    private Integer intObject(Object value) {
        return GxFormJson.asInteger(value);
    }

    /**
     * Falls back when the key is missing or GxFormJson.asInteger cannot read it.
     */
    private int intProp(JSONObject props, String key, int fallback) {
        Integer value = intObject(firstExisting(props, key));
        return value == null ? fallback : value;
    }

    private int readGap(GxFormNode node, int fallback) {
        return intProp(node.getProps(), "gap", fallback);
    }

    /**
     * Null and JSON null give an empty string; anything else goes through String.valueOf.
     */
    private String asString(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * Accepts only exact whole numbers within int range: integral boxes by range, other Numbers
     * only when whole, text only as an optional sign followed by digits. "+007" gives 7, "12.0"
     * gives null, 5.0 gives 5, "3000000000" gives null.
     */
    private Integer strictInteger(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            long parsed = ((Number) value).longValue();
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                return null;
            }
            return (int) parsed;
        }
        if (value instanceof Number) {
            double parsedDouble = ((Number) value).doubleValue();
            if (Math.rint(parsedDouble) != parsedDouble || parsedDouble < Integer.MIN_VALUE || parsedDouble > Integer.MAX_VALUE) {
                return null;
            }
            return (int) parsedDouble;
        }
        String text = GxFormJson.trimToNull(String.valueOf(value));
        if (text == null || !text.matches("^[+-]?\\d+$")) {
            return null;
        }
        // Long.parseLong still throws for digit strings beyond long range, which the catch turns
        // into null.
        try {
            long parsed = Long.parseLong(text);
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                return null;
            }
            return (int) parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Drops the fraction on whole numbers for messages: 10.0 prints as 10 and 2.5 as 2.5.
     */
    private String trimNumber(double value) {
        if (Math.rint(value) == value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    /**
     * Colors and drawables are looked up by resource name through GxFormResources.
     */
    private int color(String resourceName) {
        return GxFormResources.color(getContext(), resourceName);
    }

    private Drawable drawable(String resourceName) {
        return GxFormResources.drawable(getContext(), resourceName);
    }

    /**
     * Converts dp to pixels with rounding: 14 dp at density 1.5 gives 21 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Links a rendered control to its node and path so its state can be read back into values.
     */
    private static final class FieldBinding {
        /**
         * Sentinel distinct from null: null is a real result for a radio group with nothing
         * checked, and sync writes it, while SKIP means the view has nothing to write.
         */
        static final Object SKIP = new Object();

        final GxFormNode node;
        final List<Object> path;
        final View view;
        final Map<Integer, String> radioValues;

        FieldBinding(GxFormNode node, List<Object> path, View view) {
            this(node, path, view, null);
        }

        FieldBinding(GxFormNode node, List<Object> path, View view, Map<Integer, String> radioValues) {
            this.node = node;
            // The path is copied, so later changes to the list passed in do not move the binding.
            this.path = new ArrayList<>(path);
            this.view = view;
            this.radioValues = radioValues;
        }

        /**
         * EditText is tested first; a select's plain TextView matches none of the branches and
         * returns SKIP.
         */
        Object readValue() {
            if (view instanceof EditText) {
                return ((EditText) view).getText().toString();
            }
            if (view instanceof CheckBox) {
                return ((CheckBox) view).isChecked();
            }
            if (view instanceof RadioGroup && radioValues != null) {
                // An unchecked group reports id -1, which is not in the map, so null is returned.
                return radioValues.get(((RadioGroup) view).getCheckedRadioButtonId());
            }
            return SKIP;
        }
    }
}
