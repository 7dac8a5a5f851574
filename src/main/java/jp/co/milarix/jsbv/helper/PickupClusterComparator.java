/*
 * Orders clusters for a pickup list in tiers: mode 3 first, then names among the family keywords,
 * then names among the pet keywords, and within a tier the higher rank first. The keyword lists
 * come from string array resources read once in the constructor, so they reflect the resource
 * configuration at construction time.
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;

import java.util.Comparator;

import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.client.Cluster;

public class PickupClusterComparator implements Comparator<Cluster> {

    private Context context;
    private String[] memoKeywords;
    private String[] familyKeywords;
    private String[] petKeywords;


    @Override
    public int compare(Cluster lhs, Cluster rhs) {
        return compareClusterPriority(lhs, rhs);
    }

    public PickupClusterComparator(Context context) {
        this.context = context;
        this.memoKeywords = context.getResources().getStringArray(R.array.pickup_memo_array);
        this.familyKeywords = context.getResources().getStringArray(R.array.pickup_family_array);
        this.petKeywords = context.getResources().getStringArray(R.array.pickup_pet_array);
    }

    public int compareClusterPriority(Cluster lhs, Cluster rhs) {

        // mode 3 comes first
        if ((lhs.mode == 3) && (rhs.mode  != 3)) {
            return -1;
        } else if ((lhs.mode != 3) && (rhs.mode == 3)) {
            return 1;
        }

        // family comes second
        if (AppUtils.containsString(familyKeywords, lhs.clusterName) && !AppUtils.containsString(familyKeywords, rhs.clusterName)) {
            return -1;
        } else if (!AppUtils.containsString(familyKeywords, lhs.clusterName) && AppUtils.containsString(familyKeywords, rhs.clusterName)) {
            return 1;
        }

        // pet comes third
        if (AppUtils.containsString(petKeywords, lhs.clusterName) && !AppUtils.containsString(petKeywords, rhs.clusterName)) {
            return -1;
        } else if (!AppUtils.containsString(petKeywords, lhs.clusterName) && AppUtils.containsString(petKeywords, rhs.clusterName)) {
            return 1;
        }

        // compare by rank
        return rhs.getRank() - lhs.getRank();
    }

}
