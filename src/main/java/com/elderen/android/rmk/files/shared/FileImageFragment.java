package com.elderen.android.rmk.files.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.views.TouchImageView;

/**
 * Shows one file's large image with pinch zoom.
 */
public class FileImageFragment extends OrmFragment {

    private TouchImageView tiView;
    /**
     * The same icon serves as both placeholder and error image.
     */
    private IconicsDrawable icon = new IconicsDrawable(ElderenPlatform.instance().getContext())
            .icon(CommunityMaterial.Icon.cmd_package).color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent)).sizeDp(160);

    public OrmFile getFile() {
        return getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_touchimage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        tiView = view.findViewById(R.id.touchimage);
        // Zoom is capped at 4x.
        tiView.setMaxZoom(4f);

        update();
    }

    private void update() {
        final OrmFile obj = getFile();

        // With no file, a null URI is loaded, so only the placeholder shows. The stable key ties
        // the cache entry to the file id and the large size, not the URI. The context tag lets all such requests be
        // paused or cancelled together.
        ElderenPlatform.instance().getPicasso().load(obj != null ? obj.getUri("large") : null)
                .tag(ElderenPlatform.instance().getContext())
                .stableKey(OrmHelper.extractStringId(obj) + ":large")
                .error(icon)
                .placeholder(icon)
                .into(tiView);
    }
}
