/*
 * Drives the product screens of a server account in Robolectric: the list fragment, the product
 * card, the barcode and package-set editors, and the file screen. The account, its products and
 * the DAO helper come from ServerAccountTest. Every screen after the list is reached with next(),
 * which takes the intent the previous screen started and builds that activity. idle() gives
 * background loads time to post back before views are read. Texts are compared by walking the
 * visible TextViews with texts(), so the tests depend on what the screens display rather than on
 * adapter internals.
 */
package com.elderen.android.rmk.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.ServerAccountTest;
import com.elderen.android.rmk.files.file.FileActivity;
import com.elderen.android.rmk.packagesets.packageset.PackageSetActivity;
import com.elderen.android.rmk.productbarcodes.productbarcode.ProductBarcodeActivity;
import com.elderen.android.rmk.products.product.ProductActivity;
import com.elderen.android.rmk.products.productlist.ProductListFragment;
import com.elderen.android.rmk.shared.events.OnCameraBarcodeScanned;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.shared.activities.OrmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;


/** The products of the server stand-in through the app's product screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NatiwatorApp.class)
public class ProductJobTest extends ServerAccountTest {

    /**
     * Alternates real sleeps with advancing the paused main looper by 20 ms of virtual time, 15
     * times, for about 150 ms of wall time and 300 ms of looper time. Background threads can post
     * results during the sleeps, and the looper then runs them. A single idle call would miss
     * results that arrive after it.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** The activity that the screen started, built as Android would. */
    private static <A extends Activity> A next(Activity from, Class<A> type) throws InterruptedException {
        // Runs idle() first so the click's pending work has started the activity. The intent is
        // then consumed with getNextStartedActivity, so each started activity can be followed only
        // once.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible. The second idle()
        // lets its asynchronous loads finish before the caller reads its views.
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Collects texts depth-first into the given list, in layout order. Only TextViews that are
     * currently shown count, so views in hidden tabs or gone layouts are skipped.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown())
            into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /**
     * Throws a ClassCastException if the id does not belong to a TextView, or a
     * NullPointerException if the activity has no view with that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The product list as the drawer shows it, with the server's products. */
    private OrmActivity showList() throws Exception {
        // The activity is built without creating it, so the theme can be set before create and the
        // views inflate under the app theme.
        ActivityController<OrmActivity> controller = Robolectric.buildActivity(OrmActivity.class, new Intent());
        OrmActivity host = controller.get();
        host.setTheme(R.style.AppTheme);
        controller.create();
        // The fragment is added to a plain container carrying the id that the app uses for its
        // content. commitNow attaches it before the activity is started, so the fragment goes
        // through the same lifecycle steps as the activity.
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.content_container);
        host.setContentView(container);
        host.getSupportFragmentManager().beginTransaction().add(R.id.content_container, new ProductListFragment()).commitNow();
        controller.start().resume().visible();
        idle();
        List<String> shown = texts(host.findViewById(R.id.list), new ArrayList<>());
        // The four product names are the ones the server account provides; containsAll allows
        // other rows as well.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Хлеб пшеничный", "Молоко 3,2% 1 л", "Сыр российский", "Кофе зерновой 250 г")));
        return host;
    }

    /** The card of the product named, opened from the list. */
    private ProductActivity openProduct(String name) throws Exception {
        // Every row whose texts include the name is clicked, and next() then follows the first
        // activity that was started.
        OrmActivity host = showList();
        RecyclerView rows = host.findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains(name))
                rows.getChildAt(i).performClick();
        return next(host, ProductActivity.class);
    }

    @Test
    public void aScannedBarcodeOpensItsProductAndAnUnknownOneIsReported() throws Exception {
        OrmActivity host = showList();
        ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned("2000000000019"));
        idle();
        // An unknown barcode starts no activity; the message formatted with that barcode is shown
        // instead.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(texts(host.getWindow().getDecorView(), new ArrayList<>()).contains(host.getString(R.string.format_msg_barcode_not_found, "2000000000019")));

        ElderenPlatform.instance().getEventBus().post(new OnCameraBarcodeScanned("4600000000017"));
        // The next started activity is the card of the product that carries the scanned barcode.
        assertEquals("Молоко 3,2% 1 л", text(next(host, ProductActivity.class), R.id.et_name));
    }

    @Test
    public void aProductOpensWithItsBarcodesUnitsFeaturesAndStock() throws Exception {
        ProductActivity card = openProduct("Молоко 3,2% 1 л");
        assertEquals("Молоко 3,2% 1 л", text(card, R.id.et_name));
        assertEquals("шт", text(card, R.id.et_product_unit));
        // The button label carries the product's barcode count, here one.
        assertEquals("Штрихкоды (1)", text(card, R.id.bn_product_barcode_list));

        // The feature list and the unit package list each open in a container activity; next()
        // takes them in the order they were clicked.
        card.findViewById(R.id.bn_product_feature_list).performClick();
        assertTrue(texts(next(card, ContainerActivity.class).getWindow().getDecorView(), new ArrayList<>()).contains("Пастеризованное"));
        card.findViewById(R.id.bn_product_unit_package_list).performClick();
        assertTrue(texts(next(card, ContainerActivity.class).getWindow().getDecorView(), new ArrayList<>()).contains("уп (12 шт)"));

        // the reports tab: stock in the warehouse
        ListView reports = card.findViewById(R.id.listView);
        // Row 1 of the reports list is the stock report. It opens with the warehouse and the
        // quantity formatted with two decimals and the unit.
        reports.performItemClick(reports.getChildAt(1), 1, 1);
        List<String> stock = texts(next(card, ContainerActivity.class).getWindow().getDecorView(), new ArrayList<>());
        assertTrue(stock.toString(), stock.containsAll(Arrays.asList("Основной склад", "24.00 шт")));

        // a long press on the package set opens the set
        OrmProductUnitPackageSet packageSet = new OrmProductUnitPackageSet();
        // The package set is never stored: it is attached only to the product object that the card
        // holds. The long click opens the set from that in-memory value, with the name given here.
        packageSet.setId(UUID.randomUUID());
        packageSet.setName("Коробка");
        ((OrmProduct) card.getValue("object")).setPackageSet(packageSet);
        card.findViewById(R.id.et_package_set).performLongClick();
        assertEquals("Коробка", text(next(card, PackageSetActivity.class), R.id.et_name));
    }

    @Test
    public void aBarcodeIsAddedToAProduct() throws Exception {
        // the till lets no catalogue be edited; the screens offer it where the DAO allows it
        helper.getDao(OrmProductBarcode.class).setCanCreate(true);
        ProductActivity card = openProduct("Кофе зерновой 250 г");
        card.findViewById(R.id.bn_product_barcode_list).performClick();
        ContainerActivity barcodes = next(card, ContainerActivity.class);
        // Menu.FIRST is the id under which the list screen's add item is clicked.
        shadowOf(barcodes).clickMenuItem(Menu.FIRST);
        ProductBarcodeActivity editor = next(barcodes, ProductBarcodeActivity.class);
        // the milk's barcode is refused: the field shows why, and nothing is written
        long barcodeCount = helper.getDao(OrmProductBarcode.class).countOf();
        TextView barcode = editor.findViewById(R.id.et_barcode);
        barcode.setText("4600000000017");
        // The check runs as the text changes: a barcode already stored for another product puts
        // the not-unique error on the field before any write.
        assertEquals(editor.getString(R.string.msg_barcode_not_unique), barcode.getError().toString());
        shadowOf(editor).clickMenuItem(R.id.action_make_writed_and_exit);
        // The write-and-exit command keeps the editor open while the field has an error.
        assertFalse(editor.isFinishing());
        assertEquals(barcodeCount, helper.getDao(OrmProductBarcode.class).countOf());

        barcode.setText("4601234567893");
        assertNull(barcode.getError());
        // With no error, the write finishes the editor with RESULT_OK.
        shadowOf(editor).clickMenuItem(R.id.action_make_writed_and_exit);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The shadow does not deliver results by itself, so the editor's result is handed to the
        // barcode list with the request it started, as Android would do when the editor closes.
        shadowOf(barcodes).receiveResult(shadowOf(barcodes).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();

        // The stored barcode is looked up by its text. It was created from the coffee card, so it
        // belongs to that product and takes the unit "шт".
        OrmProductBarcode stored = helper.<ProductBarcodeDao, OrmProductBarcode>getDao(OrmProductBarcode.class).queryForBarcode("4601234567893");
        assertEquals("Кофе зерновой 250 г", stored.getProduct().getName());
        assertEquals("шт", stored.getUnit().getName());
        List<String> shown = texts(barcodes.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("4601234567893"));
    }

    @Test
    public void anImageFromTheGalleryBecomesTheProductsImage() throws Exception {
        // as with barcodes: allowed here by the DAOs
        helper.getDao(OrmProduct.class).setCanEdit(true);
        helper.getDao(OrmFile.class).setCanCreate(true);
        ProductActivity card = openProduct("Сыр российский");
        card.findViewById(R.id.bn_primary_image_new).performClick();
        FileActivity fileScreen = next(card, FileActivity.class);
        // a new file asks where its image comes from
        ListView sources = fileScreen.getDialogFragment().getView().findViewById(R.id.list);
        // Row 0 of the source dialog opens a pick from the gallery, which is checked below by the
        // action of the intent sent for a result.
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        idle();
        Intent pick = shadowOf(fileScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 40 by 30 PNG is written to the cache directory, so the file screen can read the
        // picked URI as an actual image.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cheese.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file's URI returns as the result data of the pick, the way a gallery app
        // returns its selection.
        shadowOf(fileScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        shadowOf(fileScreen).clickMenuItem(R.id.action_make_writed_and_exit);
        assertEquals(Activity.RESULT_OK, shadowOf(fileScreen).getResultCode());

        // The file screen's result goes back to the card with the card's own request. The card is
        // then written so the new primary image is saved with the product.
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(fileScreen).getResultIntent());
        shadowOf(card).clickMenuItem(R.id.action_make_writed);
        idle();
        // The product is read back from the database, so the stored image link is checked rather
        // than the card's in-memory object.
        OrmFile image = helper.<ModelDao<OrmProduct>, OrmProduct>getDao(OrmProduct.class).queryForEq("name", "Сыр российский").get(0).getPrimaryImage();
        // The test expects the jpg format even though a PNG was picked. The stored file must exist
        // and must not be empty.
        assertEquals("jpg", image.getFormat());
        assertTrue(new File(Uri.parse(image.getLocalUri()).getPath()).length() > 0);
        // the card shows it (Picasso's bitmap, not the camera icon)
        assertTrue(((ImageView) card.findViewById(R.id.iv_primary_image)).getDrawable() instanceof BitmapDrawable);
    }
}
