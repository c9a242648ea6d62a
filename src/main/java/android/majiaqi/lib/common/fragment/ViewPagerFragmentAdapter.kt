package android.majiaqi.lib.common.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages of fragments with titles. Uses the legacy FragmentPagerAdapter behaviour, so pages get
 * setUserVisibleHint and their onSupportVisible follows the current page.
 */
@Suppress("DEPRECATION")
class ViewPagerFragmentAdapter(
    fm: FragmentManager,
    val fragments: List<Fragment>,
    private val titles: List<String>
) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getPageTitle(position: Int): CharSequence? = titles.getOrNull(position)
}
