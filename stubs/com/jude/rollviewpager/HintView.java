/* Stand-in for RollViewPager (com.jude:rollviewpager, not served here): the page hint a
 * RollPagerView shows; see README "Stand-ins". */
package com.jude.rollviewpager;

/**
 * Shows which page of a RollPagerView is on screen.
 */
public interface HintView {

    void initView(int length, int gravity);

    void setCurrent(int current);
}
