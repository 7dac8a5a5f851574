package com.priravel.browser.data;

import android.location.Address;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceInfo {
    public long timestamp;
    public String name;
    public double latitude;
    public double longitude;

    public PlaceInfo(long timestamp, String name, double latitude, double longitude) {
        this.timestamp = timestamp;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * With more than one address line the first is skipped, and the rest are joined with no
     * separator. The second comma field is kept, or the ideographic-comma field as a fallback.
     * Only a lone field is trimmed. A 〒 marker plus the nine characters after it is removed. With
     * no lines the result is empty.
     */
    public static String formatAddress(Address address) {
        String result = "";

        int j;

        if(address.getMaxAddressLineIndex() >= 1){
            j = 1;
        }else{
            j = 0;
        }
        for (int i = j; i <= address.getMaxAddressLineIndex(); ++i) {
            result += address.getAddressLine(i);
        }


        String[] strings = result.split(",");

        if(strings.length == 1) {
            strings = result.split("、");
        }

        result = strings.length > 1 ? strings[1] : strings[0].trim();

        Pattern p = Pattern.compile("〒.{9}");
        Matcher m = p.matcher(result);
        return m.replaceAll("");
    }
}
