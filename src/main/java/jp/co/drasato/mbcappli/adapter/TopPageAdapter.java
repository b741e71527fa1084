/*
 * Supplies the top screen's pager with fragments and tab titles from two lists read by position.
 * tabClassList holds a code that getItem maps to a fragment type, and tabList holds the shown
 * title. Codes url1 to url4 all create TopWebFragment with the matching number, and any unknown
 * code gets TopDummyFragment1. getCount is fixed at 9, so both lists need nine entries. The
 * one-argument constructor leaves both lists null.
 */
package jp.co.drasato.mbcappli.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import jp.co.drasato.mbcappli.fragment.TopDummyFragment1;
import jp.co.drasato.mbcappli.fragment.TopMainFragment;
import jp.co.drasato.mbcappli.fragment.TopNewsFragment;
import jp.co.drasato.mbcappli.fragment.TopNoaFragment;
import jp.co.drasato.mbcappli.fragment.TopWeatherFragment;
import jp.co.drasato.mbcappli.fragment.TopWebFragment;
import jp.co.drasato.mbcappli.fragment.TopYouTubeFlagment;

public class TopPageAdapter extends FragmentPagerAdapter {
    /**
     * Tab titles, one per page position.
     */
    private List<String> mTabList;

    /**
     * Fragment codes, one per page position.
     */
    private List<String> mTabClassList;

    public TopPageAdapter(FragmentManager fm){
        super(fm);
    }

    public TopPageAdapter(FragmentManager fm, List<String> tabList, List<String> tabClassList){
        super(fm);
        mTabList = tabList;
        mTabClassList = tabClassList;
    }

    @Override
    public Fragment getItem(int position){
        // For example, "url3" at this position gives TopWebFragment.newInstance(3).
        String tabCode = mTabClassList.get(position);
        switch (tabCode){
            case "top":
                return new TopMainFragment();
            case "weather" :
                return new TopWeatherFragment();
            case "news" :
                return new TopNewsFragment();
            case "noa" :
                return new TopNoaFragment();
            case "youtube" :
                return new TopYouTubeFlagment();
            case "url1" :
                    return TopWebFragment.newInstance(1);
            case "url2" :
                    return TopWebFragment.newInstance(2);
            case "url3" :
                    return TopWebFragment.newInstance(3);
            case "url4" :
                    return TopWebFragment.newInstance(4);
            case "dummy1" :
            default:
                return new TopDummyFragment1();
        }
    }

    @Override
    public CharSequence getPageTitle(int position){
        // Positions 0 to 8 read the title list directly; any other position gets an empty title.
        switch (position){
            case 0:
                return mTabList.get(0);
            case 1:
                return mTabList.get(1);
            case 2:
                return mTabList.get(2);
            case 3:
                return mTabList.get(3);
            case 4:
                return mTabList.get(4);
            case 5:
                return mTabList.get(5);
            case 6:
                return mTabList.get(6);
            case 7:
                return mTabList.get(7);
            case 8:
                return mTabList.get(8);
        }

        return "";   //""にすることによりタブタイトル非表示
    }

    @Override
    public int getCount(){
        // Fixed, not taken from the list sizes.
        return 9;
    }
}
