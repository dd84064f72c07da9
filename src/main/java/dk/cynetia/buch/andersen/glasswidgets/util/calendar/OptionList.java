/*
 * Keeps two parallel lists of option values and labels, always added together so index i of each
 * belongs to the same option. They are returned as CharSequence arrays.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendar;

import java.util.ArrayList;
import java.util.List;

public class OptionList {
  private List values = new ArrayList();
  private List labels = new ArrayList();

  public OptionList() {
  }

  public void addOption(String val, String label, String defaultLabel) {
    // Options with a null or empty value are dropped, so both lists keep the same length.
    if (val == null || val.length() == 0) {
      return;
    }

    // A null or empty label is replaced by defaultLabel, which may itself be null.
    if (label == null || label.length() == 0) {
      label = defaultLabel;
    }
    values.add(val);
    labels.add(label);
  }

  public CharSequence[] getLabels() {
    // Builds a new array on each call, in insertion order.
    return (CharSequence[]) labels.toArray(new CharSequence[labels.size()]);
  }

  public CharSequence[] getValues() {
    return (CharSequence[]) values.toArray(new CharSequence[values.size()]);
  }

  public boolean isEmpty() {
    return values == null || values.isEmpty();
  }
}
