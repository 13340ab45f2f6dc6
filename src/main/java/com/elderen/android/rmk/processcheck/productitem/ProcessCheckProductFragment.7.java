package com.elderen.android.rmk.processcheck.productitem;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardKindStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CustomerDisplayHelper;
import com.elderen.android.rmk.shared.helpers.PrintHelper;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Handles the results that come back to the check processing screen, one branch per request code
 * from 1 to 6.
 */
public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> fields) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: { // check closed
                    // A disposable check is not replaced here. The closed check and the print flag
                    // go back to the calling activity, which is then finished, so nothing is
                    // printed in this path.
                    if (isDisposable()) {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "printCommodityCheck", fields.unsafeGet("printCommodityCheck", false));
                        BundleHelper.put(getActivity(), args, "check", getCheck());
                        Intent result = new Intent();
                        result.putExtras(args);
                        getOrmActivity().setResult(Activity.RESULT_OK, result);
                        getOrmActivity().finish();
                    } else {
                        // The closed check must be captured before createNewCheck, because
                        // getCheck returns the fresh check afterwards.
                        OrmCheck tempCheck = getCheck();
                        createNewCheck();
                        boolean printCommodityCheck = fields.unsafeGet("printCommodityCheck", false);
                        if ((tempCheck != null) && printCommodityCheck) {
                            try {
                                ProjectHelper projectHelper = ProjectHelper.instance();
                                CheckDao checkDao = (CheckDao) projectHelper.getDao(OrmCheck.class);
                                // Reloads the closed check from the database so the printout uses
                                // its stored state after closing.
                                checkDao.refresh(tempCheck);
                                PrintTemplateDao printTemplateDao = (PrintTemplateDao) projectHelper.getDao(OrmPrintTemplate.class);
                                OrmPrintTemplate printTemplate = printTemplateDao.getPredefined("CommodityCheck");
                                if (printTemplate != null) {
                                    HashMap<String, Object> printParams = new HashMap<>();
                                    printParams.put("object", tempCheck);
                                    printParams.put("amountInWords", NumberHelper.russianRubles(tempCheck.getAmount()));
                                    OrmCurrencyNumber discountAmount = OrmCheck.OrmProductItem.fetchDiscount(tempCheck.getProductItemList(), tempCheck.isAmountIncludeVat());
                                    // The discount line appears on the printout only when the
                                    // total discount is above zero.
                                    if (discountAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                                        printParams.put("discountAmount", discountAmount);
                                    }
                                    printParams.put("useVat", VatRateHelper.isUseVat(tempCheck.getOrganization()));
                                    printParams.put("vatAmountByRate", OrmCheck.OrmProductItem.fetchVatAmountByRate(tempCheck.getProductItemList(), tempCheck.isAmountIncludeVat()).entrySet());
                                    String strPrintTemplate = printTemplateDao.compile(printTemplate, printParams);
                                    PrintHelper.print(getOrmActivity(), StringHelper.toString(tempCheck), strPrintTemplate);
                                }
                            } catch (Exception e) {
                                // A printing failure is only logged. The check stays closed and
                                // the "check closed" message below still shows.
                                e.printStackTrace();
                            }
                        }
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_closed, 0).show();
                    }
                    break;
                }
                case 2: { // sales document selected as the base of the check
                    OrmCheck saleDocument = (OrmCheck) fields.unsafeGet("object");
                    if (saleDocument != null) {
                        // Only Income and Outcome checks can serve as a base. Any other type is
                        // rejected before the database is touched, and the current check is left
                        // unchanged.
                        if (!saleDocument.getType().equals(OrmCheckType.Income)
                                && !saleDocument.getType().equals(OrmCheckType.Outcome)) {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_document_base_prohibited, StringHelper.toString(saleDocument.getType())), 0).show();
                            return;
                        }
                        try {
                            ProjectHelper projectHelper = ProjectHelper.instance();
                            CheckDao checkDao = (CheckDao) projectHelper.getDao(OrmCheck.class);
                            CheckProductItemDao productItemDao = (CheckProductItemDao) projectHelper.getDao(OrmCheck.OrmProductItem.class);
                            CheckPaymentItemDao paymentItemDao = (CheckPaymentItemDao) projectHelper.getDao(OrmCheck.OrmPaymentItem.class);
                            CheckPrepayItemDao prepayItemDao = (CheckPrepayItemDao) projectHelper.getDao(OrmCheck.OrmPrepayItem.class);
                            // region Returned products

                            QueryBuilder<OrmCheck, UUID> returnedChecks = checkDao.queryBuilder();
                            // Subquery of the ids of earlier checks already based on this sale
                            // document that are posted, closed and of this screen's check type.
                            // Their lines count as already returned.
                            returnedChecks.selectRaw("id");
                            returnedChecks
                                    .where()
                                    .eq("posted", true).and()
                                    .eq("type", getCheckType()).and()
                                    .eq("status", OrmCheckStatus.Closed).and()
                                    .eq("owner_id", saleDocument.getId());
                            QueryBuilder<OrmCheck.OrmProductItem, UUID> returnedProductItems = productItemDao.queryBuilder();
                            // Sums the returned quantity per product, feature, unit and VAT rate
                            // across those checks.
                            returnedProductItems
                                    .selectRaw("product")
                                    .selectRaw("feature")
                                    .selectRaw("unit")
                                    .selectRaw("vat_rate")
                                    .selectRaw("total(quantity) as quantity")
                                    .groupBy("product")
                                    .groupBy("feature")
                                    .groupBy("unit")
                                    .groupBy("vat_rate")
                                    .where().in("owner_id", returnedChecks);
                            GenericRawResults<String[]> returnedProductItemList = returnedProductItems.queryRaw();
                            SparseArray<OrmCheck.OrmProductItem> returnedProductItemByKeyList = new SparseArray<>();
                            for (String[] item : returnedProductItemList.getResults()) {
                                OrmCheck.OrmProductItem productItem = productItemDao.getRawRowMapper().mapRow(returnedProductItemList.getColumnNames(), item);
                                // Returned lines are keyed by a hash of product, feature and unit.
                                // The same key is built for the sale lines below so the two can be
                                // matched.
                                int key = Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit());
                                returnedProductItemByKeyList.put(key, productItem);
                            }
                            // endregion
                            // region Fill up remaining products

                            List<OrmCheck.OrmProductItem> newProductItems = new ArrayList<>();
                            for (OrmCheck.OrmProductItem productItem : saleDocument.getProductItemList()) {
                                int key = Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit());
                                OrmCheck.OrmProductItem returnedProductItem = returnedProductItemByKeyList.get(key);
                                // The remaining quantity is sold minus already returned, floored
                                // at zero. If 5 were sold and 2 returned, 3 remain. If 7 were
                                // returned, 0 remains and the line is dropped.
                                OrmDecimal quantity = (OrmDecimal) productItem.getQuantity().subtract(returnedProductItem != null ?
                                        returnedProductItem.getQuantity() : OrmDecimal.ZERO).max(OrmDecimal.ZERO);
                                if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
                                    OrmProduct product = productItem.getProduct();
                                    OrmCheck.OrmProductItem newProductItem = new OrmCheck.OrmProductItem();
                                    // A fresh id makes the copied line a new row rather than the
                                    // sale line itself.
                                    newProductItem.setId(UUID.randomUUID());
                                    newProductItem.setLineNumber(productItem.getLineNumber());
                                    newProductItem.setProduct(product);
                                    newProductItem.setFeature(productItem.getFeature());
                                    newProductItem.setUnit(productItem.getUnit());
                                    newProductItem.setSeries(productItem.getSeries());
                                    newProductItem.setSerialNumber(productItem.getSerialNumber());
                                    newProductItem.setVatRate(productItem.getVatRate());
                                    newProductItem.setCustomerOrder(getCheck().getCustomerOrder());
                                    newProductItem.setQuantity(quantity);
                                    // The price carries the sale line's discount, so the return is
                                    // priced at what was actually charged. The amount is then
                                    // recomputed with this check's VAT-inclusion setting.
                                    newProductItem.setPrice(OrmCheck.OrmProductItem.fetchPriceWithDiscount(productItem, getCheck().isAmountIncludeVat()));
                                    newProductItem.setTaxationType(productItem.getTaxationType());
                                    OrmCheck.OrmProductItem.updateProductItemAmount(newProductItem, getCheck().isAmountIncludeVat());
                                    newProductItems.add(newProductItem);
                                }
                            }
                            // When nothing is left to return, the user is told the sale is fully
                            // refunded and the current check is not touched.
                            if (newProductItems.isEmpty()) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_have_been_fully_refunded, 0).show();
                                return;
                            }
                            // endregion
                            // region Payment options

                            QueryBuilder<OrmCheck.OrmPaymentItem, UUID> returnedPaymentItems = paymentItemDao.queryBuilder();
                            // Payments use the same approach, grouped by payment option, gift card
                            // and serial number. The amount, gift card amount and gift card
                            // reserve are each reduced separately.
                            returnedPaymentItems
                                    .selectRaw("payment_option_type")
                                    .selectRaw("gift_card")
                                    .selectRaw("gift_card_serial_number")
                                    .selectRaw("total(amount) as amount")
                                    .selectRaw("total(gift_card_amount) as gift_card_amount")
                                    .selectRaw("total(gift_card_amount_reserve) as gift_card_amount_reserve")
                                    .groupBy("payment_option_type")
                                    .groupBy("gift_card")
                                    .groupBy("gift_card_serial_number")
                                    .where().in("owner_id", returnedChecks);
                            GenericRawResults<String[]> returnedPaymentItemList = returnedPaymentItems.queryRaw();
                            SparseArray<OrmCheck.OrmPaymentItem> returnedPaymentItemByKeyList = new SparseArray<>();
                            for (String[] item : returnedPaymentItemList.getResults()) {
                                OrmCheck.OrmPaymentItem paymentItem = paymentItemDao.getRawRowMapper().mapRow(returnedPaymentItemList.getColumnNames(), item);
                                int key = Objects.hashCode(paymentItem.getPaymentOptionType(), paymentItem.getGiftCard(), paymentItem.getGiftCardSerialNumber());
                                returnedPaymentItemByKeyList.put(key, paymentItem);
                            }

                            List<OrmCheck.OrmPaymentItem> newPaymentItems = new ArrayList<>();
                            for (OrmCheck.OrmPaymentItem paymentItem : saleDocument.getPaymentItemList()) {
                                int key = Objects.hashCode(paymentItem.getPaymentOptionType(), paymentItem.getGiftCard(), paymentItem.getGiftCardSerialNumber());
                                OrmCheck.OrmPaymentItem returnedPaymentItem = returnedPaymentItemByKeyList.get(key);
                                OrmCurrencyNumber amount = (OrmCurrencyNumber) paymentItem.getAmount().subtract(returnedPaymentItem != null ?
                                        returnedPaymentItem.getAmount() : OrmCurrencyNumber.ZERO).max(OrmCurrencyNumber.ZERO);
                                OrmCurrencyNumber giftCardAmount = (OrmCurrencyNumber) paymentItem.getGiftCardAmount().subtract(returnedPaymentItem != null ?
                                        returnedPaymentItem.getGiftCardAmount() : OrmCurrencyNumber.ZERO).max(OrmCurrencyNumber.ZERO);
                                OrmCurrencyNumber giftCardAmountReserve = (OrmCurrencyNumber) paymentItem.getGiftCardAmountReserve().subtract(returnedPaymentItem != null ?
                                        returnedPaymentItem.getGiftCardAmountReserve() : OrmCurrencyNumber.ZERO).max(OrmCurrencyNumber.ZERO);
                                // A payment line is kept if any of its three remaining amounts is
                                // positive. For example, the amount may be fully returned while a
                                // gift card reserve is still left.
                                if ((amount.compareTo(OrmCurrencyNumber.ZERO) > 0)
                                        || (giftCardAmount.compareTo(OrmCurrencyNumber.ZERO) > 0)
                                        || (giftCardAmountReserve.compareTo(OrmCurrencyNumber.ZERO) > 0)) {
                                    OrmCheck.OrmPaymentItem newPaymentItem = new OrmCheck.OrmPaymentItem();
                                    newPaymentItem.setId(UUID.randomUUID());
                                    newPaymentItem.setLineNumber(paymentItem.getLineNumber());
                                    newPaymentItem.setPaymentOptionType(paymentItem.getPaymentOptionType());
                                    newPaymentItem.setGiftCard(paymentItem.getGiftCard());
                                    newPaymentItem.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
                                    newPaymentItem.setAmount(amount);
                                    newPaymentItem.setGiftCardAmount(giftCardAmount);
                                    newPaymentItem.setGiftCardAmountReserve(giftCardAmountReserve);
                                    newPaymentItems.add(newPaymentItem);
                                }
                            }
                            // endregion
                            // region Prepayment

                            QueryBuilder<OrmCheck.OrmPrepayItem, UUID> returnedPrepayItems = prepayItemDao.queryBuilder();
                            // Prepayments are matched on document and order together, using all
                            // four fields as the key.
                            returnedPrepayItems
                                    .selectRaw("document_type")
                                    .selectRaw("document_id")
                                    .selectRaw("order_type")
                                    .selectRaw("order_id")
                                    .selectRaw("total(amount) as amount")
                                    .groupBy("document_type")
                                    .groupBy("document_id")
                                    .groupBy("order_type")
                                    .groupBy("order_id")
                                    .where().in("owner_id", returnedChecks);
                            GenericRawResults<String[]> returnedPrepayItemList = returnedPrepayItems.queryRaw();
                            SparseArray<OrmCheck.OrmPrepayItem> returnedPrepayItemByKeyList = new SparseArray<>();
                            for (String[] item : returnedPrepayItemList.getResults()) {
                                OrmCheck.OrmPrepayItem returnedPrepayItem = prepayItemDao.getRawRowMapper().mapRow(returnedPrepayItemList.getColumnNames(), item);
                                int key = Objects.hashCode(returnedPrepayItem.getDocumentType(), returnedPrepayItem.getDocumentId(), returnedPrepayItem.getOrderType(), returnedPrepayItem.getOrderId());
                                returnedPrepayItemByKeyList.put(key, returnedPrepayItem);
                            }

                            List<OrmCheck.OrmPrepayItem> newPrepayItems = new ArrayList<>();
                            for (OrmCheck.OrmPrepayItem prepayItem : saleDocument.getPrepayItemList()) {
                                int key = Objects.hashCode(prepayItem.getDocumentType(), prepayItem.getDocumentId(), prepayItem.getOrderType(), prepayItem.getOrderId());
                                OrmCheck.OrmPrepayItem returnedPrepayItem = returnedPrepayItemByKeyList.get(key);
                                OrmCurrencyNumber prepayAmount = (OrmCurrencyNumber) prepayItem.getAmount()
                                        .subtract(returnedPrepayItem != null ? returnedPrepayItem.getAmount()
                                                : OrmCurrencyNumber.ZERO).max(OrmCurrencyNumber.ZERO);
                                if (prepayAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                                    OrmCheck.OrmPrepayItem newPrepayItem = new OrmCheck.OrmPrepayItem();
                                    newPrepayItem.setId(UUID.randomUUID());
                                    newPrepayItem.setLineNumber(prepayItem.getLineNumber());
                                    newPrepayItem.setDocument(prepayItem.getDocumentType(), prepayItem.getDocumentId());
                                    newPrepayItem.setOrder(prepayItem.getOrder());
                                    newPrepayItem.setAmount(prepayAmount);
                                    newPrepayItems.add(newPrepayItem);
                                }
                            }
                            // endregion

                            OrmCheck newCheck = getCheck();
                            // When the check was already based on another document, its tables are
                            // emptied first so that choosing a new base does not stack lines from
                            // both. A check with no base keeps its existing lines, and the new
                            // ones are appended.
                            if (newCheck.getOwner() != null) {
                                // Очистка табличных частей и др.
                                newCheck.getPackageBarcodeItemList().clear();
                                newCheck.getProductItemList().clear();
                                newCheck.getPaymentItemList().clear();
                                newCheck.getPrepayItemList().clear();
                                newCheck.getLoyaltyPolicyItemList().clear();
                                newCheck.getBonusPointIncomeItemList().clear();
                            }
                            newCheck.setOwner(saleDocument);
                            newCheck.setPartner(saleDocument.getPartner());
                            newCheck.setContract(saleDocument.getContract());
                            newCheck.setLoyaltyCard(saleDocument.getLoyaltyCard());
                            newCheck.setCustomerOrder(saleDocument.getCustomerOrder());
                            newCheck.getProductItemList().addAll(newProductItems);
                            newCheck.getPaymentItemList().addAll(newPaymentItems);
                            newCheck.getPrepayItemList().addAll(newPrepayItems);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            saleDocument.setOwner(null);
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_error_document_base, StringHelper.toString(saleDocument)), 0).show();
                        }
                    }
                    break;
                }
                case 3: // partner selected
                    try {
                        OrmPartner partner = (OrmPartner) fields.unsafeGet("object");
                        if (partner == null) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_partner_not_defined, 0).show();
                            return;
                        }
                        // region Contract

                        getCheck().setPartner(partner);
                        // The contract lookup reads the partner back from the check, so the
                        // partner has to be set first.
                        PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                        getCheck().setContract(partnerContractDao.fetchApplicableContract(
                                getCheck().getPartner(),
                                getCheck().getOrganization(),
                                false, partnerContractDao.getContractTypeListForCustomer(), null));
                        // endregion
                        // region LoyaltyCard

                        LoyaltyCardDao loyaltyCardDao = (LoyaltyCardDao) ProjectHelper.instance().getDao(OrmLoyaltyCard.class);
                        List<OrmLoyaltyCard> loyaltyCards = loyaltyCardDao.getByPartner(partner);
                        // A card is filled in only when the partner has exactly one. With none or
                        // several, the card is left empty, which also clears a previously chosen
                        // card.
                        if ((loyaltyCards != null) && (loyaltyCards.size() == 1)) {
                            getCheck().setLoyaltyCard(loyaltyCards.get(0));
                        } else {
                            getCheck().setLoyaltyCard(null);
                        }
                        // endregion
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4: // loyalty card selected
                    try {
                        OrmLoyaltyCard loyaltyCard = (OrmLoyaltyCard) fields.unsafeGet("object");
                        if (loyaltyCard != null) {
                            // The card must be Valid, its kind present and Valid, and the current
                            // time within the kind's start and expiry dates. Each failure shows a
                            // message and returns with the check unchanged.
                            if ((loyaltyCard.getStatus() != null)
                                    && loyaltyCard.getStatus().equals(OrmLoyaltyCardStatus.Valid)) {
                                OrmLoyaltyCardKind loyaltyCardKind = (OrmLoyaltyCardKind) loyaltyCard.getOwner();
                                if (loyaltyCardKind != null) {
                                    // A missing start or expiry date on the kind leaves that side
                                    // unbounded.
                                    if ((loyaltyCardKind.getStatus() != null)
                                            && loyaltyCardKind.getStatus().equals(OrmLoyaltyCardKindStatus.Valid)) {
                                        // region Дата старта (с)

                                        if ((loyaltyCardKind.getStartedAt() != null)
                                                && loyaltyCardKind.getStartedAt().isAfter(DateTime.now())) {
                                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_not_activated, 0).show();
                                            return;
                                        }
                                        // endregion
                                        // region Дата старта (по)

                                        if ((loyaltyCardKind.getExpiredAt() != null)
                                                && loyaltyCardKind.getExpiredAt().isBefore(DateTime.now())) {
                                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_expired, 0).show();
                                            return;
                                        }
                                        // endregion
                                        setLoyaltyPolicyApplyResult(null);
                                        // The loyalty policy result is cleared just before this,
                                        // so no result from an earlier card carries over to this
                                        // one.
                                        getCheck().setLoyaltyCard(loyaltyCard);
                                        // For a personalized card, manual discounts are reset to
                                        // zero and amounts recomputed. The partner and contract
                                        // then follow the card's partner.
                                        if (loyaltyCardKind.isPersonalized()) {
                                            for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
                                                productItem.setManualDiscountPercent(OrmDecimal.ZERO);
                                                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                                            }
                                            // region Клиент

                                            getCheck().setPartner(loyaltyCard.getPartner());
                                            PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                                            getCheck().setContract(partnerContractDao.fetchApplicableContract(
                                                    getCheck().getPartner(),
                                                    getCheck().getOrganization(),
                                                    false, partnerContractDao.getContractTypeListForCustomer(), null));
                                            // endregion
                                        }
                                    } else {
                                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), 0).show();
                                        return;
                                    }
                                } else {
                                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), 0).show();
                                    return;
                                }
                            } else {
                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), 0).show();
                                return;
                            }
                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_not_selected, 0).show();
                            return;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5: // price type selected
                    OrmPriceType priceType = (OrmPriceType) fields.unsafeGet("object");
                    if (priceType != null) {
                        try {
                            // The price type is remembered first. Then every line's price is
                            // fetched again for it and its amount recomputed.
                            setProductItemPriceType(priceType);
                            ProjectHelper projectHelper = ProjectHelper.instance();
                            ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
                            for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
                                productItem.setPriceType(priceType);
                                productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));
                                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                            }
                            // The customer display is driven only for Income checks. It shows the
                            // check when it has lines and otherwise the idle text, falling back to
                            // the "unavailable" string.
                            if (getCheckType().equals(OrmCheckType.Income)) {
                                if (getCheck().getType().equals(OrmCheckType.Income)
                                        && !getCheck().getProductItemList().isEmpty()) {
                                    CustomerDisplayHelper.instance().displayCheck(getCheck());
                                } else {
                                    CustomerDisplayHelper.instance().displayText(
                                            StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(), R.string.unavailable),
                                            Gravity.CENTER);
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // This message is shown even when a database error stopped the
                        // recalculation part way through.
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prices_recalculated, -1).show();
                    }
                    break;
                case 6: // check selected for processing
                    OrmCheck check = (OrmCheck) fields.unsafeGet("object");
                    if (check != null) {
                        try {
                            ProjectHelper projectHelper = ProjectHelper.instance();
                            EmployeeDao employeeDao = (EmployeeDao) projectHelper.getDao(OrmEmployee.class);
                            ProductDao productDao = (ProductDao) projectHelper.getDao(OrmProduct.class);
                            // With an employee, the organization, cash register and warehouse come
                            // from the employee. Each line's taxation type is then recalculated
                            // against the default and available types. Without an employee, the
                            // check opens as received.
                            OrmEmployee employee = employeeDao.fetchEmployee();
                            if (employee != null) {
                                check.setOrganization(employee.getOrganization());
                                check.setCashRegister(employee.getCashRegister());
                                check.setWarehouse(employee.getWarehouse());
                                for (OrmCheck.OrmProductItem productItem : check.getProductItemList()) {
                                    OrmProduct product = productItem.getProduct();
                                    productItem.setTaxationType(productDao.getProductTaxationType(product, OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get()));
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // The check is opened even after a database error, with whatever defaults
                        // were applied before the error.
                        openCheck(check);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // If closing the check did not succeed, the customer display goes back to the current
            // check or the idle text.
            if (requestCode == 1) {
                if (getCheck().getType().equals(OrmCheckType.Income)
                        && !getCheck().getProductItemList().isEmpty()) {
                    CustomerDisplayHelper.instance().displayCheck(getCheck());
                } else {
                    CustomerDisplayHelper.instance().displayText(
                            StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(), R.string.unavailable),
                            Gravity.CENTER);
                }
            }
            Throwable ex = (Throwable) fields.unsafeGet("exception");
            if (ex != null) {
                // Without an attached activity no dialog can be built, so the error is only
                // logged.
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.error);
                    builder.setMessage(StaticHelper.localizeThrowable(ex));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                } else {
                    ex.printStackTrace();
                }
            }
        }
    }
}
