/*
 * Feeds clusters to a RecyclerView laid out as a sectioned grid with GridSLM. buildItems walks the
 * list in order and starts a new section whenever the cluster type changes, adding a header row
 * with a type icon for types 1 to 4. Input therefore has to be grouped by type to get one section
 * per type. getItemViewType maps header rows to 1 and entry rows to 2; buildViewHolder picks the
 * layout from that value, and bindItem sets each view's grid layout params from its row.
 */
package com.priravel.browser.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.ItemSource;
import com.tonicartos.superslim.GridSLM;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.Cluster;

public class TagAdapter extends RecyclerView.Adapter {

  private Activity activity;
  private AppComponents app;
  private int headerStyle;
  /**
   * Flattened rows with headers included; an index here is an adapter position.
   */
  private List<ListItem> items;
  /**
   * Never changed in this class, so it stays true.
   */
  private boolean fullWidth = true;

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((ClusterViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return buildViewHolder(parent, viewType);
  }

  /**
   * One adapter row: item is null for headers, iconRes is 0 for entries, and position is the
   * adapter position where the row's section starts.
   */
  private static class ListItem {

    public ItemSource item;
    public boolean header;
    public int position;
    public int column;
    public int iconRes;

    public ListItem(ItemSource item, boolean header, int iconRes, int column, int position) {
      this.header = header;
      this.iconRes = iconRes;
      this.item = item;
      this.column = column;
      this.position = position;
    }
  }

  public TagAdapter(Activity activity, int headerStyle, List<ItemSource> tags) {
    this.activity = activity;
    app = (AppComponents) this.activity.getApplication();
    this.headerStyle = headerStyle;
    items = new ArrayList<>();
    // Adding the built rows to the list created on the line above gives replaceItems a list it
    // owns and can clear.
    items.addAll(buildItems(tags));
  }

  public void replaceItems(List<ItemSource> items) {
    this.items.clear();
    this.items.addAll(buildItems(items));
    notifyDataSetChanged();
  }

  /**
   * Example: types [1, 1, 2] give header at 0, item, item, header at 3, item. At i = 2, position =
   * 2 + 1 = 3, counting the one header already added. Types other than 1 to 4 start a section
   * without adding a header row.
   */
  private List<ListItem> buildItems(List<ItemSource> items) {
    List<ListItem> listItems = new ArrayList<>();
    int position = 0;
    int column = -1;
    int type = -1;
    int p = 0;
    for (int i = 0; i < items.size(); i++) {
      ItemSource item = items.get(i);
      int t = ((Cluster) item.getState()).clusterType;
      if (type == -1 || t != type) {
        type = t;
        column++;
        // Alternates 0, 1, 0, ... from one section to the next.
        column = column % 2;
        position = i + p;
        p++;
        if (t == 3) {
          listItems.add(new ListItem(null, true, R.drawable.icon_calendar, column, position));
        } else if (t == 1) {
          listItems.add(new ListItem(null, true, R.drawable.icon_tag_location, column, position));
        } else if (t == 2) {
          listItems.add(new ListItem(null, true, R.drawable.icon_tag_pickup, column, position));
        } else if (t == 4) {
          listItems.add(new ListItem(null, true, R.drawable.icon_tag_people, column, position));
        }
      }
      listItems.add(new ListItem(item, false, 0, column, position));
    }
    return listItems;
  }

  public ClusterViewHolder buildViewHolder(ViewGroup parent, int viewType) {
    View v;
    if (viewType == 1) {
      v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_section_header, parent,
          false);
    } else {
      v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_item, parent, false);
    }
    ClusterViewHolder holder = new ClusterViewHolder(v, viewType, activity);
    return holder;
  }

  public void bindItem(ClusterViewHolder holder, int position) {
    ListItem item = items.get(position);
    View view = holder.itemView;
    if (item.header) {
      holder.setIcon(item.iconRes);
    } else {
      holder.bind(item.item);
    }
    GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());
    if (item.header) {
      // A header takes the display style the adapter was made with.
      lp.headerDisplay = headerStyle;
      // Full width for inline headers, or when fullWidth is set and the header is not an overlay.
      // Since fullWidth stays true, the start and end margins are never auto.
      if (lp.isHeaderInline() || (fullWidth && !lp.isHeaderOverlay())) {
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      } else {
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
      lp.headerEndMarginIsAuto = !fullWidth;
      lp.headerStartMarginIsAuto = !fullWidth;
    } else {
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    lp.setSlm(GridSLM.ID);
    // Only header rows can carry icon_calendar, since entry rows have iconRes 0; so only calendar
    // headers get the doubled column width.
    if (item.iconRes == R.drawable.icon_calendar) {
      lp.setColumnWidth(app.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_column_width) * 2);
    } else {
      lp.setColumnWidth(app.getAppContext().getResources().getDimensionPixelSize(R.dimen.grid_column_width));
    }
    // Every row of a section, header included, points at the same first position, and GridSLM uses
    // that value to group them.
    lp.setFirstPosition(item.position);
    view.setLayoutParams(lp);

  }

  @Override
  public int getItemCount() {
    return items.size();

  }

  @Override
  public int getItemViewType(int position) {
    // 1 for headers and 2 for entries; buildViewHolder and ClusterViewHolder rely on these two
    // values.
    if (items.get(position).header) {
      return 1;
    } else {
      return 2;
    }
  }

}
