/*
 * Gives the contact information register a ModelController typed to OrmContactInformation, joining
 * its local DAO with its REST repository and adding nothing to the base class.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Регистр "Контактная информация"
 */
public class ContactInformationController extends ModelController<OrmContactInformation> {
    /**
     * All four arguments go unchanged to ModelController; the parameter type admits only the
     * register's own DAO.
     */
    public ContactInformationController(ClientHelper clientHelper, Class<OrmContactInformation> modelClass, ContactInformationDao dao, RestRepository<OrmContactInformation> repository) {
        super(clientHelper, modelClass, dao, repository);
    }
}
