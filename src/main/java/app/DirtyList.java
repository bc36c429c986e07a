/*
 * Wraps a copy-on-write list with a change flag: the overridden add, addAll, addIfAbsent, remove,
 * removeAll and clear methods set it after delegating to the base list, isDirty reads it, and
 * clearDirty or setDirty reset it. The flag is an AtomicBoolean, so other threads see it without
 * locking.
 */
package app;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * defines a list that keeps a dirty flag. when list contents are changed, the dirty flag is 
 * updated to reflect a modification occurred.
 * note: history is not kept with this, only a flag.
 */
public class DirtyList<T>
    extends CopyOnWriteArrayList<T>
{
    /**
     * Starts false unless a constructor copies or sets it.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();

    public DirtyList()
    {
        super();
    }

    /**
     * Copies the elements and the other list's flag, so a copy of a dirty list is dirty too.
     */
    public DirtyList(DirtyList<T> other)
    {
        super(other);
        this.dirty.set(other.dirty.get());
    }

    /**
     * Elements taken from a plain collection do not count as a change, so the list starts clean.
     */
    public DirtyList(Collection<T> c)
    {
        super(c);
    }

    /**
     * Starts empty with the given flag, e.g. true makes an empty list count as changed.
     */
    public DirtyList(boolean initialDirtyState)
    {
        this.dirty.set(initialDirtyState);
    }

    public boolean isDirty()
    {
        return this.dirty.get();
    }

    public void clearDirty()
    {
        this.dirty.set(false);
    }

    public void setDirty(boolean value)
    { 
        this.dirty.set(value); 
    } 
     
    private void markDirty()
    { 
        this.dirty.set(true); 
    }

    @Override
    public boolean add(T o)
    {
        boolean ret = super.add(o);
        markDirty();

        return ret;
    }

    @Override
    public void add(int col, T e)
    {
        super.add(col, e);
        markDirty();
    }

    @Override
    public boolean addAll(Collection<? extends T> c)
    {
        boolean ret = super.addAll(c);

        // Adding an empty collection returns false and leaves the flag as it was.
        if(ret)
            markDirty();

        return ret;
    }

    @Override
    public boolean addAll(int col, Collection<? extends T> c)
    {
        boolean ret = super.addAll(col, c);

        if(ret)
            markDirty();

        return ret;
    }

    @Override
    public boolean addIfAbsent(T t)
    {
        boolean added = super.addIfAbsent(t);

        if(added)
            markDirty();

        return added;
    }

    @Override
    public int addAllAbsent(Collection<? extends T> c)
    {
        int added = super.addAllAbsent(c);

        markDirty();

        return added;
    }

    @Override
    public T remove(int col)
    {
        T ret = super.remove(col);
        if (ret != null)
            markDirty();

        return ret;
    }

    @Override
    public boolean remove(Object o)
    {
        boolean ret = super.remove(o);

        if (ret)
            markDirty();

        return ret;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean ret = super.removeAll(c);

        if (ret)
            markDirty();

        return ret;
    }

    @Override
    public void clear()
    {
        // The flag is set only when a non-empty list is emptied; clearing an empty list leaves it
        // unchanged.
        boolean empty = this.isEmpty();

        super.clear();

        if(empty != this.isEmpty())
            markDirty();
    }
}
