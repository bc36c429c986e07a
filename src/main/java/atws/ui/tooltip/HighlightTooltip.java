/*
 * Extends the base tooltip with a title and message card and an arrow that joins the highlight to
 * the card. The shape picks the highlight drawable, or none, and also changes the anchor
 * rectangle: a circle is squared, and the rectangle is stretched by the arrow height on the side
 * that faces the card. createHighlightView adds the arrow above or below the highlight image to
 * match the vertical gravity. The content view and the highlight view both get the card elevation.
 */
package atws.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.ViewUtils;

public class HighlightTooltip extends BaseTooltip
{
	private final HighlightShape shape;
	/**
	 * Read once when the class loads and used as both the arrow size and the extra room added to
	 * the anchor rectangle.
	 */
	private static final int arrowHeight = ResourceLookup.getDimensionPixels( R.dimen.tooltip_arrow_height );

	public static enum HighlightShape
	{
		CIRCULAR, RECTANGULAR, NONE
	}

	public HighlightTooltip( Context context, String title, String msg, int gravity, HighlightShape shape, TooltipType type, boolean canBeCancelled )
	{
		this( context, title, msg, gravity, shape, type, R.layout.text_tooltip, ViewUtils.getThemeColor( context, R.attr.colorAccent  ), canBeCancelled );
	}

	public HighlightTooltip( Context context, String title, String msg, int gravity, HighlightShape shape, TooltipType type, int tooltipResource, int color, boolean canBeCancelled )
	{
		// NONE passes a null drawable, so the highlight image keeps whatever its layout sets; this
		// tooltip is never full width.
		super(
				context,
				tooltipResource,
				shape == HighlightShape.NONE ? null : ResourceLookup.getDrawable( shape == HighlightShape.CIRCULAR ? R.drawable.highlight_circle : R.drawable.highlight_rectangle ),
				color,
				gravity,
				false,
				type,
				canBeCancelled );
		this.shape = shape;

		// The title, message and close views are each optional in the layout; any that is missing
		// is skipped.
		TextView titleView = (TextView) getContentView().findViewById( R.id.title );
		if( titleView != null )
		{
			titleView.setText( title );
		}
		TextView msgView = (TextView) getContentView().findViewById( R.id.message );
		if( msgView != null )
		{
			msgView.setText( msg );
		}

		View close = getContentView().findViewById( R.id.close_button );
		if( close != null )
		{
			close.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					dismiss();
				}
			} );
		}
	}

	@Override
	protected Rect getAnchorRect( View anchor )
	{
		Rect r = new Rect();
		anchor.getGlobalVisibleRect( r );
		if( shape == HighlightShape.CIRCULAR )
		{
			// shrink the longer side so the circle highlight fits a square
			if( r.height() > r.width() )
			{
				// Trims half of the difference from each end, for example 60 wide and 100 high
				// gives d 40, so top and bottom each move in by 20 to make 60 by 60; an odd
				// difference leaves the side one pixel longer.
				int d = ( r.height() - r.width() );
				r.top += d / 2;
				r.bottom -= d / 2;
			}
			else if( r.width() > r.height() )
			{
				int d = ( r.width() - r.height() );
				r.left += d / 2;
				r.right -= d / 2;
			}
		}

		// leave room for the arrow between the anchor and the tooltip
		switch( getGravity() & Gravity.VERTICAL_GRAVITY_MASK )
		{
			// The stretched rectangle sizes the highlight view, and BaseTooltip places the card
			// from it, so the arrow fits between the anchor and the card.
			case Gravity.TOP:
				r.bottom += arrowHeight;
				break;
			case Gravity.BOTTOM:
				r.top -= arrowHeight;
				break;
		}

		return r;
	}

	@Override
	protected View createContentView( Context context, int resId )
	{
		View view = super.createContentView( context, resId );
		view.setElevation( ResourceLookup.getDimensionPixels(R.dimen.card_item_elevation) );
		return view;
	}

	@Override
	protected View createHighlightView( Context context, Drawable highlightDrawable, int color, int gravity )
	{
		TriangleDrawable drawable = new TriangleDrawable( color );
		boolean isTop = ( gravity & Gravity.VERTICAL_GRAVITY_MASK ) == Gravity.TOP;

		// The root of tooltip_highlight must be a LinearLayout for this cast and for inserting the
		// arrow.
		LinearLayout view = (LinearLayout) super.createHighlightView( context, highlightDrawable, color, gravity );

		View arrow = new ImageView( context );
		drawable.setDirection( isTop ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH );
		( (ImageView) arrow ).setImageDrawable( drawable );

		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams( arrowHeight, arrowHeight );
		arrow.setLayoutParams( arrowParams );

		// For TOP gravity the arrow goes after the highlight image and points up at the anchor;
		// otherwise it goes before the image and points down.
		view.addView( arrow, isTop ? 1 : 0 );
		view.setElevation( ResourceLookup.getDimensionPixels(R.dimen.card_item_elevation) );

		return view;
	}
}
