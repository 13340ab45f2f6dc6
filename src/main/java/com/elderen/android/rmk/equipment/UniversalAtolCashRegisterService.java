/*
 * Drives a fiscal cash register by building JSON task objects and sending each one through the
 * inherited processJson. print turns checks, cash orders and shift actions into tasks. For checks
 * and for shift open or close, it maps the reply's fiscalParams into an OrmFiscalOperation record.
 * validateMarks and addMarksToBuffer send a check's marking codes to the device and store the
 * built ImcParams and the returned check results on each package barcode item; printCheck later
 * reads them into each position's imcParams, so for marked goods these calls come before print.
 * Every public entry first calls tryConnect with retries and runs on the inherited scheduler, and
 * synchronizeDevice aligns the device clock, shift state and taxation preferences with the app.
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
import com.elderen.android.sdk.equipment.atol.AtolCashRegisterService;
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

import ru.obvonex.drivers10.service.IFptrService;

/**
 * Builds on the base cash register service, which supplies the connection, the scheduler, the FFD
 * version and processJson; this subclass builds the task JSON and reads the results.
 */
public class UniversalAtolCashRegisterService extends AtolCashRegisterService {

    /**
     * Turns ImcParams into the driver's JSON: printCheck serializes the one stored ImcParams of
     * each marked position, and the mark methods serialize the whole list they send.
     */
    private final ImcParamsConverter imcParamsConverter = new ImcParamsConverter();
    /**
     * Converts InfoCheckResult both ways: deserialize stores the device's itemInfoCheckResult on a
     * package barcode item, and serialize puts it back under the position's imcParams when the
     * check is printed.
     */
    private final InfoCheckResultConverter infoCheckResultConverter = new InfoCheckResultConverter();

    /**
     * Builds the service from the client helper alone and leaves the device connection to the base
     * class.
     */
    public UniversalAtolCashRegisterService(ClientHelper clientHelper) {
        super(clientHelper);
    }

    /**
     * Builds the service over a driver service instance that is supplied by the caller and passed
     * unchanged to the base class.
     */
    public UniversalAtolCashRegisterService(ClientHelper clientHelper, IFptrService service) {
        super(clientHelper, service);
    }

    /**
     * Prints with no mode, so only checks and cash orders succeed this way; a shift passed here
     * ends in the error for a missing mode.
     */
    @Override
    public Maybe<OrmFiscalOperation> print(final Object item) {
        return print(item, null);
    }

    /**
     * Connects first, then dispatches on the runtime type of item. A check yields its fiscal
     * operation, while a cash order or an X report completes empty. A shift opens or closes
     * according to mode, which must be exactly closeShift, openShift or reportX. Any other item,
     * an unknown or missing mode, or a failed connection becomes an error Maybe rather than a
     * thrown exception.
     */
    @Override
    public Maybe<OrmFiscalOperation> print(final Object item, final String mode) {
        // retry(3L) resubscribes to tryConnect up to three more times on error, so a connection
        // gets four attempts in all before the error reaches the subscriber.
        return tryConnect()
            .retry(3L)
            .toMaybe()
            .flatMap(ignore -> {
                // The connection result is a Boolean that may be null; only an explicit true
                // counts as connected, and false or null ends in the connection-failure error
                // below.
                if (ignore != null && ignore) {
                    if (item instanceof OrmCheck) {
                        return Maybe.just(printCheck((OrmCheck) item));
                    } else if (item instanceof OrmCashRegisterCashOrder) {
                        printCashRegisterCashOrder((OrmCashRegisterCashOrder) item);
                        return Maybe.empty();
                    } else if (item instanceof OrmCashRegisterShift) {
                        OrmCashRegisterShift cashRegisterShift = (OrmCashRegisterShift) item;
                        if (mode != null) {
                            // Modes are matched with equals, so the match is exact and
                            // case-sensitive; openShift and closeShift return fiscal operations,
                            // while reportX prints and completes empty.
                            if (mode.equals("closeShift")) {
                                return Maybe.just(closeShift(cashRegisterShift));
                            } else if (mode.equals("openShift")) {
                                return Maybe.just(openShift(cashRegisterShift));
                            } else if (mode.equals("reportX")) {
                                printXReport(cashRegisterShift);
                                return Maybe.empty();
                            } else {
                                return Maybe.error(new Exception("Задан неизвестный режим работы со сменой"));
                            }
                        } else {
                            return Maybe.error(new Exception("Не задан режим работы со сменой"));
                        }
                    } else {
                        // The error text names the item through StringHelper, with the unavailable
                        // string resource as the fallback text.
                        return Maybe.error(new Exception(String.format("%s не может быть напечатан", StringHelper.toString(item, R.string.unavailable))));
                    }
                } else {
                    return Maybe.error(new Exception("Не удалось подключиться к кассе"));
                }
            })
            .subscribeOn(getScheduler());
    }

    /**
     * Builds one task for the check: the operation type and operator, header and partner lines in
     * preItems, client contact, a single taxation type, one or more positions per product line,
     * payments, prepayments and the total. The task is sent once through processJson, and the
     * fiscalParams of the reply are mapped into an OrmFiscalOperation that also records the
     * taxation type sent. Exceptions from the DAOs or the driver propagate out of the flatMap in
     * print, and Rx turns them into an error there.
     */
    private OrmFiscalOperation printCheck(final OrmCheck item) throws Exception {
        final ContactInformationDao contactInformationDao = (ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class);
        final ProductUnitDao productUnitDao = (ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class);

        JsonObject mainObject = new JsonObject();

        // Four check types map to the task type; any other type leaves the type key unset in the
        // JSON.
        if (item.getType().equals(OrmCheckType.Income)) {
            mainObject.addProperty("type", "sell");
        } else if (item.getType().equals(OrmCheckType.IncomeRefund)) {
            mainObject.addProperty("type", "sellReturn");
        } else if (item.getType().equals(OrmCheckType.Outcome)) {
            mainObject.addProperty("type", "buy");
        } else if (item.getType().equals(OrmCheckType.OutcomeRefund)) {
            mainObject.addProperty("type", "buyReturn");
        }

        // The operator block takes the check's seller as the cashier name and the check
        // organization's ITN as vatin.
        operator(mainObject, item.getOrganization(), item.getSeller());

        JsonArray preItemsArray = new JsonArray();
        mainObject.add("preItems", preItemsArray);

        // The first preItems entry is a centered, word-wrapped line holding the check's own text
        // representation, printed before any position.
        JsonObject headerJsonObject = new JsonObject();
        headerJsonObject.addProperty("type", "text");
        headerJsonObject.addProperty("text", StringHelper.toString(item));
        headerJsonObject.addProperty("alignment", "center");
        headerJsonObject.addProperty("wrap", "words");
        preItemsArray.add(headerJsonObject);

        final OrmPartner partner = item.getPartner();
        if (partner != null) {
            // The partner name line, and under a second preference the partner's contact list, are
            // printed only when PrintPartnerName is on; PrintPartnerContactList has no effect on
            // its own.
            if (OrmPreferences.PrintPartnerName.get()) {
                JsonObject jsonObjectPartner = new JsonObject();
                jsonObjectPartner.addProperty("type", "text");
                jsonObjectPartner.addProperty("text", String.format(Locale.getDefault(),"%s: %s",
                    getClientHelper().getContext().getString(R.string.catalog_partner), StringHelper.toString(partner)));
                jsonObjectPartner.addProperty("wrap", "words");
                preItemsArray.add(jsonObjectPartner);

                if (OrmPreferences.PrintPartnerContactList.get()) {
                    List<OrmContactInformation> partnerContactInformationList = contactInformationDao.fetchContactInformationList(partner);
                    if (!partnerContactInformationList.isEmpty()) {
                        // Contacts are ordered by their kind's priority, then by the kind's text.
                        // A null entry or a null kind counts as priority zero with empty text.
                        // List sorting is stable, so entries that compare equal keep the order in
                        // which the DAO returned them.
                        Collections.sort(partnerContactInformationList, (lhs, rhs) -> {
                            OrmDecimal lkp = OrmDecimal.ZERO, rkp = OrmDecimal.ZERO;
                            String lkt = "", rkt = "";

                            if (lhs != null) {
                                OrmContactKind lk = lhs.getKind();
                                if (lk != null) {
                                    lkp = lk.getPriority();
                                    lkt = StringHelper.toString(lk);
                                }
                            }

                            if (rhs != null) {
                                OrmContactKind rk = rhs.getKind();
                                if (rk != null) {
                                    rkp = rk.getPriority();
                                    rkt = StringHelper.toString(rk);
                                }
                            }

                            return ComparisonChain.start().compare(lkp, rkp).compare(lkt, rkt).result();
                        });

                        // Only contacts with a non-empty view are printed, each as "kind: view";
                        // entries whose view is null or empty are dropped without a line.
                        for (final OrmContactInformation information : partnerContactInformationList) {
                            if (information.getView() != null && !information.getView().isEmpty()) {
                                JsonObject jsonObjectContactInformation = new JsonObject();
                                jsonObjectContactInformation.addProperty("type", "text");
                                jsonObjectContactInformation.addProperty("text", String.format(Locale.getDefault(),"%s: %s",
                                    StringHelper.toString(information.getKind()), information.getView()));
                                jsonObjectContactInformation.addProperty("wrap", "words");
                                preItemsArray.add(jsonObjectContactInformation);
                            }
                        }
                    }
                }
            }

            // clientInfo is added whenever a partner exists, even when no phone or email is found
            // and the object stays empty. The phone is tried first, and the email is fetched only
            // when there is no phone record or its view is empty.
            JsonObject clientInfoJsonObject = new JsonObject();
            OrmContactInformation information = contactInformationDao.fetchContactInformationByType(partner, OrmContactType.Phone);
            if (information != null) {
                String telephone = information.getView();
                if (telephone != null && !telephone.isEmpty()) {
                    // Only the digits of the phone view are kept: a view of "+1 (234) 567-890" is
                    // sent as "1234567890".
                    clientInfoJsonObject.addProperty("emailOrPhone", StringHelper.toString(telephone.replaceAll("\\D+","")));
                } else {
                    // Resetting to null makes the email lookup below run for a phone record whose
                    // view is empty.
                    information = null;
                }
            }

            if (information == null) {
                information = contactInformationDao.fetchContactInformationByType(partner, OrmContactType.Email);
                if (information != null) {
                    String email = information.getView();
                    if (email != null && !email.isEmpty()) {
                        clientInfoJsonObject.addProperty("emailOrPhone", email);
                    }
                }
            }

            // The client contact is attached to the task root, not to preItems, so it is sent as
            // data rather than printed as a text line.
            mainObject.add("clientInfo", clientInfoJsonObject);
        }

        final OrmCashRegister cashRegister = item.getCashRegister();
        final OrmCashRegisterDistribution cashRegisterDistribution = (cashRegister != null ? cashRegister.getCashRegisterDistribution() : null);
        // Collects the distinct non-null taxation types across all product lines; null lines and
        // null types are filtered out first.
        final Set<OrmTaxationType> taxationTypeSet = FluentIterable.from(item.getProductItemList())
            .transform(source -> (source != null ? source.getTaxationType() : null))
            .filter(Predicates.notNull())
            .toSet();
        // A taxation type is used only when all lines agree. Two lines with OSN give osn, but a
        // line with OSN next to one with USNIncome gives a set of two, so no taxationType is sent.
        // The same happens when no line has a type, and the fiscal operation then records null.
        final OrmTaxationType taxationType = (taxationTypeSet.size() == 1 ? taxationTypeSet.iterator().next() : null);

        // An enum value not listed below adds no taxationType key but is still stored on the
        // fiscal operation at the end.
        if (taxationType != null) {
            if (taxationType.equals(OrmTaxationType.OSN)) {
                mainObject.addProperty("taxationType", "osn");
            } else if (taxationType.equals(OrmTaxationType.USNIncome)) {
                mainObject.addProperty("taxationType", "usnIncome");
            } else if (taxationType.equals(OrmTaxationType.USNIncomeOutcome)) {
                mainObject.addProperty("taxationType", "usnIncomeOutcome");
            } else if (taxationType.equals(OrmTaxationType.ENVD)) {
                mainObject.addProperty("taxationType", "envd");
            } else if (taxationType.equals(OrmTaxationType.ESN)) {
                mainObject.addProperty("taxationType", "esn");
            } else if (taxationType.equals(OrmTaxationType.Patent)) {
                mainObject.addProperty("taxationType", "patent");
            }
        }

        JsonArray itemsArray = new JsonArray();
        // Each product line becomes one or more positions from the inner loop, and may be followed
        // by a gift card barcode entry.
        for (final OrmCheck.OrmProductItem product_item : item.getProductItemList()) {
            final OrmProduct product = product_item.getProduct();
            final OrmDecimal[] quantityList;

            // Marked goods are split into single pieces so that each piece can carry its own
            // marking code. Goods whose weight can be set by hand, and quantities of one or less,
            // stay as one position, as do all lines for products that are not marked goods.
            if (product.getType() != null && product.getType().equals(OrmProductType.Goods) && product.isMarking()) {
                if (product.isWeightCanManuallySet()) {
                    quantityList = new OrmDecimal[] { product_item.getQuantity() };
                } else if (product_item.getQuantity().compareTo(OrmDecimal.ONE) <= 0) {
                    quantityList = new OrmDecimal[] { product_item.getQuantity() };
                } else {
                    // Worked example: a quantity of 3.5 gives integer 3 and decimal 0.5, so the
                    // array has four slots filled as [1, 1, 1, 0.5]. A quantity of 2 gives [1, 1],
                    // because a zero remainder adds no slot.
                    OrmDecimal integer = product_item.getQuantity().setScale(0, RoundingMode.DOWN);
                    OrmDecimal decimal = product_item.getQuantity().subtract(integer);

                    quantityList = new OrmDecimal[integer.intValue() + (!decimal.isZero() ? 1 : 0)];
                    Arrays.fill(quantityList, OrmDecimal.ONE);
                    if (!decimal.isZero()) {
                        quantityList[quantityList.length - 1] = decimal;
                    }
                }
            } else {
                quantityList = new OrmDecimal[] { product_item.getQuantity() };
            }

            for (int index = 0; index < quantityList.length; index++) {
                OrmDecimal quantity = quantityList[index];
                // The share of the line that this position carries, used to split amount and
                // discount. With quantity 3.5 and amount 350, each position of 1 has proportion
                // 1/3.5 and an amount of about 100, and the last position of 0.5 gets about 50.
                OrmDecimal quantityProportion = quantity.divide(product_item.getQuantity());
                // index selects the package barcode item for this piece of the line, so the nth
                // split position pairs with the nth marking code; a line that is not split uses
                // index 0.
                OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItem(item.getPackageBarcodeItemList(), product_item, index);
                JsonObject positionJsonObject = new JsonObject();

                positionJsonObject.addProperty("type", "position");

                // The printed name is the product followed by its feature and serial number when
                // these are set, joined with ", ", for example "Shoes, size 42, SN1".
                String itemName = StringHelper.toString(product, R.string.unavailable);
                if (product_item.getFeature() != null) {
                    itemName += String.format(Locale.getDefault(),", %s", StringHelper.toString(product_item.getFeature()));
                }
                if (product_item.getSerialNumber() != null) {
                    itemName += String.format(Locale.getDefault(),", %s", StringHelper.toString(product_item.getSerialNumber()));
                }
                positionJsonObject.addProperty("name", itemName);
                // The price is the per-unit price after discount, in the VAT terms chosen by the
                // check's isAmountIncludeVat flag. It is not split; only amount and
                // infoDiscountAmount scale with the position's share.
                positionJsonObject.addProperty("price", OrmCheck.OrmProductItem.fetchPriceWithDiscount(product_item, item.isAmountIncludeVat()).trim().doubleValue());
                positionJsonObject.addProperty("quantity", quantity.doubleValue());
                positionJsonObject.addProperty("amount", product_item.getAmount().multiply(quantityProportion).doubleValue());
                positionJsonObject.addProperty("infoDiscountAmount", OrmCheck.OrmProductItem.fetchDiscount(product_item, item.isAmountIncludeVat()).multiply(quantityProportion).trim().doubleValue());

                // From FFD 1.2 the unit is sent as a numeric code found by comparing the line's
                // unit with each predefined unit in turn; a null unit, or one given no code in the
                // chain below, keeps 255.
                if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) >= 0) {
                    int _code = 255;

                    if (product_item.getUnit() != null) {
                        if (product_item.getUnit().equals(productUnitDao.getPredefined("Piece"))) {
                            _code = 0;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Ton"))) {
                            _code = 12;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Kilogram"))) {
                            _code = 11;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Gram"))) {
                            _code = 10;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Liter"))) {
                            _code = 41;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Milliliter"))) {
                            _code = 40;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Meter"))) {
                            _code = 22;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Decimeter"))) {
                            _code = 21;
                        } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Centimeter"))) {
                            _code = 20;
                        } else if (!product_item.getUnit().equals(productUnitDao.getPredefined("Millimeter"))) {
                            if (product_item.getUnit().equals(productUnitDao.getPredefined("SquareMeter"))) {
                                _code = 32;
                            } else if (product_item.getUnit().equals(productUnitDao.getPredefined("SquareDecimeter"))) {
                                _code = 31;
                            } else if (product_item.getUnit().equals(productUnitDao.getPredefined("SquareCentimeter"))) {
                                _code = 30;
                            } else if (product_item.getUnit().equals(productUnitDao.getPredefined("CubicMeter"))) {
                                _code = 42;
                            } else if (!product_item.getUnit().equals(productUnitDao.getPredefined("CubicDecimeter"))) {
                                if (!product_item.getUnit().equals(productUnitDao.getPredefined("CubicCentimeter"))) {
                                    if (product_item.getUnit().equals(productUnitDao.getPredefined("KilowattHour"))) {
                                        _code = 50;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Gigacalorie"))) {
                                        _code = 51;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Day"))) {
                                        _code = 70;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Hour"))) {
                                        _code = 71;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Minute"))) {
                                        _code = 72;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Second"))) {
                                        _code = 73;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Terabyte"))) {
                                        _code = 83;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Gigabyte"))) {
                                        _code = 82;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Megabyte"))) {
                                        _code = 81;
                                    } else if (product_item.getUnit().equals(productUnitDao.getPredefined("Kilobyte"))) {
                                        _code = 80;
                                    }
                                }
                            }
                        }
                    }

                    positionJsonObject.addProperty("measurementUnit", _code);

                } else {
                    // Before FFD 1.2 the unit is sent as its display text instead of a numeric
                    // code.
                    positionJsonObject.addProperty("measurementUnit", StringHelper.toString(product_item.getUnit()));
                }

                // paymentObject is sent only from FFD 1.2. It stays commodity for unmarked goods,
                // for a null product type and for any type other than goods or service.
                if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) >= 0) {
                    String paymentObject = "commodity";

                    if (product.getType() != null) {
                        if (product.getType().equals(OrmProductType.Goods)) {
                            if (product.isMarking()) {
                                // A marked product with no package barcode item for this piece is
                                // sent as commodityWithoutMarking, and for the same reason its
                                // imcParams block is skipped further down.
                                paymentObject = (packageBarcodeItem != null ? "commodityWithMarking" : "commodityWithoutMarking");
                            } else {
                                paymentObject = "commodity";
                            }
                        } else if (product.getType().equals(OrmProductType.Service)) {
                            paymentObject = "service";
                        }
                    }
                    positionJsonObject.addProperty("paymentObject", paymentObject);
                }

                JsonObject jsonObjectTax = new JsonObject();
                OrmVatRate vatRate = product_item.getVatRate();
                // A rate is sent only when the check's organization uses VAT; otherwise, and for a
                // null or unlisted rate, the tax type is none.
                if (VatRateHelper.isUseVat(item.getOrganization()) && vatRate != null) {
                    if (vatRate.equals(OrmVatRate.Vat0)) {
                        jsonObjectTax.addProperty("type", "vat0");
                    } else if (vatRate.equals(OrmVatRate.Vat5)) {
                        jsonObjectTax.addProperty("type", "vat5");
                    } else if (vatRate.equals(OrmVatRate.Vat7)) {
                        jsonObjectTax.addProperty("type", "vat7");
                    } else if (vatRate.equals(OrmVatRate.Vat10)) {
                        jsonObjectTax.addProperty("type", "vat10");
                    } else if (vatRate.equals(OrmVatRate.Vat20)) {
                        jsonObjectTax.addProperty("type", "vat20");
                    } else if (vatRate.equals(OrmVatRate.Vat22)) {
                        jsonObjectTax.addProperty("type", "vat22");
                    } else {
                        jsonObjectTax.addProperty("type", "none");
                    }
                } else {
                    jsonObjectTax.addProperty("type", "none");
                }

                positionJsonObject.add("tax", jsonObjectTax);

                // When the product has a supplier, its phones, name and ITN go into supplierInfo;
                // the phones array is left out when the lookup returns null or an empty list.
                final OrmPartner supplier = product.getSupplier();
                if (supplier != null) {
                    JsonObject supplierInfo_jsonObject = new JsonObject();
                    List<OrmContactInformation> informationList = contactInformationDao.fetchContactInformationList(supplier, OrmContactType.Phone, null);
                    if (informationList != null && !informationList.isEmpty()) {
                        JsonArray phones_jsonArray = new JsonArray(informationList.size());

                        for (final OrmContactInformation information : informationList) {
                            phones_jsonArray.add(information.getView());
                        }
                        supplierInfo_jsonObject.add("phones", phones_jsonArray);
                    }

                    supplierInfo_jsonObject.addProperty("name", StringHelper.toString(supplier));
                    supplierInfo_jsonObject.addProperty("vatin", supplier.getItn());
                    positionJsonObject.add("supplierInfo", supplierInfo_jsonObject);

                    // A service sold for a supplier also carries agentInfo with the single agent
                    // kind another; goods with a supplier get supplierInfo only.
                    if (product.getType() != null && product.getType().equals(OrmProductType.Service)) {
                        JsonObject agentInfoJsonObject = new JsonObject();
                        JsonArray agentsJsonArray = new JsonArray();
                        agentsJsonArray.add("another");
                        agentInfoJsonObject.add("agents", agentsJsonArray);
                        positionJsonObject.add("agentInfo", agentInfoJsonObject);
                    }
                }

                // department is sent only when the check's cash register has a distribution. The
                // section of the product kind wins over the distribution's default, and values
                // below 1 are raised to 1, so a default of 0 is sent as 1.
                if (cashRegisterDistribution != null) {
                    int department = cashRegisterDistribution.getDefaultCheckSectionNumber();

                    OrmCashRegisterDistribution.OrmProductKindItem productKindItem = OrmCashRegisterDistribution.OrmProductKindItem.findProductKindItem(cashRegisterDistribution.getProductKindItemList(), product.getKind());
                    if (productKindItem != null) {
                        department = productKindItem.getSectionNumber();
                    }
                    positionJsonObject.addProperty("department", Math.max(department, 1));
                }

                // The marking block is sent only from FFD 1.2 and only for pieces that have a
                // package barcode item. Its ImcParams are those stored by validateMarks or
                // addMarksToBuffer. The stored check result is nested under itemInfoCheckResult,
                // or a new empty InfoCheckResult when none was stored.
                if (packageBarcodeItem != null && getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) >= 0) {

                    final ImcParams imcParams = packageBarcodeItem.getImcParams();
                    final JsonObject imcParamsJsonObject = imcParamsConverter.serialize(imcParams);
                    InfoCheckResult infoCheckResultParams = packageBarcodeItem.getInfoCheckResult();

                    if (infoCheckResultParams == null) {
                        infoCheckResultParams = new InfoCheckResult();
                    }

                    final JsonObject infoCheck = infoCheckResultConverter.serialize(infoCheckResultParams);
                    imcParamsJsonObject.add("itemInfoCheckResult", infoCheck);

                    positionJsonObject.add("imcParams", imcParamsJsonObject);
                }

                itemsArray.add(positionJsonObject);
            }

            // For Income checks with the gift card preference on, a gift card line that has a
            // serial number is followed by a CODE128 barcode of that serial, placed after every
            // position of the line.
            if (item.getType().equals(OrmCheckType.Income) && OrmPreferences.PrintGiftCardSerialNumberBarcode.get()) {
                if (product.getType() != null && product.getType().equals(OrmProductType.GiftCard)) {
                    final OrmSerialNumber serialNumber = product_item.getSerialNumber();
                    if (serialNumber != null) {
                        JsonObject jsonObjectBarcode = new JsonObject();
                        jsonObjectBarcode.addProperty("type", "barcode");
                        jsonObjectBarcode.addProperty("barcode", serialNumber.getSerialNumber());
                        jsonObjectBarcode.addProperty("barcodeType", "CODE128");
                        jsonObjectBarcode.addProperty("scale", 1);
                        itemsArray.add(jsonObjectBarcode);
                    }
                }
            }
        }
        mainObject.add("items", itemsArray);

        JsonArray paymentsArray = new JsonArray();
        // Cash and acquiring payments send the payment amount, while gift card payments send
        // getGiftCardAmount. Any other payment type still adds an object, one with neither type
        // nor sum.
        for (final OrmCheck.OrmPaymentItem payment_item : item.getPaymentItemList()) {
            JsonObject paymentJsonObject = new JsonObject();
            OrmPaymentOptionType paymentType = payment_item.getPaymentOptionType();

            if (OrmPaymentOptionType.Cash.equals(paymentType)) {
                paymentJsonObject.addProperty("type", "cash");
                paymentJsonObject.addProperty("sum", payment_item.getAmount().trim().doubleValue());
            } else if (OrmPaymentOptionType.Acquiring.equals(paymentType)) {
                paymentJsonObject.addProperty("type", "electronically");
                paymentJsonObject.addProperty("sum", payment_item.getAmount().trim().doubleValue());
            } else if (OrmPaymentOptionType.GiftCard.equals(paymentType)) {
                paymentJsonObject.addProperty("type", "prepaid");
                paymentJsonObject.addProperty("sum", payment_item.getGiftCardAmount().trim().doubleValue());
            }
            paymentsArray.add(paymentJsonObject);
        }

        final OrmCustomerOrder customerOrder = item.getCustomerOrder();
        List<OrmCheck.OrmPrepayItem> payaheadList = item.getPrepayItemList();
        // Every prepayment takes its type from the customer order's payment option, not from the
        // prepay item itself; with no order or no option, the object carries only a sum.
        for (final OrmCheck.OrmPrepayItem paymentItem : payaheadList) {
            JsonObject paymentJsonObject = new JsonObject();
            OrmPaymentOptionType paymentType = customerOrder != null && customerOrder.getPaymentOption() != null ? customerOrder.getPaymentOption().getType() : null;

            if (OrmPaymentOptionType.Cash.equals(paymentType)) {
                paymentJsonObject.addProperty("type", "cash");
            } else if (OrmPaymentOptionType.Acquiring.equals(paymentType)) {
                paymentJsonObject.addProperty("type", "electronically");
            } else if (OrmPaymentOptionType.GiftCard.equals(paymentType)) {
                paymentJsonObject.addProperty("type", "prepaid");
            }

            // The sum always comes from the prepay item, whatever type was resolved above.
            paymentJsonObject.addProperty("sum", paymentItem.getAmount().trim().doubleValue());
            paymentsArray.add(paymentJsonObject);
        }


        mainObject.add("payments", paymentsArray);

        // The total is computed from the product lines, with VAT handled per isAmountIncludeVat,
        // rather than summed from the positions or the payments.
        mainObject.addProperty("total", OrmCheck.OrmProductItem.fetchAmountWithVat(item.getProductItemList(), item.isAmountIncludeVat()).trim().doubleValue());

        // The reply of processJson is read as a JSON object; fiscalOperation returns null when
        // that object has no fiscalParams.
        OrmFiscalOperation fiscalOperation = fiscalOperation(item.getOrganization(), item.getCashRegister(), item,
            processJson(mainObject).getAsJsonObject());

        // Records the single taxation type chosen above, or null when the lines had none or
        // disagreed.
        fiscalOperation.setTaxationType(taxationType);

        return fiscalOperation;
    }

    /**
     * Sends a cash-in task for Income orders and a cash-out task for any other type, with the
     * order amount as cashSum; the device reply is not read and no fiscal operation is kept.
     */
    private void printCashRegisterCashOrder(final OrmCashRegisterCashOrder item) throws Exception {
        JsonObject mainObject = new JsonObject();

        operator(mainObject, item.getOrganization(), item.getSeller());

        if (item.getType().equals(OrmCashRegisterCashOrderType.Income)) {
            mainObject.addProperty("type", "cashIn");
        } else {
            mainObject.addProperty("type", "cashOut");
        }
        mainObject.addProperty("cashSum", item.getAmount().trim().doubleValue());

        processJson(mainObject);
    }

    /**
     * Prints an X report under the shift organization's operator block. No seller model is passed,
     * so the name falls back to the seller string resource, and the reply is not read.
     */
    private void printXReport(final OrmCashRegisterShift item) throws EquipmentException {
        JsonObject mainObject = new JsonObject();

        operator(mainObject, item.getOrganization(), null);

        mainObject.addProperty("type", "reportX");

        processJson(mainObject);
    }

    /**
     * Opens the device shift and returns the fiscal operation built from the reply, or null when
     * the reply carries no fiscalParams.
     */
    private OrmFiscalOperation openShift(final OrmCashRegisterShift item) throws EquipmentException {
        JsonObject mainObject = new JsonObject();

        operator(mainObject, item.getOrganization(), null);

        mainObject.addProperty("type", "openShift");

        return fiscalOperation(item.getOrganization(), item.getCashRegister(), item,
            processJson(mainObject).getAsJsonObject());
    }

    /**
     * Closes the device shift; it works like openShift, and only the task type differs.
     */
    private OrmFiscalOperation closeShift(final OrmCashRegisterShift item) throws EquipmentException {
        JsonObject mainObject = new JsonObject();

        operator(mainObject, item.getOrganization(), null);

        mainObject.addProperty("type", "closeShift");

        return fiscalOperation(item.getOrganization(), item.getCashRegister(), item,
            processJson(mainObject).getAsJsonObject());
    }

    /**
     * Adds the operator block that each task built here carries. The name is the model's text,
     * with the seller string resource as fallback. vatin is the organization's ITN reduced to
     * digits and padded on the right with spaces to 12 characters, so "12-34" becomes "1234"
     * followed by eight spaces; longer values are not cut. A null organization or an empty ITN
     * sends no vatin.
     */
    private void operator(JsonObject object, OrmOrganization organization, final OrmModel model) {
        JsonObject jsonObjectOperator = new JsonObject();
        jsonObjectOperator.addProperty("name", StringHelper.toString(model,
            getClientHelper().getContext().getString(R.string.obj_seller)));
        if (organization != null) {
            String itn = organization.getItn();
            if (itn != null && !itn.isEmpty()) {
                jsonObjectOperator.addProperty("vatin", Strings.padEnd(StringHelper.toString(itn.replaceAll("\\D+","")), 12, ' '));
            }
        }
        object.add("operator", jsonObjectOperator);
    }

    /**
     * Maps the fiscalParams object of a driver reply into a new OrmFiscalOperation linked to the
     * document, cash register and organization, with a fresh random record id. Each field is
     * copied only when present and non-null, so missing keys leave the operation's own defaults. A
     * null reply, or one without fiscalParams, yields null.
     */
    private OrmFiscalOperation fiscalOperation(OrmOrganization organization, OrmCashRegister cashRegister, final OrmDocument item, final JsonObject resultJsonObject) {
        if (resultJsonObject != null && !resultJsonObject.isJsonNull()) {
            JsonObject fiscalParamsJsonObject = resultJsonObject.getAsJsonObject("fiscalParams");

            if (fiscalParamsJsonObject != null && !fiscalParamsJsonObject.isJsonNull()) {
                OrmFiscalOperation operation = new OrmFiscalOperation();
                operation.setDocumentBase(item);
                operation.setOperationObject(cashRegister);
                operation.setRecordId(UUID.randomUUID());
                operation.setOrganization(organization);

                JsonElement fiscalDocumentNumberJsonElement = fiscalParamsJsonObject.get("fiscalDocumentNumber");
                if (fiscalDocumentNumberJsonElement != null && !fiscalDocumentNumberJsonElement.isJsonNull()) {
                    operation.setFiscalDocumentNumber(fiscalDocumentNumberJsonElement.getAsLong());
                }

                JsonElement fiscalDocumentSignJsonElement = fiscalParamsJsonObject.get("fiscalDocumentSign");
                if (fiscalDocumentSignJsonElement != null && !fiscalDocumentSignJsonElement.isJsonNull()) {
                    operation.setFiscalDocumentSign(fiscalDocumentSignJsonElement.getAsString());
                }

                JsonElement fiscalDocumentDateTimeJsonElement = fiscalParamsJsonObject.get("fiscalDocumentDateTime");
                if (fiscalDocumentDateTimeJsonElement != null && !fiscalDocumentDateTimeJsonElement.isJsonNull()) {
                    // The date-time string goes through Joda's ISO parser, so a value that is not
                    // ISO-formatted throws, and the whole print call fails.
                    operation.setFiscalDocumentDateTime(DateTime.parse(fiscalDocumentDateTimeJsonElement.getAsString()));
                }

                JsonElement fiscalReceiptNumberJsonElement = fiscalParamsJsonObject.get("fiscalReceiptNumber");
                if (fiscalReceiptNumberJsonElement != null && !fiscalReceiptNumberJsonElement.isJsonNull()) {
                    operation.setFiscalReceiptNumber(fiscalReceiptNumberJsonElement.getAsLong());
                }

                JsonElement shiftNumberJsonElement = fiscalParamsJsonObject.get("shiftNumber");
                if (shiftNumberJsonElement != null && !shiftNumberJsonElement.isJsonNull()) {
                    operation.setShiftNumber(shiftNumberJsonElement.getAsLong());
                }

                JsonElement fnNumberJsonElement = fiscalParamsJsonObject.get("fnNumber");
                if (fnNumberJsonElement != null && !fnNumberJsonElement.isJsonNull()) {
                    operation.setFnNumber(fnNumberJsonElement.getAsString());
                }

                JsonElement registrationNumberJsonElement = fiscalParamsJsonObject.get("registrationNumber");
                if (registrationNumberJsonElement != null && !registrationNumberJsonElement.isJsonNull()) {
                    operation.setRegistrationNumber(registrationNumberJsonElement.getAsString());
                }

                JsonElement fnsUrlJsonElement = fiscalParamsJsonObject.get("fnsUrl");
                if (fnsUrlJsonElement != null && !fnsUrlJsonElement.isJsonNull()) {
                    operation.setFnsUrl(fnsUrlJsonElement.getAsString());
                }

                JsonElement totalJsonElement = fiscalParamsJsonObject.get("total");
                if (totalJsonElement != null && !totalJsonElement.isJsonNull()) {
                    // The total passes through a double on its way into OrmCurrencyNumber.
                    operation.setTotal(OrmCurrencyNumber.valueOf(totalJsonElement.getAsDouble()));
                }

                return operation;
            }
        }
        return null;
    }

    /**
     * Sends all marking codes of a check to the device in one validateMarks task and checks the
     * reply for each code. Devices below FFD 1.2, and Outcome or OutcomeRefund checks, pass at
     * once, while an item that is not a check is an error. Each package barcode item gets its
     * ImcParams stored and, when the reply has one, its check result, which printCheck reads
     * later. Driver, offline and online problems are collected and returned as one error;
     * otherwise the Maybe emits true.
     */
    @Override
    public Maybe<Boolean> validateMarks(final Object item) {
        return tryConnect()
            .retry(3L)
            .toMaybe()
            .flatMap(ignore -> {
                if (ignore != null && ignore) {
                    if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) < 0) {
                        return Maybe.just(true);
                    }
                    if (!(item instanceof OrmCheck)) {
                        return Maybe.error(new Exception(String.format("%s не может быть проверен", StringHelper.toString(item, R.string.unavailable))));
                    }

                    OrmCheck __item = (OrmCheck) item;
                    // Outcome checks skip mark checking entirely and report success without
                    // contacting the device.
                    if (__item.getType().equals(OrmCheckType.Outcome) || __item.getType().equals(OrmCheckType.OutcomeRefund)) {
                        return Maybe.just(true);
                    }

                    try {
                        JsonObject mainObject = new JsonObject();

                        mainObject.addProperty("type", "validateMarks");
                        // The task carries a fixed timeout value of 60000 alongside the params.
                        mainObject.addProperty("timeout", 60000);

                        List<ImcParams> paramsList = new ArrayList<>();

                        // Every package barcode item is sent in list order, including items
                        // checked before, so reply i belongs to item i of the same list.
                        for (OrmCheck.OrmPackageBarcodeItem packageBarcodeItem : __item.getPackageBarcodeItemList()) {
                            final ImcParams params = new ImcParams();

                            params.setImcType("auto");
                            // The estimated status starts as auto, and Income and IncomeRefund
                            // checks replace it with the piece-sold or piece-returned status.
                            params.setItemEstimatedStatus("auto");

                            if (__item.getType().equals(OrmCheckType.Income)) {
                                params.setItemEstimatedStatus("itemPieceSold");

                            } else if (__item.getType().equals(OrmCheckType.IncomeRefund)) {
                                params.setItemEstimatedStatus("itemPieceReturn");
                            }

                            // The scanned barcode is parsed and rebuilt as a code string using the
                            // product's accounting option, then sent as UTF-8 bytes in Base64 with
                            // default flags.
                            String code = MarkingCodeParser
                                .instance()
                                .fromDataMatrixString(packageBarcodeItem.getBarcode())
                                .withAccountingOption(packageBarcodeItem.getProduct().getAccountingOption())
                                .restoreStringCode();
                            params.setImc(Base64.encodeToString(code.getBytes(StandardCharsets.UTF_8), 0));
                            params.setImcModeProcessing(0);

                            paramsList.add(params);
                            // The same params object is stored on the item, so the imcType and
                            // imcBarcode written back from the online reply below reach
                            // printCheck.
                            packageBarcodeItem.setImcParams(params);
                        }

                        // A check with no marking codes needs no device call and passes.
                        if (paramsList.isEmpty()) {
                            return Maybe.just(true);
                        }
                        mainObject.add("params", imcParamsConverter.serialize(paramsList));

                        List<String> errors = new ArrayList<>();
                        // The reply is read as a JSON array with one entry per sent code, in the
                        // order the codes were sent.
                        JsonArray paramsJsonArray = processJson(mainObject).getAsJsonArray();

                        for (int i = 0; i < paramsJsonArray.size(); i++) {
                            OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = __item.getPackageBarcodeItemList().get(i);
                            JsonObject paramsJsonObject = paramsJsonArray.get(i).getAsJsonObject();
                            JsonObject infoCheckJsonObject = paramsJsonObject.getAsJsonObject("itemInfoCheckResult");

                            if (infoCheckJsonObject != null && !infoCheckJsonObject.isJsonNull()) {
                                // The check result is stored even when the same entry also reports
                                // errors, so a later printCheck can still send it.
                                packageBarcodeItem.setInfoCheckResult(infoCheckResultConverter.deserialize(infoCheckJsonObject));
                            }

                            // A driver error counts only when its code is positive. Its text is
                            // the description, replaced by the error key when one is present; five
                            // known keys become fixed messages, and any other key is shown as it
                            // stands. For example, code 3 with error responseTimeout gives "(3)"
                            // plus the timeout message, and code 3 with neither field gives "(3)"
                            // plus the generic driver error text.
                            final JsonObject driverErrorJsonObject = paramsJsonObject.getAsJsonObject("driverError");
                            if (driverErrorJsonObject != null && !driverErrorJsonObject.isJsonNull()) {

                                JsonElement codeJsonElement = driverErrorJsonObject.get("code");
                                if (codeJsonElement != null && !codeJsonElement.isJsonNull()) {
                                    int code = codeJsonElement.getAsInt();
                                    if (code > 0) {
                                        String text = null;

                                        JsonElement descriptionJsonElement = driverErrorJsonObject.get("description");
                                        if (descriptionJsonElement != null && !descriptionJsonElement.isJsonNull()) {
                                            text = descriptionJsonElement.getAsString();
                                        }

                                        JsonElement _errorJsonElement = driverErrorJsonObject.get("error");
                                        if (_errorJsonElement != null && !_errorJsonElement.isJsonNull()) {
                                            text = _errorJsonElement.getAsString();

                                            if (text != null) {
                                                switch (text) {
                                                    case "serverNoConnect":
                                                        text = "Ошибка связи, истек таймаут на открытие соединения";
                                                        break;
                                                    case "responseTimeout":
                                                        text = "Истек таймаут при ожидании ответа на запрос о КМ от сервера";
                                                        break;
                                                    case "imcCheckBreak":
                                                        text = "Процедура проверки прервана";
                                                        break;
                                                    case "imcCheckIsRun":
                                                        text = "Процедура проверки КМ уже запущена";
                                                        break;
                                                    case "imcCheckWrongState":
                                                        text = "Неверное состояние процесса проверки КМ";
                                                        break;
                                                }
                                            }
                                        }

                                        if (text != null) {
                                            errors.add(String.format(Locale.getDefault(), "(%d) %s", code, text));
                                        } else {
                                            errors.add(String.format(Locale.getDefault(), "(%d) Ошибка драйвера ККТ", code));
                                        }
                                    }
                                }
                            }

                            // An offline check adds an error only when fmCheckResult is present
                            // and false. The reason picks the message: typeIncorrect adds nothing,
                            // an unknown reason gets the generic check-failure message, and a
                            // missing reason adds nothing because the text stays null.
                            JsonObject offlineValidationJsonObject = paramsJsonObject.getAsJsonObject("offlineValidation");
                            if (offlineValidationJsonObject != null && !offlineValidationJsonObject.isJsonNull()) {
                                JsonElement fmCheckResultJsonElement = offlineValidationJsonObject.get("fmCheckResult");
                                if (fmCheckResultJsonElement != null && !fmCheckResultJsonElement.isJsonNull() && !fmCheckResultJsonElement.getAsBoolean()) {

                                    String text = null;
                                    JsonElement fmCheckErrorReasonJsonElement = offlineValidationJsonObject.get("fmCheckErrorReason");
                                    if (fmCheckErrorReasonJsonElement != null && !fmCheckErrorReasonJsonElement.isJsonNull()) {
                                        switch (fmCheckErrorReasonJsonElement.getAsString()) {
                                            case "noKeys":
                                                text = "ФН не содержит ключи проверки кода проверки этого КМ";
                                                break;
                                            case "noGS1":
                                                text = "Проверка невозможна, так как отсутствуют идентификаторы применения GS1 91 и/или 92 или их формат неверный";
                                                break;
                                            case "other":
                                                text = "Проверка этого КМ невозможна";
                                                break;
                                            case "typeIncorrect":
                                                text = null;
                                                break;
                                            default:
                                                text = "Ошибка проверки КМ в ФН";
                                                break;
                                        }
                                    }
                                    if (text != null) {
                                        errors.add(text);
                                    }
                                }
                            }

                            // An online result adds at most one error per code, and a
                            // response-result message replaces an item-status message. When
                            // neither gives a message, the reply's imcType and imcBarcode replace
                            // those in the ImcParams stored on the item.
                            JsonObject onlineValidationJsonObject = paramsJsonObject.getAsJsonObject("onlineValidation");
                            if (onlineValidationJsonObject != null && !onlineValidationJsonObject.isJsonNull()) {
                                String text = null;

                                JsonElement markOperatorItemStatusJsonElement = onlineValidationJsonObject.get("markOperatorItemStatus");
                                if (markOperatorItemStatusJsonElement != null && !markOperatorItemStatusJsonElement.isJsonNull()) {
                                    switch (markOperatorItemStatusJsonElement.getAsString()) {
                                        case "itemEstimatedStatusIncorrect":
                                            text = "Планируемый статус товара некорректен";
                                            break;
                                        case "itemSaleStopped":
                                            text = "Оборот товара приостановлен";
                                            break;
                                    }
                                }

                                JsonElement markOperatorResponseResultJsonElement = onlineValidationJsonObject.get("markOperatorResponseResult");
                                if (markOperatorResponseResultJsonElement != null && !markOperatorResponseResultJsonElement.isJsonNull()) {
                                    switch (markOperatorResponseResultJsonElement.getAsString()) {
                                        case "incorrect":
                                            text = "Запрос имеет некорректный формат";
                                            break;
                                        case "unrecognized":
                                            text = "Указанный в запросе код маркировки имеет некорректный формат";
                                            break;
                                    }
                                }

                                if (text != null) {
                                    errors.add(text);
                                } else {
                                    JsonElement imcTypeJsonElement = onlineValidationJsonObject.get("imcType");
                                    if (imcTypeJsonElement != null && !imcTypeJsonElement.isJsonNull()) {
                                        packageBarcodeItem.getImcParams().setImcType(imcTypeJsonElement.getAsString());
                                    }

                                    JsonElement imcBarcodeJsonElement = onlineValidationJsonObject.get("imcBarcode");
                                    if (imcBarcodeJsonElement != null && !imcBarcodeJsonElement.isJsonNull()) {
                                        packageBarcodeItem.getImcParams().setImcBarcode(imcBarcodeJsonElement.getAsString());
                                    }
                                }
                            }
                        }

                        // Any collected error fails the whole call with every message joined by
                        // CRLF, even though check results were already stored on the items that
                        // passed.
                        if (!errors.isEmpty()) {
                            String text = Joiner.on("\r\n").skipNulls().join(errors);
                            return Maybe.error(new Exception(text));
                        }
                        return Maybe.just(true);

                    } catch (Exception e) {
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
     * Sends a check's marking codes to the device's mark buffer, with the same gates as
     * validateMarks: it passes at once below FFD 1.2 and for Outcome or OutcomeRefund checks.
     * Unlike validateMarks, it skips items that already hold a check result, sends no timeout and
     * no auto estimate, and reads only driver and offline errors from the reply, not online
     * results.
     */
    @Override
    public Maybe<Boolean> addMarksToBuffer(Object item) {
        return tryConnect()
            .retry(3L)
            .toMaybe()
            .flatMap(ignore -> {
                if (ignore != null && ignore) {
                    if (getFfdVersion().compareTo(OrmDecimal.valueOf("1.2")) < 0) {
                        return Maybe.just(true);
                    }
                    if (!(item instanceof OrmCheck)) {
                        return Maybe.error(new Exception(String.format("%s не может быть проверен", StringHelper.toString(item, R.string.unavailable))));
                    }

                    OrmCheck __item = (OrmCheck) item;
                    if (__item.getType().equals(OrmCheckType.Outcome) || __item.getType().equals(OrmCheckType.OutcomeRefund)) {
                        return Maybe.just(true);
                    }

                    try {
                        JsonObject mainObject = new JsonObject();
                        mainObject.addProperty("type", "addMarksToBuffer");
                        List<ImcParams> paramsList = new ArrayList<>();
                        // items in the same order as the sent params, the response follows this order
                        List<OrmCheck.OrmPackageBarcodeItem> packageBarcodeItemList = new ArrayList<>();

                        // Items that already hold a check result are left out, which is why
                        // replies are matched through packageBarcodeItemList rather than through
                        // the check's own list.
                        for (OrmCheck.OrmPackageBarcodeItem packageBarcodeItem : __item.getPackageBarcodeItemList()) {
                            if (packageBarcodeItem.getInfoCheckResult() != null) {
                                continue;
                            }
                            final ImcParams params = new ImcParams();

                            params.setImcType("auto");

                            // For types other than Income and IncomeRefund, the estimated status
                            // stays unset here.
                            if (__item.getType().equals(OrmCheckType.Income)) {
                                params.setItemEstimatedStatus("itemPieceSold");
                            } else if (__item.getType().equals(OrmCheckType.IncomeRefund)) {
                                params.setItemEstimatedStatus("itemPieceReturn");
                            }

                            String code = MarkingCodeParser
                                .instance()
                                .fromDataMatrixString(packageBarcodeItem.getBarcode())
                                .withAccountingOption(packageBarcodeItem.getProduct().getAccountingOption())
                                .restoreStringCode();

                            params.setImc(Base64.encodeToString(code.getBytes(StandardCharsets.UTF_8), 0));
                            params.setImcModeProcessing(0);

                            paramsList.add(params);
                            packageBarcodeItemList.add(packageBarcodeItem);
                            // Storing the params on the item makes printCheck send this same code
                            // in the position's imcParams.
                            packageBarcodeItem.setImcParams(params);
                        }

                        // When every item was already checked, or the check has no marking codes,
                        // nothing is sent and the result is true.
                        if (paramsList.isEmpty()) {
                            return Maybe.just(true);
                        }

                        mainObject.add("params", imcParamsConverter.serialize(paramsList));
                        List<String> errors = new ArrayList<>();

                        JsonArray paramsJsonArray = processJson(mainObject).getAsJsonArray();
                        for (int i = 0; i < paramsJsonArray.size(); i++) {
                            // Indexing the parallel list assumes the reply has no more entries
                            // than codes sent; the reply is read as a JSON array in send order.
                            OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = packageBarcodeItemList.get(i);
                            JsonObject paramsJsonObject = paramsJsonArray.get(i).getAsJsonObject();
                            JsonObject infoCheckJsonObject = paramsJsonObject.getAsJsonObject("itemInfoCheckResult");

                            if (infoCheckJsonObject != null && !infoCheckJsonObject.isJsonNull()) {
                                packageBarcodeItem.setInfoCheckResult(infoCheckResultConverter.deserialize(infoCheckJsonObject));
                            }

                            // Driver errors follow the same rules as in validateMarks: only a
                            // positive code counts, the error key wins over the description, and
                            // the message reads "(code) text".
                            final JsonObject driverErrorJsonObject = paramsJsonObject.getAsJsonObject("driverError");
                            if (driverErrorJsonObject != null && !driverErrorJsonObject.isJsonNull()) {
                                JsonElement codeJsonElement = driverErrorJsonObject.get("code");
                                if (codeJsonElement != null && !codeJsonElement.isJsonNull()) {
                                    int code = codeJsonElement.getAsInt();
                                    if (code > 0) {
                                        String text = null;

                                        JsonElement descriptionJsonElement = driverErrorJsonObject.get("description");
                                        if (descriptionJsonElement != null && !descriptionJsonElement.isJsonNull()) {
                                            text = descriptionJsonElement.getAsString();
                                        }

                                        JsonElement _errorJsonElement = driverErrorJsonObject.get("error");
                                        if (_errorJsonElement != null && !_errorJsonElement.isJsonNull()) {
                                            text = _errorJsonElement.getAsString();

                                            if (text != null) {
                                                switch (text) {
                                                    case "serverNoConnect":
                                                        text = "Ошибка связи, истек таймаут на открытие соединения";
                                                        break;
                                                    case "responseTimeout":
                                                        text = "Истек таймаут при ожидании ответа на запрос о КМ от сервера";
                                                        break;
                                                    case "imcCheckBreak":
                                                        text = "Процедура проверки прервана";
                                                        break;
                                                    case "imcCheckIsRun":
                                                        text = "Процедура проверки КМ уже запущена";
                                                        break;
                                                    case "imcCheckWrongState":
                                                        text = "Неверное состояние процесса проверки КМ";
                                                        break;
                                                }
                                            }
                                        }

                                        if (text != null) {
                                            errors.add(String.format(Locale.getDefault(), "(%d) %s", code, text));
                                        } else {
                                            errors.add(String.format(Locale.getDefault(), "(%d) Ошибка драйвера ККТ", code));
                                        }
                                    }
                                }
                            }

                            // Offline failures add their reason message as in validateMarks;
                            // online results are not read here, so imcType and imcBarcode on the
                            // stored params stay as sent.
                            JsonObject offlineValidationJsonObject = paramsJsonObject.getAsJsonObject("offlineValidation");
                            if (offlineValidationJsonObject != null && !offlineValidationJsonObject.isJsonNull()) {
                                JsonElement fmCheckResultJsonElement = offlineValidationJsonObject.get("fmCheckResult");
                                if (fmCheckResultJsonElement != null && !fmCheckResultJsonElement.isJsonNull() && !fmCheckResultJsonElement.getAsBoolean()) {

                                    String text = null;
                                    JsonElement fmCheckErrorReasonJsonElement = offlineValidationJsonObject.get("fmCheckErrorReason");
                                    if (fmCheckErrorReasonJsonElement != null && !fmCheckErrorReasonJsonElement.isJsonNull()) {
                                        switch (fmCheckErrorReasonJsonElement.getAsString()) {
                                            case "noKeys":
                                                text = "ФН не содержит ключи проверки кода проверки этого КМ";
                                                break;
                                            case "noGS1":
                                                text = "Проверка невозможна, так как отсутствуют идентификаторы применения GS1 91 и/или 92 или их формат неверный";
                                                break;
                                            case "other":
                                                text = "Проверка этого КМ невозможна";
                                                break;
                                            case "typeIncorrect":
                                                text = null;
                                                break;
                                            default:
                                                text = "Ошибка проверки КМ в ФН";
                                                break;
                                        }
                                    }
                                    if (text != null) {
                                        errors.add(text);
                                    }
                                }
                            }
                        }
                        // Any collected error fails the call with the messages joined by CRLF,
                        // even though results for other items are already stored on them.
                        if (!errors.isEmpty()) {
                            String text = Joiner.on("\r\n").skipNulls().join(errors);
                            return Maybe.error(new Exception(text));
                        }
                        return Maybe.just(true);
                    } catch (Exception e) {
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
     * Builds three device checks and merges them into one Completable, which completes when all
     * three complete and fails as soon as one fails. The first fixes the device clock while the
     * shift is closed, the second reconciles the app's shift with the device's, and the third
     * stores the taxation types from the registration info. Shift reconciliation records its own
     * failures and still completes, and a failed registration query clears the taxation
     * preferences instead of failing.
     */
    @Override
    protected Completable synchronizeDevice() throws Exception {

        List<Completable> subTasks = new ArrayList<>();

        // ОТКРЫТа ЛИ СМЕНА И ПРАВИЛЬНОЕ ЛИ ВРЕМЯ

        subTasks.add(Completable.create(emitter -> {
            try {
                JsonObject mainObject = new JsonObject();
                mainObject.addProperty("type", "getShiftStatus");
                final JsonElement jsonElement = processJson(mainObject);

                // The shift status reply is read as a JSON object; a missing shiftStatus key skips
                // the clock check and completes.
                JsonObject resultJsonObject = jsonElement.getAsJsonObject();
                JsonElement shiftStatusJsonElement = resultJsonObject.get("shiftStatus");

                if (shiftStatusJsonElement != null && !shiftStatusJsonElement.isJsonNull()) {
                    String state = null;
                    JsonElement jsonElementState = shiftStatusJsonElement.getAsJsonObject().get("state");
                    if (jsonElementState != null && !jsonElementState.isJsonNull()) {
                        state = jsonElementState.getAsString();
                    }
                    // The clock is set only while the device shift is closed; with an open shift,
                    // or an unknown state, the device time is left alone.
                    if (state != null && state.equals("closed")) {
                        DateTime deviceDateTime = null;
                        JsonElement deviceStatusJsonElement = getDeviceStatus().get("deviceStatus");

                        if (deviceStatusJsonElement != null && !deviceStatusJsonElement.isJsonNull()) {
                            JsonElement jsonElementCurrentDateTime = deviceStatusJsonElement.getAsJsonObject().get("currentDateTime");
                            if (jsonElementCurrentDateTime != null && !jsonElementCurrentDateTime.isJsonNull()) {
                                // The device time string goes to the Joda DateTime constructor, so
                                // a value it cannot parse throws and fails this task.
                                deviceDateTime = new DateTime(jsonElementCurrentDateTime.getAsString());
                            }
                        }

                        DateTime now = new DateTime();

                        // Clocks are compared field by field down to the minute in the default
                        // time zone, and seconds are ignored. A device at 10:04:59 against a phone
                        // at 10:05:01 still triggers a reset, while 10:05:00 against 10:05:59 does
                        // not.
                        if (deviceDateTime != null &&
                            (now.getYear() != deviceDateTime.getYear() ||
                            now.getMonthOfYear() != deviceDateTime.getMonthOfYear() ||
                            now.getDayOfMonth() != deviceDateTime.getDayOfMonth() ||
                            now.getHourOfDay() != deviceDateTime.getHourOfDay() ||
                            now.getMinuteOfHour() != deviceDateTime.getMinuteOfHour())) {

                            JsonObject jsonObjectSetDateTime = new JsonObject();
                            jsonObjectSetDateTime.addProperty("type", "setDateTime");
                            // The new time is taken from the phone clock read just before the
                            // comparison and sent in yyyy.MM.dd HH:mm:ss form.
                            jsonObjectSetDateTime.addProperty("dateTime", DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss").print(now));
                            processJson(jsonObjectSetDateTime);
                        }
                    }
                }
                emitter.onComplete();
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }));

        // ПРАВИЛЬНАЯ ЛИ ДАТА СМЕНЫ

        subTasks.add(Completable.create(emitter -> {
            try {
                JsonObject mainObject = new JsonObject();
                mainObject.addProperty("type", "getShiftStatus");
                final JsonElement jsonElement = processJson(mainObject);

                JsonObject resultJsonObject = jsonElement.getAsJsonObject();
                JsonElement shiftStatusJsonElement = resultJsonObject.get("shiftStatus");

                if (shiftStatusJsonElement != null && !shiftStatusJsonElement.isJsonNull()) {
                    JsonObject shiftStatusJsonObject = shiftStatusJsonElement.getAsJsonObject();

                    DateTime expiredTime = null;
                    JsonElement jsonElementExpiredTime = shiftStatusJsonObject.get("expiredTime");
                    if (jsonElementExpiredTime != null && !jsonElementExpiredTime.isJsonNull()) {
                        // expiredTime is the device's shift expiry, which is later moved back 24
                        // hours to give the shift's start time.
                        expiredTime = new DateTime(jsonElementExpiredTime.getAsString());
                    }

                    String state = null;
                    JsonElement jsonElementState = shiftStatusJsonObject.get("state");
                    if (jsonElementState != null && !jsonElementState.isJsonNull()) {
                        state = jsonElementState.getAsString();
                    }

                    if (state != null) {
                        // The app's current shift, compared below against the device state; it may
                        // be null when the app has no shift.
                        OrmCashRegisterShift item = CashRegisterHelper.instance().getCurrentCashRegisterShift();
                        if (state.equals("closed")) {
                            // Device closed while the app shift is open: the app refreshes its
                            // shift and then closes it. The emitter is completed from the
                            // observer, not at the end of this block, which is why the code
                            // returns right after subscribing.
                            if (item != null && item.getStatus().equals(OrmCashRegisterShiftStatus.Open)) {
                                CashRegisterHelper.instance()
                                    .fetchCashRegisterShift()
                                    .ignoreElement()
                                    .andThen(CashRegisterHelper.instance().closeShift(false, true))
                                        .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                            @Override
                                            public void onSuccess(OrmCashRegisterShift item) {
                                                // Success and plain completion both log a non-fatal
                                                // record saying the mismatch was corrected. Errors
                                                // are logged too, and all three paths complete the
                                                // emitter, so this task never fails the merge.
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - " +
                                                    "программа смена открыта, касса смена закрыта"));

                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onComplete() {
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - " +
                                                    "программа смена открыта, касса смена закрыта"));

                                                emitter.onComplete();
                                            }
                                        });
                                return;
                            }
                        } else {
                            // Device shift in any state other than closed while the app has no
                            // current shift: the app opens its own shift, and the observer
                            // completes the emitter.
                            if (item == null) {
                                CashRegisterHelper.instance()
                                    .fetchCashRegisterShift()
                                    .ignoreElement()
                                    .andThen(CashRegisterHelper.instance().openCashRegisterShift(true))
                                        .subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {
                                            @Override
                                            public void onSuccess(OrmCashRegisterShift item) {
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - " +
                                                    "программа смена закрыта, касса смена открыта"));

                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                emitter.onComplete();
                                            }

                                            @Override
                                            public void onComplete() {
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("Исправлено - " +
                                                    "программа смена закрыта, касса смена открыта"));

                                                emitter.onComplete();
                                            }
                                        });
                                return;
                            }
                            // With both sides open, the app shift's start time is moved to
                            // expiredTime minus 24 hours and the shift is reposted when the two
                            // differ; an expiry at 09:30 gives a start at 09:30 the previous day.
                            // The assignment inside the condition rebinds expiredTime, so the
                            // shifted value is the one stored.
                            if (expiredTime != null && item != null &&
                                !item.getStartedAt().isEqual((expiredTime = expiredTime.minusHours(24)))) {

                                item.setStartedAt(expiredTime);
                                ((CashRegisterShiftDao) ProjectHelper.instance().getDao((OrmCashRegisterShift.class)))
                                    .makePosted(item, DocumentDao.PostMode.POST);
                            }
                        }
                    }
                }
                emitter.onComplete();
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }));

        // СИНХРОНИЗАЦИЯ СПИСКА НАЛОГООБЛОЖЕНИЙ

        subTasks.add(Completable.create(emitter -> {

            JsonObject mainObject = new JsonObject();
            mainObject.addProperty("type", "getRegistrationInfo");

            JsonObject jsonObject;
            try {
                // A failed query is logged and handled like an empty reply, so this task clears
                // the preferences below instead of failing.
                jsonObject = processJson(mainObject).getAsJsonObject();
            } catch (Exception e) {
                e.printStackTrace();
                jsonObject = null;
            }

            if (jsonObject != null && !jsonObject.isJsonNull()) {
                try {
                    JsonElement jsonElement = jsonObject.get("organization");
                    if (jsonElement != null && !jsonElement.isJsonNull()) {
                        JsonObject organizationJsonObject = jsonElement.getAsJsonObject();
                        final Set<OrmTaxationType> taxationTypeSet = new HashSet<>();

                        // Known taxation strings map to enum values, and unknown strings are
                        // skipped. The set replaces AvailableTaxationTypeList only when
                        // taxationTypes is present, so a reply without that key leaves the old
                        // list in place.
                        jsonElement = organizationJsonObject.get("taxationTypes");
                        if (jsonElement != null && !jsonElement.isJsonNull()) {
                            for (JsonElement obj : jsonElement.getAsJsonArray()) {
                                if (obj != null && !obj.isJsonNull()) {
                                    String text = obj.getAsString();
                                    if (text != null && !text.isEmpty()) {
                                        switch (text) {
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
                                        }
                                    }
                                }
                            }
                            OrmPreferences.AvailableTaxationTypeList.set(taxationTypeSet);
                        }
                    }

                    jsonElement = jsonObject.get("device");
                    if (jsonElement != null && !jsonElement.isJsonNull()) {
                        JsonObject deviceJsonObject = jsonElement.getAsJsonObject();
                        OrmTaxationType taxationType = null;

                        // The default taxation type is stored whenever the device block exists,
                        // and it is stored as null when the key is missing or its value is not
                        // recognized.
                        jsonElement = deviceJsonObject.get("defaultTaxationType");
                        if (jsonElement != null && !jsonElement.isJsonNull()) {
                            String text = jsonElement.getAsString();
                            if (text != null && !text.isEmpty()) {
                                switch (text) {
                                    case "usnIncomeOutcome":
                                        taxationType = OrmTaxationType.USNIncomeOutcome;
                                        break;
                                    case "usnIncome":
                                        taxationType = OrmTaxationType.USNIncome;
                                        break;
                                    case "patent":
                                        taxationType = OrmTaxationType.Patent;
                                        break;
                                    case "esn":
                                        taxationType = OrmTaxationType.ESN;
                                        break;
                                    case "osn":
                                        taxationType = OrmTaxationType.OSN;
                                        break;
                                    case "envd":
                                        taxationType = OrmTaxationType.ENVD;
                                        break;
                                }
                            }
                        }
                        OrmPreferences.DefaultTaxationType.set(taxationType);
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            } else {
                // With no registration info, the available list becomes empty and the default
                // becomes null, so no stale values from an earlier device remain.
                OrmPreferences.AvailableTaxationTypeList.set(new HashSet<>());
                OrmPreferences.DefaultTaxationType.set(null);
                emitter.onComplete();
            }
        }));

        // subscribeOn moves the subscription, and with it the work inside each create block, onto
        // the base service's scheduler.
        return Completable
            .merge(subTasks)
            .subscribeOn(getScheduler());
    }
}
