package at.fenvaria.eventbert.onboarding.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pages of the onboarding pager: the fragments are built by OnBoardingActivity, one per page.
 */
class OnBoardingViewPagerAdapter(
    activity: FragmentActivity,
    private val count: Int,
    private val fragments: ArrayList<Fragment>
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = count

    override fun createFragment(position: Int): Fragment = fragments[position]
}
