/*
 * A base for view builders, holding the context and inflater that subclasses build views from,
 * both set once at construction.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;

public abstract class ViewBuilder {

    Context context;
    LayoutInflater inflater;

    public ViewBuilder(Context c, LayoutInflater inflater) {
        context = c;
        this.inflater = inflater;
    }

}
