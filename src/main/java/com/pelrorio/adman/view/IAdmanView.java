/*
 * Contract for an ad module that owns a view, attaches it to a target container, and shows, closes
 * or rebuilds it.
 */
package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.module.IAdmanModule;

public interface IAdmanView extends IAdmanModule {

    String ID = "view";

    public View getView();

    public void setTarget(ViewGroup target);

    public ViewGroup getTarget();

    public void show();

    public void close();

    public void rebuild();
}
