/*
 * Feeds a grid of image file paths to an adapter view and loads each path into a square cell with
 * Glide. setItems copies the given list and triggers a refresh. getView inflates a cell once,
 * sizes it to a third of the screen width and reuses it through a ViewHolder tag. Every cell
 * shares one click listener, which can read the bound position from the holder.
 */
package com.tencent.authsdk.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.util.ScreenUtil;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
    private Context context;
    private int selectedPosition = -1;
    private View.OnClickListener itemClickListener;
    private ArrayList<String> items = new ArrayList<>();

    public AlbumAdapter(Context context, View.OnClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public void setItems(ArrayList<String> items) {
        // A null list is ignored and the current items stay; otherwise the entries are copied, so
        // later changes to the caller's list are not seen.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceLookup.getResourceId(context, "layout", "sdk_item_view_album"), null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(ResourceLookup.getResourceId(context, "id", "sdk_album_item_image"));
            // Cell size is the screen width in dp, less 4 dp, split in three and turned back into
            // pixels. For example, a 360 dp screen gives (360 - 4) / 3 = 118 dp per cell, with
            // integer division dropping the rest.
            int screenWidth = ScreenUtil.px2dip(context, ScreenUtil.getScreenSize(context).x);
            int cellWidthDp = (screenWidth - 4) / 3;
            int cellSizePx = ScreenUtil.dpToPx(context, cellWidthDp);
            ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
            layoutParams.width = cellSizePx;
            layoutParams.height = cellSizePx;
            // The click listener and size are set only on inflation; recycled views keep them.
            convertView.setOnClickListener(itemClickListener);
            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();
        if (items != null && items.size() > 0) {
            String imagePath = items.get(position);
            // DiskCacheStrategy.NONE makes Glide skip its disk cache, so each bind loads from the
            // path itself.
            Glide.with(context).load(imagePath).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.image);
        }
        // Updated on every bind, so the shared click listener reads the current position from the
        // tag even for recycled views.
        holder.position = position;
        return convertView;
    }

    /**
     * Stored as each cell's tag.
     */
    public static class ViewHolder {
        public ImageView image;
        public int position;
    }
}
