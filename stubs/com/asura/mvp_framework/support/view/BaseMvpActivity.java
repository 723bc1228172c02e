// Stand-in for the MVP library com.asura.mvp_framework (not served): an AppCompatActivity owning its presenter.
package com.asura.mvp_framework.support.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.asura.mvp_framework.presenter.MvpPresenter;
import com.asura.mvp_framework.view.MvpView;

/**
 * Makes the presenter in onCreate (through e()) and attaches this activity to it as its view;
 * detaches it in onDestroy. The member names e() and x() are the ones the app's subclasses use.
 */
public abstract class BaseMvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends AppCompatActivity {
    private P presenter;

    /** Makes the presenter of this screen. */
    protected abstract P e();

    /** The presenter made by e(). */
    public P x() {
        return presenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = e();
        presenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }
}
