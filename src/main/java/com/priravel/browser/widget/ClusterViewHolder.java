/*
 * Shows one row of the tag list: a section header holding an icon, or a cluster entry holding a
 * name. Only holders created with view type 2 get a click listener. That listener reads the item
 * from the latest bind call, opens LocationDateViewActivity with the item's path, and finishes the
 * hosting activity. setIcon needs a root view that is an ImageView, and bind needs a TextView
 * root.
 */
package com.priravel.browser.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.browser.data.ItemSource;
import com.priravel.browser.fragment.LocationDateViewActivity;

import jp.co.milarix.jsbv.client.Cluster;

public class ClusterViewHolder extends RecyclerView.ViewHolder {

  private View view;
  private ItemSource item;
  private int viewType;

  public ClusterViewHolder(View view, int viewType, Activity activity) {
    super(view);
    this.view = view;
    this.viewType = viewType;
    if (viewType == 2) {
      view.setOnClickListener(new OpenClusterListener(activity));
    }
  }

  private class OpenClusterListener implements View.OnClickListener {

    private Activity activity;

    public OpenClusterListener(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(View v) {
      // Uses the item from the most recent bind call, so a recycled holder opens whatever it shows
      // at the moment of the click.
      Cluster cluster = (Cluster) item.getState();
      Intent intent = new Intent(v.getContext(), LocationDateViewActivity.class);
      if (cluster.clusterType == 1) {
        intent.putExtra("media-set-path", item.getPath());
      } else {
        intent.putExtra("media-set-path", item.getPath());
      }
      v.getContext()
          .startActivity(intent);
      // Finishing the host activity takes it off the back stack, so pressing back from the opened
      // screen does not return here.
      activity.finish();
    }
  }

  /**
   * The item is kept for the click listener. The cast to TextView throws ClassCastException if
   * this holder was built with a header layout whose root is not a TextView.
   */
  public void bind(ItemSource item) {
    this.item = item;
    Cluster cluster = (Cluster) item.getState();
    if (cluster.clusterType == 1) {
      ((TextView) view).setText(cluster.getClusterName());
    } else {
      ((TextView) view).setText(cluster.clusterName);
    }
  }

  /**
   * Only valid for header holders whose root view is an ImageView; any other root makes this cast
   * throw ClassCastException.
   */
  public void setIcon(int iconRes) {
    ImageView view = (ImageView) this.view;
    view.setImageResource(iconRes);
  }
}
