/*
 * The layout the app puts a native feed ad's views in. When the ad is registered, the network
 * adapter hands a wrapper layout to initContainer: the app's views move into the wrapper, which
 * becomes the container's only child. A later registration first moves the views back out of the
 * previous wrapper.
 */
package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DirichletAdNativeContainer extends FrameLayout {
    private ViewGroup wrapper;

    public DirichletAdNativeContainer(Context context) {
        super(context);
    }

    public DirichletAdNativeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initContainer(ViewGroup newWrapper) {
        if (wrapper != null && wrapper.getParent() == this) {
            removeView(wrapper);
            moveChildren(wrapper, this);
        }
        moveChildren(this, newWrapper);
        addView(newWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wrapper = newWrapper;
    }

    /**
     * Keeps each view's layout params.
     */
    private static void moveChildren(ViewGroup from, ViewGroup to) {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < from.getChildCount(); i++) {
            children.add(from.getChildAt(i));
        }
        from.removeAllViews();
        for (View child : children) {
            to.addView(child, child.getLayoutParams());
        }
    }
}
