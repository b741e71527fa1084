/*
 * Backs a program spinner with parallel lists of names, times, image names and colour strings,
 * indexed by position. Drawable IDs are resolved from the image names once in the constructor and
 * read per row later. The closed view is an rnb_spinner TextView showing the name. Open rows come
 * from the given layout with pg_title, pg_time and pg_image views, kept in a ViewHolder tag for
 * reuse. The names list sets the count, so the other lists must be no shorter.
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

public class ProgramAdapter extends BaseAdapter {

    private Context cont;
    private LayoutInflater inflater;
    private int layoutID;
    private ArrayList<String> names;
    private ArrayList<String> times;
    private ArrayList<String> images;
    private int[] imageIDs;
    private ArrayList<String> colors;
    private Resources res;

    public ProgramAdapter(Context cont, int layoutID, ArrayList<String> names, ArrayList<String> times, ArrayList<String> images, ArrayList<String> colors){
        this.cont = cont;

        inflater = LayoutInflater.from(cont);
        this.layoutID = layoutID;
        this.names = names;
        this.times = times;
        this.images = images;
        // Sized by images yet filled up to names.size(), so images must not be shorter than names.
        imageIDs = new int [images.size()];
        this.colors = colors;

        res = cont.getResources();
        int len = names.size();
        // 画像名からdrawableのリソースIDを引いておく
        for(int j = 0; j < len; j = j + 1){
            // A name with no matching drawable yields 0.
            imageIDs[j] = res.getIdentifier(images.get(j),"drawable",cont.getPackageName());
        }

    }

    @Override
    public View getView(final int position, View pg_convertView, ViewGroup parent) {
        if (pg_convertView == null) {
            // Reuses the passed view when present; the inflated root must be a TextView for the
            // cast.
            pg_convertView = LayoutInflater.from(cont).inflate(R.layout.rnb_spinner, null);
        }

        ((TextView) pg_convertView).setText(names.get(position));

        return pg_convertView;
    }

    @Override
    public View getDropDownView(int position, View pg_convertView, ViewGroup parent) {
        ProgramAdapter.ViewHolder holder;

        // Only a freshly inflated row looks up its child views; a recycled row takes the holder
        // from its tag.
        if(pg_convertView == null){
            pg_convertView = inflater.inflate(layoutID,null);
            holder = new ProgramAdapter.ViewHolder();
            holder.titleView = pg_convertView.findViewById(R.id.pg_title);
            holder.timeView = pg_convertView.findViewById(R.id.pg_time);
            holder.imageView = pg_convertView.findViewById(R.id.pg_image);
            pg_convertView.setTag(holder);
        }else{
            holder = (ProgramAdapter.ViewHolder)pg_convertView.getTag();
        }

        holder.titleView.setText(names.get(position));
        holder.timeView.setText(times.get(position));
        holder.imageView.setImageResource(imageIDs[position]);

        Log.i("Adapter", colors.get(position));
        // Empty colour means white; otherwise a string like "#00FF00" is parsed, and an unparsable
        // one throws.
        if(!colors.get(position).equals("") )
        {
            pg_convertView.setBackgroundColor(Color.parseColor(colors.get(position)));
        }
        else
        {
            pg_convertView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }

        return pg_convertView;

    }

    @Override
    public int getCount(){
        return names.size();
    }

    @Override
    public Object getItem(int position){
        // Hands back the position rather than the program name.
        return position;
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    static class ViewHolder{
        TextView titleView;
        TextView timeView;
        ImageView imageView;
    }
}
