package ru.obvonex.drivers10.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;

/**
 * Stand-in for the fiscal register driver's service (a device that can't be had here): its binder
 * runs each JSON task on the driver stand-in, connected to the register for the service's life.
 */
public class FptrService extends Service {

    /** Action by which clients bind to the service */
    public static final String ACTION = "ru.obvonex.drivers10.service.BIND";

    private Binder binder;

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null)
            binder = new Binder(new Fptr(this));
        return binder;
    }

    /**
     * Binder of the service over a driver
     */
    public static class Binder extends IFptrService.Stub {

        private final Fptr fptr;

        public Binder(Fptr fptr) {
            this.fptr = fptr;
            fptr.open();
        }

        @Override
        public synchronized String processJson(String json) {
            fptr.setParam(IFptr.LIBFPTR_PARAM_JSON_DATA, json);
            if (fptr.processJson() != IFptr.LIBFPTR_OK)
                return null;
            return fptr.getParamString(IFptr.LIBFPTR_PARAM_JSON_DATA);
        }

        @Override
        public synchronized int errorCode() {
            return fptr.errorCode();
        }

        @Override
        public synchronized String errorDescription() {
            return fptr.errorDescription();
        }
    }
}
