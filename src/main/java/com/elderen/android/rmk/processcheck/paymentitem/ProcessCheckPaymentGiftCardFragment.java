/*
 * Shows the gift-card payment items of a check being processed as a two-column grid, and adds or
 * updates items when a barcode arrives from the camera or from scanner equipment. The check, the
 * gift-card item list, the cash and bank card items and the converted bonus points are read from
 * the parent through getParentValue, so changes made to the list here are seen by the parent. A
 * scan resolves the barcode to a gift-card product, then to its serial number, and validates the
 * card. It then fetches the balance on an IO thread and creates or updates a payment item whose
 * amount is what the check still owes, capped at that balance. Observers on the list and on each
 * item keep the grid rows in step, and clicking a row opens an item dialog limited by the balance
 * recorded at scan time.
 */
package com.elderen.android.rmk.processcheck.paymentitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.common.eventbus.Subscribe;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.controllers.registers.GiftCardValueController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.adapters.DeleteActionAdapter;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.rmk.shared.fragments.BarcodeScannerFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmListResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmListSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class ProcessCheckPaymentGiftCardFragment extends OrmGridFragment<OrmCheck.OrmPaymentItem> {
    //<editor-fold desc="Private Properties">
    private Map<OrmCheck.OrmPaymentItem, OrmCurrencyNumber> giftCardLimitByPaymentItem = new HashMap<>();
    /**
     * Holds the pending balance request; it is cleared in onDestroyView so a late result does not
     * reach a destroyed view.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Redraws only the row of the item whose field changed, looking up its current position in the
     * shared list because rows follow list order.
     */
    private OrmKeyValueObserver<OrmCheck.OrmPaymentItem, Object> giftCardPaymentItemFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmPaymentItem, Object>() {
        @Override public void onChange(OrmCheck.OrmPaymentItem object, String key, Object oldValue, Object newValue) {
            getAdapter().notifyItemChanged(getGiftCardPaymentItemList().indexOf(object));
        }
    };
    /**
     * Keeps the adapter in step with structural and element changes to the shared gift-card list.
     */
    private ObservableList.ListObserver<OrmCheck.OrmPaymentItem> giftCardPaymentItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmPaymentItem>() {
        @Override public void onChange(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem>> changes) {
            for ( ObservableList.Change<OrmCheck.OrmPaymentItem> change : changes ) {
                getAdapter().notifyItemChanged(change.index);
            }
        }

        // New items get the field observer so later edits redraw their rows; a full reload follows
        // because the select statement reads the list directly.
        @Override public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem>> changes) {
            for ( ObservableList.Change<OrmCheck.OrmPaymentItem> change : changes ) {
                registerObserver(change.value, giftCardPaymentItemFieldObserver);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }

        // Removed items lose the field observer first, so they stop triggering row updates, and
        // then their rows are removed and the adapter reloads.
        @Override public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem>> changes) {
            for ( ObservableList.Change<OrmCheck.OrmPaymentItem> change : changes ) {
                unregisterObserver(change.value, giftCardPaymentItemFieldObserver);
                getAdapter().notifyItemRemoved(change.index);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    };
    //</editor-fold>

    //<editor-fold desc="Private Methods">
    private BarcodeScannerFragment getBarcodeScannerFragment() {
        // Kept in the fragment's own values rather than a field; onOptionsItemSelected creates it
        // on first use.
        return getValue("barcodeScannerFragment");
    }

    private void setBarcodeScannerFragment(BarcodeScannerFragment value) {
        setValue("barcodeScannerFragment", value);
    }

    /**
     * Read from the parent; the scan handler calls getAmount on it, so the parent must have set it
     * before a balance result arrives.
     */
    private OrmCheck.OrmPaymentItem getCashPaymentItem() {
        return getParentValue("cashPaymentItem");
    }

    private void setCashPaymentItem(OrmCheck.OrmPaymentItem value) {
        setParentValue("cashPaymentItem", value);
    }

    /**
     * Same precondition as the cash item: its amount is added to the paid total after each
     * successful scan.
     */
    private OrmCheck.OrmPaymentItem getBankCardPaymentItem() {
        return getParentValue("bankCardPaymentItem");
    }

    private void setBankCardPaymentItem(OrmCheck.OrmPaymentItem value) {
        setParentValue("bankCardPaymentItem", value);
    }

    private OrmCurrencyNumber getBonusPointOutcomeConverted() {
        // Falls back to ZERO when the parent has not stored a converted bonus amount, so the paid
        // total still adds up.
        return getParentValue("bonusPointOutcomeConverted", OrmCurrencyNumber.ZERO);
    }

    private void setBonusPointOutcomeConverted(OrmCurrencyNumber value) {
        setParentValue("bonusPointOutcomeConverted", value);
    }

    /**
     * The parent's list is the adapter's data and the place scanned items are added; onResume
     * treats it as both a List and an Observable, so the parent must store a collection that is
     * both.
     */
    private OrmCollection<OrmCheck.OrmPaymentItem> getGiftCardPaymentItemList() {
        return getParentValue("giftCardPaymentItemList");
    }

    private void setGiftCardPaymentItemList(OrmCollection<OrmCheck.OrmPaymentItem> value) {
        setParentValue("giftCardPaymentItemList", value);
    }

    /**
     * The check being processed is stored in the parent under the key "object"; its currency
     * formats every amount shown here.
     */
    private OrmCheck getCheck() {
        return getParentValue("object");
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods">
    @Override public void onCreate(Bundle savedInstanceState) {
        // Requests the options menu so the scan action defined in onCreateOptionsMenu is offered.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        final OrmListRecyclerAdapter<OrmCheck.OrmPaymentItem> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmCheck.OrmPaymentItem.class);
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmCheck.OrmPaymentItem>>() {
            @Override public List<OrmCheck.OrmPaymentItem> select(List<OrmCheck.OrmPaymentItem> list) {
                // Ignores the list passed in and always returns the parent's gift-card list, so
                // grid rows match that list one to one and in its order.
                return getGiftCardPaymentItemList();
            }
        });
        adapter.setViewFactory(new TableViewFactory<OrmCheck.OrmPaymentItem>() {
            @Override public int getColumnCount() {
                return 2;
            }

            @Override public String getColumnValue(Context context, OrmCheck.OrmPaymentItem item, int columnIndex) {
                switch ( columnIndex ) {
                    case 0:
                        // First column joins the card and its serial number, each replaced by the
                        // unavailable text when missing.
                        return String.format(Locale.getDefault(),
                                "%s, %s",
                                StringHelper.toString(item.getGiftCard(), R.string.unavailable),
                                StringHelper.toString(item.getGiftCardSerialNumber(), R.string.unavailable)
                        );
                    case 1:
                        // Second column is the item's gift-card amount in the check's currency.
                        return NumberHelper.currencyFormat(item.getGiftCardAmount(), getCheck().getCurrency());
                    default:
                        return null;
                }
            }
        });
        adapter.setSortingStatement(new OrmListSortStatement<OrmCheck.OrmPaymentItem>() {
            @Override public int getColumnCount() {
                return 2;
            }

            @Override public String getColumnName(int columnIndex) {
                switch ( columnIndex ) {
                    case 0:
                        return getString(R.string.field_gift_card);
                    case 1:
                        return getString(R.string.field_amount);
                    default:
                        return null;
                }
            }

            // Sorting leaves the list as it is and is switched off below, so a row position always
            // equals the item's index in the list, which the click handler and the observers rely
            // on.
            @Override public List<OrmCheck.OrmPaymentItem> sort(List<OrmCheck.OrmPaymentItem> list) {
                return list;
            }
        });
        adapter.getSortingStatement().setEnabled(false);
        adapter.setResultStatement(new OrmListResultStatement<OrmCheck.OrmPaymentItem>() {
            // A single result line: the total of the gift-card amounts in the list.
            @Override public int getResultCount() {
                return 1;
            }

            @Override public String getResult(int columnIndex) {
                Context context = ElderenPlatform.instance().getContext();
                String number = NumberHelper.currencyFormat(OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getGiftCardPaymentItemList(), OrmPaymentOptionType.GiftCard), getCheck().getCurrency());
                return context.getString(R.string.format_amount, number);
            }
        });
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(FontAwesome.Icon.faw_gift).color(getColor()).sizeDp(100);
            }

            @Override public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.field_gift_card_list));
            }

            @Override public String getSubtitle() {
                return getString(R.string.msg_check_gift_card_payment_item_empty);
            }
        });
        // A click opens the item dialog for that position; the position is also the list index
        // because rows are never sorted.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck.OrmPaymentItem>() {
            @Override public void onClick(OrmCheck.OrmPaymentItem item, View view, int position) {
                OrmCurrencyNumber limit = giftCardLimitByPaymentItem.get(item);
                // ZERO is passed as the limit when this item has no recorded balance.
                ProcessCheckPaymentGiftCardItemFragment fragment = ProcessCheckPaymentGiftCardItemFragment.newInstance(position, null == limit ? OrmCurrencyNumber.ZERO : limit);
                showDialog(fragment);
            }
        });
        // Deleting removes the selected items from the shared list; the list observer's onRemove
        // then detaches their field observers and updates the grid.
        setActionModeAdapter(new DeleteActionAdapter(() -> {
            List<OrmCheck.OrmPaymentItem> selectedItems = getSelectedItems();
            getGiftCardPaymentItemList().removeAll(selectedItems);
        }));
    }

    /**
     * Nests the card-grid content inside the table layout's content container; the content is
     * enabled or disabled to match the fragment.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table, container, false);
        View content = inflater.inflate(R.layout.fragment_card_grid, container, false);
        content.setEnabled(isEnabled());

        ViewGroup contentContainer = view.findViewById(R.id.content_container);
        contentContainer.addView(content);
        return view;
    }

    @Override public void onResume() {
        super.onResume();

        // Registering on the event bus enables both @Subscribe handlers, so scans are handled only
        // while the fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
        // Attaches the field observer to every item already in the list, so edits to items added
        // before this point also redraw their rows.
        registerObserver((List<OrmCheck.OrmPaymentItem>) getGiftCardPaymentItemList(), giftCardPaymentItemFieldObserver);
        // Attaches the list observer so inserts, removals and replacements reach the adapter.
        registerObserver((Observable) getGiftCardPaymentItemList(), giftCardPaymentItemListObserver);
    }

    @Override public void onPause() {
        super.onPause();

        // Stops scan events once the fragment is paused.
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override public void onDestroyView() {
        // Disposes any pending balance request before the view is torn down.
        disposables.clear();
        super.onDestroyView();
    }

    /**
     * Scanner equipment data is wrapped as a camera scan event, so both sources take the same
     * path.
     */
    @Subscribe public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    /**
     * Each step must succeed in turn: the barcode must match a product barcode, the product must
     * be a gift card, a serial number equal to the barcode must exist for that product, and the
     * card must pass validation. Each failure shows a snackbar and stops; a database error is only
     * printed.
     */
    @Subscribe public void onCameraBarcodeScanned(final OnCameraBarcodeScanned event) {
        try {
            ProjectHelper projectHelper = ProjectHelper.instance();
            ProductDao productDao = projectHelper.getDao(OrmProduct.class);
            ProductBarcodeDao productBarcodeDao = projectHelper.getDao(OrmProductBarcode.class);
            SerialNumberDao productSerialNumberDao = projectHelper.getDao(OrmSerialNumber.class);

            String barcode = event.getBarcode();
            final OrmProductBarcode ormProductBarcode = productBarcodeDao.queryForBarcode(barcode);
            if ( null != ormProductBarcode ) {
                final OrmProduct giftCard = ormProductBarcode.getProduct();
                // A product with no type counts as not a gift card.
                if ( null == giftCard.getType() || !giftCard.getType().equals(OrmProductType.GiftCard) ) {
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_product_barcode_not_gift_card, barcode), Snackbar.LENGTH_LONG).show();
                    return;
                }

                QueryBuilder<OrmSerialNumber, UUID> queryBuilder = productSerialNumberDao.queryBuilder();
                // Looks for a live, non-group serial number owned by this product whose text
                // equals the scanned barcode, so one barcode identifies both the card product and
                // its serial.
                queryBuilder.where()
                    .eq("deleted", false)
                    .and()
                    .eq("element_type", OrmCatalog.ElementType.ELEMENT)
                    .and()
                    .eq("owner_type", "OrmProduct")
                    .and()
                    .eq("owner_id", OrmHelper.extractId(giftCard))
                    .and()
                    .eq("serial_number", barcode);
                // Only the first matching serial number is used.
                final OrmSerialNumber giftCardSerialNumber = queryBuilder.queryForFirst();
                if ( null != giftCardSerialNumber ) {
                    // When the card fails validation, the validator's reason is shown in the
                    // snackbar.
                    final OrmValueValidator.ValidationResult result = productDao.isGiftCardValid(giftCard);
                    if ( result.isSuccess() ) {

                        // The balance query runs on an IO thread, because the nearest subscribeOn
                        // to the source wins. The later subscribeOn makes doOnSubscribe show the
                        // progress dialog on the main thread. doFinally dismisses the dialog on
                        // success, error or disposal, and results are delivered on the main
                        // thread.
                        disposables.add(Single.create(new SingleOnSubscribe<List<OrmGiftCardValue>>() {

                            @Override public void subscribe(SingleEmitter<List<OrmGiftCardValue>> emitter) throws Exception {
                                try {
                                    // Filters the balance by the card's id and its serial number's
                                    // id, taking the balance as of now.
                                    LBFilter filter = new LBFilter();
                                    LBFilterWhere where = filter.getWhere();
                                    where.put("giftCardId", OrmHelper.extractStringId(giftCard));
                                    where.put("giftCardSerialNumberId", OrmHelper.extractStringId(giftCardSerialNumber));

                                    GiftCardValueController giftCardValueController = projectHelper.getController(OrmGiftCardValue.class);
                                    List<OrmGiftCardValue> list = giftCardValueController.balance(DateTime.now(), filter);
                                    emitter.onSuccess(list);
                                }
                                catch ( Exception ex ) {
                                    // The exception is printed and then passed to onError so the
                                    // user sees the error dialog.
                                    ex.printStackTrace();
                                    emitter.onError(ex);
                                }
                            }
                        })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(disposable -> showDialog(ProgressDialogFragment.newInstance(R.string.msg_fetch_gift_card_info, R.string.msg_please_wait_a_bit)))
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .doFinally(() -> dismissDialog())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<OrmGiftCardValue>>() {

                                @Override public void onSuccess(List<OrmGiftCardValue> list) {
                                    // Balance is the sum of amount plus reserve over all returned
                                    // rows; for example, rows of 300 with 50 reserved and 200 with
                                    // none give 550. An empty or null list leaves it ZERO.
                                    OrmCurrencyNumber balance = OrmCurrencyNumber.ZERO;
                                    if ( null != list && !list.isEmpty() ) {
                                        for ( OrmGiftCardValue giftCardValue : list ) {
                                            balance = balance.add(giftCardValue.getAmount());
                                            balance = balance.add(giftCardValue.getAmountReserve());
                                        }
                                    }
                                    // Only a positive balance goes on. The card is accepted if its
                                    // kind's face value is no more than the balance, or if the
                                    // kind allows partial use; for example, face value 1000 with
                                    // balance 600 is accepted only when partial use is allowed.
                                    if ( balance.compareTo(OrmCurrencyNumber.ZERO) > 0 ) {
                                        if ( giftCard.getGiftCardKind().getGiftCardValue().compareTo(balance) <= 0 || giftCard.getGiftCardKind().isUsePartially() ) {
                                            // An existing item for the same card and serial is
                                            // reused, so scanning the same card again updates its
                                            // amount instead of adding a duplicate.
                                            OrmCheck.OrmPaymentItem paymentItem = OrmCheck.OrmPaymentItem.findPaymentItem(getGiftCardPaymentItemList(), OrmPaymentOptionType.GiftCard, giftCard, giftCardSerialNumber);
                                            if ( null == paymentItem ) {
                                                paymentItem = new OrmCheck.OrmPaymentItem();
                                            }
                                            paymentItem.setPaymentOptionType(OrmPaymentOptionType.GiftCard);
                                            paymentItem.setGiftCard(giftCard);
                                            paymentItem.setGiftCardSerialNumber(giftCardSerialNumber);

                                            OrmCurrencyNumber paidAmount = getCashPaymentItem().getAmount();
                                            paidAmount = paidAmount.add(getBankCardPaymentItem().getAmount());
                                            paidAmount = paidAmount.add(getBonusPointOutcomeConverted());
                                            paidAmount = paidAmount.add(OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency()));
                                            for ( OrmCheck.OrmPaymentItem otherItem : getGiftCardPaymentItemList() ) {
                                                // Compared by reference so the reused item's own old
                                                // amount is left out of the paid total.
                                                if ( otherItem != paymentItem ) {
                                                    paidAmount = paidAmount.add(otherItem.getGiftCardAmount());
                                                }
                                            }
                                            // The amount is what the check still needs after cash,
                                            // bank card, converted bonus points, prepayments and
                                            // other gift cards, capped at the card balance and
                                            // never below zero. Example: check 1500,
                                            // cash 500, bonus 100, no card or prepay, so 900 is
                                            // left. A balance of 600 gives 600; a balance of 1000
                                            // gives 900.
                                            paymentItem.setGiftCardAmount((OrmCurrencyNumber) getCheck().getAmount().subtract(paidAmount).min(balance).max(OrmCurrencyNumber.ZERO));
                                            // Any earlier reserve on a reused item is reset.
                                            paymentItem.setGiftCardAmountReserve(OrmCurrencyNumber.ZERO);

                                            // Only a new item gets an id and is appended; the
                                            // append fires the list observer, which attaches the
                                            // field observer and reloads the grid.
                                            if ( paymentItem.isNew() ) {
                                                paymentItem.setId(UUID.randomUUID());
                                                getGiftCardPaymentItemList().add(paymentItem);
                                            }
                                            // Recorded for new and reused items alike, so a rescan
                                            // refreshes the limit offered in the item dialog.
                                            giftCardLimitByPaymentItem.put(paymentItem, balance);
                                            return;
                                        }
                                    }

                                    // Reached when the balance is zero or less, or when the card
                                    // kind neither covers its face value nor allows partial use.
                                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_fetch_gift_card_not_valid), Snackbar.LENGTH_LONG).show();
                                }

                                @Override public void onError(Throwable e) {
                                    // When the activity is gone, paused or finishing, the error is
                                    // only printed, since no dialog can be shown.
                                    if ( null == getOrmActivity() || getOrmActivity().isPaused() || getOrmActivity().isFinishing() ) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    builder.setTitle(R.string.error);
                                    // The dialog shows the throwable's localized message with a
                                    // single OK button.
                                    builder.setMessage(StaticHelper.localizeThrowable(e));
                                    builder.setNeutralButton(R.string.action_ok, null);
                                    builder.show();
                                }
                            }));

                        return;
                    }
                    Utils.makeSnackBar(getCoordinatorLayout(), result.getReason(), Snackbar.LENGTH_LONG).show();

                    return;
                }
                Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_serial_number_not_found, barcode), Snackbar.LENGTH_LONG).show();

                return;
            }
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
        }
        catch ( SQLException ex ) {
            ex.printStackTrace();
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds this fragment's menu, which holds the scan action, to the host menu.
        inflater.inflate(R.menu.process_check_payment_gift_card, menu);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The scan action is shown only on devices with camera hardware.
        menu.findItem(R.id.menu_action_scan).setVisible(ElderenPlatform.instance().isHasCameraHardware());
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.menu_action_scan:
                // The scanner dialog is created once and reused on later taps; its results arrive
                // on the event bus as camera scan events.
                if ( getBarcodeScannerFragment() == null ) {
                    setBarcodeScannerFragment(new BarcodeScannerFragment());
                }
                showDialog(getBarcodeScannerFragment());
                break;
        }
        // The superclass result is returned even after the scan action has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onBackPressed() {
        boolean isHandled = super.onBackPressed();
        // When the superclass does not handle back and the scanner dialog is visible, the press
        // goes to the scanner and is reported as handled.
        if ( !isHandled && getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible() ) {
            getBarcodeScannerFragment().onBackPressed();
            return true;
        }
        return isHandled;
    }
    //</editor-fold>
}
