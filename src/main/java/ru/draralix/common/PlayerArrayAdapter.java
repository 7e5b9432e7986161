/*
 * Shows a list of songs, each row holding the title, the artist and an indicator that is visible
 * only on the row whose position equals curIdx. getView inflates the row layout only when no
 * recycled view is given, and keeps the child views in a ViewHolder stored as the row's tag.
 */
package ru.draralix.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.draralix.android.R;
import ru.draralix.entities.TTSong;

public class PlayerArrayAdapter extends ArrayAdapter<TTSong> {
    private final Context context;
    private final List<TTSong> values;

    /**
     * -1 matches no position, so no row shows the indicator until setCurIdx is called.
     */
    private int curIdx = -1;

    public PlayerArrayAdapter(Context context, List<TTSong> values) {
        super(context, R.layout._new_player_list_item, R.id.tbText, values);
        this.context = context;
        this.values = values;
    }

    public List<TTSong> getValues() {
        return values;
    }

    /**
     * Only stores the index; rows on screen change the next time getView runs for them, such as
     * after notifyDataSetChanged.
     */
    public void setCurIdx(int curIdx) {
        this.curIdx = curIdx;
    }

    public class ViewHolder {
        public TextView textView;
        public TextView detailTextView;
        public ImageView indicator1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TTSong entity = values.get(position);

        // reuse views
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout._new_player_list_item, parent, false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView)rowView.findViewById(R.id.tbText);
            viewHolder.detailTextView = (TextView)rowView.findViewById(R.id.tbDetailText);
            viewHolder.indicator1 = (ImageView)rowView.findViewById(R.id.indicator1);
            // The tag lets a recycled convertView skip the findViewById lookups.
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.textView.setText(entity.title);
        holder.detailTextView.setText(entity.artist);
        // Reset first because a recycled row may still show the indicator from its earlier
        // position.
        holder.indicator1.setVisibility(View.GONE);
        if (curIdx == position) {
            holder.indicator1.setVisibility(View.VISIBLE);
        }
        return rowView;
    }
}
