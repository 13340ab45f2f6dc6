package com.elderen.android.rmk.processcheck.productitem;

import android.view.View;
import androidx.core.content.ContextCompat;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.fragments.OrmFragment;

import java.sql.SQLException;

public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener
{
    /**
     * Each action has an accent-coloured icon for "set" and a grey one for "not set". They are
     * built when the fragment is constructed from the ElderenPlatform context, so the platform must
     * be initialised before this fragment is created.
     */
    private final IconicsDrawable iconCheckNoteActive                   = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_comment_alt2).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).actionBar();
    private final IconicsDrawable iconCheckNoteNotActive                = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_comment_alt2).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500)).actionBar();
    private final IconicsDrawable iconPartnerInfoActive                 = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_account).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).actionBar();
    private final IconicsDrawable iconPartnerInfoNotActive              = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_account).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500)).actionBar();
    private final IconicsDrawable iconLoyaltyCardActive                 = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_wallet_giftcard).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).actionBar();
    private final IconicsDrawable iconLoyaltyCardNotActive              = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_wallet_giftcard).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500)).actionBar();
    private final IconicsDrawable iconDiscountActive                    = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_percentage).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).actionBar();
    private final IconicsDrawable iconDiscountNotActive                 = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_percentage).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500)).actionBar();
    private final IconicsDrawable iconDocumentBaseActive                = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_content_duplicate).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).actionBar();
    private final IconicsDrawable iconDocumentBaseNotActive             = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_content_duplicate).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500)).actionBar();
    private final IconicsDrawable iconCustomerOrderActive               = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_cart).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).actionBar();
    private final IconicsDrawable iconCustomerOrderNotActive            = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_cart).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500)).actionBar();
    private final IconicsDrawable iconApplyLoyaltyPolicyActive          = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_sale).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).actionBar();
    private final IconicsDrawable iconApplyLoyaltyPolicyNotActive       = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_sale).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500)).actionBar();


                            // Updates the icons and visibility of the check action buttons from the current check state
                            private void refreshUi(View rootView)
                            {
                                try
                                {
                                    OrmCheck check = getCheck();

                                    // With no current check nothing is touched, and every button
                                    // keeps whatever icon and visibility it had before.
                                    if(check != null)
                                    {
                                        // A missing AllowLoyaltyPolicy constant reads as false.
                                        // This one flag hides both the loyalty card button and the
                                        // apply-loyalty-policy button.
                                        boolean allowLoyaltyPolicy = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", Boolean.valueOf(false)).booleanValue();

                                        ((IconicsImageButton)rootView.findViewById(R.id.bn_check_note)).setIcon(               !(check.getNote() == null || check.getNote().isEmpty()) ? iconCheckNoteActive : iconCheckNoteNotActive);
                                        ((IconicsImageButton)rootView.findViewById(R.id.bn_partner_info)).setIcon(              !(check.getPartner() == null || check.getPartner().isPredefined()) ? iconPartnerInfoActive : iconPartnerInfoNotActive);

                                        IconicsImageButton bnLoyalty = ((IconicsImageButton)rootView.findViewById(R.id.bn_loyalty_card));
                                        // The icon follows whether a card is attached even while
                                        // the button is hidden, so it is already correct if the
                                        // flag turns on later.
                                        bnLoyalty.setIcon(                 check.getLoyaltyCard() != null ? iconLoyaltyCardActive : iconLoyaltyCardNotActive);
                                        bnLoyalty.setVisibility(allowLoyaltyPolicy ? View.VISIBLE : View.GONE);

                                            IconicsImageButton bnDiscount = ((IconicsImageButton)rootView.findViewById(R.id.bn_discount));
                                            // Any discount other than zero, including a negative
                                            // one, shows as active. The visibility below depends
                                            // only on the preference, not on the check.
                                            bnDiscount.setIcon(                (getDiscount().compareTo(OrmDecimal.ZERO) != 0) ? iconDiscountActive : iconDiscountNotActive);
                                            bnDiscount.setVisibility(OrmPreferences.AllowProductItemManualDiscount.get() ? View.VISIBLE : View.GONE);

                                                                         ((IconicsImageButton)rootView.findViewById(R.id.bn_document_base)).setIcon(            check.getOwner() != null ? iconDocumentBaseActive : iconDocumentBaseNotActive);
                                                                                ((IconicsImageButton)rootView.findViewById(R.id.bn_document_base)).setVisibility(check.getType().equals(OrmCheckType.IncomeRefund) || check.getType().equals(OrmCheckType.OutcomeRefund) ? View.VISIBLE : View.GONE);

                                        IconicsImageButton bnApplyLoyaltyPolicy = ((IconicsImageButton)rootView.findViewById(R.id.bn_apply_loyalty_policy));
                                        // The icon becomes active as soon as a loyalty policy
                                        // apply result exists, whatever that result contains.
                                        bnApplyLoyaltyPolicy.setIcon(   (getLoyaltyPolicyApplyResult() != null) ? iconApplyLoyaltyPolicyActive : iconApplyLoyaltyPolicyNotActive);
                                        // Only plain Income and Outcome checks offer loyalty
                                        // policy application. Refund types never show this button,
                                        // even when the flag is on.
                                        bnApplyLoyaltyPolicy.setVisibility(allowLoyaltyPolicy && (check.getType().equals(OrmCheckType.Income) || check.getType().equals(OrmCheckType.Outcome)) ? View.VISIBLE : View.GONE);

                                        IconicsImageButton bnCustomerOrder = (IconicsImageButton) rootView.findViewById(R.id.bn_customer_order);

                                        bnCustomerOrder.setIcon(        check.getCustomerOrder() != null ? iconCustomerOrderActive : iconCustomerOrderNotActive);
                                        // The button appears only when the check has a customer
                                        // order, so it cannot be used to attach one.
                                        bnCustomerOrder.setVisibility(  check.getCustomerOrder() != null ? View.VISIBLE: View.GONE);
                                    }
                                }
                                catch(SQLException e)
                                {
                                    // A failed database read stops the refresh where it happened.
                                    // Buttons updated before that point keep their new state, and
                                    // the rest keep their old state.
                                    e.printStackTrace();
                                }
                            }

}
