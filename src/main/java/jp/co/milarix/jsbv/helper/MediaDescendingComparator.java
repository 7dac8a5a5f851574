/*
 * Sorts media newest first: a later productionDate compares before an earlier one, and equal dates
 * tie at 0. Comparing instead of subtracting keeps the sign right for large values.
 */
package jp.co.milarix.jsbv.helper;

import java.util.Comparator;

import jp.co.milarix.jsbv.client.Media;

public class MediaDescendingComparator implements Comparator<Media> {

    @Override
    public int compare(Media lhs, Media rhs) {
        return compareDescending(lhs, rhs);
    }

    public int compareDescending(Media lhs, Media rhs) {
        if (lhs.productionDate < rhs.productionDate) {
            return 1;
        } else if (lhs.productionDate > rhs.productionDate) {
            return -1;
        } else {
            return 0;
        }
    }
}
