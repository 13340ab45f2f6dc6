package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;

/**
 * DAO of a document: writing, posting and unposting.
 */
public class DocumentDao<T extends OrmDocument> extends ModelDao<T> {

    /** How makePosted stores a document. */
    public enum PostMode {
        /** Store it, posted or not as it is. */
        WRITE,
        /** Store it posted. */
        POST,
        /** Store it not posted. */
        UNPOST
    }

    public DocumentDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public DocumentDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** A copy as a new document: not posted, without number and time of posting. */
    @Override
    public T copy(T document, boolean withRelations) throws SQLException {
        T result = super.copy(document, withRelations);
        result.setPosted(false);
        result.setPostedAt(null);
        result.setSequenceNumber(null);
        return result;
    }

    /**
     * Stores the document in the given mode as changed here (LOCAL), to be sent to the server.
     * Posting stamps the time of posting when the document has none.
     */
    public T makePosted(T document, PostMode mode) throws SQLException {
        if (mode == PostMode.POST) {
            document.setPosted(true);
            if (document.getPostedAt() == null)
                document.setPostedAt(DateTime.now());
        } else if (mode == PostMode.UNPOST) {
            document.setPosted(false);
        }
        document.setSyncState(OrmModel.SyncState.LOCAL);
        createOrUpdate(document);
        return document;
    }
}
