/*
 * Produces MergedCluster objects by reading a Cluster through one of Cluster's factories and
 * copying chosen fields into a fresh instance. The factories differ in what they copy: fromCursor2
 * takes mode from its argument, copyOf also brings userHomeId and keywords, fromCursorMinimal
 * copies a short subset that includes alternateServerId, and fromPeopleCursor adds the people
 * fields on top of copyOf. Fields a factory does not copy keep the defaults of a newly constructed
 * MergedCluster.
 */
package jp.co.milarix.jsbv.client;

import android.content.Context;
import android.database.Cursor;

public class MergedCluster extends Cluster {

    /**
     * mode comes from the argument, not from cl.mode; userHomeId and keywords are not copied here.
     */
    public static MergedCluster fromCursor2(final Context context, final Cursor c, final int mode) {
        final Cluster cl = Cluster.fromCursor(context, c, mode);
        final MergedCluster res = new MergedCluster();
        res.localId = cl.localId;
        res.serverId = cl.serverId;
        res.clusterType = cl.clusterType;
        res.clusterName = cl.clusterName;
        res.countryCode = cl.countryCode;
        res.adminArea1 = cl.adminArea1;
        res.adminArea2 = cl.adminArea2;
        res.tagResult = cl.tagResult;
        res.estimationTarget = cl.estimationTarget;
        res.eventTitle = cl.eventTitle;
        res.schoolName = cl.schoolName;
        res.tagType = cl.tagType;
        res.syncVersion = cl.syncVersion;
        res.recoResultPoi = cl.recoResultPoi;
        res.lastUpdated = cl.lastUpdated;
        res.mode = mode;
        return res;
    }

    public static MergedCluster copyOf(final Cluster cl) {
        final MergedCluster res = new MergedCluster();
        res.localId = cl.localId;
        res.serverId = cl.serverId;
        res.clusterType = cl.clusterType;
        res.clusterName = cl.clusterName;
        res.countryCode = cl.countryCode;
        res.adminArea1 = cl.adminArea1;
        res.adminArea2 = cl.adminArea2;
        res.tagResult = cl.tagResult;
        res.estimationTarget = cl.estimationTarget;
        res.eventTitle = cl.eventTitle;
        res.schoolName = cl.schoolName;
        res.tagType = cl.tagType;
        res.syncVersion = cl.syncVersion;
        res.mode = cl.mode;
        res.userHomeId = cl.userHomeId;
        // Keywords are transferred through addKeywords rather than by field assignment.
        res.addKeywords(cl.getKeywords());
        res.recoResultPoi = cl.recoResultPoi;
        res.lastUpdated = cl.lastUpdated;
        return res;
    }

    public static MergedCluster fromCursorMinimal(final Context context, final Cursor c, final int mode) {
        // Built from Cluster.fromCursorLite, so only the fields assigned below carry values.
        final Cluster cl = Cluster.fromCursorLite(context, c, mode);

        final MergedCluster res = new MergedCluster();
        res.localId = cl.localId;
        res.serverId = cl.serverId;
        res.clusterName = cl.clusterName;
        res.clusterType = cl.clusterType;
        res.syncVersion = cl.syncVersion;
        res.alternateServerId = cl.alternateServerId;
        res.mode = cl.mode;
        res.countryCode = cl.countryCode;
        res.lastUpdated = cl.lastUpdated;

        return res;
    }

    /**
     * Reads through Cluster.fromPeopleCursor and copies it with copyOf, keeping the people fields.
     */
    public static MergedCluster fromPeopleCursor(final Context context, final Cursor c, final int mode) {
        final Cluster cl = Cluster.fromPeopleCursor(context, c, mode);
        final MergedCluster res = copyOf(cl);
        // copyOf does not carry these three people fields, so they are assigned after copying.
        res.peopleServiceId = cl.peopleServiceId;
        res.peopleFileId = cl.peopleFileId;
        res.peopleFaceNumber = cl.peopleFaceNumber;
        return res;
    }
}
