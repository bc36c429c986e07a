/*
 * Binds a name to a tag definition: select parses text into a FixTag through that definition, and
 * applyTo adds the result to a message.
 */
package app;

import messages.Message2;
import messages.core.FixTag;
import messages.core.FixTags;

public abstract class NamedSelector
{
    private final String name;
    private final FixTags.TagDefinition source;
    
    public int getCount()
    {
        // Returns the tag number of the definition.
        return this.source.getTag();
    }
    
    public NamedSelector(String name, FixTags.TagDefinition source)
    {
        this.name = name;
        this.source = source;
    }

    public FixTag select(String value)
    {
        return this.source.parseValue(value);
    }

    public void applyTo(Message2 message, FixTag value)
    {
        message.addField(value);
    }


}
