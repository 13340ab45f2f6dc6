/*
 * Answers VAT questions for one organization, for the whole database, and for a product sold by an
 * organization. fetchVatRate builds on the per-organization check, then falls back from the
 * product's own rate to its kind's rate, and returns NoVat instead of null at every miss.
 */
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;

/**
 * VAT of organizations and of the products they sell.
 */
public final class VatRateHelper {
    private VatRateHelper() {
    }

    /** Whether the organization pays VAT. */
    public static boolean isUseVat(OrmOrganization organization) {
        // A null organization counts as not paying VAT.
        return organization != null && organization.isUseVat();
    }

    /** Whether any organization of the open account pays VAT. */
    public static boolean isUseVat() {
        try {
            ModelDao<OrmOrganization> dao = ProjectHelper.instance().getDao(OrmOrganization.class);
            // Counts organizations that are flagged for VAT and not marked deleted; one is enough
            // for true. A missing DAO gives false.
            return dao != null && dao.queryBuilder().where()
                    .eq(OrmOrganization.FIELD_USE_VAT, true)
                    .and().eq(OrmModel.FIELD_DELETED, false)
                    .countOf() > 0;
        } catch (SQLException e) {
            // A database error is printed and read as no VAT, so callers never see the exception.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The VAT rate of the product sold by the organization: none when the organization pays no
     * VAT, else the product's rate, else its kind's.
     */
    public static OrmVatRate fetchVatRate(OrmOrganization organization, OrmProduct product) {
        // A null product and a non-VAT organization both give NoVat before any rate is read.
        if (!isUseVat(organization) || product == null)
            return OrmVatRate.NoVat;
        if (product.getVatRate() != null)
            return product.getVatRate();
        // A product without its own rate takes its kind's rate; with neither, the result is NoVat.
        if (product.getKind() != null && product.getKind().getVatRate() != null)
            return product.getKind().getVatRate();
        return OrmVatRate.NoVat;
    }
}
