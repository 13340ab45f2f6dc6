/*
 * Defines the print templates the app ships with and renders any template against a model. setup
 * registers four predefined records, each under a key constant, and fills each body from a bundled
 * asset file read as UTF-8 through the platform context. compile turns a record's template text
 * into output with Mustache, using the app's own number, date and missing-value formatting. Both
 * methods reach ElderenPlatform's context, so that context has to be set before either runs.
 */
package com.elderen.android.rmk.core.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.samskivert.mustache.Mustache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * Справочник "Шаблоны печати документов"
 */
public class PrintTemplateDao extends CatalogDao<OrmPrintTemplate> {
	/**
	 * Keys handed to predefine in setup, one per shipped template; the kitchen constant maps to
	 * the string KitchenCheck.
	 */
	public static final String PREDEFINED_COMMODITY_CHECK = "CommodityCheck";
	public static final String PREDEFINED_CUSTOMER_ORDER_INVOICE = "CustomerOrderInvoice";
	public static final String PREDEFINED_MOVEMENT_OF_PRODUCTS_INVOICE = "MovementOfProductsInvoice";
	public static final String PREDEFINED_KITCHEN_ORDER = "KitchenCheck";

	public PrintTemplateDao(Class<OrmPrintTemplate> dataClass) throws SQLException {
		super(dataClass);
	}

	public PrintTemplateDao(ConnectionSource connectionSource, Class<OrmPrintTemplate> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * All four blocks follow the same steps: build the record, set its internal flag, list the
	 * model class names it applies to, load the asset body, name it, then predefine it under its
	 * key.
	 */
	@Override public void setup() throws SQLException {
		OrmPrintTemplate commodityCheck = new OrmPrintTemplate();
		commodityCheck.setInternal(false);
		commodityCheck.setTargetModelList(new String[]{ "OrmCheck" });
		try {
			StringBuilder sb = new StringBuilder();
			InputStream inputStream
				= ElderenPlatform.instance().getContext().getAssets()
				.open("print_template/print_template_commodity_check.html");
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, Charset.forName("UTF-8")));
			String str;
			// readLine strips each line ending, so appending '\n' rebuilds the text with uniform
			// newlines; for example "a\r\nb" becomes "a\nb\n".
			while ((str = reader.readLine()) != null) {
				sb.append(str);
				sb.append('\n');
			}
			reader.close();
			commodityCheck.setTemplate(sb.toString());
		} catch (Exception e) {
			// A missing or unreadable asset is only logged: the record keeps a null template but
			// is still named and predefined, so the failure surfaces only when the template text
			// is used.
			e.printStackTrace();
		}
		commodityCheck.setName("Товарный чек");
		predefine(PREDEFINED_COMMODITY_CHECK, commodityCheck);

		OrmPrintTemplate movementOfProductsInvoice = new OrmPrintTemplate();
		movementOfProductsInvoice.setInternal(false);
		movementOfProductsInvoice.setTargetModelList(new String[]{ "OrmMovementOfProducts" });
		try {
			StringBuilder sb = new StringBuilder();
			InputStream inputStream
				= ElderenPlatform.instance().getContext().getAssets()
				.open("print_template/print_template_movement_of_products_invoice.html");
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, Charset.forName("UTF-8")));
			String str;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
				sb.append('\n');
			}
			reader.close();
			movementOfProductsInvoice.setTemplate(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		movementOfProductsInvoice.setName("Накладная на перемещение");
		predefine(PREDEFINED_MOVEMENT_OF_PRODUCTS_INVOICE, movementOfProductsInvoice);

		OrmPrintTemplate customerOrderInvoice = new OrmPrintTemplate();
		customerOrderInvoice.setInternal(false);
		customerOrderInvoice.setTargetModelList(new String[]{ "OrmCustomerOrder" });
		try {
			StringBuilder sb = new StringBuilder();
			InputStream inputStream
				= ElderenPlatform.instance().getContext().getAssets()
				.open("print_template/print_template_customer_order_invoice.html");
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, Charset.forName("UTF-8")));
			String str;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
				sb.append('\n');
			}
			reader.close();
			customerOrderInvoice.setTemplate(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		customerOrderInvoice.setName("Накладная");
		predefine(PREDEFINED_CUSTOMER_ORDER_INVOICE, customerOrderInvoice);

		OrmPrintTemplate kitchenOrder = new OrmPrintTemplate();
		// The kitchen template is the only internal one, has no target model list, and its body is
		// an ESC/POS text file rather than HTML.
		kitchenOrder.setInternal(true);
		kitchenOrder.setTargetModelList(null);
		try {
			StringBuilder sb = new StringBuilder();
			InputStream inputStream
				= ElderenPlatform.instance().getContext().getAssets()
				.open("print_template/print_template_kitchen_order.escpos");
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream, Charset.forName("UTF-8")));
			String str;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
				sb.append('\n');
			}
			reader.close();
			kitchenOrder.setTemplate(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		kitchenOrder.setName("Заказ на кухню");
		predefine(PREDEFINED_KITCHEN_ORDER, kitchenOrder);
	}

	public <T> String compile(OrmPrintTemplate template, T model) {
		// A new compiler is built and the template text parsed on every call; null or missing
		// variables render as the localized unavailable string instead of failing.
		return Mustache.compiler()
			.nullValue(ElderenPlatform.instance().getContext().getString(R.string.unavailable))
			.defaultValue(ElderenPlatform.instance().getContext().getString(R.string.unavailable))
			.withFormatter(value -> {
				// Order matters: Double is also a Number, so testing it first keeps it on
				// standartFormat; a Double price goes through standartFormat, while an Integer
				// quantity falls through to roundFormat.
				if (value instanceof Double) {
					return NumberHelper.standartFormat(value);
				} else if (value instanceof OrmCurrencyNumber) {
					return NumberHelper.standartFormat(value);
				} else if (value instanceof OrmDecimal) {
					return NumberHelper.roundFormat(value);
				} else if (value instanceof Number) {
					return NumberHelper.roundFormat(value);
				} else if (value instanceof DateTime) {
					return DateTimeHelper.dateFormat((DateTime) value);
				} else {
					// Any other value, such as a string, is turned to text by StringHelper, with
					// the unavailable resource passed as its fallback.
					return StringHelper.toString(value, R.string.unavailable);
				}
			})
			.compile(template.getTemplate())
			.execute(model);
	}
}
