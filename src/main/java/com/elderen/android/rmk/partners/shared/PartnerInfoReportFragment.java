/*
 * Builds a two-column key/value report about one chosen partner and shows it as a table grid. The
 * filter menu item opens a partner list in selection mode, and onFragmentResult stores the partner
 * it returns and calls refresh. refresh gathers the name, gender, birthdate, contact entries,
 * total purchase amount and bonus point balance on an io thread, then stores the rows under
 * "reportItemList". The adapter's select statement hands that stored list back on every reload.
 * Both the partner and the row list are kept through getValue/setValue under the keys "partner"
 * and "reportItemList", and the adapter reads from that shared state.
 */
package com.elderen.android.rmk.partners.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.controllers.registers.BonusPointController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.SaleController;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmBonusPoint;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSale;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.partners.partnerlist.PartnerListFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmListSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Each row is an OrmRawResult holding a "key" entry for the label and a "value" entry for the
 * text. The grid only displays the stored list and never builds it; refresh is the only method
 * that fills it.
 */
public class PartnerInfoReportFragment extends OrmGridFragment<OrmRawResult> {
    /*************************************************************************************************/

    private static final int FRAGMENT_REQUEST_PICK_PARTNER = 1;

    /*************************************************************************************************/

    public OrmPartner getPartner() {
        // refresh treats a null result as no partner chosen and fails with the partner-not-defined
        // message.
        return (OrmPartner) getValue("partner");
    }

    public void setPartner(OrmPartner value) {
        setValue("partner", value);
    }

    /*************************************************************************************************/

    private OrmCollection<OrmRawResult> getReportItemList() {
        // Unchecked cast of the stored value; the select statement returns this list as-is on
        // every adapter reload.
        return (OrmCollection<OrmRawResult>) getValue("reportItemList");
    }

    private void setReportItemList(OrmCollection<OrmRawResult> value) {
        setValue("reportItemList", value);
    }

    /*************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Включаем меню настроек
        setHasOptionsMenu(true);

        // Column 0 renders the row's "key" and column 1 its "value"; either one falls back to the
        // unavailable string when it is missing.
        OrmListRecyclerAdapter<OrmRawResult> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmRawResult.class);
        adapter.setViewFactory(new TableViewFactory<OrmRawResult>() {
            @Override
            public String getColumnValue(Context context, OrmRawResult item, int column) {
                switch (column) {
                    case 0: {
                        return StringHelper.toString(item.get("key"), R.string.unavailable);
                    }
                    case 1: {
                        return StringHelper.toString(item.get("value"), R.string.unavailable);
                    }
                    // Only indices 0 and 1 can be requested, because getColumnCount reports two
                    // columns.
                    default: {
                        return null;
                    }
                }

            }

            @Override
            public int getColumnCount() {
                return 2;
            }
        });
        adapter.setSelectStatement(new OrmListSelectStatement<OrmRawResult>() {

            @Override
            public List<OrmRawResult> select(List<OrmRawResult> list) throws Exception {
                // The incoming list is ignored. A reload therefore shows exactly what refresh last
                // stored and does not re-query anything.
                return getReportItemList();
            }
        });
        setAdapter(adapter);

        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // Placeholder icon for an empty report, 100 dp, tinted with the secondary text
                // colour.
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_account_box).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.secondary_text)).sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The qualified call is needed because the anonymous empty adapter has its own
                // getTitle; it takes the fragment's report title instead.
                return getString(R.string.format_empty_title, PartnerInfoReportFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                return getString(R.string.msg_report_partner_info_empty_description);
            }
        });

        super.onCreate(savedInstanceState);

        // Создаем список строк отчета, если он отсутствует
        if (getReportItemList() == null) {
            // Guarantees the select statement has a non-null list before any report has been
            // built; a list that is already stored is kept.
            setReportItemList(new OrmCollection<OrmRawResult>());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table layout is the outer shell. The card grid view is inflated separately and
        // placed inside its content_container.
        View v = inflater.inflate(R.layout.fragment_table, container, false);

        View w = inflater.inflate(R.layout.fragment_card_grid, container, false);
        // The inner grid takes on the fragment's enabled state.
        w.setEnabled(isEnabled());
        ((ViewGroup) v.findViewById(R.id.content_container)).addView(w);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.partner_info_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Получаем идентификатор нажатого пункта меню
        int id = item.getItemId();

        if (id == R.id.menu_action_filter) {

            // Показываем фрагмент со списком контрагентов для выбора
            Bundle bundle = new Bundle();
            // Configures PartnerListFragment, hosted in ContainerActivity, as an unpaginated
            // picker titled with the select-partner prompt. Its choice comes back through
            // onFragmentResult.
            BundleHelper.put(getActivity(), bundle, "pagination", false);
            BundleHelper.put(getActivity(), bundle, "title", getString(R.string.msg_select_partner));
            BundleHelper.put(getActivity(), bundle, "selection", true);
            BundleHelper.put(getActivity(), bundle, "fragmentClasses", PartnerListFragment.class.getName());

            Intent intent = new Intent(getContext(), ContainerActivity.class);
            intent.putExtras(bundle);
            // Request code 1 is matched by the FRAGMENT_REQUEST_PICK_PARTNER case in
            // onFragmentResult.
            startActivityForResult(intent, FRAGMENT_REQUEST_PICK_PARTNER);

            return true;
        } else
            if (id == R.id.menu_action_refresh) {

                // Обновляем отчет
                refresh();

                // Refresh rebuilds the whole report for the currently stored partner; with no
                // partner it ends in the error dialog.
                return true;
            }

        // Menu items other than filter and refresh are left to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_report_partner_info);
    }

    /*************************************************************************************************/

    @Override
    public void onServiceCallback(int virtualtId, Intent task, int resultCode, Bundle data) {
        // Only a successful GetCommand (resultCode 0) triggers a reload, and that reload only
        // re-reads the stored rows; it does not rebuild the report.
        if (SyncService.instance().check(task, GetCommand.class)) {
            if (resultCode == 0) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }

    @Override
    public void onResume() {
        // Nothing is added beyond the base behaviour.
        super.onResume();
    }

    /*************************************************************************************************/

    private void refresh() {

        // Получаем отчет
        Single
                .create((SingleEmitter<List<OrmRawResult>> s) -> {
                    // All the work happens inside the emitter. Any exception, including the
                    // missing-partner one, therefore reaches onError as a single error rather than
                    // leaving a partial list.
                    try {
                        OrmPartner partner = getPartner();
                        if (partner == null) {
                            // The message becomes the text of the error dialog shown in onError.
                            throw new RuntimeException(getString(R.string.msg_partner_not_defined));
                        }

                        OrmCollection<OrmRawResult> list = new OrmCollection<>();

                        OrmRawResult reportItem;

                        // Данные о контрагенте
                        {

                            // Наименование
                            {
                                // The name row is always added first and uses the partner's string
                                // form. Every later row is optional.
                                reportItem = new OrmRawResult();
                                reportItem.put("key", getString(R.string.field_first_name));
                                reportItem.put("value", StringHelper.toString(partner, R.string.unavailable));

                                list.add(reportItem);
                            }

                            // Пол
                            if (partner.getGender() != null) {
                                reportItem = new OrmRawResult();
                                reportItem.put("key", getString(R.string.field_gender));
                                reportItem.put("value", StringHelper.toString(partner.getGender(), R.string.unavailable));

                                list.add(reportItem);
                            }

                            // Дата рождения
                            if (partner.getBirthdate() != null) {
                                reportItem = new OrmRawResult();
                                reportItem.put("key", getString(R.string.field_birthdate));
                                reportItem.put("value", DateTimeHelper.dateFormat(partner.getBirthdate()));

                                list.add(reportItem);
                            }

                            // Контактная информация
                            {
                                // Each contact record adds one row, with its kind as the label and
                                // its view as the value. A null list adds nothing.
                                ContactInformationDao contactInformationDao = (ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class);
                                List<OrmContactInformation> resultList = contactInformationDao.fetchContactInformationList(partner);
                                if (resultList != null) {
                                    for (OrmContactInformation item : resultList) {
                                        reportItem = new OrmRawResult();
                                        reportItem.put("key", StringHelper.toString(item.getKind()));
                                        reportItem.put("value", StringHelper.toString(item.getView()));

                                        list.add(reportItem);
                                    }
                                }
                            }
                        }

                        // Данные о покупках
                        {
                            // The purchase row is skipped entirely when no SaleController is
                            // registered.
                            SaleController saleController = (SaleController) ProjectHelper.instance().getController(OrmSale.class);
                            if (saleController != null) {
                                LBFilter filter = new LBFilter();
                                // Selects the sales whose partnerId equals the partner's string
                                // id.
                                filter.getWhere().put("partnerId", new LBOperatorEq(OrmHelper.extractStringId(partner)));

                                List<OrmSale> resultList = saleController.find(filter);
                                if (resultList != null) {

                                    // Рассчитываем сумму покупок
                                    OrmCurrencyNumber summa = OrmCurrencyNumber.ZERO;

                                    // A non-empty result is summed in converted amounts. For
                                    // example, sales of 100.00 and 250.50 give 350.50. An empty
                                    // but non-null list still adds a row showing zero.
                                    for (OrmSale item : resultList) {
                                        summa = summa.add(item.getAmountConverted());
                                    }

                                    // Получаем валюту по умолчанию
                                    OrmCurrency currency = (OrmCurrency) ConstantDao.getPredefinedConstant("DefaultCurrency");

                                    // The total is formatted with the predefined DefaultCurrency
                                    // constant.
                                    reportItem = new OrmRawResult();
                                    reportItem.put("key", getString(R.string.field_sale_amount));
                                    reportItem.put("value", NumberHelper.currencyFormat(summa, currency));

                                    list.add(reportItem);
                                }
                            }
                        }

                        // Данные о бонусных баллах
                        {
                            BonusPointController bonusPointController = (BonusPointController) ProjectHelper.instance().getController(OrmBonusPoint.class);
                            if (bonusPointController != null) {
                                LBFilter filter = new LBFilter();
                                filter.getWhere().put("partnerId", new LBOperatorEq(OrmHelper.extractStringId(partner)));
                                // The loyaltyProgram relation is requested together with each
                                // balance record.
                                filter.getInclude().add(new LBFilterInclude("loyaltyProgram"));

                                // Balances are taken as of the current moment.
                                List<OrmBonusPoint> resultList = bonusPointController.balance(new DateTime(), filter);
                                if (resultList != null) {

                                    // Рассчитываем сумму остатка
                                    OrmCurrencyNumber summa = OrmCurrencyNumber.ZERO;

                                    for (OrmBonusPoint item : resultList) {
                                        // Each record contributes its income minus its reserve.
                                        // For example, income 500 with reserve 120, plus income 80
                                        // with reserve 0, gives a balance of 460.
                                        summa = summa.add(item.getIncome().subtract(item.getReserve()));
                                    }

                                    reportItem = new OrmRawResult();
                                    reportItem.put("key", getString(R.string.field_bonus_point_balance));
                                    reportItem.put("value", NumberHelper.standartFormat(summa));

                                    list.add(reportItem);
                                }
                            }
                        }

                        // The rows are emitted in order: partner fields, then contacts, purchases
                        // and bonus points.
                        s.onSuccess(list);
                    } catch (Exception e) {
                        s.onError(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Subscription) -> {
                    // This runs on the main thread because of the later subscribeOn(mainThread).
                    // The earlier subscribeOn(io) still keeps the emitter body on the io pool.
                    showDialog(ProgressDialogFragment.newInstance(R.string.msg_getting_partner_info, R.string.msg_please_wait_a_bit));
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Runs after both success and error, so the progress dialog is always
                    // dismissed.
                    dismissDialog();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new DisposableSingleObserver<List<OrmRawResult>>() {
                            @Override
                            public void onSuccess(List<OrmRawResult> value) {
                                // The emitted rows are copied into a new collection before the
                                // adapter reloads them through the select statement.
                                setReportItemList(new OrmCollection<>(value));
                                getAdapter().reload().subscribe(new DisposableReloadObserver());
                            }

                            @Override
                            public void onError(Throwable e) {

                                // Если активность не уничтожена и не находится в процессе уничтожения, то показываем ошибку
                                if ((getOrmActivity() != null) && (!getOrmActivity().isPaused()) && (!getOrmActivity().isFinishing())) {

                                    // Отображаем диалог с исключением
                                    AlertDialog.Builder reason = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                    reason.setTitle(R.string.error);
                                    reason.setMessage(StaticHelper.localizeThrowable(e));
                                    reason.setNeutralButton(R.string.action_ok, null);
                                    // The dialog is shown only while the activity exists and is
                                    // neither paused nor finishing; otherwise the stack trace is
                                    // only printed.
                                    reason.show();
                                } else {

                                    // Прекращаем обработку исключения
                                    e.printStackTrace();
                                }
                            }
                        }
                );
    }

    @Override
    public void onFragmentResult(int virtualId, int resultStatus, OrmMap<String, Object> resultData) {
        if (resultStatus == Activity.RESULT_OK) {
            switch (virtualId) {

                case FRAGMENT_REQUEST_PICK_PARTNER: {
                    // The picker returns the partner under "object". If it is absent, a snackbar
                    // appears and the current partner and report stay unchanged.
                    OrmPartner partner = (OrmPartner) resultData.unsafeGet("object");
                    if (partner == null) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_partner_not_defined, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // The partner is stored before refresh, which reads it back through
                    // getPartner.
                    setPartner(partner);
                    refresh();
                    break;
                }
            }
        } else {

            // Восстанавливаем исключение
            Throwable throwable = (Throwable) resultData.unsafeGet("exception");

            // Отображаем сообщение, если есть исключение
            if (throwable != null) {

                // Если активность не уничтожена и не находится в процессе уничтожения, то показываем ошибку
                if ((getOrmActivity() != null) && (!getOrmActivity().isPaused()) && (!getOrmActivity().isFinishing())) {

                    // Отображаем диалог с исключением
                    AlertDialog.Builder reason = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                    // A non-OK result is an error only when an "exception" entry is present. A
                    // plain cancel carries none, and nothing is shown.
                    reason.setTitle(R.string.error);
                    reason.setMessage(StaticHelper.localizeThrowable(throwable));
                    reason.setNeutralButton(R.string.action_ok, null);
                    reason.show();
                } else {

                    // Прекращаем обработку исключения
                    throwable.printStackTrace();
                }
            }
        }
    }

    /*************************************************************************************************/
}
