/*
 * Shows a blocking android.app.ProgressDialog while a long operation runs. newInstance stores the
 * title and message resource ids, the indeterminate flag and the style in the fragment arguments.
 * onCreateDialog reads them back under the same keys to build the dialog, so a fragment the system
 * recreates shows the same dialog. While the dialog is shown, the caller may change its title,
 * message and progress through the setters, which do nothing when no dialog exists.
 */
package com.elderen.android.sdk.shared.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A progress dialog that the user can't cancel, shown while a long operation runs. Its dialog is
 * an android.app.ProgressDialog, whose progress the caller may update.
 */
public class ProgressDialogFragment extends OrmDialogFragment {

    /**
     * Spinner style with indeterminate progress, for work whose length is unknown.
     */
    public static ProgressDialogFragment newInstance(int titleId, int messageId) {
        return newInstance(titleId, messageId, true, ProgressDialog.STYLE_SPINNER);
    }

    /**
     * @param progressStyle ProgressDialog.STYLE_SPINNER or STYLE_HORIZONTAL
     */
    public static ProgressDialogFragment newInstance(int titleId, int messageId, boolean indeterminate, int progressStyle) {
        Bundle arguments = new Bundle();
        arguments.putInt("titleId", titleId);
        arguments.putInt("messageId", messageId);
        arguments.putBoolean("indeterminate", indeterminate);
        arguments.putInt("progressStyle", progressStyle);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(arguments);
        // Making the fragment not cancelable keeps the back key from dismissing the dialog;
        // onCreateDialog also blocks taps outside it.
        fragment.setCancelable(false);
        return fragment;
    }

    @SuppressWarnings("deprecation")
    public void setDialogTitle(String title) {
        // getDialog is null before onCreateDialog has run and after dismissal, so a call then is
        // dropped rather than failing; the instanceof checks below are false for null in the same
        // way.
        if (getDialog() != null)
            getDialog().setTitle(title);
    }

    @SuppressWarnings("deprecation")
    public void setDialogMessage(String message) {
        if (getDialog() instanceof ProgressDialog)
            ((ProgressDialog) getDialog()).setMessage(message);
    }

    @SuppressWarnings("deprecation")
    public void setProgress(int progress) {
        // The value shows only in a dialog built with indeterminate false, and it is measured
        // against the dialog's maximum, which is 100 unless changed.
        if (getDialog() instanceof ProgressDialog)
            ((ProgressDialog) getDialog()).setProgress(progress);
    }

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // These keys and defaults match the ones newInstance writes; the title id is passed on as
        // a resource, while the message id is resolved to text first.
        dialog.setTitle(getValue("titleId", 0));
        dialog.setMessage(getString(getValue("messageId", 0)));
        dialog.setProgressStyle(getValue("progressStyle", ProgressDialog.STYLE_SPINNER));
        dialog.setIndeterminate(getValue("indeterminate", true));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
