/*
 * Implements FaceGroupDataSource against a remote people and face-group API, with each call
 * opening its own DefaultHttpClient and shutting its connection manager down in finally. Requests
 * are built by JsbvClient.buildPostRequest or buildGetRequest, and only status 200 counts as
 * success. Response bodies are read line by line into one string and, for list calls, parsed with
 * Gson. listMembers and listPeople keep sync cursors in default SharedPreferences, while
 * findPeopleGroup takes its cursor from the caller and returns the header value. Failures are
 * printed and mapped to -1, an empty list, null or false instead of being thrown.
 */
package jp.co.milarix.jsbv.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import jp.co.milarix.jsbv.helper.AppUtils;

public class PeopleApiClient implements FaceGroupDataSource{

	/**
	 * 人物名からIDを探す
	 */
	@Override
	public long lookupIdByName(long jsbvAccountId, String name){
		//URL
		String url = "https://task.service.example/api/tag/createUserPeople";

		//POSTパラメータのリスト
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("jsbvAccountId",Long.toString(jsbvAccountId)));
		params.add(new BasicNameValuePair("peopleName", name));

		//POSTリクエスト生成
		HttpPost post = JsbvClient.buildPostRequest(url,params);

		// A new client is made per call; the outer finally shuts its connection manager down on
		// every path, including the returns inside the try.
		HttpClient httpClient = new DefaultHttpClient();

        try {
	        HttpResponse response = httpClient.execute(post);

	    	int statusCode = response.getStatusLine().getStatusCode();

	    	if (statusCode == 200) {

		    	BufferedReader reader =  null;
		    	StringBuilder builder = new StringBuilder();
		    	try {
		    	    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		    	    String line ;
		    	    // readLine strips line terminators, so lines are joined without separators: a
		    	    // body of "12\n3" becomes "123".
		    	    while ((line = reader.readLine()) != null) {

		    	        builder.append(line);
		    	    }
		    	    reader.close();
		    		// Long.valueOf throws NumberFormatException on an empty or non-numeric body,
		    		// which the catch below turns into -1.
		    		return Long.valueOf(builder.toString());

		    	}
		    	catch (Exception e ) {
		    		ThrowableExtension.printStackTrace(e);

		    		return -1;

		    	}
		        finally {
		            // reader stays null if getContent throws, so only an opened reader is closed;
		            // closing it again after the close above has no effect on a BufferedReader.
		            if (reader != null) {
		                try {
		                    reader.close();
		                }
		                catch (Exception e) {
		                	ThrowableExtension.printStackTrace(e);
		                }
		            }
		        }
	    	}
	    	else {
	    		return -1;
	    	}

    	} catch (Exception e){
    		ThrowableExtension.printStackTrace(e);
    	} finally {
    		httpClient.getConnectionManager().shutdown();
    	}
    	// Reached only when execute or getStatusLine throws, since every path through the inner
    	// block returns.
    	return -1;
	}

	/**
	 * 私的グループリストを取得
	 */
    @Override
    public List<Person> listMembers(Context context, long jsbvAccountId){

		// One cursor key is used whatever jsbvAccountId is passed in.
		final SharedPreferences pref = AppUtils.getDefaultPrefs(context);
		// Defaults to 0 when nothing is stored yet, so the first call sends fromVer=0.
		long logVer = pref.getLong("pref.key.userpeoplelistlogver", 0);

		//URL
		String url = "https://api.service.example/api/tag/userPeopleList";

		//パラメータのリスト
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("jsbvAccountId",Long.toString(jsbvAccountId)));
		params.add(new BasicNameValuePair("fromVer", Long.toString(logVer)));

		//リクエスト生成
		HttpGet get = JsbvClient.buildGetRequest(url,params);
		HttpClient httpClient = new DefaultHttpClient();

        try {
        	HttpResponse response = httpClient.execute(get);

        	int statusCode = response.getStatusLine().getStatusCode();

        	if (statusCode == 200) {
    	    	BufferedReader reader =  null;

    	    	try {
    	    	    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

    	    	    String line ;
    		    	StringBuilder builder = new StringBuilder();

    	    	    while ((line = reader.readLine()) != null) {

    	    	        builder.append(line);
    	    	    }
    	    	    reader.close();

    	            Gson gson = new GsonBuilder().create();


    	    		Type type = new TypeToken<List<Person>>(){}.getType();
    	    		// Gson returns null for an empty body, so persons can be null and is then
    	    		// returned as null.
    	    		List<Person> persons = gson.fromJson(builder.toString(), type);

    				// This runs only after the body has parsed. For example, header 41 is saved
    				// as 42 and sent as fromVer=42 next time.
    				Header verHeader =  response.getFirstHeader("Current-SyncVer");

    				// If the header is absent, getFirstHeader returns null and getValue throws.
    				// The parsed list is then dropped, the cursor stays unchanged and the method
    				// returns an empty list.
    				String ver = verHeader.getValue();
    	    		long logVerData = Long.valueOf(ver);

    				//SharePreferenceに書き込み
    				pref.edit().putLong("pref.key.userpeoplelistlogver", logVerData + 1).apply();

    	    	    return persons;
    	    	}
    	    	catch (Exception e ) {
    	    		ThrowableExtension.printStackTrace(e);
    	    	}
    	        finally {
    	            if (reader != null) {
    	                try {
    	                    reader.close();
    	                }
    	                catch (Exception e) {
    	                	ThrowableExtension.printStackTrace(e);
    	                }
    	            }
    	        }
        	}
    	} catch (Exception e){
    		ThrowableExtension.printStackTrace(e);
    	} finally {
    		httpClient.getConnectionManager().shutdown();
    	}

    	// An empty list means a non-200 status or a read, parse or header failure; the cursor only
    	// advances on the success path above.
    	return new ArrayList<Person>();
    }

	/**
	 * フェースグループリストを取得
	 *
	 * @param chargeAccountIdOrExServiceId chargeAccountIdもしくはexServiceId
	 * @param isChargeAccount exServiceIdの場合はfalse
	 */
    @Override
    public List<FaceGroupPeople> listPeople(Context context, long chargeAccountIdOrExServiceId, boolean isChargeAccount){
    	//URL
    	String url = "https://api.service.example/api/people/faceGroupList";

    	// Charge accounts share one fixed key, while other services keep a cursor per ID by
    	// suffixing it: exServiceId 7 uses pref.key.facegrouplistmanagelogver.7.
    	SharedPreferences pref = AppUtils.getDefaultPrefs(context);
        long logVer;
        if(isChargeAccount) {
            logVer = pref.getLong("pref.key.facegrouplistjs3logver.", 0);
        } else {
            logVer = pref.getLong("pref.key.facegrouplistmanagelogver." + chargeAccountIdOrExServiceId, 0);
        }

    	//パラメータのリスト
    	List<NameValuePair> params = new ArrayList<NameValuePair>();

    	// The same ID is sent as chargeAccountId or exServiceId depending on isChargeAccount, next
    	// to the stored cursor.
    	params.add(new BasicNameValuePair("fromVer", Long.toString(logVer)));
        if(isChargeAccount) {
            params.add(new BasicNameValuePair("chargeAccountId", Long.toString(chargeAccountIdOrExServiceId)));
        } else {
            params.add(new BasicNameValuePair("exServiceId", Long.toString(chargeAccountIdOrExServiceId)));
        }

    	//リクエスト生成
    	HttpGet get = JsbvClient.buildGetRequest(url,params);

    	HttpClient httpClient = new DefaultHttpClient();

        try {
            HttpResponse response = httpClient.execute(get);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                BufferedReader reader =  null;

                try {
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    String line ;
                    StringBuilder builder = new StringBuilder();

                    while ((line = reader.readLine()) != null) {

                        builder.append(line);
                    }
                    reader.close();

                    Gson gson = new GsonBuilder().create();


                    Type type = new TypeToken<List<FaceGroupPeople>>(){}.getType();
                    List<FaceGroupPeople> people = gson.fromJson(builder.toString(), type);

                    // Like listMembers, this saves header + 1 only after the body has parsed,
                    // using the same key choice as the read above.
                    Header verHeader =  response.getFirstHeader("Current-SyncVer");

                    String ver = verHeader.getValue();
                    long logVerData = Long.valueOf(ver);

                    //SharePreferenceに書き込み
                    if(isChargeAccount) {
                        pref.edit().putLong("pref.key.facegrouplistjs3logver.", logVerData + 1).apply();
                    } else {
                        pref.edit().putLong("pref.key.facegrouplistmanagelogver." + chargeAccountIdOrExServiceId, logVerData + 1).apply();
                    }

                    return people;
                }
                catch (Exception e ) {
                    ThrowableExtension.printStackTrace(e);
                }
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (Exception e) {
                        	ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
        	ThrowableExtension.printStackTrace(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // Reached on a non-200 status or any caught failure, with the stored cursor left as it
        // was.
        return new ArrayList<FaceGroupPeople>();

    }

	/**
	 * PeopleGroupを取得
	 */
    @Override
    @Nullable
	public Pair<Long, List<FaceRecord>> findPeopleGroup(Context context, long chargeAccountIdOrExServiceId, boolean isChargeAccount, long currentSyncVer) {
		//URL
		String url = "https://api.service.example/api/people/faceFileDataList";

		//パラメータのリスト
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The cursor comes from the caller rather than from preferences, and nothing is written to
		// preferences in this method.
		params.add(new BasicNameValuePair("fromVer", Long.toString(currentSyncVer)));
		if(isChargeAccount){
			params.add(new BasicNameValuePair("chargeAccountId", Long.toString(chargeAccountIdOrExServiceId)));
		} else {
			params.add(new BasicNameValuePair("exServiceId", Long.toString(chargeAccountIdOrExServiceId)));
		}

		//リクエスト生成
		HttpGet get = JsbvClient.buildGetRequest(url,params);

		HttpClient httpClient = new DefaultHttpClient();

		List<FaceRecord> peopleGroupList;

        try {
            HttpResponse response = httpClient.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader reader =  null;

                try {
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    String line ;
                    StringBuilder builder = new StringBuilder();

                    while ((line = reader.readLine()) != null) {

                        builder.append(line);
                    }
                    reader.close();

                    Gson gson = new GsonBuilder().create();


                    Type type = new TypeToken<List<FaceRecord>>(){}.getType();
                    // The header is read before the body is parsed; a missing header or a parse
                    // error both land in the catch and the method returns null.
                    Header verHeader =  response.getFirstHeader("Current-SyncVer");

                    String ver = verHeader.getValue();
                    long logVerData = Long.valueOf(ver);


                    peopleGroupList = gson.fromJson(builder.toString(), type);
                    // Pairs the raw header value, without the + 1 that the other list calls store,
                    // with the parsed records, which are null for an empty body.
                    return new Pair<Long, List<FaceRecord>>(logVerData, peopleGroupList);
                }
                catch (Exception e ) {

                	ThrowableExtension.printStackTrace(e);

                }
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (Exception e) {

                        	ThrowableExtension.printStackTrace(e);

                        }
                    }
                }
            }
    	} catch (Exception e){

    		ThrowableExtension.printStackTrace(e);

    	} finally {
    		httpClient.getConnectionManager().shutdown();
    	}
    	// null stands for any failure, including a non-200 status, which is why callers must check
    	// it.
    	return null;
    }

    /**
     * @param peopleId
     *            未定の場合null
     */
    @Override
    public boolean saveSelection(long jsbvAccountId, boolean isChargeAccount, long faceGroupPeopleId, Long peopleId, boolean hide){
    	// displayFlag is the inverse of hide: hide=true sends "0" and hide=false sends "1".
    	String hideStr = null;
    	if (hide) {
    		hideStr = "0";
		} else {
			hideStr = "1";
		}
    	//URL
    	String url =
    			"https://task.service.example/api/people/peopleAttacheUpdate";

    	//POSTパラメータのリスト
    	List<NameValuePair> params = new ArrayList<NameValuePair>();

    	params.add(new BasicNameValuePair("faceGroupPeopleId", Long.toString(faceGroupPeopleId)));

		if(isChargeAccount){
			// jsbvAccountId carries either a charge account ID or an exServiceId, and
			// isChargeAccount picks the parameter name.
			params.add(new BasicNameValuePair("chargeAccountId", Long.toString(jsbvAccountId)));
		} else {
			params.add(new BasicNameValuePair("exServiceId", Long.toString(jsbvAccountId)));
		}
        params.add(new BasicNameValuePair("displayFlag", hideStr));

    	// A null peopleId leaves the parameter out entirely rather than sending an empty value.
    	if (peopleId != null) {
        	params.add(new BasicNameValuePair("peopleId", Long.toString(peopleId)));
    	}


    	//POSTリクエスト生成

    	HttpPost post = JsbvClient.buildPostRequest(url,params);

    	HttpClient httpClient = new DefaultHttpClient();

        try {
        	HttpResponse response = httpClient.execute(post);
        	// Only status 200 counts as saved; the response body is never read.
        	if (response.getStatusLine().getStatusCode() == 200) {
        		return true;
        	}
    	} catch (Exception e){

    		ThrowableExtension.printStackTrace(e);

    	} finally {
    		httpClient.getConnectionManager().shutdown();
    	}
    	// false covers any other status and any exception from the request.
    	return false;
    }

}
