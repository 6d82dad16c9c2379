package bramevia.crazy_photo_editor.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMeasureSpec_custom;
		// With wrap_content height, measures against the largest AT_MOST size a spec can hold, so
		// the grid measures every row and reports its full height.
		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			// The two leftmost bits in the height measure spec have
			// a special meaning, hence we can't use them to describe height.
			heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		} else {
			// Any other height should be respected as is.
			heightMeasureSpec_custom = heightMeasureSpec;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec_custom);
	}

}
