/*
 * Lists checks of one type, taken from the "checkType" value, so the user can pick one. A tap
 * returns the check to the calling activity with RESULT_OK, and a long tap opens it in
 * CheckActivity. onCreate closes the activity with RESULT_CANCELED when no type is set. Otherwise
 * it configures an OrmQueryRecyclerAdapter with a base filter and a text search over loyalty
 * cards, partners and sequence numbers. When the SyncPendingChecks preference is on, it also adds
 * a refresh that runs the check controller's synchronize. While resumed the fragment is on the
 * event bus, so a closed cash register shift reloads the list; callbacks from get or check-list
 * fetch commands also reload it.
 */
package com.elderen.android.rmk.checks.shared.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.controllers.documents.CheckController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.CheckDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.network.commands.FetchCheckListCommand;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CheckRepository;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.checks.check.CheckActivity;
import com.elderen.android.rmk.checks.shared.viewfactories.CheckViewFactory;
import com.elderen.android.rmk.shared.OrmPreferences;
import com.elderen.android.rmk.shared.helpers.CashRegisterHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.refresh.OrmRefreshStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import io.reactivex.Completable;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class CheckSelectionByTypeFragment extends OrmGridFragment<OrmCheck> {
	private OrmCheckType getCheckType() {
		// Null when the caller passed no type; onCreate treats that as an error.
		return (OrmCheckType) this.getValue("checkType");
	}

	/**
	 * Только проведенные чеки
	 */
	private boolean isOnlyPosted() {
		// Defaults to true, so only posted checks are listed unless the caller passes onlyPosted
		// as false.
		return this.getValue("onlyPosted", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setToolbarTitle(StringHelper.toString(getCheckType()));
		super.onCreate(savedInstanceState);

		// Тип документа не задан
		if (this.getCheckType() == null) {
			final OrmActivity activity = this.getOrmActivity();
			if (activity != null) {
				// Выйти из окна
				final Bundle params = new Bundle();
				// The error goes back to the caller in the result intent under "exception", and
				// the return skips all adapter setup. Without an OrmActivity, setup continues with
				// a null type.
				BundleHelper.put(this.getActivity(), params, "exception", new Exception(this.getString(R.string.msg_check_type_not_defined)));

				final Intent intent = new Intent();
				intent.putExtras(params);
				activity.setResult(Activity.RESULT_CANCELED, intent);
				activity.finish();
				return;
			}
		}

		final OrmQueryRecyclerAdapter<OrmCheck> adapter = new OrmQueryRecyclerAdapter<>(this.getActivity(), OrmCheck.class);
		adapter.setViewFactory(new CheckViewFactory());
		adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmCheck>() {
			@Override
			public void onClick(OrmCheck object, View view, int position) {
				final OrmActivity activity = CheckSelectionByTypeFragment.this.getOrmActivity();
				if (activity != null) {
					// Возвращаем выбранный объект
					final Bundle params = new Bundle();
					BundleHelper.put(null, params, "object", object);

					final Intent intent = new Intent();
					intent.putExtras(params);
					// The chosen check is returned under "object" and the activity closes, which
					// makes this fragment a picker.
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}

			@Override
			public void onLongClick(OrmCheck object, View view, int position) {
				final Bundle params = new Bundle();
				BundleHelper.put(CheckSelectionByTypeFragment.this.getActivity(), params, "object", object);

				// A long tap only opens the check for viewing; the selection activity stays open.
				final Intent intent = new Intent(CheckSelectionByTypeFragment.this.getContext(), CheckActivity.class);
				intent.putExtras(params);

				CheckSelectionByTypeFragment.this.startActivity(intent);
			}
		});

		adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmCheck, UUID>>() {
			@Override
			public QueryBuilder<OrmCheck, UUID> select(QueryBuilder<OrmCheck, UUID> queryBuilder) throws Exception {
				queryBuilder.orderBy("created_at", false);
				// Sorted newest first by created_at. The chained conditions read: not deleted AND
				// status not Closed AND not archived, then optionally AND posted, then AND type
				// equals the requested type.
				Where<?, ?> whereObject = queryBuilder.where();

				// Отбор по статусу чека (показывать все, кроме закрытых)
				whereObject = whereObject
						.eq("deleted", false)
						.and()
						.not()
						.eq("status", OrmCheckStatus.Closed)
						.and()
						.eq("archived", false);

				// For example, with onlyPosted absent the posted condition is added; with false,
				// unposted checks of the type appear as well.
				if (isOnlyPosted()) {
					whereObject = whereObject
							// отбор по проведнему чеку
							.and()
							.eq("posted", true);
				}

				whereObject
						// отбор по типу чека
						.and()
						.eq("type", getCheckType());

				return queryBuilder;
			}
		});

		adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmCheck>() {
			@Override
			public QueryBuilder<OrmCheck, UUID> search(QueryBuilder<OrmCheck, UUID> queryBuilder) throws Exception {
				// Search runs only for non-empty text; otherwise the builder is returned
				// unchanged.
				if ((this.conditions != null) && (this.conditions.text() != null) && !this.conditions.text().isEmpty()) {
					// Subquery of partner ids whose contact information matches the text. Spaces
					// become % wildcards, so "red box" becomes "%red%box%", matching both words in
					// that order with anything between. SelectArg binds the pattern as a
					// parameter.
					final QueryBuilder<OrmContactInformation, UUID> contactQueryBuilder = ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class)).queryBuilder();
					contactQueryBuilder.selectRaw("owner_id")
							.where()
							.eq("owner_type", "OrmPartner")
							.and()
							.like("search_view", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));

					// Partner ids whose search_name matches the same pattern.
					final QueryBuilder<OrmPartner, UUID> partnerQueryBuilder = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).queryBuilder();
					partnerQueryBuilder.selectRaw("id")
							.where()
							.like("search_name", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));

					final QueryBuilder<OrmLoyaltyCard, UUID> loyaltyCardQueryBuilder = ((LoyaltyCardDao) ProjectHelper.instance().getDao(OrmLoyaltyCard.class)).queryBuilder();
					// Only card ids are selected so the set can feed an IN clause. A card
					// qualifies if its partner is in either partner subquery or its own number
					// matches.
					loyaltyCardQueryBuilder.selectColumns("id");
					loyaltyCardQueryBuilder.where()
							.in("partner", partnerQueryBuilder)
							.or()
							.in("partner", contactQueryBuilder)
							.or()
							.like("card_number", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));

					// A check matches when its loyalty card is in that set or its sequence number
					// contains the text pattern.
					queryBuilder.where()
							.in("loyalty_card", loyaltyCardQueryBuilder)
							.or()
							.like("sequence_number", new SelectArg("%" + this.conditions.text().replace(" ", "%") + "%"));
				}
				return queryBuilder;
			}
		});

		// The refresh statement is attached only if SyncPendingChecks is on when the fragment is
		// created; changing the preference later takes effect only after re-creation.
		if (OrmPreferences.SyncPendingChecks.get()) {
			adapter.setRefreshStatement(new OrmRefreshStatement() {
				@Override
				public Completable refresh() {
					return Completable.create(emitter -> {
						final ProjectHelper helper = ProjectHelper.instance();
						final DateTime sinceSyncDateTime = new DateTime();
						try {
							final OrmAccount account = helper.getAccount();
							// Without an account and owner id, the refresh fails with a generic
							// error and nothing is synced.
							if (account != null && account.getOwnerId() != null) {
								CheckController controller = (CheckController) helper.getController("OrmCheck");
								CheckRepository repository = (CheckRepository) controller.getRepository();
								CheckDao dao = (CheckDao) controller.getDao();
								SharedPreferences preferences = ProjectHelper.instance().getPreferences();

								// A missing mark reads as -1, meaning checks were never synced. In
								// that case every check whose sync_state is not LOCAL is deleted
								// before synchronizing, so only local checks remain from before.
								long lastSyncAt = preferences.getLong(repository.getClassName() + ".lastSyncAt", -1);
								if (dao != null && (lastSyncAt < 0)) {
									final DeleteBuilder<OrmCheck, UUID> deleteBuilder = dao.deleteBuilder();
									deleteBuilder.where()
											.not()
											.eq("sync_state", OrmModel.SyncState.LOCAL);
									deleteBuilder.delete();
								}

								// The new mark is taken before synchronizing but saved only after
								// the transaction returns. If the sync throws, the old mark stays
								// and the catch blocks report the error.
								long newSyncDateTime = DateTime.now().getMillis();

								// synchronize runs inside a database transaction; true is just the
								// callable's return value.
								helper.getDatabaseHelper().transaction(() -> {
									controller.synchronize(sinceSyncDateTime);
									return true;
								});

								preferences.edit()
										.putLong(repository.getClassName() + ".lastSyncAt", newSyncDateTime)
										.apply();
								// The shared SyncRevision counter goes up by one after each
								// successful sync, and only then does the Completable complete.
								StaticHelper.SyncRevision.set(StaticHelper.SyncRevision.get() + 1);
								emitter.onComplete();
							} else {
								emitter.onError(new RuntimeException("Неизвестная ошибка, пожалуйста, попробуйте еще раз."));
							}

						} catch (SQLException sqlException) {
							// An SQLException reports its cause when it has one, and a generic
							// exception otherwise. Crashlytics records it and the Completable
							// fails with it.
							Throwable cause = sqlException.getCause() != null ? sqlException.getCause() : new Exception("Ошибка при получении данных");
							FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
							crashlytics.recordException(cause);

							emitter.onError(cause);
						} catch (Exception exception) {
							// Any other exception is recorded and passed to the subscriber
							// unchanged.
							FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
							crashlytics.recordException(exception);

							emitter.onError(exception);
						}
					});
				}
			});
		}

		this.setAdapter(adapter);

		// The empty state shows a 100dp receipt icon, and its title is formatted with the check
		// type's name.
		final DefaultEmptyAdapter emptyAdapter = new DefaultEmptyAdapter() {

			@Override
			public Drawable getIcon() {
				return new IconicsDrawable(ElderenPlatform.instance().getContext())
						.icon(FontAwesome.Icon.faw_receipt)
						.color(this.getColor())
						.sizeDp(100);
			}

			@Override
			public String getTitle() {
				return CheckSelectionByTypeFragment.this.getString(R.string.format_empty_title, StringHelper.toString(CheckSelectionByTypeFragment.this.getCheckType()));
			}

			@Override
			public String getSubtitle() {
				return CheckSelectionByTypeFragment.this.getString(R.string.msg_pending_check_empty_description);
			}

		};

		this.setEmptyAdapter(emptyAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_list, container, false);
		final ViewGroup viewGroup = view.findViewById(R.id.content_container);
		// The superclass view is built with the real container for its layout params and then
		// nested inside content_container of fragment_list.
		viewGroup.addView(super.onCreateView(inflater, container, savedInstanceState));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with unregistering in onPause, so events reach the fragment
		// only while it is resumed.
		ElderenPlatform.instance().getEventBus().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ElderenPlatform.instance().getEventBus().unregister(this);
	}

	@Subscribe
	public void onShiftClosedEvent(final CashRegisterHelper.CashRegisterShiftClosedEvent event) {
		// Any shift-closed event reloads the query, and DisposableReloadObserver subscribes to the
		// reload.
		this.getAdapter().reload().subscribe(new DisposableReloadObserver());
	}

	@Override
	public void onServiceCallback(int requestCode, Intent requestData, int resultCode, Bundle resultData) {
		// Only a result code of 0 for a GetCommand or FetchCheckListCommand request triggers a
		// reload; other service results are ignored.
		if ((resultCode == 0) &&
				(SyncService.instance().check(requestData, GetCommand.class) ||
						SyncService.instance().check(requestData, FetchCheckListCommand.class))
		) {
			// Обновляем список чеков после получения данных
			this.getAdapter().reload().subscribe(new DisposableReloadObserver());
		}
	}
}
