/*
 * Renders text, product lines and check totals on the attached customer display through a shared
 * instance. Each display method looks up the display through EquipmentHelper and returns quietly
 * if none is configured. Otherwise it builds a chain of Completables (clear, move cursor, write)
 * and pushes it into a PublishSubject. The subject is drained with latest-wins backpressure and
 * throttleLast, so rapid updates collapse to the newest chain per window, and each surviving chain
 * is subscribed to run. openHelper must create the subject before any display call; closeHelper
 * completes it and clears the instance.
 */
package com.elderen.android.rmk.shared.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmNumber;
import com.elderen.android.sdk.equipment.CustomerDisplay;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CustomerDisplayHelper {

    /**
     * Throttle window in milliseconds: only the last chain emitted within each 100 ms window is
     * executed.
     */
    private static final long THROTTLE = 100;

    private static volatile CustomerDisplayHelper instance = null;

    /**
     * Reads the volatile field once; when it is null, opens a new helper under the class lock with
     * the platform context and returns it.
     */
    public static CustomerDisplayHelper instance() {
        CustomerDisplayHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (CustomerDisplayHelper.class) {
                instance = openHelper(ElderenPlatform.instance().getContext());
                return instance;
            }
        }
        return localInstance;
    }

    /**
     * Replaces any existing helper: the old subject is completed, then a new instance and subject
     * are created. A subscriber is attached that subscribes to each throttled Completable as it
     * arrives. An error in one chain is only printed by its own observer, so a failing display
     * command does not stop later updates.
     */
    public static CustomerDisplayHelper openHelper(Context context) {
        synchronized (CustomerDisplayHelper.class) {
            closeHelper();
            instance = new CustomerDisplayHelper(context);
            instance.customerDisplaySubject = PublishSubject.create();
            instance.customerDisplaySubject
                    .toFlowable(BackpressureStrategy.LATEST)
                    .throttleLast(THROTTLE, TimeUnit.MILLISECONDS)
                    .subscribe(new DisposableSubscriber<CompletableSource>() {
                        @Override
                        public void onNext(CompletableSource completableSource) {
                            completableSource.subscribe(new DisposableCompletableObserver() {
                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable t) {
                            t.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
        return instance;
    }

    /**
     * A completed PublishSubject ignores further onNext calls, so updates sent through a retained
     * old reference are dropped.
     */
    public static void closeHelper() {
        if (instance != null && instance.customerDisplaySubject != null) {
            instance.customerDisplaySubject.onComplete();
        }
        instance = null;
    }

    private Context context;

    /**
     * Receives one Completable per display request; it is non-null only after openHelper.
     */
    private PublishSubject<CompletableSource> customerDisplaySubject;

    private CustomerDisplayHelper(Context context) {
        this.context = context;
    }

    public void displayText(String text) {
        displayText(text, Gravity.START);
    }

    public void displayText(String text, int gravity) {
        CustomerDisplay customerDisplay = null;
        if ((customerDisplay = (CustomerDisplay) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)) == null)
            return;

        // Aligns the text on row 1 within the column rectangle 1 to 20 using Gravity.apply. With
        // Gravity.CENTER_HORIZONTAL and an 8-character text, left = 1 + (19 - 8) / 2 = 6, so
        // writing starts at column 6. The column is clamped to at least 1 for texts wider than the
        // row.
        Rect containerRect = new Rect(1, 1, 20, 1);
        Rect textRect = new Rect();
        Gravity.apply(gravity, text.length(), 1, containerRect, textRect);

        customerDisplaySubject.onNext(customerDisplay
                .clearDisplay()
                .andThen(customerDisplay.moveCursorPosition(Math.max(textRect.left, 1), 1))
                .andThen(customerDisplay.displayText(text, false)));
    }

    public void displayText(String headText, String topText, String bottomText, String footText) {
        CustomerDisplay customerDisplay = null;
        if ((customerDisplay = (CustomerDisplay) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)) == null)
            return;

        // Starts from a cleared screen and appends one step per non-empty part. The head goes at
        // the top-left, the top text right-aligned on the first row, the bottom text at the start
        // of the last row and the foot right-aligned on the last row. If every part is null or
        // empty, only the clear is sent.
        Completable completable = customerDisplay.clearDisplay();

        if (headText != null && !headText.isEmpty())
            completable = completable
                    .andThen(customerDisplay.moveCursorHome())
                    .andThen(customerDisplay.displayText(headText, false));

        if (topText != null && !topText.isEmpty())
            completable = completable
                    .andThen(customerDisplay.moveCursorPosition(Math.max(customerDisplay.getLineColumnCount() - topText.length(), 1), 1))
                    .andThen(customerDisplay.displayText(topText, false));

        if (bottomText != null && !bottomText.isEmpty())
            completable = completable
                    .andThen(customerDisplay.moveCursorPosition(1, customerDisplay.getLineCount()))
                    .andThen(customerDisplay.displayText(bottomText, false));

        if (footText != null && !footText.isEmpty())
            completable = completable
                    .andThen(customerDisplay.moveCursorPosition(Math.max(customerDisplay.getLineColumnCount() - footText.length(), 1), customerDisplay.getLineCount()))
                    .andThen(customerDisplay.displayText(footText, false));

        customerDisplaySubject.onNext(completable);
    }

    public void displayCheck(OrmCheck ormCheck) {
        CustomerDisplay customerDisplay = null;
        if ((customerDisplay = (CustomerDisplay) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)) == null)
            return;

        // The text is '=' followed by the formatted fetchAmountWithVat result over the check's
        // product item list, written right-aligned on the last row after a clear.
        String totalAmountStr = String.format(Locale.getDefault(), "=%s",
                NumberHelper.standartFormat(
                        OrmCheck.OrmProductItem.fetchAmountWithVat(ormCheck.getProductItemList(), ormCheck.isAmountIncludeVat())));

        Completable completable = customerDisplay.clearDisplay()
                .andThen(customerDisplay.moveCursorPosition(Math.max(customerDisplay.getLineColumnCount() - totalAmountStr.length(), 1), customerDisplay.getLineCount()))
                .andThen(customerDisplay.displayText(totalAmountStr, false));

        customerDisplaySubject.onNext(completable);
    }

    public void displayProductItem(OrmCheck ormCheck, OrmCheck.OrmProductItem ormProductItem) {
        CustomerDisplay customerDisplay = null;
        if ((customerDisplay = (CustomerDisplay) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)) == null)
            return;

        // Derives the name, quantity, discounted unit price and the whole check's amount, then
        // delegates to the four-value overload, which repeats the display lookup.
        displayProductItem(StringHelper.toString(ormProductItem),
                ormProductItem.getQuantity(),
                OrmCheck.OrmProductItem.fetchPriceWithDiscount(ormProductItem, ormCheck.isAmountIncludeVat()),
                OrmCheck.OrmProductItem.fetchAmountWithVat(ormCheck.getProductItemList(), ormCheck.isAmountIncludeVat()));
    }

    public void displayProductItem(ProductItem ormProductItem, OrmNumber totalAmount) {
        CustomerDisplay customerDisplay = null;
        if ((customerDisplay = (CustomerDisplay) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)) == null)
            return;

        // Same as above for a ProductItem, with the total supplied by the caller.
        displayProductItem(StringHelper.toString(ormProductItem),
                ormProductItem.getQuantity(),
                ProductItem.fetchPriceWithDiscount(ormProductItem),
                totalAmount);
    }

    public void displayProductItem(String productName, OrmNumber totalAmount) {
        CustomerDisplay customerDisplay = null;
        if ((customerDisplay = (CustomerDisplay) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)) == null)
            return;

        // A name longer than the row is cut to one less than the row width, so a 25-character name
        // on a 20-column display keeps its first 19 characters. A name exactly as wide as the row
        // is kept whole.
        if (productName.length() > customerDisplay.getLineColumnCount())
            productName = productName.substring(0, customerDisplay.getLineColumnCount() - 1);

        String totalAmountStr = String.format(Locale.getDefault(), "=%s",
                NumberHelper.standartFormat(totalAmount));

        // The name is written from the home position and the total right-aligned on the last row.
        Completable completable = customerDisplay
                .clearDisplay()
                .andThen(customerDisplay
                        .moveCursorHome())
                .andThen(customerDisplay
                        .displayText(productName, false))
                .andThen(customerDisplay
                        .moveCursorPosition(Math.max(customerDisplay.getLineColumnCount() - totalAmountStr.length(), 1), customerDisplay.getLineCount()))
                .andThen(customerDisplay
                        .displayText(totalAmountStr, false));

        customerDisplaySubject.onNext(completable);
    }

    public void displayProductItem(String productName,
                                   OrmNumber quantity,
                                   OrmNumber pricePerUnit,
                                   OrmNumber totalAmount) {
        CustomerDisplay customerDisplay = null;
        if ((customerDisplay = (CustomerDisplay) EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.CUSTOMER_DISPLAY)) == null)
            return;

        if (productName.length() > customerDisplay.getLineColumnCount())
            productName = productName.substring(0, customerDisplay.getLineColumnCount() - 1);

        // The "QxP" string is written at column 1 of the last row, and only when it and the total
        // together are shorter than a row. For example, strings of 8 and 7 characters give 15 <
        // 20, so both show; otherwise only the total appears.
        String quantityAndPriceStr = String.format(Locale.getDefault(), "%sx%s",
                StringHelper.toString(quantity),
                NumberHelper.roundFormat(pricePerUnit));

        String totalAmountStr = String.format(Locale.getDefault(), "=%s",
                NumberHelper.standartFormat(totalAmount));

        Completable completable = customerDisplay
                .clearDisplay()
                .andThen(customerDisplay
                        .moveCursorHome())
                .andThen(customerDisplay
                        .displayText(productName, false));
        if (!quantityAndPriceStr.isEmpty() && (quantityAndPriceStr.length() + totalAmountStr.length()) < customerDisplay.getLineColumnCount())
            completable = completable
                    .andThen(customerDisplay
                            .moveCursorPosition(1, customerDisplay.getLineCount()))
                    .andThen(customerDisplay
                            .displayText(quantityAndPriceStr, false));
        completable = completable
                .andThen(customerDisplay
                        .moveCursorPosition(Math.max(customerDisplay.getLineColumnCount() - totalAmountStr.length(), 1), customerDisplay.getLineCount()))
                .andThen(customerDisplay
                        .displayText(totalAmountStr, false));

        customerDisplaySubject.onNext(completable);
    }
}
