/*
 * Prints documents on a cash register in a non-fiscal mode. Each printable document becomes a JSON
 * task of type nonFiscal, built from text and barcode items, and that task goes to the inherited
 * processJson. The public print method connects first, then picks one private builder by the
 * object's runtime type and, for shifts, by a mode string. The builders share the textJson and
 * barcodeJson helpers and repeat the same organization, tax-number and cashier blocks. Mark
 * handling is answered with true and never touches the device. synchronizeDevice runs three device
 * steps on the driver's scheduler: it aligns the register clock while its shift is closed,
 * reconciles the app's current shift with the register's shift state, and stores the register's
 * taxation types in OrmPreferences.
 */
package com.elderen.android.rmk.equipment;

import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.equipment.atol.AtolCashRegister;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.observers.DisposableMaybeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.obvonex.drivers10.fptr.Fptr;

/**
 * Relies on the superclass for tryConnect, getScheduler, getDevice, getClientHelper and
 * processJson. Everything this class prints is sent as a nonFiscal task.
 */
public class AtolNonFiscalCashRegister extends AtolCashRegister {
    /**
     * Passes the client helper straight to the superclass and keeps no extra state here.
     */
    public AtolNonFiscalCashRegister(ClientHelper clienthelper) {
        super(clienthelper);
    }

    /**
     * Also gives the superclass an existing Fptr driver object, which synchronizeDevice later
     * reads back through getDevice with a cast.
     */
    public AtolNonFiscalCashRegister(ClientHelper clienthelper, Fptr fptr) {
        super(clienthelper, fptr);
    }

    /**
     * Delegates with a null mode. That works for checks and cash orders, but a shift passed here
     * ends in the missing-mode error.
     */
    @Override
    public Maybe<?> print(Object obj) {
        return print(obj, null);
    }
    
    /**
     * Connection comes first: retry(3) resubscribes tryConnect on error, so up to four attempts
     * are made before the error reaches the caller. Each successful branch prints synchronously
     * inside flatMap and then completes empty, so callers see completion rather than a value. An
     * exception thrown by a builder inside flatMap becomes the Maybe's error. The whole chain is
     * subscribed on the driver's scheduler.
     */
    @Override
    public Maybe<?> print(Object obj, String type) {
        return tryConnect()
            .retry(3)
            .toMaybe().flatMap(flag -> {
                // A false or null connection result skips all printing and yields the connection
                // error instead.
                if (flag != null && flag) {
                    // The mode string is read only for shifts; checks and cash orders ignore it.
                    if (obj instanceof OrmCheck) {
                        printCheck((OrmCheck) obj);
                        return Maybe.empty();
                    } else if (obj instanceof OrmCashRegisterCashOrder) {
                        printCashRegisterCashOrder((OrmCashRegisterCashOrder) obj);
                        return Maybe.empty();
                    } else if (obj instanceof OrmCashRegisterShift) {
                        OrmCashRegisterShift arg = (OrmCashRegisterShift) obj;
                        // Modes are compared case-sensitively with equals against closeShift,
                        // openShift and reportX. Any other text, such as CloseShift, falls through
                        // to the unknown-mode error.
                        if (type == null) {
                            return Maybe.error(new Exception("Не задан режим работы со сменой"));
                        } else if (type.equals("closeShift")) {
                            closeShift(arg);
                            return Maybe.empty();
                        } else if (type.equals("openShift")) {
                            openShift(arg);
                            return Maybe.empty();
                        } else if (type.equals("reportX")) {
                            printXReport(arg);
                            return Maybe.empty();
                        }

                        return Maybe.error(new Exception("Задан неизвестный режим работы со сменой"));
                    }

                    // Any other runtime type reaches this error, and so does null, since null
                    // fails every instanceof test.
                    return Maybe.error(new Exception(String.format("%s не может быть напечатан", StringHelper.toString(obj, R.string.unavailable))));
                } else {
                    return Maybe.error(new Exception("Не удалось подключиться к кассе"));
                }
            })
            .subscribeOn(getScheduler());
    }

    /**
     * Always succeeds without any device call; this driver performs no mark checks.
     */
    @Override
    public Maybe<Boolean> validateMarks(Object obj) {
        return Maybe.just(true);
    }

    /**
     * Likewise reports success and stores nothing, so marked goods pass through this driver with
     * no buffer step.
     */
    @Override
    public Maybe<Boolean> addMarksToBuffer(Object obj) {
        return Maybe.just(true);
    }

    /**
     * Builds the receipt top to bottom. It starts with a heading, then one name line and one price
     * line per product, plus an optional gift card barcode. Next come the double-width total and
     * the payment totals by method, then organization, tax number, cashier, shift, posting time
     * and check type, with dashed separators between groups. Exceptions from the models or from
     * processJson propagate to print.
     */
    private void printCheck(OrmCheck ormCheck) throws Exception {
        // One separator object is created once and added three times. The array holds the same
        // instance each time, and Gson serializes it as three identical items.
        JsonObject separateJsonObject = textJson("----------------------------------------------------------------------------------------------------------------", "left", "none");

        OrmOrganization ormOrganization = ormCheck.getOrganization();
        JsonObject receiptJsonObject = new JsonObject();
        // Every task in this class uses type nonFiscal. Gson keeps a reference to the items array,
        // so items added after this line still end up in the task.
        receiptJsonObject.addProperty("type", "nonFiscal");
        JsonArray receiptItemJsonArray = new JsonArray();
        receiptJsonObject.add("items", receiptItemJsonArray);
        // The check's own string form becomes the centered heading and may wrap by words.
        receiptItemJsonArray.add(textJson(StringHelper.toString(ormCheck), "center", "words"));
        for (OrmCheck.OrmProductItem productItem: ormCheck.getProductItemList()) {
            OrmProduct ormProduct = productItem.getProduct();
            // Starts from the product name. The feature and the serial number are each appended
            // after a comma when present, so texts Jacket, Red and SN7 give the line Jacket, Red,
            // SN7.
            String productText = StringHelper.toString(ormProduct, R.string.unavailable);
            if (productItem.getFeature() != null) {
                productText = productText + String.format(Locale.getDefault(), ", %s", StringHelper.toString(productItem.getFeature()));
            }

            if (productItem.getSerialNumber() != null) {
                productText = productText + String.format(Locale.getDefault(), ", %s", StringHelper.toString(productItem.getSerialNumber()));
            }

            // The name line wraps by words; the price line below uses no wrapping and is
            // right-aligned.
            receiptItemJsonArray.add(textJson(productText, "left", "words"));
            // The price line has the form price * quantity =amount, with each number passed
            // through NumberHelper.printerFormat. The price comes from fetchPriceWithDiscount,
            // which also takes the check's amount-includes-VAT flag. The amount is the item's
            // stored amount.
            receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "%s * %s =%s",
                NumberHelper.printerFormat(OrmCheck.OrmProductItem.fetchPriceWithDiscount(productItem, ormCheck.isAmountIncludeVat()).trim().doubleValue()),
                NumberHelper.printerFormat(productItem.getQuantity().doubleValue()),
                NumberHelper.printerFormat(productItem.getAmount().doubleValue())), "right", "none"));

            // A barcode follows the item only when four conditions all hold: the check is Income,
            // the PrintGiftCardSerialNumberBarcode preference is on, the product has a type, and
            // that type is GiftCard.
            if (ormCheck.getType().equals(OrmCheckType.Income) && OrmPreferences.PrintGiftCardSerialNumberBarcode.get() && ormProduct.getType() != null && ormProduct.getType().equals(OrmProductType.GiftCard)) {
                //Напечатаем штрихкод подарочной карты
                OrmSerialNumber ormSerialNumber = productItem.getSerialNumber();
                // Without a serial number no barcode is printed, even for a gift card. The serial
                // is printed as CODE128 at scale 1.
                if (ormSerialNumber != null) {
                    receiptItemJsonArray.add(barcodeJson(ormSerialNumber.getSerialNumber(), "CODE128", 1));
                }
            }
        }

        //Итог
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "ИТОГ =%s", OrmCheck.OrmProductItem.fetchAmountWithVat(ormCheck.getProductItemList(), ormCheck.isAmountIncludeVat()).trim().doubleValue()), "left", "none", true, false));

        // This separator follows the total line. The total is printed double width, and its amount
        // goes through %s of a plain double, so 150 prints as 150.0 rather than through
        // printerFormat.
        receiptItemJsonArray.add(separateJsonObject);

        // Totals per payment method start at zero. Each method's line below is printed only when
        // its total ends up above zero.
        OrmCurrencyNumber cashAmount = OrmCurrencyNumber.ZERO;
        OrmCurrencyNumber acquiringAmount = OrmCurrencyNumber.ZERO;
        OrmCurrencyNumber giftCardAmount = OrmCurrencyNumber.ZERO;
        // Each payment item is added to the total for its own option type. Any other type, or a
        // null type, counts toward none of the three totals.
        for (OrmCheck.OrmPaymentItem paymentItem: ormCheck.getPaymentItemList()) {
            OrmPaymentOptionType paymentOptionType = paymentItem.getPaymentOptionType();
            if (OrmPaymentOptionType.Cash.equals(paymentOptionType)) {
                cashAmount = cashAmount.add(paymentItem.getAmount());
            } else if (OrmPaymentOptionType.Acquiring.equals(paymentOptionType)) {
                acquiringAmount = acquiringAmount.add(paymentItem.getAmount());
            } else if (OrmPaymentOptionType.GiftCard.equals(paymentOptionType)) {
                giftCardAmount = giftCardAmount.add(paymentItem.getAmount());
            }
        }

        // The customer order is read once; every prepay item below shares it.
        OrmCustomerOrder ormCustomerOrder = ormCheck.getCustomerOrder();
        // Prepay items have no type of their own, so each one is classed by the payment option of
        // the check's customer order. With no order, no option, or an option of another type,
        // prepayments are not printed at all. Example: an Acquiring order with prepayments 300 and
        // 200, plus a cash payment of 100, prints cash 100 and Acquiring 500.
        for (OrmCheck.OrmPrepayItem prepayItem: ormCheck.getPrepayItemList()) {
            OrmPaymentOptionType paymentOptionType = null;
            if (ormCustomerOrder != null) {
                OrmPaymentOption ormPaymentOption = ormCustomerOrder.getPaymentOption();
                if (ormPaymentOption != null) {
                    paymentOptionType = ormPaymentOption.getType();
                }
            }

            if (OrmPaymentOptionType.Cash.equals(paymentOptionType)) {
                cashAmount = cashAmount.add(prepayItem.getAmount());
            } else if (OrmPaymentOptionType.Acquiring.equals(paymentOptionType)) {
                acquiringAmount = acquiringAmount.add(prepayItem.getAmount());
            } else if (OrmPaymentOptionType.GiftCard.equals(paymentOptionType)) {
                giftCardAmount = giftCardAmount.add(prepayItem.getAmount());
            }
        }

        //Наличными
        if (cashAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
            // The label is the enum's StringHelper text. The amount is a raw double string, like
            // the total, e.g. 100 prints as 100.0.
            receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "%s =%s", StringHelper.toString(OrmPaymentOptionType.Cash), cashAmount.trim().doubleValue()), "left", "none"));
        }

        //Безналичными
        if (acquiringAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
            receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "%s =%s", StringHelper.toString(OrmPaymentOptionType.Acquiring), acquiringAmount.trim().doubleValue()), "left", "none"));
        }

        //Подарочной картой
        if (giftCardAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
            receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "%s =%s", StringHelper.toString(OrmPaymentOptionType.GiftCard), giftCardAmount.trim().doubleValue()), "left", "none"));
        }

        //Разделитель
        receiptItemJsonArray.add(separateJsonObject);

        //Пользователь
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(ormOrganization)), "left", "words"));

        //ИНН
        if (ormOrganization != null) {
            // Non-digits are stripped and the result is right-padded with spaces to 12 characters.
            // For example, 7701-234567 becomes 7701234567 followed by two spaces. Guava's padEnd
            // never truncates, so longer values print in full. A null or empty tax number skips
            // the line.
            String itn = ormOrganization.getItn();
            if (itn != null && !itn.isEmpty()) {
                itn = StringHelper.toString(itn.replaceAll("\\D+", ""));
                itn = Strings.padEnd(itn, 12, ' ');
                receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
            }
        }

        //Кассир
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "Кассир: %s", StringHelper.toString(ormCheck.getSeller(), getClientHelper().getContext().getString(R.string.obj_seller))), "left", "words"));

        //Разделитель
        receiptItemJsonArray.add(separateJsonObject);

        //Смена 1
        receiptItemJsonArray.add(textJson(StringHelper.toString(ormCheck.getCashRegisterShift()), "left", "words"));

        //Дата и время
        receiptItemJsonArray.add(textJson(DateTimeHelper.standartFormat(ormCheck.getPostedAt()), "left", "words"));

        //Тип чека
        receiptItemJsonArray.add(textJson(StringHelper.toString(ormCheck.getType()), "left", "words"));

        // By now the task also holds the cashier line, with the obj_seller resource text as
        // StringHelper's second argument. It also holds the shift's string form, the posting time
        // in DateTimeHelper's standard format, and the check type. The reply of processJson is not
        // read here.
        processJson(receiptJsonObject);
    }

    /**
     * Builds a shorter slip for a cash order: a centered title and one line with the order type
     * and amount. Organization, tax number, cashier and posting time follow, with no separators
     * and no payment breakdown.
     */
    private void printCashRegisterCashOrder(OrmCashRegisterCashOrder ormCashRegisterCashOrder) throws Exception {
        OrmOrganization ormOrganization = ormCashRegisterCashOrder.getOrganization();

        JsonObject receiptJsonObject = new JsonObject();
        receiptJsonObject.addProperty("type", "nonFiscal");
        JsonArray receiptItemJsonArray = new JsonArray();
        receiptJsonObject.add("items", receiptItemJsonArray);

        //Документ
        receiptItemJsonArray.add(textJson(StringHelper.toString(ormCashRegisterCashOrder), "center", "words"));

        // Prints the type's StringHelper text and the amount as a raw double string, so an amount
        // of 500 shows as =500.0.
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "%s =%s", StringHelper.toString(ormCashRegisterCashOrder.getType()), ormCashRegisterCashOrder.getAmount().trim().doubleValue()), "left", "none"));

        //Пользователь
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(ormOrganization)), "left", "words"));

        //ИНН
        if (ormOrganization != null) {
            // Uses the same tax number rule as on checks: digits only, padded with spaces to 12.
            String itn = ormOrganization.getItn();
            if (itn != null && !itn.isEmpty()) {
                itn = StringHelper.toString(itn.replaceAll("\\D+", ""));
                itn = Strings.padEnd(itn, 12, ' ');
                receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
            }
        }

        //Кассир
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "Кассир: %s", StringHelper.toString(ormCashRegisterCashOrder.getSeller(), getClientHelper().getContext().getString(R.string.obj_seller))), "left", "words"));

        //Дата и время
        receiptItemJsonArray.add(textJson(DateTimeHelper.standartFormat(ormCashRegisterCashOrder.getPostedAt()), "left", "words"));

        // The posting time comes from the document. The shift slips below stamp the current device
        // clock instead.
        processJson(receiptJsonObject);
    }

    /**
     * Prints only a non-fiscal slip titled X-report with the organization, tax number, the shift's
     * string form and the current time. No totals are read from the register, and no other command
     * is sent.
     */
    private void printXReport(OrmCashRegisterShift ormCashRegisterShift) throws EquipmentException {
        OrmOrganization ormOrganization = ormCashRegisterShift.getOrganization();

        JsonObject receiptJsonObject = new JsonObject();
        receiptJsonObject.addProperty("type", "nonFiscal");
        JsonArray receiptItemJsonArray = new JsonArray();
        receiptJsonObject.add("items", receiptItemJsonArray);

        //X-Отчет
        receiptItemJsonArray.add(textJson("Х-Отчет", "center", "words"));

        //Пользователь
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(ormOrganization)), "left", "words"));

        //ИНН
        if (ormOrganization != null) {
            String itn = ormOrganization.getItn();
            if (itn != null && !itn.isEmpty()) {
                itn = StringHelper.toString(itn.replaceAll("\\D+", ""));
                itn = Strings.padEnd(itn, 12, ' ');
                receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
            }
        }

        //Смена 1
        receiptItemJsonArray.add(textJson(StringHelper.toString(ormCashRegisterShift), "left", "words"));

        //Дата и время
        receiptItemJsonArray.add(textJson(DateTimeHelper.standartFormat(new DateTime()), "left", "words"));

        // The time comes from new DateTime() at build time, in the device's default zone, not from
        // the shift record.
        processJson(receiptJsonObject);
    }

    /**
     * Prints the X-report layout under an opening title. Only the slip is printed here; no
     * shift-opening command is sent to the register.
     */
    private void openShift(OrmCashRegisterShift ormCashRegisterShift) throws EquipmentException {
        OrmOrganization ormOrganization = ormCashRegisterShift.getOrganization();

        JsonObject receiptJsonObject = new JsonObject();
        receiptJsonObject.addProperty("type", "nonFiscal");
        JsonArray receiptItemJsonArray = new JsonArray();
        receiptJsonObject.add("items", receiptItemJsonArray);

        //Отчет об открытии смены
        receiptItemJsonArray.add(textJson("Отчет об открытии смены", "center", "words"));

        //Пользователь
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(ormOrganization)), "left", "words"));

        //ИНН
        if (ormOrganization != null) {
            String itn = ormOrganization.getItn();
            if (itn != null && !itn.isEmpty()) {
                itn = StringHelper.toString(itn.replaceAll("\\D+", ""));
                itn = Strings.padEnd(itn, 12, ' ');
                receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
            }
        }

        //Смена 1
        receiptItemJsonArray.add(textJson(StringHelper.toString(ormCashRegisterShift), "left", "words"));

        //Дата и время
        receiptItemJsonArray.add(textJson(DateTimeHelper.standartFormat(new DateTime()), "left", "words"));

        processJson(receiptJsonObject);
    }

    /**
     * Prints the same layout under a closing title. As with opening, only processJson with a
     * nonFiscal task is called.
     */
    private void closeShift(OrmCashRegisterShift ormCashRegisterShift) throws EquipmentException {
        OrmOrganization ormOrganization = ormCashRegisterShift.getOrganization();

        JsonObject receiptJsonObject = new JsonObject();
        receiptJsonObject.addProperty("type", "nonFiscal");
        JsonArray receiptItemJsonArray = new JsonArray();
        receiptJsonObject.add("items", receiptItemJsonArray);

        //Отчет об закрытии смены
        receiptItemJsonArray.add(textJson("Отчет об закрытии смены", "center", "words"));

        //Пользователь
        receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(ormOrganization)), "left", "words"));

        //ИНН
        if (ormOrganization != null) {
            String itn = ormOrganization.getItn();
            if (itn != null && !itn.isEmpty()) {
                itn = StringHelper.toString(itn.replaceAll("\\D+", ""));
                itn = Strings.padEnd(itn, 12, ' ');
                receiptItemJsonArray.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
            }
        }

        //Смена 1
        receiptItemJsonArray.add(textJson(StringHelper.toString(ormCashRegisterShift), "left", "words"));

        //Дата и время
        receiptItemJsonArray.add(textJson(DateTimeHelper.standartFormat(new DateTime()), "left", "words"));

        processJson(receiptJsonObject);
    }

    /**
     * Short form for the usual text item, with normal width and normal height.
     */
    private JsonObject textJson(String text, String alignment, String wrap) {
        return textJson(text, alignment, wrap, false, false);
    }

    /**
     * Builds one text item of the task, passing alignment and wrap through as given. This class
     * passes center or left for alignment, and words or none for wrap.
     */
    private JsonObject textJson(String text, String alignment, String wrap, boolean doubleWidth, boolean doubleHeight) {
        JsonObject textJson = new JsonObject();
        textJson.addProperty("type", "text");
        textJson.addProperty("text", text);
        textJson.addProperty("alignment", alignment);
        textJson.addProperty("wrap", wrap);
        textJson.addProperty("doubleWidth", doubleWidth);
        textJson.addProperty("doubleHeight", doubleHeight);
        return textJson;
    }

    /**
     * Builds a barcode item with the value, symbology name and integer scale as given. Here it is
     * used only for gift card serial numbers.
     */
    private JsonObject barcodeJson(String barcode, String barcodeType, int scale) {
        JsonObject textJson = new JsonObject();
        textJson.addProperty("type", "barcode");
        textJson.addProperty("barcode", barcode);
        textJson.addProperty("barcodeType", barcodeType);
        textJson.addProperty("scale", scale);
        return textJson;
    }
    
    /**
     * Builds three Completables and merges them. merge subscribes to them in list order, and each
     * create body runs synchronously on subscription, so the clock step runs before the shift step
     * begins. The shift step may still finish later through its async callbacks. The first error
     * from any step ends the merged Completable.
     */
    @Override
    protected Completable synchronizeDevice() throws Exception {
        List completableList = new ArrayList();

        //Синхронизация времени кассы при закрытой смене
        completableList.add(Completable.create(emitter -> {
            try {
                JsonObject jsonObject;

                DateTime nowDateTime;
                DateTime cashRegisterDateTime;

                // Asks the register for its shift status first. The clock is compared and set only
                // when that status reports the state closed.
                jsonObject = new JsonObject();
                jsonObject.addProperty("type", "getShiftStatus");
                jsonObject = processJson(jsonObject).getAsJsonObject();
                JsonElement shiftStatusJson = jsonObject.get("shiftStatus");
                if (shiftStatusJson != null && !shiftStatusJson.isJsonNull()) {
                    jsonObject = shiftStatusJson.getAsJsonObject();

                    JsonElement shiftStateJson = jsonObject.get("state");
                    String shiftState = shiftStateJson != null && !shiftStateJson.isJsonNull() ? shiftStateJson.getAsString() : null;
                    // A missing status, a missing state, or any state other than closed skips
                    // straight to completion. Otherwise the driver is asked for its date and time
                    // through setParam and queryData, and the value is read back with
                    // getParamDateTime.
                    if (shiftState != null && shiftState.equals("closed")) {
                        //Запрашиваем дату и время кассы
                        ((Fptr) getDevice()).setParam(65587, 13);
                        ((Fptr) getDevice()).queryData();

                        // The phone's time is taken right after the driver query, so the two
                        // readings fall close together.
                        nowDateTime = new DateTime();

                        //Дата в ККМ
                        cashRegisterDateTime = new DateTime(((Fptr) getDevice()).getParamDateTime(65590));

                        // Seconds are ignored; the register is reset only when year, month, day,
                        // hour or minute differ. Phone 10:15:40 against register 10:15:05 matches,
                        // so nothing is sent. Phone 10:16:00 against register 10:15:59 differs in
                        // the minute and triggers setDateTime.
                        if (nowDateTime.getYear() != cashRegisterDateTime.getYear() ||
                                nowDateTime.getMonthOfYear() != cashRegisterDateTime.getMonthOfYear() ||
                                nowDateTime.getDayOfMonth() != cashRegisterDateTime.getDayOfMonth() ||
                                nowDateTime.getHourOfDay() != cashRegisterDateTime.getHourOfDay() ||
                                nowDateTime.getMinuteOfHour() != cashRegisterDateTime.getMinuteOfHour()) {
                            //Синхронизируем время кассы с временем устройства
                            jsonObject = new JsonObject();
                            jsonObject.addProperty("type", "setDateTime");
                            // Sends the phone's time in its default zone as yyyy.MM.dd HH:mm:ss,
                            // seconds included.
                            jsonObject.addProperty("dateTime", DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss").print(nowDateTime));
                            processJson(jsonObject);
                        }
                    }
                }

                emitter.onComplete();
            } catch (Exception ex) {
                // Any failure in this step, from the driver or from reading the JSON, fails this
                // Completable and therefore the merged one.
                ex.printStackTrace();
                emitter.onError(ex);
            }
        }));

        //Cтатус смены
        completableList.add(Completable.create(emitter -> {
            JsonObject jsonObject;
            JsonObject jsonObjectTmp;

            DateTime expiredTime = null;
            String shiftState;

            jsonObject = new JsonObject();
            jsonObject.addProperty("type", "getShiftStatus");
            try {
                jsonObjectTmp = processJson(jsonObject).getAsJsonObject();
                JsonElement shiftStatusJson = jsonObjectTmp.get("shiftStatus");
                if (shiftStatusJson != null && !shiftStatusJson.isJsonNull()) {
                    jsonObjectTmp = shiftStatusJson.getAsJsonObject();

                    // expiredTime is parsed with the Joda DateTime(Object) constructor, which
                    // reads an ISO string. Text it cannot parse throws and fails the step before
                    // the state is read.
                    shiftStatusJson = jsonObjectTmp.get("expiredTime");
                    if (shiftStatusJson != null && !shiftStatusJson.isJsonNull()) {
                        String expiredTimeStr = shiftStatusJson.getAsString();
                        expiredTime = new DateTime(expiredTimeStr);
                    }

                    shiftStatusJson = jsonObjectTmp.get("state");
                    if (shiftStatusJson != null && !shiftStatusJson.isJsonNull()) {
                        shiftState = shiftStatusJson.getAsString();
                        if (shiftState != null) {
                            // The app's current shift is read once, and both branches below
                            // compare it with the register state.
                            OrmCashRegisterShift ormCashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                            // When the register is closed, only an open app shift needs action.
                            // With no app shift, or one not in Open status, the step just
                            // completes.
                            if (shiftState.equals("closed")) {
                                //Когда программа смена открыта, а касса смена закрыта, закрываем программу смены
                                if (ormCashRegisterShift != null && ormCashRegisterShift.getStatus().equals(OrmCashRegisterShiftStatus.Open)) {
                                    // Fetches the shift, then closes it in the app through
                                    // CashRegisterHelper with the flags false and true. Every
                                    // outcome is reported to Crashlytics and completes the
                                    // emitter, so an error here never fails synchronization. The
                                    // return stops the trailing onComplete from firing a second
                                    // time while the async chain is still running.
                                    CashRegisterHelper.instance().fetchCashRegisterShift()
                                            .ignoreElement()
                                            .andThen(CashRegisterHelper.instance().closeShift(false, true))
                                            .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                                @Override
                                                public void onSuccess(OrmCashRegisterShift ormCashRegisterShift) {
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - программа смена открыта, касса смена закрыта"));
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onComplete() {
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - программа смена открыта, касса смена закрыта"));
                                                    emitter.onComplete();
                                                }
                                            });
                                    return;
                                }
                            } else {
                                //Касса смена открыта, программа смена закрыта, открываем смену
                                if (ormCashRegisterShift == null) {
                                    // Any state other than closed counts as open. If the app has
                                    // no current shift, it fetches one, then opens it with
                                    // openCashRegisterShift(true), completing the emitter on every
                                    // outcome as above.
                                    CashRegisterHelper.instance().fetchCashRegisterShift()
                                            .ignoreElement()
                                            .andThen(CashRegisterHelper.instance().openCashRegisterShift(true))
                                            .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                                @Override
                                                public void onSuccess(OrmCashRegisterShift ormCashRegisterShift) {
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - программа смена закрыта, касса смена открыта"));
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    emitter.onComplete();
                                                }

                                                @Override
                                                public void onComplete() {
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - программа смена закрыта, касса смена открыта"));
                                                    emitter.onComplete();
                                                }
                                            });
                                    return;
                                } else {
                                    // When a shift exists on both sides and the register reports
                                    // expiredTime, the start is taken as 24 hours earlier. For
                                    // example, expiredTime 09:30 tomorrow gives startedAt 09:30
                                    // today. isEqual compares instants, so startedAt is rewritten
                                    // and the shift posted through CashRegisterShiftDao with
                                    // PostMode.POST only when the two really differ.
                                    if (expiredTime != null) {
                                        DateTime startedAt = expiredTime.minusHours(24);
                                        if (!ormCashRegisterShift.getStartedAt().isEqual(startedAt)) {
                                            //Исправим дату смены
                                            ormCashRegisterShift.setStartedAt(startedAt);
                                            ((CashRegisterShiftDao) ProjectHelper.instance().getDao(OrmCashRegisterShift.class)).makePosted(ormCashRegisterShift, DocumentDao.PostMode.POST);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached when nothing needed an async fix, including when the status or state is
                // missing.
                emitter.onComplete();
            } catch (Exception e) {
                // Errors from the query, JSON access, date parsing or posting fail this step.
                e.printStackTrace();
                emitter.onError(e);
            }
        }));

        //Получение регистрационных данных
        completableList.add(Completable.create(emitter -> {
            JsonObject jsonObject;
            JsonObject jsonObjectTmp = null;

            jsonObject = new JsonObject();
            jsonObject.addProperty("type", "getRegistrationInfo");
            // A failed query is only logged. jsonObjectTmp then stays null and the fallback below
            // applies instead of an error.
            try {
                jsonObjectTmp = processJson(jsonObject).getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no reply, both preferences are reset to an empty set of available taxation
            // types and a null default, and the step completes normally.
            if (jsonObjectTmp == null || jsonObjectTmp.isJsonNull()) {
                //От кассы мы мы ничего не получим, сохраним просто пустой массив и null для типа СНО по-умолчанию
                OrmPreferences.AvailableTaxationTypeList.set(new HashSet<>());
                OrmPreferences.DefaultTaxationType.set(null);
                emitter.onComplete();
            } else {
                try {
                    // Available types come from organization.taxationTypes. Known codes map to
                    // OrmTaxationType, and the set drops duplicates. Unknown, empty or null
                    // entries are skipped. The preference is written only when the array exists,
                    // so a reply without it keeps the previously stored set.
                    JsonElement registrationInfoJson = jsonObjectTmp.get("organization");
                    if (registrationInfoJson != null && !registrationInfoJson.isJsonNull()) {
                        JsonObject organizationJson = registrationInfoJson.getAsJsonObject();

                        Set<OrmTaxationType> taxationTypeSet = new HashSet<>();
                        JsonElement taxationTypesJson = organizationJson.get("taxationTypes");
                        if (taxationTypesJson != null && !taxationTypesJson.isJsonNull()) {
                            for (JsonElement jsonElement: taxationTypesJson.getAsJsonArray()) {
                                if (jsonElement != null && !jsonElement.isJsonNull()) {
                                    String taxationType = jsonElement.getAsString();
                                    if (taxationType != null && !taxationType.isEmpty()) {
                                        switch (taxationType) {
                                            case "usnIncomeOutcome":
                                                taxationTypeSet.add(OrmTaxationType.USNIncomeOutcome);
                                                break;
                                            case "usnIncome":
                                                taxationTypeSet.add(OrmTaxationType.USNIncome);
                                                break;
                                            case "patent":
                                                taxationTypeSet.add(OrmTaxationType.Patent);
                                                break;
                                            case "esn":
                                                taxationTypeSet.add(OrmTaxationType.ESN);
                                                break;
                                            case "osn":
                                                taxationTypeSet.add(OrmTaxationType.OSN);
                                                break;
                                            case "envd":
                                                taxationTypeSet.add(OrmTaxationType.ENVD);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }

                            OrmPreferences.AvailableTaxationTypeList.set(taxationTypeSet);
                        }
                    }

                    // The default type comes from device.defaultTaxationType through the same code
                    // table. It is stored whenever the device object exists, as null when the
                    // field is missing or unrecognized. It is left untouched when the device
                    // object is absent.
                    registrationInfoJson = jsonObjectTmp.get("device");
                    if (registrationInfoJson != null && !registrationInfoJson.isJsonNull()) {
                        jsonObjectTmp = registrationInfoJson.getAsJsonObject();

                        OrmTaxationType type = null;
                        JsonElement taxationTypeJson = jsonObjectTmp.get("defaultTaxationType");
                        if (taxationTypeJson != null && !taxationTypeJson.isJsonNull()) {
                            String taxationType = taxationTypeJson.getAsString();
                            if (taxationType != null && !taxationType.isEmpty()) {
                                switch (taxationType) {
                                    case "usnIncomeOutcome":
                                        type = OrmTaxationType.USNIncomeOutcome;
                                        break;
                                    case "usnIncome":
                                        type = OrmTaxationType.USNIncome;
                                        break;
                                    case "patent":
                                        type = OrmTaxationType.Patent;
                                        break;
                                    case "esn":
                                        type = OrmTaxationType.ESN;
                                        break;
                                    case "osn":
                                        type = OrmTaxationType.OSN;
                                        break;
                                    case "envd":
                                        type = OrmTaxationType.ENVD;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        OrmPreferences.DefaultTaxationType.set(type);
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    // Errors while reading the reply fail this step, such as getAsJsonObject on an
                    // element that is not an object.
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }));

        // Runs the merged steps on the driver's scheduler. The returned Completable completes only
        // after all three steps have completed.
        return Completable.merge(completableList)
                .subscribeOn(getScheduler());
    }

    /**
     * A fixed display name that marks this driver as the developer-mode variant.
     */
    @Override
    public String getDriverName() {
        return "АТОЛ (Режим разработчика)";
    }
}
