/*
 * Builds the option lists for a photo book from a local SQLite database: face-history people,
 * non-person tags from two media sources (JS3 and Manage), and user tags. Each public get method
 * runs one private query per source and appends the results in a fixed source order, so a returned
 * list is sorted by count only inside each source block. A people row is kept only when a matching
 * face image exists under the app's files directory. Tag rows are merged by display name into one
 * Tag that sums counts and keeps every cluster id. selectTags then sets the checked flags on a tag
 * list, and the People and Tag types carry that state as Parcelable, cloneable values.
 */
package com.priravel.browser.photobook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  アルバムのオプション情報
 */
public class PhotoBookOption {


    /**
     * 履歴人物情報を取得する
     * 人物検出結果の画像を見つけられなかった場合はその人物は取得しない
     * @param database データベース
     * @param context コンテキスト
     * @return 全ての履歴人物（JS3とManageの合計）
     */
    public static ArrayList<People> getAllPeople(SQLiteDatabase database,
                                                 Context context) {
        // Each helper opens and closes its own cursor, so the two queries are independent of each
        // other; only the add order below fixes the result order.
        List<People.Js3> js3Filtered = queryJs3People(database, context);
        List<People.Manage> manageFiltered = queryManagePeople(database, context);
        // JS3 people come first and Manage people follow. Neither block is sorted or deduplicated,
        // so the same face row can appear more than once if several files match it.
        ArrayList<People> filtered = new ArrayList<>();
        filtered.addAll(js3Filtered);
        filtered.addAll(manageFiltered);
        return filtered;
    }

    /**
     * JS3の人物情報をクエリする
     * @param database データベース
     * @param context コンテキスト
     * @return JS3の履歴人物リスト
     */
    private static List<People.Js3> queryJs3People(SQLiteDatabase database,
                                                   Context context) {
        // The inner join keeps only face rows whose storage_type is 2 and whose file_id matches a
        // medias_js3 server_id. The column order here is fixed by the getLong/getInt indexes 0 to
        // 3 read below.
        Cursor cursor = database.query(
                "face_group_people fgp" +
                " inner join " + "medias_js3" + " mj" +
                " on fgp." + "storage_type" + "=" +
                2 + " and " +
                "fgp." + "file_id" + "=" +
                "mj." + "server_id",
                new String[]{"fgp." + "server_id",
                        "mj." + "charge_account_id",
                        "fgp." + "file_id",
                        "fgp." + "face_number"},
                null, null, null, null, null);
        List<People.Js3> list;
        try {
            // The list is sized to the row count, but the final size can differ: a row may add no
            // entry when no image is found, or several when several files match.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                long userId = cursor.getLong(1);
                long fileId = cursor.getLong(2);
                int faceNumber = cursor.getInt(3);

                // Face images are looked up per account under
                // <filesDir>/js3/<charge_account_id>/face. The folder is listed again for every
                // cursor row, even when rows share an account.
                File sdcardDir = new File(context.getFilesDir().getAbsolutePath(), "js3/"
                        + userId + "/face");
                if (sdcardDir.exists() && sdcardDir.isDirectory()) {

                    File[] child = sdcardDir.listFiles();
                    if (child != null) {
                        for (File aChild : child) {
                            // File names are read as <fileId>_<faceNumber>.<ext>. For example,
                            // 1234_2.jpg gives ext1Id 1234 and ext2FaceNum 2, which matches a row
                            // with file_id 1234 and face_number 2.
                            String ext1 = aChild.getName().split("_")[0];
                            String ext2 = aChild.getName().split("_")[1].split("\\.")[0];
                            long ext1Id = Long.valueOf(ext1);
                            int ext2FaceNum = Integer.valueOf(ext2);

                            // A People entry is made only for a regular file whose two numbers
                            // both match this row. The entry's faceId is the face_group_people
                            // server_id from column 0.
                            if (aChild.isFile() && fileId == ext1Id && faceNumber == ext2FaceNum) {
                                list.add(new People.Js3(aChild.getAbsoluteFile(), id));
                            }
                        }
                    }
                }

            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row or a file
            // name throws.
            cursor.close();
        }
        return list;
    }

    /**
     * Manageの人物情報をクエリする
     * @param database データベース
     * @param context コンテキスト
     * @return Manageの履歴人物リスト
     */
    private static List<People.Manage> queryManagePeople(SQLiteDatabase database,
                                                         Context context) {
        // This is the same join as the JS3 query, but for storage_type 1 against medias_manage.
        // The folder key comes from the media's ex_service_id instead of charge_account_id.
        Cursor cursor = database.query(
                "face_group_people fgp" +
                " inner join " + "medias_manage" + " mm" +
                " on fgp." + "storage_type" + "=" +
                1 + " and " +
                "fgp." + "file_id" + "=" +
                "mm." + "server_id",
                new String[]{"fgp." + "server_id",
                        "mm." + "ex_service_id",
                        "fgp." + "file_id",
                        "fgp." + "face_number"},
                null, null, null, null, null);
        List<People.Manage> list;
        try {
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                long userId = cursor.getLong(1);
                long fileId = cursor.getLong(2);
                int faceNumber = cursor.getInt(3);

                // Manage face images sit under <filesDir>/manage/<ex_service_id>/face and use the
                // same <fileId>_<faceNumber>.<ext> naming as the JS3 ones.
                File sdcardDir = new File(context.getFilesDir().getAbsolutePath(), "manage/"
                        + userId + "/face");
                if (sdcardDir.exists() && sdcardDir.isDirectory()) {

                    File[] child = sdcardDir.listFiles();
                    if (child != null) {

                        for (File aChild : child) {
                            String ext1 = aChild.getName().split("_")[0];
                            String ext2 = aChild.getName().split("_")[1].split("\\.")[0];
                            long ext1Id = Long.valueOf(ext1);
                            int ext2FaceNum = Integer.valueOf(ext2);

                            // Matching needs both numbers to agree with the row. For example,
                            // file_id 55 and face_number 0 match the file 55_0.png.
                            if (aChild.isFile() && fileId == ext1Id && faceNumber == ext2FaceNum) {
                                list.add(new People.Manage(aChild.getAbsoluteFile(), id));
                            }
                        }
                    }
                }
            }
        } finally {
            // The cursor is released here whether the loop ends normally or by an exception.
            cursor.close();
        }
        return list;
    }

    /**
     * ペット・動物のタグのリストを取得します
     * @param localDatabase データベース
     * @return 全てのペット・動物タグ（JS3とManageの合計）
     */
    public static ArrayList<Tag> getAllTags(SQLiteDatabase localDatabase) {
        // Only pet and animal tags come back here. The result holds the JS3 block and then the
        // Manage block, each already sorted by descending count.
        List<Tag.Js3> js3Filtered = queryJs3Tags(localDatabase);
        List<Tag.Manage> manageFiltered = queryManageTags(localDatabase);
        ArrayList<Tag> filtered = new ArrayList<Tag>();
        filtered.addAll(js3Filtered);
        filtered.addAll(manageFiltered);
        return filtered;
    }

    /**
     * JS3のペット・動物タグを、タグ名毎にまとめたデータとして取得します
     * 推定対象がある場合は、ペット以外のタグ名を推定対象に置き換えます
     * @param localDatabase データベース
     * @return JS3のタグ一覧（件数の多い順）
     */
    private static List<Tag.Js3> queryJs3Tags(SQLiteDatabase localDatabase) {
        // The subquery c counts media_tags_js3 rows per tag_id. The join keeps clusters with
        // cluster_type 2, and the where clause keeps only the four pet/animal labels in Japanese
        // and English.
        Cursor cursor = localDatabase.query(
                "(" +
                        "select " + "tag_id" + ", " +
                        "count(*) as count from " + "media_tags_js3" + " group by " + "tag_id" +
                        ") c" +
                        " inner join " + "clusters_js3" + " cj on c." +
                        "tag_id" + "=cj." + "server_id" +
                        " and cj." + "cluster_type" + "=" + 2,
                new String[]{
                        "cj." + "server_id",
                        "cj." + "tag_result",
                        "cj." + "estimation_target",
                        "c.count"
                },
                "tag_result" + " in(" +
                        "'ペット','Pet','動物','Animals'" +
                        ")",
                null,
                null,
                null,
                null);
        List<Tag.Js3> list;
        try {
            // Keyed by the display name after the rename below, so several clusters can fold into
            // one Tag.Js3.
            Map<String, Tag.Js3> tagMap = new HashMap<String, Tag.Js3>(cursor.getCount());
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                String tagResult = cursor.getString(1);
                String estimationTarget = cursor.getString(2);
                int count = cursor.getInt(3);
                // A cluster labelled as an animal (動物 or Animals) takes its estimation_target as
                // its name, unless that target is empty or is itself an animal label. Pet labels
                // (ペット, Pet) always keep their own name. For example, tag_result 動物 with
                // estimation_target 犬 is grouped under 犬, while tag_result Pet stays Pet.
                if (!"ペット".equals(tagResult) && !"Pet".equals(tagResult)
                        && !TextUtils.isEmpty(estimationTarget)
                        && !"動物".equals(estimationTarget) && !"Animals".equals(estimationTarget)) {
                    tagResult = estimationTarget;
                }

                Tag.Js3 tag = tagMap.get(tagResult);
                if (tag == null) {
                    tag = new Tag.Js3(tagResult);
                    tagMap.put(tagResult, tag);
                }
                // For example, clusters 10 (count 3) and 11 (count 2), both named 犬, end as one
                // tag with count 5 and ids [10, 11].
                tag.count += count;
                tag.ids.add(id);
            }
            list = new ArrayList<Tag.Js3>(tagMap.values());
            // HashMap iteration order is arbitrary, so tags with equal counts have no defined
            // order even after this stable sort.
            Collections.sort(list, Tag.COUNT_DESCENDING);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Manageのペット・動物タグを、タグ名毎にまとめたデータとして取得します
     * 推定対象がある場合は、ペット以外のタグ名を推定対象に置き換えます
     * @param localDatabase データベース
     * @return Manageのタグ一覧（件数の多い順）
     */
    private static List<Tag.Manage> queryManageTags(SQLiteDatabase localDatabase) {
        // This mirrors queryJs3Tags against media_tags_manage and clusters_manage. The alias cj is
        // reused, so the column strings match the JS3 query.
        Cursor cursor = localDatabase.query(
                "(" +
                        "select " + "tag_id" + ", " +
                        "count(*) as count from " + "media_tags_manage" + " group by " + "tag_id" +
                        ") c" +
                        " inner join " + "clusters_manage" + " cj on c." +
                        "tag_id" + "=cj." + "server_id" +
                        " and cj." + "cluster_type" + "=" + 2,
                new String[]{
                        "cj." + "server_id",
                        "cj." + "tag_result",
                        "cj." + "estimation_target",
                        "c.count"
                },
                "tag_result" + " in(" +
                        "'ペット','Pet','動物','Animals'" +
                        ")",
                null,
                null,
                null,
                null);
        List<Tag.Manage> list;
        try {
            Map<String, Tag.Manage> tagMap = new HashMap<String, Tag.Manage>(cursor.getCount());
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                String tagResult = cursor.getString(1);
                String estimationTarget = cursor.getString(2);
                int count = cursor.getInt(3);
                // The same rename rule as the JS3 tags applies: only animal-labelled clusters with
                // a non-animal, non-empty estimation_target are renamed.
                if (!"ペット".equals(tagResult) && !"Pet".equals(tagResult)
                        && !TextUtils.isEmpty(estimationTarget)
                        && !"動物".equals(estimationTarget) && !"Animals".equals(estimationTarget)) {
                    tagResult = estimationTarget;
                }

                Tag.Manage tag = tagMap.get(tagResult);
                if (tag == null) {
                    tag = new Tag.Manage(tagResult);
                    tagMap.put(tagResult, tag);
                }
                tag.count += count;
                tag.ids.add(id);
            }
            list = new ArrayList<Tag.Manage>(tagMap.values());
            // Sorting happens per source, so this block is ordered independently of the JS3 block
            // it is appended after.
            Collections.sort(list, Tag.COUNT_DESCENDING);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * ペットのタグをcheckの状態に、それ以外のタグを逆の状態にする
     * checkがtrueでペットのタグが無い場合は、全てのタグをチェック済にする
     */
    public static void selectTags(List<Tag> tags, boolean check) {
        boolean hasPet = false;
        for (Tag tag : tags) {
            // Only the exact names ペット and Pet count as pet tags. Animal tags renamed to an
            // estimation target fall into the else branch.
            if ("ペット".equals(tag.name) || "Pet".equals(tag.name)) {
                tag.checked = check;
                hasPet = true;
            } else {
                tag.checked = !check;
            }
        }
        // For example, tags [Pet, 犬] with check true give Pet checked and 犬 unchecked; with check
        // false the result is the reverse. Without a pet tag, check true turns every tag on here,
        // and check false also leaves every tag on, because the loop above already set each one to
        // !false.
        if (check && !hasPet) {
            for (Tag tag : tags) {
                tag.checked = true;
            }
        }
    }

    /**
     * ユーザー・JS3・Manageのタグ（other以外）のリストを取得します
     */
    public static ArrayList<Tag> getAllTagsWithUsers(SQLiteDatabase localDatabase) {
        // Unlike getAllTags, this returns every type-2 user tag and every non-other cluster tag,
        // in the order user, JS3, Manage. Counts are sorted only within each block.
        List<Tag.User> userFiltered = queryUserTags(localDatabase);
        List<Tag.Js3> js3Filtered = queryJs3FilteredTags(localDatabase);
        List<Tag.Manage> manageFiltered = queryManageFilteredTags(localDatabase);
        ArrayList<Tag> filtered = new ArrayList<Tag>();
        filtered.addAll(userFiltered);
        filtered.addAll(js3Filtered);
        filtered.addAll(manageFiltered);
        return filtered;
    }

    /**
     * ユーザーのタグ（type=2）を、タグ名毎にまとめたデータとして取得します
     * @param localDatabase データベース
     * @return Userのタグ一覧（件数の多い順）
     */
    private static List<Tag.User> queryUserTags(SQLiteDatabase localDatabase) {
        // The inner union all counts type-2 rows per tag_id in both user tables, and the outer
        // group by adds the two counts. For example, 3 rows in media_tags_users_manage and 2 in
        // media_tags_users_js3 for tag 7 give count 5. Using union all rather than union keeps
        // both rows even when the two tables give the same count.
        Cursor cursor = localDatabase.query(
                "(" +
                        "select " + "tag_id" + ", sum(count) as count from (" +
                        "select " + "tag_id" + ", count(*) as count from " + "media_tags_users_manage" + " where " + "type" + "=" + 2 + " group by " + "tag_id" +
                        " union all " +
                        "select " + "tag_id" + ", count(*) as count from " + "media_tags_users_js3" + " where " + "type" + "=" + 2 + " group by " + "tag_id" +
                        ") group by " + "tag_id" +
                        ") c" +
                        " inner join " + "clusters_users" + " cu on c." +
                        "tag_id" + "=cu." + "server_id" +
                        " and cu." + "type" + "=" + 2,
                new String[]{
                        "cu." + "server_id",
                        "cu." + "name",
                        "c.count"
                },
                null,
                null,
                null,
                null,
                null);
        List<Tag.User> list;
        try {
            // Keyed by the clusters_users name column, so user clusters that share a name merge
            // into one Tag.User.
            Map<String, Tag.User> tagMap = new HashMap<String, Tag.User>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String tagName = cursor.getString(1);
                int count = cursor.getInt(2);

                Tag.User tag = tagMap.get(tagName);
                if (tag == null) {
                    tag = new Tag.User(tagName);
                    tagMap.put(tagName, tag);
                }
                tag.count += count;
                // Every merged server_id is kept so the tag can stand for all of its clusters.
                tag.ids.add(id);
            }
            list = new ArrayList<Tag.User>(tagMap.values());
            Collections.sort(list, Tag.COUNT_DESCENDING);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * JS3のタグ（other以外）を、タグ名毎にまとめたデータとして取得します
     * @param localDatabase データベース
     * @return JS3のタグ一覧（件数の多い順）
     */
    private static List<Tag.Js3> queryJs3FilteredTags(SQLiteDatabase localDatabase) {
        // This is the same count-per-tag join as queryJs3Tags, but without the estimation_target
        // rename, and it accepts every tag_result except other. In SQL a NULL tag_result also
        // fails the <> test, so those clusters are dropped as well.
        Cursor cursor = localDatabase.query(
                "(" +
                        "select " + "tag_id" + ", " +
                        "count(*) as count from " +
                        "media_tags_js3" + " group by " + "tag_id" +
                        ") c" +
                        " inner join " + "clusters_js3" + " cj on c." +
                        "tag_id" + "=cj." + "server_id" +
                        " and cj." + "cluster_type" + "=" + 2,
                new String[]{
                        "cj." + "server_id",
                        "cj." + "tag_result",
                        "c.count"
                },
                "tag_result" + "<>'" + "other" + "'",
                null,
                null,
                null,
                null);
        List<Tag.Js3> list;
        try {
            Map<String, Tag.Js3> tagMap = new HashMap<String, Tag.Js3>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String tagResult = cursor.getString(1);
                int count = cursor.getInt(2);

                // Grouped by tag_result as read, so a pet or animal cluster keeps its raw label
                // here rather than an estimation target.
                Tag.Js3 tag = tagMap.get(tagResult);
                if (tag == null) {
                    tag = new Tag.Js3(tagResult);
                    tagMap.put(tagResult, tag);
                }
                tag.count += count;
                tag.ids.add(id);
            }
            list = new ArrayList<Tag.Js3>(tagMap.values());
            Collections.sort(list, Tag.COUNT_DESCENDING);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Manageのタグ（other以外）を、タグ名毎にまとめたデータとして取得します
     * @param localDatabase データベース
     * @return Manageのタグ一覧（件数の多い順）
     */
    private static List<Tag.Manage> queryManageFilteredTags(SQLiteDatabase localDatabase) {
        // This mirrors queryJs3FilteredTags against media_tags_manage and clusters_manage, with
        // the same exclusion of other.
        Cursor cursor = localDatabase.query(
                "(" +
                        "select " + "tag_id" + ", " +
                        "count(*) as count from " +
                        "media_tags_manage" + " group by " + "tag_id" +
                        ") c" +
                        " inner join " + "clusters_manage" + " cj on c." +
                        "tag_id" + "=cj." + "server_id" +
                        " and cj." + "cluster_type" + "=" + 2,
                new String[]{
                        "cj." + "server_id",
                        "cj." + "tag_result",
                        "c.count"
                },
                "tag_result" + "<>'" + "other" + "'",
                null,
                null,
                null,
                null);
        List<Tag.Manage> list;
        try {
            Map<String, Tag.Manage> tagMap = new HashMap<String, Tag.Manage>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String tagResult = cursor.getString(1);
                int count = cursor.getInt(2);

                Tag.Manage tag = tagMap.get(tagResult);
                if (tag == null) {
                    tag = new Tag.Manage(tagResult);
                    tagMap.put(tagResult, tag);
                }
                tag.count += count;
                tag.ids.add(id);
            }
            list = new ArrayList<Tag.Manage>(tagMap.values());
            // The tie order follows the arbitrary HashMap iteration order, as in the other tag
            // queries.
            Collections.sort(list, Tag.COUNT_DESCENDING);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 履歴人物情報
     */
    public static class People implements Parcelable, Cloneable {
        /**
         * Absolute path of the matched face image. copy() gives the copy its own File built from
         * this path.
         */
        public File file;
        /**
         * Starts false for a queried person and survives parcelling and copying.
         */
        public boolean checked = false;  // チェックボックスのboolean値

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Delegates to copy(), which the subclasses override, so clone on a Js3 or Manage
            // returns that subtype with its faceId.
            return copy();
        }

        public People copy() {
            try {
                // Object.clone copies every field, including checked and a subclass's faceId.
                // Because this class implements Cloneable, the catch below does not run.
                People copied = (People) super.clone();
                copied.file = new File(this.file.getAbsolutePath());
                return copied;
            } catch (CloneNotSupportedException ce) {
                return null;
            }
        }

        public People(File file) {
            this.file = file;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is file, then checked, and the Parcel constructor reads in that same
            // order. Subclasses append their own fields after these.
            dest.writeSerializable(this.file);
            dest.writeByte((byte) (checked ? 1 : 0));
        }

        protected People(Parcel in) {
            this.file = (File) in.readSerializable();
            this.checked = in.readByte() != 0;
        }


        /**
         * 履歴人物
         * JS3の人間の1人の情報を保持する情報
         */
        public static class Js3 extends People {
            /**
             * server_id of the face_group_people row this image was matched to in queryJs3People.
             */
            public long faceId;

            public Js3(File file, long faceId) {
                super(file);
                this.faceId = faceId;
            }

            public Js3 duplicate() {
                // super.copy() calls People.copy directly, so it does not loop back through the
                // overriding copy() below. The cast holds because Object.clone keeps the runtime
                // class.
                Js3 ret = (Js3) super.copy();
                ret.faceId = faceId;
                return ret;
            }

            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                // Written after the People fields, which matches the read order in the private
                // Parcel constructor.
                dest.writeLong(faceId);
            }

            private Js3(Parcel in) {
                super(in);
                this.faceId = in.readLong();
            }

            /**
             * Android uses this Creator to rebuild a Js3 from a Parcel, and it must read fields in
             * the order writeToParcel wrote them.
             */
            public static final Creator<Js3> CREATOR = new Creator<Js3>() {
                public Js3 createFromParcel(Parcel source) {
                    return new Js3(source);
                }

                public Js3[] newArray(int size) {
                    return new Js3[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public People copy() {
                return duplicate();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return duplicate();
            }
        }

        /**
         * 履歴人物
         * Manageの人間の1人の情報を保持する情報
         */
        public static class Manage extends People {

            /**
             * server_id of the face_group_people row matched in queryManagePeople.
             */
            public long faceId;

            public Manage(File file, long faceId) {
                super(file);
                this.faceId = faceId;
            }

            public Manage duplicate() {
                // Calls People.copy non-virtually and then restores faceId on the result, which is
                // already a Manage because clone keeps the runtime class.
                Manage ret = (Manage) super.copy();
                ret.faceId = faceId;
                return ret;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                // Appended after file and checked, which matches the private Manage(Parcel)
                // constructor.
                dest.writeLong(faceId);
            }

            private Manage(Parcel in) {
                super(in);
                this.faceId = in.readLong();
            }

            public static final Creator<Manage> CREATOR = new Creator<Manage>() {
                public Manage createFromParcel(Parcel source) {
                    return new Manage(source);
                }

                public Manage[] newArray(int size) {
                    return new Manage[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public People copy() {
                return duplicate();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return duplicate();
            }
        }
    }

    /**
     * タグ（人物を除く）
     */
    public static abstract class Tag implements Parcelable, Cloneable {
        // 件数の多い順に並べる
        public static final Comparator<Tag> COUNT_DESCENDING = (lhs, rhs) -> lhs.count < rhs.count ? 1 : lhs.count == rhs.count ? 0 : -1;

        /**
         * Display name used as the grouping key. For pet and animal tags it may be an
         * estimation_target rather than the cluster's tag_result.
         */
        public final String name;
        /**
         * Selection state, set by selectTags and carried through parcelling and copying.
         */
        public boolean checked;
        /**
         * Sum of the per-cluster counts merged into this tag; COUNT_DESCENDING sorts on this
         * value.
         */
        public int count;

        public Tag copy() {
            try {
                // Object.clone keeps the runtime subclass, which the subclasses' duplicate casts
                // rely on.
                return (Tag) super.clone();
            } catch (CloneNotSupportedException ce) {
                return null;
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        protected Tag(String tag) {
            this.name = tag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order name, checked, count must match the Tag(Parcel) constructor. Subclasses
            // then append their ids list.
            dest.writeString(this.name);
            dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
            dest.writeInt(this.count);
        }

        protected Tag(Parcel in) {
            this.name = in.readString();
            this.checked = in.readByte() != 0;
            this.count = in.readInt();
        }

        /**
         * JS3のタグ一覧を担う情報
         */
        public static class Js3 extends Tag {
            /**
             * server_id of every cluster merged under this name, in cursor order.
             */
            public final List<Long> ids = new ArrayList<>();

            public Js3(String tag) {
                super(tag);
            }

            public Js3 duplicate() {
                return (Js3) super.copy();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeList(this.ids);
            }

            private Js3(Parcel in) {
                super(in);
                // When this runs, super(in) has finished and the field initializer has already
                // created an empty ids list, so readList fills that fresh list.
                in.readList(this.ids, Long.class.getClassLoader());
            }

            public static final Creator<Js3> CREATOR = new Creator<Js3>() {
                public Js3 createFromParcel(Parcel source) {
                    return new Js3(source);
                }

                public Js3[] newArray(int size) {
                    return new Js3[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public Tag copy() {
                return duplicate();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return duplicate();
            }
        }

        /**
         * Manageのタグ一覧を担う情報
         */
        public static class Manage extends Tag {
            /**
             * server_id of every clusters_manage row merged under this name.
             */
            public final List<Long> ids = new ArrayList<>();

            public Manage(String tag) {
                super(tag);
            }

            public Manage duplicate() {
                return (Manage) super.copy();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeList(this.ids);
            }

            private Manage(Parcel in) {
                super(in);
                // The ids are read after the Tag fields, matching writeToParcel, where the list is
                // written last.
                in.readList(this.ids, Long.class.getClassLoader());
            }

            public static final Creator<Manage> CREATOR = new Creator<Manage>() {
                public Manage createFromParcel(Parcel source) {
                    return new Manage(source);
                }

                public Manage[] newArray(int size) {
                    return new Manage[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public Tag copy() {
                return duplicate();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return duplicate();
            }
        }

        /**
         * ユーザーのタグ一覧を担う情報
         */
        public static class User extends Tag {
            /**
             * server_id of each clusters_users row merged under this name by queryUserTags.
             */
            public final List<Long> ids = new ArrayList<>();

            public User(String tag) {
                super(tag);
            }

            public User duplicate() {
                return (User) super.copy();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeList(this.ids);
            }

            protected User(Parcel in) {
                super(in);
                // As with the other tag types, the list read here is the empty one created by the
                // field initializer after super(in) returns.
                in.readList(this.ids, Long.class.getClassLoader());
            }

            public static final Creator<User> CREATOR = new Creator<User>() {
                public User createFromParcel(Parcel source) {
                    return new User(source);
                }

                public User[] newArray(int size) {
                    return new User[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public Tag copy() {
                return duplicate();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return duplicate();
            }
        }
    }

}
