/*
 * Sort modes, each identified by a lowercase text label, with lookup from a label.
 */
package net.zenvalin.store;

public enum SortOrder {

    SortNone("none"),

    SortByName("sortbyname"),

    SortBySize("sortbysize"),

    SortByType("sortbytype"),

    SortByCDate("sortbycdate"),

    SortByMDate("sortbymdate");

    private String label;

    SortOrder(String label) {
        this.label = label;
    }

    /**
     * Matching needs String.equals to pass first, so it is case-sensitive. "SortByName" does not
     * match "sortbyname" and gives SortNone, as do null and unknown labels.
     */
    public static SortOrder fromLabel(String label) {
        SortOrder retVal = SortNone;
        if (label != null) {
            for (SortOrder ord : SortOrder.values()) {
                String tmp = ord.label;
                if (tmp.equals(label)) {
                    if (tmp.compareToIgnoreCase(label) == 0) {
                        retVal = ord;
                        break;
                    }
                }
            }
        }
        return(retVal);
    }

    public String getLabel() {
        return(this.label);
    }

}
