/*
 * Extends the descriptor with enabled, can-disable and mta-enabled flags plus fixed mta and sso
 * values, and applies incoming update requests to them. NULL_CONFIGURATION is a shared placeholder
 * with the empty key: its enabled and mta-enabled setters and addPropertyBounds do nothing, its
 * getters give false, null or an empty map, and its applyUpdate accepts any request. copy and
 * duplicate both return a deep copy that carries every flag across. applyUpdate changes state only
 * when the request's key equals this configuration's type.
 */
package app.config;

import java.util.Collections;
import java.util.Map;

import app.core.message.InternedKey;
import app.core.message.SubscriptionRequest.SetConfigurationRequest;
import app.core.protocol.MessageTypes;

public class FyiConfiguration extends ConfigurationDescriptor
{

	public static final FyiConfiguration NULL_CONFIGURATION = new FyiConfiguration( InternedKey.EMPTY, false )
	{

		@Override
		public Map< PropertyType, PropertyBounds > getPropertyBounds()
		{
			// The empty map from Collections is immutable; the overridden applyUpdate never writes
			// to it, which keeps puts on it from throwing.
			return Collections.EMPTY_MAP;
		}

		@Override
		public void addPropertyBounds( Map< PropertyType, PropertyBounds > propertyBounds )
		{
		}

		@Override
		public String toString()
		{
			return "FYIConfigurationDescriptor NULL";
		}

		@Override
		public void setEnabled( boolean enabled )
		{
		}

		@Override
		public void setMtaEnabled( boolean mtaEnabled )
		{
		}

		@Override
		public boolean getEnabled()
		{
			return false;
		}

		@Override
		public boolean getMtaEnabled()
		{
			return false;
		}

		@Override
		public boolean getMta()
		{
			return false;
		}

		@Override
		public boolean applyUpdate( SetConfigurationRequest request )
		{
			return true;
		}

		@Override
		public String getSso()
		{
			return null;
		}
	};

	private boolean		enabled;
	private boolean		canDisable;
	private boolean		mtaEnabled;
	private final boolean	mta;
	private final String	sso;

	/**
	 * Redirects the base copy to duplicate, so copying or cloning a FyiConfiguration yields a
	 * FyiConfiguration with its flags rather than a bare descriptor.
	 */
	@Override
	public ConfigurationDescriptor copy()
	{
		return duplicate();
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	public void setMtaEnabled( boolean mtaEnabled )
	{
		this.mtaEnabled = mtaEnabled;
	}

	public void setCanDisable( boolean canDisable )
	{
		this.canDisable = canDisable;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public boolean getCanDisable()
	{
		return canDisable;
	}

	public boolean getMtaEnabled()
	{
		return mtaEnabled;
	}

	public boolean getMta()
	{
		return mta;
	}

	public String getSso()
	{
		return sso;
	}

	/**
	 * mta defaults to false and sso to null.
	 */
	public FyiConfiguration( InternedKey aType, boolean mtaEnabled )
	{
		this( aType, mtaEnabled, false, null );
	}

	public FyiConfiguration( InternedKey aType, boolean mtaEnabled, boolean mta, String sso )
	{
		super( aType );
		this.mtaEnabled = mtaEnabled;
		this.mta = mta;
		this.sso = sso;
	}

	/**
	 * Takes the type and puts all of the descriptor's bounds entries into this map; the bounds
	 * objects themselves are shared, not copied here.
	 */
	public FyiConfiguration( ConfigurationDescriptor descriptor, boolean mtaEnabled, boolean mta, String sso )
	{
		this( descriptor.getType(), mtaEnabled, mta, sso );
		addPropertyBounds( descriptor.getPropertyBounds() );
	}

	public InternedKey getKey()
	{
		return getType();
	}

	public InternedKey getInternedKey()
	{
		return getType();
	}

	public Map< PropertyType, PropertyBounds > getBounds()
	{
		return getPropertyBounds();
	}

	/**
	 * Whether the configuration can be disabled.
	 */
	public boolean getSubtype()
	{
		return getCanDisable();
	}

	public FyiConfiguration duplicate()
	{
		// super.copy runs the base deep copy directly; calling copy here would dispatch back into
		// duplicate and recurse without end.
		final ConfigurationDescriptor descriptor = super.copy();
		final FyiConfiguration copy = new FyiConfiguration( descriptor, mtaEnabled, mta, sso );
		// enabled and canDisable are not constructor arguments, so they are set on the new object
		// afterwards.
		copy.setEnabled( enabled );
		copy.setCanDisable( canDisable );
		return copy;
	}

	@Override
	public String toString()
	{
		return "FYIConfiguration [enabled=" + getEnabled() + ", canDisable=" + getCanDisable() + ", " + "mta=" + getMta() + ", sso=" + getSso() + ", descriptor=[" + super.toString() + "] ]";
	}

	/**
	 * Returns true whenever the request targets this type, even if it carries none of the checked
	 * properties; it returns false for null or another key. Each part changes only when its
	 * property is present in the request, and absent ones keep their current value.
	 */
	public boolean applyUpdate( SetConfigurationRequest update )
	{
		if ( update != null && update.getKey().equals( getType() ) )
		{
			if ( update.hasValue( MessageTypes.ALT_ACK_TYPE ) )
				enabled = update.isRead();

			if ( update.hasValue( MessageTypes.HEADER_TYPE ) )
				mtaEnabled = update.isVisible();

			if ( update.hasValue( MessageTypes.PC_TYPE ) && update.hasValue( MessageTypes.PB_TYPE ) )
			{
				// Example: if the stored bounds for the topic have step 0.5 and the request's
				// source has min 1, max 10 and step 2, the result is min 1, max 10, step 0.5, so
				// the current step is kept. With no stored entry, the source object is stored as
				// it is.
				final PropertyBounds currentBounds = getPropertyBounds().get( update.getTopic() );
				final PropertyBounds bounds = currentBounds == null ? update.getSource() : new PropertyBounds( update.getSource().getMin(), update.getSource().getMax(), currentBounds.getStep() );
				getPropertyBounds().put( update.getTopic(), bounds );
			}

			return true;
		}
		return false;
	}
}
