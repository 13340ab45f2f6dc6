/*
 * Shows an editable note for the check held by the parent fragment and writes the note back to
 * that check when the user confirms. On first creation the check's current note is copied into
 * this dialog's own "note" value. The text field is bound to that same key in the data holder, so
 * typing updates the note directly. Enter, the keyboard's Done action and the apply button all
 * clear focus, copy the value to the check and dismiss. The close icon dismisses without copying,
 * so the check's note stays unchanged.
 */
package com.elderen.android.rmk.processcheck.shared;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;

public class ProcessCheckNoteDialog extends OrmDialogFragment {

    private OrmEditTextView<String> etNote;

    public static ProcessCheckNoteDialog newInstance() {
        return new ProcessCheckNoteDialog();
    }

    /**
     * The check is read from the parent's value under "object" on every call; this dialog keeps no
     * reference of its own.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    private String getNote() {
        return getValue("note", "");
    }

    private void setNote(String note) {
        setValue("note", note);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copying only when there is no saved state seeds the field once, so a recreated dialog
        // does not reload the check's note over the state it restores.
        if (savedInstanceState == null && getCheck() != null) {
            setNote(getCheck().getNote());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_process_check_note, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.msg_check_note);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        etNote = view.findViewById(R.id.et_note);
        // The "note" key here must match getNote and setNote, because the field writes into the
        // same data holder entry that confirmation reads.
        etNote.register(
                new OrmMapObservable<>(getDataHolder(), "note"),
                null,
                new OrmStringFormatter()
        );
        etNote.setOnEditorActionListener((v, actionId, event) -> {
            // A key event carrying Enter, or the Done action, confirms; any other action returns
            // false so the field handles it normally.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                // Focus is cleared first so editing in the field has ended before the note is read
                // from the data holder.
                etNote.clearFocus();
                setResult(getNote());
                getDialog().dismiss();
                return true;
            }
            return false;
        });

        Button bnApply = view.findViewById(R.id.bn_apply);
        bnApply.setOnClickListener(v0 -> {
            etNote.clearFocus();
            setResult(getNote());
            getDialog().dismiss();
        });
    }

    /**
     * Writes straight into the parent's check object, so the parent sees the change as soon as the
     * user confirms.
     */
    private void setResult(String value) {
        getCheck().setNote(value);
    }
}
