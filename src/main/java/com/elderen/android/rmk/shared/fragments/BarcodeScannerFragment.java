/*
 * Shows a live camera barcode scanner in a dialog fragment. It beeps on each decoded code and
 * posts the text, with control characters stripped, to the platform event bus as an
 * OnCameraBarcodeScanned event. The camera starts in onResume with the stored camera id and flash
 * flag, and stops in onPause, which also frees the tone generator. The flash button toggles the
 * stored flag, and both buttons get extra margin for the system bars.
 */
package com.elderen.android.rmk.shared.fragments;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.CharMatcher;
import com.google.zxing.Result;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.rmk.shared.views.ZXingScannerView;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;

public class BarcodeScannerFragment
        extends OrmDialogFragment
        implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    private ToneGenerator toneGenerator;

    /**
     * Flash state and camera id live in the base class's value store under "flash" and "cameraId",
     * with defaults false and -1.
     */
    private boolean isFlash() {
        return getValue("flash", false);
    }

    private void setFlash(boolean value) {
        setValue("flash", value);
    }

    private int getCameraId() {
        return getValue("cameraId", -1);
    }

    private void setCameraId(int value) {
        setValue("cameraId", value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_barcode_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scannerView = view.findViewById(R.id.zx_scanner);

        FloatingActionButton flash = view.findViewById(R.id.bn_flash);
        applySystemBarInsetsToFab(flash);

        flash.setImageResource(isFlash() ? R.drawable.ic_action_flash_on : R.drawable.ic_action_flash_off);
        flash.setOnClickListener(v -> {
            // The flag is flipped first, so the icon and the posted scanner update both read the
            // new value.
            setFlash(!isFlash());
            flash.setImageResource(isFlash() ? R.drawable.ic_action_flash_on : R.drawable.ic_action_flash_off);
            post(() -> scannerView.setFlash(isFlash()));

        });

        FloatingActionButton exit = view.findViewById(R.id.bn_exit);
        applySystemBarInsetsToFab(exit);
        exit.setOnClickListener(v -> dismiss());
    }

    /**
     * Captures the layout margins once, then on every insets pass sets them to those originals
     * plus the system bar insets, so repeated passes never stack; the top margin stays unchanged.
     * For example, a 16px bottom margin over a 48px navigation bar becomes 64px. Buttons whose
     * params carry no margins are left alone.
     */
    private void applySystemBarInsetsToFab(FloatingActionButton fab) {
        ViewGroup.LayoutParams rawLayoutParams = fab.getLayoutParams();
        if (!(rawLayoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rawLayoutParams;
        final int initialLeftMargin = layoutParams.leftMargin;
        final int initialTopMargin = layoutParams.topMargin;
        final int initialRightMargin = layoutParams.rightMargin;
        final int initialBottomMargin = layoutParams.bottomMargin;

        ViewCompat.setOnApplyWindowInsetsListener(fab, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams updatedLayoutParams = view.getLayoutParams();
            if (updatedLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams updatedMarginLayoutParams = (ViewGroup.MarginLayoutParams) updatedLayoutParams;
                updatedMarginLayoutParams.leftMargin = initialLeftMargin + systemBars.left;
                updatedMarginLayoutParams.topMargin = initialTopMargin;
                updatedMarginLayoutParams.rightMargin = initialRightMargin + systemBars.right;
                updatedMarginLayoutParams.bottomMargin = initialBottomMargin + systemBars.bottom;
                view.setLayoutParams(updatedMarginLayoutParams);
            }
            return insets;
        });
        // Asks for an insets pass so the new listener runs without waiting for a window change.
        ViewCompat.requestApplyInsets(fab);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume restarts the camera, because onPause stops it, and then reapplies the stored
        // flash flag.
        scannerView.setResultHandler(this);
        scannerView.startCamera(getCameraId());
        scannerView.setFlash(isFlash());
        scannerView.setAutoFocus(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        scannerView.stopCamera();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Created lazily on the first scan after each resume, on the alarm stream at volume 100,
        // then played for 200 ms.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        }
        toneGenerator.startTone(93, 200);

        String barcode = rawResult.getText();
        String preparedBarcode = CharMatcher.javaIsoControl().removeFrom(barcode);
        ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned(preparedBarcode));

        // Resuming the preview with this handler lets the dialog go on scanning further codes.
        scannerView.resumeCameraPreview(this);
    }
}
