/*
 * Declares the application's preferences as public static final OrmPreference fields, each pairing
 * a storage key with a default. init then writes defaults for any key not yet in the stored
 * preferences and leaves existing values alone. init finds the fields by reflection, so a
 * preference is covered only if it is public, static and final with an OrmPreference type. The
 * string defaults read resources through ElderenPlatform.instance().getContext() during class
 * initialization, so that context must exist before this class is first used.
 */
package com.elderen.android.rmk.shared;

import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;

public class OrmPreferences
{
    /* Attention! preferences can be listed only in case if they are public, static and final */

    public static final OrmPreference.OrmBooleanPreference ShowOverallProductInStock = new OrmPreference.OrmBooleanPreference("ShowOverallProductInStock", false);
    /**
     * The key string, not the field name, is what init checks against storage. Renaming a key
     * leaves the old stored value unread, and init writes the default under the new key.
     */
    public static final OrmPreference.OrmIntPreference DefaultProductItemQuantity = new OrmPreference.OrmIntPreference("DefaultProductItemQuantity", 1);
    /**
     * This default is read from resources once, when the class initializes, in whatever locale is
     * active at that moment.
     */
    public static final OrmPreference.OrmStringPreference DefaultUnknownProductName = new OrmPreference.OrmStringPreference("DefaultUnknownProductName", ElderenPlatform.instance().getContext().getString(R.string.obj_unknown_product));

    public static final OrmPreference.OrmBooleanPreference AllowCameraScan = new OrmPreference.OrmBooleanPreference("AllowCameraScan", false);
    public static final OrmPreference.OrmBooleanPreference AllowCheckIncome = new OrmPreference.OrmBooleanPreference("AllowCheckIncome", true);
    public static final OrmPreference.OrmBooleanPreference AllowCheckOutcome = new OrmPreference.OrmBooleanPreference("AllowCheckOutcome", false);
    public static final OrmPreference.OrmBooleanPreference AllowContinuesFreePrice = new OrmPreference.OrmBooleanPreference("AllowContinuesFreePrice", false);
    public static final OrmPreference.OrmBooleanPreference AllowCreateReceiptCustomerOrder = new OrmPreference.OrmBooleanPreference("AllowCreateReceiptCustomerOrder", false);
    public static final OrmPreference.OrmBooleanPreference AllowFreePrice = new OrmPreference.OrmBooleanPreference("AllowFreePrice", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemSelection = new OrmPreference.OrmBooleanPreference("AllowProductItemSelection", true);
    public static final OrmPreference.OrmBooleanPreference AllowProductInStock = new OrmPreference.OrmBooleanPreference("AllowProductInStock", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemChangePriceType = new OrmPreference.OrmBooleanPreference("AllowProductItemChangePriceType", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemChangePrice = new OrmPreference.OrmBooleanPreference("AllowProductItemChangePrice", false);
    public static final OrmPreference.OrmBooleanPreference AllowProductItemManualDiscount = new OrmPreference.OrmBooleanPreference("AllowProductItemManualDiscount", false);
    public static final OrmPreference.OrmBooleanPreference AllowProcessCheckIfMarkingValidationFailed = new OrmPreference.OrmBooleanPreference("AllowProcessCheckIfMarkingValidationFailed", false);

    public static final OrmPreference.OrmBooleanPreference ControlCashRegisterCash = new OrmPreference.OrmBooleanPreference("ControlCashRegisterCash", false);
    public static final OrmPreference.OrmBooleanPreference PerformCashRegisterCollectionCash = new OrmPreference.OrmBooleanPreference("PerformCashRegisterCollectionCash", true);

    public static final OrmPreference.OrmBooleanPreference SyncPendingChecks = new OrmPreference.OrmBooleanPreference("SyncPendingChecks", false);
    public static final OrmPreference.OrmBooleanPreference CreatePendingChecksAsCommon = new OrmPreference.OrmBooleanPreference("CreatePendingChecksAsCommon", false);

    public static final OrmPreference.OrmBooleanPreference PrintGiftCardSerialNumberBarcode = new OrmPreference.OrmBooleanPreference("PrintGiftCardSerialNumberBarcode", false);
    public static final OrmPreference.OrmBooleanPreference PrintPartnerName = new OrmPreference.OrmBooleanPreference("PrintPartnerName", false);
    public static final OrmPreference.OrmBooleanPreference PrintPartnerContactList = new OrmPreference.OrmBooleanPreference("PrintPartnerContactList", false);

    public static final OrmPreference.OrmStringPreference DefaultCustomerDisplayIdleText = new OrmPreference.OrmStringPreference("DefaultCustomerDisplayIdleText", ElderenPlatform.instance().getContext().getString(R.string.msg_default_customer_display_idle_text));
    public static final OrmPreference.OrmStringPreference DefaultCustomerDisplayCheckProcessText = new OrmPreference.OrmStringPreference("DefaultCustomerDisplayCheckProcessText", ElderenPlatform.instance().getContext().getString(R.string.msg_default_customer_display_check_process_text));

    /**
     * The single-choice taxation type defaults to null, while the set preference below defaults to
     * an empty set.
     */
    public static final OrmPreference.OrmEnumerationPreference<OrmTaxationType> DefaultTaxationType = new OrmPreference.OrmEnumerationPreference<>(OrmTaxationType.class, "DefaultTaxationType", null);
    public static final OrmPreference.OrmEnumerationSetPreference<OrmTaxationType> AvailableTaxationTypeList = new OrmPreference.OrmEnumerationSetPreference<>(OrmTaxationType.class, "AvailableTaxationTypeList", new HashSet<OrmTaxationType>());

    /**
     * Fills in defaults only for missing keys, so it can run on every start without overwriting
     * values the user or sync has already stored.
     */
    public static void init(final ProjectHelper project_helper)
    {
        try
        {
            // Stored keys are read once before the loop; resets inside the loop do not refresh
            // this map, which is harmless because each declared key is distinct and checked once.
            final Map<String, ?> properties = project_helper.getPreferences().getAll();

            for (final Field field : OrmPreferences.class.getDeclaredFields())
            {
                final int modifiers = field.getModifiers();

                // The modifier and type filters skip any field that is not a public static final
                // OrmPreference, matching the rule stated at the top of the class.
                if (Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers))
                {
                    if (OrmPreference.class.isAssignableFrom(field.getType()))
                    {
                        // field.get(null) reads the static value; a null field is skipped rather
                        // than reset.
                        final OrmPreference preference = (OrmPreference) field.get(null);

                        if (preference != null)
                        {
                            if (!properties.containsKey(preference.getKey()))
                            {
                                preference.reset(project_helper);
                            }
                        }
                    }
                }
            }

            // TrimWhiteSpaces is declared on OrmCatalog, outside this class, so the reflective
            // scan never reaches it and it is defaulted here explicitly.
            if (!properties.containsKey(OrmCatalog.TrimWhiteSpaces.getKey()))
            {
                OrmCatalog.TrimWhiteSpaces.reset(project_helper);
            }
        }
        catch (final IllegalAccessException exception)
        {
            // An IllegalAccessException ends the loop early. Any later fields and TrimWhiteSpaces
            // are then left without defaults for this run.
            exception.printStackTrace();
        }
    }

}
