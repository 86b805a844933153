/*
 * Stand-in for the ExpandableItem view of the expandable-RecyclerView library (com.dravilor.widget)
 * for this project, which no registry serves. Written from this app's callers (dams/DamsDetailAdapter
 * and the dam_expandable_item layout), not from the library's sources.
 *
 * A vertical LinearLayout holding a header and a content container (layout widget_expandableitem).
 * The layouts named by the app:layoutHeader and app:layoutContent attributes are inflated into them;
 * the content starts hidden and is shown (fading in over app:duration ms) or hidden by show()/hide(),
 * which ExpandableRecyclerView.Adapter calls when the row is tapped. Visibility changes at once, so
 * the state is settled even under Robolectric's paused looper; only the fade-in is animated.
 * Attributes, layout and ids are read through the first commit's
 * com.dravilor.recyclerview.expandable.R, whose ids res/values/public.xml pins.
 */
package com.dravilor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravilor.recyclerview.expandable.R;

public class ExpandableItem extends LinearLayout {

    /** Fade-in time when the layout gives no app:duration. */
    private static final int DEFAULT_DURATION = 200;

    private final ViewGroup headerLayout;
    private final ViewGroup contentLayout;
    private int duration;
    private boolean opened;

    public ExpandableItem(Context context) {
        this(context, null);
    }

    public ExpandableItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.expandableItemStyle);
    }

    public ExpandableItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.widget_expandableitem, this, true);
        headerLayout = (ViewGroup) findViewById(R.id.widget_expandableitem_headerlayout);
        contentLayout = (ViewGroup) findViewById(R.id.widget_expandableitem_contentlayout);

        int headerRes = 0;
        int contentRes = 0;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableItem, defStyleAttr, 0);
        try {
            duration = a.getInt(R.styleable.ExpandableItem_duration, DEFAULT_DURATION);
            headerRes = a.getResourceId(R.styleable.ExpandableItem_layoutHeader, 0);
            contentRes = a.getResourceId(R.styleable.ExpandableItem_layoutContent, 0);
        } finally {
            a.recycle();
        }
        if (headerRes != 0) {
            inflater.inflate(headerRes, headerLayout, true);
        }
        if (contentRes != 0) {
            inflater.inflate(contentRes, contentLayout, true);
        }
        contentLayout.setVisibility(GONE);
        opened = false;
    }

    /** The container holding the inflated app:layoutHeader. */
    public ViewGroup getHeaderLayout() {
        return headerLayout;
    }

    /** The container holding the inflated app:layoutContent. */
    public ViewGroup getContentLayout() {
        return contentLayout;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = Math.max(0, duration);
    }

    public boolean isOpened() {
        return opened;
    }

    /** Shows the content, fading it in over the duration when the view is on screen. */
    public void show() {
        showNow();
        if (duration > 0 && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
            contentLayout.setAlpha(0f);
            contentLayout.animate().alpha(1f).setDuration(duration).start();
        }
    }

    /** Hides the content. */
    public void hide() {
        hideNow();
    }

    /** Shows the content at once, with no animation (used when a row is rebound). */
    void showNow() {
        contentLayout.animate().cancel();
        contentLayout.setAlpha(1f);
        contentLayout.setVisibility(VISIBLE);
        opened = true;
    }

    /** Hides the content at once. */
    void hideNow() {
        contentLayout.animate().cancel();
        contentLayout.setAlpha(1f);
        contentLayout.setVisibility(GONE);
        opened = false;
    }

    /** The first ExpandableItem in a view tree (the view itself included), or null. */
    static ExpandableItem find(View view) {
        if (view instanceof ExpandableItem) {
            return (ExpandableItem) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ExpandableItem found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
