/*
 * Talks to the server's loyalty policy resource: calculate sends a check as JSON and wraps the
 * JSON object the server returns. ResultCalculate keeps only the raw JSON text and parses parts of
 * it on demand, caching what it builds in transient fields; ResultCalculateData and
 * ResultCalculateDataProductItem turn that JSON into typed values. Every amount passes through
 * money, which turns a missing or JSON null value into ZERO, so the getters for amounts never
 * return null.
 */
package com.elderen.android.natiwator.sdk.core.network.repositories.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.network.ModelJson;
import com.elderen.android.sdk.core.network.RestClient;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The server's loyalty policies ("LoyaltyPolicy") and their calculation for a check.
 */
public class LoyaltyPolicyRepository extends ModelRepository<OrmLoyaltyPolicy> {

    public LoyaltyPolicyRepository() {
        super(OrmLoyaltyPolicy.class, "LoyaltyPolicy");
    }

    /** What the server's policies give the check: discounts and bonus points by line. */
    public ResultCalculate calculate(OrmCheck check) throws IOException {
        // The answer must be a JSON object, since getAsJsonObject throws on an array or primitive;
        // the request goes to this repository's path with /calculate appended.
        return new ResultCalculate(RestClient.post(getPath() + "/calculate", ModelJson.toJson(check)).getAsJsonObject());
    }

    /**
     * The policies applied and their data. It goes into bundles as its JSON; what is read from it
     * is kept while this lives.
     */
    public static class ResultCalculate implements Serializable {
        /**
         * Only this string is serialized; the transient caches below come back null after
         * deserialization and are rebuilt from it on the next call.
         */
        private final String json;
        private transient List<OrmLoyaltyPolicy> loyaltyPolicyList;
        private transient ResultCalculateData data;

        public ResultCalculate(JsonObject json) {
            this.json = json.toString();
        }

        private JsonObject json() {
            // Parses the whole stored text again on every call, so results worth keeping are
            // cached by the getters.
            return JsonParser.parseString(json).getAsJsonObject();
        }

        public List<OrmLoyaltyPolicy> getLoyaltyPolicyList() {
            if (loyaltyPolicyList == null) {
                JsonElement list = json().get("loyaltyPolicyList");
                // A missing or non-array entry yields an empty list, which is cached like a real
                // one, so later calls do not reparse.
                loyaltyPolicyList = list != null && list.isJsonArray()
                        ? ModelJson.fromJson(OrmLoyaltyPolicy.class, list.getAsJsonArray()) : new ArrayList<>();
            }
            return loyaltyPolicyList;
        }

        public ResultCalculateData getData() {
            // Only looks up data while nothing is cached; when "data" is absent or not an object
            // the method returns null and tries again on the next call.
            JsonElement value = data == null ? json().get("data") : null;
            if (value != null && value.isJsonObject())
                data = new ResultCalculateData(value.getAsJsonObject());
            return data;
        }
    }

    /** The partner's bonus points, the loyalty program, messages for the cashier, and the lines. */
    public static class ResultCalculateData {
        private final List<ResultCalculateDataProductItem> productItemList = new ArrayList<>();
        private final OrmCurrencyNumber bonusPointBalance;
        private final OrmCurrencyNumber bonusPointBalanceConverted;
        private final OrmLoyaltyProgram loyaltyProgram;
        private final List<String> messageList = new ArrayList<>();

        ResultCalculateData(JsonObject json) {
            // When present, productItemList must be an array of objects; a JSON null or other
            // shape makes the cast throw.
            if (json.has("productItemList"))
                for (JsonElement item : json.getAsJsonArray("productItemList"))
                    productItemList.add(new ResultCalculateDataProductItem(item.getAsJsonObject()));
            bonusPointBalance = money(json, "bonusPointBalance");
            bonusPointBalanceConverted = money(json, "bonusPointBalanceConverted");
            // A missing or non-object loyaltyProgram leaves the field null; unlike the amounts it
            // has no default.
            loyaltyProgram = json.has("loyaltyProgram") && json.get("loyaltyProgram").isJsonObject() ? ModelJson.fromJson(OrmLoyaltyProgram.class, json.getAsJsonObject("loyaltyProgram")) : null;
            if (json.has("messageList"))
                for (JsonElement message : json.getAsJsonArray("messageList"))
                    messageList.add(message.getAsString());
        }

        public List<ResultCalculateDataProductItem> getProductItemList() {
            return productItemList;
        }

        public OrmCurrencyNumber getBonusPointBalance() {
            return bonusPointBalance;
        }

        public OrmCurrencyNumber getBonusPointBalanceConverted() {
            return bonusPointBalanceConverted;
        }

        public OrmLoyaltyProgram getLoyaltyProgram() {
            return loyaltyProgram;
        }

        public List<String> getMessageList() {
            return messageList;
        }
    }

    /** A check line's result, by the line's id; "converted" amounts are money, the others points. */
    public static class ResultCalculateDataProductItem {
        private final UUID id;
        private final OrmCurrencyNumber autoDiscountAmount;
        private final OrmCurrencyNumber bonusPointIncome;
        private final OrmCurrencyNumber bonusPointIncomeConverted;
        private final OrmCurrencyNumber bonusPointOutcomeLimit;
        private final OrmCurrencyNumber bonusPointOutcomeLimitConverted;

        ResultCalculateDataProductItem(JsonObject json) {
            // An id must be a UUID string, or UUID.fromString throws IllegalArgumentException; a
            // line without an id gets null.
            id = json.has("id") ? UUID.fromString(json.get("id").getAsString()) : null;
            autoDiscountAmount = money(json, "autoDiscountAmount");
            bonusPointIncome = money(json, "bonusPointIncome");
            bonusPointIncomeConverted = money(json, "bonusPointIncomeConverted");
            bonusPointOutcomeLimit = money(json, "bonusPointOutcomeLimit");
            bonusPointOutcomeLimitConverted = money(json, "bonusPointOutcomeLimitConverted");
        }

        /** The bonus points (money) that the lines may be paid with, all together. */
        public static OrmCurrencyNumber getBonusPointOutcomeLimitConverted(List<ResultCalculateDataProductItem> list) {
            // Starts from ZERO so a null or empty list gives zero; for items with limits 30 and
            // 12.5 the result is 42.5. Item values are never null because money falls back to
            // ZERO.
            OrmCurrencyNumber total = OrmCurrencyNumber.ZERO;
            if (list != null)
                for (ResultCalculateDataProductItem item : list)
                    total = total.add(item.getBonusPointOutcomeLimitConverted());
            return total;
        }

        public UUID getId() {
            return id;
        }

        public OrmCurrencyNumber getAutoDiscountAmount() {
            return autoDiscountAmount;
        }

        public OrmCurrencyNumber getBonusPointIncome() {
            return bonusPointIncome;
        }

        public OrmCurrencyNumber getBonusPointIncomeConverted() {
            return bonusPointIncomeConverted;
        }

        public OrmCurrencyNumber getBonusPointOutcomeLimit() {
            return bonusPointOutcomeLimit;
        }

        public OrmCurrencyNumber getBonusPointOutcomeLimitConverted() {
            return bonusPointOutcomeLimitConverted;
        }
    }

    private static OrmCurrencyNumber money(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A value present and not JSON null is converted by ModelJson.fromJsonValue; anything
        // else, such as {"autoDiscountAmount": null}, becomes ZERO.
        return value != null && !value.isJsonNull() ? (OrmCurrencyNumber) ModelJson.fromJsonValue(OrmCurrencyNumber.class, value) : OrmCurrencyNumber.ZERO;
    }
}
