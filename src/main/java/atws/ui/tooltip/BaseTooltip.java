/*
 * Shows a tooltip as an overlay on a FrameLayout root. The constructor builds a full-size
 * container, the content view and the highlight view through overridable factory methods. show
 * clears the container, places the highlight exactly over the anchor's visible rectangle, places
 * the content next to it by gravity and adds the container to the root. dismiss detaches the
 * container and records the dismissal on the TooltipType, so a tooltip that was never shown is
 * never marked dismissed.
 */
package atws.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import atws.app.R;

public class BaseTooltip
{
	private final View highlightView;
	private final FrameLayout container;
	private final View contentView;
	private final boolean fullWidth;
	private final int gravity;
	private final TooltipType type;

	protected View getContentView()
	{
		return contentView;
	}

	protected int getGravity()
	{
		return gravity;
	}

	public BaseTooltip( Context context, int resId, Drawable highlightDrawable, int color, int gravity, boolean fullWidth, TooltipType type, final boolean canBeCancelled )
	{
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		container = new FrameLayout( context );
		container.setLayoutParams( lp );

		// Any touch on the full-screen container dismisses the tooltip; the return value decides
		// if the touch is consumed, so with canBeCancelled false the touch can still reach the
		// views beneath.
		container.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				dismiss();
				return canBeCancelled;
			}
		} );

		contentView = createContentView( context, resId );
		highlightView = createHighlightView( context, highlightDrawable, color, gravity );
		this.fullWidth = fullWidth;
		this.gravity = gravity;
		this.type = type;
	}

	protected View createContentView( Context context, int resId )
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		return inflater.inflate( resId, null );
	}

	protected Rect getAnchorRect( View anchor )
	{
		Rect r = new Rect();
		anchor.getGlobalVisibleRect( r );
		return r;
	}

	protected View createHighlightView( Context context, Drawable highlightDrawable, int color, int gravity )
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate( R.layout.tooltip_highlight, null );

		ImageView highlightImage = (ImageView) view.findViewById( R.id.highlight );
		if( highlightDrawable != null )
		{
			highlightImage.setImageDrawable( highlightDrawable );
		}

		return view;
	}

	public final void show( FrameLayout rootView, View anchor )
	{
		container.removeAllViews();

		Rect anchorRect = getAnchorRect( anchor );
		Rect parentRect = new Rect();
		rootView.getGlobalVisibleRect( parentRect );
		int parentWidth = rootView.getWidth();
		int parentHeight = rootView.getHeight();

		// Anchor coordinates are global, so subtracting the root's global left and top turns them
		// into margins inside the root.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( anchorRect.width(), anchorRect.height() );
		lp.leftMargin = anchorRect.left - parentRect.left;
		lp.topMargin = anchorRect.top - parentRect.top;

		container.addView( highlightView, lp );

		// A full-width tooltip fills the root; otherwise it is two thirds of the root width and
		// wraps its height, for example (1000 / 3) * 2 = 666 pixels.
		lp = new FrameLayout.LayoutParams( fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : ( parentWidth / 3 ) * 2, fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT );

		if( !fullWidth )
		{
			switch( gravity & Gravity.HORIZONTAL_GRAVITY_MASK )
			{
				case Gravity.LEFT:
					lp.leftMargin = anchorRect.left - parentRect.left;
					break;
				case Gravity.RIGHT:
					lp.rightMargin = parentRect.right - anchorRect.right;
					break;
				case Gravity.CENTER_HORIZONTAL:
					// center on the anchor, limiting the width so the tooltip stays inside the parent
					int d = anchorRect.centerX() - parentRect.centerX();
					// Example for a root spanning 0 to 1000 and an anchor centered at 200: d is
					// -300, so leftMargin becomes -300 and d becomes 200. The width 666 is then
					// capped at 400, which keeps the centered tooltip between 0 and 400, around
					// the anchor.
					if( d < 0 )
					{
						lp.leftMargin = d;
						d += parentRect.width() / 2;

						if( lp.width > d * 2 )
						{
							lp.width = d * 2;
						}
					}
					else if( d > 0 )
					{
						lp.rightMargin = d * -1;
						d = ( parentRect.width() / 2 ) - d;

						if( lp.width > d * 2 )
						{
							lp.width = d * 2;
						}
					}
					break;
			}

			switch( gravity & Gravity.VERTICAL_GRAVITY_MASK )
			{
				// TOP gravity puts the content's top edge at the anchor's bottom edge, so the
				// tooltip appears below the anchor.
				case Gravity.TOP:
					lp.topMargin = anchorRect.bottom - parentRect.top;
					break;
				// BOTTOM gravity sets the bottom margin so that the content's bottom edge sits at
				// the anchor's top edge, which places the tooltip above the anchor.
				case Gravity.BOTTOM:
					lp.bottomMargin = parentHeight - ( anchorRect.top - parentRect.top );
					break;
			}

			// The content may not be wider than the room the horizontal margins leave; negative
			// margins from centering widen that room rather than shrink it.
			int maxWidth = parentWidth - lp.leftMargin - lp.rightMargin;
			if( maxWidth < lp.width )
			{
				lp.width = maxWidth;
			}
			lp.gravity = gravity;
		}
		container.addView( contentView, lp );
		rootView.addView( container );
	}

	public final void dismiss()
	{
		ViewParent parent = container.getParent();
		// Only a container that is attached gets removed and marked dismissed, so calling dismiss
		// twice, or before show, records nothing extra.
		if( parent != null )
		{
			( (ViewGroup) parent ).removeView( container );
			type.markDismissed();
		}
	}
}
