/*
 * Collects how a check is paid (cash and bank card, bonus points, gift cards, or prepayment alone)
 * on ViewPager tabs, then closes the check on the cash register. The check, the working payment
 * items, the fragments, the tab index and the flags all live in named slots of the activity's
 * value store through getValue and setValue. onCreate builds the working items, prefilling refund
 * amounts from the check's stored payments, and decides which tabs exist. onResume attaches
 * observers so that any amount change redraws the customer display. process checks that the total
 * is covered, rewrites the check's payment list, spreads bonus points over product lines and runs
 * an Rx chain that ends with RESULT_OK or an error dialog.
 */
package com.elderen.android.rmk.processcheck.paymentitem;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.LoyaltyPolicyRepository;
import com.elderen.android.natiwator.sdk.shared.helpers.NumberHelper;
import com.elderen.android.natiwator.sdk.shared.views.formatters.OrmCurrencyFormatter;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.rmk.shared.helpers.CustomerDisplayHelper;
import com.elderen.android.sdk.core.types.Observable;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.subjects.PublishSubject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Relies on OrmActivity for the value store, observer registration, dialogs, clearFocus, save and
 * exit; the check itself must already be in the "object" slot when the activity starts.
 */
public class ProcessCheckPaymentActivity extends OrmActivity {
	
	/**
	 * Redraws the customer display when a field of an observed payment item changes. The != test
	 * compares references, so an equal value held in a new object still triggers a redraw, while
	 * putting back the very same instance does not.
	 */
	private OrmKeyValueObserver<OrmCheck.OrmPaymentItem, Object> paymentItemFieldObserver = new OrmKeyValueObserver<OrmCheck.OrmPaymentItem, Object>() {
		@Override
		public void onChange(OrmCheck.OrmPaymentItem observedObject, String key, Object oldValue, Object newValue) {
			if (oldValue != newValue) {
				updateCustomerDisplay();
			}
		}
	};
	
	/**
	 * Watches the gift card list itself. Every change to the list redraws the display, and inserts
	 * and removals also attach or detach the per-item field observer, so later edits to a gift
	 * card's amounts keep reaching the display.
	 */
	private ObservableList.ListObserver<OrmCheck.OrmPaymentItem> giftCardPaymentItemListObserver = new ObservableList.ListObserver<OrmCheck.OrmPaymentItem>() {
		@Override
		public void onChange(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem>> changes) {
			updateCustomerDisplay();
		}

		// New gift card items must get the field observer here; otherwise edits to those items
		// would only show after some other change.
		@Override
		public void onInsert(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem>> changes) {
			for (ObservableList.Change<OrmCheck.OrmPaymentItem> change : changes) {
				registerObserver(change.value, paymentItemFieldObserver);
			}
			updateCustomerDisplay();
		}

		// Detaching from removed items keeps them from redrawing the display after they have left
		// the list.
		@Override
		public void onRemove(Collection<ObservableList.Change<OrmCheck.OrmPaymentItem>> changes) {
			for (ObservableList.Change<OrmCheck.OrmPaymentItem> change : changes) {
				unregisterObserver(change.value, paymentItemFieldObserver);
			}
			updateCustomerDisplay();
		}
	};
	
	/**
	 * Observes the data holder for one key only. getKey has to return the same slot name that
	 * getBonusPointOutcomeConverted and setBonusPointOutcomeConverted use, or bonus changes would
	 * never redraw the display.
	 */
	private ObservableMap.MapObserver<String, Object> bonusPointOutcomeConvertedObserver = new ObservableMap.MapObserver<String, Object>() {
		
		@Override
		public String getKey() {
			return "bonusPointOutcomeConverted";
		}
		
		@Override
		public void onPut(String key, Object oldValue, Object newValue) {
			if (oldValue != newValue) {
				updateCustomerDisplay();
			}
		}
		
		@Override
		public void onChange(String key, Object oldValue, Object newValue) {
			if (oldValue != newValue) {
				updateCustomerDisplay();
			}
		}
		
		// After removal the getter falls back to ZERO, so the redraw shows totals without any
		// bonus.
		@Override
		public void onRemove(String key, Object value) {
			updateCustomerDisplay();
		}
	};
	
	/**
	 * Each getter and setter pair below reads or writes one named slot of the activity's value
	 * store. The fragment slots are filled lazily in onCreate, and a null result means that tab
	 * was never created.
	 */
	private ProcessCheckPaymentCashBankCardFragment getPaymentMainFragment() {
		return (ProcessCheckPaymentCashBankCardFragment)getValue("paymentMainFragment");
	}
	
	private void setPaymentMainFragment(ProcessCheckPaymentCashBankCardFragment value) {
		setValue("paymentMainFragment", value);
	}
	
	private ProcessCheckPaymentGiftCardFragment getGiftCardFragment() {
		return (ProcessCheckPaymentGiftCardFragment)getValue("giftCardFragment");
	}
	
	private void setGiftCardFragment(ProcessCheckPaymentGiftCardFragment value) {
		setValue("giftCardFragment", value);
	}
	
	private ProcessCheckPaymentBonusPointFragment getBonusPointFragment() {
		return (ProcessCheckPaymentBonusPointFragment)getValue("bonusPointFragment");
	}
	
	private void setBonusPointFragment(ProcessCheckPaymentBonusPointFragment value) {
		setValue("bonusPointFragment", value);
	}
	
	private ProcessCheckPaymentPrepayFragment getPrepaidFragment() {
		return (ProcessCheckPaymentPrepayFragment)getValue("prepaidFragment");
	}
	
	private void setPrepaidFragment(ProcessCheckPaymentPrepayFragment value) {
		setValue("prepaidFragment", value);
	}
	
	private OrmCheck.OrmPaymentItem getCashPaymentItem() {
		return (OrmCheck.OrmPaymentItem)getValue("cashPaymentItem");
	}
	
	private void setCashPaymentItem(OrmCheck.OrmPaymentItem value) {
		setValue("cashPaymentItem", value);
	}
	
	private OrmCheck.OrmPaymentItem getBankCardPaymentItem() {
		return (OrmCheck.OrmPaymentItem)getValue("bankCardPaymentItem");
	}
	
	private void setBankCardPaymentItem(OrmCheck.OrmPaymentItem value) {
		setValue("bankCardPaymentItem", value);
	}
	
	/**
	 * The cast is unchecked because the store returns Object; only OrmCollection of payment items
	 * is ever written to this slot here.
	 */
	@SuppressWarnings("unchecked")
	private OrmCollection<OrmCheck.OrmPaymentItem> getGiftCardPaymentItemList() {
		return (OrmCollection<OrmCheck.OrmPaymentItem>)getValue("giftCardPaymentItemList");
	}
	
	private void setGiftCardPaymentItemList(OrmCollection<OrmCheck.OrmPaymentItem> value) {
		setValue("giftCardPaymentItemList", value);
	}
	
	/**
	 * Defaults to ZERO so that the sums in updateCustomerDisplay and process work before any bonus
	 * has been chosen.
	 */
	private OrmCurrencyNumber getBonusPointOutcomeConverted() {
		return getValue("bonusPointOutcomeConverted", OrmCurrencyNumber.ZERO);
	}
	
	private void setBonusPointOutcomeConverted(OrmCurrencyNumber value) {
		setValue("bonusPointOutcomeConverted", value);
	}
	
	/**
	 * Defaults to the first tab. It is written only by the tab listener and read once in onCreate
	 * to reselect the page.
	 */
	private int getTabIndex() {
		return getValue("tabIndex", 0);
	}
	
	private void setTabIndex(int value) {
		setValue("tabIndex", value);
	}
	
	/**
	 * Toggled from the options menu and handed back to the caller in the result bundle on success.
	 */
	private boolean isPrintCommodityCheck() {
		return getValue("printCommodityCheck", false);
	}
	
	private void setPrintCommodityCheck(boolean value) {
		setValue("printCommodityCheck", value);
	}
	
	/**
	 * Re-entry guard for process. Every exit path of a processing attempt must reset it, or the
	 * Process button stays dead.
	 */
	private boolean isProcessingInProgress() {
		return getValue("processingInProgress", false);
	}
	
	private void setProcessingInProgress(boolean value) {
		setValue("processingInProgress", value);
	}
	
	/**
	 * Never written in this class. When non-null it adds the bonus point tab and supplies the
	 * per-line limits used for distribution in process.
	 */
	private LoyaltyPolicyRepository.ResultCalculate getLoyaltyPolicyApplyResult() {
		return (LoyaltyPolicyRepository.ResultCalculate)getValue("loyaltyPolicyApplyResult");
	}
	
	private void setLoyaltyPolicyApplyResult(LoyaltyPolicyRepository.ResultCalculate value) {
		setValue("loyaltyPolicyApplyResult", value);
	}
	
	/**
	 * The check is only read from the "object" slot, never replaced here; everything else assumes
	 * it is non-null, which onCreate enforces.
	 */
	private OrmCheck getCheck() {
		return (OrmCheck)getValue("object");
	}
	
	/**
	 * Runs for Income checks only. It adds cash, card, converted bonus, gift cards and
	 * prepayments, then shows either the remainder, the change or an exact-payment label. Example:
	 * total 100, cash 60, card 30, bonus 5, nothing else gives paid 95, so the screen shows
	 * "remain to pay =5" beside "total =100".
	 */
	private void updateCustomerDisplay() {
		if (getCheck().getType().equals(OrmCheckType.Income)) {
			OrmCurrencyNumber paidAmount = getCashPaymentItem().getAmount().add(getBankCardPaymentItem().getAmount());
			paidAmount = paidAmount.add(getBonusPointOutcomeConverted());
			paidAmount = paidAmount.add(OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getGiftCardPaymentItemList(), OrmPaymentOptionType.GiftCard));
			paidAmount = paidAmount.add(OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency()));
			
			// Both differences are clamped at zero, so at most one of remainToPay and oddMoney is
			// positive. With paid 120 and total 100: remainToPay 0 and oddMoney 20.
			OrmCurrencyNumber remainToPay = (OrmCurrencyNumber)getCheck().getAmount().subtract(paidAmount).max(OrmCurrencyNumber.ZERO);
			OrmCurrencyNumber oddMoney = (OrmCurrencyNumber)paidAmount.subtract(getCheck().getAmount()).max(OrmCurrencyNumber.ZERO);
			
			String leftDescription = null;
			String leftText = null;
			if (remainToPay.compareTo(OrmCurrencyNumber.ZERO) > 0) {
				// When nothing has been paid yet, the remainder equals the total, so the left side
				// stays blank and only the total shows.
				if (getCheck().getAmount().compareTo(remainToPay) == 0) {
					leftDescription = null;
					leftText = null;
				}
				else {
					leftDescription = getString(R.string.msg_customer_display_remain_to_pay);
					leftText = String.format(Locale.getDefault(), "=%s", NumberHelper.standartFormat(remainToPay));
				}
			}
			else if (oddMoney.compareTo(OrmCurrencyNumber.ZERO) == 0) {
				// Nothing remains and nothing is overpaid, so the payment is exact and lands
				// here.
				leftDescription = getString(R.string.a_payment);
				leftText = null;
			}
			else {
				leftDescription = getString(R.string.msg_customer_display_odd_money);
				leftText = String.format(Locale.getDefault(), "=%s", NumberHelper.standartFormat(oddMoney));
			}
			
			// The right side always shows the check total, whatever the payment state.
			String rightDescription = getString(R.string.msg_customer_display_total);
			String rightText = String.format(Locale.getDefault(), "=%s", NumberHelper.standartFormat(getCheck().getAmount()));
			
			CustomerDisplayHelper.instance().displayText(
				leftDescription,
				leftText,
				rightDescription,
				rightText
			);
		}
	}
	
	/**
	 * The order matters. The null check comes first, the working payment items must exist before
	 * the tabs are built, and the display is drawn last once all the sums are available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_process_check_payment);
		
		// Every later step dereferences the check, so a missing one ends the activity at once.
		if (getCheck() == null) {
			Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Keeps the soft keyboard closed when the screen opens, until a field is actually tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_1);
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(null);
		}
		
		toolbar.setNavigationIcon(R.drawable.ic_action_close);
		// Unlike back, the close icon never calls save: it returns RESULT_CANCELED and finishes,
		// unless the check is already Closed.
		toolbar.setNavigationOnClickListener(view -> {
			// Проверяем на признак проведения
			if (getCheck().getStatus() != null && getCheck().getStatus().equals(OrmCheckStatus.Closed)) {
				// Выводим сообщение
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.msg_check_already_printed_cant_back);
				builder.setNeutralButton(R.string.action_ok, null);
				builder.show();
			}
			else {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// These four sums come from the payment list already stored on the check, not from the
		// working items, and are used both for refund prefill and for choosing the tabs.
		OrmCurrencyNumber amountPrepaid = OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency());
		OrmCurrencyNumber amountCash = OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getCheck().getPaymentItemList(), OrmPaymentOptionType.Cash);
		OrmCurrencyNumber amountBankCard = OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getCheck().getPaymentItemList(), OrmPaymentOptionType.Acquiring);
		OrmCurrencyNumber amountGiftCard = OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getCheck().getPaymentItemList(), OrmPaymentOptionType.GiftCard);
		
		// The cash item is created only when the slot is empty, so an existing working item and
		// its entered amount are never overwritten.
		if (getCashPaymentItem() == null) {
			OrmCheck.OrmPaymentItem cashPaymentItem = new OrmCheck.OrmPaymentItem();
			cashPaymentItem.setId(UUID.randomUUID());
			cashPaymentItem.setPaymentOptionType(OrmPaymentOptionType.Cash);
			cashPaymentItem.setAmount(OrmCurrencyNumber.ZERO);
			
			// Prefill applies to refund types only; other types start at zero. Example: total 100,
			// prepaid 10, gift 20, stored cash 70 and card 0 gives a cash amount of max(100-10-20,
			// 0) = 70.
			if (getCheck().getType().equals(OrmCheckType.IncomeRefund) || getCheck().getType().equals(OrmCheckType.OutcomeRefund)) {
				// если были наличные и не было безнала
				if (amountCash.compareTo(OrmCurrencyNumber.ZERO) > 0 && amountBankCard.compareTo(OrmCurrencyNumber.ZERO) == 0) {
					cashPaymentItem.setAmount((OrmCurrencyNumber)getCheck().getAmount().subtract(amountPrepaid).subtract(amountGiftCard).max(OrmCurrencyNumber.ZERO));
				}
				// были наличные и безнал (равные сумме прихода)
				else if (amountCash.compareTo(OrmCurrencyNumber.ZERO) > 0 && amountBankCard.compareTo(OrmCurrencyNumber.ZERO) > 0) {
					try {
						// getOwner can throw SQLException. Cash is prefilled with the stored cash
						// amount only when the owner check's total equals this check's total; on
						// an exception the amount stays zero.
						OrmCheck parentCheck = (OrmCheck)getCheck().getOwner();
						if (parentCheck != null && parentCheck.getAmount().compareTo(getCheck().getAmount()) == 0) {
							cashPaymentItem.setAmount(amountCash);
						}
					}
					catch (SQLException ex) {
						ex.printStackTrace();
					}
				}
				// все остальные случаи пока по нулям
			}
			
			setCashPaymentItem(cashPaymentItem);
		}
		
		// Mirrors the cash prefill. The card takes the whole remainder when only card was stored,
		// or the stored card amount when both were stored and the totals match the owner check.
		if (getBankCardPaymentItem() == null) {
			OrmCheck.OrmPaymentItem bankCardPaymentItem = new OrmCheck.OrmPaymentItem();
			bankCardPaymentItem.setId(UUID.randomUUID());
			bankCardPaymentItem.setPaymentOptionType(OrmPaymentOptionType.Acquiring);
			bankCardPaymentItem.setAmount(OrmCurrencyNumber.ZERO);
			
			if (getCheck().getType().equals(OrmCheckType.IncomeRefund) || getCheck().getType().equals(OrmCheckType.OutcomeRefund)) {
				// если были безнал и не было наличных
				if (amountCash.compareTo(OrmCurrencyNumber.ZERO) == 0 && amountBankCard.compareTo(OrmCurrencyNumber.ZERO) > 0) {
					bankCardPaymentItem.setAmount((OrmCurrencyNumber)getCheck().getAmount().subtract(amountPrepaid).subtract(amountGiftCard).max(OrmCurrencyNumber.ZERO));
				}
				// были наличные и безнал (равные сумме прихода)
				else if (amountCash.compareTo(OrmCurrencyNumber.ZERO) > 0 && amountBankCard.compareTo(OrmCurrencyNumber.ZERO) > 0) {
					try {
						OrmCheck parentCheck = (OrmCheck)getCheck().getOwner();
						if (parentCheck != null && parentCheck.getAmount().compareTo(getCheck().getAmount()) == 0) {
							bankCardPaymentItem.setAmount(amountBankCard);
						}
					}
					catch (SQLException ex) {
						ex.printStackTrace();
					}
				}
				// все остальные случаи пока по нулям
			}
			
			setBankCardPaymentItem(bankCardPaymentItem);
		}
		
		// Copies every stored GiftCard payment into a new item with a fresh id, carrying the card,
		// serial number, amount and reserve. The list stays empty when the stored gift card sum is
		// not positive.
		if (getGiftCardPaymentItemList() == null) {
			OrmCollection<OrmCheck.OrmPaymentItem> giftCardPaymentItemList = new OrmCollection<>();
			if (amountGiftCard.compareTo(OrmCurrencyNumber.ZERO) > 0) {
				for (OrmCheck.OrmPaymentItem paymentItem : getCheck().getPaymentItemList()) {
					if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.GiftCard)) {
						OrmCheck.OrmPaymentItem newPaymentItem = new OrmCheck.OrmPaymentItem();
						newPaymentItem.setId(UUID.randomUUID());
						newPaymentItem.setPaymentOptionType(OrmPaymentOptionType.GiftCard);
						newPaymentItem.setGiftCard(paymentItem.getGiftCard());
						newPaymentItem.setGiftCardSerialNumber(paymentItem.getGiftCardSerialNumber());
						newPaymentItem.setGiftCardAmount(paymentItem.getGiftCardAmount());
						newPaymentItem.setGiftCardAmountReserve(paymentItem.getGiftCardAmountReserve());
						
						giftCardPaymentItemList.add(newPaymentItem);
					}
				}
			}
			setGiftCardPaymentItemList(giftCardPaymentItemList);
		}
		
		((OrmTextView)findViewById(R.id.tv_summary)).register(
			new OrmModelObservable<>(getCheck(), "amount"),
			null,
			new OrmCurrencyFormatter() {
				@Override
				public OrmCurrency getCurrency() {
					return getCheck().getCurrency();
				}
			}
		);
		
		((Button)findViewById(R.id.bn_process)).setOnClickListener(view -> {
			// A SQLException thrown out of process would otherwise leave the guard set; resetting
			// it lets the user tap again.
			try {
				process();
			}
			catch (SQLException e) {
				e.printStackTrace();
				setProcessingInProgress(false);
			}
		});
		
		// The titles and fragments are index-aligned; the adapter reads position i from both
		// lists, so they must always be appended together.
		List<Fragment> paymentFragmentList = new ArrayList<>();
		List<String> paymentTitleList = new ArrayList<>();
		
		// Chooses the tabs. Example: total 100, prepaid 60, gift 40 leaves 0, so only the prepay
		// tab appears; with prepaid 60 and gift 0 it leaves 40, which shows the mixed tab plus any
		// enabled bonus and gift card tabs.
		OrmCurrencyNumber paymentAmountMain = getCheck().getAmount().subtract(amountPrepaid.add(amountGiftCard));
		if (paymentAmountMain.compareTo(OrmCurrencyNumber.ZERO) > 0) {
			ProcessCheckPaymentCashBankCardFragment fragment = getPaymentMainFragment();
			if (fragment == null) {
				fragment = new ProcessCheckPaymentCashBankCardFragment();
				// A retained fragment instance survives configuration changes, and it is also
				// stored in its slot so that the same object is reused rather than duplicated.
				fragment.setRetainInstance(true);
				
				setPaymentMainFragment(fragment);
			}
			paymentFragmentList.add(fragment);
			paymentTitleList.add(getString(R.string.enum_payment_option_type_mixed));
			
			boolean allowLoyaltyPolicy = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", false);
			boolean allowLoyaltyPolicyBonusPoint = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicyBonusPoint", false);
			// The bonus tab needs both constants to be true and a loyalty result to be present;
			// the gift card tab needs only its own constant.
			if (allowLoyaltyPolicy && allowLoyaltyPolicyBonusPoint) {
				if (getLoyaltyPolicyApplyResult() != null) {
					ProcessCheckPaymentBonusPointFragment fragment1 = getBonusPointFragment();
					if (fragment1 == null) {
						fragment1 = new ProcessCheckPaymentBonusPointFragment();
						fragment1.setRetainInstance(true);
						
						setBonusPointFragment(fragment1);
					}
					paymentFragmentList.add(fragment1);
					paymentTitleList.add(getString(R.string.enum_payment_option_type_bonus_point));
				}
			}
			
			boolean allowGiftCard = ConstantDao.getPredefinedConstant("AllowGiftCard", false);
			if (allowGiftCard) {
				ProcessCheckPaymentGiftCardFragment fragment2 = getGiftCardFragment();
				if (fragment2 == null) {
					fragment2 = new ProcessCheckPaymentGiftCardFragment();
					fragment2.setRetainInstance(true);
					
					setGiftCardFragment(fragment2);
				}
				paymentFragmentList.add(fragment2);
				paymentTitleList.add(getString(R.string.enum_payment_option_type_gift_card));
			}
		}
		else {
			// When prepayments and gift cards already cover the total, the prepay tab is the only
			// page.
			ProcessCheckPaymentPrepayFragment fragment = getPrepaidFragment();
			if (fragment == null) {
				fragment = new ProcessCheckPaymentPrepayFragment();
				fragment.setRetainInstance(true);
				
				setPrepaidFragment(fragment);
			}
			paymentFragmentList.add(fragment);
			paymentTitleList.add(getString(R.string.enum_payment_option_type_prepaid));
		}
		
		ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
		// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
		// state; the others stay started.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public int getCount() {
				return paymentFragmentList.size();
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return paymentTitleList.get(position);
			}
			
			@Override
			public Fragment getItem(int position) {
				return paymentFragmentList.get(position);
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return super.instantiateItem(container, position);
			}
		});
		// Setting the limit to the page count keeps every payment page alive, so switching tabs
		// never rebuilds a fragment.
		viewPager.setOffscreenPageLimit(paymentFragmentList.size());
		// Restores the last selected tab; on a first start this is 0.
		viewPager.setCurrentItem(getTabIndex());
		
		// обрабатываем конечное отображение видов оплат
		TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
		// The tab strip is optional in the layout. Without it the pages can still be swiped, but
		// the tab index is never stored.
		if (tabLayout != null) {
			tabLayout.setupWithViewPager(viewPager);
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// The position is saved so that setCurrentItem in onCreate can return to it
					// later.
					setTabIndex(tab.getPosition());
					
					// Hides the keyboard using the root view's window token; each lookup is
					// null-checked, and it is skipped silently if any lookup is null.
					Window window = getWindow();
					if (window != null) {
						View decorView = window.getDecorView();
						if (decorView != null) {
							View rootView = decorView.getRootView();
							if (rootView != null) {
								InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
								}
							}
						}
					}
				}
				
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}
				
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}
			});
		}
		
		// Draws the display once with the prefilled amounts, before any observer is attached.
		updateCustomerDisplay();
	}
	
	/**
	 * Attaches the observers on each resume. The working items already exist here, because
	 * onCreate either created them or finished the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		registerObserver(getBankCardPaymentItem(), paymentItemFieldObserver);
		registerObserver(getCashPaymentItem(), paymentItemFieldObserver);
		
		// The casts choose which registerObserver overload runs: the List form with the field
		// observer, and the Observable form with the list observer.
		registerObserver((List)getGiftCardPaymentItemList(), (Object)paymentItemFieldObserver);
		registerObserver((Observable)getGiftCardPaymentItemList(), (Object)giftCardPaymentItemListObserver);
		
		// The data holder is observed for the converted bonus key named by the observer's getKey.
		registerObserver(getDataHolder(), bonusPointOutcomeConvertedObserver);
	}
	
	/**
	 * The main, gift card and prepaid fragments get the press first, in that order; the first one
	 * that returns true consumes it. Only after that does the Closed check decide between the
	 * error dialog and leaving.
	 */
	@Override
	public void handleBackPressed() {
		if ((getPaymentMainFragment() != null && getPaymentMainFragment().onBackPressed()) || (getGiftCardFragment() != null && getGiftCardFragment().onBackPressed()) || (getPrepaidFragment() != null && getPrepaidFragment().onBackPressed())) {
			return;
		}
		
		// Проверяем на признак проведения
		if (getCheck().getStatus() != null && getCheck().getStatus().equals(OrmCheckStatus.Closed)) {
			// Выводим сообщение
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.msg_check_already_printed_cant_back);
			builder.setNeutralButton(R.string.action_ok, null);
			builder.show();
		}
		else {
			// If save throws, exit is skipped and the activity stays open; the exception is only
			// logged.
			try {
				save();
				exit();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.check_process_payment, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Routes the toolbar's home button through the back dispatcher instead of finishing
		// directly.
		if (itemId == android.R.id.home) {
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		}
		// Flips the checkable menu item and the stored flag together, so the flag always matches
		// the checkmark.
		if (itemId == R.id.print_commodity_check) {
			if (item.isChecked()) {
				item.setChecked(false);
				setPrintCommodityCheck(false);
			}
			else {
				item.setChecked(true);
				setPrintCommodityCheck(true);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Validates the entered amounts, rebuilds the check's payment list and bonus lines from the
	 * working state, then closes the check through an asynchronous chain whose callbacks finish
	 * the activity or show an error.
	 */
	@Override
	public void process() throws SQLException {
		// Ignores taps while an attempt is running; the flag is cleared on the shortfall return
		// and in both subscriber callbacks.
		if (isProcessingInProgress()) {
			return;
		}
		setProcessingInProgress(true);
		
		clearFocus();
		
		// Focus is cleared on the activity and on every fragment that exists, before any amount is
		// read.
		ProcessCheckPaymentCashBankCardFragment paymentMainFragment = getPaymentMainFragment();
		if (paymentMainFragment != null) {
			paymentMainFragment.clearFocus();
		}
		
		ProcessCheckPaymentGiftCardFragment giftCardFragment = getGiftCardFragment();
		if (giftCardFragment != null) {
			giftCardFragment.clearFocus();
		}
		
		ProcessCheckPaymentBonusPointFragment bonusPointFragment = getBonusPointFragment();
		if (bonusPointFragment != null) {
			bonusPointFragment.clearFocus();
		}
		
		ProcessCheckPaymentPrepayFragment prepaidFragment = getPrepaidFragment();
		if (prepaidFragment != null) {
			prepaidFragment.clearFocus();
		}
		
		// проверяем, что оплаченной суммы достаточно для чека
		OrmCurrencyNumber amountPrepayment = OrmCheck.OrmPrepayItem.fetchAmount(getCheck().getPrepayItemList(), getCheck().getPeriodAt(), getCheck().getCurrency());
		OrmCurrencyNumber amountPayment = getCashPaymentItem().getAmount().add(getBankCardPaymentItem().getAmount());
		amountPayment = amountPayment.add(OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(getGiftCardPaymentItemList(), OrmPaymentOptionType.GiftCard));
		amountPayment = amountPayment.add(getBonusPointOutcomeConverted());
		if (((OrmCurrencyNumber)getCheck().getAmount().subtract(amountPrepayment.add(amountPayment))).compareTo(OrmCurrencyNumber.ZERO) > 0) {
			Utils.makeSnackBar(
				getCoordinatorLayout(),
				getString(
					R.string.format_msg_not_enough,
					NumberHelper.currencyFormat(((OrmCurrencyNumber)getCheck().getAmount().subtract(amountPrepayment.add(amountPayment))), getCheck().getCurrency())
				),
				Snackbar.LENGTH_LONG
			).show();
			
			// The check's payment list is cleared only after this return, so a shortfall leaves it
			// untouched.
			setProcessingInProgress(false);
			return;
		}
		
		// очищаем старые данные формы оплат
		getCheck().getPaymentItemList().clear();
		
		// обрабатываем сборы бонусов
		boolean allowLoyaltyPolicy = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicy", false);
		// When bonuses are enabled, each product line first resets its outcome and converted
		// outcome to its reserves clamped at zero, and its amount is recomputed before any
		// distribution.
		boolean allowLoyaltyPolicyBonusPoint = ConstantDao.getPredefinedConstant("AllowLoyaltyPolicyBonusPoint", false);
		if (allowLoyaltyPolicy && allowLoyaltyPolicyBonusPoint) {
			// устанавливаем начальное значение бонусов на обработку
			for (OrmCheck.OrmProductItem productItem : getCheck().getProductItemList()) {
				// Бонусы (расход) начальный
				productItem.setBonusPointOutcome(productItem.getBonusPointOutcomeReserve().max(OrmCurrencyNumber.ZERO));
				// Бонусы (расход в валюте) начальный
				productItem.setBonusPointOutcomeConverted(productItem.getBonusPointOutcomeReserveConverted().max(OrmCurrencyNumber.ZERO));
				
				// также обновляем сумму строки документа
				OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
			}
			
			// Если были рассчитаны бонусы
			LoyaltyPolicyRepository.ResultCalculate resultLoyaltyPolicyCalculate = getLoyaltyPolicyApplyResult();
			// Splits the chosen converted bonus evenly across lines, capped by each line's limit,
			// in repeated passes. Maps.uniqueIndex throws when two result lines give the same
			// Objects.hashCode key. Example, ignoring rounding, with total 10, lines starting at 0
			// and limits 2, 5 and 10: the first pass gives avg 3.33, so the lines get 2, 3.33 and
			// 3.33 and the first line drops out; the second pass gives avg 0.67, raising the
			// others to 4 and 4, and the total reaches 0.
			if (resultLoyaltyPolicyCalculate != null) {
				// Обрабатываем если есть данные
				LoyaltyPolicyRepository.ResultCalculateData resultCalculateData = resultLoyaltyPolicyCalculate.getData();
				if (resultCalculateData != null && resultCalculateData.getProductItemList() != null && !resultCalculateData.getProductItemList().isEmpty()) {
					// Проиндексировать продуктовые строки
					Map<Integer, LoyaltyPolicyRepository.ResultCalculateDataProductItem> mapResultCalculateDataProductItem = Maps.uniqueIndex(
						resultCalculateData.getProductItemList(),
						(item) -> (Objects.hashCode(item.getId()))
					);
					
					// Всего бонусов надо списать (расход)
					OrmCurrencyNumber bonusPointOutcomeConvertedTotal = getBonusPointOutcomeConverted();
					
					// Если бонусы вообще имеются
					if (bonusPointOutcomeConvertedTotal.compareTo(OrmCurrencyNumber.ZERO) > 0) {
						// Распределительный список строк для равномерного расределения бонусов
						OrmCollection<OrmCheck.OrmProductItem> distProductItemList = new OrmCollection<>(getCheck().getProductItemList());
						
						// пока есть для кого распределять или бонусы не закончатся
						while (bonusPointOutcomeConvertedTotal.compareTo(OrmCurrencyNumber.ZERO) > 0 && !distProductItemList.isEmpty()) {
							// Распределяем бонусы равномерно, следовательно просто делим всего бонусов на кол-во строк
							OrmCurrencyNumber bonusPointOutcomeConvertedAvg = bonusPointOutcomeConvertedTotal.divide(OrmCurrencyNumber.valueOf(Integer.valueOf(distProductItemList.size())));
							
							// Обрабатываем строки
							Iterator<OrmCheck.OrmProductItem> iterator = distProductItemList.iterator();
							// avg is fixed for the whole pass while the total shrinks inside it;
							// the outer loop stops when the total reaches zero or no lines remain,
							// and any bonus left over then is not assigned.
							while (iterator.hasNext()) {
								OrmCheck.OrmProductItem productItem = iterator.next();
								
								// Находим данные по строке документа
								LoyaltyPolicyRepository.ResultCalculateDataProductItem resultCalculateDataProductItem = mapResultCalculateDataProductItem.get(Objects.hashCode(productItem.getId()));
								// A line that has no calculated data keeps its reserve value and
								// leaves the distribution for good.
								if (resultCalculateDataProductItem == null) {
									iterator.remove();
									continue;
								}
								
								// имеющие значение бонусов (в вал), расходованных на данную строку
								OrmCurrencyNumber bonusPointOutcomeConvertedHave = productItem.getBonusPointOutcomeConverted();
								// полученное значение бонусов (в вал), расходованных на данную строку
								// (пытаемся присвоить средние бонусы для строки, но при этом не больше чем можно)
								OrmCurrencyNumber bonusPointOutcomeConvertedNew = (OrmCurrencyNumber)bonusPointOutcomeConvertedHave.add(bonusPointOutcomeConvertedAvg).min(resultCalculateDataProductItem.getBonusPointOutcomeLimitConverted());
								// разница между имеющим бонусом и полученным
								OrmCurrencyNumber bonusPointOutcomeConvertedDiff = (OrmCurrencyNumber)bonusPointOutcomeConvertedNew.subtract(bonusPointOutcomeConvertedHave);
								
								// Вычисленная разница надо вычесть из всего количества бонусов
								bonusPointOutcomeConvertedTotal = bonusPointOutcomeConvertedTotal.subtract(bonusPointOutcomeConvertedDiff);
								
								// устанавливаем строке полученный бонус
								productItem.setBonusPointOutcomeConverted(bonusPointOutcomeConvertedNew);
								
								// The point count is the converted amount divided by the program's
								// conversion rate; with no program, points equal the converted
								// amount.
								if (resultCalculateData.getLoyaltyProgram() != null) {
									productItem.setBonusPointOutcome((OrmCurrencyNumber)productItem.getBonusPointOutcomeConverted().divide(resultCalculateData.getLoyaltyProgram().getConversionRate()));
								}
								else {
									productItem.setBonusPointOutcome(productItem.getBonusPointOutcomeConverted());
								}
								
								// если на строку больше нельзя распределять, то выпиливаем строку
								if (productItem.getBonusPointOutcomeConverted().compareTo(resultCalculateDataProductItem.getBonusPointOutcomeLimitConverted()) == 0) {
									// A line that reaches its limit exactly is removed, so later
									// passes split the remainder only among lines that can still
									// take more.
									iterator.remove();
								}
								
								// также обновляем сумму строки документа
								OrmCheck.OrmProductItem.updateProductItemAmount(productItem, getCheck().isAmountIncludeVat());
							}
						}
					}
				}
			}
		}
		
		// формируем данные о наличных оплатах
		OrmCheck.OrmPaymentItem paymentCash = getCashPaymentItem();
		if (paymentCash.getAmount().compareTo(OrmCurrencyNumber.ZERO) > 0) {
			OrmCheck.OrmPaymentItem newPaymentItem = new OrmCheck.OrmPaymentItem();
			newPaymentItem.setId(UUID.randomUUID());
			newPaymentItem.setPaymentOptionType(paymentCash.getPaymentOptionType());
			// Cash is capped at the total minus prepayment and card. Example: cash 150, total 100,
			// no prepayment, card 20 records 80; gift cards and bonus are not part of this cap.
			newPaymentItem.setAmount(paymentCash.getAmount().min(((OrmCurrencyNumber)getCheck().getAmount().subtract(amountPrepayment).subtract(getBankCardPaymentItem().getAmount()))));
			getCheck().getPaymentItemList().add(newPaymentItem);
		}
		
		// формируем данные о оплатах через безнал
		OrmCheck.OrmPaymentItem paymentBankCard = getBankCardPaymentItem();
		// The card amount is copied uncapped, and only when positive.
		if (paymentBankCard.getAmount().compareTo(OrmCurrencyNumber.ZERO) > 0) {
			OrmCheck.OrmPaymentItem newPaymentItem = new OrmCheck.OrmPaymentItem();
			newPaymentItem.setId(UUID.randomUUID());
			newPaymentItem.setPaymentOptionType(paymentBankCard.getPaymentOptionType());
			newPaymentItem.setAmount(paymentBankCard.getAmount());
			getCheck().getPaymentItemList().add(newPaymentItem);
		}
		
		// обрабатываем подарочные карты
		if (!getGiftCardPaymentItemList().isEmpty()) {
			// A gift card row is kept if either its amount or its reserve is positive; rows with
			// both at zero are dropped.
			for (OrmCheck.OrmPaymentItem sourcePaymentItem : getGiftCardPaymentItemList()) {
				if (sourcePaymentItem.getGiftCardAmount().compareTo(OrmCurrencyNumber.ZERO) > 0 || sourcePaymentItem.getGiftCardAmountReserve().compareTo(OrmCurrencyNumber.ZERO) > 0) {
					OrmCheck.OrmPaymentItem newPaymentItem = new OrmCheck.OrmPaymentItem();
					newPaymentItem.setId(UUID.randomUUID());
					newPaymentItem.setPaymentOptionType(sourcePaymentItem.getPaymentOptionType());
					newPaymentItem.setGiftCard(sourcePaymentItem.getGiftCard());
					newPaymentItem.setGiftCardSerialNumber(sourcePaymentItem.getGiftCardSerialNumber());
					newPaymentItem.setGiftCardAmount(sourcePaymentItem.getGiftCardAmount());
					newPaymentItem.setGiftCardAmountReserve(sourcePaymentItem.getGiftCardAmountReserve());
					
					getCheck().getPaymentItemList().add(newPaymentItem);
				}
			}
		}
		
		(getCheck().getStatus() != null && getCheck().getStatus().equals(OrmCheckStatus.Closed)
		 ?
		 Single.just(getCheck())
		 :
		 CashRegisterHelper.instance().fetchCashRegisterShift()
				.ignoreElement()
				.andThen(CashRegisterHelper.instance().openCashRegisterShift())
				.flatMap(cashRegisterShift -> {
					// A null shift becomes an empty Maybe, so switchIfEmpty below supplies the
					// current shift instead.
					if (cashRegisterShift == null) {
						return Maybe.empty();
					}
					
					// Resumes any pending print on the main thread. Completion and final error
					// both emit the shift, so a print failure never stops the check from closing.
					return Maybe.<OrmCashRegisterShift>create(emitter -> {
						CashRegisterHelper.instance().continuePrint()
								.observeOn(AndroidSchedulers.mainThread())
								.retryWhen(throwableFlowable -> throwableFlowable
									.flatMap(throwable -> {
										// создаем subject для обработки результата пользователя используя PublishSubject
										PublishSubject subject = PublishSubject.create();
										
										// выводим диалог с вопросом о продолжении и/или пропуске
										AlertDialog.Builder builder = new AlertDialog.Builder(ProcessCheckPaymentActivity.this);
										builder.setTitle(String.format("Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)", StaticHelper.localizeThrowable(throwable)));
										builder.setMessage(StaticHelper.localizeThrowable(throwable));
										// Continue makes the subject emit, and retryWhen then
										// resubscribes continuePrint; Skip errors the subject,
										// which ends the retries and reaches onError, which still
										// succeeds.
										builder.setPositiveButton(R.string.action_continue, (dialogInterface, which) -> subject.onNext(true));
										builder.setNeutralButton(R.string.action_skip, (dialogInterface, which) -> subject.onError(throwable));
										builder.show();
										
										// возвращаем subject
										return subject.toFlowable(BackpressureStrategy.LATEST);
									}))
								.subscribe(new DisposableCompletableObserver() {
									@Override
									public void onComplete() {
										emitter.onSuccess(cashRegisterShift);
									}
									
									@Override
									public void onError(Throwable e) {
										emitter.onSuccess(cashRegisterShift);
									}
								});
					});
				})
				.switchIfEmpty(new Maybe<OrmCashRegisterShift>() {
					@Override
					protected void subscribeActual(MaybeObserver<? super OrmCashRegisterShift> observer) {
						// Used when the open step yields nothing, falling back to whatever shift
						// the helper currently holds.
						OrmCashRegisterShift cashRegisterShift = CashRegisterHelper.instance().getCurrentCashRegisterShift();
						
						observer.onSuccess(cashRegisterShift);
					}
				})
				.toSingle()
				.flatMap(cashRegisterShift -> Single.create(emitter -> {
					// Applies only to IncomeRefund and Outcome checks with the
					// ControlCashRegisterCash preference on. It sums the Cash rows of the payment
					// list rebuilt above.
					if ((this.getCheck().getType().equals(OrmCheckType.IncomeRefund) || this.getCheck().getType().equals(OrmCheckType.Outcome)) && OrmPreferences.ControlCashRegisterCash.get()) {
						OrmCurrencyNumber paymentCashAmount = OrmCurrencyNumber.ZERO;
						for (OrmCheck.OrmPaymentItem paymentItem : this.getCheck().getPaymentItemList()) {
							if (paymentItem.getPaymentOptionType() != null && paymentItem.getPaymentOptionType().equals(OrmPaymentOptionType.Cash)) {
								paymentCashAmount = paymentCashAmount.add(paymentItem.getAmount());
							}
						}
						
						if (paymentCashAmount.compareTo(OrmCurrencyNumber.ZERO) > 0) {
							try {
								CashRegisterCashDao cashRegisterCashDao = (CashRegisterCashDao)ProjectHelper.instance().getDao(OrmCashRegisterCash.class);
								OrmCurrencyNumber cashRegisterCashAmount = cashRegisterCashDao.getAmountRemain();
								
								// Example: cash 500 against 300 remaining fails with a warning
								// formatted for 200 in the default currency.
								if (paymentCashAmount.compareTo(cashRegisterCashAmount) > 0) {
									OrmCurrency defaultCurrency = (OrmCurrency)ConstantDao.getPredefinedConstant("DefaultCurrency");
									String message = this.getString(
										R.string.format_msg_warning_cash_on_hand,
										NumberHelper.currencyFormat(paymentCashAmount.subtract(cashRegisterCashAmount), defaultCurrency)
									);
									
									// Any error here ends the chain before closeCheck, and the
									// subscriber shows the message in a dialog.
									emitter.onError(new Exception(message));
									return;
								}
							}
							catch (Exception ex) {
								ex.printStackTrace();
								
								// A DAO or lookup failure is also passed on as an error, so the
								// check is not closed.
								emitter.onError(ex);
								return;
							}
						}
					}
					
					emitter.onSuccess(cashRegisterShift);
				}))
				.flatMap(cashRegisterShift -> {
					// Income checks show the configured processing text on the customer display,
					// or the unavailable string, before closing.
					if (getCheck().getType().equals(OrmCheckType.Income)) {
						CustomerDisplayHelper.instance().displayText(
							StringHelper.toString(OrmPreferences.DefaultCustomerDisplayCheckProcessText.get(), R.string.unavailable)
						);
					}
					
					// A check that is already Closed skips this whole branch through Single.just
					// but still passes through the final print continuation below.
					return CashRegisterHelper.instance().closeCheck(getCheck());
				}))
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(disposable -> {
					// Runs when the chain is subscribed, which happens on the thread that called
					// process.
					showDialog(ProgressDialogFragment.newInstance(R.string.msg_closing_check, R.string.msg_please_wait_a_bit));
				})
				.doFinally(() -> {
					// Runs after the chain ends on either path, so the progress dialog never
					// outlives the attempt.
					dismissDialog();
				})
				.flatMap((check) -> {
					// A second print continuation for the closed check, with the same
					// retry-or-skip dialog; both outcomes emit the check.
					return Single.<OrmCheck>create((emitter) -> {
						CashRegisterHelper.instance().continuePrint()
								.observeOn(AndroidSchedulers.mainThread())
								.retryWhen(throwableFlowable -> throwableFlowable
									.flatMap(throwable -> {
										// создаем subject для обработки результата пользователя используя PublishSubject
										PublishSubject subject = PublishSubject.create();
										
										// выводим диалог с вопросом о продолжении и/или пропуске
										AlertDialog.Builder builder = new AlertDialog.Builder(this);
										builder.setTitle(String.format("Ошибка при печати, возможно закончилась бумага, после исправления проблемы нажмите 'Продолжить' (Причина: %s)", StaticHelper.localizeThrowable(throwable)));
										builder.setMessage(StaticHelper.localizeThrowable(throwable));
										builder.setPositiveButton(R.string.action_retry, (dialogInterface, which) -> subject.onNext(true));
										builder.setNeutralButton(R.string.action_skip, (dialogInterface, which) -> subject.onError(throwable));
										builder.show();
										
										// возвращаем subject
										return subject.toFlowable(BackpressureStrategy.LATEST);
									}))
								.subscribe(new DisposableCompletableObserver() {
									@Override
									public void onComplete() {
										emitter.onSuccess(check);
									}
									
									@Override
									public void onError(Throwable e) {
										emitter.onSuccess(check);
									}
								});
					});
				})
				.subscribe(new DisposableSingleObserver<OrmCheck>() {
					@Override
					public void onSuccess(OrmCheck value) {
						// The guard is cleared before finishing, and the caller receives RESULT_OK
						// with the print commodity check flag.
						setProcessingInProgress(false);
						
						Bundle bundle = new Bundle();
						// The caller reads the flag under this key from the result extras.
						BundleHelper.put(null, bundle, "printCommodityCheck", isPrintCommodityCheck());
						
						Intent intent = new Intent();
						intent.putExtras(bundle);
						
						setResult(RESULT_OK, intent);
						
						finish();
					}
					
					@Override
					public void onError(Throwable e) {
						// The flag is cleared first so the user can retry after a failure such as
						// not enough money or a cash-on-hand shortfall.
						setProcessingInProgress(false);
						
						e.printStackTrace();
						// The dialog is shown only while the activity is active; otherwise the
						// error is only logged.
						if (!isPaused() && !isFinishing()) {
							// Выводим сообщение
							AlertDialog.Builder builder = new AlertDialog.Builder(ProcessCheckPaymentActivity.this);
							builder.setTitle(R.string.error);
							builder.setMessage(StaticHelper.localizeThrowable(e));
							builder.setNeutralButton(R.string.action_ok, null);
							builder.show();
						}
					}
				});
	}
}
