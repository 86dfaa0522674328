/*
 * Feeds a ViewPager from fragments added in order, with their titles kept in a parallel list
 * aligned by index. When a TabStripHelper is given, the adapter becomes its callbacks object and a
 * page change listener on the pager, and forwards page scroll and selection events to it. The same
 * events, plus scroll state changes, also go to pageChangeListener when it is set. Every addTab
 * call calls notifyDataSetChanged so the pager sees the new count.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import tiny.lib.misc.app.b.TabStripHelper;

public class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabStripHelper.TabStripCallbacks {
  private ViewPager viewPager;
  private TabStripHelper tabController;

  /**
   * fragments and titles always grow together, so index i of each describes the same tab.
   */
  private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

  private final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();

  private Context context;

  private ViewPager.OnPageChangeListener pageChangeListener;

  /**
   * Uses the activity's support FragmentManager and uses the activity as the context.
   */
  public TabPagerAdapter(FragmentActivity fragmentActivity, ViewPager pager, @Nullable TabStripHelper tabController) {
    this(fragmentActivity.getSupportFragmentManager(), fragmentActivity, pager, tabController);
  }


  public TabPagerAdapter(FragmentManager fm, Context context, ViewPager pager, @Nullable TabStripHelper tabController) {
    super(fm);
    this.viewPager = pager;
    this.tabController = tabController;
    this.context = context;

    // Without a tab strip, no page change listener is registered here, so the forwarding methods
    // below receive no pager events from this constructor.
    if (this.tabController != null) {
      this.tabController.setCallbacks(this);
      pager.addOnPageChangeListener(this);
    }
  }

  public Fragment addTab(Fragment fragment, @Nullable CharSequence title) {
    fragments.add(fragment);
    // A null title is stored as "" so getPageTitle never returns null, but the tab strip only
    // learns non-null titles. Example: a third tab added with title "Log" calls setTitle(2,
    // "Log").
    titles.add(title == null ? "" : title);
    if (tabController != null && title != null)
      tabController.setTitle(fragments.size() - 1, title);
    notifyDataSetChanged();
    return fragment;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Throws IndexOutOfBoundsException for a position outside the added tabs.
    return titles.get(position);
  }

  public Fragment addTab(Class<? extends Fragment> clazz, @Nullable Bundle arguments, @Nullable CharSequence name) {
    // Fragment.instantiate creates the fragment by class name with the given arguments, using the
    // stored context.
    Fragment fragment = Fragment.instantiate(context, clazz.getName(), arguments);
    return addTab(fragment, name);
  }

  public int getCount() {
    return fragments.size();
  }

  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public void onPageScrolled(int pageNum, float positionOffset, int positionOffsetPixels) {
    if (tabController != null)
      tabController.onPageScrolled(pageNum, positionOffset, positionOffsetPixels);
    if (pageChangeListener != null)
      pageChangeListener.onPageScrolled(pageNum, positionOffset, positionOffsetPixels);
  }

  @Override
  public void onPageSelected(int pageNum) {
    if (tabController != null)
      tabController.onPageSelected(pageNum);
    if (pageChangeListener != null)
      pageChangeListener.onPageSelected(pageNum);
  }

  @Override
  public void onPageScrollStateChanged(int i) {
    if (pageChangeListener != null)
      pageChangeListener.onPageScrollStateChanged(i);
  }
}
