package ralvivex.com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Shown on the lesson screen while a lesson clip loads.
 */
public class ProgressIndicator extends ProgressBar {

	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
