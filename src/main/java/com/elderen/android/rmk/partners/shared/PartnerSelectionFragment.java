/*
 * Lists partners flagged as clients and not deleted, shown with groups, and lets the user pick
 * one. Tapping an element, not a group, returns it under "object" with RESULT_OK and finishes the
 * host activity. A long tap opens the partner in PartnerActivity, and the list reloads when that
 * activity returns OK. Search matches the typed text against the partner's search name, its
 * loyalty card numbers and its contact entries. An added action opens the partner creation dialog.
 */
package com.elderen.android.rmk.partners.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.LoyaltyCardDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.partners.partner.PartnerActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

import java.util.UUID;

/**
 * The adapter runs ORMLite queries over OrmPartner, keyed by UUID.
 */
public class PartnerSelectionFragment extends OrmGridFragment<OrmPartner> {
    /*************************************************************************************************/

    private static final int FRAGMENT_REQUEST_OPEN = 1;

    /*************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Указываем название заголовка
        setToolbarTitle(ElderenPlatform.instance().getContext().getString(R.string.partner_selection_activity_title));

        // Включаем отображение групп в списке
        setShowGroups(true);

        // The toolbar title and group display are set before super.onCreate; the adapter and
        // action are set up after it.
        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter<OrmPartner> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmPartner.class);
        adapter.setViewFactory(new PartnerViewFactory());
        adapter.getViewFactory().registerObserver(
                new RecyclerViewFactory.ViewFactoryObserver<OrmPartner>() {
                    @Override
                    public void onClick(OrmPartner item, View v, int position) {

                        // Выбираем только в том случае, если контрагент является элементом
                        if (item.getElementType() == OrmCatalog.ElementType.ELEMENT) {

                            // Получаем активность
                            OrmActivity activity = getOrmActivity();
                            if (activity != null) {

                                // Помещаем значения в пакет
                                Bundle data = new Bundle();
                                // The chosen partner goes into the result extras under "object",
                                // the key that callers' onFragmentResult reads.
                                BundleHelper.put(null, data, "object", item);

                                Intent intent = new Intent();
                                intent.putExtras(data);

                                // Выставляем результат
                                activity.setResult(Activity.RESULT_OK, intent);
                                // Finishing the host activity delivers the result to whoever
                                // started it for a result.
                                activity.finish();
                            }
                        }
                    }

                    @Override
                    public void onLongClick(OrmPartner item, View view, int position) {
                        // Group rows do not open the partner screen on a long tap either.
                        if (item.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                            Bundle bundle = new Bundle();
                            BundleHelper.put(getActivity(), bundle, "object", item);

                            Intent intent = new Intent(getContext(), PartnerActivity.class);
                            intent.putExtras(bundle);

                            // Request code 1 is handled by the FRAGMENT_REQUEST_OPEN case in
                            // onFragmentResult.
                            startActivityForResult(intent, FRAGMENT_REQUEST_OPEN);
                        }
                    }
                }
        );

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmPartner, UUID>>() {
            @Override
            public QueryBuilder<OrmPartner, UUID> select(QueryBuilder<OrmPartner, UUID> qb) throws Exception {
                // Base filter: client = true AND deleted = false.
                Where<OrmPartner, UUID> where = qb.where();

                where
                        .eq("client", true)
                        .and()
                        .eq("deleted", false);

                return qb;
            }
        });

        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmPartner>() {
            @Override
            public QueryBuilder<OrmPartner, UUID> search(QueryBuilder<OrmPartner, UUID> qb) throws Exception {
                // With null conditions or empty text, the builder is returned unchanged.
                if (conditions != null) {

                    // Поиск производим по тексту
                    if ((conditions.text() != null) && (!conditions.text().isEmpty())) {
                        QueryBuilder<OrmLoyaltyCard, UUID> cardQueryBuilder = ((LoyaltyCardDao) ProjectHelper.instance().getDao(OrmLoyaltyCard.class)).queryBuilder();
                        // Spaces become SQL wildcards, so "12 34" becomes the pattern "%12%34%".
                        // The pattern is bound through SelectArg rather than pasted into the SQL.
                        // This subquery yields the partner ids of matching cards.
                        cardQueryBuilder.selectRaw("partner").where().like("card_number", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                        QueryBuilder<OrmContactInformation, UUID> contactQueryBuilder = ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class)).queryBuilder();
                        // Matches contact entries owned by partners through search_view, yielding
                        // their owner_id.
                        contactQueryBuilder.selectRaw("owner_id").where().eq("owner_type", "OrmPartner").and().like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                        // A partner matches if its search_name matches, or its id is among the
                        // card owners or the contact owners.
                        qb.where().like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%")).or().in("id", cardQueryBuilder).or().in("id", contactQueryBuilder);
                    }
                }

                return qb;
            }
        });

        setAdapter(adapter);

        // Добавляем действие
        addAction(new OrmAction() {
            @Override
            public void onActionClicked() {
                // The action button opens the partner creation dialog.
                PartnerCreateDialog dialog = PartnerCreateDialog.newInstance();
                showDialog(dialog);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        // The base grid view is placed into the list layout's content_container; if it is null,
        // only the outer layout is returned.
        View w = super.onCreateView(inflater, container, savedInstanceState);
        if (w != null) {
            ((ViewGroup) v.findViewById(R.id.content_container)).addView(w);
        }

        return v;
    }

    /*************************************************************************************************/

    @Override
    public void onFragmentResult(int virtualId, int resultStatus, OrmMap<String, Object> resultData) {
        if (resultStatus == Activity.RESULT_OK) {
            switch (virtualId) {
                case FRAGMENT_REQUEST_OPEN: {
                    // Обновляем список
                    getAdapter().reload().subscribe(new DisposableReloadObserver());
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
                    // The exception from the returned data is shown only while the activity exists
                    // and is neither paused nor finishing; otherwise its stack trace is printed.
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
