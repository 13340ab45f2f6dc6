package com.elderen.android.natiwator.sdk.shared.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Picks a group of the catalogue whose model class the extra "modelClass" names. The group
 * picked goes back under "object" with RESULT_OK.
 */
public class CatalogGroupSelectionListActivity extends OrmActivity {

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_object_action_list);
        setTitle(R.string.msg_select_group);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ArrayAdapter<OrmCatalog> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        try {
            Class<? extends OrmCatalog> modelClass = (Class<? extends OrmCatalog>) Class.forName((String) getValue("modelClass"));
            ModelDao<OrmCatalog> dao = ProjectHelper.instance().getDao((Class<OrmCatalog>) modelClass);
            adapter.addAll(dao.query(dao.queryBuilder().orderBy(OrmCatalog.FIELD_SEARCH_NAME, true).where()
                    .eq(OrmModel.FIELD_DELETED, false)
                    .and().eq(OrmCatalog.FIELD_ELEMENT_TYPE, OrmCatalog.ElementType.GROUP).prepare()));
        } catch (ClassNotFoundException | SQLException e) {
            e.printStackTrace();
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            BundleHelper.put(null, bundle, "object", adapter.getItem(position));
            setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
