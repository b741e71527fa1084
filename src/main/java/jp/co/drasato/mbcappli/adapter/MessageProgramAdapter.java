/*
 * Feeds a spinner from parallel lists of names, times, image names and colour strings, all read at
 * the same position. The constructor turns each image name into a drawable resource ID once, so
 * building a row only reads an int. The closed spinner shows just the name in an rnb_spinner
 * TextView. Each open row is inflated from the given layout, cached through a ViewHolder tag, and
 * filled with title, time, image and background colour. getCount follows the names list, so the
 * other lists must be at least as long.
 */
package jp.co.drasato.mbcappli.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.drasato.mbcappli.R;

public class MessageProgramAdapter extends BaseAdapter {

    private Context cont;
    private LayoutInflater inflater;
    private int layoutID;
    private ArrayList<String> names;
    private ArrayList<String> times;
    private ArrayList<String> images;
    private int[] imageIDs;
    private ArrayList<String> colors;
    private Resources res;

    public MessageProgramAdapter(Context cont, int layoutID, ArrayList<String> names, ArrayList<String> times,ArrayList<String> images, ArrayList<String> colors) {
        this.cont = cont;

        inflater = LayoutInflater.from(cont);
        this.layoutID = layoutID;
        this.names = names;
        this.times = times;
        this.images = images;
        // The array is sized from images but filled over names, so images needs at least
        // names.size() entries.
        imageIDs = new int[images.size()];
        this.colors = colors;

        res = cont.getResources();
        int len = names.size();
        // 画像名からdrawableのリソースIDを引いておく
        for (int j = 0; j < len; j = j + 1) {
            // getIdentifier gives 0 when no drawable has that name.
            imageIDs[j] = res.getIdentifier(this.images.get(j), "drawable", this.cont.getPackageName());
        }


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cast below needs the root of rnb_spinner to be a TextView.
            convertView = LayoutInflater.from(cont).inflate(R.layout.rnb_spinner, null);
        }

        ((TextView) convertView).setText(names.get(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        MessageProgramAdapter.ViewHolder holder;

        // Views are found only on first inflation and reached through the tag after that.
        if (convertView == null) {
            convertView = inflater.inflate(layoutID, null);
            holder = new MessageProgramAdapter.ViewHolder();
            holder.titleView = convertView.findViewById(R.id.msg_pg_title);
            holder.timeView = convertView.findViewById(R.id.msg_pg_time);
            holder.imageView = convertView.findViewById(R.id.msg_pg_image);
            convertView.setTag(holder);
        } else {
            holder = (MessageProgramAdapter.ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(names.get(position));
        holder.timeView.setText(times.get(position));
        holder.imageView.setImageResource(imageIDs[position]);

        Log.i("Adapter", colors.get(position));
        // An empty string falls back to opaque white; anything else must be a format
        // Color.parseColor accepts, such as "#FF0000" for red, or it throws.
        if (!colors.get(position).equals("")) {
            convertView.setBackgroundColor(Color.parseColor(colors.get(position)));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }

        return convertView;

    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView titleView;
        TextView timeView;
        ImageView imageView;
    }
}
