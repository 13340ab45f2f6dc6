package com.elderen.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.eventbus.EventBus;
import com.squareup.picasso.Picasso;

/**
 * The platform's process-wide services: the application context, the event bus and the image
 * loader. The application calls init(context) first, in its onCreate.
 */
public final class ElderenPlatform {
    private static final ElderenPlatform INSTANCE = new ElderenPlatform();

    private Context context;
    private final EventBus eventBus = new EventBus("elderen");
    private Picasso picasso;

    private ElderenPlatform() {
    }

    public static ElderenPlatform instance() {
        return INSTANCE;
    }

    /** Keeps the application context of the process. */
    public static ElderenPlatform init(Context context) {
        INSTANCE.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public synchronized Picasso getPicasso() {
        if (picasso == null)
            picasso = new Picasso.Builder(context).build();
        return picasso;
    }

    public boolean isHasCameraHardware() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
