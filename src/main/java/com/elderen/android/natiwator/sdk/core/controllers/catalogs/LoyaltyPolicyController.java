/*
 * Applies the server's loyalty-policy calculation to a check. calculate asks
 * LoyaltyPolicyRepository for a result. calculateLoyaltyPolicyResult writes that result onto the
 * check's product lines and its two lists. clearLoyaltyPolicyResult undoes it. Both static methods
 * end the same way: they recompute the check's total from its recounted lines and set the
 * discounts-calculated flag, true after applying and false after clearing. Result lines are
 * matched to product lines by id, so a result should only be applied to the check it was computed
 * for.
 */
package com.elderen.android.natiwator.sdk.core.controllers.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyPolicyDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Справочник "Правила программ лояльности"
 */
public class LoyaltyPolicyController extends CatalogController<OrmLoyaltyPolicy> {
    /**
     * Any RestRepository is accepted here; only a LoyaltyPolicyRepository lets calculate reach the
     * server, and the mismatch shows up only when calculate is called.
     */
    public LoyaltyPolicyController(ClientHelper clientHelper, Class<OrmLoyaltyPolicy> modelClass, LoyaltyPolicyDao dao, RestRepository<OrmLoyaltyPolicy> repository) {
        super(clientHelper, modelClass, dao, repository);
    }

    /**
     * What the server's loyalty policies give the check. A check without a loyalty card is sent
     * only with calculateIfMissing; otherwise it gets an empty result.
     */
    public LoyaltyPolicyRepository.ResultCalculate calculate(OrmCheck check, boolean calculateIfMissing) throws Exception {
        // This test runs before the repository check, so a check with no card and
        // calculateIfMissing false never reaches the server and never throws, even with the wrong
        // repository.
        if (check.getLoyaltyCard() == null && !calculateIfMissing)
            return new LoyaltyPolicyRepository.ResultCalculate(new JsonObject());
        // Any other repository type means the calculation can't be requested, so this throws
        // UnsupportedOperationException naming the model class rather than returning an empty
        // result.
        if (!(getRepository() instanceof LoyaltyPolicyRepository))
            throw new UnsupportedOperationException("Нет репозитория: " + getModelClass().getSimpleName());
        return ((LoyaltyPolicyRepository) getRepository()).calculate(check);
    }

    /**
     * Applies the result to the check: each line gets its automatic discount and the bonus
     * points it earns, and is recounted; the policies applied and the points earned by line
     * become the check's lists, and its discounts count as calculated.
     */
    public static void calculateLoyaltyPolicyResult(OrmCheck check, LoyaltyPolicyRepository.ResultCalculate result) {
        OrmCollection<OrmCheck.OrmLoyaltyPolicyItem> policyItems = new OrmCollection<>();
        for (OrmLoyaltyPolicy loyaltyPolicy : result.getLoyaltyPolicyList()) {
            OrmCheck.OrmLoyaltyPolicyItem policyItem = new OrmCheck.OrmLoyaltyPolicyItem();
            policyItem.setId(UUID.randomUUID());
            // Numbers run from 1 in the server's list order, so three policies get 1, 2 and 3; ids
            // are fresh on every call.
            policyItem.setLineNumber(policyItems.size() + 1);
            policyItem.setLoyaltyPolicy(loyaltyPolicy);
            policyItems.add(policyItem);
        }
        OrmCollection<OrmCheck.OrmBonusPointIncomeItem> incomeItems = new OrmCollection<>();
        LoyaltyPolicyRepository.ResultCalculateData data = result.getData();
        for (OrmCheck.OrmProductItem productItem : check.getProductItemList()) {
            // When several result lines carry the same id the loop never breaks, so the last one
            // wins; with no data or no product list every line falls back to zero.
            LoyaltyPolicyRepository.ResultCalculateDataProductItem line = null;
            if (data != null && data.getProductItemList() != null)
                for (LoyaltyPolicyRepository.ResultCalculateDataProductItem item : data.getProductItemList())
                    if (productItem.getId().equals(item.getId()))
                        line = item;
            // A missing line or a null value sets zero instead of keeping the old amount, so lines
            // left out of the result lose what an earlier call gave them.
            productItem.setAutoDiscountAmount(line != null && line.getAutoDiscountAmount() != null ? line.getAutoDiscountAmount() : OrmCurrencyNumber.ZERO);
            productItem.setBonusPointIncomeConverted(line != null && line.getBonusPointIncomeConverted() != null ? line.getBonusPointIncomeConverted() : OrmCurrencyNumber.ZERO);
            // Recounted after both fields are set so the line's amount reflects the new discount
            // before the check total is summed below.
            OrmCheck.OrmProductItem.updateProductItemAmount(productItem, check.isAmountIncludeVat());
            if (line != null && line.getBonusPointIncome() != null && line.getBonusPointIncome().compareTo(OrmCurrencyNumber.ZERO) > 0) {
                OrmCheck.OrmBonusPointIncomeItem incomeItem = new OrmCheck.OrmBonusPointIncomeItem();
                incomeItem.setId(UUID.randomUUID());
                incomeItem.setLineNumber(incomeItems.size() + 1);
                // data can't be null here, since a matching line is only found when data and its
                // product list exist.
                incomeItem.setLoyaltyProgram(data.getLoyaltyProgram());
                incomeItem.setProduct(productItem.getProduct());
                incomeItem.setFeature(productItem.getFeature());
                incomeItem.setUnit(productItem.getUnit());
                incomeItem.setAmount(line.getBonusPointIncome());
                incomeItems.add(incomeItem);
            }
        }
        // Both lists are replaced whole, never appended to, so applying twice leaves only the
        // second result.
        check.setLoyaltyPolicyItemList(policyItems);
        check.setBonusPointIncomeItemList(incomeItems);
        // The total is taken after the loop from the recounted lines, so every line's new amount
        // is in it.
        check.setAmount(OrmCheck.OrmProductItem.fetchAmountWithVat(check.getProductItemList(), check.isAmountIncludeVat()));
        check.setDiscountsCalculated(true);
    }

    /**
     * Takes the loyalty policies' result off the check: the lines lose their automatic discounts
     * and the points they earn and are recounted, the lists of policies and points are emptied,
     * and the discounts count as not calculated.
     */
    public static void clearLoyaltyPolicyResult(OrmCheck check) {
        // Mirrors the applying step with zeros, so each line is recounted without automatic
        // discount or converted bonus points.
        for (OrmCheck.OrmProductItem productItem : check.getProductItemList()) {
            productItem.setAutoDiscountAmount(OrmCurrencyNumber.ZERO);
            productItem.setBonusPointIncomeConverted(OrmCurrencyNumber.ZERO);
            OrmCheck.OrmProductItem.updateProductItemAmount(productItem, check.isAmountIncludeVat());
        }
        check.setLoyaltyPolicyItemList(new OrmCollection<>());
        check.setBonusPointIncomeItemList(new OrmCollection<>());
        check.setAmount(OrmCheck.OrmProductItem.fetchAmountWithVat(check.getProductItemList(), check.isAmountIncludeVat()));
        // Reset so the check no longer counts as having its discounts calculated until a result is
        // applied again.
        check.setDiscountsCalculated(false);
    }
}
