/*
 * Lists the tabs, each with a string resource and a drawable resource, and maps between a tab and
 * its position in declaration order, so reordering the constants changes every index. getTabsByID
 * and getIndex fill two shared caches on a miss by looking in values(), writing both maps under
 * one lock while reads take no lock.
 */
package com.norridex.model;

import com.norridex.ppm.R;

import java.util.HashMap;
import java.util.Map;

public enum Tabs {

  LIBRARY(R.string.title_library, R.drawable.icon_library),
  STORE(R.string.title_store, R.drawable.icon_magazines),
  ADD_VOUCHER(R.string.tab_label_voucher, R.drawable.icon_add_voucher),
  MORE(R.string.tab_label_more, R.drawable.icon_more),
  BOOK_ORDERING(R.string.title_book_ordering, R.drawable.icon_book_ordering);

  private static final Map<Integer, Tabs> INDEXES_MAP = new HashMap<Integer, Tabs>();
  private static final Map<Tabs, Integer> TABS_MAP = new HashMap<Tabs, Integer>();
  private static final Object mMonitor = new Object();

  private int mTitleResID;
  private int mIconResID;

  Tabs(final int titleResID, final int iconResID) {
    mTitleResID = titleResID;
    mIconResID = iconResID;
  }

  public int getTitleResID() {
    return mTitleResID;
  }

  public int getIconResID() {
    return mIconResID;
  }

  public static Tabs getTabsByID(final int index) {
    Tabs result = INDEXES_MAP.get(index);

    if (result == null) {
      Tabs[] tabsArray = Tabs.values();
      // An index outside the range of values() returns null and is not cached; index 1, for
      // example, gives STORE.
      if (index >= 0 && index < tabsArray.length) {
        result = tabsArray[index];
        synchronized (mMonitor) {
          INDEXES_MAP.put(index, result);
          TABS_MAP.put(result, index);
        }
      }
    }

    return result;
  }

  public static int getIndex(final Tabs tab) {
    Integer result = TABS_MAP.get(tab);

    if (result == null) {
      Tabs[] tabsArray = Tabs.values();
      for (int i = 0, length = tabsArray.length; i < length; i++) {
        if (tab == tabsArray[i]) {
          result = i;
          synchronized (mMonitor) {
            INDEXES_MAP.put(result, tab);
            TABS_MAP.put(tab, result);
          }
          break;
        }
      }
    }

    // -1 comes back only for a tab not found in values(), such as null.
    return result == null ? -1 : result;
  }
}
