/*
 * Asks for a marking code for one product line of the check, found by its position in the parent's
 * check. Scans from hardware or from the camera arrive through the event bus while the dialog is
 * resumed. A scan is parsed and, if the product is marked and the code is new, stored as a package
 * barcode item bound to that line before the dialog closes. "Without marking" adds the same kind
 * of item with no barcode, GTIN or serial, while the close icon and cancel remove the product line
 * from the check. The camera scanner fragment is created lazily, kept in the dialog's values, and
 * closed by the back key or by a scan.
 */
package com.elderen.android.rmk.processcheck.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.common.eventbus.Subscribe;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.rmk.shared.fragments.BarcodeScannerFragment;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.util.UUID;

public class ProcessCheckMarkingDialog extends OrmDialogFragment {

    /**
     * Assigned from the position in onViewCreated; the buttons, the close icon and the scan
     * handler all use it.
     */
    private OrmCheck.OrmProductItem productItem;

    public static ProcessCheckMarkingDialog newInstance(int position) {
        Bundle args = new Bundle();
        BundleHelper.put(null, args, "position", position);

        ProcessCheckMarkingDialog dialog = new ProcessCheckMarkingDialog();
        dialog.setArguments(args);

        return dialog;
    }

    private OrmCheck getCheck() {
        return getParentValue("object");
    }

    private int getPosition() {
        // Defaults to -1 when the argument is missing, which makes onViewCreated dismiss.
        return getValue("position", -1);
    }

    private BarcodeScannerFragment getBarcodeScannerFragment() {
        return getValue("barcodeScannerFragment");
    }

    private void setBarcodeScannerFragment(BarcodeScannerFragment value) {
        setValue("barcodeScannerFragment", value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The base handling gets the back key first; only if it did not consume it and the scanner is
     * visible does this close the scanner and report the key as handled.
     */
    @Override
    public boolean onBackPressed() {
        boolean superResult = super.onBackPressed();

        if (!superResult && getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible()) {
            getBarcodeScannerFragment().dismissDialog();
            return true;
        }

        return superResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_process_check_marking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // Key events reaching the dialog are handed to the activity's dispatchKeyEvent, and
            // its result decides whether the dialog treats them as consumed.
            getDialog().setOnKeyListener((dialog, keyCode, event) -> {
                boolean result = getOrmActivity().dispatchKeyEvent(event);
                return result;
            });
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.msg_marking);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> {
            // Leaving through the close icon discards the product line, the same as the cancel
            // button.
            getCheck().getProductItemList().remove(productItem);
            dismiss();
        });

        MenuItem menuScan = toolbar.getMenu().add(0, 2, 0, null);
        menuScan.setIcon(new IconicsDrawable(ElderenPlatform.instance().getContext(), FontAwesome.Icon.faw_barcode).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_white_1000)).actionBar());
        menuScan.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The scan item is hidden on devices the platform reports as having no camera.
        menuScan.setVisible(ElderenPlatform.instance().isHasCameraHardware());

        toolbar.setOnMenuItemClickListener(menuItem -> {
            clearFocus();

            if (menuItem.getItemId() == 2) {
                // The scanner fragment is created once and reused on later taps because it is
                // stored through setValue.
                if (getBarcodeScannerFragment() == null)
                    setBarcodeScannerFragment(new BarcodeScannerFragment());

                showDialog(getBarcodeScannerFragment());
                return true;
            }

            return false;
        });

        IconicsImageView icon = view.findViewById(R.id.iv_marking_icon);
        icon.setIcon(new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_qrcode_scan).colorRes(R.color.secondary_text).sizeDp(300));

        OrmCheck check = getCheck();

        // The position must index an existing line: position 3 in a list of 3 items dismisses and
        // leaves productItem null.
        if (getPosition() < 0 || check == null || check.getProductItemList() == null || check.getProductItemList().size() <= getPosition()) {
            dismiss();
            return;
        } else {
            productItem = check.getProductItemList().get(getPosition());
        }

        Button bnWithoutMarking = view.findViewById(R.id.bn_without_marking);
        bnWithoutMarking.setOnClickListener(v -> {
            // Records that this line was sold without a code, using the same binding and product
            // fields as a scanned item but with null barcode, GTIN and serial.
            OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = new OrmCheck.OrmPackageBarcodeItem();
            packageBarcodeItem.setId(UUID.randomUUID());
            packageBarcodeItem.setBindingKey(productItem);
            packageBarcodeItem.setProduct(productItem.getProduct());
            packageBarcodeItem.setFeature(productItem.getFeature());
            packageBarcodeItem.setUnit(productItem.getUnit());
            packageBarcodeItem.setSeries(productItem.getSeries());
            packageBarcodeItem.setBarcode(null);
            packageBarcodeItem.setGtin(null);
            packageBarcodeItem.setSerial(null);

            getCheck().getPackageBarcodeItemList().add(packageBarcodeItem);
            dismiss();
        });

        Button bnCancel = view.findViewById(R.id.bn_cancel);
        bnCancel.setOnClickListener(v -> {
            getCheck().getProductItemList().remove(productItem);
            dismiss();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so scans that arrive while the dialog is
        // paused are not delivered to it.
        ElderenPlatform.instance().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned e) {
        // Camera results are wrapped in the hardware scanner event with a null first argument, so
        // both sources share one handler.
        onCameraBarcodeScanned(new ScannerEquipment.OnDataReceived(null, e.getBarcode()));
    }

    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived e) {
        // When the camera scanner is showing, dismissDialog is called before the scan is
        // processed.
        if (getBarcodeScannerFragment() != null && getBarcodeScannerFragment().isVisible())
            dismissDialog();

        try {
            String barcode = e.getMessage();

            // A null or empty barcode is ignored without a message.
            if (barcode != null && !barcode.isEmpty()) {
                BarcodeHelper.BarcodeParseResult barcodeParseResult = BarcodeHelper.parse(barcode);

                // The checks run in a fixed order, and each failure shows a toast and leaves the
                // check unchanged: parse, marked product, product data, marking code, duplicate
                // code, then whether the line is already complete.
                if (barcodeParseResult == null) {
                    Toast.makeText(getContext(), getString(R.string.format_msg_barcode_not_found, barcode), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!productItem.getProduct().isMarking()) {
                    Toast.makeText(getContext(), getString(R.string.msg_product_is_not_marking), Toast.LENGTH_LONG).show();
                    return;
                }

                BarcodeHelper.ProductParseResult productBarcodeParseResult = barcodeParseResult.getProductBarcodeParseResult();

                if (productBarcodeParseResult == null) {
                    Toast.makeText(getContext(), getString(R.string.msg_cant_read_barcode), Toast.LENGTH_LONG).show();
                    return;
                }

                MarkingCode markingCode = productBarcodeParseResult.getMarkingCode();

                if (markingCode == null) {
                    Toast.makeText(getContext(), getString(R.string.msg_cant_read_barcode), Toast.LENGTH_LONG).show();
                    return;
                }

                // A code already stored anywhere in the check's package barcode list is rejected,
                // whichever line it belongs to.
                if (OrmCheck.OrmPackageBarcodeItem.findPackageBarcodeItem(getCheck().getPackageBarcodeItemList(), markingCode) != null) {
                    Toast.makeText(getContext(), R.string.msg_marking_item_already_exists, Toast.LENGTH_LONG).show();
                    return;
                }

                // Rejects the code once isAllPackageBarcodeItemListed reports that the line
                // already has all its marking items.
                if (OrmCheck.OrmPackageBarcodeItem.isAllPackageBarcodeItemListed(getCheck().getPackageBarcodeItemList(), productItem)) {
                    Toast.makeText(getContext(), R.string.msg_product_item_already_has_marking_item, Toast.LENGTH_LONG).show();
                    return;
                }

                OrmCheck.OrmPackageBarcodeItem packageBarcodeItem = new OrmCheck.OrmPackageBarcodeItem();
                packageBarcodeItem.setId(UUID.randomUUID());
                packageBarcodeItem.setBindingKey(productItem);
                packageBarcodeItem.setProduct(productItem.getProduct());
                packageBarcodeItem.setFeature(productItem.getFeature());
                packageBarcodeItem.setUnit(productItem.getUnit());
                packageBarcodeItem.setSeries(productItem.getSeries());
                packageBarcodeItem.setBarcode(barcode);
                packageBarcodeItem.setGtin(markingCode.getGtin());
                packageBarcodeItem.setSerial(markingCode.getSerial());

                getCheck().getPackageBarcodeItemList().add(packageBarcodeItem);

                // Fires a quantity change with equal old and new values so that listeners of the
                // line run again after the new item is added.
                productItem.notifyFieldChanged("quantity", productItem.getQuantity(), productItem.getQuantity(), true);
                // Dismiss is posted rather than called, so it runs after this event handler
                // returns.
                post(this::dismiss);
            }
        } catch (Exception ex) {
            Toast.makeText(getContext(), getString(R.string.msg_cant_read_barcode), Toast.LENGTH_LONG).show();
        }
    }
}
