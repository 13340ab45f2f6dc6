/*
 * Pairs of static writers and readers for the field types that models put into a Parcel. A
 * nullable array or date goes in as an int presence flag, followed by the data only when present.
 * The matching reader checks that flag first, so writes and reads must follow the same order of
 * types.
 */
package com.elderen.android.sdk.shared.helpers;

import android.os.Parcel;

import org.joda.time.DateTime;

/**
 * Writes model fields to a Parcel and reads them back, nulls included. Each read matches the
 * write of the same type at the same position.
 */
public final class ParcelableHelper {
    private ParcelableHelper() {
    }

    public static void write(Parcel dest, String value) {
        dest.writeString(value);
    }

    public static String readString(Parcel in) {
        return in.readString();
    }

    public static void write(Parcel dest, String[] value) {
        dest.writeInt(value != null ? 1 : 0);
        if (value != null)
            dest.writeStringArray(value);
    }

    public static String[] readStringArray(Parcel in) {
        return in.readInt() != 0 ? in.createStringArray() : null;
    }

    /**
     * A boolean travels as an int, 1 or 0; readBoolean takes any non-zero value as true.
     */
    public static void write(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel in) {
        return in.readInt() != 0;
    }

    public static void write(Parcel dest, int value) {
        dest.writeInt(value);
    }

    public static int readInt(Parcel in) {
        return in.readInt();
    }

    /**
     * Only the instant in milliseconds is written, and readDateTime builds the value in the
     * default time zone, so the zone the value carried is not kept.
     */
    public static void write(Parcel dest, DateTime value) {
        dest.writeInt(value != null ? 1 : 0);
        if (value != null)
            dest.writeLong(value.getMillis());
    }

    public static DateTime readDateTime(Parcel in) {
        return in.readInt() != 0 ? new DateTime(in.readLong()) : null;
    }
}
