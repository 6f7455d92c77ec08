/*
 * Orders Integer ids by their position in a map of id to position; ids with no position sort last,
 * and without a map the ids compare numerically.
 */
package net.zenvalin.android.clnt.service;

import java.util.Comparator;

public class OrderComparator implements Comparator {

	private java.util.Hashtable order = null;
	
	public OrderComparator(java.util.Hashtable order) {
		this.order = order;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareByOrder((Integer)o1, (Integer)o2);
	}

	public int compareByOrder(Integer filedid1, Integer filedid2) {
		int result = 0;
		// Null ids are treated as 0.
		Integer id1 = (null == filedid1) ? 0 : filedid1;
		Integer id2 = (null == filedid2) ? 0 : filedid2;
		if(null == order) {
			result = id1 - id2;
		} else {
			Integer order1 = (Integer)order.get(id1);
			Integer order2 = (Integer)order.get(id2);
			if(null == order1 || null == order2) {
				// Ids without a stored position go last
				if(order1 != order2) {
					// With positions {5:0, 9:1}, comparing 7 with 5 gives 1, so 7 goes after 5;
					// two ids without positions compare equal.
					result = (null == order1 ? 1 : -1);
				}
			}
			else {
				result = order1 - order2;
			}
		}
		return result;
	}
	
	void setOrder(java.util.Hashtable order) {
		this.order = order;
	}
}
