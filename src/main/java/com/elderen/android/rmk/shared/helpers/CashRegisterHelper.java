/*
 * Runs the cash-register workflow: it builds new checks and cash orders from the current
 * employee's settings, stores them, prints them through the configured cash-register driver, and
 * opens and closes shifts. Each public operation is an RxJava source whose body runs on the io
 * scheduler and reports through its emitter, sometimes only after an inner driver call calls back.
 * Checks and cash orders are first saved with PostMode.WRITE, then printed, and posted with
 * PostMode.POST only after printing completes, at which point they are handed to SyncJob. The
 * current shift is cached in the singleton's cashRegisterShift field. The fetch and open methods
 * fill it, closeCheck stamps it onto each check, and closing a shift clears it. Shift open and
 * close events go to the event bus on the main thread.
 */
package com.elderen.android.rmk.shared.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Objects;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyPolicyController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerContractDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterCashOrderDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CashRegisterShiftDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.FiscalOperationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.equipment.CashRegister;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The type Cash register helper.
 */
public class CashRegisterHelper {

    /**
     * Shared instance. It is set by openHelper and cleared by closeHelper, and volatile so that
     * other threads see the replacement.
     */
    private static volatile CashRegisterHelper instance;

    /**
     * Event posted on the main thread, through the platform event bus, after openShiftOnComplete
     * has stored and scheduled a newly opened shift.
     */
    public static class CashRegisterShiftOpenedEvent {

        private OrmCashRegisterShift shift;

        CashRegisterShiftOpenedEvent(OrmCashRegisterShift shift) {
            this.shift = shift;
        }

        /**
         * Gets cash register shift.
         *
         * @return the cash register shift
         */
        public OrmCashRegisterShift getCashRegisterShift() {
            return shift;
        }
    }

    /**
     * Event posted on the main thread after a shift is closed. It carries the closed shift and the
     * sales report produced by the closing operation.
     */
    public static class CashRegisterShiftClosedEvent {

        private OrmCashRegisterShift shift;
        private OrmSalesReport salesReport;

        CashRegisterShiftClosedEvent(OrmCashRegisterShift shift, OrmSalesReport salesReport) {
            this.shift = shift;
            this.salesReport = salesReport;
        }

        /**
         * Gets cash register shift.
         *
         * @return the cash register shift
         */
        public OrmCashRegisterShift getCashRegisterShift() {
            return shift;
        }

        /**
         * Gets sales report.
         *
         * @return the sales report
         */
        public OrmSalesReport getSalesReport() {
            return salesReport;
        }
    }

    /**
     * Used only to resolve the string resource for the expired-shift error in
     * openCashRegisterShift.
     */
    private Context context;
    /**
     * Bound to the main looper, so event-bus posts happen on the main thread even though the shift
     * work runs on io threads.
     */
    private Handler handler;
    /**
     * Cached current shift, with null meaning no open shift is known. It is written by
     * fetchCashRegisterShift, openShiftOnComplete and closeShift(createIfMissing), cleared by
     * closeShiftOnComplete, and read by closeCheck and the open and close methods.
     */
    private OrmCashRegisterShift cashRegisterShift;

    private CashRegisterHelper(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Instance cash register helper.
     *
     * @return the cash register helper
     */
    public static CashRegisterHelper instance() {
        // Lazy creation: when no instance exists, this builds one from the platform's application
        // context through openHelper, holding the class lock.
        if (instance == null) {
            synchronized (CashRegisterHelper.class) {
                instance = openHelper(ElderenPlatform.instance().getContext());
            }
        }
        return instance;
    }

    /**
     * Open helper cash register helper.
     *
     * @param context the context
     * @return the cash register helper
     */
    public static CashRegisterHelper openHelper(Context context) {
        // Always replaces the current instance, even if one exists. The new helper starts with an
        // empty shift cache, so the shift has to be fetched or opened again before checks pick it
        // up.
        synchronized (CashRegisterHelper.class) {
            closeHelper();
            instance = new CashRegisterHelper(context);
        }
        return instance;
    }

    /**
     * Close helper.
     */
    public static void closeHelper() {
        // Dropping the instance also drops its cached shift. The next instance() call builds a
        // fresh helper.
        instance = null;
    }

    /**
     * Open check single.
     *
     * @param checkType the check type
     * @return the single
     */
    public Single<OrmCheck> openCheck(OrmCheckType checkType) {
        // Builds an in-memory check and saves nothing; closeCheck does the saving. It fails early
        // when the type is null or when EmployeeDao has no current employee.
        return Single.<OrmCheck>create(subscriber -> {
            if (checkType == null) {
                subscriber.onError(new Exception("Ошибка при открытии чека, тип не указан"));
                return;
            }

            OrmEmployee currentEmployee = ((EmployeeDao) ProjectHelper.instance()
                    .getDao(OrmEmployee.class)).fetchEmployee();
            if (currentEmployee == null) {
                subscriber.onError(new Exception("Сотрудник не задан"));
                return;
            }

            PartnerDao partnerDao = (PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class);
            PartnerContractDao partnerContractDao = (PartnerContractDao)
                    ProjectHelper.instance().getDao(OrmPartnerContract.class);

            // Currency precedence: first the employee's cash register currency, then the
            // employee's own currency, then the currency of the employee's price type. It may
            // still end up null.
            OrmCurrency currency = currentEmployee.getCashRegister() != null ?
                    currentEmployee.getCashRegister().getCurrency() : null;
            if (currency == null) {
                currency = currentEmployee.getCurrency();
            }
            if (currency == null) {
                OrmPriceType priceType = currentEmployee.getPriceType();
                if (priceType != null) {
                    currency = priceType.getCurrency();
                }
            }

            // The organization comes from the employee, falling back to the organization of the
            // employee's cash register.
            OrmOrganization organization = currentEmployee.getOrganization();
            if (organization == null) {
                OrmCashRegister employeeCashRegister = currentEmployee.getCashRegister();
                if (employeeCashRegister != null) {
                    organization = employeeCashRegister.getOrganization();
                }
            }

            OrmCheck check = new OrmCheck();
            check.setId(UUID.randomUUID());
            check.setResponsible(currentEmployee);
            check.setType(checkType);
            check.setOrganization(organization);
            // The partner is the predefined "RetailBuyer" entry. The contract is then looked up
            // for that partner and the organization chosen above, among the contract types listed
            // for customers.
            check.setPartner(partnerDao.getPredefined("RetailBuyer"));
            check.setContract(partnerContractDao.fetchApplicableContract(check.getPartner(),
                    organization, true, partnerContractDao.getContractTypeListForCustomer(), null));
            check.setPriceType(currentEmployee.getPriceType());
            check.setWarehouse(currentEmployee.getWarehouse());
            check.setCashRegister(currentEmployee.getCashRegister());
            check.setCurrency(currency);
            // With no organization the check is treated as amounts without VAT included.
            check.setAmountIncludeVat(organization != null && organization.isAmountIncludeVat());
            // Empty collections are set so that callers can add items, payments and loyalty lines
            // without null checks.
            check.setProductItemList(new OrmCollection<>());
            check.setPaymentItemList(new OrmCollection<>());
            check.setLoyaltyPolicyItemList(new OrmCollection<>());
            check.setBonusPointIncomeItemList(new OrmCollection<>());

            subscriber.onSuccess(check);
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Close check single.
     *
     * @param check the check
     * @return the single
     */
    @SuppressWarnings("unchecked")
    public Single<OrmCheck> closeCheck(OrmCheck check) {
        // Saves, prints and posts a check. A check with status Closed is rejected before anything
        // is written.
        return Single.<OrmCheck>create(subscriber -> {
            if (check.getStatus() != null && check.getStatus().equals(OrmCheckStatus.Closed)) {
                subscriber.onError(new Error("Чек уже закрыт"));
                return;
            }

            final CheckDao checkDao = (CheckDao) ProjectHelper.instance().getDao(OrmCheck.class);
            final FiscalOperationDao fiscalOperationDao = (FiscalOperationDao)
                    ProjectHelper.instance().getDao(OrmFiscalOperation.class);

            // Пытаемся провести документ
            try {
                // The check is stamped with the current time and the cached shift. Its own cash
                // register is kept when set, otherwise the shift's register is used. The check is
                // then saved as Pending and not closed, and refresh reloads it from the database
                // before printing.
                check.setPeriodAt(new DateTime());
                check.setCashRegisterShift(cashRegisterShift);
                check.setCashRegister(Utils.firstNonNull(new OrmCashRegister[]{check.getCashRegister(),
                        cashRegisterShift != null ? cashRegisterShift.getCashRegister() : null}));
                check.setStatus(OrmCheckStatus.Pending);
                check.setClosed(false);
                checkDao.makePosted(check, DocumentDao.PostMode.WRITE);
                checkDao.refresh(check);
            } catch (Exception ex) {
                ex.printStackTrace();
                String message = String.format(Locale.getDefault(),
                        "Ошибка при проведении документа (Причина: %s)", ex.getLocalizedMessage());
                subscriber.onError(new Exception(message));
                return;
            }

            // Выполняем предварительные проверки
            if (check.getOrganization() == null) {
                subscriber.onError(new Exception("Организация не указана"));
                return;
            }

            if (check.getWarehouse() == null) {
                subscriber.onError(new Exception("Склад не указан"));
                return;
            }

            if (check.getCashRegister() == null) {
                subscriber.onError(new Exception("Касса ККМ не указана"));
                return;
            }

            // Получаем драйвер кассы
            EquipmentHelper eh = EquipmentHelper.instance();
            // Looks up the configured cash-register driver. A null result means no such device is
            // set up, and the check stays Pending.
            CashRegister cashRegister = (CashRegister) eh.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                subscriber.onError(new Exception("Касса не настроена"));
                return;
            }

            final List scheduleList = new ArrayList<>();
            // Groups the product items by a key built with Guava's Objects.hashCode of their
            // taxation type, giving one group per taxation type. When the product list is empty
            // the key set is empty, nothing is printed, and the check goes straight to closing.
            Multimap<Integer, OrmCheck.OrmProductItem> productMultimap =
                    Multimaps.index(check.getProductItemList(),
                    (productItem) -> productItem != null ? Objects.hashCode(productItem.getTaxationType()) : 0);

            // Emits the documents to print. Every emitted check is printed in turn, and the
            // emitter completes only after all groups have been examined.
            Observable.create(emitter -> {
                try {
                    // With a single taxation-type group the whole check is printed as it is,
                    // without splitting.
                    if (productMultimap.keySet().size() == 1) {
                        emitter.onNext(check);
                    } else {
                        // Otherwise the check is split into one check per taxation type. Each
                        // payment type's total is its payment items plus its prepay items, with
                        // prepayments valued at the check's period and currency. Insertion order
                        // (Cash, Acquiring, Cashless, PartnerSettlement, GiftCard) fixes the order
                        // in which the split checks use up the payments.
                        Map<OrmPaymentOptionType, OrmCurrencyNumber> paymentsMap = new LinkedHashMap<>();
                        paymentsMap.put(OrmPaymentOptionType.Cash, OrmCheck.OrmPaymentItem
                                .fetchAmountByPaymentOptionType(check.getPaymentItemList(), OrmPaymentOptionType.Cash)
                                .add(OrmCheck.OrmPrepayItem
                                        .fetchAmountByPaymentOptionType(check.getPrepayItemList(),
                                                OrmPaymentOptionType.Cash, check.getPeriodAt(), check.getCurrency())));
                        paymentsMap.put(OrmPaymentOptionType.Acquiring, OrmCheck.OrmPaymentItem
                                .fetchAmountByPaymentOptionType(check.getPaymentItemList(), OrmPaymentOptionType.Acquiring)
                                .add(OrmCheck.OrmPrepayItem
                                        .fetchAmountByPaymentOptionType(check.getPrepayItemList(),
                                                OrmPaymentOptionType.Acquiring, check.getPeriodAt(), check.getCurrency())));
                        paymentsMap.put(OrmPaymentOptionType.Cashless, OrmCheck.OrmPaymentItem
                                .fetchAmountByPaymentOptionType(check.getPaymentItemList(), OrmPaymentOptionType.Cashless)
                                .add(OrmCheck.OrmPrepayItem
                                        .fetchAmountByPaymentOptionType(check.getPrepayItemList(),
                                                OrmPaymentOptionType.Cashless, check.getPeriodAt(), check.getCurrency())));
                        paymentsMap.put(OrmPaymentOptionType.PartnerSettlement, OrmCheck.OrmPaymentItem
                                .fetchAmountByPaymentOptionType(check.getPaymentItemList(), OrmPaymentOptionType.PartnerSettlement)
                                .add(OrmCheck.OrmPrepayItem
                                        .fetchAmountByPaymentOptionType(check.getPrepayItemList(),
                                                OrmPaymentOptionType.PartnerSettlement, check.getPeriodAt(), check.getCurrency())));
                        paymentsMap.put(OrmPaymentOptionType.GiftCard, OrmCheck.OrmPaymentItem
                                .fetchAmountByPaymentOptionType(check.getPaymentItemList(), OrmPaymentOptionType.GiftCard)
                                .add(OrmCheck.OrmPrepayItem
                                        .fetchAmountByPaymentOptionType(check.getPrepayItemList(),
                                                OrmPaymentOptionType.GiftCard, check.getPeriodAt(), check.getCurrency())));

                        // The query counts fiscal operations already stored for this check's class
                        // name, id and taxation type, with a null taxation type matched through
                        // isNull. A group that already has one is skipped, so a repeated
                        // closeCheck after a partial print emits only the groups still missing.
                        for (Integer key : productMultimap.keySet()) {
                            OrmCollection<OrmCheck.OrmProductItem> productItemList =
                                    new OrmCollection<>(productMultimap.get(key));
                            if (productItemList.isEmpty()) {
                                continue;
                            }

                            OrmTaxationType taxationType = productItemList.get(0).getTaxationType();
                            QueryBuilder<OrmFiscalOperation, UUID> builder =
                                    fiscalOperationDao.queryBuilder();
                            Where<OrmFiscalOperation, UUID> where = builder.where();
                            where.eq("document_base_type", check.getClass().getSimpleName())
                                    .and().eq("document_base_id", check.getId());
                            if (taxationType != null) {
                                where.and().eq("taxation_type", taxationType);
                            } else {
                                where.and().isNull("taxation_type");
                            }

                            if (builder.countOf() == 0) {
                                // Each split check is a copy of the original holding only this
                                // group's products and fresh, empty payment and prepay lists. Its
                                // amount is recalculated with VAT according to the check's
                                // VAT-included flag.
                                final OrmCheck splitCheck = checkDao.copy(check, true);
                                splitCheck.setProductItemList(productItemList);
                                splitCheck.setPaymentItemList(new OrmCollection<>());
                                splitCheck.setPrepayItemList(new OrmCollection<>());
                                splitCheck.setAmount(OrmCheck.OrmProductItem
                                        .fetchAmountWithVat(productItemList, splitCheck.isAmountIncludeVat()));

                                // Payments are given out greedily in map order, and each map entry
                                // is reduced by what it gave. Example: with Cash 100 and Acquiring
                                // 200, a first split of 150 takes Cash 100 (remainder 50) and then
                                // Acquiring 50 (remainder 0, the loop stops), leaving Cash 0 and
                                // Acquiring 150. A second split of 150 skips Cash and takes
                                // Acquiring 150.
                                OrmCurrencyNumber remainder = splitCheck.getAmount();
                                for (Map.Entry<OrmPaymentOptionType, OrmCurrencyNumber> entry : paymentsMap.entrySet()) {
                                    OrmPaymentOptionType paymentOptionType = entry.getKey();
                                    OrmCurrencyNumber paymentAmount = entry.getValue();
                                    if (paymentAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                                        OrmCurrencyNumber amountToDistribute = paymentAmount.min(remainder);
                                        remainder = remainder.subtract(amountToDistribute);
                                        // Calling put on an existing key only replaces its value,
                                        // which does not structurally change the LinkedHashMap, so
                                        // iterating entrySet carries on normally.
                                        paymentsMap.put(paymentOptionType, paymentAmount.subtract(amountToDistribute));

                                        OrmCheck.OrmPaymentItem paymentItem = new OrmCheck.OrmPaymentItem();
                                        paymentItem.setPaymentOptionType(paymentOptionType);
                                        paymentItem.setAmount(amountToDistribute);
                                        // Gift-card payments also record the amount in the
                                        // separate gift-card field.
                                        if (paymentOptionType == OrmPaymentOptionType.GiftCard) {
                                            paymentItem.setGiftCardAmount(amountToDistribute);
                                        }
                                        splitCheck.getPaymentItemList().add(paymentItem);
                                    }
                                    if (remainder.compareTo(OrmCurrencyNumber.ZERO) == 0) {
                                        break;
                                    }
                                }

                                emitter.onNext(splitCheck);
                            }
                        }
                    }
                    emitter.onComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    emitter.onError(ex);
                }
            }).flatMap((document) -> cashRegister.print((OrmCheck) document).cast(OrmFiscalOperation.class).toObservable())
                    .subscribe(new DisposableObserver<OrmFiscalOperation>() {
                        @Override
                        public void onNext(OrmFiscalOperation fiscalOperation) {
                            try {
                                fiscalOperationDao.create(fiscalOperation);
                                scheduleList.add(fiscalOperation);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                subscriber.onError(ex);
                                // The check stays Pending: the parts still to print and the close
                                // are dropped.
                                dispose();
                            }
                        }

                        @Override
                        public void onError(Throwable ex) {
                            ex.printStackTrace();
                            subscriber.onError(ex);
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }

                        @Override
                        public void onComplete() {
                            try {
                                check.setStatus(OrmCheckStatus.Closed);
                                check.setClosed(true);
                                checkDao.makePosted(check, DocumentDao.PostMode.POST);
                                scheduleList.add(0, check);
                                SyncJob.schedule(scheduleList);
                                subscriber.onSuccess(check);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                subscriber.onError(ex);
                            }
                        }
                    });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Open cash register cash order single.
     *
     * @param cashOrderType the cash order type
     * @return the single
     */
    public Single<OrmCashRegisterCashOrder> openCashRegisterCashOrder(OrmCashRegisterCashOrderType cashOrderType) {
        // Builds an in-memory cash order with a zero amount and saves nothing. Currency follows
        // the same precedence as in openCheck, while the organization comes only from the
        // employee, with no cash-register fallback.
        return Single.<OrmCashRegisterCashOrder>create(subscriber -> {
            if (cashOrderType == null) {
                subscriber.onError(new Exception("Ошибка при открытии документа, тип не указан"));
                return;
            }

            OrmEmployee currentEmployee = ((EmployeeDao) ProjectHelper.instance()
                    .getDao(OrmEmployee.class)).fetchEmployee();
            if (currentEmployee == null) {
                subscriber.onError(new Exception("Сотрудник не задан"));
                return;
            }

            OrmCurrency currency = currentEmployee.getCashRegister() != null ?
                    currentEmployee.getCashRegister().getCurrency() : null;
            if (currency == null) {
                currency = currentEmployee.getCurrency();
            }
            if (currency == null) {
                OrmPriceType priceType = currentEmployee.getPriceType();
                if (priceType != null) {
                    currency = priceType.getCurrency();
                }
            }

            OrmCashRegisterCashOrder cashOrder = new OrmCashRegisterCashOrder();
            cashOrder.setId(UUID.randomUUID());
            cashOrder.setOrganization(currentEmployee.getOrganization());
            cashOrder.setCashRegister(currentEmployee.getCashRegister());
            cashOrder.setCurrency(currency);
            cashOrder.setType(cashOrderType);
            cashOrder.setAmount(OrmCurrencyNumber.ZERO);

            subscriber.onSuccess(cashOrder);
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Close cash order single.
     *
     * @param cashOrder the cash order
     * @return the single
     */
    @SuppressWarnings("unchecked")
    public Single<OrmCashRegisterCashOrder> closeCashOrder(OrmCashRegisterCashOrder cashOrder) {
        // Saves, prints and posts a cash order. If printing fails, the order stays saved with
        // WRITE but not posted.
        return Single.<OrmCashRegisterCashOrder>create(subscriber -> {
            if (cashOrder.isClosed()) {
                subscriber.onError(new Error("Документ уже закрыт"));
                return;
            }

            final CashRegisterCashOrderDao cashOrderDao = (CashRegisterCashOrderDao)
                    ProjectHelper.instance().getDao(OrmCashRegisterCashOrder.class);

            // Пытаемся провести документ
            try {
                cashOrderDao.makePosted(cashOrder, DocumentDao.PostMode.WRITE);
            } catch (Exception ex) {
                ex.printStackTrace();
                String message = String.format(Locale.getDefault(),
                        "Ошибка при проведении документа (Причина: %s)", ex.getLocalizedMessage());
                subscriber.onError(new Exception(message));
                return;
            }

            // Получаем драйвер кассы
            EquipmentHelper eh = EquipmentHelper.instance();
            CashRegister cashRegister = (CashRegister) eh.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                subscriber.onError(new Exception("Касса не настроена"));
                return;
            }

            // Only the completion or error of the print is used. Any value the driver returns is
            // discarded, so unlike checks no fiscal operation is stored or synced for cash orders.
            cashRegister.print(cashOrder).ignoreElement().subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {
                    try {
                        cashOrderDao.makePosted(cashOrder, DocumentDao.PostMode.POST);
                        // Sync is scheduled only after the POST succeeds.
                        SyncJob.schedule(new OrmCashRegisterCashOrder[]{cashOrder});
                        subscriber.onSuccess(cashOrder);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        subscriber.onError(ex);
                    }
                }

                @Override
                public void onError(Throwable ex) {
                    ex.printStackTrace();
                    subscriber.onError(ex);
                }
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Fetch cash register shift maybe.
     *
     * @return the maybe
     */
    public Maybe<OrmCashRegisterShift> fetchCashRegisterShift() {
        // Reloads the shift through the DAO and overwrites the cache, including with null when
        // fetchShift finds none. It emits the shift, or completes empty when there is none.
        return Maybe.<OrmCashRegisterShift>create(subscriber -> {
            try {
                OrmCashRegisterShift shift = ((CashRegisterShiftDao) ProjectHelper.instance().
                        getDao(OrmCashRegisterShift.class)).fetchShift();
                cashRegisterShift = shift;
                if (shift != null) {
                    subscriber.onSuccess(shift);
                } else {
                    subscriber.onComplete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                subscriber.onError(ex);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Gets current cash register shift.
     *
     * @return the current cash register shift
     */
    public OrmCashRegisterShift getCurrentCashRegisterShift() {
        // Returns the cache without touching the database. It stays null until a fetch or an open
        // has run on this instance.
        return cashRegisterShift;
    }

    /**
     * Open cash register shift maybe.
     *
     * @return the maybe
     */
    public Maybe<OrmCashRegisterShift> openCashRegisterShift() {
        // Opens the shift through the cash-register device, not the forced database-only path.
        return openCashRegisterShift(false);
    }

    /**
     * Open cash register shift maybe.
     *
     * @param force the force
     * @return the maybe
     */
    public Maybe<OrmCashRegisterShift> openCashRegisterShift(boolean force) {
        // When a shift is already cached, no new one is made: an expired shift produces an error
        // and a live one completes empty. Otherwise a new shift from the DAO is required to have a
        // cash register. With force set, the device is skipped and the shift is opened only in the
        // database.
        return Maybe.<OrmCashRegisterShift>create(subscriber -> {
            OrmCashRegisterShift currentShift = cashRegisterShift;
            if (currentShift != null) {
                if (currentShift.isExpired()) {
                    subscriber.onError(new Exception(context.getString(R.string.msg_cash_register_shift_expired)));
                } else {
                    subscriber.onComplete();
                }
                return;
            }

            final OrmCashRegisterShift newCashRegisterShift = ((CashRegisterShiftDao) ProjectHelper.instance()
                    .getDao(OrmCashRegisterShift.class)).getNewShift();
            if (newCashRegisterShift.getCashRegister() == null) {
                subscriber.onError(new Exception("Касса ккм не указана"));
                return;
            }

            if (force) {
                try {
                    openShiftOnComplete(newCashRegisterShift, null, subscriber);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    subscriber.onError(ex);
                }
                return;
            }

            EquipmentHelper eh = EquipmentHelper.instance();
            CashRegister cashRegister = (CashRegister) eh.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                subscriber.onError(new Exception("Касса не настроена"));
                return;
            }

            // The device prints "openShift". Both a fiscal operation and an empty result finish
            // the opening; only an error leaves the shift unopened.
            cashRegister.print(newCashRegisterShift, "openShift").cast(OrmFiscalOperation.class)
                    .subscribe(new DisposableMaybeObserver<OrmFiscalOperation>() {

                        @Override
                        public void onSuccess(OrmFiscalOperation fiscalOperation) {
                            try {
                                openShiftOnComplete(newCashRegisterShift, fiscalOperation, subscriber);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                subscriber.onError(ex);
                            }
                        }

                        @Override
                        public void onError(Throwable ex) {
                            ex.printStackTrace();
                            subscriber.onError(ex);
                        }

                        @Override
                        public void onComplete() {
                            try {
                                openShiftOnComplete(newCashRegisterShift, null, subscriber);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                subscriber.onError(ex);
                            }
                        }
                    });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The cache is set before posting, so it already holds the new shift when makePosted runs,
     * including if that call throws. The shift and, when present, the fiscal operation are
     * scheduled for sync. The caller is notified before the opened event is posted to the main
     * thread.
     */
    private void openShiftOnComplete(OrmCashRegisterShift newCashRegisterShift,
                                     OrmFiscalOperation fiscalOperation,
                                     MaybeEmitter<OrmCashRegisterShift> subscriber) throws Exception {
        final CashRegisterShiftDao cashRegisterShiftDao = (CashRegisterShiftDao)
                ProjectHelper.instance().getDao(OrmCashRegisterShift.class);
        cashRegisterShift = newCashRegisterShift;
        cashRegisterShiftDao.makePosted(newCashRegisterShift, DocumentDao.PostMode.POST);
        List modelList = new OrmCollection();
        modelList.add(cashRegisterShift);
        if (fiscalOperation != null) {
            modelList.add(fiscalOperation);
        }
        SyncJob.schedule((OrmModel[]) modelList.toArray(new OrmModel[modelList.size()]));
        subscriber.onSuccess(newCashRegisterShift);
        handler.post(() -> ElderenPlatform.instance().getEventBus().post(new CashRegisterShiftOpenedEvent(newCashRegisterShift)));
    }

    /**
     * Close shift maybe.
     *
     * @return the maybe
     */
    public Maybe<OrmCashRegisterShift> closeShift() {
        // Closes the cached shift through the device, without creating a missing one.
        return closeShift(false, false);
    }

    /**
     * Close shift maybe.
     *
     * @param createIfMissing the create if missing
     * @return the maybe
     */
    public Maybe<OrmCashRegisterShift> closeShift(boolean createIfMissing) {
        // Goes through the device; only the missing-shift behaviour is chosen by the caller.
        return closeShift(createIfMissing, false);
    }

    /**
     * Close shift maybe.
     *
     * @param createIfMissing the create if missing
     * @param force           the force
     * @return the maybe
     */
    public Maybe<OrmCashRegisterShift> closeShift(boolean createIfMissing, boolean force) {
        // With createIfMissing and no cached shift, a new shift is created and posted immediately,
        // so that there is something to close. If the cache is still null, the Maybe completes
        // empty. With force set, the device is skipped and the close happens only in the database.
        return Maybe.<OrmCashRegisterShift>create(subscriber -> {
            if (createIfMissing && cashRegisterShift == null) {
                CashRegisterShiftDao cashRegisterShiftDao = (CashRegisterShiftDao)
                        ProjectHelper.instance().getDao(OrmCashRegisterShift.class);
                cashRegisterShift = cashRegisterShiftDao.getNewShift();
                cashRegisterShiftDao.makePosted(cashRegisterShift, DocumentDao.PostMode.POST);
            }
            if (cashRegisterShift == null) {
                subscriber.onComplete();
                return;
            }

            if (force) {
                try {
                    closeShiftOnComplete(null, subscriber);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    subscriber.onError(ex);
                }
                return;
            }

            EquipmentHelper eh = EquipmentHelper.instance();
            CashRegister cashRegister = (CashRegister) eh.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                subscriber.onError(new Exception("Касса не настроена"));
                return;
            }

            // The device prints "closeShift". A fiscal operation or an empty result both lead to
            // the database close; an error leaves the cached shift in place.
            cashRegister.print(cashRegisterShift, "closeShift").cast(OrmFiscalOperation.class)
                    .subscribe(new DisposableMaybeObserver<OrmFiscalOperation>() {

                        @Override
                        public void onSuccess(OrmFiscalOperation fiscalOperation) {
                            try {
                                closeShiftOnComplete(fiscalOperation, subscriber);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                subscriber.onError(ex);
                            }
                        }

                        @Override
                        public void onError(Throwable ex) {
                            ex.printStackTrace();
                            subscriber.onError(ex);
                        }

                        @Override
                        public void onComplete() {
                            try {
                                closeShiftOnComplete(null, subscriber);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                subscriber.onError(ex);
                            }
                        }
                    });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Runs the DAO's closing operation on the cached shift. The PerformCashRegisterCollectionCash
     * preference is passed as its flag, and the operation returns the sales report. The cache is
     * then cleared, and the shift, the fiscal operation if any, and the report are scheduled for
     * sync in that order. After that the caller is notified and the closed event is posted on the
     * main thread.
     */
    private void closeShiftOnComplete(OrmFiscalOperation fiscalOperation,
                                      MaybeEmitter<OrmCashRegisterShift> subscriber) throws Exception {
        final OrmCashRegisterShift oldCashRegisterShift = cashRegisterShift;
        final CashRegisterShiftDao cashRegisterShiftDao = (CashRegisterShiftDao)
                ProjectHelper.instance().getDao(OrmCashRegisterShift.class);

        // Закрываем смену
        OrmSalesReport salesReport = cashRegisterShiftDao
                .performClosingShiftOperation(oldCashRegisterShift,
                        OrmPreferences.PerformCashRegisterCollectionCash.get().booleanValue());
        cashRegisterShift = null;
        List modelList = new OrmCollection();
        modelList.add(oldCashRegisterShift);
        if (fiscalOperation != null) {
            modelList.add(fiscalOperation);
        }
        modelList.add(salesReport);
        SyncJob.schedule((OrmModel[]) modelList.toArray(new OrmModel[modelList.size()]));
        subscriber.onSuccess(oldCashRegisterShift);
        handler.post(() -> ElderenPlatform.instance().getEventBus()
                .post(new CashRegisterShiftClosedEvent(oldCashRegisterShift, salesReport)));
    }

    /**
     * Validate marks maybe.
     *
     * @param check the check
     * @return the maybe
     */
    public Maybe<Boolean> validateMarks(OrmCheck check) {
        // Forwards the driver's mark check for this check. A true or false result, an empty result
        // or an error is passed through unchanged. It fails immediately when no cash-register
        // device is configured.
        return Maybe.<Boolean>create(subscriber -> {
            EquipmentHelper eh = EquipmentHelper.instance();
            CashRegister cashRegister = (CashRegister) eh.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                subscriber.onError(new Exception("Касса не настроена"));
                return;
            }

            cashRegister.validateMarks(check).subscribe(new DisposableMaybeObserver<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    subscriber.onSuccess(result);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

                @Override
                public void onComplete() {
                    subscriber.onComplete();
                }
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Add marks to buffer maybe.
     *
     * @param check the check
     * @return the maybe
     */
    public Maybe<Boolean> addMarksToBuffer(OrmCheck check) {
        // Same pass-through as validateMarks, but calls the driver's addMarksToBuffer. Its result,
        // empty completion or error reaches the caller unchanged.
        return Maybe.<Boolean>create(subscriber -> {
            EquipmentHelper eh = EquipmentHelper.instance();
            CashRegister cashRegister = (CashRegister) eh.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                subscriber.onError(new Exception("Касса не настроена"));
                return;
            }

            cashRegister.addMarksToBuffer(check).subscribe(new DisposableMaybeObserver<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    subscriber.onSuccess(result);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

                @Override
                public void onComplete() {
                    subscriber.onComplete();
                }
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Continue print completable.
     *
     * @return the completable
     */
    public Completable continuePrint() {
        // Asks the driver to resume printing and forwards its completion or error. It fails
        // immediately when no cash-register device is configured.
        return Completable.create(subscriber -> {
            EquipmentHelper eh = EquipmentHelper.instance();
            CashRegister cashRegister = (CashRegister) eh.getByType(EquipmentHelper.EquipmentType.CASH_REGISTER);
            if (cashRegister == null) {
                subscriber.onError(new Exception("Касса не настроена"));
                return;
            }

            cashRegister.continuePrint().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    subscriber.onComplete();
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }
            });
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Apply loyalty policy single.
     *
     * @param check              the check
     * @param calculateIfMissing the calculate if missing
     * @return the single
     */
    public Single<LoyaltyPolicyRepository.ResultCalculate> applyLoyaltyPolicy(OrmCheck check, boolean calculateIfMissing) {
        // Computes loyalty results through the loyalty-policy controller; calculateIfMissing is
        // passed on as it is. The check and the result are then given to the static
        // calculateLoyaltyPolicyResult, and the same result is emitted. Any exception in either
        // step becomes onError.
        return Single.<LoyaltyPolicyRepository.ResultCalculate>create(subscriber -> {
            try {
                LoyaltyPolicyRepository.ResultCalculate resultCalculate =
                        ((LoyaltyPolicyController) ProjectHelper.instance().getController(OrmLoyaltyPolicy.class))
                                .calculate(check, calculateIfMissing);
                LoyaltyPolicyController.calculateLoyaltyPolicyResult(check, resultCalculate);
                subscriber.onSuccess(resultCalculate);
            } catch (Exception ex) {
                ex.printStackTrace();
                subscriber.onError(ex);
            }
        }).subscribeOn(Schedulers.io());
    }
}
