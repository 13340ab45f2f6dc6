/*
 * Builds a check line for a product that is not in the catalog. The user types a name, quantity
 * and price, and the line is appended to the parent's check. resetProductItem creates a
 * placeholder product and product item, stores the item in the data holder under "productItem" and
 * binds the four fields to it; changing the quantity or price recomputes the line amount. The add
 * button recomputes the amount once more, appends the item, then resets so later edits go to a
 * fresh item. Depending on a preference, the dialog then either stays open with the price field
 * focused or closes.
 */
package com.elderen.android.rmk.processcheck.shared;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;

import java.sql.SQLException;
import java.util.UUID;

public class ProcessCheckUnknownProductDialog extends OrmDialogFragment {

    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmDecimal> etQuantity;
    private OrmEditTextView<OrmCurrencyNumber> etPrice;
    private OrmEditTextView<OrmCurrencyNumber> etAmount;
    private Button bnAddToCheck;

    public static ProcessCheckUnknownProductDialog newInstance() {
        return new ProcessCheckUnknownProductDialog();
    }

    /**
     * The check is read again from the parent on each call, and the price and amount formatters
     * use it to pick the check's currency when they format.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    private OrmCheck.OrmProductItem getProductItem() {
        return (OrmCheck.OrmProductItem) getValue("productItem");
    }

    private void setProductItem(OrmCheck.OrmProductItem value) {
        setValue("productItem", value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_process_check_unknown_product, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.msg_unknown_product);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

        etDisplayName = view.findViewById(R.id.et_display_name);
        etQuantity = view.findViewById(R.id.et_quantity);
        etPrice = view.findViewById(R.id.et_price);
        etAmount = view.findViewById(R.id.et_amount);
        bnAddToCheck = view.findViewById(R.id.bn_add_to_check);

        // Passing false means an item already in the data holder is rebound instead of replaced; a
        // new item is built only when none is stored.
        resetProductItem(false);
    }

    /**
     * With force true, or when no item is stored, builds a new unknown product and item and stores
     * the item. In either case it then registers every field against the current item, so after a
     * forced reset the fields show and edit the new item.
     */
    private void resetProductItem(boolean force) {
        OrmCheck.OrmProductItem productItem = getProductItem();

        if (force || productItem == null) {
            OrmProductUnit defaultUnit = null;

            try {
                // On a database error defaultUnit stays null, and the product and item are created
                // without a unit.
                defaultUnit = ((ProductUnitDao) ProjectHelper.instance().getDao(OrmProductUnit.class)).getPredefined("Piece");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            OrmProduct product = new OrmProduct();

            product.setId(UUID.randomUUID());

            // The name starts from the DefaultUnknownProductName preference and falls back to the
            // localized unknown-product text when that preference is null or empty.
            String previousName = OrmPreferences.DefaultUnknownProductName.get();
            product.setName((previousName == null || previousName.isEmpty()) ? getString(R.string.obj_unknown_product) : previousName);
            product.setVatRate(OrmVatRate.NoVat);
            product.setUnknown(true);
            product.setUnit(defaultUnit);

            productItem = new OrmCheck.OrmProductItem();
            productItem.setId(UUID.randomUUID());
            productItem.setProduct(product);
            productItem.setFeature(null);
            productItem.setUnit(product.getUnit());
            productItem.setVatRate(product.getVatRate());
            // Quantity starts at 0 for a product whose weight can be set by hand, and otherwise at
            // the DefaultProductItemQuantity preference. For example, a preference of 1 gives
            // quantity 1, while a starting quantity of 0 fails the quantity validator until the
            // user types a value.
            productItem.setQuantity(OrmDecimal.valueOf(productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get().intValue()));
            // Price starts at zero, which the price validator rejects, so the user must type a
            // price for the line to validate.
            productItem.setPrice(OrmCurrencyNumber.ZERO);

            setProductItem(productItem);
        }

        etDisplayName.register(
                new OrmModelObservable<>(productItem.getProduct(), "name"),
                null,
                new OrmStringFormatter()
        );
        // The validators reject an empty or null name, and a quantity or price that is null or not
        // above zero, each with its own message.
        etDisplayName.getController().addValueValidator(new OrmValueValidator<String>() {
            @Override
            public ValidationResult validate(String value) throws Exception {
                return (value != null && !value.isEmpty()) ? ValidationResult.newInstance(true, null) : ValidationResult.newInstance(false, R.string.msg_name_not_defined);
            }
        });

        // Each change to quantity or price calls updateProductItemAmount with the check's
        // amount-includes-VAT flag, so the amount field follows both; the amount field itself is
        // registered with no listener.
        etQuantity.register(
                new OrmModelObservable<>(productItem, "quantity"),
                (oldValue, newValue) -> OrmCheck.OrmProductItem.updateProductItemAmount(getProductItem(), getCheck().isAmountIncludeVat()),
                new OrmDecimalFormatter()
        );
        etQuantity.getController().addValueValidator(new OrmValueValidator<OrmDecimal>() {
            @Override
            public ValidationResult validate(OrmDecimal value) throws Exception {
                return (value != null && value.compareTo(OrmDecimal.ZERO) > 0) ? ValidationResult.newInstance(true, null) : ValidationResult.newInstance(false, R.string.msg_quantity_must_be_greater_zero);
            }
        });

        etPrice.register(
                new OrmModelObservable<>(productItem, "price"),
                (oldValue, newValue) -> OrmCheck.OrmProductItem.updateProductItemAmount(getProductItem(), getCheck().isAmountIncludeVat()),
                new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return ProcessCheckUnknownProductDialog.this.getCheck().getCurrency();
                    }
                }
        );
        etPrice.getController().addValueValidator(new OrmValueValidator<OrmCurrencyNumber>() {
            @Override
            public ValidationResult validate(OrmCurrencyNumber value) throws Exception {
                return (value != null && value.compareTo(OrmCurrencyNumber.ZERO) > 0) ? ValidationResult.newInstance(true, null) : ValidationResult.newInstance(false, R.string.msg_price_must_be_greater_zero);
            }
        });

        etAmount.register(
                new OrmModelObservable<>(productItem, "amount"),
                null,
                new OrmCurrencyFormatter() {
                    @Override
                    public OrmCurrency getCurrency() {
                        return ProcessCheckUnknownProductDialog.this.getCheck().getCurrency();
                    }
                }
        );

        bnAddToCheck.setOnClickListener(v -> {
            clearFocus();

            // The amount is recomputed once more before the item is appended, so the stored line
            // carries an amount that matches its final quantity and price.
            OrmCheck.OrmProductItem.updateProductItemAmount(getProductItem(), getCheck().isAmountIncludeVat());
            getCheck().getProductItemList().add(getProductItem());

            // The message is built before the reset below, while getProductItem still returns the
            // item just added.
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added, StringHelper.toString(getProductItem().getProduct())), Snackbar.LENGTH_LONG).show();

            // Replacing the stored item and rebinding the fields means further typing no longer
            // changes the line just added to the check.
            resetProductItem(true);

            // When AllowContinuesFreePrice is set, the dialog stays open for the next item: after
            // 200 ms the price field is focused and clicked, and the soft keyboard is forced open.
            // Otherwise the dialog closes.
            if (OrmPreferences.AllowContinuesFreePrice.get()) {
                etPrice.postDelayed(() -> {
                    etPrice.requestFocus();
                    etPrice.performClick();

                    OrmActivity activity = getOrmActivity();
                    if (activity != null) {
                        // The keyboard is toggled through the activity's input method service, and
                        // this step is skipped when there is no activity or no service.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }, 200);
            } else
                getDialog().dismiss();
        });
    }
}
