/*
 * Draws the theme's list divider under each RecyclerView child except the last, across the padded
 * width, on top of the items. A child implementing DividerVisibility can hide its divider; any
 * other child always gets one.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] DIVIDER_ATTRS = new int[]{ android.R.attr.listDivider};

    private Drawable divider;

    public interface DividerVisibility {

        boolean isDividerVisible();
    }

    public ListDividerItemDecoration( Context context ) {

        final TypedArray styledAttributes = context.obtainStyledAttributes( DIVIDER_ATTRS );
        divider = styledAttributes.getDrawable( 0 );
        // The drawable is read before recycling, which frees the TypedArray for reuse.
        styledAttributes.recycle();
    }

    @Override
    public void onDrawOver( Canvas c, RecyclerView parent, RecyclerView.State state ) {

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // no divider below the last child
        for ( int i = 0; i < childCount - 1; i++ ) {
            View child = parent.getChildAt( i );
            if ( !( child instanceof DividerVisibility ) ||  (( DividerVisibility )child).isDividerVisible() ) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
    
                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height: a child ending at 200 px with a 4 px margin and a 2
                // px divider draws from 204 to 206.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
    
                divider.setBounds( left, top, right, bottom );
                divider.draw( c );
            }
        }
    }
}
