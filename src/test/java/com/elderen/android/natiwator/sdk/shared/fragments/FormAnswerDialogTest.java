/*
 * Robolectric tests of FormAnswerDialog shown in a ContainerActivity, with the form's fields
 * loaded from a StubServer whose URL is set in RestClient.SERVER_URL. await polls a condition
 * while running the main looper, and findEditTexts collects the text fields from the dialog's view
 * tree. The test finds two fields and confirms a partly filled form is refused with nothing
 * stored. It then fills both fields and checks that the dialog closes and the server holds exactly
 * one answer with the question.
 */
package com.elderen.android.natiwator.sdk.shared.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.network.RestClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubData;
import stubs.server.StubServer;

/**
 * The "ask a question" form: its fields come from the server, and the answer goes back to it
 * once every field is filled in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class FormAnswerDialogTest {
    /**
     * Started for each test; getData().rows("FormAnswer") shows what the dialog sent.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(StubData.load(Paths.get("stubs/server/seed.json"), false), 0).start();
        System.setProperty(RestClient.SERVER_URL, "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty(RestClient.SERVER_URL);
        server.stop();
    }

    /**
     * Up to 100 rounds of a 50 ms sleep followed by a main-looper idle. It returns silently when
     * time runs out, so callers assert the condition afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theAnswerIsSentWhenItsFieldsAreFilledIn() throws Exception {
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)).setup().get();
        // The form id names a form that seed.json must hold.
        FormAnswerDialog dialog = FormAnswerDialog.newInstance("ask-question-mobile-app");
        activity.showDialog(dialog);
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        List<EditText> fields = new ArrayList<>();
        // The fields arrive from the server after the dialog is shown, so the list is rebuilt each
        // round until it holds two.
        await(() -> {
            fields.clear();
            findEditTexts(alert.getWindow().getDecorView(), fields);
            return fields.size() == 2;
        });
        assertEquals(2, fields.size());

        // an empty question is refused and the form stays open
        fields.get(0).setText("user@example.org");
        // With only the first field filled, the click must not send anything. The 300 ms sleep
        // gives a request time to arrive, so that the empty FormAnswer list proves none was sent.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(alert.isShowing());
        assertTrue(server.getData().rows("FormAnswer").isEmpty());

        // With both fields filled the form is sent, and the dialog closes only after that, which
        // await waits for.
        fields.get(1).setText("Как закрыть смену?");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !alert.isShowing());
        assertFalse(alert.isShowing());
        List<JsonObject> answers = server.getData().rows("FormAnswer");
        assertEquals(1, answers.size());
        assertEquals("Как закрыть смену?", answers.get(0).get("question").getAsString());
    }

    /**
     * Depth-first walk in child order, so index 0 and 1 follow the form's field layout.
     */
    private static void findEditTexts(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findEditTexts(((ViewGroup) view).getChildAt(i), found);
    }
}
