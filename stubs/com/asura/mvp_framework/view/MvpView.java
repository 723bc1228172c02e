// Stand-in for the MVP library com.asura.mvp_framework (not served): the view side a presenter talks to.
package com.asura.mvp_framework.view;

public interface MvpView {
}
