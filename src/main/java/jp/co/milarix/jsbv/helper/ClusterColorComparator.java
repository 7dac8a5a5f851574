/*
 * Orders clusters so those whose name starts with "#000" sort after all others, and within each
 * group the higher rank comes first.
 */
package jp.co.milarix.jsbv.helper;

import java.util.Comparator;

import jp.co.milarix.jsbv.client.Cluster;

public class ClusterColorComparator implements Comparator<Cluster> {

    @Override
    public int compare(Cluster lhs, Cluster rhs) {
        return compareClusterColor(lhs, rhs);
    }

    public int compareClusterColor(Cluster lhs, Cluster rhs) {
        // A null clusterName counts as not black.
        final boolean lhsBlack = lhs.clusterName != null && lhs.clusterName.startsWith("#000");
        final boolean rhsBlack = rhs.clusterName != null && rhs.clusterName.startsWith("#000");

        // Example: ranks 5 and 3 give 3 - 5 = -2, so the rank-5 cluster sorts first; a "#000"
        // cluster always returns 1 against a normal one, whatever the ranks.
        if (lhsBlack && rhsBlack) {
            // 双方白黒の時　ランクで比較。
            return rhs.rank - lhs.rank;
        } else if (lhsBlack) {
            // lhsが白黒のとき
            return 1;
        } else if (rhsBlack) {
            // rhsが白黒のとき
            return -1;
        } else {
            // 双方白黒でない時　ランクで比較
            return rhs.rank - lhs.rank;
        }
    }
}
