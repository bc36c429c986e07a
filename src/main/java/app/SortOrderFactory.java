/*
 * Orders CounterSource items from one ObjectVector by the chains that form when an item's ask
 * equals another item's bid. On the first compare every item is indexed by bid, and each item's
 * chain of asks is stored as its history, with a level capped at 2. Items that share an ask are
 * ordered by priority. An active item that depends on a passive one sorts after it. Two active
 * items are compared through the first shared id in their histories.
 */
package app;

import java.util.Enumeration;
import java.util.Hashtable;

public class SortOrderFactory {

    public static ElementComparator createComparator(ObjectVector items) {
        return new DependencyComparator(items);
    }

    public static class DependencyComparator implements ElementComparator {

        /**
         * Filled by the first compare and never rebuilt, so items added or changed afterwards are
         * not reflected.
         */
        private Hashtable index; // Long->CounterSource
        private final ObjectVector items;

        DependencyComparator(ObjectVector items) {
            this.items = items;
        }

        void buildIndex() {
            index = new Hashtable(items.size());
            for (int i = 0; i < items.size(); i++) {
                CounterSource counter = (CounterSource)items.get(i);
                index.put(counter.getBid(), counter);
            }
            linkDependencies(index);
        }

        private static void linkDependencies(Hashtable index) {
            if(index==null) {
                return;
            }

            ObjectVector chain = new ObjectVector(10);
            Enumeration keys = index.keys();
            while(keys.hasMoreElements()) {
                CounterSource counter = (CounterSource) index.get(keys.nextElement());
                counter.setLevel(0);
                counter.setHistory(null);
                chain.removeAllElements();
                Long key = counter.getAsk();
                // Follows ask links until an ask is null or names an id with no indexed item; that
                // last id is still recorded.
                while(key!=null) {
                    chain.add(key);
                    CounterSource parent = (CounterSource) index.get(key);
                    key = parent==null? null : parent.getAsk();
                }

                if(chain.size()>0) {
                    Long[] history = new Long[chain.size()];
                    chain.toArray(history);
                    counter.setHistory(history);
                    CounterSource topParent = (CounterSource) index.get(history[history.length-1]);
                    // Example: bid 1 asks 2, bid 2 asks 3, and 3 is not indexed. Item 1's history
                    // is then [2,3] and its level is min(2, 2-1)=1. If an item with bid 3 and no
                    // ask existed, the level would be min(2, 2)=2.
                    counter.setLevel(Math.min(2, topParent!=null? history.length : history.length - 1));
                }
            }
        }

        @Override
        public int compare(Object o, Object o1) {
            if (index == null) {
                buildIndex();
            }

            CounterSource left = (CounterSource) o;
            CounterSource right = (CounterSource) o1;

            int cmp = 0; // sort equal by default
            // Items with equal bids compare as 0.
            if (!LogUtils.equalsNullSafe(left.getBid(), right.getBid())) {
                if(LogUtils.equalsNullSafe(left.getAsk(), right.getAsk())) {
                    return compareByPriority(left, right);
                }

                if(left.isActive()^right.isActive()) {

                    CounterSource passive = left.isActive()? right : left;
                    CounterSource active = left.isActive()? left : right;
                    // The active item's history holds the passive bid, so the active one sorts
                    // after the passive one.
                    if(CollectionUtils.indexOfElement(active.getHistory(), passive.getBid())>-1) {
                        // active depends on passive
                        
                        cmp = left.isActive()? 1 : -1;
                    } else {

                        // compare against the indexed parent of the active item
                        CounterSource parent = findIndexedParent(active);

                        // Otherwise the passive item is weighed against the active item's farthest
                        // indexed ancestor, or against the active item itself when none is
                        // indexed.
                        cmp = compareByPriority(passive==left? left : parent, passive==right? right : parent);
                    }
                } else if(left.isActive() && right.isActive()) {
                    Long[] h1 = left.getHistory();
                    Long[] h2 = right.getHistory();
                    Long[] big = h1.length>=h2.length? h1 : h2;
                    Long[] small = big==h1? h2 : h1;
                    int bigIdx = -1;
                    int smallIdx;
                    // Finds the first id in the shorter history that also occurs in the longer
                    // one.
                    for (smallIdx = 0; smallIdx < small.length; smallIdx++) {
                        bigIdx = CollectionUtils.indexOfElement(big, small[smallIdx]);
                        if(bigIdx>-1) {
                            break;
                        }
                    }
                    if(smallIdx >= small.length) {
                        smallIdx = -1; // no common ancestor
                    }
                    if(smallIdx>-1) {
                        // b1 and b2 are the ids one step below the shared id on each side, or an
                        // item's own bid when the shared id is its direct ask. Example: left
                        // history [5,9], right history [9]; small is [9] and 9 sits at bigIdx 1.
                        // So b1 is right's bid, b2 is 5, and item 5 is compared with right.
                        int sIdx = smallIdx-1>-1? smallIdx-1 : -1;
                        Long b1 = sIdx> -1? small[sIdx] : small==h1? left.getBid() : right.getBid();
                        int bIdx = bigIdx-1>-1? bigIdx-1 : -1;
                        Long b2 = bIdx> -1? big[bIdx] : big==h1? left.getBid() : right.getBid();

                        CounterSource first = (CounterSource) (left.getHistory()==small? index.get(b1) : index.get(b2));
                        CounterSource second = (CounterSource) (right.getHistory()==small? index.get(b1) : index.get(b2));
                        if(second==first) {
                            // Both sides resolved to the same item, or to none. Example: left bid
                            // 5 with history [9] against right history [5,9] gives -1, so the
                            // shorter chain sorts first.
                            return h1.length<=h2.length? -1 : 1; // less depends more
                        } else {
                            return compareByPriority(first, second);
                        }
                    } else {
                        CounterSource first = findIndexedParent(left);
                        CounterSource second = findIndexedParent(right);
                        return compareByPriority(first, second);
                    }
                }
            }

            return cmp;
        }

        protected int compareByPriority(CounterSource first, CounterSource second) {
            // A null last counts as 0. The larger last sorts first, so 20 comes before 10; on a
            // tie, the larger bid sorts first.
            long lastmodif1 = first.getLast() == null ? 0 : first.getLast();
            long lastmodif2 = second.getLast() == null ? 0 : second.getLast();
            if (lastmodif1 == lastmodif2) {
                lastmodif1 = first.getBid();
                lastmodif2 = second.getBid();
            }
            return lastmodif1 == lastmodif2 ? 0 : lastmodif1 < lastmodif2 ? 1 : -1; // sort equal by default
        }

        private CounterSource findIndexedParent(CounterSource item) {
            Long[] history = item.getHistory();
            if(history==null) {
                return item;
            }

            CounterSource parent = item;
            for (int i = history.length-1; i > -1; i--) {
                Long id = history[i];
                CounterSource candidate = (CounterSource) index.get(id);
                if(candidate!=null) {
                    parent = candidate;
                    break;
                }
            }

            return parent;
        }
    }

}
