/*
 * Orders HashMap rows by the value stored under one key. Rows whose value is null or not
 * Comparable sort after all the others. TimeZones sorts its zone rows with the key "offset".
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import java.util.Comparator;
import java.util.HashMap;

class TimeZoneComparator implements Comparator {
  private String sortKey;

  public TimeZoneComparator(String sortKey) {
    this.sortKey = sortKey;
  }

  private boolean isComparable(Object object) {
    return object != null && object instanceof Comparable;
  }

  public int compareByKey(HashMap leftMap, HashMap rightMap) {
    Object leftValue = leftMap.get(sortKey);
    Object rightValue = rightMap.get(sortKey);
    int result = 0;
    // For example, a left value of null with a right value of 5 gives 1, so the left row goes
    // after. Two non-comparable values give 0.
    if (!isComparable(leftValue))
      result = !isComparable(rightValue) ? 0 : 1;
    else if (!isComparable(rightValue))
      result = -1;
    else
      result = ((Comparable) leftValue).compareTo(rightValue);
    return result;
  }

  @Override
  public int compare(Object left, Object right) {
    // Both arguments must be HashMaps, or the cast throws ClassCastException.
    return compareByKey((HashMap) left, (HashMap) right);
  }
}
