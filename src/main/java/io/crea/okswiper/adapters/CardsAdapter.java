/*
 * Shows a list of CardView items as rows, each with a photo loaded through Picasso and the card's
 * name. Rows are recycled: the first time a row is built, its two child views are stored in a
 * ViewHolder set as the row's tag, and later calls read them back from that tag. The adapter reads
 * from the list handed to its constructor, not from ArrayAdapter's own storage.
 */
package io.crea.okswiper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.crea.okswiper.R;
import io.crea.okswiper.views.CardView;

import java.util.ArrayList;

public class CardsAdapter extends ArrayAdapter<CardView> {
    /**
     * This is the caller's list itself, not a copy, so items the caller adds or removes change
     * what getCount and getView return.
     */
    private final ArrayList<CardView> cards;
    private final LayoutInflater layoutInflater;

    private Context mContext;

    public CardsAdapter(Context context, ArrayList<CardView> cards) {
        // getView inflates its own layout and the base class's item storage stays empty, so
        // getItem and getCount are overridden to read the cards list.
        super(context, -1);
        this.mContext = context;
        this.cards = cards;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = this.layoutInflater.inflate(R.layout.item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.photo = (ImageView)rowView.findViewById(R.id.card_image);
            viewHolder.text = (TextView)rowView.findViewById(R.id.text);
            rowView.setTag(viewHolder);
        } else {
            // A recycled row always carries the ViewHolder set on it when it was first inflated.
            viewHolder = (ViewHolder)convertView.getTag();
        }

        String photo_url = cards.get(position).photo_url;
        // With no photo URL a recycled row drops the previous card's image for the placeholder.
        if(photo_url != null) {
            // The placeholder shows while the image loads, and fit() with centerCrop() scales the
            // image to the ImageView's measured size.
            Picasso.with(mContext).load(photo_url).placeholder(R.drawable.avatar_default).fit().centerCrop().into(viewHolder.photo);
        } else {
            // Cancelling first stops a still-pending load started for this recycled view by an
            // earlier card from later replacing the placeholder.
            Picasso.with(mContext).cancelRequest(viewHolder.photo);
            viewHolder.photo.setImageResource(R.drawable.avatar_default);
        }

        viewHolder.text.setText(cards.get(position).name);

        return rowView;
    }

    @Override
    public CardView getItem(int position) {
        return this.cards.get(position);
    }

    @Override
    public int getCount() {
        return this.cards.size();
    }

    public void clearAdapter() {
        // Because the list is shared, this also empties the caller's list.
        this.cards.clear();
    }

    static class ViewHolder {
        public ImageView photo;
        public TextView text;
    }
}
