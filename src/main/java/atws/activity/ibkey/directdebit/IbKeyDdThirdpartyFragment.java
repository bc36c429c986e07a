/*
 * Bottom-sheet dialog that inflates a layout with one action button and reports its click to a
 * listener, passing itself so the listener can dismiss it.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

public class IbKeyDdThirdpartyFragment extends BottomSheetDialogFragment
{

    /**
     * A plain field, so after the system recreates the dialog it is null until setListener is
     * called again, and clicks are ignored in the meantime.
     */
    private OnActionButtonClickListener m_listener;

    public interface OnActionButtonClickListener
    {
        void onActionButtonClicked( IbKeyDdThirdpartyFragment fragment );
    }

    public void setListener( OnActionButtonClickListener listener )
    {
        m_listener = listener;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.ibkey_directdebit_thirdparty_dialog, container, false );
        View actionButton = v.findViewById( R.id.actionButton );
        actionButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( m_listener != null )
                {
                    m_listener.onActionButtonClicked( IbKeyDdThirdpartyFragment.this );
                }
            }
        } );
        return v;
    }

}
