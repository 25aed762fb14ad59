/*
 * Hooks a subclass supplies: the layout id, then three setup steps called in order.
 */
package com.solvito.newer.tiku;

public interface BaseDialogInterface {
    int getContentViewId();

    void initView();

    void initData();

    void onClickListener();
}
