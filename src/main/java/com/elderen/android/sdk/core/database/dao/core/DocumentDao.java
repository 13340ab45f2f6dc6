/*
 * Document DAO on top of ModelDao. create gives a document without a number the next one of its
 * table, and copy clears posting data so a copy starts as a fresh draft. makePosted sets the
 * posted flag and LOCAL state before storing. It stores through createOrUpdate, which in OrmLite
 * calls create or update, so a new document posted there is numbered and its relations stored too.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DAO of a document: writing (a new one numbered), posting and unposting.
 */
public class DocumentDao<T extends OrmDocument> extends ModelDao<T> {

    /**
     * Takes up to 18 trailing digits, so the number always fits in a long; when a number ends in
     * more digits, only the last 18 are taken.
     */
    private static final Pattern NUMBER_DIGITS = Pattern.compile("\\d{1,18}$");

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

    /** A document written for the first time without a number gets the next number of its type. */
    @Override
    public int create(T document) throws SQLException {
        // A number set by the caller is kept as is, even if it repeats one already stored.
        if (document != null && document.getSequenceNumber() == null)
            document.setSequenceNumber(nextSequenceNumber());
        return super.create(document);
    }

    /** One more than the highest number stored for this type (read from the digits it ends in). */
    private String nextSequenceNumber() throws SQLException {
        // Example: stored numbers A-0007 and 12 give 7 and 12, so the next is 13. Every stored
        // number counts, deleted documents included. Numbers with no trailing digits count as 0,
        // an empty table gives 1, and the result has no prefix or leading zeros.
        long max = 0;
        for (String[] row : queryBuilder().selectColumns(OrmDocument.FIELD_SEQUENCE_NUMBER)
                .where().isNotNull(OrmDocument.FIELD_SEQUENCE_NUMBER).queryRaw().getResults()) {
            Matcher digits = NUMBER_DIGITS.matcher(row[0]);
            if (digits.find())
                max = Math.max(max, Long.parseLong(digits.group()));
        }
        return String.valueOf(max + 1);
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
