/*
 * Serves prebuilt views as pager pages: instantiateItem attaches the view at the position and
 * returns that view as the page key, so isViewFromObject checks identity and destroyItem detaches
 * it.
 */
package adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of ready-made views, in list order.
 */
class ViewPagerAdapter(private val views: List<View>) : PagerAdapter() {
    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
