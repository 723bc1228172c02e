// Stand-in for the MVP library com.asura.mvp_framework (not served): a presenter bound to one view.
package com.asura.mvp_framework.presenter;

import com.asura.mvp_framework.view.MvpView;

public interface MvpPresenter<V extends MvpView> {

    /** Called by the activity once the presenter is made; the view stays attached until detachView. */
    void attachView(V view);

    void detachView();
}
