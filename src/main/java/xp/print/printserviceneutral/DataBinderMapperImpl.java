package xp.print.printserviceneutral;

import binding.BindingIds;

import android.util.SparseIntArray;

import androidx.databinding.a_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends a_2 {
    private static final SparseIntArray layoutIds;

    static {
        // Maps each binding layout id to a 1-based index; capacity 6 matches the six entries put
        // below.
        SparseIntArray ids = new SparseIntArray(6);
        layoutIds = ids;
        ids.put(BindingIds.first, 1);
        ids.put(BindingIds.second, 2);
        ids.put(BindingIds.third, 3);
        ids.put(BindingIds.fourth, 4);
        ids.put(BindingIds.fifth, 5);
        ids.put(BindingIds.sixth, 6);
    }

    @Override // androidx.databinding.a_2
    public List a() {
        // The base adapters mapper is the only dependency chained in.
        ArrayList list = new ArrayList(1);
        list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return list;
    }
}
