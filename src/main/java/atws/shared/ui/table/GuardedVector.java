/*
 * Wraps RowList so that each overridden mutating method first calls ViewUtils.checkAccess() and
 * only then hands the same arguments to the inherited implementation, returning its result
 * unchanged. Reads are not overridden and go straight to RowList. newFactory packages the class as
 * a DefaultRowProvider.RowFactory, so a row provider built with that factory fills guarded lists
 * instead of plain RowLists.
 */
package atws.shared.ui.table;

import java.util.Collection;

import app.ObjectVector;
import app.rows.DefaultRowProvider;
import app.rows.RowList;
import atws.shared.util.ViewUtils;

// RowList that runs ViewUtils.checkAccess() before every modification
public class GuardedVector extends RowList {

    @Override
    public void addAllFrom(ObjectVector vector) {
        // The check comes before the super call, so if checkAccess throws, the list is left
        // exactly as it was and the caller sees the exception instead of a partial change.
        ViewUtils.checkAccess();
        super.addAllFrom(vector);
    }

    @Override
    public boolean add(Object o) {
        ViewUtils.checkAccess();
        return super.add(o);
    }

    @Override
    public boolean remove(Object o) {
        ViewUtils.checkAccess();
        return super.remove(o);
    }

    @Override
    public void add(int i, Object obj) {
        ViewUtils.checkAccess();
        super.add(i, obj);
    }

    /**
     * Being synchronized, the check and the whole bulk insert run while holding this list's
     * monitor, so other synchronized calls on the same list cannot interleave between them.
     */
    @Override
    public synchronized boolean addAll(Collection col) {
        ViewUtils.checkAccess();
        return super.addAll(col);
    }

    @Override
    public synchronized boolean addAll(int i, Collection col) {
        ViewUtils.checkAccess();
        return super.addAll(i, col);
    }

    @Override
    public synchronized void addElement(Object obj) {
        ViewUtils.checkAccess();
        super.addElement(obj);
    }

    @Override
    public void clear() {
        ViewUtils.checkAccess();
        super.clear();
    }

    @Override
    public synchronized void insertElementAt(Object obj, int i) {
        ViewUtils.checkAccess();
        super.insertElementAt(obj, i);
    }

    @Override
    public synchronized Object remove(int i) {
        ViewUtils.checkAccess();
        return super.remove(i);
    }

    @Override
    public synchronized boolean removeAll(Collection col) {
        ViewUtils.checkAccess();
        return super.removeAll(col);
    }

    @Override
    public synchronized void removeAllElements() {
        ViewUtils.checkAccess();
        super.removeAllElements();
    }

    @Override
    public synchronized boolean removeElement(Object obj) {
        ViewUtils.checkAccess();
        return super.removeElement(obj);
    }

    @Override
    public synchronized void removeElementAt(int i) {
        ViewUtils.checkAccess();
        super.removeElementAt(i);
    }

    /**
     * Range removal is protected but still modifies contents, so it goes through the same check as
     * the public removals.
     */
    @Override
    protected void removeRange(int i, int j) {
        ViewUtils.checkAccess();
        super.removeRange(i, j);
    }

    @Override
    public synchronized boolean retainAll(Collection col) {
        ViewUtils.checkAccess();
        return super.retainAll(col);
    }

    @Override
    public synchronized Object set(int i, Object obj) {
        ViewUtils.checkAccess();
        return super.set(i, obj);
    }

    @Override
    public synchronized void setElementAt(Object obj, int i) {
        ViewUtils.checkAccess();
        super.setElementAt(obj, i);
    }

    /**
     * Resizing can drop trailing elements or add new ones, so it is treated as a modification and
     * checked like the others.
     */
    @Override
    public synchronized void setSize(int i) {
        ViewUtils.checkAccess();
        super.setSize(i);
    }

    /**
     * Each call to create() on the returned factory builds a new, empty GuardedVector, so separate
     * lists never share contents.
     */
    public static DefaultRowProvider.RowFactory newFactory() {
        return new DefaultRowProvider.RowFactory() {
            @Override
            public RowList create() {
                return new GuardedVector();
            }
        };
    }
}
