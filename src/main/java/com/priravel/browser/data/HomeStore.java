/*
 * Keeps an in-memory list of home places, syncs it with a remote service through JsbvClient, and
 * mirrors it as JSON in the default shared preferences under "key.stored.addresses". attach sets
 * the listener and starts a background reload. addAddress and removeAddress change the in-memory
 * list at once, then call the service and reload on a new thread. load turns fetched locations
 * into PlaceInfo with reverse-geocoded text, falls back to the JSON cache when the fetch comes
 * back empty, and posts its results to the main thread. Static helpers read and write a home-set
 * flag and a presume-time expiry in a separate preferences file.
 */
package com.priravel.browser.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priravel.browser.util.AddressResolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.milarix.jsbv.client.HomeLocation;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.helper.AppUtils;

public class HomeStore {
    /**
     * Replaced or changed only inside synchronized methods; getAddresses hands out a copy rather
     * than this list.
     */
    private ArrayList<PlaceInfo> addresses;

    private AddressResolver geocoder;

    private HomeStoreListener listener;

    /**
     * Bound to the main looper, so listener callbacks and the home-flag write in load run on the
     * UI thread.
     */
    private Handler handler;

    public HomeStore(Context context) {
        this.addresses = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());

        geocoder = new AddressResolver(context);
    }

    /**
     * The index must be valid for the in-memory list, or ArrayList.get throws. The cached JSON
     * entry is found by exact latitude and longitude equality, and only the first match is
     * removed; if nothing matches, the cache is left as it is.
     */
    public synchronized void removeAddress(final Context context, int index) {
        final PlaceInfo place = addresses.get(index);
        addresses.remove(index);

        String stored = AppUtils.getDefaultPrefs(context).getString("key.stored.addresses", null);
        if (!TextUtils.isEmpty(stored)) {
            Gson json = new Gson();
            ArrayList<PlaceInfo> places = json.fromJson(stored,
                    new TypeToken<ArrayList<PlaceInfo>>() {
                    }.getType());

            int position = -1;
            for (int i = 0, size = places.size(); i < size; i++) {
                PlaceInfo p = places.get(i);
                if (p.latitude == place.latitude && p.longitude == place.longitude) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                places.remove(position);

                stored = json.toJson(places);
                // commit writes synchronously while this method holds the lock.
                AppUtils.getDefaultPrefs(context).edit().putString("key.stored.addresses", stored)
                        .commit();
            }
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The removed place's timestamp identifies the home on the service; the reload
                // that follows replaces the in-memory list with the server's view.
                JsbvClient.deleteUserHome(context, place.timestamp);
                reload(context);
            }
        });
    }

    /**
     * Always syncs, so the in-memory list is replaced and the listener is notified.
     */
    public void reload(Context context) {
        load(context, true);
    }

    /**
     * Blocks on the service fetch and on geocoding each location, so attach, addAddress and
     * removeAddress call it on background threads. With sync false it only refreshes the cache and
     * the home flag.
     */
    public void load(final Context context, final boolean sync) {
        ArrayList<PlaceInfo> places = toAddresses(JsbvClient.fetchUserHomes(context));
        // A null fetch result leaves the list, the cache and the flag untouched; with sync the
        // listener hears onHomesFailed.
        if (places == null) {
            if (sync) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHomesFailed();
                    }
                });
            }
            return;
        }
        Gson json = new Gson();

        // An empty fetch falls back to the cache; if the cache is empty too, places stays the
        // empty list and the home flag becomes false. A non-empty fetch overwrites the cache with
        // an asynchronous apply.
        if (places == null || places.size() == 0) {
            // read from cache
            String stored = AppUtils.getDefaultPrefs(context).getString("key.stored.addresses",
                    null);
            if (!TextUtils.isEmpty(stored)) {
                places = json.fromJson(stored,
                        new TypeToken<ArrayList<PlaceInfo>>() {
                        }.getType());
            }

        } else {
            // store into cache
            String stored = json.toJson(places);
            AppUtils.getDefaultPrefs(context).edit().putString("key.stored.addresses", stored)
                    .apply();
        }

        // Computed before posting, because the posted Runnable needs a final value.
        final boolean hasAddresses = places.size() != 0;
        if (sync) {
            setAddresses(places);
        }

        // The flag write and the listener call run on the main thread. onHomesLoaded is called only
        // when sync is true, so attach must have set a listener first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                context.getSharedPreferences("MyHomeAddressInterface_PREF_HOME", 0).edit()
                        .putBoolean("MyHomeAddressInterface_KEY_HOME", hasAddresses)
                        .commit();
                if (sync) {
                    listener.onHomesLoaded();
                }
            }
        });
    }

    /**
     * Uses a throwaway store with sync false: the cache and the home flag are refreshed, no
     * listener is called, and the new store's list is dropped.
     */
    public static void syncOnce(Context c) {
        new HomeStore(c).load(c, false);
    }

    /**
     * A null list becomes an empty list and posts onHomesFailed. A non-null list is stored by
     * reference.
     */
    public synchronized void setAddresses(ArrayList<PlaceInfo> addresses) {
        if (addresses == null) {
            this.addresses = new ArrayList<>();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHomesFailed();
                }
            });
        } else {
            this.addresses = addresses;
        }
    }

    /**
     * A null location gives a null entry. The address text is null when reverse geocoding finds
     * nothing, while the coordinates are still kept.
     */
    private PlaceInfo toAddress(HomeLocation client) {
        if (client == null) {
            return null;
        }
        return new PlaceInfo(client.getTimestamp(),
                reverseGeocode(client.getLatitude(), client.getLongitude()), client.getLatitude(), client.getLongitude()
        );
    }

    private String reverseGeocode(double latitude, double longitude) {
        Address address = geocoder.resolve(latitude, longitude, false);
        if (address == null) {
            return null;
        }
        return PlaceInfo.formatAddress(address);
    }

    /**
     * A null input returns null, so load can tell a failed fetch apart from an empty result.
     */
    private ArrayList<PlaceInfo> toAddresses(List<HomeLocation> clients) {
        if (clients == null) return null;
        ArrayList<PlaceInfo> results = new ArrayList<>();
        for (HomeLocation client : clients) {
            results.add(toAddress(client));
        }
        return results;
    }

    public synchronized void attach(final Context context, HomeStoreListener listener) {
        // The listener is set before the reload starts, so the reload's onHomesLoaded has a target.
        this.listener = listener;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                reload(context);
            }
        });
    }

    private void runInBackground(final Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Returns a copy, so callers can iterate while background reloads replace the list.
     */
    public synchronized List<PlaceInfo> getAddresses() {
        return new ArrayList<>(addresses);
    }

    /**
     * The place shows at once. The later reload overwrites the list with what the service returns,
     * and timestamp is the value the service stores for this home.
     */
    public synchronized void addAddress(final Context context, final PlaceInfo place, final Long timestamp) {
        addresses.add(place);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                JsbvClient.createUserHome(context, place.latitude, place.longitude, timestamp);
                reload(context);
            }
        });
    }

    public interface HomeStoreListener {
        void onHomesLoaded();

        void onHomesFailed();
    }

    /**
     * Reads the flag that load writes; it is false until some load has completed.
     */
    public static boolean isHomeSet(Context c) {
        return c.getSharedPreferences("MyHomeAddressInterface_PREF_HOME", 0)
                .getBoolean("MyHomeAddressInterface_KEY_HOME", false);
    }

    /**
     * Long.MIN_VALUE serves as the "never set" marker.
     */
    public static boolean hasPresumeTime(Context context) {
        return context.getSharedPreferences("MyHomeAddressInterface_PREF_HOME", 0).
                getLong("MyHomeAddressInterface_KEY_SUGGESTABLE_PRESUME_HOME_TIME", Long.MIN_VALUE) != Long.MIN_VALUE;
    }

    /**
     * An unset time reads as Long.MIN_VALUE and so counts as expired, while Long.MAX_VALUE never
     * expires.
     */
    public static boolean isPresumeExpired(Context context) {
        long time = context.getSharedPreferences("MyHomeAddressInterface_PREF_HOME", 0).
                getLong("MyHomeAddressInterface_KEY_SUGGESTABLE_PRESUME_HOME_TIME", Long.MIN_VALUE);
        return time < System.currentTimeMillis();
    }

    /**
     * The first call sets the expiry one calendar month from now, and any later call sets
     * Long.MAX_VALUE. So the presume window can be opened only once, and after the second reset it
     * never expires.
     */
    public static void resetPresumeTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyHomeAddressInterface_PREF_HOME", 0);
        long newExpiredTime;
        if (prefs.getLong("MyHomeAddressInterface_KEY_SUGGESTABLE_PRESUME_HOME_TIME", Long.MIN_VALUE) == Long.MIN_VALUE) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, 1);
            newExpiredTime = cal.getTimeInMillis();
        } else {
            newExpiredTime = Long.MAX_VALUE;
        }
        // commit is synchronous; a failed write is only logged and the old value stays.
        if (!prefs.edit()
                .putLong("MyHomeAddressInterface_KEY_SUGGESTABLE_PRESUME_HOME_TIME", newExpiredTime)
                .commit()) {
            Log.e("MyHomeAddressInterface", "failed to commit");
        }
    }
}
