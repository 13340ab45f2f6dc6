/*
 * Prints sales checks, cash orders and shift reports on a cash register as non-fiscal text slips,
 * and keeps the app's shift and taxation data in step with the device. print connects, then picks
 * a builder by the order's runtime type and, for shifts, by a mode string. Each builder assembles
 * a JSON task of type "nonFiscal" whose items array holds text and barcode objects made by
 * textJson and barcodeJson, then sends it once through the inherited processJson.
 * synchronizeDevice merges three device queries: setting the clock, reconciling the shift state
 * held by CashRegisterHelper, and storing taxation types in OrmPreferences.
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
import com.elderen.android.sdk.equipment.atol.AtolCashRegisterService;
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

import ru.obvonex.drivers10.service.IFptrService;

/**
 * Драйвер Атол в нефискальном режиме
 */
public class AtolNonFiscalCashRegisterService extends AtolCashRegisterService {

	public AtolNonFiscalCashRegisterService(ClientHelper clientHelper) {
		super(clientHelper);
	}

	public AtolNonFiscalCashRegisterService(ClientHelper clientHelper, IFptrService service) {
		super(clientHelper, service);
	}

	/**
	 * Passes a null mode. Checks and cash orders print normally, but a shift given here always
	 * ends with the "mode not set" error.
	 */
	@Override
	public Maybe<?> print(Object order) {
		return print(order, null);
	}

	@Override
	public Maybe<?> print(Object order, String mode) {
		// tryConnect is resubscribed up to three more times only when it errors; a false result is
		// not retried. The builders throw checked exceptions inside flatMap, so any build or
		// device failure reaches the subscriber as onError. A successful print completes empty,
		// and the whole chain runs on getScheduler() instead of the caller's thread.
		return tryConnect().retry(3L).toMaybe().flatMap(result -> {

			// A null result and a false result are both treated as a failed connection.
			if(result != null && result) {

				if(order instanceof OrmCheck) {

					printCheck((OrmCheck)order);
					return Maybe.empty();

				} else if(order instanceof OrmCashRegisterCashOrder) {

					printCashRegisterCashOrder((OrmCashRegisterCashOrder)order);
					return Maybe.empty();

				} else if(order instanceof OrmCashRegisterShift) {

					OrmCashRegisterShift shift = (OrmCashRegisterShift)order;

					// Only the exact strings "closeShift", "openShift" and "reportX" print
					// anything. A null or any other mode returns an error Maybe and sends nothing
					// to the device.
					if(mode != null) {

						if(mode.equals("closeShift")) {
							closeShift(shift);
							return Maybe.empty();

						} else if(mode.equals("openShift")) {
							openShift(shift);
							return Maybe.empty();

						} else if(mode.equals("reportX")) {
							printXReport(shift);
							return Maybe.empty();

						} else {
							return Maybe.error(new Exception("Задан неизвестный режим работы со сменой"));
						}

					} else {
						return Maybe.error(new Exception("Не задан режим работы со сменой"));
					}

				} else {
					// Any other object type is refused with its display text, or the "unavailable"
					// resource when StringHelper gives none.
					return Maybe.error(new Exception(String.format("%s не может быть напечатан",
							StringHelper.toString(order, R.string.unavailable))));
				}

			} else {
				return Maybe.error(new Exception("Не удалось подключиться к кассе"));
			}
		}).subscribeOn(getScheduler());
	}

	/**
	 * In this mode marking codes are not checked: validation and buffering both report success at
	 * once without touching the device, so callers carry on as if the marks were accepted.
	 */
	@Override
	public Maybe<Boolean> validateMarks(Object order) {
		return Maybe.just(true);
	}

	@Override
	public Maybe<Boolean> addMarksToBuffer(Object order) {
		return Maybe.just(true);
	}

	/**
	 * Lays out a title, a block per product line, the total, a sum for each payment type, the
	 * seller's details and a footer with shift, date and check type. The slip is sent in a single
	 * processJson call at the end, so an exception while building prints nothing.
	 */
	private void printCheck(OrmCheck check) throws Exception {

		// This one object is added to the items three times. It is not changed after creation, so
		// every occurrence serializes the same.
		final JsonObject separator = textJson("----------------------------------------------------------------------------------------------------------------",
				"left", "none");

		OrmOrganization organization = check.getOrganization();

		JsonObject data = new JsonObject();
		data.addProperty("type", "nonFiscal");
		JsonArray items = new JsonArray();
		data.add("items", items);
		items.add(textJson(StringHelper.toString(check), "center", "words"));

		for(OrmCheck.OrmProductItem productItem : check.getProductItemList()) {

			OrmProduct product = productItem.getProduct();
			String productName = StringHelper.toString(product, R.string.unavailable);

			// Feature and serial number are appended with ", ". For example, product "Shoes",
			// feature "42" and serial "SN1" give "Shoes, 42, SN1".
			if(productItem.getFeature() != null) {
				productName += String.format(Locale.getDefault(), ", %s", StringHelper.toString(productItem.getFeature()));
			}

			OrmSerialNumber serialNumber = productItem.getSerialNumber();
			if(serialNumber != null) {
				productName += String.format(Locale.getDefault(), ", %s", StringHelper.toString(serialNumber));
			}

			items.add(textJson(productName, "left", "words"));

			OrmCurrencyNumber discountedPrice = OrmCheck.OrmProductItem.fetchPriceWithDiscount(productItem, check.isAmountIncludeVat())
					.trim();

			// Prints "price * quantity =amount" right aligned without wrapping. The amount is the
			// item's stored amount, not recomputed from the discounted price times the quantity.
			items.add(textJson(String.format(Locale.getDefault(), "%s * %s =%s",
					NumberHelper.printerFormat(discountedPrice.doubleValue()),
					NumberHelper.printerFormat(productItem.getQuantity().doubleValue()),
					NumberHelper.printerFormat(productItem.getAmount().doubleValue())),
					"right", "none"));

			// A gift card serial barcode is added only when all four hold: the check is Income,
			// the preference is on, the product type is GiftCard and a serial is present. It
			// encodes the serial string as CODE128 at scale 1.
			if(check.getType().equals(OrmCheckType.Income) && OrmPreferences.PrintGiftCardSerialNumberBarcode.get()) {
				if(product.getType() != null) {
					if(product.getType().equals(OrmProductType.GiftCard)) {
						if(serialNumber != null) {
							items.add(barcodeJson(serialNumber.getSerialNumber(), "CODE128", 1));
						}
					}
				}
			}
		}

		// Unlike the item lines, the total is formatted with %s on a double, which prints
		// Double.toString output. For example, 199 becomes "ИТОГ =199.0". It is printed at double
		// width.
		OrmCurrencyNumber totalAmount = OrmCheck.OrmProductItem.fetchAmountWithVat(check.getProductItemList(),
				check.isAmountIncludeVat()).trim();

		items.add(textJson(String.format(Locale.getDefault(), "ИТОГ =%s",
				totalAmount.doubleValue()), "left", "none", true, false));
		items.add(separator);

		// Sums are kept per payment type. The result of add is reassigned each time, so the
		// running total is the returned value.
		OrmCurrencyNumber cashPaymentAmount = OrmCurrencyNumber.ZERO;
		OrmCurrencyNumber acquiringPaymentAmount = OrmCurrencyNumber.ZERO;
		OrmCurrencyNumber giftCardPaymentAmount = OrmCurrencyNumber.ZERO;

		// Payment items of any type other than Cash, Acquiring or GiftCard are not summed and so
		// never appear on the slip.
		for(OrmCheck.OrmPaymentItem paymentItem : check.getPaymentItemList()) {
			OrmPaymentOptionType paymentOptionType = paymentItem.getPaymentOptionType();
			if(OrmPaymentOptionType.Cash.equals(paymentOptionType)) {
				cashPaymentAmount = cashPaymentAmount.add(paymentItem.getAmount());
			} else if(OrmPaymentOptionType.Acquiring.equals(paymentOptionType)) {
				acquiringPaymentAmount = acquiringPaymentAmount.add(paymentItem.getAmount());
			} else if(OrmPaymentOptionType.GiftCard.equals(paymentOptionType)) {
				giftCardPaymentAmount = giftCardPaymentAmount.add(paymentItem.getAmount());
			}
		}

		OrmCustomerOrder customerOrder = check.getCustomerOrder();
		// Every prepay item is counted under the payment option type of the check's customer
		// order. With no order, no option or no type, the type stays null, no equals test matches,
		// and the prepay amount is left out of all three sums.
		for(OrmCheck.OrmPrepayItem prepayItem : check.getPrepayItemList()) {
			OrmPaymentOptionType paymentOptionType = null;
			if(customerOrder != null) {
				OrmPaymentOption paymentOption = customerOrder.getPaymentOption();
				if(paymentOption != null) {
					paymentOptionType = paymentOption.getType();
				}
			}
			if(OrmPaymentOptionType.Cash.equals(paymentOptionType)) {
				cashPaymentAmount = cashPaymentAmount.add(prepayItem.getAmount());
			} else if(OrmPaymentOptionType.Acquiring.equals(paymentOptionType)) {
				acquiringPaymentAmount = acquiringPaymentAmount.add(prepayItem.getAmount());
			} else if(OrmPaymentOptionType.GiftCard.equals(paymentOptionType)) {
				giftCardPaymentAmount = giftCardPaymentAmount.add(prepayItem.getAmount());
			}
		}

		// Only positive sums get a line, so a type whose total is zero or negative is omitted.
		if(cashPaymentAmount.compareTo(OrmCurrencyNumber.ZERO) > 0)
			items.add(textJson(String.format(Locale.getDefault(), "%s =%s",
					StringHelper.toString(OrmPaymentOptionType.Cash), cashPaymentAmount.trim().doubleValue()), "left", "none"));

		if(acquiringPaymentAmount.compareTo(OrmCurrencyNumber.ZERO) > 0)
			items.add(textJson(String.format(Locale.getDefault(), "%s =%s",
					StringHelper.toString(OrmPaymentOptionType.Acquiring), acquiringPaymentAmount.trim().doubleValue()), "left", "none"));

		if(giftCardPaymentAmount.compareTo(OrmCurrencyNumber.ZERO) > 0)
			items.add(textJson(String.format(Locale.getDefault(), "%s =%s",
					StringHelper.toString(OrmPaymentOptionType.GiftCard), giftCardPaymentAmount.trim().doubleValue()), "left", "none"));

		items.add(separator);
		items.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(organization)), "left", "words"));

		// The ITN is printed only when present and non-empty. Non-digits are stripped, then the
		// result is right-padded with spaces to 12 characters. For example, "77-01 234567" becomes
		// "7701234567" followed by two spaces. Strings already 12 or longer are left unchanged by
		// padEnd.
		if(organization != null) {
			String itn = organization.getItn();
			if(itn != null && !itn.isEmpty()) {
				itn = itn.replaceAll("\\D+","");
				itn = Strings.padEnd(StringHelper.toString(itn), 12, ' ');
				items.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
			}
		}

		// The localized seller label is given as the alternative text for when the check has no
		// seller.
		items.add(textJson(String.format(Locale.getDefault(), "Кассир: %s", StringHelper.toString(check.getSeller(),
				getClientHelper().getContext().getString(R.string.obj_seller))), "left", "words"));

		items.add(separator);
		items.add(textJson(StringHelper.toString(check.getCashRegisterShift()), "left", "words"));
		items.add(textJson(DateTimeHelper.standartFormat(check.getPostedAt()), "left", "words"));
		items.add(textJson(StringHelper.toString(check.getType()), "left", "words"));

		// The returned element is ignored; only a thrown exception signals failure.
		processJson(data);
	}

	/**
	 * Uses the same layout without separators: a title, one amount line labelled with the order's
	 * type, then the seller block and the posting time. The amount, like the check total, prints
	 * in Double.toString form.
	 */
	private void printCashRegisterCashOrder(OrmCashRegisterCashOrder cashOrder) throws Exception {

		final OrmOrganization organization = cashOrder.getOrganization();

		final JsonObject data = new JsonObject();
		data.addProperty("type", "nonFiscal");
		JsonArray items = new JsonArray();
		data.add("items", items);
		items.add(textJson(StringHelper.toString(cashOrder), "center", "words"));

		final OrmCurrencyNumber amount = cashOrder.getAmount().trim();
		items.add(textJson(String.format(Locale.getDefault(), "%s =%s",
				StringHelper.toString(cashOrder.getType()), amount.doubleValue()), "left", "none"));

		items.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(organization)), "left", "words"));
		if(organization != null) {
			String itn = organization.getItn();
			if(itn != null && !itn.isEmpty()) {
				itn = itn.replaceAll("\\D+","");
				itn = Strings.padEnd(StringHelper.toString(itn), 12, ' ');
				items.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
			}
		}

		items.add(textJson(String.format(Locale.getDefault(), "Кассир: %s", StringHelper.toString(cashOrder.getSeller(),
				getClientHelper().getContext().getString(R.string.obj_seller))), "left", "words"));

		items.add(textJson(DateTimeHelper.standartFormat(cashOrder.getPostedAt()), "left", "words"));

		processJson(data);
	}

	/**
	 * Only prints a slip. The timestamp is the phone's current time, not a value read from the
	 * shift or the device.
	 */
	private void printXReport(OrmCashRegisterShift shift) throws EquipmentException {

		OrmOrganization organization = shift.getOrganization();

		JsonObject data = new JsonObject();
		data.addProperty("type", "nonFiscal");
		JsonArray items = new JsonArray();
		data.add("items", items);
		items.add(textJson("Х-Отчет", "center", "words"));

		items.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(organization)), "left", "words"));

		if(organization != null) {
			String itn = organization.getItn();
			if(itn != null && !itn.isEmpty()) {
				itn = itn.replaceAll("\\D+","");
				itn = Strings.padEnd(StringHelper.toString(itn), 12, ' ');
				items.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
			}
		}

		items.add(textJson(StringHelper.toString(shift), "left", "words"));
		items.add(textJson(DateTimeHelper.standartFormat(new DateTime()), "left", "words"));

		processJson(data);
	}

	/**
	 * Prints an opening report with the same layout as the X report. No shift command is sent to
	 * the device and no shift is opened in the program.
	 */
	private void openShift(OrmCashRegisterShift shift) throws EquipmentException {

		OrmOrganization organization = shift.getOrganization();

		JsonObject data = new JsonObject();
		data.addProperty("type", "nonFiscal");
		JsonArray items = new JsonArray();
		data.add("items", items);
		items.add(textJson("Отчет об открытии смены", "center", "words"));

		items.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(organization)), "left", "words"));

		if(organization != null) {
			String itn = organization.getItn();
			if(itn != null && !itn.isEmpty()) {
				itn = itn.replaceAll("\\D+","");
				itn = Strings.padEnd(StringHelper.toString(itn), 12, ' ');
				items.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
			}
		}

		items.add(textJson(StringHelper.toString(shift), "left", "words"));
		items.add(textJson(DateTimeHelper.standartFormat(new DateTime()), "left", "words"));

		processJson(data);
	}

	/**
	 * Prints a closing report with the same layout as the X report. The device shift and the
	 * program shift are both left as they are.
	 */
	private void closeShift(OrmCashRegisterShift shift) throws EquipmentException {

		OrmOrganization organization = shift.getOrganization();

		JsonObject data = new JsonObject();
		data.addProperty("type", "nonFiscal");
		JsonArray items = new JsonArray();
		data.add("items", items);
		items.add(textJson("Отчет об закрытии смены", "center", "words"));

		items.add(textJson(String.format(Locale.getDefault(), "Пользователь: %s", StringHelper.toString(organization)), "left", "words"));

		if(organization != null) {
			String itn = organization.getItn();
			if(itn != null && !itn.isEmpty()) {
				itn = itn.replaceAll("\\D+","");
				itn = Strings.padEnd(StringHelper.toString(itn), 12, ' ');
				items.add(textJson(String.format(Locale.getDefault(), "ИНН: %s", itn), "left", "words"));
			}
		}

		items.add(textJson(StringHelper.toString(shift), "left", "words"));
		items.add(textJson(DateTimeHelper.standartFormat(new DateTime()), "left", "words"));

		processJson(data);
	}

	/**
	 * Shorthand for a text item with double width and double height both off.
	 */
	private JsonObject textJson(String text, String alignment, String wrap) {
		return textJson(text, alignment, wrap, false, false);
	}

	/**
	 * Builds one text item for the nonFiscal task. The builders in this class pass "left",
	 * "center" or "right" as the alignment and "words" or "none" as the wrap.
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
	 * Builds one barcode item; this class uses it only for gift card serials.
	 */
	private JsonObject barcodeJson(String barcode, String barcodeType, int scale) {
		JsonObject barcodeJson = new JsonObject();
		barcodeJson.addProperty("type", "barcode");
		barcodeJson.addProperty("barcode", barcode);
		barcodeJson.addProperty("barcodeType", barcodeType);
		barcodeJson.addProperty("scale", scale);
		return barcodeJson;
	}

	/**
	 * Completable.merge subscribes to the three sources in list order. Their bodies block on
	 * processJson, so on the scheduler thread they run one after another: clock, shift state,
	 * taxation. The merged Completable completes when all three have completed and fails on the
	 * first onError.
	 */
	@Override
	protected Completable synchronizeDevice() throws Exception {

		List<Completable> completableList = new ArrayList<>();

		// When the shift is closed, align the device clock with the current time
		completableList.add(Completable.create(emitter -> {

			try {

				// The shift state is read first because the clock is set only while the device
				// reports "closed".
				JsonObject getDataTimeJson = new JsonObject();
				getDataTimeJson.addProperty("type", "getShiftStatus");
				JsonObject jsonObject = processJson(getDataTimeJson).getAsJsonObject();
				DateTime deviceDateTime = null;
				JsonElement shiftStatusElement = jsonObject.get("shiftStatus");
				if(shiftStatusElement != null && !shiftStatusElement.isJsonNull()) {
					JsonObject shiftStatusJson = shiftStatusElement.getAsJsonObject();
					JsonElement stateElement = shiftStatusJson.get("state");
					String state = null;
					if(stateElement != null && !stateElement.isJsonNull()) {
						state = stateElement.getAsString();
					}
					if(state != null) {
						if(state.equals("closed")) {
							JsonObject deviceStatusJson = getDeviceStatus();
							JsonElement deviceStatusElement = deviceStatusJson.get("deviceStatus");
							if(deviceStatusElement != null && !deviceStatusElement.isJsonNull()) {
								JsonObject deviceStatus = deviceStatusElement.getAsJsonObject();
								JsonElement currentDateTime = deviceStatus.get("currentDateTime");
								if(currentDateTime != null && !currentDateTime.isJsonNull()) {
									// Joda's Object constructor parses the device's
									// currentDateTime string as ISO text. If the value is missing,
									// no time is written.
									deviceDateTime = new DateTime(currentDateTime.getAsString());
								}
							}
							DateTime currentDateTime = new DateTime();
							if(deviceDateTime != null) {
								// Time is compared down to the minute, so differences in seconds
								// alone cause no write. For example, device 10:15:59 against phone
								// 10:15:02 leaves the clock alone, while 10:16:00 against 10:15:59
								// resets it.
								if(currentDateTime.getYear() != deviceDateTime.getYear() ||
										currentDateTime.getMonthOfYear() != deviceDateTime.getMonthOfYear() ||
										currentDateTime.getDayOfMonth() != deviceDateTime.getDayOfMonth() ||
										currentDateTime.getHourOfDay() != deviceDateTime.getHourOfDay() ||
										currentDateTime.getMinuteOfHour() != deviceDateTime.getMinuteOfHour()) {
									JsonObject setDataTimeJson = new JsonObject();
									setDataTimeJson.addProperty("type", "setDateTime");
									// Sends the phone's current time in "yyyy.MM.dd HH:mm:ss"
									// form.
									setDataTimeJson.addProperty("dateTime", DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss").print(currentDateTime));
									processJson(setDataTimeJson);
								}
							}
						}
					}
				}

				emitter.onComplete();
			} catch (Exception exception) {
				exception.printStackTrace();
				// A failed query or write fails this step and therefore the whole merged
				// synchronization.
				emitter.onError(exception);
			}
		}));

		// Bring the program's shift state in line with the device's shift state
		completableList.add(Completable.create(emitter -> {

			try {
				JsonObject getShiftStatusJson = new JsonObject();
				getShiftStatusJson.addProperty("type", "getShiftStatus");
				JsonObject jsonObject = processJson(getShiftStatusJson).getAsJsonObject();
				JsonElement shiftStatusElement = jsonObject.get("shiftStatus");
				if(shiftStatusElement != null && !shiftStatusElement.isJsonNull()) {
					JsonObject shiftStatusJson = shiftStatusElement.getAsJsonObject();

					JsonElement expiredTimeElement = shiftStatusJson.get("expiredTime");
					DateTime expiredTime = null;
					if(expiredTimeElement != null && !expiredTimeElement.isJsonNull()) {
						expiredTime = new DateTime(expiredTimeElement.getAsString());
					}

					JsonElement stateElement = shiftStatusJson.get("state");
					String state = null;
					if(stateElement != null && !stateElement.isJsonNull()) {
						state = stateElement.getAsString();
					}

					if(state != null) {
						// Compares the program's current shift with the device state. Any device
						// state other than "closed" is treated as open.
						OrmCashRegisterShift cashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
						if(state.equals("closed")) {

							// The device is closed while the program shift is Open, so the program
							// shift is refreshed and then closed. Every outcome, including an
							// error, only records to Crashlytics and then completes. The return
							// stops a second onComplete, and synchronization goes on even when
							// closing fails.
							if(cashRegisterShift != null && cashRegisterShift.getStatus().equals(OrmCashRegisterShiftStatus.Open)) {
								CashRegisterHelper.instance().fetchCashRegisterShift()
										.ignoreElement()
										.andThen(CashRegisterHelper.instance().closeShift(false, true))
										.subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {

											@Override
											public void onSuccess(OrmCashRegisterShift shift) {
												FirebaseCrashlytics.getInstance().recordException(
														new Exception("Исправлено - программа смена открыта, касса смена закрыта"));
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
														new Exception("Исправлено - программа смена открыта, касса смена закрыта"));
												emitter.onComplete();
											}
										});
								return;
							}
						} else {
							// The device shift is open but the program has no current shift, so
							// one is refreshed and opened. As above, errors are recorded but never
							// fail this step.
							if(cashRegisterShift == null) {
								CashRegisterHelper.instance().fetchCashRegisterShift()
										.ignoreElement()
										.andThen(CashRegisterHelper.instance().openCashRegisterShift(true))
										.subscribe(new DisposableMaybeObserver<OrmCashRegisterShift>() {

											@Override
											public void onSuccess(OrmCashRegisterShift shift) {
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
								return;
							} else if(expiredTime != null) {
								DateTime startedAt = expiredTime.minusHours(24);
								if(!cashRegisterShift.getStartedAt().isEqual(startedAt)) {
									cashRegisterShift.setStartedAt(startedAt);
									CashRegisterShiftDao cashRegisterShiftDao = (CashRegisterShiftDao)ProjectHelper.instance().getDao(OrmCashRegisterShift.class);
									cashRegisterShiftDao.makePosted(cashRegisterShift, DocumentDao.PostMode.POST);
								}
							}
						}
					}
				}

				emitter.onComplete();

			} catch (Exception exception) {
				exception.printStackTrace();
				emitter.onError(exception);
			}
		}));

		// Read the available and default taxation types from the registration info
		completableList.add(Completable.create(emitter -> {

			// This step never fails on the device query. A processJson error, or a reply that is
			// not an object, leaves jsonObject null and takes the reset branch below.
			JsonObject getDataTimeJson = new JsonObject();
			getDataTimeJson.addProperty("type", "getRegistrationInfo");

			JsonObject jsonObject = null;
			try {
				jsonObject = processJson(getDataTimeJson).getAsJsonObject();
			} catch(Exception exception) {
				exception.printStackTrace();
			}
			if(jsonObject != null && !jsonObject.isJsonNull()) {

				try {
					JsonElement organizationElement = jsonObject.get("organization");
					if(organizationElement != null && !organizationElement.isJsonNull()) {
						JsonObject organizationJson = organizationElement.getAsJsonObject();

						// Device strings map to OrmTaxationType values; unrecognized strings are
						// skipped. The set is stored only when the reply contains a taxationTypes
						// array, so if the field is absent the previous preference stays.
						Set<OrmTaxationType> taxationTypes = new HashSet<>();
						JsonElement taxationTypesElement = organizationJson.get("taxationTypes");
						if(taxationTypesElement != null && !taxationTypesElement.isJsonNull()) {
							JsonArray taxationTypesJson = taxationTypesElement.getAsJsonArray();
							for(JsonElement taxationTypeElement : taxationTypesJson) {
								if(taxationTypeElement != null && !taxationTypeElement.isJsonNull()) {
									String taxationType = taxationTypeElement.getAsString();
									if(taxationType != null && !taxationType.isEmpty()) {
										switch (taxationType) {
											case "usnIncomeOutcome": {
												taxationTypes.add(OrmTaxationType.USNIncomeOutcome);
												break;
											}
											case "usnIncome": {
												taxationTypes.add(OrmTaxationType.USNIncome);
												break;
											}
											case "patent": {
												taxationTypes.add(OrmTaxationType.Patent);
												break;
											}
											case "esn": {
												taxationTypes.add(OrmTaxationType.ESN);
												break;
											}
											case "osn": {
												taxationTypes.add(OrmTaxationType.OSN);
												break;
											}
											case "envd": {
												taxationTypes.add(OrmTaxationType.ENVD);
												break;
											}
										}
									}
								}
							}
							OrmPreferences.AvailableTaxationTypeList.set(taxationTypes);
						}
					}

					JsonElement deviceJsonElement = jsonObject.get("device");
					if(deviceJsonElement != null && !deviceJsonElement.isJsonNull()) {
						JsonObject deviceJson = deviceJsonElement.getAsJsonObject();
						JsonElement defaultTaxationTypeElement = deviceJson.get("defaultTaxationType");
						// The default stays null when the field is missing, empty or not
						// recognized. It is stored whenever a device object is present, so an
						// unknown value clears the previous default.
						OrmTaxationType defaultTaxationType = null;
						if(defaultTaxationTypeElement != null && !defaultTaxationTypeElement.isJsonNull()) {
							String taxationType = defaultTaxationTypeElement.getAsString();
							if(taxationType != null && !taxationType.isEmpty()) {
								switch (taxationType) {
									case "usnIncomeOutcome": {
										defaultTaxationType = OrmTaxationType.USNIncomeOutcome;
										break;
									}
									case "usnIncome": {
										defaultTaxationType = OrmTaxationType.USNIncome;
										break;
									}
									case "patent": {
										defaultTaxationType = OrmTaxationType.Patent;
										break;
									}
									case "esn": {
										defaultTaxationType = OrmTaxationType.ESN;
										break;
									}
									case "osn": {
										defaultTaxationType = OrmTaxationType.OSN;
										break;
									}
									case "envd": {
										defaultTaxationType = OrmTaxationType.ENVD;
										break;
									}
								}
							}
						}
						OrmPreferences.DefaultTaxationType.set(defaultTaxationType);
					}

					emitter.onComplete();
				} catch (Exception exception) {
					exception.printStackTrace();
					// A malformed reply, such as a field of the wrong JSON kind, fails this step
					// and therefore the merged synchronization.
					emitter.onError(exception);
				}

			} else {
				// With no registration info, both preferences are cleared to an empty set and a
				// null default, and the step completes.
				OrmPreferences.AvailableTaxationTypeList.set(new HashSet<>());
				OrmPreferences.DefaultTaxationType.set(null);
				emitter.onComplete();
			}
		}));

		// The merged work subscribes on the service's scheduler, the same one print uses.
		return Completable.merge(completableList).subscribeOn(this.getScheduler());
	}

	@Override
	public String getDriverName() {
		// A fixed display name, returned without querying the device.
		return "АТОЛ Внешний (Режим разработчика)";
	}
}
