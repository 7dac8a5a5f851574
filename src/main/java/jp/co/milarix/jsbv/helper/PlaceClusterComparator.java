/*
 * Orders place clusters by a chain of rules. The home place comes first. Then come rules on
 * whether a name starts with a prefecture and whether the cluster has an alternate server id, then
 * its sync version. After that, whether its country code matches the home region, and finally
 * prefecture code, name length or name. Home names come from string resources through the stored
 * Context, and the raw compare method casts both arguments to Cluster and delegates.
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsbv.res.StringRes;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

public class PlaceClusterComparator implements Comparator {
    /**
     * Japanese and romanized names map to the same code 1 to 47, so a cluster named either way
     * gets the same value.
     */
    private static final HashMap<String, Integer> PREFECTURE_CODES = new HashMap<>();
    static {
        PREFECTURE_CODES.put("北海道" , 1);
        PREFECTURE_CODES.put("青森県" , 2);
        PREFECTURE_CODES.put("岩手県" , 3);
        PREFECTURE_CODES.put("宮城県" , 4);
        PREFECTURE_CODES.put("秋田県" , 5);
        PREFECTURE_CODES.put("山形県" , 6);
        PREFECTURE_CODES.put("福島県" , 7);
        PREFECTURE_CODES.put("茨城県" , 8);
        PREFECTURE_CODES.put("栃木県" , 9);
        PREFECTURE_CODES.put("群馬県" , 10);
        PREFECTURE_CODES.put("埼玉県" , 11);
        PREFECTURE_CODES.put("千葉県" , 12);
        PREFECTURE_CODES.put("東京都" , 13);
        PREFECTURE_CODES.put("神奈川県" , 14);
        PREFECTURE_CODES.put("新潟県" , 15);
        PREFECTURE_CODES.put("富山県" , 16);
        PREFECTURE_CODES.put("石川県" , 17);
        PREFECTURE_CODES.put("福井県" , 18);
        PREFECTURE_CODES.put("山梨県" , 19);
        PREFECTURE_CODES.put("長野県" , 20);
        PREFECTURE_CODES.put("岐阜県" , 21);
        PREFECTURE_CODES.put("静岡県" , 22);
        PREFECTURE_CODES.put("愛知県" , 23);
        PREFECTURE_CODES.put("三重県" , 24);
        PREFECTURE_CODES.put("滋賀県" , 25);
        PREFECTURE_CODES.put("京都府" , 26);
        PREFECTURE_CODES.put("大阪府" , 27);
        PREFECTURE_CODES.put("兵庫県" , 28);
        PREFECTURE_CODES.put("奈良県" , 29);
        PREFECTURE_CODES.put("和歌山県" , 30);
        PREFECTURE_CODES.put("鳥取県" , 31);
        PREFECTURE_CODES.put("島根県" , 32);
        PREFECTURE_CODES.put("岡山県" , 33);
        PREFECTURE_CODES.put("広島県" , 34);
        PREFECTURE_CODES.put("山口県" , 35);
        PREFECTURE_CODES.put("徳島県" , 36);
        PREFECTURE_CODES.put("香川県" , 37);
        PREFECTURE_CODES.put("愛媛県" , 38);
        PREFECTURE_CODES.put("高知県" , 39);
        PREFECTURE_CODES.put("福岡県" , 40);
        PREFECTURE_CODES.put("佐賀県" , 41);
        PREFECTURE_CODES.put("長崎県" , 42);
        PREFECTURE_CODES.put("熊本県" , 43);
        PREFECTURE_CODES.put("大分県" , 44);
        PREFECTURE_CODES.put("宮崎県" , 45);
        PREFECTURE_CODES.put("鹿児島県" , 46);
        PREFECTURE_CODES.put("沖縄県" , 47);

        PREFECTURE_CODES.put("Hokkaido", 1);
        PREFECTURE_CODES.put("Aomori", 2);
        PREFECTURE_CODES.put("Iwate", 3);
        PREFECTURE_CODES.put("Miyagi", 4);
        PREFECTURE_CODES.put("Akita", 5);
        PREFECTURE_CODES.put("Yamagata", 6);
        PREFECTURE_CODES.put("Fukushima", 7);
        PREFECTURE_CODES.put("Ibaraki", 8);
        PREFECTURE_CODES.put("Tochigi", 9);
        PREFECTURE_CODES.put("Gunma", 10);
        PREFECTURE_CODES.put("Saitama", 11);
        PREFECTURE_CODES.put("Chiba", 12);
        PREFECTURE_CODES.put("Tokyo", 13);
        PREFECTURE_CODES.put("Kanagawa", 14);
        PREFECTURE_CODES.put("Niigata", 15);
        PREFECTURE_CODES.put("Toyama", 16);
        PREFECTURE_CODES.put("Ishikawa", 17);
        PREFECTURE_CODES.put("Fukui", 18);
        PREFECTURE_CODES.put("Yamanashi", 19);
        PREFECTURE_CODES.put("Nagano", 20);
        PREFECTURE_CODES.put("Gifu", 21);
        PREFECTURE_CODES.put("Shizuoka", 22);
        PREFECTURE_CODES.put("Aichi", 23);
        PREFECTURE_CODES.put("Mie", 24);
        PREFECTURE_CODES.put("Shiga", 25);
        PREFECTURE_CODES.put("Kyoto", 26);
        PREFECTURE_CODES.put("Osaka", 27);
        PREFECTURE_CODES.put("Hyogo", 28);
        PREFECTURE_CODES.put("Nara", 29);
        PREFECTURE_CODES.put("Wakayama", 30);
        PREFECTURE_CODES.put("Tottori", 31);
        PREFECTURE_CODES.put("Shimane", 32);
        PREFECTURE_CODES.put("Okayama", 33);
        PREFECTURE_CODES.put("Hiroshima", 34);
        PREFECTURE_CODES.put("Yamaguchi", 35);
        PREFECTURE_CODES.put("Tokushima", 36);
        PREFECTURE_CODES.put("Kagawa", 37);
        PREFECTURE_CODES.put("Ehime", 38);
        PREFECTURE_CODES.put("Kochi", 39);
        PREFECTURE_CODES.put("Fukuoka", 40);
        PREFECTURE_CODES.put("Saga", 41);
        PREFECTURE_CODES.put("Nagasaki", 42);
        PREFECTURE_CODES.put("Kumamoto", 43);
        PREFECTURE_CODES.put("Oita", 44);
        PREFECTURE_CODES.put("Miyazaki", 45);
        PREFECTURE_CODES.put("Kagoshima", 46);
        PREFECTURE_CODES.put("Okinawa", 47);
    }

    /**
     * Country code compared with each cluster's countryCode to tell domestic from foreign
     * clusters.
     */
    private final String homeRegion;
    private Context context;
    private SQLiteDatabase database;

    public PlaceClusterComparator(Context context, String homeRegion) {
        this.homeRegion = homeRegion;
        this.context = context;
        database = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
    }

    /**
     * Negative means lh comes first; if both names are home, the result is -1.
     */
    public int compareClusters(Cluster lh, Cluster rh) {
        final String lhname = lh.clusterName;
        final String rhname = rh.clusterName;
        String homeEn = context.getString(StringRes.place_home_en);
        String homeJp = context.getString(StringRes.place_home_jp);
        // 自宅は常に先頭
        if (TextUtils.equals(homeEn, lhname) || TextUtils.equals(homeJp, lhname)) {
            return -1;
        } else if (TextUtils.equals(homeEn, rhname) || TextUtils.equals(homeJp, rhname)) {
            return 1;
        }
        final boolean lhIsInlandOrCountry;
        final boolean rhIsInlandOrCountry;
        // An empty country code counts as the home region.
        if (TextUtils.isEmpty(lh.countryCode)) {
            lhIsInlandOrCountry = true;
        } else {
            lhIsInlandOrCountry = TextUtils.equals(lh.countryCode, homeRegion);
        }
        if (TextUtils.isEmpty(rh.countryCode)) {
            rhIsInlandOrCountry = true;
        } else {
            rhIsInlandOrCountry = TextUtils.equals(rh.countryCode, homeRegion);
        }

        // 名前の先頭にある都道府県から番号を求める (該当なしは 0)
        int lhPrefValue = 0;
        int rhPrefValue = 0;
        // HashMap iteration order is unspecified, so a name starting with two keys could take
        // either code; the loop stops once both sides have a value.
        for (Map.Entry<String, Integer> entry : PREFECTURE_CODES.entrySet()) {
            if (lh.clusterName.startsWith(entry.getKey())) {
                lhPrefValue = entry.getValue();
            }
            if (rh.clusterName.startsWith(entry.getKey())) {
                rhPrefValue = entry.getValue();
            }
            if (lhPrefValue > 0 && rhPrefValue > 0) {
                break;
            }
        }
        // When neither name has a prefecture, clusters with an alternate server id come first, and
        // among those the higher syncVersion first. For example, syncVersion 5 against 9 gives 4,
        // placing lh after rh. If neither has an id, the later rules decide.
        if (lhPrefValue == 0 && rhPrefValue == 0) {
            Long lhID = lh.alternateServerId;
            Long rhID = rh.alternateServerId;
            if (lhID != null && rhID != null) {
                return (int)(rh.syncVersion - lh.syncVersion);
            } else if (lhID != null && rhID == null) {
                return -1;
            } else if (lhID == null && rhID != null) {
                return 1;
            }
        } else {
            // With a prefecture on either side, a cluster without one but with a server id is
            // placed first.
            if (lhPrefValue == 0 && lh.alternateServerId != null) {
                return -1;
            }
            if (rhPrefValue == 0 && rh.alternateServerId != null) {
                return 1;
            }
        }

        // Same region flag: two non-prefecture names compare by String.compareTo, and two
        // different prefectures by lower code first (Tokyo 13 before Osaka 27). A prefecture name
        // precedes a non-prefecture one.
        if (lhIsInlandOrCountry == rhIsInlandOrCountry) {
            if (lhPrefValue == 0 && rhPrefValue == 0) {
                return lhname.compareTo(rhname);
            } else if (lhPrefValue > 0 && rhPrefValue > 0) {
                if (lhPrefValue == rhPrefValue) {
                    return lhname.length() - rhname.length(); // 都道府県に続く文字列が短い方を先にする
                }
                return lhPrefValue - rhPrefValue;
            }
            if (lhPrefValue == 0) {
                return 1;
            } else {
                return -1;
            }
        }
        // Different region flags with any prefecture: the larger code goes first, so lh 5 against
        // rh 20 gives 15 and rh sorts first. A code against 0 also puts the coded one first.
        if (lhPrefValue > 0 || rhPrefValue > 0) {
            return rhPrefValue - lhPrefValue;
        }
        // Otherwise the cluster in the home region comes first.
        if (lhIsInlandOrCountry) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareClusters((Cluster) o1, (Cluster) o2);
    }
}
