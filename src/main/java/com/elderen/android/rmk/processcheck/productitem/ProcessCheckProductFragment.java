/*
 * Runs the product-entry screen of a point-of-sale check. The check being edited sits in a
 * parent-level value under "object", and two retained child grids show the product catalog and the
 * check's lines. Toolbar buttons, scanner events and child-activity results all edit that one
 * check. Observers attached in onResume recompute line amounts, drop any cached loyalty
 * calculation, echo income checks to the customer display and refresh the total on the process
 * button. Pressing process validates the check and settles a seller. process() then chains shift
 * opening, gift-card, marking and loyalty stages before starting payment, whose result closes the
 * check and opens a fresh one.
 */
package com.elderen.android.rmk.processcheck.productitem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyPolicyController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.GiftCardPaymentController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.SerialNumberInStockController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPaymentItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckPrepayItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardKindStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.helpers.VatRateHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.check.CheckActivity;
import com.elderen.android.rmk.checks.shared.fragments.CheckProductItemFragment;
import com.elderen.android.rmk.checks.shared.fragments.CheckSelectionByTypeFragment;
import com.elderen.android.rmk.checks.shared.fragments.CheckSelectionFragment;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckProductItemSelectionViewFactory;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckProductItemViewFactory;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.rmk.core.models.OrmPrintTemplate;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderActivity;
import com.elderen.android.rmk.loyaltycards.loyaltycard.LoyaltyCardActivity;
import com.elderen.android.rmk.loyaltycards.shared.LoyaltyCardSelectionFragment;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.rmk.partners.shared.PartnerSelectionFragment;
import com.elderen.android.rmk.pricetypes.PriceTypeSelectionFragment;
import com.elderen.android.rmk.processcheck.paymentitem.ProcessCheckPaymentActivity;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckLoyaltyPolicyInfoDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckManualDiscountDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckMarkingDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckNoteDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckSellerDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckUnknownProductDialog;
import com.elderen.android.rmk.productitems.ProductItemSelectionActivity;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.adapters.DeleteActionAdapter;
import com.elderen.android.rmk.shared.animations.FlipAnimation;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.rmk.shared.fragments.BarcodeScannerFragment;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.rmk.shared.helpers.CustomerDisplayHelper;
import com.elderen.android.rmk.shared.helpers.GiftCardHelper;
import com.elderen.android.rmk.shared.helpers.PrintHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.equipment.impl.BasicPrinter;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmMapObservable;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

/**
 * Implements SyncServiceCallbackListener so that a finished GetCommand sync can redraw the toolbar
 * icons. The fragment adds itself to SyncService and to the event bus in onResume and removes
 * itself from both in onPause, so callbacks and scans only reach it while it is resumed.
 */
public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {
    /**
     * Request code of the payment activity started at the end of process(). onFragmentResult
     * treats an OK result under code 1 as a closed check, and any other result under code 1 as a
     * return to editing that restores the customer display.
     */
    private static final int FRAGMENT_REQUEST_PROCESS = 1;
    /**
     * Request code of the sale-document picker. onFragmentResult case 2 rebuilds the refund lines
     * from the chosen sale, less what earlier closed refunds of the same sale already returned.
     */
    private static final int FRAGMENT_REQUEST_CHECK_PICK_DOCUMENT_BASE = 2;
    /**
     * Request code of the partner picker. Its result sets the partner, derives the contract and
     * may pick the partner's only loyalty card.
     */
    private static final int FRAGMENT_REQUEST_CHECK_PICK_PARTNER = 3;
    /**
     * Request code of the loyalty card picker. Its result goes through status and date checks
     * before the card is attached.
     */
    private static final int FRAGMENT_REQUEST_CHECK_PICK_LOYALTY_CARD = 4;
    /**
     * Request code of the price type picker. Its result reprices every line of the current check.
     */
    private static final int FRAGMENT_REQUEST_CHECK_PICK_PRICE_TYPE = 5;
    /**
     * Request code of the pending check list. The chosen check is rebound to the current
     * employee's organization, register and warehouse and then opened.
     */
    private static final int FRAGMENT_REQUEST_CHECK_PICK_PENDING_CHECK = 6;

    /**
     * Each toolbar flag has two drawables: an accent-colored one for "set" and a grey one for
     * "unset", and refreshUi picks between them. They are built once per fragment instance from
     * the platform context, not the fragment's, so building them does not need the fragment to be
     * attached yet.
     */
    private final IconicsDrawable iconCheckNoteActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_comment_alt2)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    /**
     * Grey variant of the note icon; refreshUi uses it when the check's note is null or empty.
     */
    private final IconicsDrawable iconCheckNoteNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_comment_alt2)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    /**
     * Partner pair. The active icon shows only for a partner that is set and not predefined, so a
     * predefined default partner still looks like "no partner".
     */
    private final IconicsDrawable iconPartnerInfoActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_account)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    /**
     * Grey partner icon, used for a null partner and for a predefined one alike.
     */
    private final IconicsDrawable iconPartnerInfoNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_account)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    /**
     * Loyalty card pair. The active icon shows whenever the check holds a card, whatever the
     * card's status.
     */
    private final IconicsDrawable iconLoyaltyCardActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_wallet_giftcard)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    /**
     * Grey loyalty card icon; its button is hidden entirely unless the AllowLoyaltyPolicy constant
     * is true.
     */
    private final IconicsDrawable iconLoyaltyCardNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_wallet_giftcard)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    /**
     * Discount pair. The state comes from this fragment's stored check-wide discount, not from the
     * lines, so a discount typed into a single line leaves the icon grey.
     */
    private final IconicsDrawable iconDiscountActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_percentage)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    /**
     * Grey discount icon for a stored discount that compares equal to zero.
     */
    private final IconicsDrawable iconDiscountNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_percentage)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    /**
     * Base document pair. The active icon shows when the check has an owner; the button itself is
     * visible only on refund checks.
     */
    private final IconicsDrawable iconDocumentBaseActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_content_duplicate)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    /**
     * Grey base document icon, shown on a refund check that has no owner yet.
     */
    private final IconicsDrawable iconDocumentBaseNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_content_duplicate)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    /**
     * Customer order pair. The button is visible only while the check holds a customer order, so
     * in practice the active icon is what users see.
     */
    private final IconicsDrawable iconCustomerOrderActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_cart)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    /**
     * Grey customer order icon, set whenever the order is null; refreshUi hides the button in that
     * same case.
     */
    private final IconicsDrawable iconCustomerOrderNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_cart)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    /**
     * Loyalty policy pair. The active icon shows while a calculation result is cached in the
     * "loyaltyPolicyApplyResult" value.
     */
    private final IconicsDrawable iconApplyLoyaltyPolicyActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_sale)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
        .actionBar();
    /**
     * Grey loyalty policy icon. Any edit to the lines resets the cached result to null, which
     * brings this icon back.
     */
    private final IconicsDrawable iconApplyLoyaltyPolicyNotActive = new IconicsDrawable(ElderenPlatform.instance().getContext(), CommunityMaterial.Icon.cmd_sale)
        .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500))
        .actionBar();

    /**
     * Bound in onViewCreated. It is null before the view exists, and updateProcessButton checks it
     * because the line observers can fire earlier.
     */
    private AppCompatButton bnProcess;

    /**
     * Puts the check's VAT-inclusive total into the process button label. It is called after every
     * line edit, after opening a check and on resume, so the label follows each change.
     */
    private void updateProcessButton() {
        if (bnProcess != null) {
            final OrmCheck ormCheck = getCheck();
            // The defaults of zero and no currency cover the moment before any check exists, for
            // example when createNewCheck failed in onCreate.
            OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;
            OrmCurrency currency = null;
            if (ormCheck != null) {
                // The total is recomputed from all lines on every call rather than kept as a
                // running sum. The check's amount-includes-VAT flag tells fetchAmountWithVat how
                // to read each line's price.
                amountWithVat = OrmCheck.OrmProductItem.fetchAmountWithVat(ormCheck.getProductItemList(), ormCheck.isAmountIncludeVat());
                currency = ormCheck.getCurrency();
            }
            // NumberHelper formats the amount with the check's currency, which may be null when no
            // check exists.
            bnProcess.setText(getString(R.string.format_process_total, NumberHelper.currencyFormat(amountWithVat, currency)));
        }
    }

                            // Updates the icons and visibility of the check action buttons from the current check state
                            private void refreshUi(View rootView)
                            {
                                // Button lookups all use the root view passed in, so callers must
                                // pass the fragment's inflated layout; callers skip the call while
                                // getView() is null.
                                try
                                {
                                    OrmCheck check = getCheck();

                                    // With no current check, every button keeps its previous icon
                                    // and visibility.
                                    if(check != null)
                                    {
                                        // Read once per refresh. The second argument is the
                                        // fallback, so when the constant is absent the loyalty
                                        // card and loyalty policy buttons are hidden.
                                        boolean allowLoyaltyPolicy = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", Boolean.valueOf(false)).booleanValue();

                                        ((IconicsImageButton)rootView.findViewById(R.id.bn_check_note)).setIcon(               !(check.getNote() == null || check.getNote().isEmpty()) ? iconCheckNoteActive : iconCheckNoteNotActive);
                                        ((IconicsImageButton)rootView.findViewById(R.id.bn_partner_info)).setIcon(              !(check.getPartner() == null || check.getPartner().isPredefined()) ? iconPartnerInfoActive : iconPartnerInfoNotActive);

                                        // The loyalty card button shows only when loyalty policies
                                        // are allowed. Its icon reflects the card presence alone.
                                        IconicsImageButton bnLoyalty = ((IconicsImageButton)rootView.findViewById(R.id.bn_loyalty_card));
                                        bnLoyalty.setIcon(                 check.getLoyaltyCard() != null ? iconLoyaltyCardActive : iconLoyaltyCardNotActive);
                                        bnLoyalty.setVisibility(allowLoyaltyPolicy ? View.VISIBLE : View.GONE);

                                            // The discount button appears only when manual line
                                            // discounts are allowed by preference. Its icon uses
                                            // getDiscount(), which falls back to zero when no
                                            // value is stored.
                                            IconicsImageButton bnDiscount = ((IconicsImageButton)rootView.findViewById(R.id.bn_discount));
                                            bnDiscount.setIcon(                (getDiscount().compareTo(OrmDecimal.ZERO) != 0) ? iconDiscountActive : iconDiscountNotActive);
                                            bnDiscount.setVisibility(OrmPreferences.AllowProductItemManualDiscount.get() ? View.VISIBLE : View.GONE);

                                                                         ((IconicsImageButton)rootView.findViewById(R.id.bn_document_base)).setIcon(            check.getOwner() != null ? iconDocumentBaseActive : iconDocumentBaseNotActive);
                                                                                ((IconicsImageButton)rootView.findViewById(R.id.bn_document_base)).setVisibility(check.getType().equals(OrmCheckType.IncomeRefund) || check.getType().equals(OrmCheckType.OutcomeRefund) ? View.VISIBLE : View.GONE);

                                        // The loyalty policy button requires both the
                                        // AllowLoyaltyPolicy constant and a sale type (Income or
                                        // Outcome); refund checks never show it.
                                        IconicsImageButton bnApplyLoyaltyPolicy = ((IconicsImageButton)rootView.findViewById(R.id.bn_apply_loyalty_policy));
                                        bnApplyLoyaltyPolicy.setIcon(   (getLoyaltyPolicyApplyResult() != null) ? iconApplyLoyaltyPolicyActive : iconApplyLoyaltyPolicyNotActive);
                                        bnApplyLoyaltyPolicy.setVisibility(allowLoyaltyPolicy && (check.getType().equals(OrmCheckType.Income) || check.getType().equals(OrmCheckType.Outcome)) ? View.VISIBLE : View.GONE);

                                        // The customer order button is tied to a check that came
                                        // from an order. It shows only then, and tapping it just
                                        // explains that the order was set automatically.
                                        IconicsImageButton bnCustomerOrder = (IconicsImageButton) rootView.findViewById(R.id.bn_customer_order);

                                        bnCustomerOrder.setIcon(        check.getCustomerOrder() != null ? iconCustomerOrderActive : iconCustomerOrderNotActive);
                                        bnCustomerOrder.setVisibility(  check.getCustomerOrder() != null ? View.VISIBLE: View.GONE);
                                    }
                                }
                                catch(SQLException e)
                                {
                                    // A SQLException stops the refresh part way: buttons already
                                    // updated keep their new state, and later ones keep their old
                                    // state.
                                    e.printStackTrace();
                                }
                            }

    /**
     * The child fragments are kept in this fragment's value holder rather than in fields. onCreate
     * and onViewCreated create each one only while the stored value is null, so a recreated
     * fragment reuses the retained instance.
     */
    private ProductListFragment getProductListFragment() {
        return (ProductListFragment) getValue("productListFragment");
    }

    /**
     * Written once in onViewCreated when the layout offers a list container.
     */
    private void setProductListFragment(ProductListFragment value) {
        setValue("productListFragment", value);
    }

    /**
     * Read by invalidate, onBackPressed and the line-removal observer, which needs it to drop
     * selections of removed indexes.
     */
    private ProductItemListFragment getProductItemListFragment() {
        return (ProductItemListFragment) getValue("productItemListFragment");
    }

    /**
     * Written in onCreate, before any line observer can fire onRemove and reach for it.
     */
    private void setProductItemListFragment(ProductItemListFragment value) {
        setValue("productItemListFragment", value);
    }

    /**
     * Supplied by whoever opened this fragment, and never written here. It decides the type
     * openCheck asks the register for, the refund rules, and which checks the pending list counts.
     */
    private OrmCheckType getCheckType() {
        return (OrmCheckType) getValue("checkType");
    }

    /**
     * Check-wide manual discount, zero when never set. A new value fires the "discount" observer
     * from onResume, which copies it onto every line unless a contract limit refuses it.
     */
    private OrmDecimal getDiscount() {
        return getValue("discount", OrmDecimal.ZERO);
    }

    /**
     * Also written with zero by openCheck, so a newly opened check starts without a check-wide
     * discount.
     */
    private void setDiscount(OrmDecimal value) {
        setValue("discount", value);
    }

    /**
     * Seller for the next posting. It is null after each process press, and a non-null value set
     * later fires the "seller" observer, which closes any dialog and runs process().
     */
    private OrmModel getSeller() {
        return (OrmModel) getValue("seller");
    }

    /**
     * Set from the process button when zero or one identity card exists; with more cards the
     * seller dialog is expected to supply it.
     */
    private void setSeller(OrmModel value) {
        setValue("seller", value);
    }

    /**
     * Cached result of the last loyalty calculation. Line inserts, changes and removals, price or
     * quantity edits, new loyalty cards and openCheck all reset it to null. The observer on this
     * key then clears the loyalty results stored on the check.
     */
    private LoyaltyPolicyRepository.ResultCalculate getLoyaltyPolicyApplyResult() {
        return (LoyaltyPolicyRepository.ResultCalculate) getValue("loyaltyPolicyApplyResult");
    }

    /**
     * A non-null value is also passed to the payment activity together with the check when
     * process() finishes.
     */
    private void setLoyaltyPolicyApplyResult(LoyaltyPolicyRepository.ResultCalculate value) {
        setValue("loyaltyPolicyApplyResult", value);
    }

    /**
     * Price type chosen from the more menu. It is stored at the parent level under the same key
     * the child grids read, so new lines added from any of them use it.
     */
    private OrmPriceType getProductItemPriceType() {
        return (OrmPriceType) getParentValue("productItemPriceType");
    }

    /**
     * openCheck passes null here, so a newly opened check falls back to its own header price type.
     */
    private void setProductItemPriceType(OrmPriceType priceType) {
        setParentValue("productItemPriceType", priceType);
    }

    /**
     * The current check lives at the parent level under "object". The child grids read the same
     * key, and the observers registered in onResume watch the activity data holder under that key
     * to move their subscriptions when the check is replaced.
     */
    private OrmCheck getCheck() {
        return (OrmCheck) getParentValue("object");
    }

    /**
     * Only openCheck and onCreate write here. onCreate also parks checks of other types under
     * "object" plus the type's id.
     */
    private void setCheck(OrmCheck check) {
        setParentValue("object", check);
    }

    /**
     * True when the host opened this fragment to produce one check. A closed check then finishes
     * the activity with the check as its result, and onCreate skips the warning about an existing
     * base document.
     */
    private boolean isDisposable() {
        return getValue("disposable", false);
    }

    /**
     * A check counts as prepaid once it holds any prepayment line. The flag goes to the line
     * editor dialog, and a null check gives false.
     */
    private boolean isPrepaidCheck() {
        final OrmCheck check = getCheck();
        return check != null && !check.getPrepayItemList().isEmpty();
    }

    /**
     * Пересчитывает сумму товара при изменении процента автоматической или ручной скидки
     * и обновляет кнопку проведения.
     * @see #updateProcessButton()
     * @see OrmCheck.OrmProductItem#updateProductItemAmount(OrmCheck.OrmProductItem, boolean)
     */
    private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemDiscountFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
        // Recalculates a line when one of its discount percents changes. It is attached to every
        // line, both through the line list and on each inserted line.
        @Override
        public void onChange(OrmCheck.OrmProductItem object, String key, Object oldValue, Object newValue) {
            // Old and new values are compared by reference, so setting an equal but distinct
            // object still triggers the recalculation.
            if (oldValue != newValue) {
                switch (key) {
                    case "auto_discount_percent":
                    case "manual_discount_percent":
                        // A new discount percent changes the line amount. The amount is recomputed
                        // with the check's VAT-inclusion flag, and that update raises further
                        // field changes, which land in the total refresh below.
                        OrmCheck.OrmProductItem.updateProductItemAmount(object, getCheck().isAmountIncludeVat());
                        break;
                }
            }
            // Runs for every field change, not only discounts, so amount fields written by a
            // recalculation also refresh the total.
            updateProcessButton();
        }
    };

    /**
     * При изменении цены или количества сбрасывает результат расчёта лояльности,
     * пересчитывает сумму товара и обновляет кнопку проведения.
     * @see #updateProcessButton()
     * @see #setLoyaltyPolicyApplyResult
     * @see OrmCheck.OrmProductItem#updateProductItemAmount(OrmCheck.OrmProductItem, boolean)
     */
    private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemPriceQuantityFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
        // Keeps line amounts and the loyalty cache consistent with quantity and price edits made
        // anywhere, including from the line editor dialog.
        @Override
        public void onChange(OrmCheck.OrmProductItem object, String key, Object oldValue, Object newValue) {
            // Reference comparison again. A caller can re-announce the same object as a change to
            // refresh the total without a recalculation; the barcode scan does this for marked
            // lines.
            if (oldValue != newValue) {
                switch (key) {
                    case "quantity":
                    case "price":
                        // Loyalty discounts were computed for the old quantities or prices, so the
                        // cached result is dropped before the amount is recomputed.
                        setLoyaltyPolicyApplyResult(null);
                        OrmCheck.OrmProductItem.updateProductItemAmount(object, getCheck().isAmountIncludeVat());
                        break;
                }
            }
            // The total is refreshed even when the key is not quantity or price, for example after
            // the recalculation writes amount fields.
            updateProcessButton();
        }
    };

    /**
     * Выводит товар на дисплей покупателя при изменении его суммы с НДС в приходном чеке.
     */
    private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemAmountWithVatFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
        // Names the single field this observer cares about. The two observers above do not
        // override getKey and filter by key inside onChange instead.
        @NonNull
        @Override
        public String getKey() {
            // amount_with_vat is written by updateProductItemAmount, so this fires after every
            // recalculation of the line.
            return "amount_with_vat";
        }

        @Override
        public void onChange(OrmCheck.OrmProductItem object, String key, Object oldValue, Object newValue) {
            // Only income checks are echoed to the customer display; other check types leave it
            // untouched.
            if (getCheckType().equals(OrmCheckType.Income)) {
                CustomerDisplayHelper.instance().displayProductItem(getCheck(), object);
            }
        }
    };

    /**
     * Отслеживает добавление, изменение и удаление товаров чека: пересчитывает суммы товаров,
     * подписывается на изменения их полей, выводит данные на дисплей покупателя
     * и сбрасывает результат расчёта лояльности.
     * @see #updateProcessButton()
     * @see #setLoyaltyPolicyApplyResult
     * @see OrmCheck.OrmProductItem#updateProductItemAmount(OrmCheck.OrmProductItem, boolean)
     */
    private ObservableList.ListObserver<OrmCheck.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmProductItem>() {
        // Handles lines added to the check, whether from a scan, a catalog tap, an undo, a base
        // document or the bulk selection screen.
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                // The amount is computed before the observers are attached, so the customer
                // display and total below use the fresh value.
                OrmCheck.OrmProductItem.updateProductItemAmount(change.value, getCheck().isAmountIncludeVat());

                // Every inserted line gets the same three field observers that onRemove detaches,
                // keeping the registrations paired.
                registerObserver(change.value, productItemDiscountFieldObserver);
                registerObserver(change.value, productItemPriceQuantityFieldObserver);
                registerObserver(change.value, productItemAmountWithVatFieldObserver);

                // The marking prompt opens only when exactly one line was inserted, as from a
                // single scan or tap. Bulk inserts such as undo, base documents or selection
                // results do not prompt.
                if (changes.size() == 1) {
                    final OrmProduct product = change.value.getProduct();
                    // The prompt opens for a marked product whose line still lacks some of its
                    // package barcodes. The dialog receives the line's index in the list and
                    // cannot be dismissed by cancelling.
                    if (product != null && product.isMarking() && !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), change.value)) {
                        final ProcessCheckMarkingDialog dialog = ProcessCheckMarkingDialog.newInstance(getCheck().getProductItemList().indexOf(change.value));
                        dialog.setCancelable(false);
                        showDialog(dialog);
                    }
                }
            }

            // When several lines arrive at once, only the last one is shown on the customer
            // display.
            if (getCheckType().equals(OrmCheckType.Income) && !changes.isEmpty()) {
                final ObservableList.Change<OrmCheck.OrmProductItem> change = Iterables.getLast(changes);
                CustomerDisplayHelper.instance().displayProductItem(getCheck(), change.value);
            }

            // Any new line invalidates a cached loyalty calculation, and clearing it also clears
            // the policy results on the check.
            setLoyaltyPolicyApplyResult(null);
            updateProcessButton();
        }

        @Override
        public void onChange(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
            // Handles list-level replacement of existing lines. The amounts are recomputed because
            // the replaced line may carry different data.
            for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                OrmCheck.OrmProductItem.updateProductItemAmount(change.value, getCheck().isAmountIncludeVat());
            }

            // Mirrors onInsert: income checks show the last changed line.
            if (getCheckType().equals(OrmCheckType.Income) && !changes.isEmpty()) {
                final ObservableList.Change<OrmCheck.OrmProductItem> change = Iterables.getLast(changes);
                CustomerDisplayHelper.instance().displayProductItem(getCheck(), change.value);
            }

            // A replaced line invalidates the cached loyalty calculation in the same way as an
            // insert.
            setLoyaltyPolicyApplyResult(null);
            updateProcessButton();
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
            for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                // The same three field observers attached in onInsert are detached, so a removed
                // line no longer recalculates or refreshes the total.
                unregisterObserver(change.value, productItemDiscountFieldObserver);
                unregisterObserver(change.value, productItemPriceQuantityFieldObserver);
                unregisterObserver(change.value, productItemAmountWithVatFieldObserver);

                // The removed index is dropped from the line grid's selection.
                getProductItemListFragment().clearSelection(change.index);

                final OrmProduct product = change.value.getProduct();
                // Package barcodes bound to a removed marked line are deleted from the check as
                // well, so they do not outlive their line.
                if (product != null && product.isMarking()) {
                    final OrmCollection<OrmCheck.OrmPackageBarcodeItem> removablePackageBarcodeItems = OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItemList(getCheck().getPackageBarcodeItemList(), change.value);
                    if (removablePackageBarcodeItems != null && !removablePackageBarcodeItems.isEmpty()) {
                        getCheck().getPackageBarcodeItemList().removeAll(removablePackageBarcodeItems);
                    }
                }
            }

            if (getCheckType().equals(OrmCheckType.Income) && !changes.isEmpty()) {
                // On income checks the display shows a plural "deleted" text with the number of
                // removed lines and the new VAT-inclusive total. Example: removing two lines shows
                // the two-item form.
                CustomerDisplayHelper.instance().displayProductItem(getResources().getQuantityString(R.plurals.deleted_items, changes.size(), changes.size()), OrmCheck.OrmProductItem.fetchAmountWithVat(getCheck().getProductItemList(), getCheck().isAmountIncludeVat()));
            }

            // Removing lines invalidates the loyalty result just as adding them does.
            setLoyaltyPolicyApplyResult(null);
            updateProcessButton();
        }
    };

    /**
     * Obtains a new check of this fragment's type from the cash register helper and installs it
     * through openCheck. It returns the new check, or null on failure, in which case the current
     * check stays in place.
     */
    private OrmCheck createNewCheck() {
        OrmCheck check = null;
        try {
            // blockingGet makes the call synchronous: the calling thread waits until the check
            // arrives, and observeOn only moves the emission onto an io thread.
            check = CashRegisterHelper.instance().openCheck(getCheckType()).observeOn(Schedulers.io()).blockingGet();
        } catch (Exception ex) {
            // Failures are reported to Crashlytics and printed before the user is told.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();

            final OrmActivity activity = getOrmActivity();
            // The error alert needs an activity that is present, not paused and not finishing;
            // otherwise the failure is only logged.
            if (activity != null && !activity.isPaused() && !activity.isFinishing()) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.DialogStyle);
                dialog.setTitle(R.string.error);
                dialog.setMessage(StaticHelper.localizeThrowable(ex));
                dialog.setNeutralButton(R.string.action_ok, null);
                dialog.show();
            }
        }

        // openCheck runs only for a check that was actually returned, so a failure leaves the
        // parent value and the toolbar unchanged.
        if (check != null) {
            openCheck(check);
        }

        return check;
    }

    /**
     * Installs a check as the current one. The per-check state (price type, loyalty result,
     * discount) is reset before the check is set, so anything reacting to the new check already
     * sees the cleared values. The total, customer display and action bar title then follow.
     */
    private void openCheck(OrmCheck check) {
        setProductItemPriceType(null);
        setLoyaltyPolicyApplyResult(null);
        setDiscount(OrmDecimal.ZERO);

        setCheck(check);
        updateProcessButton();

        // The customer display shows the whole check only for a non-empty income check. Any other
        // check shows the configured idle text, or the "unavailable" string when none is set.
        if (check != null && check.getType().equals(OrmCheckType.Income) && !check.getProductItemList().isEmpty()) {
            CustomerDisplayHelper.instance().displayCheck(check);
        } else {
            CustomerDisplayHelper.instance().displayText(StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(), R.string.unavailable), Gravity.CENTER);
        }

        OrmActivity activity = getOrmActivity();
        if (check != null && activity != null && activity.getSupportActionBar() != null) {
            try {
                // A check that already exists in the database is titled by its own string form; a
                // new one that has never been saved is titled by its type name.
                if (((CheckDao) ProjectHelper.instance().getDao(OrmCheck.class)).idExists(check.getId())) {
                    activity.getSupportActionBar().setTitle(StringHelper.toString(check));
                } else {
                    activity.getSupportActionBar().setTitle(StringHelper.toString(check.getType()));
                }
            } catch (SQLException ex) {
                // A lookup failure is printed and the title keeps its previous text.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Passes invalidation down to whichever child grids exist, so a parent refresh also refreshes
     * the catalog and the line list.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if (getProductListFragment() != null) {
            getProductListFragment().invalidate();
        }
        if (getProductItemListFragment() != null) {
            getProductItemListFragment().invalidate();
        }
    }

    /**
     * Если чек открыт по заказу покупателя, кнопка создания нового чека не отображается.
     * @param menu экземпляр меню, в которое добавляются новые кнопки
     * @param inflater объект, предназначенный для обработки файла меню и добавления новых его пунктов
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is inflated each time the options menu is built, so the check current at that
        // moment decides whether the new-check item stays.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.process_check, menu);

        OrmCheck check = getCheck();
        if (check != null && check.getCustomerOrder() != null) {
            // A check opened from a customer order cannot be replaced from this menu.
            menu.removeItem(R.id.menu_new_check);
        }
    }

    /**
     * Обрабатывает события нажатия кнопок меню в {@link #onCreateOptionsMenu(Menu, MenuInflater)}.
     * По кнопке нового чека открывает новый чек того же типа.
     * @return для кнопки нового чека результат базовой обработки; для всех остальных false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_check) {
            // Replaces the current check in the parent value with a freshly opened one of the same
            // type; the previous check object is no longer referenced there.
            createNewCheck();
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Передаёт нажатие «назад» сначала списку выбранных товаров, затем списку товаров.
     * @return true, если нажатие обработано
     * @see #getProductListFragment()
     * @see #getProductItemListFragment()
     */
    @Override
    public boolean onBackPressed() {
        // The base class is asked first. The line grid then gets a chance, which lets an open
        // barcode scanner close before the catalog handles the press.
        boolean processed = super.onBackPressed();

        if (!processed && getProductItemListFragment() != null) {
            processed = getProductItemListFragment().onBackPressed();
        }
        if (!processed && getProductListFragment() != null) {
            processed = getProductListFragment().onBackPressed();
        }

        return processed;
    }

    // region Overridden Methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before the view exists. It settles which check is current and attaches the line
        // grid, so that onViewCreated and the observers in onResume find both.
        super.onCreate(savedInstanceState);

        // Enables onCreateOptionsMenu, which inflates the new-check item.
        setHasOptionsMenu(true);

        // Keep the current check under its own type and restore the one kept for this fragment's type
        OrmCheck tempCheck = getCheck();
        // Type comparison is by reference. Example: with an Income check current and this fragment
        // typed IncomeRefund, the Income check is parked under "object" plus the Income id. Any
        // check parked under "object" plus the IncomeRefund id becomes current, and that slot is
        // emptied.
        if (tempCheck != null && tempCheck.getType() != getCheckType()) {
            this.setParentValue("object" + OrmHelper.extractId(tempCheck.getType()), tempCheck);
            tempCheck = (OrmCheck) getParentValue("object" + OrmHelper.extractId(getCheckType()));
            this.setCheck(tempCheck);
            // Emptying the slot keeps one check from being both current and parked.
            this.setParentValue("object" + OrmHelper.extractId(getCheckType()), null);

            // A restored check refreshes the customer display the same way openCheck does, because
            // openCheck is bypassed here.
            if (tempCheck != null) {
                if (tempCheck.getType().equals(OrmCheckType.Income) && !tempCheck.getProductItemList().isEmpty())
                    CustomerDisplayHelper.instance().displayCheck(tempCheck);
                else
                    CustomerDisplayHelper.instance().displayText(StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(), R.string.unavailable), Gravity.CENTER);
            }
        }

        // When nothing was current or restored, a new check is opened. If that fails the check
        // stays null, and later code that calls getCheck() directly expects one.
        if (tempCheck == null)
            this.createNewCheck();

        // Setting product item list
        tempCheck = this.getCheck();
        // The line grid is attached in onCreate rather than onViewCreated. Its container belongs
        // to this fragment's layout, and the transaction is executed before the view is built.
        final FragmentManager childFragmentManager = this.getChildFragmentManager();
        final FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
        // The grid is created once and retained. A recreated fragment finds it in the value holder
        // and adds no transaction.
        if (this.getProductItemListFragment() == null) {
            final ProductItemListFragment productItemListFragment = new ProductItemListFragment();
            productItemListFragment.setRetainInstance(true);
            this.setProductItemListFragment(productItemListFragment);
            childFragmentTransaction.replace(R.id.content_container, this.getProductItemListFragment(), "productItemListFragment");
        }
        // It is committed allowing state loss and then executed immediately, so the grid exists
        // before any observer or menu handler reaches for it.
        if (!childFragmentTransaction.isEmpty()) {
            childFragmentTransaction.commitAllowingStateLoss();
            childFragmentManager.executePendingTransactions();
        }

        // Warning about check that already provided an owner
        if (this.getCheckType().equals(OrmCheckType.IncomeRefund) || this.getCheckType().equals(OrmCheckType.OutcomeRefund)) {
            // Reading the owner may hit the database, hence the SQLException handling; on failure
            // no warning is shown.
            OrmCheck refOwnerCheck = null;
            try {
                if (tempCheck != null)
                    refOwnerCheck = (OrmCheck) tempCheck.getOwner();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A refund check that already has a base document asks whether to keep it, clear it or
            // choose another. Disposable hosts skip the question.
            if (refOwnerCheck != null && !this.isDisposable()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getOrmActivity(), R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.warning);

                final OrmCheck finalRefOwnerCheck = refOwnerCheck;
                // The message names the current base check so the user can tell which sale the
                // refund follows.
                alertDialogBuilder.setMessage(this.getString(R.string.format_msg_check_owner_already_picked_continue, StringHelper.toString(finalRefOwnerCheck)));
                // Clear opens a brand new check, dropping the base and everything copied from it.
                alertDialogBuilder.setNeutralButton(R.string.action_clear, (dialog, which) -> {
                    this.createNewCheck();
                });
                // Pick another opens the check selection screen in a container activity, filtered
                // to the sale type the refund belongs to.
                alertDialogBuilder.setNegativeButton(R.string.action_pick_another, (dialog, which) -> {
                    final Bundle fragmentArguments = new Bundle();
                    BundleHelper.put(this.getActivity(), fragmentArguments, "pagination", false);
                    BundleHelper.put(this.getActivity(), fragmentArguments, "title", StringHelper.toString(this.getCheckType()));
                    BundleHelper.put(this.getActivity(), fragmentArguments, "fragmentClasses", CheckSelectionFragment.class.getName());

                    final Bundle checkSelectionExtras = new Bundle();
                    OrmCheckType tempCheckType;
                    // Refund types map to their sale types: IncomeRefund to Income, OutcomeRefund
                    // to Outcome.
                    if (this.getCheckType().equals(OrmCheckType.IncomeRefund))
                        tempCheckType = OrmCheckType.Income;
                    else if (this.getCheckType().equals(OrmCheckType.OutcomeRefund))
                        tempCheckType = OrmCheckType.Outcome;
                    else {
                        Utils.makeSnackBar(this.getCoordinatorLayout(), R.string.msg_document_base_check_type_prohibited, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // The check selection fragment receives the sale type through its extras
                    // bundle, nested inside the container's arguments.
                    BundleHelper.put(this.getActivity(), checkSelectionExtras, "checkType", tempCheckType);

                    BundleHelper.put(this.getActivity(), fragmentArguments, "fragmentExtras", checkSelectionExtras);

                    final Intent containerIntent = new Intent(this.getContext(), ContainerActivity.class);
                    containerIntent.putExtras(fragmentArguments);
                    // Request 2 comes back to onFragmentResult, which rebuilds the lines from the
                    // chosen sale less what was already refunded.
                    this.startActivityForResult(containerIntent, 2);
                });
                // Use only closes the dialog and keeps the current base and lines.
                alertDialogBuilder.setPositiveButton(R.string.action_use, null);

                alertDialogBuilder.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout supplies the content container for the line grid and, in some configurations,
        // a list container for the catalog.
        return inflater.inflate(R.layout.fragment_process_check, container, false);
    }
    // endregion Overridden Methods

    /**
     * Toolbar for a check in product-item mode. It hosts the product list and wires the process, note,
     * partner, loyalty card, discount, more, base document, loyalty policy and customer order buttons.
     * Attaches the list first, then wires the buttons, and refreshes the UI last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The catalog grid is optional and depends on whether the inflated layout has a list
        // container.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ProductListFragment fragment = getProductListFragment();
        // With a list container the catalog is created once and retained, then placed into it.
        // Without one, any retained catalog from an earlier layout is removed.
        if (view.findViewById(R.id.list_container) != null) {
            // Layout with container
            if (fragment == null) {
                fragment = new ProductListFragment();
                fragment.setRetainInstance(true);
                setProductListFragment(fragment);
            }
            ft.replace(R.id.list_container, fragment, "productListFragment");
        } else {
            // No container, remove the list fragment
            if (fragment != null) ft.remove(fragment);
        }
        // Executed at once so the catalog exists before the button handlers and refreshUi run.
        if (!ft.isEmpty()) {
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }


        // The process button starts the posting flow; its label always shows the current total.
        bnProcess = view.findViewById(R.id.bn_process);
        bnProcess.setOnClickListener(v -> {
            // The seller is cleared first, so each press starts without one, and a seller set
            // below is a new value that fires the seller observer.
            setSeller(null);
            try {
                CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
                // DAO validation comes first. A failing check only shows the reason and proceeds
                // no further.
                OrmValueValidator.ValidationResult validationResult = checkDao.validate(getCheck());
                if (!validationResult.isSuccess()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_LONG).show();
                } else {
                    IdentityCardDao identityCardDao = (IdentityCardDao) ProjectHelper.instance().getDao(OrmIdentityCard.class);
                    EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);
                    // The seller depends on the number of identity cards: with none, the employee
                    // from fetchEmployee becomes seller; with exactly one, that card's owner does;
                    // with more than one, the seller dialog opens.
                    long cardsCount = identityCardDao.countOf();
                    if (cardsCount == 0L) {
                        OrmEmployee seller = employeeDao.fetchEmployee();
                        if (seller != null) {
                            setSeller(seller);
                        } else {
                            // With no cards and no employee, process() runs directly and the check
                            // is posted with a null seller.
                            process();
                        }
                    } else if (cardsCount == 1L) {
                        OrmIdentityCard identityCard = identityCardDao.queryBuilder().queryForFirst();
                        // Setting the seller here fires the seller observer from onResume, which
                        // runs process(); the button handler never calls process() on this path.
                        setSeller(identityCard.getCardOwner());
                    } else {
                        showDialog(ProcessCheckSellerDialog.newInstance());
                    }

                }
            } catch (Exception e) {
                // Any exception from validation or the seller lookups is printed, and the press
                // ends without further effect.
                e.printStackTrace();
            }
        });

        // An initial total for the freshly created view, since the line observers attach only in
        // onResume.
        updateProcessButton();

        IconicsImageButton bnCheckNote = view.findViewById(R.id.bn_check_note);
        bnCheckNote.setOnClickListener(v -> {
            // The note dialog edits the check's note; the check observer from onResume redraws the
            // note icon when it changes.
            showDialog(ProcessCheckNoteDialog.newInstance());
        });

        IconicsImageButton bnPartnerInfo = view.findViewById(R.id.bn_partner_info);
        bnPartnerInfo.setOnClickListener(v -> {
            // A check from a customer order keeps the order's partner, so changes are refused here
            // and in the clear action.
            if (getCheck().getCustomerOrder() != null) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
            } else {
                Bundle args = new Bundle();
                BundleHelper.put(getActivity(), args, "pagination", false);
                BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_select_partner));
                BundleHelper.put(getActivity(), args, "fragmentClasses", PartnerSelectionFragment.class.getName());
                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(args);
                // Request 3 returns the picked partner. onFragmentResult then sets the contract
                // and possibly a single loyalty card.
                startActivityForResult(intent, 3);
            }
        });
        // A long press offers open and clear for a set partner; without one it only hints that a
        // tap picks or creates one.
        bnPartnerInfo.setOnLongClickListener(v -> {
            OrmPartner partner = getCheck().getPartner();
            if (partner != null) {
                PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnPartnerInfo);
                final MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.popup_check_partner, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    final int itemId = item.getItemId();
                    if (itemId == R.id.action_open) {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "object", partner);
                        Intent intent = new Intent(getContext(), PartnerActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                        return true;
                    } else if (itemId == R.id.action_clear) {
                        if (getCheck().getCustomerOrder() != null) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
                        } else {
                            // Clearing the partner also clears the contract, which case 3 of
                            // onFragmentResult derives from the partner.
                            getCheck().setPartner(null);
                            getCheck().setContract(null);
                        }
                        return true;
                    }
                    return false;
                });
                popupMenu.show();
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_to_pick_or_create_partner, Snackbar.LENGTH_LONG)
                        .show();
            }
            // The long press always reports itself handled, so Android does not also deliver a
            // click.
            return true;
        });

        IconicsImageButton bnLoyaltyCard = view.findViewById(R.id.bn_loyalty_card);
        bnLoyaltyCard.setOnClickListener(v -> {
            // Loyalty card changes are refused on customer-order checks, like partner changes.
            if (getCheck().getCustomerOrder() != null) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
            } else {
                Bundle args = new Bundle();
                BundleHelper.put(getActivity(), args, "pagination", false);
                BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_check_loyalty_card_selection));
                BundleHelper.put(getActivity(), args, "fragmentClasses", LoyaltyCardSelectionFragment.class.getName());

                Bundle extras = new Bundle();
                // Only a partner that is set and not predefined narrows the card picker; otherwise
                // the picker receives empty extras.
                if (getCheck().getPartner() != null && !getCheck().getPartner().isPredefined()) {
                    BundleHelper.put(getActivity(), extras, "partner", getCheck().getPartner());
                }
                BundleHelper.put(getActivity(), args, "fragmentExtras", extras);

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(args);
                // Request 4 returns the picked card, which case 4 validates against its kind's
                // status and dates.
                startActivityForResult(intent, 4);
            }
        });
        // A long press on a set card offers open and clear; clearing also respects the
        // customer-order rule.
        bnLoyaltyCard.setOnLongClickListener(v -> {
            OrmLoyaltyCard loyaltyCard = getCheck().getLoyaltyCard();
            if (loyaltyCard != null) {
                PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnLoyaltyCard);
                final MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.popup_check_loyalty_card, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    final int itemId = item.getItemId();
                    if (itemId == R.id.action_open) {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "object", loyaltyCard);
                        Intent intent = new Intent(getContext(), LoyaltyCardActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                        return true;
                    } else if (itemId == R.id.action_clear) {
                        if (getCheck().getCustomerOrder() != null) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
                        } else {
                            // Removing the card leaves the partner and contract it may have set in
                            // place.
                            getCheck().setLoyaltyCard(null);
                        }
                        return true;
                    }
                    return false;
                });
                popupMenu.show();
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_to_pick_or_create_loyalty_card, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        });

        IconicsImageButton bnDiscount = view.findViewById(R.id.bn_discount);
        bnDiscount.setOnClickListener(v -> {
            if (getCheck().getCustomerOrder() != null) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
            } else {
                // The manual discount dialog stores the check-wide discount, and the "discount"
                // observer spreads it over the lines.
                showDialog(ProcessCheckManualDiscountDialog.newInstance());
            }
        });

        IconicsImageButton bnMore = view.findViewById(R.id.bn_more);
        // The popup menu is rebuilt on every tap, so the pending-check count and the item
        // visibility reflect the current state.
        bnMore.setOnClickListener(v -> {
            // Preparing popup menu
            PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnMore);
            Menu menu = popupMenu.getMenu();
            final MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.popup_check_more, menu);
            // Group dividers separate the menu sections defined in the menu resource.
            MenuCompat.setGroupDividerEnabled(menu, true);
            // Prepare change price type action
            boolean isPriceTypeChangingAllowed = OrmPreferences.AllowProductItemChangePriceType.get();
            // The price type change item is hidden unless the preference allows changing price
            // types.
            if (!isPriceTypeChangingAllowed) {
                MenuItem menuItemChangePriceType = menu.findItem(R.id.action_change_document_price_type);
                if (menuItemChangePriceType != null) menuItemChangePriceType.setVisible(false);
            }
            // Prepare pending check list action
            MenuItem menuItemPendingCheckList = menu.findItem(R.id.action_pending_check_list);
            // The pending-check item shows a count of checks of this fragment's type that are not
            // deleted, not closed and not archived. The ordering does not affect the count, and a
            // SQLException leaves it at zero.
            if (menuItemPendingCheckList != null) {
                long pendingChecksCount = 0L;
                try {
                    CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
                    QueryBuilder<OrmCheck, UUID> qb = checkDao.queryBuilder();
                    qb.orderBy("created_at", false);
                    Where<OrmCheck, UUID> where = qb.where();
                    where.eq("deleted", false)
                            .and().not().eq("status", OrmCheckStatus.Closed)
                            .and().eq("archived", false)
                            .and().eq("type", getCheckType());
                    pendingChecksCount = qb.countOf();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                menuItemPendingCheckList.setTitle(getString(R.string.format_pending_check_list, pendingChecksCount));
            }
            // Setting up a listener to process the selection
            popupMenu.setOnMenuItemClickListener(item -> {
                final int itemId = item.getItemId();
                // Parks the current check: after confirmation it is marked Pending and not closed,
                // receives its total as amount, and is posted. A new check then replaces it.
                if (itemId == R.id.action_pending_check) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.question_are_you_sure);
                    builder.setMessage(R.string.question_pending_check);
                    builder.setPositiveButton(R.string.action_ok, (dialogInterface, i) -> {
                        OrmCheck check = getCheck();
                        OrmCheck postedCheck;
                        try {
                            CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
                            // With the shared-pending preference on, the cash register is cleared,
                            // so the parked check carries no register.
                            boolean createPendingChecksAsCommon = OrmPreferences.CreatePendingChecksAsCommon.get();
                            if (createPendingChecksAsCommon) check.setCashRegister(null);
                            check.setStatus(OrmCheckStatus.Pending);
                            check.setClosed(false);
                            // The amount is set from the lines right before posting, because the
                            // stored amount is not kept up to date while editing.
                            check.setAmount(OrmCheck.OrmProductItem.fetchAmountWithVat(check.getProductItemList(), getCheck().isAmountIncludeVat()));
                            // makePosted returns the posted check, and that returned object is
                            // what gets scheduled for sync, printed and named in the snackbar.
                            postedCheck = checkDao.makePosted(check, DocumentDao.PostMode.POST);
                            boolean syncPendingChecks = OrmPreferences.SyncPendingChecks.get();
                            // Sync of parked checks is scheduled only when the preference asks for
                            // it.
                            if (syncPendingChecks) {
                                SyncJob.schedule(postedCheck);
                            }
                            // Check for Kitchen printer
                            BasicPrinter kitchenPrinter = (BasicPrinter) EquipmentHelper.instance()
                                    .getByType(EquipmentHelper.EquipmentType.KITCHEN_PRINTER);
                            // When a kitchen printer is configured, the user is also offered a
                            // kitchen print of the posted check.
                            if (kitchenPrinter != null) {
                                AlertDialog.Builder builderKitchen = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                builderKitchen.setTitle(R.string.question_are_you_sure);
                                builderKitchen.setMessage(R.string.question_print_to_kitchen);
                                builderKitchen.setPositiveButton(R.string.action_yes, (dialogInterfaceKitchen, which) -> {
                                    // The print result arrives through the observer: success shows
                                    // a snackbar, and an error shows an alert only while the
                                    // activity is in front.
                                    kitchenPrinter.print(postedCheck)
                                            .subscribe(new DisposableMaybeObserver<Object>() {
                                                @Override
                                                public void onSuccess(Object o) {
                                                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_printed_to_kitchen, Snackbar.LENGTH_LONG)
                                                            .show();
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    if (getOrmActivity() != null &&
                                                            !getOrmActivity().isPaused() &&
                                                            !getOrmActivity().isFinishing()) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                                        builder.setTitle(R.string.error);
                                                        builder.setMessage(StaticHelper.localizeThrowable(e));
                                                        builder.setNeutralButton(R.string.action_ok, null);
                                                        builder.show();
                                                    }
                                                }

                                                @Override
                                                public void onComplete() {
                                                }
                                            });
                                });
                                builderKitchen.setNegativeButton(R.string.action_no, null);
                                builderKitchen.show();
                            }
                        } catch (Exception e) {
                            // Any failure while parking keeps the current check in place, shows
                            // the reason, and skips opening a new check.
                            e.printStackTrace();
                            Utils.makeSnackBar(getCoordinatorLayout(),
                                    String.format(Locale.getDefault(), "Ошибка при проведении документа (Причина: %s)", StaticHelper.localizeThrowable(e)),
                                    Snackbar.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        // A new check opens only after a successful post, and the snackbar then
                        // names the posted one.
                        createNewCheck();
                        Utils.makeSnackBar(getCoordinatorLayout(),
                                getString(R.string.format_check_pended, StringHelper.toString(postedCheck)),
                                Snackbar.LENGTH_LONG)
                                .show();
                    });
                    builder.setNegativeButton(R.string.action_cancel, null);
                    builder.show();
                    return true;
                } else if (itemId == R.id.action_pending_check_list) {
                    // The pending list uses the by-type selection fragment with onlyPosted set to
                    // false, so unposted parked checks can be picked too.
                    Bundle args = new Bundle();
                    BundleHelper.put(getActivity(), args, "pagination", false);
                    BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_pick_pending_check));
                    BundleHelper.put(getActivity(), args, "fragmentClasses", CheckSelectionByTypeFragment.class.getName());
                    Bundle extras = new Bundle();
                    BundleHelper.put(getActivity(), extras, "checkType", getCheckType());
                    BundleHelper.put(getActivity(), extras, "onlyPosted", false);
                    BundleHelper.put(getActivity(), args, "fragmentExtras", extras);
                    Intent intent = new Intent(getContext(), ContainerActivity.class);
                    intent.putExtras(args);
                    // Request 6 returns the chosen check, which is rebound to the current employee
                    // and opened.
                    startActivityForResult(intent, 6);
                    return true;
                } else if (itemId == R.id.action_change_document_price_type) {
                    // Price type changes are refused on customer-order checks.
                    if (getCheck().getCustomerOrder() != null) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
                    } else {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "pagination", false);
                        BundleHelper.put(getActivity(), args, "title", getString(R.string.price_type_selection_activity_title));
                        BundleHelper.put(getActivity(), args, "fragmentClasses", PriceTypeSelectionFragment.class.getName());
                        Intent intent = new Intent(getContext(), ContainerActivity.class);
                        intent.putExtras(args);
                        // Request 5 returns the chosen price type, which then reprices every line.
                        startActivityForResult(intent, 5);
                    }
                    return true;
                } else if (itemId == R.id.action_clear_product_item_list) {
                    // Clearing an empty check only reports that there is nothing to remove.
                    if (getCheck().getProductItemList().isEmpty()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_remove, Snackbar.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.question_are_you_sure);
                        builder.setMessage(R.string.question_remove_all_product_items);
                        builder.setPositiveButton(R.string.action_ok, (dialogInterface, i) -> {
                            // The copies are taken before clear(), so undo can add them back.
                            // Example: three lines with two package barcodes are cleared, and undo
                            // restores the three lines first and then the two barcodes.
                            OrmCheck check = getCheck();
                            // Clear product item
                            List productItemList = new OrmCollection<>(check.getProductItemList());
                            check.getProductItemList().clear();
                            // Clear package barcode list
                            List packageBarcodeList = new OrmCollection<>(check.getPackageBarcodeItemList());
                            // Barcodes are cleared explicitly after the lines, so no package
                            // barcode outlives its line.
                            check.getPackageBarcodeItemList().clear();
                            // The snackbar reports how many lines were removed, using the size of
                            // the copied list.
                            Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_bulk_removed, productItemList.size()), Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.action_undo, undoView -> {
                                // Undo product items
                                getCheck().getProductItemList().addAll(productItemList);
                                getCheck().getPackageBarcodeItemList().addAll(packageBarcodeList);
                            });
                            snackbar.show();
                        });
                        builder.setNegativeButton(R.string.action_cancel, null);
                        builder.show();
                    }
                    return true;
                }
                // Items not handled above leave the menu selection unconsumed.
                return false;
            });
            // Show the menu
            popupMenu.show();
        });

        IconicsImageButton bnDocumentBase = view.findViewById(R.id.bn_document_base);
        // Tapping the base document button opens a picker of sales for this refund type; request 2
        // brings the chosen sale back.
        bnDocumentBase.setOnClickListener(v -> {
            Bundle args = new Bundle();
            BundleHelper.put(getActivity(), args, "pagination", false);
            BundleHelper.put(getActivity(), args, "title", StringHelper.toString(getCheckType()));
            BundleHelper.put(getActivity(), args, "fragmentClasses", CheckSelectionFragment.class.getName());

            Bundle extras = new Bundle();
            OrmCheckType newCheckType;
            // The sale type is derived from the refund type; other check types are told that a
            // base document is not allowed.
            if (getCheckType().equals(OrmCheckType.IncomeRefund)) {
                newCheckType = OrmCheckType.Income;
            } else if (getCheckType().equals(OrmCheckType.OutcomeRefund)) {
                newCheckType = OrmCheckType.Outcome;
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_document_base_check_type_prohibited, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Customer-order checks cannot change their base document.
            if (getCheck().getCustomerOrder() != null) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
            } else {
                BundleHelper.put(getActivity(), extras, "checkType", newCheckType);
                BundleHelper.put(getActivity(), args, "fragmentExtras", extras);
                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, 2);
            }
        });

        // A long press acts on the existing base: open shows it in the check activity, and clear
        // detaches it.
        bnDocumentBase.setOnLongClickListener(v -> {
            try {
                // The owner is read through the DAO layer, which can throw SQLException; such a
                // failure is printed and the press ends.
                OrmCheck owner = (OrmCheck) getCheck().getOwner();
                if (owner != null) {
                    PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnDocumentBase);
                    final MenuInflater menuInflater = popupMenu.getMenuInflater();
                    menuInflater.inflate(R.menu.popup_check_document_base, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(item -> {
                        final int itemId = item.getItemId();
                        if (itemId == R.id.action_open) {
                            Bundle args = new Bundle();
                            BundleHelper.put(getActivity(), args, "object", owner);
                            Intent intent = new Intent(getContext(), CheckActivity.class);
                            intent.putExtras(args);
                            startActivity(intent);
                            return true;
                        } else if (itemId == R.id.action_clear) {
                            // Clearing the base also empties everything copied from it: owner,
                            // partner, contract, card, coupon, customer order, and the product,
                            // payment, prepayment, loyalty and bonus lines.
                            OrmCheck check = getCheck();
                            check.setOwner(null);
                            check.setPartner(null);
                            check.setContract(null);
                            check.setLoyaltyCard(null);
                            check.setCoupon(null);
                            check.setCustomerOrder(null);
                            check.getProductItemList().clear();
                            check.getPaymentItemList().clear();
                            check.getPrepayItemList().clear();
                            check.getLoyaltyPolicyItemList().clear();
                            check.getBonusPointIncomeItemList().clear();
                            return true;
                        }
                        return false;
                    });
                    popupMenu.show();
                } else {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_to_pick_or_create_loyalty_card, Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        });

        IconicsImageButton bnApplyLoyaltyPolicy = view.findViewById(R.id.bn_apply_loyalty_policy);
        bnApplyLoyaltyPolicy.setOnClickListener(v -> {
            // Applying loyalty policies needs at least one line.
            if (!getCheck().getProductItemList().isEmpty()) {
                // The AllowLoyaltyPolicy constant is read again at tap time, so a change after the
                // last refreshUi is still honored.
                boolean allowLoyaltyPolicyApplying = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", Boolean.valueOf(false));
                if (allowLoyaltyPolicyApplying == false) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_loyalty_policy_disabled, Snackbar.LENGTH_LONG).show();
                } else if (getCheck().getCustomerOrder() != null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_precalculated_loyalty_policies, Snackbar.LENGTH_LONG).show();
                } else {
                    // Runs on an io thread and reuses a cached result when one exists; otherwise
                    // applyLoyaltyPolicy is called. A progress dialog covers the wait, and
                    // doFinally dismisses it after success or failure alike.
                    Single.just(true)
                            .subscribeOn(Schedulers.io())
                            .flatMap(aBoolean -> {
                                if (getLoyaltyPolicyApplyResult() != null) {
                                    return Single.just(getLoyaltyPolicyApplyResult());
                                } else {
                                    return CashRegisterHelper.instance().applyLoyaltyPolicy(getCheck(), true);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_apply_loyalty_policy, R.string.msg_please_wait_a_bit)))
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .doFinally(this::dismissDialog)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new DisposableSingleObserver<LoyaltyPolicyRepository.ResultCalculate>() {
                                @Override
                                public void onSuccess(LoyaltyPolicyRepository.ResultCalculate result) {
                                    // The stored result turns the icon active and is later passed
                                    // to payment; the info dialog shows it at once.
                                    setLoyaltyPolicyApplyResult(result);
                                    ProcessCheckLoyaltyPolicyInfoDialog dialog = ProcessCheckLoyaltyPolicyInfoDialog.newInstance(result);
                                    showDialog(dialog);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Errors are shown only while the fragment has an activity,
                                    // and are otherwise printed.
                                    if (getActivity() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                                        builder.setTitle(R.string.error);
                                        builder.setMessage(StaticHelper.localizeThrowable(e));
                                        builder.setNeutralButton(R.string.action_ok, null);
                                        builder.show();
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_add_product_item_to_check, Snackbar.LENGTH_LONG).show();
            }
        });

        // A long press on a cached result offers open, which shows the info dialog again, and
        // clear, which drops the result.
        bnApplyLoyaltyPolicy.setOnLongClickListener(v -> {
            if (getLoyaltyPolicyApplyResult() != null) {
                PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnApplyLoyaltyPolicy);
                final MenuInflater menuInflater = popupMenu.getMenuInflater();
                // The popup reuses the base document menu resource, which supplies the open and
                // clear items this handler expects.
                menuInflater.inflate(R.menu.popup_check_document_base, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    final int itemId = item.getItemId();
                    if (itemId == R.id.action_open) {
                        showDialog(ProcessCheckLoyaltyPolicyInfoDialog.newInstance(getLoyaltyPolicyApplyResult()));
                        return true;
                    } else if (itemId == R.id.action_clear) {
                        // On customer-order checks clear does nothing, because their precalculated
                        // results must stay.
                        if (getCheck().getCustomerOrder() == null) {
                            setLoyaltyPolicyApplyResult(null);
                        }
                        return true;
                    }
                    return false;
                });
                popupMenu.show();
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_click_to_apply_loyalty_policies, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        });

        IconicsImageButton bnCustomerOrder = view.findViewById(R.id.bn_customer_order);
        bnCustomerOrder.setOnClickListener(v -> {
            // The customer order cannot be picked here; the snackbar explains that it is set
            // automatically.
            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_customer_order_auto_set, Snackbar.LENGTH_LONG).show();
        });
        bnCustomerOrder.setOnLongClickListener(v -> {
            OrmCustomerOrder customerOrder = getCheck().getCustomerOrder();
            if (customerOrder != null) {
                PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnCustomerOrder);
                final MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.popup_check_customer_order, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    final int itemId = item.getItemId();
                    if (itemId == R.id.action_open) {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "object", customerOrder);
                        Intent intent = new Intent(getContext(), CreateReceiptCustomerOrderActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                        return true;
                    } else if (itemId == R.id.action_clear) {
                        // Clearing detaches the order, after which partner, card and discount
                        // changes are accepted again.
                        getCheck().setCustomerOrder(null);
                        return true;
                    }
                    return false;
                });
                popupMenu.show();
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_customer_order_not_defined, Snackbar.LENGTH_LONG)
                        .show();
            }
            return true;
        });

        // Runs after the catalog is attached and every listener is wired, so the button states
        // match the check present right now.
        refreshUi(view);

    }

    /**
     * Opens the cash register shift, validates gift cards, marks and the loyalty policy,
     * then passes the check on to the payment screen.
     */
    @Override
    public void process() {
        // One progress dialog serves every stage. It is shown at subscription, each stage changes
        // its title as it starts, and doFinally dismisses it at the end.
        ProgressDialogFragment $dialog = ProgressDialogFragment.newInstance(R.string.msg_opening_session, R.string.msg_please_wait_a_bit);
        // Cleared when the user acknowledges a marking error with OK, so the final error handler
        // does not show the same reason a second time.
        AtomicBoolean $showErrorAlertDialog = new AtomicBoolean(true);

        // Stage one: fetchCashRegisterShift's item is ignored and only its completion matters;
        // then openCashRegisterShift runs. A shift it emits goes on to continuePrint, while an
        // empty result falls through to switchIfEmpty.
        CashRegisterHelper.instance().fetchCashRegisterShift().ignoreElement().andThen(CashRegisterHelper.instance().openCashRegisterShift()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($ -> showDialog($dialog)).<OrmCashRegisterShift>flatMap($shift -> {
            // A null shift is turned into an empty Maybe, which leads to the current-shift
            // fallback.
            if ($shift == null)
                return Maybe.empty();
            else
                return Maybe.create($emitter -> {
                    // continuePrint is retried through a dialog. Continue pushes true into the
                    // retry subject so the print runs again; Skip errors the subject, which ends
                    // the retries with that error.
                    CashRegisterHelper.instance().continuePrint().observeOn(AndroidSchedulers.mainThread()).retryWhen($throwables -> $throwables.flatMap($throwable -> {
                        PublishSubject<Boolean> $subject = PublishSubject.create();
                        AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                        $alertDialogBuilder.setTitle(String.format("Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)", StaticHelper.localizeThrowable($throwable)));
                        $alertDialogBuilder.setMessage(StaticHelper.localizeThrowable($throwable));
                        $alertDialogBuilder.setPositiveButton(R.string.action_continue, ($d, $w) -> $subject.onNext(true));
                        $alertDialogBuilder.setNeutralButton(R.string.action_skip, ($d, $w) -> $subject.onError($throwable));
                        $alertDialogBuilder.show();

                        return $subject.toFlowable(BackpressureStrategy.LATEST);
                    })).subscribe(new DisposableCompletableObserver() {
                        // Pending output either completes or is skipped, and the shift is passed
                        // on in both cases.
                        @Override
                        public void onComplete() {
                            $emitter.onSuccess($shift);
                        }

                        @Override
                        public void onError(Throwable $e) {
                            // A skipped print error does not stop processing; the shift is emitted
                            // just as on success.
                            $emitter.onSuccess($shift);
                        }
                    });
                });
        }).switchIfEmpty(new Maybe<OrmCashRegisterShift>() {
            @Override
            protected void subscribeActual(@NonNull MaybeObserver<? super OrmCashRegisterShift> $emitter) {
                // When opening emitted nothing, the helper's current shift stands in, so later
                // stages always receive some shift object.
                $emitter.onSuccess(CashRegisterHelper.instance().getCurrentCashRegisterShift());
            }
        }).toSingle().flatMap($shift -> Single.<OrmCashRegisterShift>create($emitter -> {
            // Если присутствует подарочная карта, то проверяем ее продажу или возврат
            if (!GiftCardHelper.hasGiftCardProductItem(getCheck().getProductItemList())) {
                // Stage two runs only when a gift card line exists. Without one, the shift passes
                // straight through and the per-line checks below are not run.
                $emitter.onSuccess($shift);
                return;
            }

            // Проверка подарочных карт на возможность продажи или возврата
            Completable.create($subemitter -> {
                try {
                    // This block runs on an io thread and reads stock and payment balances through
                    // the project controllers.
                    ProjectHelper $helper = ProjectHelper.instance();
                    ProductDao $productDao = (ProductDao) $helper.getDao(OrmProduct.class);

                    for (OrmCheck.OrmProductItem $productItem : getCheck().getProductItemList()) {
                        OrmProduct $product = $productItem.getProduct();
                        // The allowed taxation set is re-read for each line. An empty set means
                        // every taxation type passes.
                        Set<OrmTaxationType> $availableTaxationTypeList = OrmPreferences.AvailableTaxationTypeList.get();

                        // A line whose taxation type is outside a non-empty allowed set makes the
                        // block show an alert and return.
                        if (!$availableTaxationTypeList.isEmpty() && $productItem.getTaxationType() != null && !$availableTaxationTypeList.contains($productItem.getTaxationType())) {
                            AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);

                            $alertDialogBuilder.setTitle("Ошибка СНО");
                            $alertDialogBuilder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type, StringHelper.toString($productItem.getTaxationType()), StringHelper.toString($product)));
                            $alertDialogBuilder.setPositiveButton(R.string.action_ok, null);
                            $alertDialogBuilder.show();

                            return;
                        }

                        // Only products of type GiftCard go through the checks below; other lines
                        // are skipped.
                        if ($product == null || !Objects.equal($product.getType(), OrmProductType.GiftCard))
                            continue;

                        // Gift card lines need a serial number, because the balances below are
                        // looked up by product and serial.
                        if ($productItem.getSerialNumber() == null) {
                            String $reason = getString(R.string.format_msg_gift_card_serial_number_not_found, StringHelper.toString($product));
                            $subemitter.onError(new RuntimeException($reason));
                            return;
                        }

                        // Проверка действительности подарочной карты
                        OrmValueValidator.ValidationResult $validationResult = $productDao.isGiftCardValid($product);

                        // The DAO's validity check fails the stage with its own reason text.
                        if (!$validationResult.isSuccess()) {
                            String $reason = $validationResult.getReason();
                            $subemitter.onError(new RuntimeException($reason));
                            return;
                        }

                        // Selling a card: the serial's stock is summed over all balance rows as of
                        // now, and a negative sum means the card was already sold. Example: rows
                        // of +1 and -2 sum to -1 and block the sale; a sum of 0 passes.
                        if (getCheckType().equals(OrmCheckType.Income)) {
                            LBFilter $filter = new LBFilter();
                            LBFilterWhere $where = $filter.getWhere();

                            $where.put("productId", OrmHelper.extractStringId($product));
                            $where.put("serialNumberId", OrmHelper.extractStringId($productItem.getSerialNumber()));

                            SerialNumberInStockController $controller = (SerialNumberInStockController) $helper.getController(OrmSerialNumberInStock.class);
                            List<OrmSerialNumberInStock> $balance = $controller.balance(DateTime.now(), $filter);
                            OrmDecimal $inStock = OrmDecimal.ZERO;

                            if ($balance != null && !$balance.isEmpty())
                                for (OrmSerialNumberInStock $object : $balance)
                                    $inStock = $inStock.add($object.getInStock());

                            if ($inStock.compareTo(OrmDecimal.ZERO) < 0) {
                                String $reason = getString(R.string.format_msg_it_is_impossible_to_sell_gift_card_because_it_has_already_been_sold, StringHelper.toString($product));
                                $subemitter.onError(new RuntimeException($reason));
                                return;
                            }
                        } else if (getCheckType().equals(OrmCheckType.IncomeRefund)) {
                            LBFilter $filter = new LBFilter();
                            LBFilterWhere $where = $filter.getWhere();

                            $where.put("giftCardId", OrmHelper.extractStringId($product));
                            $where.put("giftCardSerialNumberId", OrmHelper.extractStringId($productItem.getSerialNumber()));

                            GiftCardPaymentController $controller = (GiftCardPaymentController) $helper.getController(OrmGiftCardPayment.class);
                            List<OrmGiftCardPayment> $balance = $controller.balance(DateTime.now(), $filter);
                            OrmCurrencyNumber $amount = OrmCurrencyNumber.ZERO;

                            if ($balance != null && !$balance.isEmpty())
                                for (OrmGiftCardPayment $object : $balance)
                                    $amount = $amount.add($object.getAmount());

                            if ($amount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                                String $reason = getString(R.string.format_msg_it_is_impossible_to_refund_gift_card_because_it_has_already_been_used, StringHelper.toString($product));
                                $subemitter.onError(new RuntimeException($reason));
                                return;
                            }
                        }
                    }

                    // All lines passed, so the stage completes and the shift moves on.
                    $subemitter.onComplete();
                } catch (Exception $e) {
                    $e.printStackTrace();
                    // An unexpected exception fails the whole chain, and the final onError shows
                    // it.
                    $subemitter.onError($e);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($ -> post(() -> $dialog.setDialogTitle(getString(R.string.msg_fetch_gift_card_info_plural)))).subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // On completion the shift is handed to the marking stage.
                    $emitter.onSuccess($shift);
                }

                @Override
                public void onError(Throwable $e) {
                    // A gift card failure ends the chain, and no payment screen opens.
                    $emitter.onError($e);
                }
            });
        })).flatMap($shift -> Single.<OrmCashRegisterShift>create($emitter -> {
            // Stage three, step one: every marked product line must have all its package barcodes
            // listed. The first incomplete line fails the chain with a message naming its product.
            for (OrmCheck.OrmProductItem $productItem : getCheck().getProductItemList()) {
                OrmProduct $product = $productItem.getProduct();

                // Если требуется маркировка, но не все марки указаны
                if (($product != null) && $product.isMarking() && !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), $productItem)) {
                    String $message = String.format(Locale.getDefault(), "Марка не указана для \"%s\"", StringHelper.toString($product));
                    $emitter.onError(new Exception($message));
                    return;
                }
            }

            // With no package barcodes there is nothing to validate, and the shift passes on.
            if (getCheck().getPackageBarcodeItemList().isEmpty()) {
                $emitter.onSuccess($shift);
                return;
            }

            // Set when the user chooses to go ahead despite a failed validation and the marks were
            // buffered successfully. onErrorComplete then turns the final error into completion.
            AtomicBoolean $skipValidationMarks = new AtomicBoolean(false);

            // validateMarks runs on io, and failures go to a retry dialog: Retry pushes true and
            // runs the validation again.
            CashRegisterHelper.instance().validateMarks(getCheck()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($ -> post(() -> $dialog.setDialogTitle(getString(R.string.msg_validation_marks)))).retryWhen($throwables -> $throwables.flatMap($throwable -> {
                PublishSubject<Boolean> $subject = PublishSubject.create();
                AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                $alertDialogBuilder.setTitle(R.string.error);
                $alertDialogBuilder.setMessage(String.format("Не удалось проверить маркировку (Причина: %s)", StaticHelper.localizeThrowable($throwable)));
                $alertDialogBuilder.setPositiveButton(R.string.action_retry, ($d, $w) -> $subject.onNext(true));

                // Going ahead anyway is offered only when the preference allows processing after a
                // failed marking validation. The button label says "sell" for sale types and
                // "refund" for refund types.
                if (OrmPreferences.AllowProcessCheckIfMarkingValidationFailed.get()) {
                    int $resourceId = 0;

                    if (getCheck().getType().equals(OrmCheckType.Income) || getCheck().getType().equals(OrmCheckType.Outcome))
                        $resourceId = R.string.action_still_sell;
                    else if (getCheck().getType().equals(OrmCheckType.IncomeRefund) || getCheck().getType().equals(OrmCheckType.OutcomeRefund))
                        $resourceId = R.string.action_still_refund;

                    // Going ahead first adds the marks to a buffer. Only a successful buffering
                    // sets the skip flag; either way the subject errors, ending the retries.
                    $alertDialogBuilder.setNeutralButton($resourceId, ($d, $w) -> CashRegisterHelper.instance().addMarksToBuffer(getCheck()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($dd -> post(() -> $dialog.setDialogTitle(getString(R.string.msg_add_marks_to_buffer)))).ignoreElement().subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            $skipValidationMarks.set(true);
                            $subject.onError($throwable);
                        }

                        @Override
                        public void onError(Throwable $e) {
                            // A failed buffering leaves the flag false, so the original validation
                            // error still fails the chain.
                            $skipValidationMarks.set(false);
                            $subject.onError($throwable);
                        }
                    }));
                }

                // OK ends the retries with the error and marks the final alert as not needed.
                $alertDialogBuilder.setNegativeButton(R.string.action_ok, ($d, $w) -> {
                    $showErrorAlertDialog.set(false);
                    $subject.onError($throwable);
                });
                $alertDialogBuilder.show();

                return $subject.toFlowable(BackpressureStrategy.LATEST);
            })).onErrorComplete($throwable -> $skipValidationMarks.get()).ignoreElement().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Reached after a successful validation, or after a failed one that was
                    // buffered and skipped.
                    $emitter.onSuccess($shift);
                }

                @Override
                public void onError(Throwable $e) {
                    $emitter.onError($e);
                }
            });
        })).flatMap($shift -> Single.<OrmCashRegisterShift>create($emitter -> {
            // Stage four is skipped when loyalty policies are disabled.
            if (!ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", false)) {
                $emitter.onSuccess($shift);
                return;
            }

            // Refund checks skip the calculation; their bonus points are derived from the base
            // check in onSuccess instead.
            if (getCheckType().equals(OrmCheckType.IncomeRefund) || getCheckType().equals(OrmCheckType.OutcomeRefund)) {
                $emitter.onSuccess($shift);
                return;
            }

            // A customer-order check whose discounts were already calculated keeps them without a
            // new request.
            if (getCheck().getCustomerOrder() != null && getCheck().isDiscountsCalculated()) {
                $emitter.onSuccess($shift);
                return;
            }

            // applyLoyaltyPolicy is retried through a dialog: Retry runs it again, and Skip errors
            // the subject, so the chain continues without discounts.
            CashRegisterHelper.instance().applyLoyaltyPolicy(getCheck(), true).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($ -> post(() -> $dialog.setDialogTitle(getString(R.string.msg_apply_loyalty_policy)))).retryWhen($throwables -> $throwables.flatMap($throwable -> {
                PublishSubject<Boolean> $subject = PublishSubject.create();
                AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                $alertDialogBuilder.setTitle(R.string.error);
                $alertDialogBuilder.setMessage(String.format("Не удалось рассчитать скидки, проверьте соединение с сетью интернет и нажмите 'Повторить', или пропустите этап расчета скидок, в этом случае скидки не будут применены (Причина: %s)", StaticHelper.localizeThrowable($throwable)));
                $alertDialogBuilder.setPositiveButton(R.string.action_retry, ($d, $w) -> $subject.onNext(true));
                $alertDialogBuilder.setNeutralButton(R.string.action_skip, ($d, $w) -> $subject.onError($throwable));
                $alertDialogBuilder.show();

                return $subject.toFlowable(BackpressureStrategy.LATEST);
            })).flatMap($result -> {
                // The result is cached even when it carries no messages, so it reaches the payment
                // activity.
                setLoyaltyPolicyApplyResult($result);

                // Server messages, when present, are shown in a dialog that cannot be cancelled,
                // and the chain waits for OK before going on.
                List<String> $messageList = $result != null && $result.getData() != null ? $result.getData().getMessageList() : null;

                if ($messageList == null || $messageList.isEmpty())
                    return Single.just(true);

                PublishSubject<Boolean> $subject = PublishSubject.create();
                AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                $alertDialogBuilder.setCancelable(false);
                $alertDialogBuilder.setTitle(R.string.msg_loyalty_policy_message_list);
                // Messages are separated by a blank line, and null entries are skipped.
                $alertDialogBuilder.setMessage(Joiner.on("\r\n\r\n").skipNulls().join($messageList));
                $alertDialogBuilder.setNeutralButton(R.string.action_ok, ($d, $w) -> $subject.onComplete());
                $alertDialogBuilder.show();

                // The subject only completes, so first(true) emits its default value true when OK
                // is pressed.
                return $subject.first(true);
            }).ignoreElement().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    $emitter.onSuccess($shift);
                }

                @Override
                public void onError(Throwable $e) {
                    // A failed or skipped calculation still lets the check go on to payment,
                    // without a new loyalty result.
                    $emitter.onSuccess($shift);
                }
            });
        })).doFinally(this::dismissDialog).subscribe(new DisposableSingleObserver<OrmCashRegisterShift>() {
            @Override
            public void onSuccess(@NonNull OrmCashRegisterShift $result) {
                OrmCheck $check = getCheck();

                // The seller settled by the process button is written now, so it is null when the
                // press found no employee.
                $check.setSeller(getSeller());
                // The final amount is fixed from the lines just before payment, using the same
                // VAT-inclusion rule as the button label.
                $check.setAmount(OrmCheck.OrmProductItem.fetchAmountWithVat($check.getProductItemList(), $check.isAmountIncludeVat()));

                // Refund checks carry no loyalty results of their own. Instead, their bonus points
                // are derived from the base sale's lines.
                if ($check.getType().equals(OrmCheckType.IncomeRefund) || $check.getType().equals(OrmCheckType.OutcomeRefund)) {
                    LoyaltyPolicyController.clearLoyaltyPolicyResult($check);

                    OrmCheck $baseCheck = null;

                    try {
                        $baseCheck = (OrmCheck) $check.getOwner();
                    } catch (SQLException $e) {
                        $e.printStackTrace();
                    }

                    if ($baseCheck != null) {
                        // Base lines are grouped by the hash of product, feature and unit, the
                        // same key used to match each refund line.
                        ImmutableListMultimap<Integer, OrmCheck.OrmProductItem> $baseCheckProductItemListMultimap = Multimaps.index($baseCheck.getProductItemList(), $productItem -> Objects.hashCode($productItem.getProduct(), $productItem.getFeature(), $productItem.getUnit()));
                        OrmCurrencyNumber $bonusPointRefund = OrmCurrencyNumber.ZERO;
                        OrmCurrencyNumber $bonusPointRefundConverted = OrmCurrencyNumber.ZERO;

                        for (OrmCheck.OrmProductItem $productItem : $check.getProductItemList()) {
                            Collection<OrmCheck.OrmProductItem> $baseProductItemList = $baseCheckProductItemListMultimap.get(Objects.hashCode($productItem.getProduct(), $productItem.getFeature(), $productItem.getUnit()));

                            if ($baseProductItemList != null) {
                                for (OrmCheck.OrmProductItem $baseProductItem : $baseProductItemList) {
                                    OrmCurrencyNumber $baseBonusPointOutcome = $baseProductItem.getBonusPointOutcome();
                                    OrmCurrencyNumber $baseBonusPointOutcomeConverted = $baseProductItem.getBonusPointOutcomeConverted();

                                    OrmDecimal $baseQuantity = $baseProductItem.getQuantity();
                                    OrmDecimal $quantity = $productItem.getQuantity();

                                    // Each matching base line returns its spent bonus points
                                    // scaled by returned over base quantity. Example: a base line
                                    // spent 30 points on 3 units, so returning 1 unit adds 30 × 1
                                    // / 3 = 10.
                                    $bonusPointRefund = $bonusPointRefund.add($baseBonusPointOutcome.multiply($quantity).divide($baseQuantity));
                                    $bonusPointRefundConverted = $bonusPointRefundConverted.add($baseBonusPointOutcomeConverted.multiply($quantity).divide($baseQuantity));
                                }
                            }
                        }

                        $check.setBonusPointRefund($bonusPointRefund);
                        $check.setBonusPointRefundConverted($bonusPointRefundConverted);

                        // The base check's accrued bonus points are grouped by the same product,
                        // feature and unit key.
                        ImmutableListMultimap<Integer, OrmCheck.OrmBonusPointIncomeItem> $baseIncomeCheckBonusPointIncomeItemListMultimap = Multimaps.index($baseCheck.getBonusPointIncomeItemList(), $item -> Objects.hashCode($item.getProduct(), $item.getFeature(), $item.getUnit()));

                        for (OrmCheck.OrmProductItem $productItem : $check.getProductItemList()) {
                            Collection<OrmCheck.OrmProductItem> $baseProductItemList = $baseCheckProductItemListMultimap.get(Objects.hashCode($productItem.getProduct(), $productItem.getFeature(), $productItem.getUnit()));

                            if ($baseProductItemList == null)
                                continue;

                            Collection<OrmCheck.OrmBonusPointIncomeItem> $incomeCheckBonusPointIncomeItemList = $baseIncomeCheckBonusPointIncomeItemListMultimap.get(Objects.hashCode($productItem.getProduct(), $productItem.getFeature(), $productItem.getUnit()));

                            if ($incomeCheckBonusPointIncomeItemList == null || $incomeCheckBonusPointIncomeItemList.isEmpty())
                                continue;

                            // Here the base quantity is the total of all matching base lines, so
                            // each accrual is split over all of them together.
                            OrmDecimal $baseQuantity = OrmDecimal.ZERO;

                            for (OrmCheck.OrmProductItem $baseProductItem : $baseProductItemList)
                                $baseQuantity = $baseQuantity.add($baseProductItem.getQuantity());

                            // Example: base lines of 2 and 3 units accrued 50 points, so returning
                            // 1 unit creates an item of 50 × 1 / 5 = 10.
                            OrmDecimal $quantity = $productItem.getQuantity();

                            for (OrmCheck.OrmBonusPointIncomeItem $incomeCheckBonusPointIncomeItem : $incomeCheckBonusPointIncomeItemList) {
                                // Each new item has a fresh id and this check as owner. It copies
                                // the program and dates from the base accrual, and the product,
                                // feature and unit from the refund line.
                                OrmCheck.OrmBonusPointIncomeItem $bonusPointIncomeItem = new OrmCheck.OrmBonusPointIncomeItem();

                                $bonusPointIncomeItem.setId(UUID.randomUUID());
                                $bonusPointIncomeItem.setOwner($check);
                                $bonusPointIncomeItem.setLoyaltyProgram($incomeCheckBonusPointIncomeItem.getLoyaltyProgram());
                                $bonusPointIncomeItem.setProduct($productItem.getProduct());
                                $bonusPointIncomeItem.setFeature($productItem.getFeature());
                                $bonusPointIncomeItem.setUnit($productItem.getUnit());
                                $bonusPointIncomeItem.setStartedAt($incomeCheckBonusPointIncomeItem.getStartedAt());
                                $bonusPointIncomeItem.setExpiredAt($incomeCheckBonusPointIncomeItem.getExpiredAt());
                                $bonusPointIncomeItem.setAmount($incomeCheckBonusPointIncomeItem.getAmount().multiply($quantity).divide($baseQuantity));

                                $check.getBonusPointIncomeItemList().add($bonusPointIncomeItem);
                            }
                        }
                    }
                }

                // The payment activity receives the check and the cached loyalty result. Request 1
                // brings back the outcome.
                Bundle $bundle = new Bundle();
                BundleHelper.put(getActivity(), $bundle, "object", $check);
                BundleHelper.put(getActivity(), $bundle, "loyaltyPolicyApplyResult", getLoyaltyPolicyApplyResult());

                Intent $intent = new Intent(getContext(), ProcessCheckPaymentActivity.class);

                $intent.putExtras($bundle);
                startActivityForResult($intent, 1);
            }

            @Override
            public void onError(@NonNull Throwable $e) {
                // Errors are shown unless the marking dialog already showed them or the fragment
                // has no activity.
                if ($showErrorAlertDialog.get() && getActivity() != null) {
                    AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);

                    $alertDialogBuilder.setTitle(R.string.error);
                    $alertDialogBuilder.setMessage(StaticHelper.localizeThrowable($e));
                    $alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                    $alertDialogBuilder.show();
                } else
                    $e.printStackTrace();
            }
        });
    }

    @Override
    public void onResume() {
        // Subscriptions are made here and depend on the check current at resume time. The
        // observers below move them whenever the check is replaced.
        super.onResume();

        // Registers for scanner and camera events, which land in the two @Subscribe handlers.
        ElderenPlatform.instance().getEventBus().register(this);

        // Listens for sync results, which redraw the toolbar icons.
        SyncService.instance().addListener(this);

        // The three field observers and the list observer are registered on the check's line list;
        // onInsert adds the field observers to each new line afterwards.
        if (getCheck() != null) {
            registerObserver((List) getCheck().getProductItemList(), (Object) productItemDiscountFieldObserver);
            registerObserver((List) getCheck().getProductItemList(), (Object) productItemPriceQuantityFieldObserver);
            registerObserver((List) getCheck().getProductItemList(), (Object) productItemAmountWithVatFieldObserver);
            registerObserver((Observable) getCheck().getProductItemList(), (Object) productItemListObserver);
        }

        // Watches the activity's "object" value. When the check is replaced, the line observers
        // move from the old check to the new one and the toolbar is redrawn.
        registerObserver(getOrmActivity().getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "object";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                // The old check's lines lose their field observers one by one, and its list loses
                // the list observer.
                if (oldValue != null) {
                    OrmCheck oldCheck = (OrmCheck) oldValue;

                    for (OrmCheck.OrmProductItem productItem : oldCheck.getProductItemList()) {
                        unregisterObserver(productItem, productItemDiscountFieldObserver);
                        unregisterObserver(productItem, productItemPriceQuantityFieldObserver);
                        unregisterObserver(productItem, productItemAmountWithVatFieldObserver);
                    }

                    unregisterObserver((Observable) oldCheck.getProductItemList(), (Object) productItemListObserver);
                }

                if (newValue != null) {
                    OrmCheck newCheck = (OrmCheck) newValue;
                    registerObserver((List) newCheck.getProductItemList(), (Object) productItemDiscountFieldObserver);
                    registerObserver((List) newCheck.getProductItemList(), (Object) productItemPriceQuantityFieldObserver);
                    registerObserver((List) newCheck.getProductItemList(), (Object) productItemAmountWithVatFieldObserver);
                    registerObserver((Observable) newCheck.getProductItemList(), (Object) productItemListObserver);
                }

                // The view may be gone when the check changes, so the redraw is guarded.
                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (oldValue != null) {
                    OrmCheck oldCheck = (OrmCheck) oldValue;

                    for (OrmCheck.OrmProductItem productItem : oldCheck.getProductItemList()) {
                        unregisterObserver(productItem, productItemDiscountFieldObserver);
                        unregisterObserver(productItem, productItemPriceQuantityFieldObserver);
                        unregisterObserver(productItem, productItemAmountWithVatFieldObserver);
                    }

                    unregisterObserver((Observable) oldCheck.getProductItemList(), (Object) productItemListObserver);
                }

                if (newValue != null) {
                    // onPut registers on getCheck() rather than on newValue; both name the check
                    // just stored.
                    registerObserver((List) getCheck().getProductItemList(), (Object) productItemDiscountFieldObserver);
                    registerObserver((List) getCheck().getProductItemList(), (Object) productItemPriceQuantityFieldObserver);
                    registerObserver((List) getCheck().getProductItemList(), (Object) productItemAmountWithVatFieldObserver);
                    registerObserver((Observable) getCheck().getProductItemList(), (Object) productItemListObserver);
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }
        });

        // A non-null seller closes any open dialog, such as the seller dialog, and runs process().
        // A null seller, as set by the process button, does nothing.
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "seller";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                if (newValue != null) {
                    dismissDialog();
                    process();
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (newValue != null) {
                    dismissDialog();
                    process();
                }
            }
        });

        // Applies the check-wide manual discount to all lines, subject to the contract's manual
        // discount limit.
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "discount";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                // A null value counts as zero, which removes every line's manual discount.
                OrmDecimal discount = newValue == null ? OrmDecimal.ZERO : (OrmDecimal) newValue;

                OrmPartnerContract contract = getCheck().getContract();
                // The contract limit is stored as a fraction and shown multiplied by 100. Example:
                // with a limit of 0.1 the warning shows 10, and a discount of 0.15 is refused,
                // leaving the lines unchanged.
                if (contract != null && contract.isLimitManualDiscount() && discount.compareTo(contract.getManualDiscountLimit()) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(getString(R.string.format_msg_manual_discount_limit_warning,
                            NumberHelper.roundFormat(contract.getManualDiscountLimit().multiply(OrmCurrencyNumber.valueOf(100)))));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                    return;
                }

                // Every line gets the same manual percent, replacing any per-line manual discount,
                // and its amount is recomputed at once.
                for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
                    productItem.setManualDiscountPercent(discount);
                    OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                // Same rule as onChange, applied when the value is first stored.
                OrmDecimal discount = newValue == null ? OrmDecimal.ZERO : (OrmDecimal) newValue;

                OrmPartnerContract contract = getCheck().getContract();
                if (contract != null && contract.isLimitManualDiscount() && discount.compareTo(contract.getManualDiscountLimit()) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(getString(R.string.format_msg_manual_discount_limit_warning,
                            NumberHelper.roundFormat(contract.getManualDiscountLimit().multiply(OrmCurrencyNumber.valueOf(100)))));
                    builder.setNeutralButton(R.string.action_ok, null);
                    builder.show();
                    return;
                }

                for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
                    productItem.setManualDiscountPercent(discount);
                    OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }
        });

        // When the cached loyalty result becomes null or is removed, the policy results stored on
        // the check are cleared too, so discounts never outlive the calculation that produced
        // them.
        registerObserver(getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
            @Override
            public String getKey() {
                return "loyaltyPolicyApplyResult";
            }

            @Override
            public void onChange(String key, Object oldValue, Object newValue) {
                if (newValue == null) {
                    LoyaltyPolicyController.clearLoyaltyPolicyResult(getCheck());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            @Override
            public void onPut(String key, Object oldValue, Object newValue) {
                if (newValue == null) {
                    LoyaltyPolicyController.clearLoyaltyPolicyResult(getCheck());
                }

                if (getView() != null) {
                    refreshUi(getView());
                }
            }

            // Removal is treated like a null value.
            @Override
            public void onRemove(String key, Object oldValue) {
                LoyaltyPolicyController.clearLoyaltyPolicyResult(getCheck());

                if (getView() != null) {
                    refreshUi(getView());
                }
            }
        });

        // Header fields that drive icons (partner, note, loyalty card, owner) redraw the toolbar
        // when they change. The observer is attached to the check current at resume time.
        registerObserver(getCheck(), new OrmKeyValueObserver<OrmCheck, Object>() {
            @Override
            public void onChange(OrmCheck object, String property, Object oldValue, Object newValue) {
                switch (property) {
                    case "partner":
                    case "note":
                    case "loyalty_card":
                    case "owner_id": {
                        if (getView() != null) {
                            refreshUi(getView());
                        }
                    }
                    break;
                }
            }
        });

        // The total is refreshed after resuming, in case lines changed while the fragment was
        // paused.
        updateProcessButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registrations in onResume. The other observers are registered through
        // registerObserver and are left to the base class.
        ElderenPlatform.instance().getEventBus().unregister(this);
        SyncService.instance().removeListener(this);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> fields) {
        // Only OK results carry a selection; anything else lands in the else branch, which
        // restores the display and shows a reported exception.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: { // check closed
                    // A disposable host receives the closed check and the print flag as its
                    // result, and the activity finishes.
                    if (isDisposable()) {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "printCommodityCheck", fields.unsafeGet("printCommodityCheck", false));
                        BundleHelper.put(getActivity(), args, "check", getCheck());
                        Intent result = new Intent();
                        result.putExtras(args);
                        getOrmActivity().setResult(Activity.RESULT_OK, result);
                        getOrmActivity().finish();
                    } else {
                        // The closed check is kept before createNewCheck replaces it, so the
                        // commodity receipt can still be printed from it.
                        OrmCheck tempCheck = getCheck();
                        createNewCheck();
                        // The payment screen reports whether a commodity receipt was requested;
                        // the default is false.
                        boolean printCommodityCheck = fields.unsafeGet("printCommodityCheck", false);
                        if ((tempCheck != null) && printCommodityCheck) {
                            try {
                                ProjectHelper projectHelper = ProjectHelper.instance();
                                CheckDao checkDao = (CheckDao) projectHelper.getDao(OrmCheck.class);
                                // The closed check is reloaded from the database, so the print
                                // uses what was actually saved.
                                checkDao.refresh(tempCheck);
                                PrintTemplateDao printTemplateDao = (PrintTemplateDao) projectHelper.getDao(OrmPrintTemplate.class);
                                // Printing needs the predefined "CommodityCheck" template; without
                                // one, nothing is printed.
                                OrmPrintTemplate printTemplate = printTemplateDao.getPredefined("CommodityCheck");
                                if (printTemplate != null) {
                                    HashMap<String, Object> printParams = new HashMap<>();
                                    printParams.put("object", tempCheck);
                                    // The amount is also written out in words as rubles for the
                                    // template.
                                    printParams.put("amountInWords", NumberHelper.russianRubles(tempCheck.getAmount()));
                                    OrmCurrencyNumber discountAmount = OrmCheck.OrmProductItem.fetchDiscount(tempCheck.getProductItemList(), tempCheck.isAmountIncludeVat());
                                    // The discount total is passed only when positive, so the
                                    // template can leave out the discount row.
                                    if (discountAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                                        printParams.put("discountAmount", discountAmount);
                                    }
                                    printParams.put("useVat", VatRateHelper.isUseVat(tempCheck.getOrganization()));
                                    // VAT is grouped by rate, and the template receives the
                                    // entries of that map.
                                    printParams.put("vatAmountByRate", OrmCheck.OrmProductItem.fetchVatAmountByRate(tempCheck.getProductItemList(), tempCheck.isAmountIncludeVat()).entrySet());
                                    String strPrintTemplate = printTemplateDao.compile(printTemplate, printParams);
                                    PrintHelper.print(getOrmActivity(), StringHelper.toString(tempCheck), strPrintTemplate);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_closed, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                }
                case 2: { // sales document selected as the base of the check
                    OrmCheck saleDocument = (OrmCheck) fields.unsafeGet("object");
                    if (saleDocument != null) {
                        // Only sale checks (Income or Outcome) can serve as a refund base;
                        // anything else is reported and ignored.
                        if (!saleDocument.getType().equals(OrmCheckType.Income)
                                && !saleDocument.getType().equals(OrmCheckType.Outcome)) {
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_document_base_prohibited, StringHelper.toString(saleDocument.getType())), Snackbar.LENGTH_LONG).show();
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
                            // Subquery of the ids of posted, closed checks of this refund type
                            // that already point to the chosen sale.
                            returnedChecks.selectRaw("id");
                            returnedChecks
                                    .where()
                                    .eq("posted", true).and()
                                    .eq("type", getCheckType()).and()
                                    .eq("status", OrmCheckStatus.Closed).and()
                                    .eq("owner_id", saleDocument.getId());
                            QueryBuilder<OrmCheck.OrmProductItem, UUID> returnedProductItems = productItemDao.queryBuilder();
                            // Quantities already refunded are summed per product, feature, unit
                            // and VAT rate. SQLite's total() returns a real number, and 0.0 when
                            // the group has no values.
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
                                // Raw rows are mapped back into line objects by column name, so
                                // the usual getters work on the aggregates.
                                OrmCheck.OrmProductItem productItem = productItemDao.getRawRowMapper().mapRow(returnedProductItemList.getColumnNames(), item);
                                // The lookup key ignores VAT rate and uses the same product,
                                // feature and unit hash as the sale lines below.
                                int key = Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit());
                                returnedProductItemByKeyList.put(key, productItem);
                            }
                            // endregion
                            // region Fill up remaining products

                            List<OrmCheck.OrmProductItem> newProductItems = new ArrayList<>();
                            for (OrmCheck.OrmProductItem productItem : saleDocument.getProductItemList()) {
                                int key = Objects.hashCode(productItem.getProduct(), productItem.getFeature(), productItem.getUnit());
                                OrmCheck.OrmProductItem returnedProductItem = returnedProductItemByKeyList.get(key);
                                // Remaining quantity is the sold quantity minus the refunded one,
                                // floored at zero. Example: 5 sold and 2 refunded earlier leaves
                                // 3; 2 sold and 2 refunded gives 0, and the line is skipped.
                                OrmDecimal quantity = (OrmDecimal) productItem.getQuantity().subtract(returnedProductItem != null ?
                                        returnedProductItem.getQuantity() : OrmDecimal.ZERO).max(OrmDecimal.ZERO);
                                if (quantity.compareTo(OrmDecimal.ZERO) > 0) {
                                    OrmProduct product = productItem.getProduct();
                                    OrmCheck.OrmProductItem newProductItem = new OrmCheck.OrmProductItem();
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
                                    // The price carries the sale's discount, so refund lines repay
                                    // the effective price with no separate discount.
                                    newProductItem.setPrice(OrmCheck.OrmProductItem.fetchPriceWithDiscount(productItem, getCheck().isAmountIncludeVat()));
                                    newProductItem.setTaxationType(productItem.getTaxationType());
                                    // Amounts are computed before the lines join the check; the
                                    // insert observer recomputes them again anyway.
                                    OrmCheck.OrmProductItem.updateProductItemAmount(newProductItem, getCheck().isAmountIncludeVat());
                                    newProductItems.add(newProductItem);
                                }
                            }
                            // When nothing remains to refund, the current check is left untouched.
                            if (newProductItems.isEmpty()) {
                                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_have_been_fully_refunded, Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            // endregion
                            // region Payment options

                            QueryBuilder<OrmCheck.OrmPaymentItem, UUID> returnedPaymentItems = paymentItemDao.queryBuilder();
                            // Payments already refunded are summed per payment type, gift card and
                            // serial, in the same way as the products.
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
                                // Each of the three payment amounts is reduced and floored at zero
                                // independently. Example: a sale paid 300, of which 100 was
                                // refunded, leaves 200.
                                OrmCurrencyNumber amount = (OrmCurrencyNumber) paymentItem.getAmount().subtract(returnedPaymentItem != null ?
                                        returnedPaymentItem.getAmount() : OrmCurrencyNumber.ZERO).max(OrmCurrencyNumber.ZERO);
                                OrmCurrencyNumber giftCardAmount = (OrmCurrencyNumber) paymentItem.getGiftCardAmount().subtract(returnedPaymentItem != null ?
                                        returnedPaymentItem.getGiftCardAmount() : OrmCurrencyNumber.ZERO).max(OrmCurrencyNumber.ZERO);
                                OrmCurrencyNumber giftCardAmountReserve = (OrmCurrencyNumber) paymentItem.getGiftCardAmountReserve().subtract(returnedPaymentItem != null ?
                                        returnedPaymentItem.getGiftCardAmountReserve() : OrmCurrencyNumber.ZERO).max(OrmCurrencyNumber.ZERO);
                                // A payment row is kept when any of its three amounts remains
                                // positive.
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
                            // Prepayments are matched by document and order type and id; amounts
                            // already refunded are subtracted.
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
                                // Only positive remainders become prepayment lines of the refund.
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
                            // A check that already had a base is emptied first. A check without
                            // one keeps any lines the user entered, and the copies are appended.
                            if (newCheck.getOwner() != null) {
                                // Очистка табличных частей и др.
                                newCheck.getPackageBarcodeItemList().clear();
                                newCheck.getProductItemList().clear();
                                newCheck.getPaymentItemList().clear();
                                newCheck.getPrepayItemList().clear();
                                newCheck.getLoyaltyPolicyItemList().clear();
                                newCheck.getBonusPointIncomeItemList().clear();
                            }
                            // The header takes the sale's partner, contract, loyalty card and
                            // customer order, so the refund follows the original sale.
                            newCheck.setOwner(saleDocument);
                            newCheck.setPartner(saleDocument.getPartner());
                            newCheck.setContract(saleDocument.getContract());
                            newCheck.setLoyaltyCard(saleDocument.getLoyaltyCard());
                            newCheck.setCustomerOrder(saleDocument.getCustomerOrder());
                            // Adding the lines fires the insert observer as one bulk change, so no
                            // marking prompt opens.
                            newCheck.getProductItemList().addAll(newProductItems);
                            newCheck.getPaymentItemList().addAll(newPaymentItems);
                            newCheck.getPrepayItemList().addAll(newPrepayItems);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            saleDocument.setOwner(null);
                            // The error names the chosen sale.
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_error_document_base, StringHelper.toString(saleDocument)), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 3: // partner selected
                    try {
                        OrmPartner partner = (OrmPartner) fields.unsafeGet("object");
                        // A missing selection is reported, and the check keeps its partner.
                        if (partner == null) {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_partner_not_defined, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // region Contract

                        getCheck().setPartner(partner);
                        // The contract is looked up for the new partner and the check's
                        // organization among the customer contract types.
                        PartnerContractDao partnerContractDao = (PartnerContractDao) ProjectHelper.instance().getDao(OrmPartnerContract.class);
                        getCheck().setContract(partnerContractDao.fetchApplicableContract(
                                getCheck().getPartner(),
                                getCheck().getOrganization(),
                                false, partnerContractDao.getContractTypeListForCustomer(), null));
                        // endregion
                        // region LoyaltyCard

                        LoyaltyCardDao loyaltyCardDao = (LoyaltyCardDao) ProjectHelper.instance().getDao(OrmLoyaltyCard.class);
                        // Exactly one card for the partner is attached automatically. Zero cards,
                        // or several, leave the check without a card.
                        List<OrmLoyaltyCard> loyaltyCards = loyaltyCardDao.getByPartner(partner);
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
                        // The card must be valid, its kind must exist and be valid, and the
                        // current time must fall within the kind's start and expiry dates. Any
                        // failure shows a snackbar and changes nothing.
                        OrmLoyaltyCard loyaltyCard = (OrmLoyaltyCard) fields.unsafeGet("object");
                        if (loyaltyCard != null) {
                            if ((loyaltyCard.getStatus() != null)
                                    && loyaltyCard.getStatus().equals(OrmLoyaltyCardStatus.Valid)) {
                                OrmLoyaltyCardKind loyaltyCardKind = (OrmLoyaltyCardKind) loyaltyCard.getOwner();
                                if (loyaltyCardKind != null) {
                                    if ((loyaltyCardKind.getStatus() != null)
                                            && loyaltyCardKind.getStatus().equals(OrmLoyaltyCardKindStatus.Valid)) {
                                        // region Дата старта (с)

                                        if ((loyaltyCardKind.getStartedAt() != null)
                                                && loyaltyCardKind.getStartedAt().isAfter(DateTime.now())) {
                                            // A kind whose start date lies in the future is not
                                            // active yet.
                                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_not_activated, Snackbar.LENGTH_LONG).show();
                                            return;
                                        }
                                        // endregion
                                        // region Дата старта (по)

                                        if ((loyaltyCardKind.getExpiredAt() != null)
                                                && loyaltyCardKind.getExpiredAt().isBefore(DateTime.now())) {
                                            // A kind whose expiry date has passed can no longer be
                                            // used.
                                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_expired, Snackbar.LENGTH_LONG).show();
                                            return;
                                        }
                                        // endregion
                                        setLoyaltyPolicyApplyResult(null);
                                        // The cached loyalty result was dropped just before, so
                                        // the new card triggers a fresh calculation later.
                                        getCheck().setLoyaltyCard(loyaltyCard);
                                        // A personalized card overrides manual discounts, which
                                        // are reset to zero on every line, and brings its own
                                        // partner and contract.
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
                                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), Snackbar.LENGTH_LONG).show();
                                        return;
                                    }
                                } else {
                                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), Snackbar.LENGTH_LONG).show();
                                    return;
                                }
                            } else {
                                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_not_selected, Snackbar.LENGTH_LONG).show();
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
                            // The chosen price type is stored for new lines and applied to every
                            // existing line, which is then repriced and recomputed.
                            setProductItemPriceType(priceType);
                            ProjectHelper projectHelper = ProjectHelper.instance();
                            ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);
                            for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
                                productItem.setPriceType(priceType);
                                productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));
                                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
                            }
                            // The customer display is refreshed only for fragments of the Income
                            // type, and shows the whole check when it has lines.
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
                        // A duration of -1 equals Snackbar.LENGTH_SHORT.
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
                            // A parked check may come from another register, so it is rebound to
                            // the current employee's organization, register and warehouse.
                            // Taxation types are recomputed per line; without an employee it opens
                            // as stored.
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
                        // The picked check becomes current through openCheck, which resets the
                        // discount, price type and loyalty cache.
                        openCheck(check);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A payment screen left without OK returns to editing, so the display shows the check
            // again.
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
            // A child activity can pass back an exception under "exception", which is shown when
            // possible.
            Throwable ex = (Throwable) fields.unsafeGet("exception");
            if (ex != null) {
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


    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Hardware scanner data is wrapped as a camera scan event, so both input paths share one
        // handler.
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            // Scans are ignored while any dialog of this fragment is visible, so a scan typed into
            // a dialog does not also add a line.
            OrmDialogFragment dialog = getDialogFragment();
            if (dialog != null && dialog.isVisible()) {
                return;
            }

            String barcode = event.getBarcode();
            if (barcode == null || barcode.isEmpty()) return;

            // A barcode can resolve to a product, a loyalty card, or neither; both results are
            // handled below.
            BarcodeHelper.BarcodeParseResult parseResult = BarcodeHelper.parse(barcode);

            if (parseResult == null) {
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                return;
            }

            ProjectHelper projectHelper = ProjectHelper.instance();

            ProductDao productDao = (ProductDao) projectHelper.getDao(OrmProduct.class);
            ProductPriceDao productPriceDao = (ProductPriceDao) projectHelper.getDao(OrmProductPrice.class);

            BarcodeHelper.ProductParseResult productParseResult = parseResult.getProductBarcodeParseResult();
            if (productParseResult != null && productParseResult.getProduct() != null) {
                OrmProduct product = productParseResult.getProduct();
                OrmProductFeature feature = productParseResult.getFeature();
                OrmProductUnit unit = productParseResult.getUnit();
                // Without a unit in the barcode, the product's own unit is used.
                if (product != null && unit == null) {
                    unit = product.getUnit();
                }
                OrmProductSeries series = productParseResult.getSeries();
                OrmSerialNumber serialNumber = productParseResult.getSerialNumber();
                MarkingCode markingCode = productParseResult.getMarkingCode();

                // A marking code already present in the check is rejected before any line is
                // touched.
                if (markingCode != null) {
                    if (OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItem(getCheck().getPackageBarcodeItemList(), markingCode) != null) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_marking_item_already_exists, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
                OrmCheck.OrmProductItem productItem = null;
                // For marked products, the first matching line still missing package barcodes
                // takes the new mark, so a scan fills that line before a new one is made.
                if (product.isMarking()) {
                    OrmCollection<OrmCheck.OrmProductItem> productItems = OrmCheck.OrmProductItem.findProductItemList(getCheck().getProductItemList(),
                            product, feature, unit, serialNumber);
                    OrmCollection<OrmCheck.OrmProductItem> filtered = new OrmCollection<>(Collections2.filter(productItems, i -> {
                        return !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), i);
                    }));
                    if (!filtered.isEmpty()) {
                        productItem = filtered.get(0);
                    }
                }
                // Otherwise any line with the same product, feature, unit and serial number is
                // reused.
                if (productItem == null) {
                    productItem = OrmCheck.OrmProductItem.findProductItem(getCheck().getProductItemList(),
                            product, feature, unit, serialNumber);
                }
                // A new line gets a fresh id, the product's VAT rate, and the price type chosen in
                // the more menu; a null price type falls to the DAO's price lookup.
                if (productItem == null) {
                    productItem = new OrmCheck.OrmProductItem();
                    productItem.setId(UUID.randomUUID());
                    productItem.setProduct(product);
                    productItem.setFeature(feature);
                    productItem.setUnit(unit);
                    productItem.setVatRate(VatRateHelper.fetchVatRate(getCheck().getOrganization(), product));
                    productItem.setSeries(series);
                    productItem.setSerialNumber(serialNumber);
                    productItem.setPriceType(getProductItemPriceType());
                    productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));

                    // A zero or negative price is refused unless prices may be edited by hand.
                    if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) <= 0 && !OrmPreferences.AllowProductItemChangePrice.get()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Serial-numbered products start at 1, products whose weight is set by hand at
                    // 0, and the rest at the default quantity preference. Example: with a default
                    // of 1, a plain product starts at 1.
                    productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(product.isUseSerialNumbers() ? 1 :
                            (productItem.getProduct() != null && productItem.getProduct().isWeightCanManuallySet()) ? 0
                                    : OrmPreferences.DefaultProductItemQuantity.get().intValue())));
                    productItem.setTaxationType(
                            productDao.getProductTaxationType(product, OrmPreferences.DefaultTaxationType.get(),
                                    OrmPreferences.AvailableTaxationTypeList.get()));
                    // A taxation type outside a non-empty allowed set stops the scan with an
                    // alert.
                    Set<OrmTaxationType> availableTaxationTypes = OrmPreferences.AvailableTaxationTypeList.get();
                    if (!availableTaxationTypes.isEmpty() && productItem.getTaxationType() != null && !availableTaxationTypes.contains(productItem.getTaxationType())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                        builder.setTitle("Ошибка СНО");
                        builder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type,
                                StringHelper.toString(productItem.getTaxationType()), StringHelper.toString(product)));
                        builder.setPositiveButton(R.string.action_ok, null);
                        builder.show();
                        return;
                    }
                } else if (product.isMarking() && markingCode != null
                        && !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), productItem)) {
                    // The same value is re-announced as a quantity change. Old and new are the
                    // same object, so the price and quantity observer skips the recalculation and
                    // loyalty reset and only refreshes the total.
                    productItem.notifyFieldChanged("quantity", productItem.getQuantity(), productItem.getQuantity(), true);
                } else {
                    // Serial-numbered products stay at quantity 1, while other products add one
                    // per scan.
                    if (product.isUseSerialNumbers()) {
                        productItem.setQuantity(OrmDecimal.ONE);
                    } else {
                        productItem.setQuantity(productItem.getQuantity().add(OrmDecimal.ONE));
                    }
                }

                // The amount is recomputed here because a new line has no observers yet.
                OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());

                if (product.isMarking() && markingCode != null) {
                    // A line that already holds all its marks takes no further marking code.
                    if (OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), productItem)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_product_item_already_has_marking_item, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = new OrmCheck.OrmPackageBarcodeItem();
                    packageBarcodeItem.setId(UUID.randomUUID());
                    // The barcode item is bound to its line, so removing the line also removes the
                    // item.
                    packageBarcodeItem.setBindingKey(productItem);
                    packageBarcodeItem.setProduct(productItem.getProduct());
                    packageBarcodeItem.setFeature(productItem.getFeature());
                    packageBarcodeItem.setUnit(productItem.getUnit());
                    packageBarcodeItem.setSeries(productItem.getSeries());
                    packageBarcodeItem.setBarcode(barcode);
                    packageBarcodeItem.setGtin(markingCode.getGtin());
                    packageBarcodeItem.setSerial(markingCode.getSerial());
                    getCheck().getPackageBarcodeItemList().add(packageBarcodeItem);
                }

                // Only a line not yet in the check is added. The add fires onInsert as a single
                // change, which may open the marking prompt.
                if (!getCheck().getProductItemList().contains(productItem)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_added, StringHelper.toString(productItem)), Snackbar.LENGTH_LONG).show();
                    getCheck().getProductItemList().add(productItem);
                }

                // нулевое количество (например, весовой товар) — открываем карточку позиции
                if (productItem.getQuantity().equals(OrmDecimal.ZERO)) {
                    showDialog(CheckProductItemFragment.newInstance(getCheck().getProductItemList().indexOf(productItem), isPrepaidCheck()));
                }
            }

            // A loyalty card barcode goes through the same status and date checks as the card
            // picker.
            BarcodeHelper.LoyaltyCardParseResult loyaltyCardParseResult = parseResult.getLoyaltyCardBarcodeParseResult();
            if (loyaltyCardParseResult != null && loyaltyCardParseResult.getLoyaltyCard() != null) {
                OrmLoyaltyCard loyaltyCard = loyaltyCardParseResult.getLoyaltyCard();
                if (loyaltyCard.getStatus() == null || !loyaltyCard.getStatus().equals(OrmLoyaltyCardStatus.Valid)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), Snackbar.LENGTH_LONG).show();
                    return;
                }

                OrmLoyaltyCardKind loyaltyCardKind = (OrmLoyaltyCardKind) loyaltyCard.getOwner();
                if (loyaltyCardKind == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (loyaltyCardKind.getStatus() == null || !loyaltyCardKind.getStatus().equals(OrmLoyaltyCardKindStatus.Valid)) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_loyalty_card_invalid, StringHelper.toString(loyaltyCard)), Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (loyaltyCardKind.getStartedAt() != null && loyaltyCardKind.getStartedAt().isAfter(DateTime.now())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_not_activated, Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (loyaltyCardKind.getExpiredAt() != null && loyaltyCardKind.getExpiredAt().isBefore(DateTime.now())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_loyalty_card_expired, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // The card is attached even when the same barcode also named a product.
                getCheck().setLoyaltyCard(loyaltyCard);

                // A personalized card brings its own partner and contract and resets manual
                // discounts on every line.
                if (loyaltyCardKind.isPersonalized()) {
                    getCheck().setPartner(loyaltyCard.getPartner());

                    PartnerContractDao partnerContractDao = (PartnerContractDao) projectHelper.getDao(OrmPartnerContract.class);
                    getCheck().setContract(
                            partnerContractDao.fetchApplicableContract(getCheck().getPartner(),
                                    getCheck().getOrganization(), false, partnerContractDao.getContractTypeListForCustomer(), null));

                    for (OrmCheck.OrmProductItem i : getCheck().getProductItemList()) {
                        i.setManualDiscountPercent(OrmDecimal.ZERO);
                        OrmCheck.OrmProductItem.updateProductItemAmount(i, getCheck().isAmountIncludeVat());
                    }
                }

                // Any cached loyalty result is dropped, since the card affects the calculation.
                setLoyaltyPolicyApplyResult(null);
            }

            // A barcode that produced neither a product nor a card is reported as not found.
            if (productParseResult == null || productParseResult.getProduct() == null) {
                if (loyaltyCardParseResult == null || loyaltyCardParseResult.getLoyaltyCard() == null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure during the scan shows an alert when the activity is present, and is
            // otherwise dropped.
            if (getOrmActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.format_cant_read_barcode, StaticHelper.localizeThrowable(e)));
                builder.setNeutralButton(R.string.action_ok, null);
                builder.show();
            }
        }
    }

    @Override
    public void onServiceCallback(final int resultCode, final Intent intent, int what, Bundle extras) {
        // Only callbacks with what equal to zero that come from a GetCommand, and only while
        // resumed with a view, redraw the toolbar.
        if (what != 0) return;
        if (!SyncService.instance().check(intent, GetCommand.class)) return;
        if (!isResumed()) return;
        View root = getView();
        if (root == null) return;

        refreshUi(root);
    }

	/**
	 * Product catalog grid for picking goods into the check held by the parent under "object".
	 * Each product is shown with its stock when stock tracking is on.
	 * Product grid whose cards reflect the check's lines. Card view holders are found by product
	 * hashCode as item id.
	 */
	public static class ProductListFragment extends OrmGridFragment<ProductSelectionItem> {
		
		/**
		 * A per-class preference key holding whether the catalog shows only products in stock. The
		 * select statement reads it on each query, and the filter dialog writes it.
		 */
		public static final OrmPreference.OrmBooleanPreference FilterShowOnlyInStock = new OrmPreference.OrmBooleanPreference(ProductListFragment.class.getSimpleName() + ":filter:show_only_in_stock", false);

        // перерисовывает карточки старого и нового товара при смене товара в позиции
        private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {
            // When a line's product changes, the cards of both the old and the new product are
            // rebound, so their badges match the lines.
            @Override
            public void onChange(OrmCheck.OrmProductItem item, String field, Object oldValue, Object newValue) {
                if (field != null && field.equals("product")) {
                    CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                    CheckProductItemSelectionViewFactory.ViewHolder oldHolder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                            .getPageView().getRecyclerView().findViewHolderForItemId(oldValue.hashCode());
                    if (oldHolder != null) {
                        viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                ProductListFragment.this.getAdapter().getItem(oldHolder.getBindingAdapterPosition()),
                                oldHolder, oldHolder.getBindingAdapterPosition());
                    }
                    CheckProductItemSelectionViewFactory.ViewHolder newHolder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                            .getPageView().getRecyclerView().findViewHolderForItemId(newValue.hashCode());
                    if (newHolder != null) {
                        viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                ProductListFragment.this.getAdapter().getItem(newHolder.getBindingAdapterPosition()),
                                newHolder, newHolder.getBindingAdapterPosition());
                    }
                }
            }
        };

        // синхронизирует карточки товаров с изменениями списка позиций чека
        private ObservableList.ListObserver<OrmCheck.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmProductItem>() {
            @Override
            public void onChange(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                // A changed line rebinds its product's card; cards scrolled off screen have no
                // holder and are skipped.
                CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        CheckProductItemSelectionViewFactory.ViewHolder holder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                                .getPageView().getRecyclerView().findViewHolderForItemId(change.value.getProduct().hashCode());
                        if (holder != null) {
                            viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                    ProductListFragment.this.getAdapter().getItem(holder.getBindingAdapterPosition()),
                                    holder, holder.getBindingAdapterPosition());
                        }
                    }
                }
            }

            @Override
            public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                // An added line rebinds its product's card and flips it to the back side.
                CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    OrmProduct product = change.value.getProduct();
                    if (product != null) {
                        CheckProductItemSelectionViewFactory.ViewHolder holder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                                .getPageView().getRecyclerView().findViewHolderForItemId(product.hashCode());
                        if (holder != null) {
                            viewFactory.disableVisibleManagment();
                            viewFactory.bindViewHolder(ProductListFragment.this.getActivity(), ProductListFragment.this.getAdapter(),
                                    ProductListFragment.this.getAdapter().getItem(holder.getBindingAdapterPosition()),
                                    holder, holder.getBindingAdapterPosition());
                            viewFactory.enableVisibleManagment();
                            if (holder.itemView.getAnimation() != null) {
                                holder.itemView.clearAnimation();
                            }
                            // The flip runs only while the back side is hidden, so a card already
                            // showing it is not flipped again.
                            if (holder.vwBack.getVisibility() == View.GONE) {
                                FlipAnimation animation = new FlipAnimation(holder.vwFace, holder.vwBack);
                                holder.itemView.startAnimation(animation);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> changes) {
                CheckProductItemSelectionViewFactory viewFactory = (CheckProductItemSelectionViewFactory) ProductListFragment.this.getAdapter().getViewFactory();
                for (ObservableList.Change<OrmCheck.OrmProductItem> change : changes) {
                    if (change.value.getProduct() != null) {
                        // The item id is the product's hashCode, the same id the other handlers
                        // use.
                        long itemId = change.value.getProduct().hashCode();
                        CheckProductItemSelectionViewFactory.ViewHolder holder = (CheckProductItemSelectionViewFactory.ViewHolder) ProductListFragment.this.getCurrentPage()
                                .getPageView().getRecyclerView().findViewHolderForItemId(itemId);
                        if (holder != null) {
                            // When another line with the same product, feature and unit remains,
                            // the card is only rebound. The reverse flip runs only when the
                            // product left the check.
                            if (OrmCheck.OrmProductItem.findProductItem(ProductListFragment.this.getCheck().getProductItemList(),
                                    change.value.getProduct(), change.value.getFeature(), change.value.getUnit()) != null) {
                                ProductListFragment.this.getAdapter().bindViewHolder(holder, holder.getBindingAdapterPosition());
                                continue;
                            }
                            viewFactory.disableVisibleManagment();
                            ProductListFragment.this.getAdapter().bindViewHolder(holder, holder.getBindingAdapterPosition());
                            viewFactory.enableVisibleManagment();
                            FlipAnimation animation = new FlipAnimation(holder.vwFace, holder.vwBack);
                            animation.reverse();
                            if (holder.itemView.getAnimation() != null) {
                                holder.itemView.clearAnimation();
                            }
                            holder.itemView.startAnimation(animation);
                        }
                    }
                }
            }
        };

		private OrmPriceType getProductItemPriceType() {
			return (OrmPriceType) getParentValue("productItemPriceType");
		}

		private void setProductItemPriceType(OrmPriceType productItemPriceType) {
			setParentValue("productItemPriceType", productItemPriceType);
		}

		/**
		 * The same parent key as the outer fragment, so the catalog always works on the current
		 * check.
		 */
		private OrmCheck getCheck() {
			return (OrmCheck) getParentValue("object");
		}

		/**
		 * Unlike the outer fragment, this version expects a current check.
		 */
		private boolean isPrepaidCheck() {
			return !getCheck().getPrepayItemList().isEmpty();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
            // Group display is switched on before the base onCreate runs.
            setShowGroups(true);
			super.onCreate(savedInstanceState);
			
			OrmActivity activity = getOrmActivity();

			// The title is set both on the fragment toolbar and on the action bar: a saved check
			// by its name, an unsaved one by its type.
			if (getCheck() != null && activity != null && activity.getSupportActionBar() != null) {

				try
				{
					CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);

					if (checkDao.idExists(getCheck().getId()))
					{
						setToolbarTitle(StringHelper.toString(getCheck()));
						activity.getSupportActionBar().setTitle(StringHelper.toString(getCheck()));
					}
					else
					{
						setToolbarTitle(StringHelper.toString(getCheck().getType()));
						activity.getSupportActionBar().setTitle(StringHelper.toString(getCheck().getType()));
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}

			// The catalog query selects from ProductSelectionItem through the select statement
			// below.
			OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(this.getActivity(), ProductSelectionItem.class);

			adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<ProductSelectionItem, UUID>>() {
				@Override
				public QueryBuilder<ProductSelectionItem, UUID> select(QueryBuilder<ProductSelectionItem, UUID> itemQuery) throws Exception {
					Where<ProductSelectionItem, UUID> itemWhere = itemQuery.where();

					// Deleted products and those marked unknown are excluded.
					itemWhere.eq("deleted", false).and().eq("unknown", false);

					// With stock tracking on, the products are left-joined to their summed stock
					// and reserve.
					if (OrmPreferences.AllowProductInStock.get())
					{
						// Left-join the products with their stock totals, taken from the check's warehouse
						// unless overall stock is to be shown
						ProductSelectionItemDao productDao = (ProductSelectionItemDao) ProjectHelper.instance().getDao(ProductSelectionItem.class);
						ProductInStockDao productInStockDao = (ProductInStockDao) ProjectHelper.instance().getDao(OrmProductInStock.class);
						
						QueryBuilder<OrmProductInStock, UUID> inStockQuery = productInStockDao.queryBuilder();

						// The stock query becomes a subquery joined into the product query.
						inStockQuery.subquery();
						
						inStockQuery.selectRaw("product");
						// total() sums as a real number and gives 0.0 for an empty group.
						inStockQuery.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_stock", "in_stock"));
						inStockQuery.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", "in_reserve", "in_reserve"));

						Where<OrmProductInStock, UUID> inStockWhere = inStockQuery.where();

						// Unless the overall stock is shown, stock is limited to the check's
						// warehouse, or to rows without a warehouse when the check has none.
						if (!OrmPreferences.ShowOverallProductInStock.get())
						{
							if (getCheck() != null && getCheck().getWarehouse() != null)
							{
								inStockWhere.eq("warehouse", getCheck().getWarehouse());
							}
							else
							{
								inStockWhere.isNull("warehouse");
							}
						}
						
						QueryBuilder<ProductSelectionItem, UUID> productQuery = productDao.queryBuilder();
						
						productQuery.selectColumns("id");
						productQuery.setWhere(itemWhere);

						// and() is added only when a warehouse clause exists, so the product
						// filter joins it correctly.
						if (inStockWhere.getClauseStackLevel() > 0)
						{
							inStockWhere.and();
						}
						
						// Stock rows are limited to products passing the same deleted and unknown
						// filter.
						inStockWhere.in("product", productQuery);
						
						inStockQuery.groupBy("product");
						
						if (FilterShowOnlyInStock.get()) {
							// With the in-stock filter on, groups whose summed stock is not
							// positive are dropped from the subquery.
							inStockQuery.having(String.format(Locale.getDefault(), "total(%s) > 0", "in_stock"));
						}
						
						// Stock and reserve default to 0 for products without stock rows, and
						// price is always 0 in this list.
						itemQuery.selectRaw("`product`.*",
								"ifnull(`product_in_stock`.`in_stock`, 0) as in_stock",
								"ifnull(`product_in_stock`.`in_reserve`, 0) as in_reserve", "0 as price");
						
						// Only ELEMENT rows join stock, so groups keep null stock, which ifnull
						// turns into 0.
						itemQuery.join("`product`.`element_type` = 'ELEMENT' AND `product`.`id` = `product_in_stock`.`product`", inStockQuery, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND);

						itemQuery.groupBy("id");
						
						if (FilterShowOnlyInStock.get()) {
							// With the filter on, groups are always kept, while elements need
							// positive stock.
							itemQuery.having("`product`.`element_type` = 'GROUP' OR total(`product_in_stock`.`in_stock`) > 0");
						}
					}
					else
					{
						// Without stock tracking, stock and reserve are selected as constant
						// zeros.
						itemQuery.selectRaw("*");
						itemQuery.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_stock"));
						itemQuery.selectRaw(String.format(Locale.getDefault(), "0 as %s", "in_reserve"));
					}

					return itemQuery;
				}
			});

			adapter.setSearchingStatement(new ProductQuerySearchStatement<>());

			adapter.setViewFactory(new CheckProductItemSelectionViewFactory(this));
			adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<ProductSelectionItem>() {
				@Override
				public void onClick(final ProductSelectionItem item, View view, int position) {
					// Taps on groups do nothing here.
					if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
						try
						{
							final ProductDao productDao = (ProductDao) ProjectHelper.instance().getDao(OrmProduct.class);
							final ProductPriceDao productPriceDao = (ProductPriceDao) ProjectHelper.instance().getDao(OrmProductPrice.class);
							
							// A product already in the check opens its line editor instead of
							// adding a second line; the match ignores feature and unit.
							OrmCheck.OrmProductItem productItem = OrmCheck.OrmProductItem.findProductItem(getCheck().getProductItemList(), item, null, null);
							
							if (productItem != null) {
								CheckProductItemFragment checkProductItemFragment = CheckProductItemFragment.newInstance(getCheck().getProductItemList().indexOf(productItem), isPrepaidCheck());
								
								showDialog(checkProductItemFragment);
								
								return;
							}
							
							productItem = new OrmCheck.OrmProductItem();
							
							productItem.setId(UUID.randomUUID());
							productItem.setProduct(item);
							productItem.setFeature(null);
							productItem.setUnit(item.getUnit());
							// The price type comes from the check header, unlike the scanner path,
							// which uses the price type chosen in the more menu.
							productItem.setPriceType(getCheck().getPriceType());
							productItem.setVatRate(VatRateHelper.fetchVatRate(getCheck().getOrganization(), item));
							// The starting quantity follows the same rule as a scan: 1 for serial
							// numbers, 0 for hand-set weight, otherwise the default.
							productItem.setQuantity(OrmDecimal.valueOf(Integer.valueOf(item.isUseSerialNumbers() ? 1 : (item.isWeightCanManuallySet() ? 0 : OrmPreferences.DefaultProductItemQuantity.get().intValue()))));
							productItem.setPrice(productPriceDao.fetchPrice(getCheck(), productItem));
							productItem.setTaxationType(productDao.getProductTaxationType(item, OrmPreferences.DefaultTaxationType.get(), OrmPreferences.AvailableTaxationTypeList.get()));
							
							Set<OrmTaxationType> taxationTypeSet = OrmPreferences.AvailableTaxationTypeList.get();
							
							// A taxation type outside a non-empty allowed set stops the tap with
							// an alert, and no line is added.
							if (!taxationTypeSet.isEmpty() && productItem.getTaxationType() != null && !taxationTypeSet.contains(productItem.getTaxationType())) {
								AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
								
								errorDialogBuilder.setTitle("Ошибка СНО");

								errorDialogBuilder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type, StringHelper.toString(productItem.getTaxationType()), StringHelper.toString(productItem.getProduct())));
								
								errorDialogBuilder.setPositiveButton(R.string.action_ok, null);
								
								errorDialogBuilder.show();

								return;
							}
							
							OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
							
							// The line is added only with a positive price or when price editing
							// is allowed.
							if (productItem.getPrice().compareTo(OrmCurrencyNumber.ZERO) > 0 || OrmPreferences.AllowProductItemChangePrice.get()) {
								getCheck().getProductItemList().add(productItem);
							} else {
								Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_price_type_not_found, Snackbar.LENGTH_SHORT).show();
								return;
							}
							
							// A zero quantity, as for weighted goods, opens the line editor at
							// once.
							if (productItem.getQuantity().equals(OrmDecimal.ZERO)) {
								CheckProductItemFragment checkProductItemFragment = CheckProductItemFragment.newInstance(getCheck().getProductItemList().indexOf(productItem), isPrepaidCheck());
								
								showDialog(checkProductItemFragment);
								
								return;
							}
						}
						catch (SQLException e)
						{
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onLongClick(ProductSelectionItem item, View view, int position) {
					// A long press on an element opens its product card; groups are ignored.
					if (item.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {

						Bundle bundle = new Bundle();
						
						BundleHelper.put(getActivity(), bundle, "object", item);

						Intent intent = new Intent(getContext(), ProductActivity.class);
						
						intent.putExtras(bundle);

						startActivity(intent);
					}
				}
			});

			setAdapter(adapter);
			
			setEmptyAdapter(new DefaultEmptyAdapter() {

				@Override
				public Drawable getIcon() {
					return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_package).color(getColor()).sizeDp(100);
				}

				@Override
				public String getTitle() {
					return getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
				}

				@Override
				public String getSubtitle() {
					return  getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();

			// The line observers are attached to the current check's list. The observer below
			// moves them when the check is replaced.
			registerObserver((List) getCheck().getProductItemList(), productItemFieldObserver);
			registerObserver((Observable) getCheck().getProductItemList(), productItemListObserver);

			registerObserver(getOrmActivity().getDataHolder(), new ObservableMap.MapObserver<String, Object>() {
				@Override
				public String getKey() {
					return "object";
				}

				@Override
				public void onChange(String s, Object oldValue, Object newValue) {

					if (oldValue != null) {
						OrmCheck oldItem = (OrmCheck) oldValue;

						for (OrmCheck.OrmProductItem productItem : oldItem.getProductItemList())
						{
							unregisterObserver(productItem, productItemFieldObserver);
						}

						unregisterObserver((Observable) oldItem.getProductItemList(), productItemListObserver);
					}

					if (newValue != null) {
						OrmCheck newItem = (OrmCheck) newValue;

						registerObserver((List) newItem.getProductItemList(), productItemFieldObserver);
						registerObserver((Observable) newItem.getProductItemList(), productItemListObserver);
					}

					// The catalog query is reloaded because badges and warehouse stock depend on
					// the check.
					getAdapter().reload().subscribe(new DisposableReloadObserver());
				}

				@Override
				public void onPut(String s, Object oldValue, Object newValue) {
					if (oldValue != null) {

						OrmCheck oldItem = (OrmCheck) oldValue;

						for (OrmCheck.OrmProductItem productItem : oldItem.getProductItemList())
						{
							unregisterObserver(productItem, productItemFieldObserver);
						}

						unregisterObserver((Observable) oldItem.getProductItemList(), productItemListObserver);
					}

					if (newValue != null) {
						registerObserver((List) getCheck().getProductItemList(), productItemFieldObserver);
						registerObserver((Observable) getCheck().getProductItemList(), productItemListObserver);
					}

					getAdapter().reload().subscribe(new DisposableReloadObserver());
				}
			});
		}

		public static class FilterDialog extends OrmDialogFragment
		{
			public static FilterDialog newInstance()
			{
				return new FilterDialog();
			}

			/**
			 * Read from the parent's value holder, with false as the fallback.
			 */
			private boolean isProductInStockEnabled()
			{
				return getParentValue("isProductInStockEnabled", Boolean.valueOf(false));
			}

			/**
			 * The value is unboxed, so it must be set first; onViewCreated does so from the
			 * preference.
			 */
			public boolean isShowOnlyInStock() {
				return (Boolean) getValue("showOnlyInStock");
			}

			public void setShowOnlyInStock(boolean isShowOnlyInStock) {
				setValue("showOnlyInStock", isShowOnlyInStock);
			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				return inflater.inflate(R.layout.dialog_product_item_selection_filter, container, false);
			}

			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);

				// The checkbox starts from the stored preference.
				setShowOnlyInStock(FilterShowOnlyInStock.get());

				Toolbar toolbar = view.findViewById(R.id.toolbar);

				toolbar.setTitle(R.string.msg_filter);
				toolbar.setNavigationIcon(R.drawable.ic_action_close);
				// Both the close icon and a tap on the toolbar dismiss the dialog.
				toolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

				toolbar.setOnClickListener( v -> {
					getDialog().dismiss();
				});

				OrmCheckBoxView cbShowOnlyInStock = view.findViewById(R.id.cb_show_only_in_stock);

				// The checkbox writes straight into the preference, which the catalog query reads
				// on its next reload.
				cbShowOnlyInStock.register(new OrmMapObservable(getDataHolder(), "showOnlyInStock"), (value, value2) -> {
					FilterShowOnlyInStock.set(value2);
				}, null);

				// The checkbox is hidden unless the parent reports that stock is enabled.
				cbShowOnlyInStock.setVisibility(isProductInStockEnabled() ? View.VISIBLE : View.GONE);
			}
		}
	}

    /**
     * Grid of the current check's lines. It offers actions for a free-price product, camera
     * scanning and bulk product selection, and a delete mode with undo.
     */
    public static class ProductItemListFragment extends OrmGridFragment<OrmCheck.OrmProductItem>
    {
		/**
		 * Request code of the bulk selection activity; onFragmentResult replaces all lines with
		 * its result.
		 */
		private static final int ACTIVITY_REQUEST_PRODUCT_SELECTION = 10;

		private BarcodeScannerFragment getBarcodeScannerFragment() {
			return (BarcodeScannerFragment) getValue("barcodeScannerFragment");
		}

		private void setBarcodeScannerFragment(BarcodeScannerFragment barcodeScannerFragment) {
			setValue("barcodeScannerFragment", barcodeScannerFragment);
		}

		private OrmPriceType getProductItemPriceType() {
			return (OrmPriceType) getParentValue("productItemPriceType");
		}

		private void setProductItemPriceType(OrmPriceType productItemPriceType) {
			setParentValue("productItemPriceType", productItemPriceType);
		}

		private OrmCheck getCheck() {
			return (OrmCheck) getParentValue("object");
		}

		private boolean isPrepaidCheck() {
			return !getCheck().getPrepayItemList().isEmpty();
		}

		/**
		 * Any field change redraws the row of that line, found by its index in the list.
		 */
		private OrmKeyValueObserver<OrmCheck.OrmProductItem, Object> productItemFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmProductItem, Object>() {

			@Override
			public void onChange(OrmCheck.OrmProductItem productItem, String s, Object oldValue, Object newValue) {
				getAdapter().notifyItemChanged(getCheck().getProductItemList().indexOf(productItem));
			}
		};

		private ObservableList.ListObserver<OrmCheck.OrmProductItem> productItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmProductItem>() {

			@Override
			public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> collection) {
				for (ObservableList.Change<OrmCheck.OrmProductItem> change : collection) {
					// New lines get the row observer, and the grid reloads.
					registerObserver(change.value, productItemFieldObserver);
				}

				getAdapter().reload().subscribe(new DisposableReloadObserver());

				post(() -> {
					// Scrolls to the last line after posting, because the reload finishes
					// asynchronously.
					getCurrentPage().getPageView().getRecyclerView().smoothScrollToPosition(getCheck().getProductItemList().size() - 1);
				});
			}

			@Override
			public void onChange(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> collection) {
				for (final ObservableList.Change<OrmCheck.OrmProductItem> change : collection) {
					// Each changed line redraws its row by index.
					getAdapter().notifyItemChanged(change.index);
				}
			}

			@Override
			public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmProductItem>> collection) {

				// Removing a line also removes the package barcode items bound to it.
				OrmCollection<OrmCheck.OrmPackageBarcodeItem> packageBarcodeItemList = getCheck().getPackageBarcodeItemList();

				for (final ObservableList.Change<OrmCheck.OrmProductItem> change : collection) {
					unregisterObserver(change.value, productItemFieldObserver);

					getAdapter().notifyItemRemoved(change.index);

					OrmCheck.OrmPackageBarcodeItem.removePackageBarcodeItemList(packageBarcodeItemList, change.value);
				}

				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		};

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_card_grid, container, false);
            // The view takes the fragment's enabled state.
            view.setEnabled(isEnabled());
            return view;
        }

        @Override
        public boolean onBackPressed()
        {
            // When the base class does not handle back, an open barcode scanner is closed first.
            boolean superResult = super.onBackPressed();
            if (!superResult)
            {
                if (getBarcodeScannerFragment() != null)
                {
                    if (getBarcodeScannerFragment()
                            .isVisible())
                    {
                        getBarcodeScannerFragment()
                                .dismissDialog();
                        return true;
                    }
                }
            }
            return superResult;
        }

        @Override
        public void onResume()
        {
            // The title is set here as well as in onCreate, since the check may have changed while
            // paused.
            super.onResume();

            // Получаем активити
            OrmActivity ormActivity = getOrmActivity();
            // Если "документ" задан
            if (getCheck() != null)
            {
                if (ormActivity != null && ormActivity.getSupportActionBar() != null)
                {
                    try
                    {
                        if (((CheckDao) ProjectHelper.instance().getDao(OrmCheck.class))
                                .idExists(getCheck().getId()))
                        {
                            setToolbarTitle(StringHelper.toString(getCheck()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck()));
                        }
                        else
                        {
                            setToolbarTitle(StringHelper.toString(getCheck().getType()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck().getType()));
                        }
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }

                }

                // Регистрируем наблюдателей
                registerObserver((List) getCheck().getProductItemList(), productItemFieldObserver);
                // Observers attach to the current check's list; the data holder observer below
                // moves them on replacement.
                registerObserver((Observable) getCheck().getProductItemList(), productItemListObserver);
            }
            // Регистрируем наблюдателей
            registerObserver(getOrmActivity().getDataHolder(), new ObservableMap.MapObserver<String, Object>()
            {
                @Override
                public void onPut(String key, Object oldObject, Object newObject)
                {
                    // Selections refer to positions in the old list, so they are cleared when the
                    // check changes.
                    clearSelections();
                    if (oldObject != null)
                    {
                        for (OrmCheck.OrmProductItem productItem : ((OrmCheck) oldObject).getProductItemList())
                        {
                            unregisterObserver(productItem, productItemFieldObserver);

                        }
                        unregisterObserver((Observable) ((OrmCheck) oldObject).getProductItemList(),
                                productItemListObserver);

                    }
                    if (newObject != null)
                    {
                        registerObserver((List) getCheck().getProductItemList(),
                                productItemFieldObserver);
                        registerObserver((Observable) getCheck().getProductItemList(),
                                productItemListObserver);
                    }
                    // The grid reloads from the new check's list.
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }

                @Override
                public String getKey()
                {
                    return "object";
                }

                @Override
                public void onChange(String key, Object oldObject, Object newObject)
                {
                    // Same steps as onPut: clear selections, move observers, reload.
                    clearSelections();
                    if (oldObject != null)
                    {
                        for (OrmCheck.OrmProductItem productItem : ((OrmCheck) oldObject).getProductItemList())
                        {
                            unregisterObserver(productItem, productItemFieldObserver);

                        }
                        unregisterObserver((Observable) ((OrmCheck) oldObject).getProductItemList(),
                                productItemListObserver);

                    }
                    if (newObject != null)
                    {
                        registerObserver((List) ((OrmCheck) newObject).getProductItemList(), productItemFieldObserver);
                        registerObserver((Observable) ((OrmCheck) newObject).getProductItemList(), productItemListObserver);
                    }
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Получаем активити
            OrmActivity ormActivity = getOrmActivity();
            // Если "документ" задан
            if (getCheck() != null)
            {
                if (ormActivity != null && ormActivity.getSupportActionBar() != null)
                {
                    try
                    {
                        if (((CheckDao) ProjectHelper.instance().getDao(OrmCheck.class))
                                .idExists(getCheck().getId()))
                        {
                            setToolbarTitle(StringHelper.toString(getCheck()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck()));
                        }
                        else
                        {
                            setToolbarTitle(StringHelper.toString(getCheck().getType()));
                            ormActivity.getSupportActionBar()
                                    .setTitle(StringHelper.toString(getCheck().getType()));
                        }
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
            // Создаем адаптер
            OrmListRecyclerAdapter<OrmCheck.OrmProductItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmCheck.OrmProductItem.class);
            // Переопределяем фабрику
            adapter.setViewFactory(new CheckProductItemViewFactory(this));
            // Переопределяем метод выборки
            adapter.setSelectStatement(new OrmSelectStatement<List<OrmCheck.OrmProductItem>>()
            {
                @Override
                public List<OrmCheck.OrmProductItem> select(List<OrmCheck.OrmProductItem> list)
                {

                    OrmCheck check = getCheck();
                    if (check != null)
                    {
                        // The adapter shows the check's live line list; with no check it shows an
                        // empty list.
                        return check.getProductItemList();
                    }
                    return new ArrayList<>();
                }
            });
            adapter.getViewFactory()
                    .registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck.OrmProductItem>()
                    {
                        @Override
                        public void onClick(
                                final OrmCheck.OrmProductItem o,
                                View rootView,
                                int position)
                        {
                            if (o.getProduct() != null)
                            {
                                // A marked line missing package barcodes opens the marking dialog
                                // instead of the editor.
                                if (o.getProduct().isMarking() && !OrmCheck.OrmPackageBarcodeItem
                                        .isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), o))
                                {
                                    ProcessCheckMarkingDialog processCheckMarkingDialog = ProcessCheckMarkingDialog
                                            .newInstance(getCheck().getProductItemList().indexOf(o));
                                    processCheckMarkingDialog.setCancelable(false);
                                    showDialog(processCheckMarkingDialog);
                                    return;
                                }
                            }

                            // The line editor is shown through the parent fragment, with the
                            // tapped position as index.
                            CheckProductItemFragment checkProductItemFragment = CheckProductItemFragment.newInstance(position,
                                    isPrepaidCheck());
                            ((OrmFragment) getParentFragment()).showDialog(checkProductItemFragment);
                        }
                    });
            setActionModeAdapter(new DeleteActionAdapter(() ->
            {
                // The selected lines are removed together, and undo adds them back as a bulk
                // insert.
                final List<OrmCheck.OrmProductItem> productItemList = getSelectedItems();
                getCheck().getProductItemList().removeAll(productItemList);

                // Информируем пользователя.
                final Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(),
                        getString(R.string.format_msg_bulk_removed, productItemList.size()), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.action_undo, v -> getCheck().getProductItemList().addAll(productItemList));
                snackbar.show();
            }));
            // Устанавливаем адаптер
            setAdapter(adapter);
            // Переопределяем фабрику "пустой коллекции"
            setEmptyAdapter(new DefaultEmptyAdapter()
            {
                @Override
                public Drawable getIcon()
                {
                    return new IconicsDrawable(ElderenPlatform.instance()
                                                       .getContext())
                            .icon(CommunityMaterial.Icon.cmd_package)
                            .color(getColor())
                            .sizeDp(100);
                }

                @Override
                public String getTitle()
                {
                    return getString(R.string.format_empty_title, getString(R.string.catalog_product_plural));
                }

                @Override
                public String getSubtitle()
                {
                    return getString(R.string.msg_check_product_items_empty);
                }
            });

            // The free-price action appears only when the preference allows it.
            if (OrmPreferences.AllowFreePrice.get())
            {
                // Добавляем кнопку - добавляет товар произ.цены
                addAction(new OrmAction()
                {
                    @Override
                    public String getTitle()
                    {
                        return getString(R.string.msg_unknown_product);
                    }

                    @Override
                    public void onActionClicked()
                    {
                        ProcessCheckProductFragment parentFragment = (ProcessCheckProductFragment) getParentFragment();
                        if (parentFragment != null)
                        {
                            // The unknown product dialog is shown through the parent fragment.
                            parentFragment.showDialog(new ProcessCheckUnknownProductDialog());
                        }
                    }
                });
            }

            if (OrmPreferences.AllowCameraScan.get())
            {
                // Добавляем кнопку - добавить товар с помощью камеры
                addAction(new OrmAction()
                {
                    @Override
                    public String getTitle()
                    {
                        return getString(R.string.msg_scan_product_barcode);
                    }

                    @Override
                    public void onActionClicked()
                    {
                        // The scanner fragment is created lazily and reused on later taps.
                        if (getBarcodeScannerFragment() == null)
                        {
                            setBarcodeScannerFragment(new BarcodeScannerFragment());
                        }
                        showDialog(getBarcodeScannerFragment());
                    }
                });
            }

            // The bulk selection screen receives the current lines, organization, price type,
            // warehouse, currency and the edit permissions, and returns the complete line list.
            if (OrmPreferences.AllowProductItemSelection.get())
            {
                // Добавляем кнопку - Массовый выбор товара
                addAction(new OrmAction()
                {
                    @Override
                    public String getTitle()
                    {
                        return getString(R.string.msg_product_selection);
                    }

                    @Override
                    public void onActionClicked()
                    {
                        final OrmCheck check = getCheck();
                        if (check != null)
                        {
                            Bundle bundle = new Bundle();
                            // Кладем список используемых товаров.
                            BundleHelper.put(getActivity(), bundle, "productItemList", ProductItemDao.fromCheckProductItemList(check.getProductItemList()));
                            // Кладем организацию.
                            BundleHelper.put(getActivity(), bundle, "organization", check.getOrganization());
                            // The price type from the more menu takes priority over the check
                            // header's.
                            if (getProductItemPriceType() != null)
                            {
                                // Если передан приоритетный вид цен, кладем его.
                                BundleHelper.put(getActivity(), bundle, "priceType", getProductItemPriceType());
                            }
                            else
                            {
                                // Кладем вид цен, текущий в шапке документа.
                                BundleHelper.put(getActivity(), bundle, "priceType", check.getPriceType());
                            }
                            // Кладем склад.
                            BundleHelper.put(getActivity(), bundle, "warehouse", check.getWarehouse());
                            // Кладем валюту.
                            BundleHelper.put(getActivity(), bundle, "currency", check.getCurrency());
                            // Кладем - показывать остатки или нет.
                            BundleHelper.put(getActivity(), bundle, "isProductInStockEnabled", OrmPreferences.AllowProductInStock.get());
                            // Кладем - разрешить ли редактирование цены в позиции.
                            BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemPrice", OrmPreferences.AllowProductItemChangePrice.get());
                            // Кладем - разрешить ли ручную скидку в позиции.
                            BundleHelper.put(getActivity(), bundle, "isAllowEditProductItemManualDiscount", OrmPreferences.AllowProductItemManualDiscount.get());
                            // Кладем - разрешить ли редактирование склада.
                            BundleHelper.put(getActivity(), bundle, "isAllowEditWarehouse", false);
                            // Кладем - включает ли сумма НДС.
                            BundleHelper.put(getActivity(), bundle, "isAmountIncludeVat", check.isAmountIncludeVat());
                            // Кладем - выводить ли данные на второй экран.
                            BundleHelper.put(getActivity(), bundle, "isUseCustomerDisplay", check.getType().equals(OrmCheckType.Income));
                            // Кладем - проверять ли тип налогообложения.
                            BundleHelper.put(getActivity(), bundle, "isValidateTaxationType", true);
                            // Создаем интент.
                            Intent intent = new Intent(getContext(), ProductItemSelectionActivity.class);
                            // Присоединяем к нему данные.
                            intent.putExtras(bundle);
                            // Запускаем активити.
                            startActivityForResult(intent, 10);
                        }
                        else
                        {
                            final Snackbar snackbar = Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_check_invalid, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    }
                });
            }
        }

        @Override
        public void onFragmentResult(
                int requestCode,
                int resultCode,
                OrmMap<String, Object> result)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (requestCode == 10)
                {
                    // The selection screen returns the full list of lines, not only the changes.
                    List<ProductItem> productItems = (List<ProductItem>) result.unsafeGet("object");

                    if (productItems != null)
                    {
                        for (ProductItem item : productItems)
                        {
                            // The check-wide discount fills only lines with no manual discount.
                            // Example: with a check discount of 5, lines at 0 get 5, while a line
                            // at 2 keeps 2.
                            if (item.getManualDiscountPercent().compareTo(OrmDecimal.ZERO) == 0 && getDiscount()
                                    .compareTo(OrmDecimal.ZERO) != 0)
                            {
                                item.setManualDiscountPercent(getDiscount());
                            }
                        }
                        // All lines are replaced: clearing fires removals, and adding fires one
                        // bulk insert, so no marking prompt appears.
                        getCheck().getProductItemList().clear();
                        getCheck().getProductItemList().addAll(ProductItemDao.toCheckProductItemList(productItems));
                    }
                }
            }
            else
            {
                if (requestCode == 10)
                {
                    // A cancelled selection restores the customer display to the check or to the
                    // idle text.
                    if (getCheck().getType().equals(OrmCheckType.Income) && !getCheck().getProductItemList().isEmpty())
                    {
                        CustomerDisplayHelper.instance().displayCheck(getCheck());
                    }
                    else
                    {
                        CustomerDisplayHelper.instance().displayText(StringHelper.toString(OrmPreferences.DefaultCustomerDisplayIdleText.get(),
                                R.string.unavailable), Gravity.CENTER);
                    }
                }

                Throwable ex = (Throwable) result.unsafeGet("exception");
                if (ex != null)
                {
                    if (getActivity() != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.error);
                        builder.setMessage(StaticHelper.localizeThrowable(ex));
                        builder.setNeutralButton(R.string.action_ok, null);
                        builder.show();
                    }
                    else
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * The check-wide discount is read from the parent fragment's "discount" value, and is zero
         * without a parent.
         */
        private OrmDecimal getDiscount()
        {
            OrmDecimal discountPercent = OrmDecimal.ZERO;
            OrmFragment fragment = (OrmFragment) getParentFragment();
            if (fragment != null)
            {
                discountPercent = fragment.getValue("discount", OrmDecimal.ZERO);
            }
            return discountPercent;
        }
    }

}
