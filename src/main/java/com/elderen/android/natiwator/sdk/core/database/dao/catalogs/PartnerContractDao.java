/*
 * Picks the contracts of a partner that fit a document. fetchAvailableContracts builds one ORMLite
 * query from partner, organization and contract types, sorts it and then appends the current
 * contract; fetchApplicableContract reuses it without a current contract and takes the first row
 * or a fallback. getContractTypeListForCustomer supplies the type list callers pass in for sales
 * to customers.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Справочник "Договоры с контрагентами"
 */
public class PartnerContractDao extends CatalogDao<OrmPartnerContract> {
    /**
     * Leaves the choice of connection to CatalogDao.
     */
    public PartnerContractDao(Class<OrmPartnerContract> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Binds the DAO to the given ConnectionSource.
     */
    public PartnerContractDao(ConnectionSource connectionSource, Class<OrmPartnerContract> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Contract type of the contracts with customers. */
    public static final String CONTRACT_TYPE_WITH_CUSTOMER = "WithCustomer";

    /** The contract types under which a partner buys. */
    public List<String> getContractTypeListForCustomer() {
        // Collections.singletonList returns an immutable list, so callers must copy it before
        // adding types.
        return Collections.singletonList(CONTRACT_TYPE_WITH_CUSTOMER);
    }

    /**
     * The partner's contracts with the organization (and, if so asked, those with no
     * organization; without an organization: all of them) of the given types (all when none
     * are given): first those with the organization, then by name. The current contract is kept
     * in the list so that a choice can still show it.
     */
    public List<OrmPartnerContract> fetchAvailableContracts(OrmPartner partner, OrmOrganization organization, boolean includeWithoutOrganization,
                                                            List<String> contractTypes, OrmPartnerContract current) throws SQLException {
        // Starting empty means a null partner still yields a list, holding only current or
        // nothing.
        List<OrmPartnerContract> list = new ArrayList<>();
        if (partner != null) {
            QueryBuilder<OrmPartnerContract, UUID> builder = queryBuilder();
            // Each condition below adds a separate clause to this Where; none are joined until
            // and(clauses), so clauses must equal the number of top-level clauses added.
            Where<OrmPartnerContract, UUID> where = builder.where();
            where.eq(OrmPartnerContract.FIELD_PARTNER, new SelectArg(partner.getId()));
            where.eq(OrmCatalog.FIELD_DELETED, false);
            where.eq(OrmCatalog.FIELD_ELEMENT_TYPE, OrmCatalog.ElementType.ELEMENT);
            // Partner, not deleted and element type make the first three clauses, which also
            // leaves groups out.
            int clauses = 3;
            // When extractId gives no id for the organization, no organization clause is added and
            // contracts of every organization pass.
            if (OrmHelper.extractId(organization) != null) {
                where.eq(OrmPartnerContract.FIELD_ORGANIZATION, new SelectArg(organization.getId()));
                // or(2) merges the equality and the IS NULL test into one clause, so the count
                // still grows by only one.
                if (includeWithoutOrganization) {
                    where.isNull(OrmPartnerContract.FIELD_ORGANIZATION);
                    where.or(2);
                }
                // Example: organization and types both given gives 3 + 1 + 1 = 5, joined by
                // and(5).
                clauses++;
            }
            // A null or empty type list adds no clause, so every contract type passes.
            if (contractTypes != null && !contractTypes.isEmpty()) {
                List<SelectArg> types = new ArrayList<>();
                // Each type is bound as its own SelectArg inside the IN list.
                for (String contractType : contractTypes)
                    types.add(new SelectArg(contractType));
                where.in(OrmPartnerContract.FIELD_CONTRACT_TYPE, types.toArray());
                clauses++;
            }
            where.and(clauses);
            // Ordering by the IS NULL test puts contracts with an organization (false) before
            // those without (true); the backquotes quote the column name.
            builder.orderByRaw("`" + OrmPartnerContract.FIELD_ORGANIZATION + "` IS NULL");
            // Within each of those two groups, contracts sort by search name ascending.
            builder.orderBy(OrmCatalog.FIELD_SEARCH_NAME, true);
            list.addAll(query(builder.prepare()));
        }
        // contains relies on OrmPartnerContract's equals; current is added after the sorted rows
        // even when the filters would exclude it, and never twice.
        if (current != null && !list.contains(current))
            list.add(current);
        return list;
    }

    /**
     * The contract a new document of the partner with the organization takes: the first
     * available one, else the default contract given.
     */
    public OrmPartnerContract fetchApplicableContract(OrmPartner partner, OrmOrganization organization, boolean includeWithoutOrganization,
                                                      List<String> contractTypes, OrmPartnerContract defaultContract) throws SQLException {
        // Passing null as current keeps a contract outside the filters from becoming the pick.
        List<OrmPartnerContract> list = fetchAvailableContracts(partner, organization, includeWithoutOrganization, contractTypes, null);
        // Example: partner null gives an empty list, so defaultContract is returned, which may
        // itself be null.
        return list.isEmpty() ? defaultContract : list.get(0);
    }
}
