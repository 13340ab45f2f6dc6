/*
 * Builds and fills the card rows of a RecyclerView list of products. createViewHolder inflates a
 * card layout and caches its child views in ViewHolder. bindViewHolder then fills them: a group
 * shows only its name, and any other item shows its name with article and unit. It also loads the
 * primary image with a per-type fallback icon, and shows a progress bar instead of the sync-state
 * icon while the item syncs. The two fallback icons are built once per factory and shared by every
 * row it binds.
 */
package com.elderen.android.rmk.products.shared.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.rmk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class ProductViewFactory extends RecyclerViewFactory<OrmProduct> {
  /**
   * Fallback drawable for ELEMENT items, used as both placeholder and error image while a row's
   * picture loads or when it fails.
   */
  private IconicsDrawable elementIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
      .icon(CommunityMaterial.Icon.cmd_package)
      .color(ContextCompat.getColor(getContext(), R.color.accent))
      .paddingRes(R.dimen.default_icon_padding)
      .sizeDp(56);

  /**
   * Fallback drawable for every item whose type is not ELEMENT, which includes groups.
   */
  private IconicsDrawable groupIcon = new IconicsDrawable(ElderenPlatform.instance().getContext())
      .icon(CommunityMaterial.Icon.cmd_folder)
      .color(ContextCompat.getColor(getContext(), R.color.accent))
      .paddingRes(R.dimen.default_icon_padding)
      .sizeDp(56);

  @Override
  public RecyclerView.ViewHolder createViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, ViewGroup parent, int viewType) {
    // attachToRoot is false because the RecyclerView attaches the returned row itself.
    View view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void bindViewHolder(Context context, OrmRecyclerAdapter<OrmProduct, ?> adapter, OrmProduct item, RecyclerView.ViewHolder viewHolder, int position) {
    super.bindViewHolder(context, adapter, item, viewHolder, position);

    ViewHolder holder = (ViewHolder)viewHolder;

    // An item that is null or has no id gets no binding here beyond the superclass call.
    if (item != null && item.getId() != null) {
      if (item.getElementType() == OrmCatalog.ElementType.GROUP) {
        // INVISIBLE rather than GONE keeps the hidden view's space, so title and group text share
        // one slot without the row shifting.
        holder.tvTitle.setVisibility(View.INVISIBLE);
        holder.tvGroup.setVisibility(View.VISIBLE);
        holder.tvGroup.setText(StringHelper.toString(item.getName(), R.string.unavailable));
        // Rows are recycled, so the subtitles must be cleared or an element's article and unit
        // would stay visible on a group row.
        holder.tvArticle.setText("");
        holder.tvUnit.setText("");
      } else {
        holder.tvTitle.setVisibility(View.VISIBLE);
        holder.tvGroup.setVisibility(View.INVISIBLE);
        holder.tvTitle.setText(StringHelper.toString(item.getName(), R.string.unavailable));
        // A missing article or unit becomes the unavailable string first, and is then wrapped in
        // its format string.
        holder.tvArticle.setText(context.getString(R.string.format_article, StringHelper.toString(item.getArticle(), R.string.unavailable)));
        holder.tvUnit.setText(context.getString(R.string.format_unit, StringHelper.toString(item.getUnit(), R.string.unavailable)));
      }

      OrmFile file = item.getPrimaryImage();

      // A null URI, when there is no primary image, lets Picasso show the placeholder. The
      // application-context tag groups all these requests, and stableKey ties the cache entry to
      // the file id rather than to the URI.
      ElderenPlatform.instance()
          .getPicasso()
          .load(file != null ? file.getUri("medium") : null)
          .tag(ElderenPlatform.instance().getContext())
          .stableKey(OrmHelper.extractStringId(file))
          .error(item.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon)
          .placeholder(item.getElementType() == OrmCatalog.ElementType.ELEMENT ? elementIcon : groupIcon)
          .fit()
          .centerCrop()
          .into(holder.ivIcon);

      // While the item is syncing, the progress bar takes the place of the state icon.
      if (SyncJob.isSync(item)) {
        holder.ivSyncState.setVisibility(View.GONE);
        holder.pbLoading.setVisibility(View.VISIBLE);
      } else {
        holder.ivSyncState.setVisibility(View.VISIBLE);
        holder.pbLoading.setVisibility(View.GONE);
      }

      // The icon is set even when it is hidden, so it is already current when syncing ends.
      holder.ivSyncState.setImageResource(StaticHelper.drawableForSyncState(item.getSyncState()));
    }
  }

  /**
   * Holds the row's views, looked up once per inflated row. tv_subtitle carries the article and
   * tv_subtitle2 the unit.
   */
  private static class ViewHolder extends RecyclerView.ViewHolder {
    IconicsImageView ivIcon;
    TextView tvTitle;
    TextView tvArticle;
    TextView tvUnit;
    TextView tvGroup;
    ImageView ivSyncState;
    ProgressBar pbLoading;

    public ViewHolder(View itemView) {
      super(itemView);

      ivIcon = itemView.findViewById(R.id.iv_icon);
      tvTitle = itemView.findViewById(R.id.tv_title);
      tvArticle = itemView.findViewById(R.id.tv_subtitle);
      tvUnit = itemView.findViewById(R.id.tv_subtitle2);
      tvGroup = itemView.findViewById(R.id.tv_group);
      ivSyncState = itemView.findViewById(R.id.iv_sync_state);
      pbLoading = itemView.findViewById(R.id.pb_sending);
    }
  }
}
