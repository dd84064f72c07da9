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

  /**
   * Null or non-Comparable values sort after comparable ones, and two such values compare equal. A
   * map lacking the key therefore sorts last.
   */
  public int compareByKey(HashMap leftMap, HashMap rightMap) {
    Object val1 = leftMap.get(sortKey);
    Object val2 = rightMap.get(sortKey);
    int result = 0;
    if (!isComparable(val1))
      result = !isComparable(val2) ? 0 : 1;
    else if (!isComparable(val2))
      result = -1;
    else
      result = ((Comparable) val1).compareTo(val2);
    return result;
  }

  @Override
  public int compare(Object object, Object object1) {
    return compareByKey((HashMap) object, (HashMap) object1);
  }
}
