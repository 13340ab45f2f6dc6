package com.elderen.android.rmk.processcheck.productitem;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.LoyaltyPolicyController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.GiftCardPaymentController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.SerialNumberInStockController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.processcheck.paymentitem.ProcessCheckPaymentActivity;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.rmk.shared.helpers.GiftCardHelper;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class ProcessCheckProductFragment extends OrmFragment implements SyncServiceCallbackListener {
    /**
     * Opens the cash register shift, validates gift cards, marks and the loyalty policy,
     * then passes the check on to the payment screen.
     */
    @Override
    public void process() {
        ProgressDialogFragment $dialog = ProgressDialogFragment.newInstance(R.string.msg_opening_session, R.string.msg_please_wait_a_bit);
        // Cleared only when the user presses OK in the mark-validation error dialog, so the final
        // error handler does not show a second alert for an error the user has already seen.
        AtomicBoolean $showErrorAlertDialog = new AtomicBoolean(true);

        // The fetched shift is discarded. Only its completion or error decides whether the open
        // step runs. A failed fetch ends the whole chain in onError.
        CashRegisterHelper.instance().fetchCashRegisterShift().ignoreElement().andThen(CashRegisterHelper.instance().openCashRegisterShift()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($ -> showDialog($dialog)).flatMap($shift -> {
            if ($shift == null)
                return Maybe.empty();
            else
                return Maybe.create($emitter -> {
                    // Once a shift is opened, pending printing is resumed. Pressing Continue
                    // resubscribes continuePrint, and pressing Skip ends it with the print error.
                    // Both outcomes resume with the same shift, so a print failure never stops the
                    // check from being processed.
                    CashRegisterHelper.instance().continuePrint().observeOn(AndroidSchedulers.mainThread()).retryWhen($throwables -> $throwables.flatMap($throwable -> {
                        PublishSubject<Boolean> $subject = PublishSubject.create();
                        AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                        $alertDialogBuilder.setTitle(String.format("Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)", StaticHelper.localizeThrowable($throwable)));
                        $alertDialogBuilder.setMessage(StaticHelper.localizeThrowable($throwable));
                        $alertDialogBuilder.setPositiveButton(R.string.action_continue, ($d, $w) -> $subject.onNext(true));
                        $alertDialogBuilder.setNeutralButton(R.string.action_skip, ($d, $w) -> $subject.onError($throwable));
                        $alertDialogBuilder.show();

                        // In retryWhen, every onNext from this flowable resubscribes the upstream
                        // and onError terminates it with that error. The subject emits only when a
                        // dialog button is pressed, so the chain waits for the user.
                        return $subject.toFlowable(BackpressureStrategy.LATEST);
                    })).subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            $emitter.onSuccess($shift);
                        }

                        @Override
                        public void onError(Throwable $e) {
                            $emitter.onSuccess($shift);
                        }
                    });
                });
        }).switchIfEmpty(new Maybe<OrmCashRegisterShift>() {
            @Override
            protected void subscribeActual(@NonNull MaybeObserver<? super OrmCashRegisterShift> $emitter) {
                $emitter.onSuccess(CashRegisterHelper.instance().getCurrentCashRegisterShift());
            }
        }).toSingle().flatMap($shift -> Single.<OrmCashRegisterShift>create($emitter -> {
            // Если присутствует подарочная карта, то проверяем ее продажу или возврат
            if (!GiftCardHelper.hasGiftCardProductItem(getCheck().getProductItemList())) {
                $emitter.onSuccess($shift);
                return;
            }

            // Проверка подарочных карт на возможность продажи или возврата
            Completable.create($subemitter -> {
                try {
                    ProjectHelper $helper = ProjectHelper.instance();
                    ProductDao $productDao = (ProductDao) $helper.getDao(OrmProduct.class);

                    for (OrmCheck.OrmProductItem $productItem : getCheck().getProductItemList()) {
                        OrmProduct $product = $productItem.getProduct();
                        Set<OrmTaxationType> $availableTaxationTypeList = OrmPreferences.AvailableTaxationTypeList.get();

                        // An empty allowed set means every taxation type is accepted, and an item
                        // with no taxation type always passes.
                        if (!$availableTaxationTypeList.isEmpty() && $productItem.getTaxationType() != null && !$availableTaxationTypeList.contains($productItem.getTaxationType())) {
                            AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);

                            $alertDialogBuilder.setTitle("Ошибка СНО");
                            $alertDialogBuilder.setMessage(getString(R.string.format_msg_wrong_product_taxation_type, StringHelper.toString($productItem.getTaxationType()), StringHelper.toString($product)));
                            $alertDialogBuilder.setPositiveButton(R.string.action_ok, null);
                            $alertDialogBuilder.show();

                            return;
                        }

                        // Only gift card products go through the serial number, validity and
                        // balance checks. Items without a product are skipped.
                        if ($product == null || !Objects.equal($product.getType(), OrmProductType.GiftCard))
                            continue;

                        if ($productItem.getSerialNumber() == null) {
                            String $reason = getString(R.string.format_msg_gift_card_serial_number_not_found, StringHelper.toString($product));
                            $subemitter.onError(new RuntimeException($reason));
                            return;
                        }

                        // Проверка действительности подарочной карты
                        OrmValueValidator.ValidationResult $validationResult = $productDao.isGiftCardValid($product);

                        if (!$validationResult.isSuccess()) {
                            String $reason = $validationResult.getReason();
                            $subemitter.onError(new RuntimeException($reason));
                            return;
                        }

                        // For a sale, the in-stock figures of all balance rows for this product
                        // and serial number are summed as of now. A negative total means the card
                        // is already sold. For example, rows of +1 and -2 give -1, which is
                        // rejected. Rows of +1 and -1 give 0, which passes.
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

                    $subemitter.onComplete();
                } catch (Exception $e) {
                    $e.printStackTrace();
                    // Any exception, including a failed balance query, fails the gift card step.
                    // Its message reaches the user through the final error alert.
                    $subemitter.onError($e);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($ -> post(() -> $dialog.setDialogTitle(getString(R.string.msg_fetch_gift_card_info_plural)))).subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    $emitter.onSuccess($shift);
                }

                @Override
                public void onError(Throwable $e) {
                    $emitter.onError($e);
                }
            });
        })).flatMap($shift -> Single.<OrmCashRegisterShift>create($emitter -> {
            for (OrmCheck.OrmProductItem $productItem : getCheck().getProductItemList()) {
                OrmProduct $product = $productItem.getProduct();

                // Если требуется маркировка, но не все марки указаны
                if (($product != null) && $product.isMarking() && !OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), $productItem)) {
                    String $message = String.format(Locale.getDefault(), "Марка не указана для \"%s\"", StringHelper.toString($product));
                    $emitter.onError(new Exception($message));
                    return;
                }
            }

            // A check with no package barcodes skips mark validation altogether.
            if (getCheck().getPackageBarcodeItemList().isEmpty()) {
                $emitter.onSuccess($shift);
                return;
            }

            // Becomes true only after the user chose to sell or refund anyway and the marks were
            // added to the buffer. The onErrorComplete below then turns the validation error into
            // a normal completion.
            AtomicBoolean $skipValidationMarks = new AtomicBoolean(false);

            CashRegisterHelper.instance().validateMarks(getCheck()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($ -> post(() -> $dialog.setDialogTitle(getString(R.string.msg_validation_marks)))).retryWhen($throwables -> $throwables.flatMap($throwable -> {
                PublishSubject<Boolean> $subject = PublishSubject.create();
                AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                $alertDialogBuilder.setTitle(R.string.error);
                $alertDialogBuilder.setMessage(String.format("Не удалось проверить маркировку (Причина: %s)", StaticHelper.localizeThrowable($throwable)));
                $alertDialogBuilder.setPositiveButton(R.string.action_retry, ($d, $w) -> $subject.onNext(true));

                // The sell-anyway or refund-anyway button appears only when the preference allows
                // processing after a failed mark validation. The label depends on whether the
                // check is a sale or a refund.
                if (OrmPreferences.AllowProcessCheckIfMarkingValidationFailed.get()) {
                    int $resourceId = 0;

                    if (getCheck().getType().equals(OrmCheckType.Income) || getCheck().getType().equals(OrmCheckType.Outcome))
                        $resourceId = R.string.action_still_sell;
                    else if (getCheck().getType().equals(OrmCheckType.IncomeRefund) || getCheck().getType().equals(OrmCheckType.OutcomeRefund))
                        $resourceId = R.string.action_still_refund;

                    // If adding the marks to the buffer fails, the flag stays false and the
                    // original validation error goes on down the chain.
                    $alertDialogBuilder.setNeutralButton($resourceId, ($d, $w) -> CashRegisterHelper.instance().addMarksToBuffer(getCheck()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe($dd -> post(() -> $dialog.setDialogTitle(getString(R.string.msg_add_marks_to_buffer)))).ignoreElement().subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            $skipValidationMarks.set(true);
                            $subject.onError($throwable);
                        }

                        @Override
                        public void onError(Throwable $e) {
                            $skipValidationMarks.set(false);
                            $subject.onError($throwable);
                        }
                    }));
                }

                // Pressing OK aborts the check. The final alert is suppressed because this dialog
                // has already shown the reason.
                $alertDialogBuilder.setNegativeButton(R.string.action_ok, ($d, $w) -> {
                    $showErrorAlertDialog.set(false);
                    $subject.onError($throwable);
                });
                $alertDialogBuilder.show();

                return $subject.toFlowable(BackpressureStrategy.LATEST);
            })).onErrorComplete($throwable -> $skipValidationMarks.get()).ignoreElement().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    $emitter.onSuccess($shift);
                }

                @Override
                public void onError(Throwable $e) {
                    $emitter.onError($e);
                }
            });
        })).flatMap($shift -> Single.<OrmCashRegisterShift>create($emitter -> {
            // Loyalty policy is applied only when the constant is enabled, which defaults to off.
            // It is never applied to refunds, or to customer order checks whose discounts are
            // already calculated.
            if (!ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", false)) {
                $emitter.onSuccess($shift);
                return;
            }

            if (getCheckType().equals(OrmCheckType.IncomeRefund) || getCheckType().equals(OrmCheckType.OutcomeRefund)) {
                $emitter.onSuccess($shift);
                return;
            }

            if (getCheck().getCustomerOrder() != null && getCheck().isDiscountsCalculated()) {
                $emitter.onSuccess($shift);
                return;
            }

            // Pressing Skip ends with the error, but onError below still succeeds with the shift.
            // The check then goes on without discounts, and the stored apply result is not updated
            // in this run.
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
                // Stored before the messages are shown. It is handed to the payment screen
                // together with the check.
                setLoyaltyPolicyApplyResult($result);

                List<String> $messageList = $result != null && $result.getData() != null ? $result.getData().getMessageList() : null;

                if ($messageList == null || $messageList.isEmpty())
                    return Single.just(true);

                PublishSubject<Boolean> $subject = PublishSubject.create();
                AlertDialog.Builder $alertDialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);

                $alertDialogBuilder.setCancelable(false);
                $alertDialogBuilder.setTitle(R.string.msg_loyalty_policy_message_list);
                // Messages are separated by a blank line and null entries are dropped.
                $alertDialogBuilder.setMessage(Joiner.on("\r\n\r\n").skipNulls().join($messageList));
                // The dialog cannot be cancelled, so the chain waits for OK. Completing the
                // subject makes first(true) emit its default value.
                $alertDialogBuilder.setNeutralButton(R.string.action_ok, ($d, $w) -> $subject.onComplete());
                $alertDialogBuilder.show();

                return $subject.first(true);
            }).ignoreElement().subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    $emitter.onSuccess($shift);
                }

                @Override
                public void onError(Throwable $e) {
                    $emitter.onSuccess($shift);
                }
            });
        })).doFinally(this::dismissDialog).subscribe(new DisposableSingleObserver<OrmCashRegisterShift>() {
            @Override
            public void onSuccess(@NonNull OrmCashRegisterShift $result) {
                OrmCheck $check = getCheck();

                $check.setSeller(getSeller());
                // The amount is recomputed from the product items every time, so later changes to
                // the items are included.
                $check.setAmount(OrmCheck.OrmProductItem.fetchAmountWithVat($check.getProductItemList(), $check.isAmountIncludeVat()));

                if ($check.getType().equals(OrmCheckType.IncomeRefund) || $check.getType().equals(OrmCheckType.OutcomeRefund)) {
                    // For a refund, loyalty results are cleared first. Bonus points are then
                    // derived from the base check that owns this one.
                    LoyaltyPolicyController.clearLoyaltyPolicyResult($check);

                    OrmCheck $baseCheck = null;

                    // If the base check cannot be loaded, it stays null and the bonus point refund
                    // is skipped. The check still goes to payment.
                    try {
                        $baseCheck = (OrmCheck) $check.getOwner();
                    } catch (SQLException $e) {
                        $e.printStackTrace();
                    }

                    if ($baseCheck != null) {
                        // Base check items are grouped by the combined hash of product, feature
                        // and unit. Refund lines are matched against these groups by the same key.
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

                                    // The points spent on each matching base line are scaled by
                                    // the refunded share of that line. For example, if 100 points
                                    // were spent on a base line of 4 and 1 is refunded, 100 × 1 /
                                    // 4 = 25.
                                    $bonusPointRefund = $bonusPointRefund.add($baseBonusPointOutcome.multiply($quantity).divide($baseQuantity));
                                    $bonusPointRefundConverted = $bonusPointRefundConverted.add($baseBonusPointOutcomeConverted.multiply($quantity).divide($baseQuantity));
                                }
                            }
                        }

                        $check.setBonusPointRefund($bonusPointRefund);
                        $check.setBonusPointRefundConverted($bonusPointRefundConverted);

                        ImmutableListMultimap<Integer, OrmCheck.OrmBonusPointIncomeItem> $baseIncomeCheckBonusPointIncomeItemListMultimap = Multimaps.index($baseCheck.getBonusPointIncomeItemList(), $item -> Objects.hashCode($item.getProduct(), $item.getFeature(), $item.getUnit()));

                        for (OrmCheck.OrmProductItem $productItem : $check.getProductItemList()) {
                            Collection<OrmCheck.OrmProductItem> $baseProductItemList = $baseCheckProductItemListMultimap.get(Objects.hashCode($productItem.getProduct(), $productItem.getFeature(), $productItem.getUnit()));

                            if ($baseProductItemList == null)
                                continue;

                            Collection<OrmCheck.OrmBonusPointIncomeItem> $incomeCheckBonusPointIncomeItemList = $baseIncomeCheckBonusPointIncomeItemListMultimap.get(Objects.hashCode($productItem.getProduct(), $productItem.getFeature(), $productItem.getUnit()));

                            if ($incomeCheckBonusPointIncomeItemList == null || $incomeCheckBonusPointIncomeItemList.isEmpty())
                                continue;

                            // Here the base quantity is the total of all base lines with the same
                            // key. For example, base lines of 2 and 3 give 5. Refunding 1 against
                            // a 50-point income item then gives 50 × 1 / 5 = 10.
                            OrmDecimal $baseQuantity = OrmDecimal.ZERO;

                            for (OrmCheck.OrmProductItem $baseProductItem : $baseProductItemList)
                                $baseQuantity = $baseQuantity.add($baseProductItem.getQuantity());

                            OrmDecimal $quantity = $productItem.getQuantity();

                            for (OrmCheck.OrmBonusPointIncomeItem $incomeCheckBonusPointIncomeItem : $incomeCheckBonusPointIncomeItemList) {
                                // One new income item is created per matching base income item.
                                // Each gets a fresh id and this check as owner. The program and
                                // validity dates are copied from the base item, and product,
                                // feature and unit are taken from the refund line.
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

                Bundle $bundle = new Bundle();
                BundleHelper.put(getActivity(), $bundle, "object", $check);
                BundleHelper.put(getActivity(), $bundle, "loyaltyPolicyApplyResult", getLoyaltyPolicyApplyResult());

                Intent $intent = new Intent(getContext(), ProcessCheckPaymentActivity.class);

                $intent.putExtras($bundle);
                // Request code 1 identifies the result returned by the payment screen.
                startActivityForResult($intent, 1);
            }

            @Override
            public void onError(@NonNull Throwable $e) {
                // The alert is shown only while the flag is still set and the fragment is
                // attached. Otherwise the error is only logged.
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

}
