/*
 * Sets up the save and discard buttons found under a parent view. Each button that exists gets its
 * optional text. It is shown with a click handler only when its runnable is non-null, and hidden
 * otherwise. Either button may be missing from the layout, in which case its field is null and
 * nothing is set up for it.
 */
package atws.activity.base;

import android.view.View;
import android.widget.Button;

import app.LogUtils;

import atws.shared.AppResources;

public class SaveDiscardButtons
{
    private final Button saveButton;
    private final Button discardButton;

    public SaveDiscardButtons( View parent, CharSequence saveButtonText,
                               final Runnable onSave, CharSequence discardButtonText, final Runnable onDiscard )
    {
        saveButton = (Button)parent.findViewById( AppResources.ViewIds.saveButton );
        if( saveButton != null )
        {
            // Null or empty text keeps the text the button already has from the layout.
            if( LogUtils.isNotEmpty( saveButtonText ) )
            {
                saveButton.setText( saveButtonText );
            }
            saveButton.setVisibility( onSave != null ? View.VISIBLE : View.GONE );
            if( onSave != null )
            {
                saveButton.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View v )
                    {
                        onSave.run();
                    }
                });
            }
        }

        discardButton = (Button)parent.findViewById( AppResources.ViewIds.discardButton );
        if( discardButton != null )
        {
            if( LogUtils.isNotEmpty( discardButtonText ) )
            {
                discardButton.setText( discardButtonText );
            }
            discardButton.setVisibility( onDiscard != null ? View.VISIBLE : View.GONE );
            if( onDiscard != null )
            {
                discardButton.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View v )
                    {
                        onDiscard.run();
                    }
                });
            }
        }
    }

}
