/*
 * Builds a settings screen with a toolbar and two tabs backed by a ViewPager. onCreate inflates
 * two page layouts and gives them in order to ViewPagerAdapter, then links the TabLayout so that
 * tab 0 shows the settings page and tab 1 the printer configuration page. Selected toolbar menu
 * items go to two fragments found by id, and each fragment is looked up lazily on first use.
 */
package xp.print.printserviceneutral.ui.settings

import res.BindingIds
import res.DrawableIds
import res.MenuIds
import res.StringIds
import res.ViewIds

import adapter.ViewPagerAdapter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import xp.print.printserviceneutral.ui.printerconfig.PrinterConfigFragment

/**
 * 设置活动
 *
 * 应用程序的设置界面，使用选项卡布局展示不同的设置功能
 */
class SettingsActivity : AppCompatActivity() {

    /** 设置碎片，延迟初始化 */
    private val settingsFragment: SettingsFragment by lazy {
        // The lookup is deferred until first access, which is a menu selection after
        // setContentView has put the layout in place.
        supportFragmentManager.findFragmentById(ViewIds.settingsFragment) as SettingsFragment
    }

    /** 打印机配置碎片，延迟初始化 */
    private val printerConfigFragment: PrinterConfigFragment by lazy {
        supportFragmentManager.findFragmentById(ViewIds.printerConfigFragment) as PrinterConfigFragment
    }

    /** 视图分页器 */
    private var viewPager: ViewPager? = null

    /** 页面视图列表 */
    private val pageViews = ArrayList<View>()

    /**
     * 上层导航栈支持选项
     *
     * 实现返回按钮的支持操作，首先尝试调用父类的onSupportNavigateUp方法
     * 如果没有处理，则结束当前活动
     *
     * @return 总是返回true，表示已处理
     */
    override fun onSupportNavigateUp(): Boolean {
        // super returns false when no parent activity handles up navigation, and in that case the
        // activity is simply closed.
        if (!super.onSupportNavigateUp()) {
            finish()
        }
        return true
    }

    /**
     * 创建活动
     *
     * 初始化UI组件，设置工具栏、视图分页器和选项卡，配置适配器
     *
     * @param savedInstanceState 保存的实例状态
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(BindingIds.activitySettings)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        Log.e("settings", "settings")
        // The !! depends on setSupportActionBar above having installed the toolbar, so that call
        // must come first.
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(DrawableIds.backIcon)
        }

        viewPager = findViewById(ViewIds.viewPager)

        val layoutInflater = LayoutInflater.from(this)
        val settingsView = layoutInflater.inflate(BindingIds.settingsPage, null)
        val printerConfigView = layoutInflater.inflate(BindingIds.printerConfigPage, null)

        // The order of adding sets the page order, with settings first and printer configuration
        // second.
        pageViews.add(settingsView)
        pageViews.add(printerConfigView)
        viewPager?.adapter = ViewPagerAdapter(pageViews)

        val tab = findViewById<TabLayout>(ViewIds.tabs)
        // setupWithViewPager rebuilds the tabs from the adapter, so the titles must be set after
        // this call or they would be replaced.
        tab.setupWithViewPager(viewPager)
        // getTabAt returns null for a missing index, but with the two pages added above both
        // indexes 0 and 1 exist.
        tab.getTabAt(0)?.setText(
            getText(StringIds.settingsTab).toString()
        )
        tab.getTabAt(1)?.setText(
            getText(StringIds.printerConfigTab).toString()
        )
    }

    /**
     * 创建选项菜单
     *
     * 加载设置菜单的菜单项
     *
     * @param menu 要添加菜单项的菜单
     * @return 是否成功创建菜单
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(MenuIds.settingsMenu, menu)
        // Returning true makes the inflated menu appear in the toolbar.
        return true
    }

    /**
     * 选项菜单项被选中
     *
     * 将菜单选项传递给各个碎片进行处理，首先传递给打印机配置碎片，
     * 然后传递给设置碎片
     *
     * @param item 被选中的菜单项
     * @return 是否成功处理菜单项
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both fragments see every item, but this fragment's result is not used; the activity
        // returns whatever the settings fragment reports.
        printerConfigFragment.onOptionsItemSelected(item)
        return settingsFragment.onOptionsItemSelected(item)
    }
}
