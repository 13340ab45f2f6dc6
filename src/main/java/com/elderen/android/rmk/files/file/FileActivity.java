/*
 * Edits one OrmFile that the activity reads from its value store. It shows a single-page ViewPager
 * holding a FileDetailFragment and offers menu actions to save, save and exit, or exit. On back,
 * it asks whether to save when the file is dirty. For a new file, onResume opens a non-cancelable
 * dialog that takes an image from the gallery or the camera, writes it as a JPEG into app-private
 * storage and records its local URI on the file. save runs the fragment's validation, then the
 * DAO's, stores the file and schedules it for sync, and exit hands the file back in the result.
 */
package com.elderen.android.rmk.files.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.NonScrollListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

public class FileActivity extends OrmActivity implements SyncServiceCallbackListener {

    /**
     * The same key is read by ImportFileDialogFragment through getParentValue, so the dialog edits
     * the very file object this activity holds.
     */
    private final static String KEY_FILE = "object";
    private final static String KEY_TAB_INDEX = "tabIndex";
    private final static String KEY_FILE_DETAIL_FRAGMENT = "fileDetailFragment";

    /**
     * ================================================================================
     * Специфические методы
     * ================================================================================
     */

    private OrmFile getFile() {
        // Returns null when no file was supplied, which onCreate checks before anything else.
        return getValue(KEY_FILE);
    }

    private int getTabIndex() {
        // Defaults to page 0 when no index is stored.
        return getValue(KEY_TAB_INDEX, 0);
    }

    /**
     * Kept in the value store so the pager adapter reuses one instance; null until page 0 has been
     * created by the adapter.
     */
    private FileDetailFragment getFileDetailFragment() {
        return getValue(KEY_FILE_DETAIL_FRAGMENT);
    }

    private void setFileDetailFragment(final FileDetailFragment value) {
        setValue(KEY_FILE_DETAIL_FRAGMENT, value);
    }

    /**
     * ================================================================================
     * Базовые методы
     * ================================================================================
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Without a file there is nothing to edit: the activity shows a message, finishes and
        // returns before any view setup.
        if (getFile() == null) {
            Toast.makeText(this, R.string.msg_empty_object, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            // Falls back to the unavailable string when the file gives no text.
            getSupportActionBar().setTitle(StringHelper.toString(getFile(), R.string.unavailable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        final ViewPager2 viewPager = findViewById(R.id.view_pager);

        final FragmentStateAdapter adapter = new FragmentStateAdapter(this) {

            @Override
            public Fragment createFragment(final int position) {
                switch (position) {
                    case 0:
                        // The cached fragment is reused when it exists; a new one is retained
                        // across configuration changes and stored, so save and handleBackPressed
                        // reach the same instance that the pager shows.
                        FileDetailFragment fragment = getFileDetailFragment();
                        if (fragment == null) {
                            fragment = new FileDetailFragment();
                            fragment.setRetainInstance(true);
                            setFileDetailFragment(fragment);
                        }
                        return fragment;
                    default:
                        // Not reached while getItemCount returns 1.
                        return null;
                }
            }

            @Override
            public int getItemCount() {
                return 1;
            }

        };

        viewPager.setAdapter(adapter);
        // With a single page, only index 0 is meaningful.
        viewPager.setCurrentItem(getTabIndex());
        // The limit equals the page count, 1 here, so the detail page stays alive while offscreen.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getItemCount());

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The tab layout is optional in activity_form; without it the pager works without tabs.
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> tab.setText(StringHelper.toString(position != 0 ? null : getResources().getString(R.string.catalog_file), R.string.unavailable))
            ).attach();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.file_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The up button behaves like a system back press.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        // Saves and stays on screen: an edit-prohibited file only gets a snackbar and is not
        // saved, and the item is consumed in every case.
        if (id == R.id.action_make_writed) {
            clearFocus();
            try {
                final FileDao dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
                if (!dao.canEdit(getFile())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();
                Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_successful_writed, Snackbar.LENGTH_LONG).show();
            } catch (final Exception ex) {
                ex.printStackTrace();
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                alertDialogBuilder.show();
            }
            return true;
        }

        // Same checks as the save item, but exit runs only if save returned without throwing.
        if (id == R.id.action_make_writed_and_exit) {
            clearFocus();
            try {
                final FileDao dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
                if (!dao.canEdit(getFile())) {
                    Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                    return true;
                }

                save();
                exit();
            } catch (final Exception ex) {
                ex.printStackTrace();
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                alertDialogBuilder.setNeutralButton(R.string.action_ok, null);
                alertDialogBuilder.show();
            }
            return true;
        }

        // Leaves without saving, but exit still returns RESULT_OK with the current file, unlike
        // back navigation, which returns RESULT_CANCELED.
        if (id == R.id.action_exit) {
            try {
                exit();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // The detail fragment gets the back press first; if it consumes it, the activity does
        // nothing more. The fragment must already exist here.
        if (getFileDetailFragment().onBackPressed()) {
            return;
        }

        final OrmFile file = getFile();
        // A dirty file opens a three-way dialog: save validates, stores and exits; don't save
        // cancels and finishes; cancel only closes the dialog and keeps editing. A file that is
        // not dirty finishes at once with RESULT_CANCELED.
        if (file.isDirty()) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogStyle);
            alertDialogBuilder.setTitle(getString(R.string.format_msg_question_save_changes, StringHelper.toString(file)));
            alertDialogBuilder.setMessage(getString(R.string.format_msg_save_changes, StringHelper.toString(file)));
            alertDialogBuilder.setPositiveButton(R.string.action_save, (dialog, which) -> {
                try {
                    final FileDao dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);
                    // When editing is prohibited, the snackbar is shown, the dialog closes and the
                    // activity stays open.
                    if (!dao.canEdit(file)) {
                        Utils.makeSnackBar(getCoordinatorLayout(), R.string.msg_prohibited_from_editing, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    save();
                    exit();

                } catch (final Exception ex) {
                    ex.printStackTrace();
                    final AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(this, R.style.DialogStyle);
                    alertDialogBuilder1.setTitle(R.string.error);
                    alertDialogBuilder1.setMessage(getString(R.string.format_error_while_writing, ex.getLocalizedMessage()));
                    alertDialogBuilder1.setNeutralButton(R.string.action_ok, null);
                    alertDialogBuilder1.show();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.action_dont_save, (dialog, which) -> {
                // The result is cancelled, so the caller receives no file and the unsaved edits
                // are dropped with the activity.
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            alertDialogBuilder.setNeutralButton(R.string.action_cancel, null);
            alertDialogBuilder.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a new file triggers the import dialog, and only when no dialog is showing, so
        // returning from the gallery or camera does not stack a second one. It is non-cancelable,
        // so the user must pick a source or leave through its back arrow.
        if (getFile().isNew() && getDialogFragment() == null) {
            final ImportFileDialogFragment importImageDialogFragment = new ImportFileDialogFragment();
            importImageDialogFragment.setCancelable(false);
            showDialog(importImageDialogFragment);
        }
    }

    @Override
    public void save() throws SQLException {
        // Validation has two stages: the fragment's form check first, then the DAO's check of the
        // file. Either failure throws a RuntimeException with its reason, which the callers show
        // to the user.
        final OrmValueValidator.ValidationResult validationResult = getFileDetailFragment().validate();
        if (!validationResult.isSuccess()) {
            throw new RuntimeException(validationResult.getReason());
        }

        try {
            final OrmFile file = getFile();

            final FileDao dao = (FileDao) ProjectHelper.instance().getDao(OrmFile.class);

            final OrmValueValidator.ValidationResult result = dao.validate(file);
            if (!result.isSuccess()) {
                throw new RuntimeException(result.getReason());
            }

            // Inserts a new file or updates an existing one in one call.
            dao.createOrUpdate(file);

            if (getSupportActionBar() != null) {
                // The title is refreshed because the edits may have changed the file's text.
                getSupportActionBar().setTitle(StringHelper.toString(file, R.string.unavailable));
            }

            // Sync is scheduled only after the row is stored, for this single file.
            SyncJob.schedule(new OrmFile[]{file});

        } catch (final SQLException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void exit() throws SQLException {
        final Bundle b = new Bundle();
        // The file goes into the result under KEY_FILE, so the caller can read the edited file
        // back from the returned intent.
        BundleHelper.put(null, b, KEY_FILE, getFile());

        final Intent intent = new Intent();
        intent.putExtras(b);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Non-cancelable dialog offering the two image sources. Each choice starts an external
     * activity, and its result comes back to onFragmentResult under the matching request code.
     */
    public static class ImportFileDialogFragment extends OrmDialogFragment {

        /**
         * Request codes that tell the gallery result apart from the camera result.
         */
        private static final int REQUEST_IMPORT_IMAGE_FROM_GALLERY = 0;
        private static final int REQUEST_IMPORT_IMAGE_FROM_CAMERA = 1;

        private OrmFile getFile() {
            // Reads the parent activity's file, so the defaults and the local URI set below change
            // the object that save later stores.
            return getParentValue(KEY_FILE);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_list, container, false);
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.msg_import_image));
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            // Because the dialog cannot be cancelled, its back arrow leaves the whole activity
            // with RESULT_CANCELED.
            toolbar.setNavigationOnClickListener(v -> {
                getOrmActivity().setResult(Activity.RESULT_CANCELED);
                getOrmActivity().finish();
            });

            // The order of these items matches positions 0 and 1 in the click listener below.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getOrmActivity(), R.layout.spinner_item_dropdown);
            adapter.add(getString(R.string.msg_open_from_gallery));
            adapter.add(getString(R.string.msg_open_from_camera));

            final NonScrollListView list = view.findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view1, position, id) -> {
                switch (position) {
                    case 0:
                        // Picks an existing image from shared external storage; the result carries
                        // its content Uri.
                        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMPORT_IMAGE_FROM_GALLERY);
                        break;

                    case 1:
                        // No output Uri is supplied, so the camera app returns a small bitmap in
                        // the data extra, which the camera branch reads.
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMPORT_IMAGE_FROM_CAMERA);
                        break;
                }
            });
        }

        @Override
        public void onFragmentResult(final int requestCode, final int resultCode, final Intent data) {
            super.onFragmentResult(requestCode, resultCode, data);

            switch (requestCode) {
                case REQUEST_IMPORT_IMAGE_FROM_GALLERY:
                    if (resultCode == Activity.RESULT_OK) {
                        // A missing Uri leaves the dialog open with nothing imported.
                        final Uri uri = data.getData();
                        if (uri != null) {
                            boolean imported = false;
                            FileOutputStream fos = null;
                            try {
                                final OrmFile file = getFile();

                                // Missing fields are filled without overwriting existing values.
                                // For example, a file with no id gets a random UUID u, then the
                                // resource name u.jpg, the name u.jpg and the format jpg; a file
                                // that already has a name keeps it.
                                if (file.getId() == null) {
                                    file.setId(UUID.randomUUID());
                                }

                                if (file.getResourceName() == null || file.getResourceName().isEmpty()) {
                                    file.setResourceName(StringHelper.toString(file.getId()) + ".jpg");
                                }

                                if (file.getName() == null || file.getName().isEmpty()) {
                                    file.setName(file.getResourceName());
                                }

                                if (file.getFormat() == null || file.getFormat().isEmpty()) {
                                    file.setFormat("jpg");
                                }

                                try {
                                    // Decode and write errors are passed on to the outer handler,
                                    // so the local URI below is set only after the image was
                                    // written.
                                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getOrmActivity().getContentResolver(), uri);
                                    // MODE_PRIVATE writes into the app's private files directory
                                    // and replaces any earlier file with the same resource name,
                                    // so importing again overwrites the previous image.
                                    fos = ElderenPlatform.instance().getContext().openFileOutput(file.getResourceName(), Context.MODE_PRIVATE); // openFileOutput создаст файл, если такого нет.
                                    // Quality 100 is the highest JPEG quality; compress returning
                                    // false is turned into an IOException so that the outer
                                    // handler reports it.
                                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                        throw new IOException("Image was not written");
                                    }

                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                    throw ex;
                                } finally {
                                    if (fos != null) {
                                        // A close failure is only logged and does not stop the
                                        // import.
                                        try {
                                            fos.close();
                                        } catch (final IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                // getFileStreamPath resolves the same name in the same private
                                // files directory, so the stored URI points at the file just
                                // written.
                                final Uri localUri = Uri.fromFile(getOrmActivity().getFileStreamPath(file.getResourceName()));
                                file.setLocalUri(localUri.toString());
                                imported = true;

                                if (getOrmActivity().getSupportActionBar() != null) {
                                    // The title is refreshed because the name may have just been
                                    // filled in from the resource name.
                                    getOrmActivity().getSupportActionBar().setTitle(StringHelper.toString(getFile(), R.string.unavailable));
                                }
                            } catch (final Exception ex) {
                                ex.printStackTrace();
                                // The error is shown as a toast because the failure happens inside
                                // the dialog; the file may already have received the default id
                                // and names.
                                Toast.makeText(getOrmActivity(), getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                            } finally {
                                // Dismissed only after a successful import. On an error the
                                // non-cancelable dialog stays open, and a cancelled pick or a
                                // null Uri skips this block, so it stays open then as well.
                                if (imported) {
                                    getOrmActivity().dismissDialog();
                                }
                            }
                        }
                    }
                    break;

                case REQUEST_IMPORT_IMAGE_FROM_CAMERA:
                    if (resultCode == Activity.RESULT_OK) {
                        // Without extras or a data bitmap, nothing is imported and the dialog
                        // stays open.
                        final Bundle extras = data.getExtras();
                        if (extras != null) {
                            if (extras.containsKey("data")) {
                                final Bitmap bitmap = (Bitmap) extras.get("data");
                                if (bitmap != null) {
                                    boolean imported = false;
                                    FileOutputStream fos = null;
                                    try {
                                        final OrmFile file = getFile();

                                        // Same defaults as in the gallery branch; the camera
                                        // bitmap needs no decoding and is written directly.
                                        if (file.getId() == null) {
                                            file.setId(UUID.randomUUID());
                                        }

                                        if (file.getResourceName() == null || file.getResourceName().isEmpty()) {
                                            file.setResourceName(StringHelper.toString(file.getId()) + ".jpg");
                                        }

                                        if (file.getName() == null || file.getName().isEmpty()) {
                                            file.setName(file.getResourceName());
                                        }

                                        if (file.getFormat() == null || file.getFormat().isEmpty()) {
                                            file.setFormat("jpg");
                                        }

                                        try {
                                            fos = ElderenPlatform.instance().getContext().openFileOutput(file.getResourceName(), Context.MODE_PRIVATE); // openFileOutput создаст файл, если такого нет.
                                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                                throw new IOException("Image was not written");
                                            }

                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                            throw ex;
                                        } finally {
                                            if (fos != null) {
                                                try {
                                                    fos.close();
                                                } catch (final IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }

                                        // Set only after the write above succeeded, since a write
                                        // failure jumps straight to the handler below.
                                        final Uri localUri = Uri.fromFile(getOrmActivity().getFileStreamPath(file.getResourceName()));
                                        file.setLocalUri(localUri.toString());
                                        imported = true;

                                        if (getOrmActivity().getSupportActionBar() != null) {
                                            getOrmActivity().getSupportActionBar().setTitle(StringHelper.toString(getFile(), R.string.unavailable));
                                        }
                                    } catch (final Exception ex) {
                                        ex.printStackTrace();
                                        // Reported the same way as a gallery failure, and the
                                        // dialog stays open for another try.
                                        Toast.makeText(getOrmActivity(), getString(R.string.format_error_while_writing, ex.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                                    } finally {
                                        if (imported) {
                                            getOrmActivity().dismissDialog();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

    }
}
