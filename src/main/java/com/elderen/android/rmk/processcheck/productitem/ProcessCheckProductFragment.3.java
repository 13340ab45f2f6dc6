package com.elderen.android.rmk.processcheck.productitem;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.IdentityCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmIdentityCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.check.CheckActivity;
import com.elderen.android.rmk.checks.shared.fragments.CheckSelectionByTypeFragment;
import com.elderen.android.rmk.checks.shared.fragments.CheckSelectionFragment;
import com.elderen.android.rmk.createreceiptcustomerorders.customerorder.CreateReceiptCustomerOrderActivity;
import com.elderen.android.rmk.loyaltycards.loyaltycard.LoyaltyCardActivity;
import com.elderen.android.rmk.loyaltycards.shared.LoyaltyCardSelectionFragment;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.rmk.partners.shared.PartnerSelectionFragment;
import com.elderen.android.rmk.pricetypes.PriceTypeSelectionFragment;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckLoyaltyPolicyInfoDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckManualDiscountDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckNoteDialog;
import com.elderen.android.rmk.processcheck.shared.ProcessCheckSellerDialog;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.BasicPrinter;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Toolbar for a check in product-item mode. It hosts the product list and wires the process, note,
 * partner, loyalty card, discount, more, base document, loyalty policy and customer order buttons.
 */
public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {
    private AppCompatButton bnProcess;

    /**
     * Attaches the list first, then wires the buttons, and refreshes the UI last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ProductListFragment fragment = getProductListFragment();
        // Only layouts that have this container show the product list; in any other layout, a list
        // fragment left from before is removed.
        if (view.findViewById(R.id.list_container) != null) {
            // Layout with container
            if (fragment == null) {
                fragment = new ProductListFragment();
                // The retained instance is stored through setProductListFragment, so the next
                // onViewCreated finds it and reattaches it instead of creating a second one.
                fragment.setRetainInstance(true);
                setProductListFragment(fragment);
            }
            // replace, not add, so reattaching after recreation never stacks two list fragments in
            // the container. The tag stays "productListFragment".
            ft.replace(R.id.list_container, fragment, "productListFragment");
        } else {
            // No container, remove the list fragment
            if (fragment != null) ft.remove(fragment);
        }
        // An empty transaction is not committed. With no container and no existing list fragment,
        // nothing is done.
        if (!ft.isEmpty()) {
            // commitAllowingStateLoss lets this run even after the host state is saved, at the
            // cost of the change being dropped on restore. executePendingTransactions then applies
            // it at once, so the list fragment is attached before the buttons are wired and before
            // refreshUi runs below.
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }


        bnProcess = view.findViewById(R.id.bn_process);
        bnProcess.setOnClickListener(v -> {
            // Clears any seller picked in an earlier attempt before this one resolves a seller.
            setSeller(null);
            try {
                CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
                // The check is validated before any seller lookup; on failure only the reason is
                // shown.
                OrmValueValidator.ValidationResult validationResult = checkDao.validate(getCheck());
                if (!validationResult.isSuccess()) {
                    Utils.makeSnackBar(getCoordinatorLayout(), validationResult.getReason(), Snackbar.LENGTH_LONG).show();
                } else {
                    IdentityCardDao identityCardDao = (IdentityCardDao) ProjectHelper.instance().getDao(OrmIdentityCard.class);
                    EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);
                    // How the seller is resolved depends on how many identity cards exist. With
                    // none, the employee from fetchEmployee is used, or the check is processed
                    // with no seller if there is none. With exactly one, that card's owner is
                    // used. With more, the user picks in a dialog.
                    long cardsCount = identityCardDao.countOf();
                    if (cardsCount == 0L) {
                        OrmEmployee seller = employeeDao.fetchEmployee();
                        if (seller != null) {
                            setSeller(seller);
                        } else {
                            process();
                        }
                    } else if (cardsCount == 1L) {
                        // With a count of exactly one, queryForFirst returns that single card.
                        OrmIdentityCard identityCard = (OrmIdentityCard) identityCardDao.queryBuilder().queryForFirst();
                        setSeller(identityCard.getCardOwner());
                    } else {
                        showDialog(ProcessCheckSellerDialog.newInstance());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Run once after the process listener is attached, so the button state matches the check
        // when the view first appears.
        updateProcessButton();

        IconicsImageButton bnCheckNote = view.findViewById(R.id.bn_check_note);
        bnCheckNote.setOnClickListener(v -> {
            showDialog(ProcessCheckNoteDialog.newInstance());
        });

        IconicsImageButton bnPartnerInfo = view.findViewById(R.id.bn_partner_info);
        bnPartnerInfo.setOnClickListener(v -> {
            // Checks linked to a customer order keep the partner, loyalty card, discount, price
            // type and base document they came with. Every handler that would change these checks
            // for that link first.
            if (getCheck().getCustomerOrder() != null) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
            } else {
                Bundle args = new Bundle();
                BundleHelper.put(getActivity(), args, "pagination", false);
                BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_select_partner));
                BundleHelper.put(getActivity(), args, "fragmentClasses", PartnerSelectionFragment.class.getName());
                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(args);
                // The pick comes back through onActivityResult tagged with this request code.
                // Codes 2 to 6 each mark a different picker in this fragment, so they must stay
                // distinct.
                startActivityForResult(intent, 3);
            }
        });
        // Returns true in both branches, so the long press is consumed and no click follows.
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
                            // The contract is cleared together with the partner.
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
            return true;
        });

        IconicsImageButton bnLoyaltyCard = view.findViewById(R.id.bn_loyalty_card);
        bnLoyaltyCard.setOnClickListener(v -> {
            if (getCheck().getCustomerOrder() != null) {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
            } else {
                Bundle args = new Bundle();
                BundleHelper.put(getActivity(), args, "pagination", false);
                BundleHelper.put(getActivity(), args, "title", getString(R.string.msg_check_loyalty_card_selection));
                BundleHelper.put(getActivity(), args, "fragmentClasses", LoyaltyCardSelectionFragment.class.getName());

                Bundle extras = new Bundle();
                // A predefined partner is not passed on, so the card list is not narrowed to it.
                if (getCheck().getPartner() != null && !getCheck().getPartner().isPredefined()) {
                    BundleHelper.put(getActivity(), extras, "partner", getCheck().getPartner());
                }
                BundleHelper.put(getActivity(), args, "fragmentExtras", extras);

                Intent intent = new Intent(getContext(), ContainerActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, 4);
            }
        });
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
                showDialog(ProcessCheckManualDiscountDialog.newInstance());
            }
        });

        IconicsImageButton bnMore = view.findViewById(R.id.bn_more);
        bnMore.setOnClickListener(v -> {
            // Preparing popup menu
            PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnMore);
            Menu menu = popupMenu.getMenu();
            final MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.popup_check_more, menu);
            MenuCompat.setGroupDividerEnabled(menu, true);
            // Prepare change price type action
            boolean isPriceTypeChangingAllowed = OrmPreferences.AllowProductItemChangePriceType.get();
            if (!isPriceTypeChangingAllowed) {
                MenuItem menuItemChangePriceType = menu.findItem(R.id.action_change_document_price_type);
                if (menuItemChangePriceType != null) menuItemChangePriceType.setVisible(false);
            }
            // Prepare pending check list action
            MenuItem menuItemPendingCheckList = menu.findItem(R.id.action_pending_check_list);
            if (menuItemPendingCheckList != null) {
                long pendingChecksCount = 0L;
                try {
                    CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
                    QueryBuilder<OrmCheck, UUID> qb = checkDao.queryBuilder();
                    // The ordering has no effect on countOf.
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
                if (itemId == R.id.action_pending_check) {
                    AlertDialog.Builder builder;
                    // The pending action always asks for confirmation first; nothing changes if it
                    // is cancelled.
                    builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.question_are_you_sure);
                    builder.setMessage(R.string.question_pending_check);
                    builder.setPositiveButton(R.string.action_ok, (dialogInterface, i) -> {
                        OrmCheck check = getCheck();
                        OrmCheck postedCheck;
                        try {
                            CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
                            // Order matters here. Cash register, status, closed flag and amount
                            // are all set before makePosted, so the posted pending check stores
                            // them. The amount is recomputed from the product items using the
                            // check's VAT-inclusion flag.
                            boolean createPendingChecksAsCommon = OrmPreferences.CreatePendingChecksAsCommon.get();
                            if (createPendingChecksAsCommon) check.setCashRegister(null);
                            // The status and the cleared cash register are set on the live check
                            // object.
                            check.setStatus(OrmCheckStatus.Pending);
                            check.setClosed(false);
                            check.setAmount(OrmCheck.OrmProductItem.fetchAmountWithVat(check.getProductItemList(), getCheck().isAmountIncludeVat()));
                            // From here on, sync, kitchen printing and the confirmation message
                            // use the instance returned by makePosted, not the edited one.
                            postedCheck = checkDao.makePosted(check, DocumentDao.PostMode.POST);
                            boolean syncPendingChecks = OrmPreferences.SyncPendingChecks.get();
                            if (syncPendingChecks) {
                                SyncJob.schedule(postedCheck);
                            }
                            // Check for Kitchen printer
                            BasicPrinter kitchenPrinter = (BasicPrinter) EquipmentHelper.instance()
                                    .getByType(EquipmentHelper.EquipmentType.KITCHEN_PRINTER);
                            // The kitchen prompt appears only when a kitchen printer is
                            // configured. It does not block, so createNewCheck below runs without
                            // waiting for the answer; the print uses postedCheck, which stays
                            // bound to the lambda.
                            if (kitchenPrinter != null) {
                                AlertDialog.Builder builderKitchen = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                builderKitchen.setTitle(R.string.question_are_you_sure);
                                builderKitchen.setMessage(R.string.question_print_to_kitchen);
                                builderKitchen.setPositiveButton(R.string.action_yes, (dialogInterfaceKitchen, which) -> {
                                    kitchenPrinter.print(postedCheck)
                                            .subscribe(new DisposableMaybeObserver<Object>() {
                                                @Override
                                                public void onSuccess(Object o) {
                                                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_printed_to_kitchen, Snackbar.LENGTH_LONG)
                                                            .show();
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    // The print error is shown only while the activity
                                                    // exists and is neither paused nor finishing.
                                                    // Otherwise it is dropped with no trace.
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
                            e.printStackTrace();
                            Utils.makeSnackBar(getCoordinatorLayout(),
                                    String.format(Locale.getDefault(), "Ошибка при проведении документа (Причина: %s)", StaticHelper.localizeThrowable(e)),
                                    Snackbar.LENGTH_LONG)
                                    .show();
                            // Returning here skips createNewCheck, so after a failed post the same
                            // check stays on screen.
                            return;
                        }
                        // A new check replaces the current one only after posting succeeded.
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
                    startActivityForResult(intent, 6);
                    return true;
                } else if (itemId == R.id.action_change_document_price_type) {
                    if (getCheck().getCustomerOrder() != null) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_cant_change_for_customer_order_check, Snackbar.LENGTH_LONG).show();
                    } else {
                        Bundle args = new Bundle();
                        BundleHelper.put(getActivity(), args, "pagination", false);
                        BundleHelper.put(getActivity(), args, "title", getString(R.string.price_type_selection_activity_title));
                        BundleHelper.put(getActivity(), args, "fragmentClasses", PriceTypeSelectionFragment.class.getName());
                        Intent intent = new Intent(getContext(), ContainerActivity.class);
                        intent.putExtras(args);
                        startActivityForResult(intent, 5);
                    }
                    return true;
                } else if (itemId == R.id.action_clear_product_item_list) {
                    // With no product items, nothing is asked and nothing is cleared, even if
                    // package barcodes exist.
                    if (getCheck().getProductItemList().isEmpty()) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_nothing_to_remove, Snackbar.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                        builder.setTitle(R.string.question_are_you_sure);
                        builder.setMessage(R.string.question_remove_all_product_items);
                        builder.setPositiveButton(R.string.action_ok, (dialogInterface, i) -> {
                            OrmCheck check = getCheck();
                            // Clear product item
                            List productItemList = new OrmCollection<>(check.getProductItemList());
                            check.getProductItemList().clear();
                            // Clear package barcode list
                            List packageBarcodeList = new OrmCollection<>(check.getPackageBarcodeItemList());
                            check.getPackageBarcodeItemList().clear();
                            // The removed count in the message covers product items only, not
                            // package barcodes.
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
                return false;
            });
            // Show the menu
            popupMenu.show();
        });

        IconicsImageButton bnDocumentBase = view.findViewById(R.id.bn_document_base);
        bnDocumentBase.setOnClickListener(v -> {
            Bundle args = new Bundle();
            BundleHelper.put(getActivity(), args, "pagination", false);
            BundleHelper.put(getActivity(), args, "title", StringHelper.toString(getCheckType()));
            BundleHelper.put(getActivity(), args, "fragmentClasses", CheckSelectionFragment.class.getName());

            Bundle extras = new Bundle();
            OrmCheckType newCheckType;
            // A base document can only be chosen for refund checks. An IncomeRefund picks from
            // Income checks and an OutcomeRefund from Outcome checks. Any other type stops here,
            // before the customer order check.
            if (getCheckType().equals(OrmCheckType.IncomeRefund)) {
                newCheckType = OrmCheckType.Income;
            } else if (getCheckType().equals(OrmCheckType.OutcomeRefund)) {
                newCheckType = OrmCheckType.Outcome;
            } else {
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_document_base_check_type_prohibited, Snackbar.LENGTH_LONG).show();
                return;
            }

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

        bnDocumentBase.setOnLongClickListener(v -> {
            try {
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
                            // Clearing the base document also drops everything carried over from
                            // it: partner, contract, card, coupon, customer order, and the
                            // product, payment, prepay, loyalty policy and bonus point lists.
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
            if (!getCheck().getProductItemList().isEmpty()) {
                // Treated as false when the constant is not defined.
                boolean allowLoyaltyPolicyApplying = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", Boolean.valueOf(false));
                if (allowLoyaltyPolicyApplying == false) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_loyalty_policy_disabled, Snackbar.LENGTH_LONG).show();
                } else if (getCheck().getCustomerOrder() != null) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_precalculated_loyalty_policies, Snackbar.LENGTH_LONG).show();
                } else {
                    // Reuses a cached policy result if there is one; otherwise applyLoyaltyPolicy
                    // runs on the io thread, set by the first subscribeOn, which governs the
                    // source. The later subscribeOn(mainThread) makes doOnSubscribe run on the
                    // main thread, so the progress dialog can be shown. doFinally dismisses it
                    // after both success and error.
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
                                    // Caches the result, so later taps show this same result
                                    // without recalculating until it is cleared from the
                                    // long-press menu.
                                    setLoyaltyPolicyApplyResult(result);
                                    ProcessCheckLoyaltyPolicyInfoDialog dialog = ProcessCheckLoyaltyPolicyInfoDialog.newInstance(result);
                                    showDialog(dialog);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // With no activity attached, the error is only printed.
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

        bnApplyLoyaltyPolicy.setOnLongClickListener(v -> {
            // The long-press menu is offered only after a policy result is cached.
            if (getLoyaltyPolicyApplyResult() != null) {
                PopupMenu popupMenu = new PopupMenu(getOrmActivity(), bnApplyLoyaltyPolicy);
                final MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.popup_check_document_base, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    final int itemId = item.getItemId();
                    if (itemId == R.id.action_open) {
                        showDialog(ProcessCheckLoyaltyPolicyInfoDialog.newInstance(getLoyaltyPolicyApplyResult()));
                        return true;
                    } else if (itemId == R.id.action_clear) {
                        // For customer order checks the result is kept; the menu just closes.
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
            // The customer order cannot be picked here; a tap only explains that. Open and clear
            // are on the long press.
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
                        // Clearing the order lifts the lock that the other buttons check through
                        // getCustomerOrder.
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

        // Runs after every button is wired and the list fragment is attached.
        refreshUi(view);

    }

}
