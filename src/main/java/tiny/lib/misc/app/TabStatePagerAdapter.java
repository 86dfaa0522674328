/*
 * Keeps the same tab bookkeeping as TabPagerAdapter on top of FragmentStatePagerAdapter. Fragments
 * and titles are appended together, the optional TabStripHelper gets the callbacks and page scroll
 * and selection events, and pageChangeListener gets those plus scroll state changes. Titles here
 * may stay null, and getPageTitle then falls back to the base adapter.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import tiny.lib.misc.app.b.TabStripHelper;

public class TabStatePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabStripHelper.TabStripCallbacks {
  private ViewPager viewPager;
  private TabStripHelper tabController;

  private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

  private final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();

  private Context context;

  private ViewPager.OnPageChangeListener pageChangeListener;

  public TabStatePagerAdapter(FragmentManager fm, Context context, ViewPager pager, @Nullable TabStripHelper tabController) {
    super(fm);
    this.viewPager = pager;
    this.tabController = tabController;
    this.context = context;

    if (this.tabController != null) {
      this.tabController.setCallbacks(this);
      pager.addOnPageChangeListener(this);
    }
  }

  public Fragment addTab(Fragment fragment) {
    return addTab(fragment, null);
  }

  /**
   * The tab strip hears of a non-null title at the index computed after the fragment is appended,
   * and null titles are kept as null. Example: a first tab with title "A" calls setTitle(0, "A").
   */
  public Fragment addTab(Fragment fragment, @Nullable CharSequence title) {
    fragments.add(fragment);
    if (tabController != null && title != null)
      tabController.setTitle(fragments.size() - 1, title);
    titles.add(title);
    notifyDataSetChanged();
    return fragment;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // A position out of range and a null stored title both fall back to super.getPageTitle, so bad
    // positions throw no exception here.
    CharSequence title = position < 0 || position >= titles.size() ? null : titles.get(position);
    return title == null ? super.getPageTitle(position) : title;
  }

  public int getCount() {
    return fragments.size();
  }

  public Fragment getItem(int position) {
    // Unlike getPageTitle, this throws for positions outside the list.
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
