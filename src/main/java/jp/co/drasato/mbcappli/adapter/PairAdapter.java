/*
 * Spinner adapter over KeyValuePair items that shows only each pair's value, in both the closed
 * spinner and the open list. The key stays in the item, so callers read it back through getItem.
 * Both overrides let ArrayAdapter build the TextView first, then replace its text.
 */
package jp.co.drasato.mbcappli.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/*
* スピナー用Adapterクラス
*/
public class PairAdapter extends ArrayAdapter<KeyValuePair> {
    public PairAdapter(Context context,int textViewResourceId){
        super(context,textViewResourceId);
    }

    public PairAdapter(Context context,int textViewResourceId,List<KeyValuePair> objects){
        super(context,textViewResourceId,objects);
    }

    //Spinnerを閉じた状態の表示
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // The cast needs the row resource to be a TextView.
        TextView view = (TextView)super.getView(position, convertView, parent);
        view.setText(getItem(position).getValue());
        return view;
    }

    //Spinnerを開いた状態の表示
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getValue());
        return view;
    }
}
