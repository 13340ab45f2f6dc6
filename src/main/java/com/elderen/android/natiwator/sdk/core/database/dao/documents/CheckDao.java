/*
 * Guards and posts sales checks. validate refuses a check without product rows before the base
 * checks run. After the base posting, makePosted turns the check's cash payments into one signed
 * cash register movement, or removes that movement when the check is not posted.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of OrmCheck.
 */
public class CheckDao extends DocumentDao<OrmCheck> {
    public CheckDao(Class<OrmCheck> dataClass) throws SQLException {
        super(dataClass);
    }

    public CheckDao(ConnectionSource connectionSource, Class<OrmCheck> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** A check without products is refused: there is nothing to pay for. */
    @Override
    public OrmValueValidator.ValidationResult validate(OrmCheck check) throws SQLException {
        // A null product list and an empty one are treated alike and stop here, so the base
        // validation is skipped.
        if (check.getProductItemList() == null || check.getProductItemList().isEmpty())
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_add_product_item_to_check);
        return super.validate(check);
    }

    /**
     * Stores the check; posted, its cash payment goes into the cash register (out of it for a
     * refund of a sale and for a purchase), unposted it takes back what it did.
     */
    @Override
    public OrmCheck makePosted(OrmCheck check, PostMode mode) throws SQLException {
        super.makePosted(check, mode);
        CashRegisterCashDao cashDao = DaoManager.createDao(getConnectionSource(), OrmCashRegisterCash.class);
        if (check.isPosted() && check.getPaymentItemList() != null) {
            // Only payments of the Cash option count, so other payment options leave the register
            // untouched.
            OrmCurrencyNumber cash = OrmCheck.OrmPaymentItem.fetchAmountByPaymentOptionType(check.getPaymentItemList(), OrmPaymentOptionType.Cash);
            // Example: a sale refund with 300 in cash writes -300, while a sale paid with 300 in
            // cash writes +300.
            if (OrmCheckType.IncomeRefund.equals(check.getType()) || OrmCheckType.Outcome.equals(check.getType()))
                cash = OrmCurrencyNumber.ZERO.subtract(cash);
            cashDao.writeMovement(check, check.getCashRegister(), cash);
        } else {
            // This branch is also reached by a posted check with no payment list, which is then
            // left with no movement.
            cashDao.deleteMovement(check);
        }
        return check;
    }
}
