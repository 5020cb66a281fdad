// Stand-in for com.dinuscxj's CircleProgressBar (not served here): a determinate framework
// ProgressBar from 0 to 100, drawn as a bar, so that setProgress and a "progress" animator work.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }
}
