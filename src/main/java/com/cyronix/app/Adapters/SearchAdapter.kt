/*
 * Supplies FragmentPagerItems pages to a ViewPager and rebuilds them on every change.
 */
package com.cyronix.app.Adapters

import androidx.fragment.app.FragmentManager

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems

class SearchAdapter(fm: FragmentManager, pages: FragmentPagerItems) : FragmentPagerItemAdapter(fm, pages) {



    /**
     * POSITION_NONE makes ViewPager discard and recreate each page on notifyDataSetChanged.
     */
    override  fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

}
