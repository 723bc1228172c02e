/*
 * Keeps one Fragment per tab position in a static SparseArray, creating it on the first request
 * and handing back the same instance afterwards. Positions 0 to 4 map to the device, group,
 * switch, scene and system screens.
 */
package app.util;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import app.devicelist.ui.DeviceListFragment;
import app.devicelist.ui.GroupListFragment;
import app.devicelist.ui.SceneListFragment;
import app.devicelist.ui.SwitchListFragment;
import app.devicelist.ui.SystemFragment;

/**
 * @Desc: 页面工厂类
 */

public abstract class FragmentFactory {
    //存储Fragment的集合
    private static final SparseArray<Fragment> fragments = new SparseArray<>();

    public static Fragment createFragment(int position) {
        Fragment fragment = null;
        //判断集合中是否存在指定的Fragment
        fragment = fragments.get(position);
        // A cached instance is returned as is, so every caller for one position shares the same
        // Fragment object.
        if (fragment != null) {
            return fragment;
        }
        //根据position创建对应的Fragment
        switch (position) {
            case 0:
                fragment = new DeviceListFragment();
                break;
            case 1:
                fragment = new GroupListFragment();
                break;
            case 2:
                fragment = new SwitchListFragment();
                break;
            case 3:
                fragment = new SceneListFragment();
                break;
            case 4:
                fragment = new SystemFragment();
                break;
        }
        // A position outside 0 to 4 leaves fragment null, so null is stored and returned; the next
        // call for it finds null and runs the switch again.
        fragments.put(position, fragment);
        return fragment;
    }
}
