package ru.obvonex.drivers10.fptr;

/**
 * Stand-in for the fiscal register's driver (a device that can't be had here): the constants of
 * its parameter calls that the app uses. The values that the app's code names as numbers keep
 * those numbers.
 */
public interface IFptr {

    /** Result of a driver call: success */
    int LIBFPTR_OK = 0;

    /** Result of a driver call: error (see errorCode and errorDescription) */
    int LIBFPTR_ERROR = -1;

    /** Input parameter of queryData: what to read */
    int LIBFPTR_PARAM_DATA_TYPE = 65587;

    /** Output parameter of queryData: the register's date and time */
    int LIBFPTR_PARAM_DATE_TIME = 65590;

    /** Input and output parameter of processJson: the JSON task and its answer */
    int LIBFPTR_PARAM_JSON_DATA = 65700;

    /** queryData type: the register's date and time */
    int LIBFPTR_DT_DATE_TIME = 13;
}
