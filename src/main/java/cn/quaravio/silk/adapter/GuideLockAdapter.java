/*
 * ViewPager adapter over a caller-owned list of CurrentLockFragment, in which page position equals
 * list index. Returning POSITION_NONE makes every page count as removed whenever
 * notifyDataSetChanged runs, so the pages are rebuilt through getItem. destroyItem also detaches
 * the fragment's view, and finishUpdate swallows a NullPointerException.
 */
package cn.quaravio.silk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import cn.quaravio.silk.fragment.CurrentLockFragment;

import java.util.ArrayList;

public class GuideLockAdapter extends FragmentStatePagerAdapter {
    /**
     * Keeps a reference to the caller's list rather than a copy, so changes to it appear after
     * notifyDataSetChanged.
     */
    public GuideLockAdapter(FragmentManager fm, ArrayList<CurrentLockFragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }



    private FragmentManager fragmentManager;
    private ArrayList<CurrentLockFragment> fragments;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After the superclass has handled the fragment, its view is removed from the container
        // too; the cast requires every item to be a CurrentLockFragment.
        container.removeView(((CurrentLockFragment)object).getView());
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie between 0 and size - 1, or get throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * 当容器是空的时候会报空指针异常
     * @param container
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        // Only a NullPointerException is caught and printed to standard output; any other
        // exception from the superclass still propagates.
        try{
            super.finishUpdate(container);
        }
        catch (NullPointerException e){
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
