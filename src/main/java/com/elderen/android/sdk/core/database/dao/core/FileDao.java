/*
 * File catalog DAO whose only addition is setup, which on each database open makes sure the
 * product images folder exists as a predefined group.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmFile;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Справочник "Файлы"
 */
public class FileDao extends CatalogDao<OrmFile> {

    public FileDao(Class<OrmFile> dataClass) throws SQLException {
        super(dataClass);
    }

    public FileDao(ConnectionSource connectionSource, Class<OrmFile> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The folder of product images. */
    @Override
    public void setup() throws SQLException {
        // When the folder already exists, predefine returns the stored one and this object is
        // discarded.
        OrmFile productImages = new OrmFile();
        productImages.setElementType(OrmFile.ElementType.GROUP);
        productImages.setName("Изображения товаров");
        predefine("ProductImages", productImages);
    }
}
