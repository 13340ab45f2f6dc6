/*
 * Looks up a partner's contact information. Rows point to their owner by owner type and owner id,
 * not by a direct link. The three-argument query is the base: the other two methods narrow it or
 * take its first row. findContactInformation searches a list already in memory and does not touch
 * the database.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * DAO of OrmContactInformation.
 */
public class ContactInformationDao extends ModelDao<OrmContactInformation> {
    public ContactInformationDao(Class<OrmContactInformation> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactInformationDao(ConnectionSource connectionSource, Class<OrmContactInformation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The partner's contact information. */
    public List<OrmContactInformation> fetchContactInformationList(OrmPartner partner) throws SQLException {
        return fetchContactInformationList(partner, null, null);
    }

    /** The partner's contact information of the type and kind (any when null). */
    public List<OrmContactInformation> fetchContactInformationList(OrmPartner partner, OrmContactType type, OrmContactKind kind) throws SQLException {
        // Each eq call below pushes a clause onto the Where without joining it. The counter tracks
        // how many clauses there are, so that and(clauses) combines exactly that many.
        QueryBuilder<OrmContactInformation, UUID> builder = queryBuilder();
        Where<OrmContactInformation, UUID> where = builder.where();
        where.eq(OrmContactInformation.FIELD_OWNER_TYPE, new SelectArg(OrmPartner.class.getSimpleName()));
        where.eq(OrmContactInformation.FIELD_OWNER_ID, new SelectArg(partner != null ? partner.getId() : null));
        where.eq(OrmModel.FIELD_DELETED, false);
        int clauses = 3;
        if (type != null) {
            where.eq(OrmContactInformation.FIELD_TYPE, new SelectArg(type));
            clauses++;
        }
        if (kind != null) {
            where.eq(OrmContactInformation.FIELD_KIND, new SelectArg(kind.getId()));
            clauses++;
        }
        where.and(clauses);
        return query(builder.prepare());
    }

    /** The partner's first contact information of the type, or null. */
    public OrmContactInformation fetchContactInformationByType(OrmPartner partner, OrmContactType type) throws SQLException {
        // The query sets no order, so "first" is whichever row the database returns first.
        List<OrmContactInformation> list = fetchContactInformationList(partner, type, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first entry of the list of that type and kind, or null. */
    public OrmContactInformation findContactInformation(Collection<OrmContactInformation> list, OrmContactType type, OrmContactKind kind) {
        for (OrmContactInformation contactInformation : list)
            if (Objects.equals(contactInformation.getType(), type) && Objects.equals(contactInformation.getKind(), kind))
                return contactInformation;
        return null;
    }
}
