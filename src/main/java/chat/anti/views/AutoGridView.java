/*
 * On each measure pass, derives the column count from the width the parent offers, then lets
 * GridView measure with that count.
 */
package chat.anti.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that fits its columns: as many columns of at least 64dp as its width holds.
 */
public class AutoGridView extends GridView {

    private static final int MIN_COLUMN_DP = 64;

    public AutoGridView(Context context) {
        super(context);
    }

    public AutoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // 64dp in pixels. At density 2.0 this gives 128 px, and a width of 1080 px holds 1080 /
        // 128 = 8 columns; a width of 0 leaves the count unchanged.
        int minColumn = (int) (MIN_COLUMN_DP * getResources().getDisplayMetrics().density);
        if (width > 0 && minColumn > 0) {
            setNumColumns(Math.max(1, width / minColumn));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
