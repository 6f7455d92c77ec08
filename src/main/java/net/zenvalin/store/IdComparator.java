/*
 * Orders Integer ids so that those above 1073741823 (0x3FFFFFFF) come first, with each group in
 * ascending order; listIds uses it to sort its results.
 */
package net.zenvalin.store;

import java.util.Comparator;

public class IdComparator implements Comparator {
    // ids above 1073741823 sort before all others
    public int compareIds(Integer num, Integer num2) {
        int i = -1;
        if (num != null && num2 != null) {
            if (num.intValue() <= 1073741823 || num2.intValue() > 1073741823) {
                i = num.intValue() <= 1073741823 && num2.intValue() > 1073741823 ? 1
                        : num.intValue() - num2.intValue();
            }
        } else if (num == num2) {
            i = 0;
        } else if (num != null) {
            i = 1;
        }
        return i;
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareIds((Integer) obj, (Integer) obj2);
    }
}
