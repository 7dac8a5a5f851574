/*
 * Turns living-area GPS tags into daily distance records. calculateDayDistances first fixes a
 * reference point, either the registered home coordinates or the first fixed living-area tile. It
 * then reads flag-1 gps_tag rows from days before the given day, in day and time order. For each
 * day it sums every tag's distance from the reference point and tracks the farthest tag. A day
 * whose sum reaches 7500 is reverse-geocoded at its farthest point, saved as a moving-distance
 * row, and its tags are set to flag 2. queryUncheckedDistances and markDatesChecked read
 * moving-distance rows and mark them through the travel_check column.
 */
package jp.co.milarix.jsbv.geo.travel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import jp.co.milarix.jsbv.res.StringRes;
import jp.co.milarix.jsbv.geo.model.GeoResultInfo;
import jp.co.milarix.jsbv.geo.model.GpsTagInfo;
import jp.co.milarix.jsbv.geo.model.LivingAreaFixedInfo;
import jp.co.milarix.jsbv.geo.model.MovingDistanceInfo;
import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

public class TravelDistanceCalculator implements TravelRelationColumns {

	private static final String TAG = "g"; 
	
	private Context context;

	public TravelDistanceCalculator(Context context) {
		this.context = context;
	}

	/**
	 * Reference point set at the start of each calculateDayDistances call; 0.0 in either
	 * coordinate is treated as having no reference.
	 */
	private double homeLatitude = 0.0d;
	private double homeLongitude = 0.0d;

	public void calculateDayDistances(Date day) {
		boolean myHomeEnabled = false;
		try {
			myHomeEnabled = PreferenceAccessor.getBoolean(context.getContentResolver(), "myHomeEnabled");
			if(myHomeEnabled) {
				// 自宅登録されている場合.
				homeLatitude = PreferenceAccessor.getDouble(context.getContentResolver(), "myHomeLatitude");
				homeLongitude = PreferenceAccessor.getDouble(context.getContentResolver(), "myHomeLongitude");
			} else {
				// 自宅登録されていない場合.
				LivingAreaFixedStore livingAreaStore = new LivingAreaFixedStore(context);
				ArrayList<LivingAreaFixedInfo> fixedTiles = livingAreaStore.queryFixedTiles();
				if (fixedTiles == null || fixedTiles.size() == 0) {
					return;
				}
				
				// 算出基準点. (１つ目の固定生活圏タイルの座標を使う.)
				LivingAreaFixedInfo livingArea = fixedTiles.get(0);
				// The tile's integer X/Y are converted back to longitude/latitude at zoom 14, the
				// same level LivingAreaUpdater used to build the tiles.
				homeLatitude = GeoUtils.tileYToLatitude(livingArea.getTileY(), 14);
				homeLongitude = GeoUtils.tileXToLongitude(livingArea.getTileX(), 14);
			}
		} catch (Exception e) {
			return;
		}

		// Either coordinate at exactly 0.0 counts as no reference point, so nothing is computed.
		if(homeLatitude == 0.0d || homeLongitude == 0.0d) {
			return;
		}

		// The formatted day is an exclusive bound, so tags from the given day itself are left out
		// and only earlier days are summed.
		ArrayList<GpsTagInfo> gpsTags = queryGpsTagsBefore(GeoUtils.addDays(day, 0));
		if(gpsTags == null || gpsTags.size() == 0) {
			return;
		}

		double dayDistance = 0.0d;
		double farthestLatitude = 0.0d;
		double farthestLongitude = 0.0d;
		double farthestDistance = 0.0d;
		// 0 means no day is open yet. The first tag triggers saveDayDistance with day 0, which
		// returns true at once.
		int currentDay = 0;
		
		for(GpsTagInfo gpsTag : gpsTags) {
			// Grouping relies on the day-then-time sort. For tags on days A, A, B: the first A
			// opens day A, the second adds to it, and B saves A's totals and resets them. The last
			// day, B, is saved after the loop.
			if(currentDay != gpsTag.getStatus()) {
				if(!saveDayDistance(currentDay, dayDistance, farthestLatitude, farthestLongitude, farthestDistance)) {
					// A failed insert stops the whole run; that day and later ones keep flag 1 and
					// are summed again on the next call.
					return;
				}
				
				currentDay = gpsTag.getStatus();
				dayDistance = 0.0d;
				farthestLatitude = 0.0d;
				farthestLongitude = 0.0d;
				farthestDistance = 0.0d;
			}
			
			// Each tag's straight distance from the reference point is added, not the distance
			// between consecutive tags. Two tags at 3 and 5 give dayDistance 8 and
			// farthestDistance 5.
			double distance = GeoUtils.calculateDistance(homeLatitude, homeLongitude, gpsTag.getLatitude(), gpsTag.getLongitude(), 'K');
			if(farthestDistance < distance) {
				farthestDistance = distance;
				farthestLatitude = gpsTag.getLatitude();
				farthestLongitude = gpsTag.getLongitude();
			}
			dayDistance += distance;
		}
		
		// The last open day has no following tag to trigger its save, so it is saved here; the
		// result is ignored.
		if(currentDay != 0 && dayDistance > 0.0d) {
			saveDayDistance(currentDay, dayDistance, farthestLatitude, farthestLongitude, farthestDistance);
		}
	}

	/**
	 * Returns flag-1 tags on days before the given one, sorted by day and then time, or null on
	 * failure. The status field holds the yyyymmdd value and is used for grouping; latitude and
	 * longitude are used for distances.
	 */
	private ArrayList<GpsTagInfo> queryGpsTagsBefore(Date date) {
		ArrayList<GpsTagInfo> gpsTags = new ArrayList<GpsTagInfo>();

		String clause = "living_area_flag = ? and yyyymmdd < ?";
		String[] params = new String[] { "1", GeoUtils.formatDateYmd(date) };
		String sortOrder = "yyyymmdd,hhmmss";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(GeoDBProvider.GpsTagStore.viewUri, null, clause, params, sortOrder);
			while(cursor != null && cursor.moveToNext()) {
				GpsTagInfo gpsTag = new GpsTagInfo();
				
				gpsTag.setTimeMillis(cursor.getInt(cursor.getColumnIndex("_id")));
				gpsTag.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
				gpsTag.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
				gpsTag.setAltitude(cursor.getDouble(cursor.getColumnIndex("accuracy")));
				gpsTag.setAccuracy(cursor.getInt(cursor.getColumnIndex("skip_flg")));
				gpsTag.setPlaceName(cursor.getString(cursor.getColumnIndex("date")));
				gpsTag.setStatus(cursor.getInt(cursor.getColumnIndex("yyyymmdd")));
				gpsTag.setPhotoCount(cursor.getInt(cursor.getColumnIndex("hhmmss")));
				gpsTag.setRotation(cursor.getInt(cursor.getColumnIndex("living_area_flag")));
				gpsTag.setFileName(cursor.getString(cursor.getColumnIndex("insert_date")));
				
				gpsTags.add(gpsTag);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return gpsTags;
	}
	
	/**
	 * Returns true when nothing needs saving or the row was saved; false only when the insert
	 * fails.
	 */
	private boolean saveDayDistance(int currentDay, double dayDistance, double farthestLatitude, 
			double farthestLongitude, double farthestDistance) {
		if(currentDay == 0 || dayDistance == 0.0d) return true;
		
		// 距離が7500未満の場合は、逆ジオコーディングAPIのコールはおこなわない.
		if(dayDistance < 7500d) return true;
		
		// 逆ジオコーディングAPIコール.
		String response = reverseGeocode(
				farthestLatitude, farthestLongitude);
		// An empty string means unknown. When the request fails or its answer does not parse, the
		// row is still saved, without country or prefecture.
		String country = "";
		String prefecture = "";
		if (response != null) {
			GeoResultInfo geoResult = parseGeocodeXml(response);
			if (geoResult != null) {
				country = geoResult.getCountry();
				prefecture = geoResult.getPrefecture();
			}
		}
	
		// 移動距離情報を保存.
		if(!insertDayDistance(currentDay, dayDistance, farthestDistance, country, prefecture)) {
			return false;
		}

		// Tags move to flag 2 only after their row is inserted, which keeps them out of
		// queryGpsTagsBefore from then on.
		markDayAsProcessed(currentDay);
		
		return true;
	}

	@Nullable
	private String reverseGeocode(double tileLatitude, double tileLongitude) {
		String yahoo_app_id = context.getString(StringRes.yahoo_developer_app_id);
		String url = context.getString(StringRes.reverse_geocodingapi_url, String.valueOf(tileLatitude), String.valueOf(tileLongitude), yahoo_app_id);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			ResponseHandler<String> resHandler = new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					return readResponseBody(response);
				}

				public String readResponseBody(HttpResponse response) throws ClientProtocolException, IOException {
					if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					} else {
						return null;
					}
				}
			};

			return httpClient.execute(new HttpGet(jp.co.milarix.jsbv.client.ServerUrl.resolve(url)), resHandler);
		} catch (Exception e) {
			Log.e(TAG, "Failed to requestReverseGeocodingApi request.", e);
			return null;
		} finally {
			ClientConnectionManager connectionManager = httpClient.getConnectionManager();
			connectionManager.shutdown();
		}
	}
	
	/**
	 * Reads the country name, the prefecture-level and city-level address names from the response;
	 * any parse or XPath failure returns null. XPath string evaluation returns an empty string
	 * when no node matches.
	 */
	private GeoResultInfo parseGeocodeXml(String rssXml) {
		GeoResultInfo resultInfo = new GeoResultInfo();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 外部エンティティは読み込まない.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// 未対応のパーサではそのまま続ける.
			}
			// Together with the two feature settings above, this keeps the parser from expanding
			// entity references in the response.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(rssXml.getBytes());
			Document document = builder.parse(is);
			
			XPathFactory xpfactory = XPathFactory.newInstance();
			XPath xpath = xpfactory.newXPath();
			
			String country = xpath.evaluate("/YDF/Feature/Property/Country/Name/text()", document);
			String prefecture = xpath.evaluate("/YDF/Feature/Property/AddressElement[Level/text() = \"prefecture\"]/Name/text()", document);
			String city = xpath.evaluate("/YDF/Feature/Property/AddressElement[Level/text() = \"city\"]/Name/text()", document);
			if(TextUtils.isEmpty(prefecture)) {
				// 国内でない場合別の位置情報を参照する.
				prefecture = xpath.evaluate("/YDF/Feature/Property/Address/text()", document);
			}
			
			resultInfo.setCountry(country);
			resultInfo.setPrefecture(GeoUtils.stripPrefecture(prefecture));
			// City is filled in but saveDayDistance reads only country and prefecture.
			resultInfo.setCity(city);
		} catch (Exception e) {
			Log.e(TAG, "Failed to parseResponseXml.", e);
			return null;
		}
		
		return resultInfo;
	}
	
	private boolean insertDayDistance(int currentDay, double dayDistance, double farthestDistance,
			String country, String prefecture) {
		ContentValues values = new ContentValues();
		values.put("yyyymmdd", currentDay);
		values.put("day_distance", dayDistance);
		values.put("farthest_distance", farthestDistance);
		// Empty country or prefecture values are not written, so those columns are left out of the
		// insert.
		if(country.length() > 0) {
			values.put("country", country);
		}
		if(prefecture.length() > 0) {
			values.put("prefecture", prefecture);
		}
		return context.getContentResolver().insert(TravelRelationProvider.MovingDistanceTable.VIEW_URI, values) != null;
	}

	private void markDayAsProcessed(int currentDay) {
		ContentValues values = new ContentValues();
		// Every tag of that day is set to 2, not only those that added to the sum.
		values.put("living_area_flag", 2);
		String clause = "yyyymmdd = ? ";
		String[] params = new String[] { String.valueOf(currentDay) };
		context.getContentResolver().update(GeoDBProvider.GpsTagStore.viewUri, values, clause, params);
	}

	/**
	 * Returns moving-distance rows whose travel_check is 0, ordered by day, or null on failure.
	 */
	public ArrayList<MovingDistanceInfo> queryUncheckedDistances() {
		ArrayList<MovingDistanceInfo> movingDistances = new ArrayList<MovingDistanceInfo>();

		String clause = "travel_check = ? ";
		String[] params = new String[] { String.valueOf(0) };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(TravelRelationProvider.MovingDistanceTable.VIEW_URI, null, clause, params, "yyyymmdd");
			while (cursor != null && cursor.moveToNext()) {
				MovingDistanceInfo info = new MovingDistanceInfo();
				
				info.setRecordId(cursor.getInt(cursor.getColumnIndex("_id")));
				info.setYyyymmdd(cursor.getInt(cursor.getColumnIndex("yyyymmdd")));
				info.setDayDistance(cursor.getDouble(cursor.getColumnIndex("day_distance")));
				info.setFarthestDistance(cursor.getDouble(cursor.getColumnIndex("farthest_distance")));
				info.setCountry(cursor.getString(cursor.getColumnIndex("country")));
				info.setPrefecture(cursor.getString(cursor.getColumnIndex("prefecture")));
				info.setTravelCheck(cursor.getInt(cursor.getColumnIndex("travel_check")));
				
				movingDistances.add(info);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return movingDistances;
	}
	
	public void markDatesChecked(int firstYyyymmdd, int lastYyyymmdd) {
		ContentValues values = new ContentValues();
		values.put("travel_check", 1);
		
		// Both bounds are inclusive, so every row from the first through the last day is set to 1,
		// including days in between.
		String clause = "yyyymmdd >= ? and yyyymmdd <= ? ";
		String[] params = new String[] { String.valueOf(firstYyyymmdd), String.valueOf(lastYyyymmdd) };
		context.getContentResolver().update(TravelRelationProvider.MovingDistanceTable.VIEW_URI, values, clause, params);
	}

}
