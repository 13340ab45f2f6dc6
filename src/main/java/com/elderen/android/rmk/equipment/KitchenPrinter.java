/*
 * Prints checks on a kitchen printer through a predefined print template. print connects to the
 * device with retries; then, only for an OrmCheck, it compiles the KitchenCheck template with the
 * check and the current time, sends the formatted text to the device and cuts the paper. Any other
 * data, or a failed connection, ends in an error, and the whole chain runs on the printer's
 * scheduler.
 */
package com.elderen.android.rmk.equipment;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.sdk.equipment.impl.BasicPrinter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class KitchenPrinter extends BasicPrinter {

    public KitchenPrinter(final ClientHelper clientHelper) {
        super(clientHelper);
    }

    @Override
    public Maybe<?> print(final Object data) {
        // Delegates to the two-argument form with no description.
        return print(data, null);
    }

    @Override
    public Maybe<?> print(final Object data, final String description) {
        // A failed connection is retried up to 3 more times, and a null or false result becomes an
        // error. The outer retry resubscribes the whole chain up to 3 times, but only for errors
        // raised before printing starts, so the text is never printed again.
        final AtomicBoolean printStarted = new AtomicBoolean(false);
        return tryConnect().retry(3).toMaybe()
                .flatMap((Function<Boolean, MaybeSource<?>>) aBoolean -> {
                    // retry(3) above reacts only to errors, so a connection that reports null or
                    // false arrives here and is turned into an error.
                    if (aBoolean == null || !aBoolean) {
                        return Maybe.error(new Exception("Не удалось подключиться к принтеру"));
                    }
                    if (data instanceof OrmCheck) {
                        // The flag is set before printCheck is called, so an exception thrown
                        // inside printCheck already counts as started.
                        printStarted.set(true);
                        return Maybe.just(printCheck((OrmCheck) data));
                    } else {
                        return Maybe.error(new Exception(String.format("%s не может быть напечатан", StringHelper.toString(data, R.string.unavailable))));
                    }
                })
                .retry(3, throwable -> !printStarted.get()).subscribeOn(getScheduler());
    }

    /**
     * Returns true only after the text was sent and the paper cut; a failure in the DAO, in
     * template compilation or in the device surfaces as an exception, which print passes on as an
     * error of the Maybe.
     */
    private Boolean printCheck(OrmCheck check) throws Exception {
        final PrintTemplateDao printTemplateDao = (PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class);
        final OrmPrintTemplate template = printTemplateDao.getPredefined("KitchenCheck");
        final HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("object", check);
        // The template receives the check as object and the print time as currentDateTime,
        // formatted with the standard format.
        parameters.put("currentDateTime", DateTimeHelper.standartFormat(new DateTime()));

        final String formattingText = printTemplateDao.compile(template, parameters);
        getDevice().printFormattedText(formattingText);
        getDevice().cutPaper();

        return true;
    }

}
