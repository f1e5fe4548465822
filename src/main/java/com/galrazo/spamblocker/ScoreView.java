/*
 * Text view that colours its background from its own numeric text: scores 1 to 9 pick from a
 * palette running from green to red, so the text 7 uses the seventh entry.
 */
package com.galrazo.spamblocker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScoreView extends TextView {
    final String[] colors = new String[] {"#669900", "#99cc00", "#d3e992", "#ffe3a0", "#ffbd21", "#ff8a00", "#f83a3a", "#e92727", "#cc0000"};
    public ScoreView(Context context) {
        super(context);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Non-numeric or out-of-range text keeps the current background, and parse errors are
        // swallowed.
        try {
            int score = Integer.parseInt(text.toString());
            if (score >= 1 && score <= 9) {
                setBackgroundColor(Color.parseColor(colors[score-1]));
            }
        } catch (Exception e) {}
    }
}
