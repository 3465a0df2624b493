/*
 * FragmentPagerAdapter over a list of fragments, where each page is the list entry at its index.
 * Because getItemPosition keeps its default, pages that are already shown are not rebuilt when the
 * list changes.
 */
package cn.quaravio.silk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ManageConfigAdapter extends FragmentPagerAdapter{
    public ManageConfigAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    private List<Fragment> fragments;

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
