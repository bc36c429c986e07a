/*
 * Dispatches parsed JSON messages to processors registered by message type, passing a
 * caller-supplied context through. handleMessage checks the version, resolves the type text and
 * calls the matching processor. A missing version, an unresolved or unregistered type and any
 * thrown exception are each logged and passed to the subclass's handleError. A later registration
 * for the same type replaces the earlier processor.
 */
package app.core.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.core.AppContext;
import app.core.Reporter;
import app.core.protocol.CommandRegistry;
import app.core.protocol.MessageTypeRegistry;
import app.core.protocol.MessageTypes;

public abstract class MessageHandler< T >
{
	/**
	 * Lookups rely on the TypedKey's equals and hashCode.
	 */
	private final Map< TypedKey, MessageProcessor< T > > processors = new HashMap<>();

	private static Reporter getLogger()
	{
		return AppContext.getInstance().getLogger();
	}

	protected void registerProcessor( TypedKey msgType, MessageProcessor< T > processor )
	{
		getLogger().logError( "json message handler, registering processor type " + msgType.getName() + "/" + processor.getClass() );
		this.processors.put( msgType, processor );
	}

	/**
	 * Version is required first. The type is resolved by code; a numeric code that a command uses
	 * resolves as that command, whose name is written into params as the session value. Every
	 * failure calls handleError.
	 */
	public void handleMessage( JSONObject json, T context )
	{
		try
		{
			if ( getLogger().isEnabled() )
				getLogger().logError( "json message handler, object received: " + json );

			if ( json.has( MessageTypes.VERSION_TYPE.getName() ) )
			{
				// A non-numeric version throws, and the catch block below turns that into
				// handleError.
				final int version = json.getInt( MessageTypes.VERSION_TYPE.getName() );
				/*
				 * Select the message handler based on the type.
				 */
				final String sType = json.getString( MessageTypes.TEXT_TYPE.getName() );

				MessageTypeRegistry.MessageType type = sType != null ? MessageTypeRegistry.MessageType.fromCode( sType ) : null;

				// Example: text starting with a digit, such as "12", is tried as a numeric command
				// even when fromCode matched it. Other text falls back to commands only when
				// fromCode finds nothing. If no command matches, the type keeps the fromCode
				// result.
				if ( sType != null && ( type == null || Character.isDigit( sType.charAt( 0 ) ) ) )
				{
					final CommandRegistry.Command command = CommandRegistry.Command.fromNumeric( sType );
					if ( command != null )
					{
						// The cast throws if the command's group is not a MessageType, and the
						// catch block below handles it.
						type = (MessageTypeRegistry.MessageType) command.getGroup();
						final JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject( json );
						if ( params != null )
							params.put( MessageTypes.SESSION_TYPE.getName(), command.getName() );
					}
				}

				if ( type != null )
				{
					MessageProcessor< T > handler = this.processors.get( type );
					if ( handler != null )
					{
						// The boolean that process returns is not checked here.
						handler.process( json, version, context );
					}
					else
					{
						final String errorMsg = "json message handler, unknown type received: " + sType + ", message " + json;
						getLogger().logWarning( errorMsg );
						handleError( errorMsg, context );
					}
				}
				else
				{
					final String errorMsg = "json message handler, empty message type received " + json;
					getLogger().logWarning( errorMsg );
					handleError( errorMsg, context );
				}
			}
			else
			{
				final String errorMsg = "json message handler, message doesn't have a version " + json;
				getLogger().logWarning( errorMsg );
				handleError( errorMsg, context );
			}
		}
		catch ( Exception e )
		{
			getLogger().reportException( e );
			// The message of the exception may be null, so handleError can receive null.
			handleError( e.getMessage(), context );
		}
	}

	protected abstract void handleError( String errorMsg, T context );

	public interface MessageProcessor< T >
	{
		boolean process( JSONObject json, int version, T context );
	}
}
