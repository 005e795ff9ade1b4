/*
 * Shows up to three text boxes in a dialog-style activity and returns what was typed as a String
 * array extra under EXTRA_ENTRIES. The number of visible boxes is the larger of the entries and
 * hints array lengths, capped at 3; entries prefill the boxes and hints set their placeholder
 * text. OK returns one string per visible box with RESULT_OK; Cancel returns RESULT_CANCELED with
 * no data.
 */
package com.garnotra.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * An activity that dialog's for user input, that is returned back through the result.
 * Allows up to 3 entry boxes.
 *
 * Use <code>show()</code> to start this activity.
 *
 */
public class EntryDialog extends Activity {

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_ENTRIES = "entries";

    public static final String EXTRA_HINT = "hint";

    private static final String LOGTAG = EntryDialog.class.getSimpleName();

    private int mEntryCount;

    public static void show(Activity caller, int requestCode) {
        // With no title, entries or hints, no boxes are shown and OK returns an empty array.
        show(caller, requestCode, null, null, null);
    }

    public static void show(Activity caller, int requestCode, String title, String[] entries,
            String[] hint) {
        Intent intent = new Intent(caller, EntryDialog.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ENTRIES, entries);
        intent.putExtra(EXTRA_HINT, hint);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String[] entries = intent.getStringArrayExtra(EXTRA_ENTRIES);
        String[] hints = intent.getStringArrayExtra(EXTRA_HINT);
        // requestWindowFeature must come before setContentView, which is why the title is handled
        // first.
        if (TextUtils.isEmpty(title)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        setContentView(R.layout.dialog_entry);

        if (entries == null) {
            entries = new String[0];
        }
        if (hints == null) {
            hints = new String[0];
        }
        // For example, one entry and one hint give 1 box, while five entries give min(5, 3) = 3.
        mEntryCount = Math.min(Math.max(entries.length, hints.length), 3);

        int id;
        EditText view;
        for (int i = 0; i < mEntryCount; ++i) {
            // Maps index 0, 1 and 2 to the three fixed EditText ids in the layout.
            id = i == 0 ? R.id.text1 : (i == 1 ? R.id.text2 : R.id.text3);
            view = (EditText) findViewById(id);
            view.setVisibility(View.VISIBLE);
            if (i < entries.length && !TextUtils.isEmpty(entries[i])) {
                view.setText(entries[i]);
            }
            if (i < hints.length && !TextUtils.isEmpty(hints[i])) {
                view.setHint(hints[i]);
            }
        }

    }

    public void onOkPressed(View view) {
        Intent intent = new Intent();
        // Sized to the visible box count; an untouched box contributes an empty string, never
        // null.
        String[] entries = new String[mEntryCount];
        int id;
        EditText editText;
        for (int i = 0; i < mEntryCount; ++i) {
            id = i == 0 ? R.id.text1 : (i == 1 ? R.id.text2 : R.id.text3);
            editText = (EditText) findViewById(id);
            entries[i] = editText.getText().toString();
        }
        intent.putExtra(EXTRA_ENTRIES, entries);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onCancelPressed(View view) {
        // No result Intent is set, so callers must not read extras from a cancelled result.
        setResult(RESULT_CANCELED);
        finish();
    }
}
