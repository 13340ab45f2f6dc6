package com.elderen.android.natiwator.sdk.shared.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.elderen.android.rmk.R;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Hosts the fragments that the intent's extras name:
 * <ul>
 * <li>"fragmentClasses" - a fragment's class name, or an array of them (one page each);</li>
 * <li>"fragmentExtras" - a bundle handed to each fragment as its arguments;</li>
 * <li>"title" - the screen's title (else the first fragment's title);</li>
 * <li>"pagination" - tabs and swiping between the pages (on unless false).</li>
 * </ul>
 * The other extras stay in the activity's values, where the fragments read them ("object",
 * "selection" ...). A fragment picking a value sets the activity's result itself and finishes it.
 */
public class ContainerActivity extends OrmActivity {

    private String[] getFragmentClasses() {
        Object value = getValue("fragmentClasses");
        if (value instanceof String[])
            return (String[]) value;
        return value != null ? new String[]{value.toString()} : new String[0];
    }

    private boolean isPagination() {
        return getValue("pagination", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        final String[] fragmentClasses = getFragmentClasses();
        final Fragment[] fragments = new Fragment[fragmentClasses.length];
        final Bundle fragmentExtras = getValue("fragmentExtras");
        for (int i = 0; i < fragmentClasses.length; i++) {
            try {
                fragments[i] = (Fragment) Class.forName(fragmentClasses[i]).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Не удалось создать фрагмент " + fragmentClasses[i], e);
            }
            if (fragmentExtras != null)
                fragments[i].setArguments(new Bundle(fragmentExtras));
        }

        String title = getValue("title");
        if (title == null && fragments.length > 0 && fragments[0] instanceof OrmFragment)
            title = ((OrmFragment) fragments[0]).getTitle();
        if (title != null)
            setTitle(title);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return fragments[position];
            }

            @Override
            public int getItemCount() {
                return fragments.length;
            }
        });
        viewPager.setUserInputEnabled(isPagination());
        viewPager.setOffscreenPageLimit(Math.max(1, fragments.length));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        if (isPagination() && fragments.length > 1) {
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(StringHelper.toString(
                    fragments[position] instanceof OrmFragment ? ((OrmFragment) fragments[position]).getTitle() : null,
                    R.string.unavailable))).attach();
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The fragment of the page shown.
     */
    private Fragment getCurrentFragment() {
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        return viewPager != null ? getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem()) : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof OrmFragment && ((OrmFragment) fragment).onBackPressed())
            return;
        super.handleBackPressed();
    }
}
