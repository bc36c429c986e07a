/*
 * Collects unique subscription strings in a hash set and renders them as one key string. Equality
 * and hash follow the set's contents. EMPTY ignores all additions, and mergeFrom skips both EMPTY
 * and null.
 */
package app.market;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SubscriptionSet {
  public static final SubscriptionSet EMPTY = new SubscriptionSet() {
    @Override
    public void add(String value) {
    }

    @Override
    public void addAll(Collection<String> values) {
    }
  };
  private Set<String> values = new HashSet<>();

  public SubscriptionSet() {
  }

  public SubscriptionSet(String... symbols) {
    this.values.addAll(Arrays.asList(symbols));
  }

  public void add(String value) {
    this.values.add(value);
  }

  public void addAll(Collection<String> others) {
    this.values.addAll(others);
  }

  public void mergeFrom(SubscriptionSet other) {
    if (other != null && other != EMPTY) {
      addAll(other.values);
    }
  }

  /**
   * Prefixes each value with a colon. For example, {A, B} gives ":A:B" or ":B:A", because a hash
   * set keeps no fixed order; an empty set gives "".
   */
  public String toKeyString() {
    StringBuilder result = new StringBuilder();
    for (String value : this.values) {
      result.append(":").append(value);
    }
    return result.toString();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof SubscriptionSet && this.values.equals(((SubscriptionSet) obj).values);
  }

  @Override
  public int hashCode() {
    return this.values.hashCode();
  }
}
