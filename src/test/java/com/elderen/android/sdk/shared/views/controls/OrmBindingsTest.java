/*
 * Runs under Robolectric and checks two-way binding between edit and spinner controls and fields
 * of a model or a map, plus the decimal and percent formatters those controls use. Each test
 * builds its own model or map and registers a control with an observable for one field. It then
 * changes the control and the model in turn and asserts what the other side holds. The formatter
 * test switches the default locale to Russian and restores the saved one in finally, so no other
 * test runs under it.
 */
package com.elderen.android.sdk.shared.views.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmPercentFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Controls bound to a model's fields, as the detail screens bind them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrmBindingsTest {

    /**
     * Gives the controls the app theme; JUnit builds a new test instance, and so a new context,
     * for each test method.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void editIsWrittenToTheModelFieldAndFieldChangesAreShown() {
        OrmFile file = new OrmFile();
        file.setName("Старое");
        // Clears any dirty state left by the setup write, so the isDirty assertion below can only
        // pass because of the control's edit.
        file.resetDirty();
        List<String> heard = new ArrayList<>();
        OrmEditTextView<String> etName = new OrmEditTextView<>(context, null);
        // The listener receives the old and new value of each change and records them as
        // "old>new"; the formatter converts between the String field and the shown text.
        etName.register(new OrmModelObservable<>(file, "name"), (oldValue, newValue) -> heard.add(oldValue + ">" + newValue), new OrmStringFormatter());
        assertEquals("Старое", etName.getText().toString());

        etName.setText("Новое Имя");
        // Through the setter: the search name follows and the model is dirty.
        assertEquals("Новое Имя", file.getName());
        // The search name follows as the lower-cased name: "Новое Имя" gives "новое имя".
        assertEquals("новое имя", file.getSearchName());
        assertTrue(file.isDirty());
        assertEquals("Старое>Новое Имя", heard.get(0));

        // While the field is being edited, typing the text shown on focus back is an edit too.
        etName.requestFocus();
        // The first edit writes "Третье"; the second returns to the text shown when focus arrived,
        // and that must still be written, or the model would keep "Третье".
        etName.setText("Третье");
        etName.setText("Новое Имя");
        assertEquals("Новое Имя", file.getName());
        etName.clearFocus();

        // A write through the model's setter reaches the control through the observable and
        // replaces its text.
        file.setName("Из модели");
        assertEquals("Из модели", etName.getText().toString());

        // A column without a setter is written in place and still announced.
        OrmEditTextView<String> etDescription = new OrmEditTextView<>(context, null);
        OrmModelObservable<OrmFile, String> description = new OrmModelObservable<>(file, "description");
        etDescription.register(description, null, new OrmStringFormatter());
        List<String> described = new ArrayList<>();
        // This observer is registered after the control and still hears the control's write, so
        // the observable announces a change to every observer it holds.
        description.registerObserver((oldValue, newValue) -> described.add(newValue));
        etDescription.setText("Фото витрины");
        assertEquals("Фото витрины", description.get());
        assertEquals("Фото витрины", described.get(0));
    }

    @Test
    public void rejectedEditLeavesTheFieldAndShowsTheReason() {
        OrmMap<String, Object> holder = new OrmMap<>();
        holder.put("quantity", OrmDecimal.ONE);
        OrmEditTextView<OrmDecimal> etQuantity = new OrmEditTextView<>(context, null);
        etQuantity.register(new OrmMapObservable<>(holder, "quantity"), null, new OrmDecimalFormatter());
        // The validator accepts values up to 10 inclusive, so 2.5 passes and 12 fails; the message
        // becomes the control's error when a value is refused.
        etQuantity.getController().addValueValidator(value -> ValidationResult.newInstance(value.compareTo(OrmDecimal.valueOf(10)) <= 0, "Не больше 10"));

        etQuantity.setText("2,5");
        assertEquals(OrmDecimal.valueOf("2.5"), holder.get("quantity"));
        assertNull(etQuantity.getError());

        etQuantity.setText("12");
        // A refused value is never written, so the map keeps the last accepted 2.5.
        assertEquals(OrmDecimal.valueOf("2.5"), holder.get("quantity"));
        assertEquals("Не больше 10", etQuantity.getError().toString());

        // Half-typed input is no value yet: the field keeps what it holds.
        etQuantity.setText("-");
        assertEquals(OrmDecimal.valueOf("2.5"), holder.get("quantity"));
    }

    @Test
    public void spinnerPickIsWrittenAndFollowsTheModel() {
        OrmFile file = new OrmFile();
        OrmSpinnerView<OrmModel.SyncState> spSyncState = new OrmSpinnerView<>(context, null);
        // The adapter lists the SyncState constants in declaration order, so a position is an
        // ordinal: the asserts take position 1 as VERIFIED and position 0 as LOCAL.
        spSyncState.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, OrmModel.SyncState.values()));
        // With no listener and no formatter, the selected item itself is what gets written to the
        // field.
        spSyncState.register(new OrmModelObservable<>(file, "sync_state"), null, null);
        assertEquals(0, spSyncState.getSelectedItemPosition());

        spSyncState.setSelection(1);
        assertEquals(OrmModel.SyncState.VERIFIED, file.getSyncState());

        file.setSyncState(OrmModel.SyncState.LOCAL);
        assertEquals(0, spSyncState.getSelectedItemPosition());
    }

    @Test
    public void decimalFormatterRoundTrip() {
        Locale locale = Locale.getDefault();
        // Under the Russian locale the formatters use a comma as decimal separator and a no-break
        // space for grouping; the saved locale is restored in finally.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            OrmDecimalFormatter formatter = new OrmDecimalFormatter();
            // A plain space is accepted as grouping separator on input, although the view output
            // uses a no-break space.
            OrmDecimal value = formatter.parse("1 234,5678");
            assertEquals(OrmDecimal.valueOf("1234.5678"), value);
            assertEquals(value, formatter.parse(formatter.rawFormat(value)));
            // rawFormat keeps all four fraction digits and no grouping, while viewFormat groups
            // thousands and rounds to three digits: 1234.5678 gives 1 234,568.
            assertEquals("1234,5678", formatter.rawFormat(value));
            assertEquals("1\u00A0234,568", formatter.viewFormat(value));
            // A point is also read as the decimal separator, and "3.0" parses to a value equal to
            // 3.
            assertEquals(OrmDecimal.valueOf(3), formatter.parse("3.0"));
            assertEquals(OrmDecimal.ZERO, formatter.parse(""));
            // a percent is kept as a fraction: typed and edited as 12,5
            OrmPercentFormatter percent = new OrmPercentFormatter();
            // The percent sign is dropped and the number divided by 100: "12,5 %" gives 0.125, and
            // rawFormat multiplies it back to "12,5".
            assertEquals(OrmDecimal.valueOf("0.125"), percent.parse("12,5 %"));
            assertEquals("12,5", percent.rawFormat(OrmDecimal.valueOf("0.125")));
            try {
                // Trailing text that is not part of a number makes parse throw
                // NumberFormatException instead of returning the leading 12.
                formatter.parse("12 шт");
                fail();
            } catch (NumberFormatException expected) {
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}
