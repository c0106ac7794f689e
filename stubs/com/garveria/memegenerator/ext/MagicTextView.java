/*
 * Custom stroke and shadow attributes are ignored here.
 */
package com.garveria.memegenerator.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the outside MagicTextView, which can't be had here: a plain TextView that the
 * workbench layout inflates for its captions.
 */
public class MagicTextView extends TextView {

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
