/*
 * Horizontally scrolling row of nine score labels, 1 to 9, with 5 selected at the start. Each
 * label's background is its own copy of a two-layer line drawable, and the alpha of the second
 * layer marks the selection: 255 on the selected label, 0 on the others. A touch down on a label
 * selects it, enlarges it 1.5 times and scrolls it fully into view; any later touch event restores
 * its size. A real change of selection notifies every registered TypeSelectionListener. When the
 * row is wider than the view, its centering is dropped and the view scrolls to the middle on the
 * next draw.
 */
package com.galrazo.spamblocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ScoreScrollView extends HorizontalScrollView implements View.OnTouchListener {
    private RelativeLayout scoreContainer;
    private TextView defaultScoreView;
    private TextView selectedScoreView;
    private TextView[] scoreViews;
    private ArrayList<TypeSelectionListener> selectListeners = new ArrayList<>();
    /**
     * Horizontal offset computed in onSizeChanged, applied once in the next onDraw and then reset
     * to 0.
     */
    private int pendingScroll;

    public ScoreScrollView(Context context) {
        super(context);
        initViews();
    }

    public ScoreScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Children are not clipped, so a label scaled to 1.5 times its size can draw beyond its
        // bounds.
        setClipChildren(false);
        setHorizontalFadingEdgeEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        scoreContainer = new RelativeLayout(getContext());
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        scoreContainer.setLayoutParams(llp);
        scoreContainer.setClipChildren(false);
        scoreContainer.setClipToPadding(false);
        scoreContainer.setHorizontalGravity(14);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels with rounding: at density 2.0 this is (int)10.5 = 10.
        int paddingPixel = (int) (5 * scale + 0.5f);
        scoreContainer.setPadding(paddingPixel, 0, paddingPixel, 0);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scoreViews = new TextView[9];
        for (int i = 0; i < 9; i++) {
            TextView scoreView = (TextView) inflater.inflate(R.layout.score, scoreContainer, false);
            scoreView.setFocusable(true);
            scoreView.setText(String.valueOf(i+1));
            scoreViews[i] = scoreView;
            // mutate gives each label its own drawable state, so tinting or hiding the second
            // layer on one label does not affect the others.
            LayerDrawable vl = (LayerDrawable)getResources().getDrawable(R.drawable.horizontal_line).mutate();
            GradientDrawable gd = (GradientDrawable)vl.getDrawable(0);

            // The label's inflated background color is copied into layer 0 before that background
            // is replaced below.
            ColorDrawable cd = (ColorDrawable)scoreView.getBackground();
            if (cd != null)
                gd.setColor(cd.getColor());

            // Label 5 is both the default and the initial selection, so its marker layer keeps
            // full alpha; every other label hides it.
            if (i+1 == 5) {
                defaultScoreView = scoreView;
                selectedScoreView = scoreView;
            } else
                vl.getDrawable(1).setAlpha(0);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                scoreView.setBackgroundDrawable(vl);
            else
                scoreView.setBackground(vl);

            // Ids 100 to 108 chain the labels: label i is placed RIGHT_OF id i+99, so the label
            // with id 101 sits right of the one with id 100.
            scoreView.setId(i + 100);
            scoreView.setOnTouchListener(this);

            // The first label has no rule and sits at the container's left edge.
            if (i > 0) {
                ViewGroup.LayoutParams lp = scoreView.getLayoutParams();
                RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(lp.width, lp.height);
                newLp.addRule(RelativeLayout.RIGHT_OF, i + 99);
                scoreView.setLayoutParams(newLp);
            }
            scoreContainer.addView(scoreView);
        }
        addView(scoreContainer);
    }

    private void setCurrentScore(TextView scoreView) {
        // Re-selecting the current label does nothing and sends no notification.
        if (scoreView != selectedScoreView) {
            ((LayerDrawable) selectedScoreView.getBackground()).getDrawable(1).setAlpha(0);
            selectedScoreView = scoreView;
            ((LayerDrawable) selectedScoreView.getBackground()).getDrawable(1).setAlpha(255);
            // Notify listeners of the selected score
            for (TypeSelectionListener listener: selectListeners)
                listener.onTypeSelected(Integer.parseInt(getCurrentScore()));

        }
    }
    /**
     * Returns to label 5, notifying listeners only if another label was selected.
     */
    public void selectDefaultScore() {
        setCurrentScore(defaultScoreView);
    }

    public String getCurrentScore() {
        return selectedScoreView.getText().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Applied during drawing, after layout has placed the container, and then cleared so it
        // runs only once.
        if (pendingScroll != 0) {
            scrollBy(pendingScroll, 0);
            pendingScroll = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Rect r = new Rect();
        getLocalVisibleRect(r);
        int containerWidth = 0;
        // The only child of this scroll view is the container, so containerWidth is the
        // container's measured width.
        for(int i=0; i<getChildCount(); i++)
            containerWidth += getChildAt(i).getMeasuredWidth();

        if (containerWidth > r.width()) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) scoreContainer.getLayoutParams();
            if (flp != null) {
                // Centre gravity is removed, so the container starts at the left edge and can be
                // scrolled across its full width.
                flp.gravity = Gravity.NO_GRAVITY;
                scoreContainer.setLayoutParams(flp);
            }
            // Example: a 600 px container in a 400 px view gives a pending scroll of 100, which
            // centres the row.
            pendingScroll = (containerWidth - r.width()) / 2;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TextView scoreView = (TextView)v;
        if (scoreView == null)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scoreView.bringToFront();
            setCurrentScore(scoreView);
            int loc[] = new int[3];
            scoreView.getLocationOnScreen(loc);
            // The edges are computed for the label scaled 1.5 times about its centre: a 40 px
            // label at x=100 spans 90 to 150.
            loc[0] = (int)(loc[0] - scoreView.getWidth() * 0.25);

            double scoreRightEdge = loc[0] + (scoreView.getWidth() * 1.5);

            int[] containerLoc = new int[3];
            getLocationOnScreen(containerLoc);
            double containerRightEdge = containerLoc[0] + getWidth();

            // If the enlarged label sticks out on the left, the view scrolls left by the overhang;
            // the next check does the same on the right.
            if (loc[0] < containerLoc[0]) {
                scrollBy(loc[0] - containerLoc[0], 0);
            }

            if (scoreRightEdge > containerRightEdge) {
                scrollBy((int)(scoreRightEdge-containerRightEdge), 0);
            }
            scoreView.setScaleX(1.5f);
            scoreView.setScaleY(1.5f);
        } else {
            scoreView.setScaleX(1.0f);
            scoreView.setScaleY(1.0f);
        }

        // Returning true consumes every touch on a label.
        return true;
    }

    public void setCurrentScore(int score) {
        // Scores outside 1 to 9 are ignored; score n maps to scoreViews[n-1].
        if (score < 1 || score > 9)
            return;

        TextView scoreView = scoreViews[score-1];
        if (scoreView != null) {
            setCurrentScore(scoreView);
        }
    }

    /**
     * Listeners accumulate, and each one is called on every change of selection.
     */
    public void setOnSelectItemListener(TypeSelectionListener typeSelectionListener) {
        selectListeners.add(typeSelectionListener);
    }
}
