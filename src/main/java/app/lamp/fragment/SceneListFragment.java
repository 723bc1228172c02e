/*
 * Shows the scenes as a read-only table in a RecyclerView: row 0 is a header and each later row
 * shows a tinted scene icon, the scene name and its id. setupAdapter builds a LampDetailAdapter
 * whose listener maps each row position to scenes.get(position - 1). The icon is chosen by scene
 * id: ids "1" and "2" hold a resource id in the icon field, "65535" uses a fixed drawable, and any
 * other id is looked up in SceneIconTable. tintDrawable colours each icon with a colour from the
 * theme. toggleRefresh and onDestroyView manage a 400 ms delayed redraw in the same way as the
 * other list screens.
 */
package app.lamp.fragment;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.SceneIconTable;
import com.melrotia.bluetooth.light.model.Scenes;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

import app.util.UiUtils;
import app.util.LogHelper;

import app.adapter.LampDetailAdapter;

import app.base.BaseFragment2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class SceneListFragment extends BaseFragment2 {

    private RecyclerView recyclerView;
    private LampDetailAdapter adapter;

    private Disposable refreshSubscription;

    /**
     * Width 0 plus a weight makes the view share its parent LinearLayout's width by weight; the
     * cast requires LinearLayout params.
     */
    private void setItemWeight(View itemView, float weight){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.weight = weight;
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    protected void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rec_show_table_data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_id;
    }

    @Override
    protected void setupAdapter() {
        final List<Scene> scenes = Scenes.getScenes();
        // onItemChecked does nothing, because scene rows hide their switch.
        adapter = new LampDetailAdapter(requireActivity(), new LampDetailAdapter.DetailListener() {
            @Override
            public void onItemChecked(int index, boolean switched) {
            }

            @Override
            public void bindItem(LampDetailAdapter.DetailHolder holder, int position) {
                if (position == 0) {
                    holder.headText1.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_icon));
                    // The icon header gets weight 1.8 so it lines up with each row's typeLayout,
                    // which gets the same weight.
                    setItemWeight(holder.headText1, 1.8f);

                    holder.headText2.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_name));
                    holder.headText3.setText(UiUtils.getString2(requireActivity(), R.string.lamp_info_id));

                    // The header keeps only the icon, name and id columns.
                    holder.headText4.setVisibility(View.GONE);
                    holder.headText5.setVisibility(View.GONE);
                    holder.headText6.setVisibility(View.GONE);
                } else {
                    Scene scene = scenes.get(position - 1);
                    setItemWeight(holder.typeLayout, 1.8f);
                    Drawable drawable = null;

                    // For these two ids the icon field must hold a decimal resource id, because it
                    // is passed straight to Integer.parseInt.
                    if (scene.getScnID().equals("2")
                            || scene.getScnID().equals("1")) {
                        // 这两个场景的图标字段直接保存资源ID
                        int icon = Integer.parseInt(scene.getIcon());
                        // mutate() gives this drawable its own state, so tinting it does not
                        // change other drawables loaded from the same resource; the tint colour is
                        // resolved from a theme attribute.
                        drawable = tintDrawable(UiUtils.getDrawable(requireActivity(), icon).mutate(), ColorStateList.valueOf(UiUtils.getTintedColor(requireActivity(), R.attr.custom_attr_app_lampif_content_detail_text_color)));
                    } else if (scene.getScnID().equals("65535")) {
                        drawable = tintDrawable(UiUtils.getDrawable(requireActivity(), R.drawable.icon_scene_all_auto_selected).mutate(), ColorStateList.valueOf(UiUtils.getTintedColor(requireActivity(), R.attr.custom_attr_app_lampif_content_detail_text_color)));
                    } else {
                        // Any other scene maps its icon string to a drawable resource through
                        // SceneIconTable.
                        drawable = tintDrawable(UiUtils.getDrawable(requireActivity(), SceneIconTable.getSceneIcon(scene.getIcon())).mutate(), ColorStateList.valueOf(UiUtils.getTintedColor(requireActivity(), R.attr.custom_attr_app_lampif_content_detail_text_color)));
                    }

                    holder.typeIcon.setImageDrawable(drawable);

                    holder.contentText1.setText(scene.getScnName());
                    // The id is shown as the raw string stored on the scene.
                    holder.contentText2.setText(scene.getScnID());
                    holder.contentText3.setVisibility(View.GONE);

                    holder.contentText4.setVisibility(View.GONE);
                    // Hiding the switch makes the row display-only, which matches the empty
                    // onItemChecked.
                    holder.toggleContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public int size() {
                // One extra row for the header.
                return scenes.size() + 1;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * DrawableCompat.wrap lets the tint list take effect on older API levels as well; callers must
     * use the returned drawable, not the one passed in.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    public void toggleRefresh() {
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            LogHelper.logInfo("666\u5237\u65b0\u53d6\u6d88333333333333");
            refreshSubscription.dispose();
        } else {
            // One-shot 400 ms timer delivered on the main thread; a call while it is pending
            // cancels it instead.
            refreshSubscription = Observable.timer(400L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            LogHelper.logInfo("666\u5237\u65b03333333333333");
                            // The update is skipped only while the list is scrolling and
                            // recyclerView.isComputingLayout() is true.
                            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                    || !recyclerView.isComputingLayout()) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

}
