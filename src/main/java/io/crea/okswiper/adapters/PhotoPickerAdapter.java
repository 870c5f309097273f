package io.crea.okswiper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.crea.okswiper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of photo URLs that the user picks from; the list is held by reference, and the selection is
 * kept as positions in the order they were picked.
 */
public class PhotoPickerAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<String> urls;
    private final List<Integer> selectedPositions = new ArrayList<>();

    public PhotoPickerAdapter(Context context, List<String> urls) {
        this.mContext = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public String getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null)
            cell = LayoutInflater.from(mContext).inflate(R.layout.photo_picker_item, parent, false);

        ImageView photo = (ImageView) cell.findViewById(R.id.photo_picker_image);
        Picasso.with(mContext).load(urls.get(position)).placeholder(R.drawable.avatar_default).fit().centerCrop().into(photo);
        cell.findViewById(R.id.photo_picker_selected).setVisibility(isImageSelected(position) ? View.VISIBLE : View.GONE);
        return cell;
    }

    public boolean isImageSelected(int position) {
        return selectedPositions.contains(position);
    }

    public void addSelectedImage(int position) {
        selectedPositions.add(position);
    }

    public void removeSelectedImage(int position) {
        selectedPositions.remove(Integer.valueOf(position));
    }

    public int getNbPhotosSelected() {
        return selectedPositions.size();
    }

    public List<String> getSelectedUrls() {
        List<String> selected = new ArrayList<>();
        for (int position : selectedPositions)
            selected.add(urls.get(position));
        return selected;
    }
}
