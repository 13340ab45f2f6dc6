/*
 * Holds app-wide settings stored as preferences, a shared date-time format, and texts for the
 * screens: an icon for a model's sync state and a user message for an error. Each preference is
 * created once with its key and default and is shared by every caller.
 */
package com.elderen.android.sdk.shared.helpers;

import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmModel;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Settings and texts shared by the platform's screens.
 */
public final class StaticHelper {
    /**
     * Date and minutes without seconds, such as 05.03.2024 14:07.
     */
    public static final DateTimeFormatter DEFAULT_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

    /** Grows by one after each successful synchronisation. */
    public static final OrmPreference.OrmIntPreference SyncRevision = new OrmPreference.OrmIntPreference("StaticHelper:SyncRevision", 0);
    /** Whether documents the server has accepted may still be changed here. */
    public static final OrmPreference.OrmBooleanPreference AllowChangeVerifiedObjects = new OrmPreference.OrmBooleanPreference("StaticHelper:AllowChangeVerifiedObjects", false);

    private StaticHelper() {
    }

    /** The icon of a sync state: waiting to be sent, or as the server holds it. */
    public static int drawableForSyncState(OrmModel.SyncState syncState) {
        // No state gives 0, meaning no drawable; LOCAL maps to the sync icon and every other state
        // to the done icon.
        if (syncState == null)
            return 0;
        return syncState == OrmModel.SyncState.LOCAL ? R.drawable.ic_sync : R.drawable.ic_done;
    }

    /** A message for the user about the error: network failures in words, else its message. */
    public static String localizeThrowable(Throwable throwable) {
        // Walks the whole cause chain, so a network error wrapped in another exception still gets
        // the network text. An IOException caused by UnknownHostException gives the no-connection
        // text, and a SocketTimeoutException at any depth gives the timeout text.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException)
                return "Нет связи с сервером";
            if (t instanceof SocketTimeoutException)
                return "Сервер не ответил вовремя";
        }
        if (throwable == null)
            return "Неизвестная ошибка";
        String message = throwable.getLocalizedMessage();
        // Without a message, an IOException gets the fixed input-output text and any other
        // throwable gets its simple class name, such as IllegalStateException.
        if (message == null || message.isEmpty())
            message = throwable instanceof IOException ? "Ошибка ввода-вывода" : throwable.getClass().getSimpleName();
        return message;
    }
}
