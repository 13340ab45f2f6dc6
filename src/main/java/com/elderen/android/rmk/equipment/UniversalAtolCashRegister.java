/*
 * Drives a fiscal cash register through JSON tasks: receipts, cash deposits and withdrawals, shift
 * opening and closing, X reports and marking-code checks are each built as a JsonObject, sent
 * through the inherited processJson, and the reply is turned into an OrmFiscalOperation where one
 * is needed. The print, validateMarks and addMarksToBuffer methods first run the inherited
 * tryConnect and then do their blocking driver work inside a reactive chain on the base class
 * scheduler. validateMarks and addMarksToBuffer store ImcParams and InfoCheckResult objects on the
 * check's package barcode items, and printCheck later reads those same objects into each marked
 * position. synchronizeDevice reconciles the device clock, the shift state kept by
 * CashRegisterHelper and the stored taxation preferences with what the device reports.
 */
package com.elderen.android.rmk.equipment;

import android.util.Base64;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegisterDistribution;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.markingcode.converters.ImcParamsConverter;
import com.elderen.android.natiwator.sdk.markingcode.converters.InfoCheckResultConverter;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.equipment.EquipmentException;
import com.elderen.android.sdk.equipment.atol.AtolCashRegister;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.observers.DisposableMaybeObserver;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.obvonex.drivers10.fptr.Fptr;

/**
 * Класс для работы с фискальным регистратором АТОЛ через JSON-задания
 */
public class UniversalAtolCashRegister extends AtolCashRegister {

    /** Конвертер параметров маркировки */
    private final ImcParamsConverter imcParamsConverter = new ImcParamsConverter();

    /** Конвертер результата проверки маркировки */
    private final InfoCheckResultConverter infoCheckResultConverter = new InfoCheckResultConverter();

    /**
     * Конструктор
     *
     * @param clientHelper Контекст
     */
    public UniversalAtolCashRegister(ClientHelper clientHelper) {
        super(clientHelper);
    }

    /**
     * Конструктор
     *
     * @param clientHelper Контекст
     * @param device       Драйвер ККТ
     */
    public UniversalAtolCashRegister(ClientHelper clientHelper, Fptr device) {
        super(clientHelper, device);
    }

    /**
     * Печать
     *
     * @param object Объект аппарата
     */
    @Override
    public Maybe<OrmFiscalOperation> print(Object object) {
        // Shift objects need a mode, so calling this overload with an OrmCashRegisterShift ends in
        // the missing-mode error; checks and cash orders ignore the mode.
        return print(object, null);
    }

    /**
     * Печать
     *
     * @param object Объект аппарата
     * @param mode   Режим работы со сменой
     */
    @Override
    public Maybe<OrmFiscalOperation> print(Object object, String mode) {
        // tryConnect is resubscribed up to three more times if it errors before its result becomes
        // a Maybe; the whole chain, including the blocking driver calls below, runs on the
        // scheduler from getScheduler rather than on the caller's thread.
        return tryConnect().retry(3L).toMaybe()
                .flatMap(driver -> {
                    // A null or false connection result skips printing and reports the connection
                    // error at the end of this lambda.
                    if (driver != null && driver) {

                        // Печать чека
                        if (object instanceof OrmCheck) {
                            // printCheck runs synchronously inside flatMap, so any exception it
                            // throws is delivered as the Maybe's error rather than escaping to the
                            // caller.
                            return Maybe.just(printCheck((OrmCheck) object));
                        }

                        // Внесение или выплата
                        else if (object instanceof OrmCashRegisterCashOrder) {
                            // Deposits and withdrawals produce no fiscal record here, so the Maybe
                            // completes empty once the task has been processed.
                            printCashRegisterCashOrder((OrmCashRegisterCashOrder) object);
                            return Maybe.empty();
                        }

                        // Смена
                        else if (object instanceof OrmCashRegisterShift) {
                            OrmCashRegisterShift cashRegisterShift = (OrmCashRegisterShift) object;

                            // The mode string selects the shift operation: closeShift and
                            // openShift return the registered fiscal operation, reportX prints and
                            // completes empty, and any other non-null value is an error. The
                            // comparison is exact and case-sensitive.
                            if (mode == null)
                                return Maybe.error(new Exception("Не задан режим работы со сменой"));

                            else if (mode.equals("closeShift"))
                                return Maybe.just(closeShift(cashRegisterShift));

                            else if (mode.equals("openShift"))
                                return Maybe.just(openShift(cashRegisterShift));

                            else if (mode.equals("reportX")) {
                                printXReport(cashRegisterShift);
                                return Maybe.empty();
                            }
                            else
                                return Maybe.error(new Exception("Задан неизвестный режим работы со сменой"));
                        }

                        // Any object type not handled above reaches this error; its text is the
                        // object's string form, with the unavailable resource passed to
                        // StringHelper as the fallback.
                        String message = String.format("%s не может быть напечатан",
                                StringHelper.toString(object, /* Недоступно */ R.string.unavailable));
                        return Maybe.error(new Exception(message));
                    } else
                        return Maybe.error(new Exception("Не удалось подключиться к кассе"));
                })
                .subscribeOn(getScheduler());
    }

    /**
     * Печать чека
     *
     * @param object Чек
     */
    private OrmFiscalOperation printCheck(OrmCheck object) throws Exception {

        // Объекты базы данных
        ContactInformationDao contactInformationDao = (ContactInformationDao) ProjectHelper.instance().getDao(/* Контактная информация */ OrmContactInformation.class);
        // Both DAOs come from the project-wide registry and are cast to their concrete types;
        // contactInformationDao serves the partner block and supplier phones, productUnitDao
        // supplies the predefined units compared against each line's unit.
        ProductUnitDao productUnitDao = (ProductUnitDao) ProjectHelper.instance().getDao(/* Единица измерения */ OrmProductUnit.class);

        // Создание объекта JSON
        JsonObject jsonCheck = new JsonObject();

        // Тип чека
        if (object.getType().equals(/* Приход */ OrmCheckType.Income)) {
            // Only these four check types set the task type; any other type leaves the property
            // out and the request goes to the driver without it.
            jsonCheck.addProperty("type", "sell");
        } else if (object.getType().equals(/* Возврат прихода */ OrmCheckType.IncomeRefund)) {
            jsonCheck.addProperty("type", "sellReturn");
        } else if (object.getType().equals(/* Расход */ OrmCheckType.Outcome)) {
            jsonCheck.addProperty("type", "buy");
        } else if (object.getType().equals(/* Возврат расхода */ OrmCheckType.OutcomeRefund)) {
            jsonCheck.addProperty("type", "buyReturn");
        }

        // Кассир
        operator(jsonCheck, object.getOrganization(), object.getSeller());

        // Предпечать
        JsonArray jsonArray = new JsonArray();
        // The empty array is attached first and filled afterwards; Gson keeps the reference, so
        // elements added below still appear under preItems.
        jsonCheck.add("preItems", jsonArray);

        // Документ
        JsonObject jsonObject = new JsonObject();
        // The first pre-item is the check's own string form, centered and wrapped at word
        // boundaries, printed before the fiscal part.
        jsonObject.addProperty("type", "text");
        jsonObject.addProperty("text", StringHelper.toString(object));
        jsonObject.addProperty("alignment", "center");
        jsonObject.addProperty("wrap", "words");
        jsonArray.add(jsonObject);

        // Контрагент
        OrmPartner partner = object.getPartner();
        // Everything in this block depends on the check having a partner; without one neither
        // partner lines nor clientInfo are sent.
        if (partner != null) {

            // Имя
            if (OrmPreferences.PrintPartnerName.get()) {
                // The partner line joins the catalog_partner label and the partner's string form
                // with a colon, formatted with the default locale.
                jsonObject = new JsonObject();
                jsonObject.addProperty("type", "text");
                jsonObject.addProperty("text", String.format(Locale.getDefault(), "%s: %s",
                        /* Контрагент */ getClientHelper().getContext().getString(R.string.catalog_partner),
                        StringHelper.toString(partner)));
                jsonObject.addProperty("wrap", "words");
                jsonArray.add(jsonObject);

                // Контактная информация
                if (OrmPreferences.PrintPartnerContactList.get()) {
                    // Contact lines are nested under the name preference, so they print only when
                    // both PrintPartnerName and PrintPartnerContactList are on. The list returned
                    // by the DAO is sorted in place before use.
                    List<OrmContactInformation> list = contactInformationDao.fetchContactInformationList(partner);
                    if (!list.isEmpty()) {

                        // Сортировка по приоритету и наименованию вида
                        Collections.sort(list, (first, second) -> {
                            // Null entries and entries without a kind are compared as priority
                            // zero with an empty kind name, so the comparator never dereferences a
                            // missing kind.
                            OrmDecimal p1 = OrmDecimal.ZERO;
                            String p2 = "";
                            if (first != null) {
                                OrmContactKind kind = first.getKind();
                                if (kind != null) {
                                    p1 = kind.getPriority();
                                    p2 = StringHelper.toString(kind);
                                }
                            }
                            OrmDecimal q1 = OrmDecimal.ZERO;
                            String q2 = "";
                            if (second != null) {
                                OrmContactKind kind = second.getKind();
                                if (kind != null) {
                                    q1 = kind.getPriority();
                                    q2 = StringHelper.toString(kind);
                                }
                            }
                            // Ordering is by kind priority first and by kind name only when
                            // priorities tie; contacts with priorities 1 and 2 come out with the
                            // priority-1 contact first, whatever their names.
                            return ComparisonChain.start()
                                    .compare(p1, q1)
                                    .compare(p2, q2)
                                    .result();
                        });

                        // Перебор
                        for (OrmContactInformation contactInformation : list) {
                            // Contacts whose view is null or empty are skipped, so the sorted list
                            // can hold entries that never print.
                            if (contactInformation.getView() != null && !contactInformation.getView().isEmpty()) {
                                jsonObject = new JsonObject();
                                jsonObject.addProperty("type", "text");
                                jsonObject.addProperty("text", String.format(Locale.getDefault(), "%s: %s",
                                        StringHelper.toString(contactInformation.getKind()), contactInformation.getView()));
                                jsonObject.addProperty("wrap", "words");
                                jsonArray.add(jsonObject);
                            }
                        }
                    }
                }
            }

            // Телефон или email клиента
            jsonObject = new JsonObject();
            // The phone is tried first; a phone whose view is null or empty is discarded by
            // resetting contactInformation to null, which lets the email lookup below run.
            OrmContactInformation contactInformation = contactInformationDao.fetchContactInformationByType(partner, /* Телефон */ OrmContactType.Phone);
            if (contactInformation != null) {
                String phone = contactInformation.getView();
                // Only digits are kept: a view of '+7 (900) 000-00-00' is sent as '79000000000'.
                if (phone != null && !phone.isEmpty())
                    jsonObject.addProperty("emailOrPhone", StringHelper.toString(phone.replaceAll("\\D+", "")));
                else
                    contactInformation = null;
            }

            // Email is the fallback when no usable phone exists; an email with an empty view adds
            // nothing, so clientInfo can end up as an empty object.
            if (contactInformation == null) {
                contactInformation = contactInformationDao.fetchContactInformationByType(partner, /* Email */ OrmContactType.Email);
                if (contactInformation != null) {
                    String email = contactInformation.getView();
                    if (email != null && !email.isEmpty())
                        jsonObject.addProperty("emailOrPhone", email);
                }
            }

            // clientInfo is attached for every check with a partner, even when neither phone nor
            // email was found.
            jsonCheck.add("clientInfo", jsonObject);
        }

        // Раздел учета кассы
        OrmCashRegisterDistribution cashRegisterDistribution = null;
        // The distribution of the check's register decides the department of each position below;
        // without a register or distribution no department is sent.
        OrmCashRegister cashRegister = object.getCashRegister();
        if (cashRegister != null)
            cashRegisterDistribution = cashRegister.getCashRegisterDistribution();

        // Система налогообложения
        OrmTaxationType taxationType;
        // Taxation types are collected from all product lines, ignoring null lines and lines
        // without a type, into a set so duplicates collapse.
        Set<OrmTaxationType> taxationTypeSet = FluentIterable.from(object.getProductItemList())
                .transform(productItem -> productItem != null ? productItem.getTaxationType() : null)
                .filter(Predicates.notNull()).toSet();
        // A type is chosen only when all typed lines agree: lines with OSN and OSN give OSN, lines
        // with OSN and Patent give null, and a check with no typed lines also gives null, which
        // leaves taxationType out of the task.
        if (taxationTypeSet.size() == 1) {
            taxationType = taxationTypeSet.iterator().next();
        }
        else {
            taxationType = null;
        }

        if (taxationType != null) {
            // Each enum value maps to the driver's string name; a type outside these six leaves
            // the property unset here, yet it is still stored on the fiscal operation at the end.
            if (taxationType.equals(OrmTaxationType.OSN)) {
                jsonCheck.addProperty("taxationType", "osn");
            } else if (taxationType.equals(OrmTaxationType.USNIncome)) {
                jsonCheck.addProperty("taxationType", "usnIncome");
            } else if (taxationType.equals(OrmTaxationType.USNIncomeOutcome)) {
                jsonCheck.addProperty("taxationType", "usnIncomeOutcome");
            } else if (taxationType.equals(OrmTaxationType.ENVD)) {
                jsonCheck.addProperty("taxationType", "envd");
            } else if (taxationType.equals(OrmTaxationType.ESN)) {
                jsonCheck.addProperty("taxationType", "esn");
            } else if (taxationType.equals(OrmTaxationType.Patent)) {
                jsonCheck.addProperty("taxationType", "patent");
            }
        }

        // Товары
        jsonArray = new JsonArray();
        // Each product line becomes one or more position entries, plus an optional gift-card
        // barcode entry after them, all collected in the same items array.
        for (OrmCheck.OrmProductItem productItem : object.getProductItemList()) {

            OrmProduct product = productItem.getProduct();
            OrmDecimal[] quantityArray;

            // Товары с маркировкой
            if (product.getType() != null && product.getType().equals(/* Товар */ OrmProductType.Goods) && product.isMarking())
            {
                // Marked goods are split into separate positions so that each unit can carry its
                // own marking code; lines whose weight can be set manually, and lines with
                // quantity one or less, stay whole.
                if (product.isWeightCanManuallySet()) {
                    quantityArray = new OrmDecimal[] { productItem.getQuantity() };
                }
                else if (productItem.getQuantity().compareTo(OrmDecimal.ONE) <= 0) {
                    quantityArray = new OrmDecimal[] { productItem.getQuantity() };
                }
                else {

                    // Определение целой и дробной части
                    OrmDecimal i = productItem.getQuantity().setScale(0, RoundingMode.DOWN);
                    // The quantity is split into a whole part rounded down and a fractional rest:
                    // 3.5 gives i = 3 and f = 0.5, while 4 gives i = 4 and f = zero.
                    OrmDecimal f = productItem.getQuantity().subtract(i);

                    // Разбираем на количество по единице и дробную часть (конец)
                    quantityArray = new OrmDecimal[i.intValue() + (!f.isZero() ? 1 : 0)];
                    // The array holds one entry per whole unit plus one for a fractional tail: 3.5
                    // becomes [1, 1, 1, 0.5] and 4 becomes [1, 1, 1, 1].
                    Arrays.fill(quantityArray, OrmDecimal.ONE);
                    if (!f.isZero()) {
                        quantityArray[quantityArray.length - 1] = f;
                    }
                }
            }
            else {
                quantityArray = new OrmDecimal[] { productItem.getQuantity() };
            }

            // Перебор
            for (int quantityIndex = 0; quantityIndex < quantityArray.length; ++quantityIndex) {

                // Количество (коэффициент)
                OrmDecimal q = quantityArray[quantityIndex];
                // m is this entry's share of the whole line and scales the amount and the
                // discount, so split entries add back up to the line: with quantity 3.5 and amount
                // 350 each unit entry gets about 350 × 1/3.5 = 100 and the tail about 350 ×
                // 0.5/3.5 = 50. An unsplit line has m equal to one.
                OrmDecimal m = q.divide(productItem.getQuantity());

                // Упаковки
                OrmCheck.OrmPackageBarcodeItem packageBarcodeItem =
                        OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItem(object.getPackageBarcodeItemList(), productItem,
                                quantityIndex);

                // Позиция
                jsonObject = new JsonObject();
                // The package barcode item is found from the check's package list by product line
                // and quantityIndex; a null result means this entry has no scanned code. The entry
                // sends the discounted unit price, q as quantity, and the line amount and discount
                // both scaled by m.
                jsonObject.addProperty("type", "position");

                // Наименование
                String name = StringHelper.toString(product, /* Недоступно */ R.string.unavailable);
                // Feature and serial number, when present, are appended to the product name after
                // commas in that order, giving 'Name, Feature, Serial'.
                if (productItem.getFeature() != null) {
                    name += String.format(Locale.getDefault(), ", %s", StringHelper.toString(productItem.getFeature()));
                }
                if (productItem.getSerialNumber() != null) {
                    name += String.format(Locale.getDefault(), ", %s", StringHelper.toString(productItem.getSerialNumber()));
                }
                jsonObject.addProperty("name", name);

                // Цена, отпускная цена
                jsonObject.addProperty("price", OrmCheck.OrmProductItem.fetchPriceWithDiscount(productItem, object.isAmountIncludeVat()).trim().doubleValue());

                // Количество
                jsonObject.addProperty("quantity", q.doubleValue());

                // Сумма, отпускная сумма
                jsonObject.addProperty("amount", productItem.getAmount().multiply(m).doubleValue());

                // Сумма скидки
                jsonObject.addProperty("infoDiscountAmount", OrmCheck.OrmProductItem.fetchDiscount(productItem, object.isAmountIncludeVat()).multiply(m).trim().doubleValue());

                // Ед. измерения
                if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) >= 0) {

                    // Ед. измерения (для ФФД 1.2)
                    int measurementUnit = 255; // Другое
                    // For format 1.2 and later the unit is sent as a numeric code, starting from
                    // 255 for other units, which a line without a unit keeps; older formats send
                    // the unit's string form instead. Each branch calls getPredefined again, so a
                    // unit matching no predefined one runs every lookup.
                    if (productItem.getUnit() != null) {

                        // Коды единиц измерения по ФФД 1.2; миллиметр, кубические дециметр и сантиметр - иная единица (255)

                        if (productItem.getUnit().equals(productUnitDao.getPredefined("Piece")))                    { measurementUnit =   0; } // штука
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Ton")))                 { measurementUnit =  12; } // тонна
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Kilogram")))            { measurementUnit =  11; } // килограмм
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Gram")))                { measurementUnit =  10; } // грамм
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Liter")))               { measurementUnit =  41; } // литр
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Milliliter")))          { measurementUnit =  40; } // миллилитр
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Meter")))               { measurementUnit =  22; } // метр
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Decimeter")))           { measurementUnit =  21; } // дециметр
                        else if (productItem.getUnit().equals(productUnitDao.getPredefined("Centimeter")))          { measurementUnit =  20; } // сантиметр
                        else if (!productItem.getUnit().equals(productUnitDao.getPredefined("Millimeter"))) {        // не миллиметр
                            // Reached only when the unit is not a millimeter, which therefore
                            // keeps 255; area units and cubic meter are matched here.
                            if (productItem.getUnit().equals(productUnitDao.getPredefined("SquareMeter")))               { measurementUnit =  32; } // квадратный метр
                            else if (productItem.getUnit().equals(productUnitDao.getPredefined("SquareDecimeter")))      { measurementUnit =  31; } // квадратный дециметр
                            else if (productItem.getUnit().equals(productUnitDao.getPredefined("SquareCentimeter")))     { measurementUnit =  30; } // квадратный сантиметр
                            else if (productItem.getUnit().equals(productUnitDao.getPredefined("CubicMeter")))           { measurementUnit =  42; } // кубический метр
                            else if (!productItem.getUnit().equals(productUnitDao.getPredefined("CubicDecimeter"))
                                    && !productItem.getUnit().equals(productUnitDao.getPredefined("CubicCentimeter"))) { // не кубический дециметр и не кубический сантиметр
                                // Reached only when the unit is neither a cubic decimeter nor a
                                // cubic centimeter, leaving both at 255; energy, time and
                                // data-size units follow, and a unit matching none of them keeps
                                // 255.
                                if (productItem.getUnit().equals(productUnitDao.getPredefined("KilowattHour")))          { measurementUnit =  50; } // киловатт-час
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Gigacalorie")))     { measurementUnit =  51; } // гигакалория
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Day")))             { measurementUnit =  70; } // сутки
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Hour")))            { measurementUnit =  71; } // час
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Minute")))          { measurementUnit =  72; } // минута
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Second")))          { measurementUnit =  73; } // секунда
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Terabyte")))        { measurementUnit =  83; } // терабайт
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Gigabyte")))        { measurementUnit =  82; } // гигабайт
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Megabyte")))        { measurementUnit =  81; } // мегабайт
                                else if (productItem.getUnit().equals(productUnitDao.getPredefined("Kilobyte")))        { measurementUnit =  80; } // килобайт
                            }
                        }
                    }

                    // Ед. измерения (для ФФД 1.2)
                    jsonObject.addProperty("measurementUnit", measurementUnit);
                }
                else {
                    // Ед. измерения (до ФФД 1.2)
                    jsonObject.addProperty("measurementUnit", StringHelper.toString(productItem.getUnit()));
                }

                // Признак предмета расчета
                if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) >= 0) {
                    // Starts as commodity, which is kept for products without a type, unmarked
                    // goods and types other than goods and services; marked goods become
                    // commodityWithMarking when this entry found a package barcode and
                    // commodityWithoutMarking otherwise. Sent only for format 1.2 and later.
                    String paymentObject = "commodity";
                    if (product.getType() != null) {
                        if (product.getType().equals(/* Товар */ OrmProductType.Goods)) {
                            if (product.isMarking())
                                paymentObject = packageBarcodeItem != null ? "commodityWithMarking" : "commodityWithoutMarking";
                        }
                        else if (product.getType().equals(/* Услуга */ OrmProductType.Service)) {
                            paymentObject = "service";
                        }
                    }
                    jsonObject.addProperty("paymentObject", paymentObject);
                }

                // Налог
                JsonObject jsonTax = new JsonObject();
                // VAT is sent only when VatRateHelper reports that the check's organization uses
                // VAT and the line has a rate; otherwise, and for any rate outside the six mapped
                // ones, the tax type is none.
                OrmVatRate vatRate = productItem.getVatRate();
                if (VatRateHelper.isUseVat(object.getOrganization()) && vatRate != null) {
                    if (vatRate.equals(/* НДС ставка 0% */ OrmVatRate.Vat0)) {
                        jsonTax.addProperty("type", "vat0");
                    } else if (vatRate.equals(/* НДС ставка 5% */ OrmVatRate.Vat5)) {
                        jsonTax.addProperty("type", "vat5");
                    } else if (vatRate.equals(/* НДС ставка 7% */ OrmVatRate.Vat7)) {
                        jsonTax.addProperty("type", "vat7");
                    } else if (vatRate.equals(/* НДС ставка 10% */ OrmVatRate.Vat10)) {
                        jsonTax.addProperty("type", "vat10");
                    } else if (vatRate.equals(/* НДС ставка 20% */ OrmVatRate.Vat20)) {
                        jsonTax.addProperty("type", "vat20");
                    } else if (vatRate.equals(/* НДС ставка 22% */ OrmVatRate.Vat22)) {
                        jsonTax.addProperty("type", "vat22");
                    } else {
                        jsonTax.addProperty("type", "none");
                    }
                } else {
                    jsonTax.addProperty("type", "none");
                }
                jsonObject.add("tax", jsonTax);

                // Поставщик (для услуг - также агент)
                OrmPartner supplier = product.getSupplier();
                // Supplier data is sent for every entry of a product that has a supplier, so each
                // split unit of a marked line repeats it.
                if (supplier != null) {

                    // Телефоны поставщика
                    JsonArray jsonAgentSubjectPhones;
                    JsonObject jsonAgentSubject = new JsonObject();
                    List<OrmContactInformation> list = contactInformationDao.fetchContactInformationList(
                            supplier, /* Телефон */ OrmContactType.Phone, null);
                    // The phones key appears only when the DAO returns at least one supplier
                    // phone; each phone is sent as its view text.
                    if (list != null && !list.isEmpty()) {
                        jsonAgentSubjectPhones = new JsonArray(list.size());
                        for (OrmContactInformation contactInformation : list) {
                            jsonAgentSubjectPhones.add(contactInformation.getView());
                        }
                        jsonAgentSubject.add("phones", jsonAgentSubjectPhones);
                    }
                    jsonAgentSubject.addProperty("name", StringHelper.toString(supplier));
                    // vatin carries the supplier's ITN as stored, without the digit filtering and
                    // padding that operator applies to the organization's ITN.
                    jsonAgentSubject.addProperty("vatin", supplier.getItn());
                    jsonObject.add("supplierInfo", jsonAgentSubject);

                    // Для услуг
                    if (product.getType() != null && product.getType().equals(/* Услуга */ OrmProductType.Service)) {
                        // Services with a supplier are additionally flagged with agent type
                        // another; goods get supplierInfo alone.
                        JsonObject jsonAgent = new JsonObject();
                        JsonArray jsonAgents = new JsonArray();
                        jsonAgents.add("another"); // Иной агент
                        jsonAgent.add("agents", jsonAgents);
                        jsonObject.add("agentInfo", jsonAgent);
                    }
                }

                // Отдел
                if (cashRegisterDistribution != null) {
                    // The default section comes from the distribution and is replaced by the
                    // section of a product-kind entry matching the product's kind, when one is
                    // found.
                    int sectionNumber = cashRegisterDistribution.getDefaultCheckSectionNumber();
                    OrmCashRegisterDistribution.OrmProductKindItem productKindItem
                            = OrmCashRegisterDistribution.OrmProductKindItem.findProductKindItem(cashRegisterDistribution.getProductKindItemList(),
                            product.getKind());
                    if (productKindItem != null)
                        sectionNumber = productKindItem.getSectionNumber();
                    // Sections below one are raised to one: a default of 0 with no kind match
                    // sends department 1.
                    jsonObject.addProperty("department", Math.max(sectionNumber, 1));
                }

                // Параметры кода маркировки позиции
                if (packageBarcodeItem != null && getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) >= 0) {
                    // Marking parameters go out only for entries matched to a package barcode and
                    // only for format 1.2 or later. The ImcParams are the object stored on the
                    // item by validateMarks or addMarksToBuffer, including any imcType and
                    // imcBarcode copied back from online validation.
                    ImcParams imcParams = packageBarcodeItem.getImcParams();
                    JsonObject jsonImcParams = imcParamsConverter.serialize(imcParams);
                    InfoCheckResult infoCheckResult = packageBarcodeItem.getInfoCheckResult();
                    // An item with no stored check result still sends itemInfoCheckResult,
                    // serialized from a default InfoCheckResult.
                    if (infoCheckResult == null)
                        infoCheckResult = new InfoCheckResult();
                    jsonImcParams.add("itemInfoCheckResult", infoCheckResultConverter.serialize(infoCheckResult));
                    jsonObject.add("imcParams", jsonImcParams);
                }

                // Добавление
                jsonArray.add(jsonObject);
            }

            // Подарочная карта с серийным номером
            if (object.getType().equals(/* Приход */ OrmCheckType.Income) &&
                    OrmPreferences.PrintGiftCardSerialNumberBarcode.get()) {
                // The barcode entry is added once per product line, after all its position
                // entries, only for Income checks with the preference on and only when the gift
                // card line has a serial number; it prints as CODE128 at scale 1.
                if (product.getType() != null && product.getType().equals(/* Подарочная карта */ OrmProductType.GiftCard)) {
                    OrmSerialNumber serialNumber = productItem.getSerialNumber();
                    if (serialNumber != null) {
                        jsonObject = new JsonObject();
                        jsonObject.addProperty("type", "barcode");
                        jsonObject.addProperty("barcode", serialNumber.getSerialNumber());
                        jsonObject.addProperty("barcodeType", "CODE128");
                        jsonObject.addProperty("scale", 1);
                        jsonArray.add(jsonObject);
                    }
                }
            }
        }
        // Items are attached only after the loop; jsonArray is then reassigned to a fresh array
        // for payments, so this array is no longer touched.
        jsonCheck.add("items", jsonArray);

        // Оплата
        jsonArray = new JsonArray();
        // Each payment line becomes one entry; cash and acquiring send the line amount, gift cards
        // send getGiftCardAmount. An option type outside these three still adds an entry, with
        // neither type nor sum.
        for (OrmCheck.OrmPaymentItem paymentItem : object.getPaymentItemList()) {

            // Платеж
            jsonObject = new JsonObject();

            // Тип и сумма
            OrmPaymentOptionType paymentOptionType = paymentItem.getPaymentOptionType();
            // Cash maps to cash and acquiring to electronically; the equals call is made on the
            // enum constant, so a null option type simply matches nothing.
            if (OrmPaymentOptionType.Cash.equals(paymentOptionType)) {
                jsonObject.addProperty("type", "cash");
                jsonObject.addProperty("sum", paymentItem.getAmount().trim().doubleValue());
            }
            else if (OrmPaymentOptionType.Acquiring.equals(paymentOptionType)) {
                jsonObject.addProperty("type", "electronically");
                jsonObject.addProperty("sum", paymentItem.getAmount().trim().doubleValue());
            }
            else if (OrmPaymentOptionType.GiftCard.equals(paymentOptionType)) {
                jsonObject.addProperty("type", "prepaid");
                // Gift card payments use the gift card amount rather than the line amount and are
                // sent as prepaid.
                jsonObject.addProperty("sum", paymentItem.getGiftCardAmount().trim().doubleValue());
            }

            // Добавление
            jsonArray.add(jsonObject);
        }
        // Prepayments take their type from the customer order's payment option, so every prepay
        // item on the check shares one type.
        OrmCustomerOrder customerOrder = object.getCustomerOrder();
        for (OrmCheck.OrmPrepayItem prepayItem : object.getPrepayItemList()) {

            // Платеж
            jsonObject = new JsonObject();

            // Тип и сумма
            OrmPaymentOption paymentOption = null;
            OrmPaymentOptionType paymentOptionType = null;
            // Without an order or without a payment option the type stays null, and the entry
            // below gets a sum but no type.
            if (customerOrder != null && (paymentOption = customerOrder.getPaymentOption()) != null)
                paymentOptionType = paymentOption.getType();

            if (OrmPaymentOptionType.Cash.equals(paymentOptionType)) {
                jsonObject.addProperty("type", "cash");
            }
            else if (OrmPaymentOptionType.Acquiring.equals(paymentOptionType)) {
                jsonObject.addProperty("type", "electronically");
            }
            else if (OrmPaymentOptionType.GiftCard.equals(paymentOptionType)) {
                jsonObject.addProperty("type", "prepaid");
            }

            // The prepay sum is always the item's own amount, whatever type was chosen above.
            jsonObject.addProperty("sum", prepayItem.getAmount().trim().doubleValue());

            // Добавление
            jsonArray.add(jsonObject);
        }
        // Regular payments and prepayments share one payments array, regular ones first.
        jsonCheck.add("payments", jsonArray);

        // Итог
        jsonCheck.addProperty("total", OrmCheck.OrmProductItem.fetchAmountWithVat(object.getProductItemList(),
                object.isAmountIncludeVat()).trim().doubleValue());

        // Регистрация чека
        OrmFiscalOperation fiscalOperation = fiscalOperation(object.getOrganization(), object.getCashRegister(),
                object, processJson(jsonCheck).getAsJsonObject());
        // The fiscal operation comes from fiscalOperation reading the driver's fiscalParams reply;
        // the taxation type computed above is stored on it, null when the lines disagreed or had
        // no type.
        fiscalOperation.setTaxationType(taxationType);
        return fiscalOperation;
    }

    /**
     * Печать внесения или выплаты
     *
     * @param object Объект аппарата
     */
    private void printCashRegisterCashOrder(OrmCashRegisterCashOrder object) throws Exception {

        // Создание объекта JSON
        JsonObject jsonCheck = new JsonObject();

        // Кассир
        operator(jsonCheck, object.getOrganization(), object.getSeller());

        // Тип
        if (object.getType().equals(/* Приходный кассовый ордер */ OrmCashRegisterCashOrderType.Income))
            jsonCheck.addProperty("type", "cashIn");
        else
            jsonCheck.addProperty("type", "cashOut");

        // Сумма
        jsonCheck.addProperty("cashSum", object.getAmount().trim().doubleValue());

        // Печать
        processJson(jsonCheck);
    }

    /**
     * Печать X-отчета
     *
     * @param object Объект аппарата
     */
    private void printXReport(OrmCashRegisterShift object) throws EquipmentException {

        // Создание объекта JSON
        JsonObject jsonCheck = new JsonObject();

        // Кассир
        operator(jsonCheck, object.getOrganization(), null);

        // Тип
        jsonCheck.addProperty("type", "reportX");

        // Печать
        processJson(jsonCheck);
    }

    /**
     * Открытие смены
     *
     * @param object Объект аппарата
     */
    private OrmFiscalOperation openShift(OrmCashRegisterShift object) throws EquipmentException {

        // Создание объекта JSON
        JsonObject jsonCheck = new JsonObject();

        // Кассир
        operator(jsonCheck, object.getOrganization(), null);

        // Тип
        jsonCheck.addProperty("type", "openShift");

        // Печать
        return fiscalOperation(object.getOrganization(), object.getCashRegister(),
                object, processJson(jsonCheck).getAsJsonObject());
    }

    /**
     * Закрытие смены
     *
     * @param object Объект аппарата
     */
    private OrmFiscalOperation closeShift(OrmCashRegisterShift object) throws EquipmentException {

        // Создание объекта JSON
        JsonObject jsonCheck = new JsonObject();

        // Кассир
        operator(jsonCheck, object.getOrganization(), null);

        // Тип
        jsonCheck.addProperty("type", "closeShift");

        // Печать
        return fiscalOperation(object.getOrganization(), object.getCashRegister(),
                object, processJson(jsonCheck).getAsJsonObject());
    }

    /**
     * Продавец
     *
     * @param jsonCheck Документ
     * @param organization Организация
     * @param seller Продавец
     */
    private void operator(JsonObject jsonCheck, OrmOrganization organization, OrmModel seller) {

        // Продавец
        JsonObject jsonOperator = new JsonObject();
        // The operator name is the seller's string form with the localized seller label passed as
        // StringHelper's fallback; shift operations and X reports pass a null seller.
        jsonOperator.addProperty("name", StringHelper.toString(seller, /* Продавец */ getClientHelper().getContext().getString(R.string.obj_seller)));

        // ИНН продавца
        if (organization != null) {
            String itn = organization.getItn();
            // The organization's ITN is reduced to digits and right-padded with spaces to 12
            // characters: '1234567890' becomes '1234567890' followed by two spaces, while a
            // 12-digit ITN is unchanged. An organization without an ITN sends no vatin.
            if (itn != null && !itn.isEmpty())
                jsonOperator.addProperty("vatin", Strings.padEnd(StringHelper.toString(itn.replaceAll("\\D+", "")), 12, ' '));
        }

        // The operator object is attached to the receipt, cash order, X report and shift tasks;
        // validation, buffer and synchronization requests are built without it.
        jsonCheck.add("operator", jsonOperator);
    }

    /**
     * Регистрация фискальной операции
     *
     * @param organization Организация
     * @param cashRegister Оборудование "Касса"
     * @param document Документ
     * @param response    Ответ
     */
    private OrmFiscalOperation fiscalOperation(OrmOrganization organization, OrmCashRegister cashRegister,
                                               OrmDocument document, JsonObject response) {
        // A null or JSON-null response, or one without fiscalParams, yields null instead of a
        // record.
        if (response != null && !response.isJsonNull()) {
            // getAsJsonObject casts the member, so fiscalParams must be a JSON object whenever it
            // is present.
            JsonObject fiscalParams = response.getAsJsonObject("fiscalParams");
            if (fiscalParams != null && !fiscalParams.isJsonNull())
            {
                // Регистрация фискальный операции
                OrmFiscalOperation fiscalOperation = new OrmFiscalOperation();
                fiscalOperation.setDocumentBase(document);
                fiscalOperation.setOperationObject(cashRegister);
                // Each registered operation gets a fresh random record id and links the source
                // document, the register and the organization to the fiscal data read below.
                fiscalOperation.setRecordId(UUID.randomUUID());
                fiscalOperation.setOrganization(organization);

                // fiscalDocumentNumber
                JsonElement fiscalDocumentNumber = fiscalParams.get("fiscalDocumentNumber");
                // Every fiscal field is optional: a missing or JSON-null member leaves the
                // record's value unset, and each present one is read with the Gson getter for its
                // type.
                if (fiscalDocumentNumber != null && !fiscalDocumentNumber.isJsonNull())
                    fiscalOperation.setFiscalDocumentNumber(fiscalDocumentNumber.getAsLong());

                // fiscalDocumentSign
                JsonElement fiscalDocumentSign = fiscalParams.get("fiscalDocumentSign");
                if (fiscalDocumentSign != null && !fiscalDocumentSign.isJsonNull())
                    fiscalOperation.setFiscalDocumentSign(fiscalDocumentSign.getAsString());

                // fiscalDocumentDateTime
                JsonElement fiscalDocumentDateTime = fiscalParams.get("fiscalDocumentDateTime");
                // The date-time string is parsed with DateTime.parse, which expects ISO 8601 text.
                if (fiscalDocumentDateTime != null && !fiscalDocumentDateTime.isJsonNull())
                    fiscalOperation.setFiscalDocumentDateTime(DateTime.parse(fiscalDocumentDateTime.getAsString()));

                // fiscalReceiptNumber
                JsonElement fiscalReceiptNumber = fiscalParams.get("fiscalReceiptNumber");
                if (fiscalReceiptNumber != null && !fiscalReceiptNumber.isJsonNull())
                    fiscalOperation.setFiscalReceiptNumber(fiscalReceiptNumber.getAsLong());

                // shiftNumber
                JsonElement shiftNumber = fiscalParams.get("shiftNumber");
                if (shiftNumber != null && !shiftNumber.isJsonNull())
                    fiscalOperation.setShiftNumber(shiftNumber.getAsLong());

                // fnNumber
                JsonElement fnNumber = fiscalParams.get("fnNumber");
                if (fnNumber != null && !fnNumber.isJsonNull())
                    fiscalOperation.setFnNumber(fnNumber.getAsString());

                // registrationNumber
                JsonElement registrationNumber = fiscalParams.get("registrationNumber");
                if (registrationNumber != null && !registrationNumber.isJsonNull())
                    fiscalOperation.setRegistrationNumber(registrationNumber.getAsString());

                // fnsUrl
                JsonElement fnsUrl = fiscalParams.get("fnsUrl");
                if (fnsUrl != null && !fnsUrl.isJsonNull())
                    fiscalOperation.setFnsUrl(fnsUrl.getAsString());

                // total
                JsonElement total = fiscalParams.get("total");
                // The total is read as a double and then wrapped as a currency number.
                if (total != null && !total.isJsonNull())
                    fiscalOperation.setTotal(OrmCurrencyNumber.valueOf(total.getAsDouble()));

                // Only this path returns a record; callers such as openShift and closeShift pass
                // the result straight on.
                return fiscalOperation;
            }
        }
        // Reached when the reply carries no fiscal parameters, for example a task that registers
        // no fiscal document.
        return null;
    }

    /**
     * Проверка кода маркировки
     *
     * @param object Объект аппарата
     * @return В случае успеха - значение "true", в противном случае ошибка
     */
    @Override
    public Maybe<Boolean> validateMarks(Object object) {
        // Builds one validateMarks task for all scanned package codes of a check, sends it, stores
        // per-code results on the items and folds every reported problem into a single error;
        // success emits true.
        return tryConnect().retry(3L).toMaybe()
                .flatMap(driver -> {
                    if (driver != null && driver) {
                        // Formats before 1.2 skip marking validation and succeed at once, without
                        // touching the check.
                        if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) < 0) {
                            return Maybe.just(true);
                        }

                        // Only checks carry package codes; any other object fails with the
                        // object's string form in the message.
                        if (!(object instanceof OrmCheck)) {
                            String message = String.format("%s не может быть проверен",
                                    StringHelper.toString(object, /* Недоступно */ R.string.unavailable));
                            return Maybe.error(new Exception(message));
                        }

                        OrmCheck check = (OrmCheck) object;
                        // Outcome checks and their refunds succeed without validation; other check
                        // types go on to the per-code request.
                        if (check.getType().equals(/* Расход */ OrmCheckType.Outcome) ||
                                check.getType().equals(/* Возврат расхода */ OrmCheckType.OutcomeRefund)) {
                            return Maybe.just(true);
                        }

                        // Exceptions from parsing codes, the driver or Gson inside this block are
                        // caught below and returned as the Maybe's error.
                        try {

                            // Параметры
                            JsonObject jsonValidateMarks = new JsonObject();

                            // Тип
                            jsonValidateMarks.addProperty("type", "validateMarks");

                            // Таймаут
                            jsonValidateMarks.addProperty("timeout", 60000); // 1 мин

                            // Параметры
                            List<ImcParams> imcParamsList = new ArrayList<>();
                            // One ImcParams is built per package barcode item, in list order; the
                            // same order is relied on when results are read back by index.
                            for (OrmCheck.OrmPackageBarcodeItem packageBarcodeItem : check.getPackageBarcodeItemList()) {
                                ImcParams imcParams = new ImcParams();

                                // Параметры
                                imcParams.setImcType("auto"); // Автоопределение
                                // The status starts as auto and is replaced for Income and
                                // IncomeRefund checks.
                                imcParams.setItemEstimatedStatus("auto");

                                if (check.getType().equals(/* Приход */ OrmCheckType.Income)) {
                                    imcParams.setItemEstimatedStatus("itemPieceSold");
                                }
                                else if (check.getType().equals(/* Возврат прихода */ OrmCheckType.IncomeRefund)) {
                                    imcParams.setItemEstimatedStatus("itemPieceReturn");
                                }

                                // Код упаковки (ШК)
                                imcParams.setImc(Base64.encodeToString(MarkingCodeParser.instance()
                                        .fromDataMatrixString(packageBarcodeItem.getBarcode())
                                        .withAccountingOption(packageBarcodeItem.getProduct().getAccountingOption())
                                        .restoreStringCode().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                                );
                                // Just before this, the scanned DataMatrix text is parsed,
                                // adjusted with the product's accounting option, restored to its
                                // string form and Base64-encoded from its UTF-8 bytes; processing
                                // mode is then sent as 0.
                                imcParams.setImcModeProcessing(0);
                                // The params object is both queued for the request and stored on
                                // the item, so values written later through getImcParams change
                                // what printCheck will send.
                                imcParamsList.add(imcParams);

                                // Установка параметров маркировки для строки считанного ШК упаковки
                                packageBarcodeItem.setImcParams(imcParams);
                            }

                            // A check with no package codes succeeds without any driver call.
                            if (imcParamsList.isEmpty())
                                return Maybe.just(true);

                            // All codes are serialized into one params array and checked in a
                            // single request with a one-minute timeout.
                            jsonValidateMarks.add("params", imcParamsConverter.serialize(imcParamsList));

                            // Проверка
                            List<String> errorList = new ArrayList<>();
                            // The reply must be a JSON array; getAsJsonArray fails otherwise, and
                            // that exception is caught below.
                            JsonArray resultArray = processJson(jsonValidateMarks).getAsJsonArray();
                            for (int arrayIndex = 0; arrayIndex < resultArray.size(); ++arrayIndex) {
                                // Result i is paired with package item i, so the device's answers
                                // are taken in request order.
                                OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = check.getPackageBarcodeItemList().get(arrayIndex);
                                JsonObject result = resultArray.get(arrayIndex).getAsJsonObject();

                                // Результаты проверки маркировки
                                JsonObject jsonItemInfoCheckResult = result.getAsJsonObject("itemInfoCheckResult");
                                // The check result is stored on the item whenever present, even
                                // when the same entry also reports errors.
                                if (jsonItemInfoCheckResult != null && !jsonItemInfoCheckResult.isJsonNull()) {
                                    InfoCheckResult infoCheckResult = infoCheckResultConverter
                                            .deserialize(jsonItemInfoCheckResult);

                                    // Установка результата проверки маркировки для строки считанного ШК упаковки
                                    packageBarcodeItem.setInfoCheckResult(infoCheckResult);
                                }

                                // Driver error
                                JsonObject jsonDriverError = result.getAsJsonObject("driverError");
                                // Driver errors matter only when a code member is present.
                                if (jsonDriverError != null && !jsonDriverError.isJsonNull()) {
                                    JsonElement codeE = jsonDriverError.get("code");
                                    if (codeE != null && !codeE.isJsonNull()) {
                                        int code = codeE.getAsInt();
                                        // Only positive codes count; a code of zero adds nothing.
                                        if (code > 0) {
                                            String message = null;

                                            // The description is the first choice of text, but a
                                            // present error member overwrites it: known error
                                            // names get a fixed message, unknown names are kept as
                                            // they are. Error responseTimeout with code 5 yields
                                            // '(5) ' followed by the timeout text.
                                            JsonElement descriptionE = jsonDriverError.get("description");
                                            if (descriptionE != null && !descriptionE.isJsonNull()) {
                                                message = descriptionE.getAsString();
                                            }

                                            JsonElement errorE = jsonDriverError.get("error");
                                            if (errorE != null && !errorE.isJsonNull() && (message = errorE.getAsString()) != null) {
                                                switch (message) {
                                                    case "serverNoConnect":
                                                        message = "Ошибка связи, истек таймаут на открытие соединения";
                                                        break;
                                                    case "responseTimeout":
                                                        message = "Истек таймаут при ожидании ответа на запрос о КМ от сервера";
                                                        break;
                                                    case "imcCheckBreak":
                                                        message = "Процедура проверки прервана";
                                                        break;
                                                    case "imcCheckIsRun":
                                                        message = "Процедура проверки КМ уже запущена";
                                                        break;
                                                    case "imcCheckWrongState":
                                                        message = "Неверное состояние процесса проверки КМ";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            // If neither description nor error gave text, a
                                            // generic driver error text is used together with the
                                            // code.
                                            if (message != null) {
                                                errorList.add(String.format(Locale.getDefault(), "(%d) %s",
                                                    code, message));
                                            } else {
                                                errorList.add(String.format(Locale.getDefault(), "(%d) Ошибка драйвера ККТ",
                                                    code));
                                            }
                                        }
                                    }
                                }

                                // offlineValidation
                                JsonObject jsonOfflineValidation = result.getAsJsonObject("offlineValidation");
                                // Offline results matter only when fmCheckResult is present and
                                // false; a true or missing result adds nothing.
                                if (jsonOfflineValidation != null && !jsonOfflineValidation.isJsonNull()) {
                                    JsonElement fmCheckResultE = jsonOfflineValidation.get("fmCheckResult");
                                    if (fmCheckResultE != null && !fmCheckResultE.isJsonNull() &&
                                            !fmCheckResultE.getAsBoolean()) {
                                        JsonElement fmCheckErrorReasonE = jsonOfflineValidation.get("fmCheckErrorReason");
                                        String message = null;
                                        if (fmCheckErrorReasonE != null && !fmCheckErrorReasonE.isJsonNull()) {
                                            switch (fmCheckErrorReasonE.getAsString()) {
                                                // typeIncorrect adds no message; noKeys, noGS1 and
                                                // other get specific texts.
                                                case "typeIncorrect":
                                                    // Не считается ошибкой
                                                    break;
                                                case "noKeys":
                                                    message = "ФН не содержит ключи проверки кода проверки этого КМ";
                                                    break;
                                                case "noGS1":
                                                    message = "Проверка невозможна, так как отсутствуют идентификаторы применения GS1 91 и/или 92 или их формат неверный";
                                                    break;
                                                case "other":
                                                    message = "Проверка этого КМ невозможна";
                                                    break;
                                                // Any unrecognized reason gets the generic
                                                // fiscal-storage message, while a missing reason
                                                // leaves message null and adds nothing.
                                                default:
                                                    message = "Ошибка проверки КМ в ФН";
                                                    break;
                                            }
                                        }
                                        if (message != null) {
                                            errorList.add(message);
                                        }
                                    }
                                }

                                // onlineValidation
                                JsonObject jsonOnlineValidation = result.getAsJsonObject("onlineValidation");
                                // Online validation can add at most one error per code and, when
                                // it adds none, feeds type and barcode back into the stored
                                // ImcParams.
                                if (jsonOnlineValidation != null && !jsonOnlineValidation.isJsonNull()) {

                                    // Ответ
                                    String error = null;

                                    // markOperatorItemStatus
                                    JsonElement markOperatorItemStatusE = jsonOnlineValidation.get(
                                            "markOperatorItemStatus");
                                    // An item-status error is recorded first; a response-result
                                    // error found next replaces it, so a code with both reports
                                    // only the response-result one.
                                    if (markOperatorItemStatusE != null && !markOperatorItemStatusE.isJsonNull()) {
                                        switch (markOperatorItemStatusE.getAsString()) {
                                            case "itemSaleStopped":
                                                error = "Оборот товара приостановлен";
                                                break;
                                            case "itemEstimatedStatusIncorrect":
                                                error = "Планируемый статус товара некорректен";
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // markOperatorResponseResult
                                    JsonElement markOperatorResponseResultE = jsonOnlineValidation.get(
                                            "markOperatorResponseResult");
                                    if (markOperatorResponseResultE != null && !markOperatorResponseResultE.isJsonNull()) {
                                        switch (markOperatorResponseResultE.getAsString()) {
                                            case "unrecognized":
                                                error = "Указанный в запросе код маркировки имеет некорректный формат";
                                                break;
                                            case "incorrect":
                                                error = "Запрос имеет некорректный формат";
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Only when no online error was found are imcType and
                                    // imcBarcode copied onto the item's ImcParams, replacing the
                                    // auto type sent in the request.
                                    if (error != null) {
                                        errorList.add(error);
                                    }
                                    else {

                                        // imcType
                                        JsonElement imcTypeE = jsonOnlineValidation.get("imcType");
                                        if (imcTypeE != null && !imcTypeE.isJsonNull()) {
                                            // This writes into the same ImcParams object stored on
                                            // the item earlier, which printCheck later serializes
                                            // for the position.
                                            packageBarcodeItem.getImcParams().setImcType(imcTypeE.getAsString());
                                        }

                                        // imcBarcode
                                        JsonElement imcBarcodeE = jsonOnlineValidation.get("imcBarcode");
                                        if (imcBarcodeE != null && !imcBarcodeE.isJsonNull()) {
                                            packageBarcodeItem.getImcParams().setImcBarcode(imcBarcodeE.getAsString());
                                        }
                                    }
                                }
                            }

                            // All collected errors, from every code, are joined with CRLF into one
                            // exception message, so a single failing code fails the whole
                            // validation even though results were stored for every item.
                            if (!errorList.isEmpty()) {
                                String message = Joiner.on("\r\n")
                                        .skipNulls().join(errorList);
                                return Maybe.error(new Exception(message));
                            }

                            return Maybe.just(true);
                        } catch (Exception e) {
                            // The stack trace is printed and the exception is returned as the
                            // Maybe's error rather than thrown.
                            e.printStackTrace();
                            return Maybe.error(e);
                        }
                    } else {
                        return Maybe.error(new Exception("Не удалось подключиться к кассе"));
                    }
                })
                .subscribeOn(getScheduler());
    }

    /**
     * Добавить код маркировки в буфер ККТ
     *
     * @param object Объект аппарата
     * @return В случае успеха - значение "true", в противном случае ошибка
     */
    @Override
    public Maybe<Boolean> addMarksToBuffer(Object object) {
        // Follows the same connection, version and check-type steps as validateMarks but sends an
        // addMarksToBuffer task without a timeout; unsupported objects fail with the same message.
        return tryConnect().retry(3L).toMaybe()
                .flatMap(driver -> {
                    if (driver != null && driver) {

                        // Formats before 1.2 succeed at once without touching the check or the
                        // device buffer.
                        if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) < 0) {
                            return Maybe.just(true);
                        }

                        if (!(object instanceof OrmCheck)) {
                            String message = String.format("%s не может быть проверен",
                                    StringHelper.toString(object, /* Недоступно */ R.string.unavailable));
                            return Maybe.error(new Exception(message));
                        }

                        OrmCheck check = (OrmCheck) object;
                        if (check.getType().equals(/* Расход */ OrmCheckType.Outcome) ||
                                check.getType().equals(/* Возврат расхода */ OrmCheckType.OutcomeRefund)) {
                            return Maybe.just(true);
                        }

                        try {

                            // Параметры
                            JsonObject jsonAddMarksToBuffer = new JsonObject();

                            // Тип
                            jsonAddMarksToBuffer.addProperty("type", "addMarksToBuffer");

                            // Параметры
                            List<ImcParams> imcParamsList = new ArrayList<>();
                            // Unlike validateMarks, the status is not preset to auto, so for check
                            // types other than Income and IncomeRefund it stays unset in
                            // ImcParams.
                            for (OrmCheck.OrmPackageBarcodeItem packageBarcodeItem : check.getPackageBarcodeItemList()) {
                                ImcParams imcParams = new ImcParams();

                                // Параметры
                                imcParams.setImcType("auto"); // Автоопределение

                                // Income checks send itemPieceSold and IncomeRefund checks send
                                // itemPieceReturn; the code itself is encoded just as in
                                // validateMarks.
                                if (check.getType().equals(/* Приход */ OrmCheckType.Income)) {
                                    imcParams.setItemEstimatedStatus("itemPieceSold");
                                }
                                else if (check.getType().equals(/* Возврат прихода */ OrmCheckType.IncomeRefund)) {
                                    imcParams.setItemEstimatedStatus("itemPieceReturn");
                                }

                                // Код упаковки (ШК)
                                imcParams.setImc(Base64.encodeToString(MarkingCodeParser.instance()
                                        .fromDataMatrixString(packageBarcodeItem.getBarcode())
                                        .withAccountingOption(packageBarcodeItem.getProduct().getAccountingOption())
                                        .restoreStringCode().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                                );
                                imcParams.setImcModeProcessing(0);
                                imcParamsList.add(imcParams);

                                // Установка параметров маркировки для строки считанного ШК упаковки
                                packageBarcodeItem.setImcParams(imcParams);
                            }

                            // A check with no package codes succeeds without a driver call.
                            if (imcParamsList.isEmpty())
                                return Maybe.just(true);

                            jsonAddMarksToBuffer.add("params", imcParamsConverter.serialize(imcParamsList));

                            // Проверка
                            List<String> errorList = new ArrayList<>();
                            // The reply must be a JSON array; a different shape throws and is
                            // caught below.
                            JsonArray resultArray = processJson(jsonAddMarksToBuffer).getAsJsonArray();
                            for (int arrayIndex = 0; arrayIndex < resultArray.size(); ++arrayIndex) {
                                // Results are paired by index with package items and check results
                                // are stored as in validateMarks; only itemInfoCheckResult,
                                // driverError and offlineValidation are read, so imcType and
                                // imcBarcode are not updated here.
                                OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = check.getPackageBarcodeItemList().get(arrayIndex);
                                JsonObject result = resultArray.get(arrayIndex).getAsJsonObject();

                                // Результаты проверки маркировки
                                JsonObject jsonItemInfoCheckResult = result.getAsJsonObject("itemInfoCheckResult");
                                if (jsonItemInfoCheckResult != null && !jsonItemInfoCheckResult.isJsonNull()) {
                                    InfoCheckResult infoCheckResult = infoCheckResultConverter
                                            .deserialize(jsonItemInfoCheckResult);

                                    // Установка результата проверки маркировки для строки считанного ШК упаковки
                                    packageBarcodeItem.setInfoCheckResult(infoCheckResult);
                                }

                                // Driver error
                                JsonObject jsonDriverError = result.getAsJsonObject("driverError");
                                // Driver errors are turned into text exactly as in validateMarks:
                                // description first, then a mapped or raw error name, then a
                                // generic text.
                                if (jsonDriverError != null && !jsonDriverError.isJsonNull()) {
                                    JsonElement codeE = jsonDriverError.get("code");
                                    if (codeE != null && !codeE.isJsonNull()) {
                                        int code = codeE.getAsInt();
                                        if (code > 0) {
                                            String message = null;

                                            JsonElement descriptionE = jsonDriverError.get("description");
                                            if (descriptionE != null && !descriptionE.isJsonNull()) {
                                                message = descriptionE.getAsString();
                                            }

                                            JsonElement errorE = jsonDriverError.get("error");
                                            // A present error member overwrites the description
                                            // before the known names are mapped.
                                            if (errorE != null && !errorE.isJsonNull() && (message = errorE.getAsString()) != null) {
                                                switch (message) {
                                                    case "serverNoConnect":
                                                        message = "Ошибка связи, истек таймаут на открытие соединения";
                                                        break;
                                                    case "responseTimeout":
                                                        message = "Истек таймаут при ожидании ответа на запрос о КМ от сервера";
                                                        break;
                                                    case "imcCheckBreak":
                                                        message = "Процедура проверки прервана";
                                                        break;
                                                    case "imcCheckIsRun":
                                                        message = "Процедура проверки КМ уже запущена";
                                                        break;
                                                    case "imcCheckWrongState":
                                                        message = "Неверное состояние процесса проверки КМ";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (message != null) {
                                                errorList.add(String.format(Locale.getDefault(), "(%d) %s",
                                                        code, message));
                                            }
                                            else {
                                                errorList.add(String.format(Locale.getDefault(), "(%d) Ошибка драйвера ККТ",
                                                    code));
                                            }
                                        }
                                    }
                                }

                                // offlineValidation
                                JsonObject jsonOfflineValidation = result.getAsJsonObject("offlineValidation");
                                // Offline failures add the same texts as in validateMarks, with
                                // typeIncorrect and a missing reason adding nothing.
                                if (jsonOfflineValidation != null && !jsonOfflineValidation.isJsonNull()) {
                                    JsonElement fmCheckResultE = jsonOfflineValidation.get("fmCheckResult");
                                    if (fmCheckResultE != null && !fmCheckResultE.isJsonNull() &&
                                            !fmCheckResultE.getAsBoolean()) {
                                        JsonElement fmCheckErrorReasonE = jsonOfflineValidation.get("fmCheckErrorReason");
                                        String message = null;
                                        if (fmCheckErrorReasonE != null && !fmCheckErrorReasonE.isJsonNull()) {
                                            switch (fmCheckErrorReasonE.getAsString()) {
                                                case "typeIncorrect":
                                                    // Не считается ошибкой
                                                    break;
                                                case "noKeys":
                                                    message = "ФН не содержит ключи проверки кода проверки этого КМ";
                                                    break;
                                                case "noGS1":
                                                    message = "Проверка невозможна, так как отсутствуют идентификаторы применения GS1 91 и/или 92 или их формат неверный";
                                                    break;
                                                case "other":
                                                    message = "Проверка этого КМ невозможна";
                                                    break;
                                                default:
                                                    message = "Ошибка проверки КМ в ФН";
                                                    break;
                                            }
                                        }
                                        if (message != null) {
                                            errorList.add(message);
                                        }
                                    }
                                }
                            }

                            // Any collected error fails the call with all messages joined by CRLF.
                            if (!errorList.isEmpty()) {
                                String message = Joiner.on("\r\n")
                                        .skipNulls().join(errorList);
                                return Maybe.error(new Exception(message));
                            }

                            return Maybe.just(true);
                        } catch (Exception e) {
                            // The stack trace is printed and the exception becomes the Maybe's
                            // error.
                            e.printStackTrace();
                            return Maybe.error(e);
                        }
                    } else {
                        return Maybe.error(new Exception("Не удалось подключиться к кассе"));
                    }
                })
                .subscribeOn(getScheduler());
    }

    /**
     * Синхронизация
     *
     * @return Асинхронный вызов
     */
    @Override
    protected Completable synchronizeDevice() throws Exception
    {
        // Three independent tasks are collected here: clock alignment, shift reconciliation and
        // registration info. Completable.merge subscribes to them in list order and ends with an
        // error as soon as any one of them fails.
        List<Completable> completables = new ArrayList<>();
        // Clock task: the device clock is compared with the local one only when the device reports
        // a closed shift.
        completables.add(Completable.create(emitter -> {
            try {

                JsonObject requestShiftStatus = new JsonObject();
                requestShiftStatus.addProperty("type", "getShiftStatus");
                // getShiftStatus is requested separately by each of the first two tasks.
                JsonObject responseShiftStatus = processJson(requestShiftStatus).getAsJsonObject();
                JsonElement shiftStatus = responseShiftStatus.get("shiftStatus");
                // No shiftStatus object means nothing to check, and the task completes.
                if (shiftStatus == null || shiftStatus.isJsonNull())
                    emitter.onComplete();
                else {
                    JsonObject jShiftStatus = shiftStatus.getAsJsonObject();
                    String state = null;

                    // state
                    JsonElement stateE = jShiftStatus.get("state");
                    if (stateE != null && !stateE.isJsonNull())
                        state = stateE.getAsString();

                    // A missing state also completes the task without touching the clock.
                    if (state == null) {
                        emitter.onComplete();
                    }
                    else {

                        // Проверка времени ККТ при закрытой смене
                        if (state.equals("closed")) {

                            // Запрос даты и времени ККТ
                            ((Fptr) getDevice()).setParam(65587, 13);

                            // Получение данных из ККТ
                            ((Fptr) getDevice()).queryData();

                            // Сравнение с текущим временем с точностью до минуты
                            DateTime localTimeStamp = new DateTime();
                            // The device time is read after setParam selects the date-time request
                            // and queryData fills the result parameter.
                            DateTime deviceTimeStamp = new DateTime(((Fptr) getDevice()).getParamDateTime(65590));
                            // Fields are compared one by one down to the minute, so seconds alone
                            // never trigger a change but a minute boundary does: local 10:15:40
                            // against device 10:15:05 matches, while 10:15:00 against 10:14:59 is
                            // rewritten although they are one second apart.
                            if (localTimeStamp.getYear() != deviceTimeStamp.getYear() ||
                                    localTimeStamp.getMonthOfYear() != deviceTimeStamp.getMonthOfYear() ||
                                    localTimeStamp.getDayOfMonth() != deviceTimeStamp.getDayOfMonth() ||
                                    localTimeStamp.getHourOfDay() != deviceTimeStamp.getHourOfDay() ||
                                    localTimeStamp.getMinuteOfHour() != deviceTimeStamp.getMinuteOfHour()) {

                                // The new time is sent through a setDateTime JSON task rather than
                                // the driver parameters used for reading.
                                JsonObject requestSetShiftTimeStamp = new JsonObject();
                                requestSetShiftTimeStamp.addProperty("type", "setDateTime");
                                // The local time is formatted with seconds in the yyyy.MM.dd
                                // HH:mm:ss pattern.
                                requestSetShiftTimeStamp.addProperty("dateTime", DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss")
                                        .print(localTimeStamp));
                                processJson(requestSetShiftTimeStamp);
                            }
                        }

                        emitter.onComplete();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }));
        // Shift task: makes the app's shift state follow the device's. Any device state other than
        // closed is treated as an open shift.
        completables.add(Completable.create(emitter -> {
            try {

                JsonObject requestShiftStatus = new JsonObject();
                requestShiftStatus.addProperty("type", "getShiftStatus");
                JsonObject responseShiftStatus = processJson(requestShiftStatus).getAsJsonObject();
                JsonElement shiftStatus = responseShiftStatus.get("shiftStatus");
                if (shiftStatus == null || shiftStatus.isJsonNull())
                    emitter.onComplete();
                else {
                    JsonObject jShiftStatus = shiftStatus.getAsJsonObject();
                    // expiredTime is parsed from the device's string with the DateTime string
                    // constructor and stays null when absent.
                    DateTime expiredTime = null;
                    String state = null;

                    // expiredTime
                    JsonElement expiredTimeE = jShiftStatus.get("expiredTime");
                    if (expiredTimeE != null && !expiredTimeE.isJsonNull())
                        expiredTime = new DateTime(expiredTimeE.getAsString());

                    // state
                    JsonElement stateE = jShiftStatus.get("state");
                    if (stateE != null && !stateE.isJsonNull())
                        state = stateE.getAsString();

                    if (state == null) {
                        emitter.onComplete();
                    }
                    else {

                        // Проверка состояния смены
                        if (state.equals("closed")) {

                            // Смена в ККТ закрыта - проверка открытой смены в программе
                            OrmCashRegisterShift currentCashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                            // Device closed but app shift Open: the app shift is refreshed and
                            // then closed through CashRegisterHelper.
                            if (currentCashRegisterShift != null && currentCashRegisterShift.getStatus().equals(/* Открыта */ OrmCashRegisterShiftStatus.Open)) {

                                // Закрытие смены в программе
                                CashRegisterHelper.instance().fetchCashRegisterShift()
                                        .ignoreElement()
                                        .andThen(CashRegisterHelper.instance().closeShift(false, true))
                                        .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                            // Success and empty completion are logged to
                                            // Crashlytics the same way, as a repaired mismatch,
                                            // and the task completes.
                                            @Override
                                            public void onSuccess(OrmCashRegisterShift ormRecord) {
                                                FirebaseCrashlytics.getInstance().recordException(
                                                        new Exception("Исправлено - программа смена открыта, касса смена закрыта"));
                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // A failed repair is only recorded to Crashlytics;
                                                // the task still completes, so it never fails
                                                // synchronization.
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onComplete() {
                                                FirebaseCrashlytics.getInstance().recordException(
                                                        new Exception("Исправлено - программа смена открыта, касса смена закрыта"));
                                                emitter.onComplete();
                                            }
                                        });
                            }
                            else {
                                emitter.onComplete();
                            }
                        }
                        else {

                            // Смена в ККТ открыта - проверка текущей смены в программе
                            OrmCashRegisterShift currentCashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                            // Device open but no current app shift: a shift is opened in the app
                            // with the same logging and always-complete handling.
                            if (currentCashRegisterShift == null) {

                                // Открытие смены в программе
                                CashRegisterHelper.instance().fetchCashRegisterShift()
                                        .ignoreElement()
                                        .andThen(CashRegisterHelper.instance().openCashRegisterShift(true))
                                        .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                            @Override
                                            public void onSuccess(OrmCashRegisterShift ormRecord) {
                                                // Both success and empty completion are logged as
                                                // the reverse mismatch before completing.
                                                FirebaseCrashlytics.getInstance().recordException(
                                                        new Exception("Исправлено - программа смена закрыта, касса смена открыта"));
                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onComplete() {
                                                FirebaseCrashlytics.getInstance().recordException(
                                                        new Exception("Исправлено - программа смена закрыта, касса смена открыта"));
                                                emitter.onComplete();
                                            }
                                        });
                            }
                            else
                            {
                                // Проверка даты текущей рабочей смены
                                if (expiredTime != null)
                                {
                                    // Дата окончания смены равно 24 часа после ее открытия
                                    DateTime startedAt = expiredTime.minusHours(24);

                                    // Сохранение даты открытия смены по данным ККТ
                                    if (!currentCashRegisterShift.getStartedAt().isEqual(startedAt)) {
                                        // The device's expiry time is taken as opening plus 24
                                        // hours, so an expiry at 14:00 gives a start of 14:00 the
                                        // previous day; the app shift is updated and posted again
                                        // only when its start differs.
                                        currentCashRegisterShift.setStartedAt(startedAt);
                                        ((CashRegisterShiftDao) ProjectHelper.instance().getDao(OrmCashRegisterShift.class))
                                                .makePosted(currentCashRegisterShift, DocumentDao.PostMode.POST);
                                    }
                                }

                                // A shift open on both sides without expiredTime is left as it is.
                                emitter.onComplete();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }));
        // Registration task: refreshes the available and default taxation preferences from the
        // device's registration data.
        completables.add(Completable.create(emitter -> {
            JsonObject requestRegistrationInfo = new JsonObject();
            requestRegistrationInfo.addProperty("type", "getRegistrationInfo");
            JsonObject responseRegistrationInfo = null;
            try {
                // A driver failure is only logged and then handled like an empty reply below.
                responseRegistrationInfo = processJson(requestRegistrationInfo).getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // No reply clears both preferences: an empty available set and a null default.
            if (responseRegistrationInfo == null || responseRegistrationInfo.isJsonNull()) {
                OrmPreferences.AvailableTaxationTypeList.set(new HashSet<>());
                OrmPreferences.DefaultTaxationType.set(null);
                emitter.onComplete();
            } else {
                try {

                    // organization
                    JsonElement organizationE = responseRegistrationInfo.get("organization");
                    if (organizationE != null && !organizationE.isJsonNull()) {
                        JsonObject organization = organizationE.getAsJsonObject();

                        // Unknown or empty taxation names are skipped, so the set holds only
                        // recognized types and duplicates collapse.
                        Set<OrmTaxationType> taxationTypeSet = new HashSet<>();

                        // taxationTypes
                        JsonElement taxationTypesE = organization.get("taxationTypes");
                        // Each element of taxationTypes must be a JSON string; other shapes throw
                        // and fail the task through the catch below.
                        if (taxationTypesE != null && !taxationTypesE.isJsonNull()) {
                            JsonArray taxationTypes = taxationTypesE.getAsJsonArray();
                            for (JsonElement taxationTypeE : taxationTypes) {
                                if (taxationTypeE != null && !taxationTypeE.isJsonNull()) {
                                    String taxationType = taxationTypeE.getAsString();
                                    if (taxationType != null && !taxationType.isEmpty()) {
                                        switch (taxationType) {
                                            case "osn":
                                                taxationTypeSet.add(OrmTaxationType.OSN);
                                                break;
                                            case "usnIncome":
                                                taxationTypeSet.add(OrmTaxationType.USNIncome);
                                                break;
                                            case "usnIncomeOutcome":
                                                taxationTypeSet.add(OrmTaxationType.USNIncomeOutcome);
                                                break;
                                            case "envd":
                                                taxationTypeSet.add(OrmTaxationType.ENVD);
                                                break;
                                            case "esn":
                                                taxationTypeSet.add(OrmTaxationType.ESN);
                                                break;
                                            case "patent":
                                                taxationTypeSet.add(OrmTaxationType.Patent);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            // The available list is replaced only when taxationTypes is present; a
                            // reply without organization or without taxationTypes leaves the
                            // stored list unchanged.
                            OrmPreferences.AvailableTaxationTypeList.set(taxationTypeSet);
                        }
                    }

                    // device
                    JsonElement deviceE = responseRegistrationInfo.get("device");
                    if (deviceE != null && !deviceE.isJsonNull()) {
                        JsonObject device = deviceE.getAsJsonObject();

                        // Starts as null, so an unknown default name is written as null.
                        OrmTaxationType defaultTaxationType = null;

                        // defaultTaxationType
                        JsonElement defaultTaxationTypeE = device.get("defaultTaxationType");
                        // An empty default name also leaves null, which is still written below.
                        if (defaultTaxationTypeE != null && !defaultTaxationTypeE.isJsonNull()) {
                            String taxationType = defaultTaxationTypeE.getAsString();
                            if (taxationType != null && !taxationType.isEmpty()) {
                                switch (taxationType) {
                                    case "osn":
                                        defaultTaxationType = OrmTaxationType.OSN;
                                        break;
                                    case "usnIncome":
                                        defaultTaxationType = OrmTaxationType.USNIncome;
                                        break;
                                    case "usnIncomeOutcome":
                                        defaultTaxationType = OrmTaxationType.USNIncomeOutcome;
                                        break;
                                    case "envd":
                                        defaultTaxationType = OrmTaxationType.ENVD;
                                        break;
                                    case "esn":
                                        defaultTaxationType = OrmTaxationType.ESN;
                                        break;
                                    case "patent":
                                        defaultTaxationType = OrmTaxationType.Patent;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Without a device object the stored default is left as it was.
                        OrmPreferences.DefaultTaxationType.set(defaultTaxationType);
                    }
                    // Completion is signalled whether or not either preference was updated.
                    emitter.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parsing error here fails this task and, through merge, the whole
                    // synchronization.
                    emitter.onError(e);
                }
            }
        }));
        // subscribeOn moves the subscription, and with it the synchronous driver calls inside each
        // create block, onto the register's scheduler.
        return Completable.merge(completables)
                .subscribeOn(getScheduler());
    }
}
