/*
 * Data-binding mapper for this module. A static table maps six BindingIds layouts to the indices 1
 * through 6, but every lookup method here returns null or 0, so this mapper resolves nothing
 * itself. collectDependencies hands the framework the base-adapters library mapper, which is
 * consulted for bindings instead.
 */
package xp.print.printserviceneutral;

import res.BindingIds;

import android.util.SparseIntArray;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keys are BindingIds layout ids; values are 1 to 6 in the order they are put.
     */
    private static final SparseIntArray layoutIds;

    static {
        // Capacity 6 matches the six entries added below.
        SparseIntArray ids = new SparseIntArray(6);
        layoutIds = ids;
        ids.put(BindingIds.bluetoothDialog, 1);
        ids.put(BindingIds.deviceItem, 2);
        ids.put(BindingIds.printerDialog, 3);
        ids.put(BindingIds.printerItem, 4);
        ids.put(BindingIds.usbDialog, 5);
        ids.put(BindingIds.usbDeviceItem, 6);
    }

    // No layout of the app has a generated binding class, so these find none.
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A result of 0 means no layout is known for the tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }

    @Override // androidx.databinding.DataBinderMapper
    public List collectDependencies() {
        // The list is sized for its single dependency.
        ArrayList list = new ArrayList(1);
        list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return list;
    }
}
