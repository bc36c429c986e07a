/*
 * Keeps an ordered list of Integer values in a CopyOnWriteArrayList, and add stores a value only
 * when the list does not already contain it. The merging constructor and addAll pass each value
 * through add. add, addFlags and addAll return this so that calls can be chained.
 */
package marketdata;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of integer flags that keeps each value only once.
 */
public class Flags
{
    /**
     * One shared instance, so values added to it or cleared from it change it for every holder.
     */
    public static final Flags EMPTY = new Flags();

    private final List<Integer> values;

    /**
     * Returns the live list rather than a copy, so callers see later additions and can change the
     * contents.
     */
    public Collection<Integer> getValues()
    {
        return this.values;
    }

    public Flags()
    {
        this.values = new CopyOnWriteArrayList();
    }

    public Flags(Integer... initialValues)
    {
        this.values = (initialValues != null ? new CopyOnWriteArrayList(initialValues) : new CopyOnWriteArrayList());
    }

    public Flags(Flags source)
    {
        this.values = (source != null ? new CopyOnWriteArrayList(source.getValues()) : new CopyOnWriteArrayList());
    }

    /**
     * A null sources array and null entries are skipped. A value present in several sources is
     * kept once, at its first-seen position.
     */
    public Flags(Flags... sources)
    {
        this.values = new CopyOnWriteArrayList();

        if (sources != null)
        {
            for (Flags source : sources)
            {
                this.addFlags(source);
            }
        }
    }

    public Flags(Flags source, Collection<Integer> additionalValues)
    {
        this(source);

        addAll(additionalValues);
    }

    public Flags add(Integer value)
    {
        if (!values.contains(value))
        {
            values.add(value);
        }

        return this;
    }

    public Flags addFlags(Flags flags)
    {
        return (flags != null ? addAll(flags.getValues()) : this);
    }

    public Flags addAll(Collection<Integer> values)
    {
        if (values != null)
        {
            for (Integer next : values)
            {
                add(next);
            }
        }

        return this;
    }

    public void clear()
    {
        values.clear();
    }

    @Override
    public String toString()
    {
        String out;
        // An empty list prints as "[]"; otherwise the output looks like "Int Flags [3, 9]".
        if (this.values.isEmpty())
        {
            out = "[]";
        }
        else
        {
            StringBuilder buf = new StringBuilder(this.values.size() * 16);
            buf.append("Int Flags [");
            Iterator<Integer> i = this.values.iterator();
            while (i.hasNext())
            {
                buf.append(i.next().intValue());
                if (i.hasNext())
                {
                    buf.append(", ");
                }
            }
            buf.append(']');
            out = buf.toString();
        }
        return out;
    }
}
