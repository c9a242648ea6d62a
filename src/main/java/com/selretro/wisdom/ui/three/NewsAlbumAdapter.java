/*
 * Backs an AdapterView of local image paths plus a trailing add tile. update() replaces the paths
 * and the tile cap, getCount() decides whether the add tile fits, and getView() loads each path
 * with Glide or shows the upload icon for the extra slot.
 */
package com.selretro.wisdom.ui.three;

import android.content.Context;
import android.majiaqi.lib.imageloader.ILFactory;
import android.majiaqi.lib.imageloader.ILoader;
import android.majiaqi.lib.tools.Kits;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.selretro.wisdom.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewsAlbumAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mList;
    private LayoutInflater inflater;
    private final RequestOptions options;
    /**
     * Cap on the tiles shown, counting the add tile. The default of 1 shows only the add tile
     * until update() sets another cap.
     */
    private int max = 1;

    public NewsAlbumAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<>();
        inflater = LayoutInflater.from(mContext);
        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true);
    }

    public void update(List<String> list, int max) {
        // The adapter keeps its own copy, so later changes to the caller's list do not show until
        // the next update().
        mList.clear();
        this.max = max;
        list = Kits.XEmpty.INSTANCE.check(list) ? new ArrayList<>() : list;
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts the images plus one add tile and drops the add tile once that total exceeds max.
        // With max 9, eight images give 9 tiles with the add tile last, while nine images give 10
        // > 9, so only the 9 images show.
        int len = 1;
        if (mList != null) {
            len += mList.size();
        }
        if (len > max) {
            return mList.size();
        }
        return len;
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_album_image_view, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.albumImage);
        // Positions past the list are the add tile, so getItem() must not be called for them.
        if (position < mList.size()) {
            File file = new File(getItem(position));
            // Paths are loaded as local files. The options skip the memory cache but keep the disk
            // cache, and show default_image while loading and on error.
            Glide.with(mContext).load(file).apply(options).into(imageView);
        } else {
            // Both branches set the image, so a recycled view never keeps a stale picture.
            ILFactory.INSTANCE.getLoader().loadResource(imageView, R.mipmap.fabu_uploading, ILoader.Options.Companion.defaultOptions());
        }
        return convertView;
    }
}
