/*
 * Placeholder fragment that inflates a fixed layout and adds nothing else.
 */
package jp.co.drasato.mbcappli.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.drasato.mbcappli.R;

public class TopDummyFragment1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null root, the inflated view's own layout_* attributes are dropped and the
        // container's defaults apply.
        return inflater.inflate(R.layout.fragment_top_dummy1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

}
