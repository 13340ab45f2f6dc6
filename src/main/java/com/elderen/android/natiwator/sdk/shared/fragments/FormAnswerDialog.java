/*
 * Shows a dialog whose input fields are built from a form description fetched with GET
 * /api/Form/<code>, then posts the typed values as one JSON object to /api/Form/<code>/answers.
 * The form code travels in the fragment arguments, so it survives recreation, and newInstance is
 * where it is set. Both requests run on the io scheduler and report on the main thread. Both are
 * held in one CompositeDisposable that onDestroy clears. fieldViews links loading and sending:
 * each EditText carries its field name in its tag, which send turns into the JSON property name.
 */
package com.elderen.android.natiwator.sdk.shared.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A form of the server (e.g. "ask-question-mobile-app"): its fields are fetched from the server,
 * the user fills them in, and the answer goes back to the server, which acknowledges it.
 */
public class FormAnswerDialog extends OrmDialogFragment {

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Filled in field order when the form arrives; until then it is empty and a send posts an
     * empty object.
     */
    private final List<EditText> fieldViews = new ArrayList<>();

    private LinearLayout fieldLayout;

    public static FormAnswerDialog newInstance(String formCode) {
        Bundle arguments = new Bundle();
        BundleHelper.put(null, arguments, "formCode", formCode);
        FormAnswerDialog dialog = new FormAnswerDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    private String getFormCode() {
        return getValue("formCode");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        fieldLayout = new LinearLayout(requireContext());
        fieldLayout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels and truncated: at density 2.625 this is 42 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        fieldLayout.setPadding(padding, padding, padding, 0);

        // Null listeners still create both buttons. The positive one receives its own click
        // listener in the show listener, because getButton returns the button only once the dialog
        // is shown.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.action_ask_question)
                .setView(fieldLayout)
                .setPositiveButton(R.string.action_send, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        // The send button keeps the dialog open until the server has taken the answer.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> send()));

        // The form is requested while the dialog is being built, so the fields appear some time
        // after it shows. getFormCode is read on the io thread from the arguments set in
        // newInstance.
        disposables.add(Single.fromCallable(() -> RestClient.get("/api/Form/" + getFormCode(), null).getAsJsonObject())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(form -> {
                    // A form without a title keeps the title set in the builder.
                    if (form.has("title"))
                        dialog.setTitle(form.get("title").getAsString());
                    // Every field needs a title and a name. For a field with title Email and name
                    // email, the box shows Email as its hint and carries email as its tag.
                    for (JsonElement field : form.getAsJsonArray("fields")) {
                        EditText editText = new EditText(requireContext());
                        editText.setHint(field.getAsJsonObject().get("title").getAsString());
                        editText.setTag(field.getAsJsonObject().get("name").getAsString());
                        fieldLayout.addView(editText);
                        fieldViews.add(editText);
                    }
                }, this::showError));
        return dialog;
    }

    /**
     * Sends the fields' values to the server as the form's answer.
     */
    private void send() {
        final JsonObject answer = new JsonObject();
        // Property names come from the tags set when the form loaded. Two fields with the same
        // name leave only the later value, because addProperty overwrites.
        for (EditText editText : fieldViews)
            answer.addProperty((String) editText.getTag(), editText.getText().toString());
        // answer is final because the lambda captures it; it is built on the main thread before
        // the post runs on io.
        disposables.add(Single.fromCallable(() -> RestClient.post("/api/Form/" + getFormCode() + "/answers", answer))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The reply may be any JSON value; only an object with a message shows a
                    // toast, and the dialog closes either way.
                    if (result.isJsonObject() && result.getAsJsonObject().has("message"))
                        Toast.makeText(requireContext(), result.getAsJsonObject().get("message").getAsString(), Toast.LENGTH_LONG).show();
                    // The allowing-state-loss variant avoids an IllegalStateException when the
                    // reply arrives after the activity has saved its state.
                    dismissAllowingStateLoss();
                }, this::showError));
    }

    private void showError(Throwable throwable) {
        // Used by the error path of both requests; the context check skips the toast once the
        // fragment has been detached.
        if (getContext() != null)
            Toast.makeText(getContext(), StaticHelper.localizeThrowable(throwable), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        // Disposing the running requests keeps their callbacks from touching a destroyed fragment.
        disposables.clear();
        super.onDestroy();
    }
}
