package jp.co.milarix.jsbv.client;

public class PositioningInfo {
    public String positioningDate;
    public double lat;
    public double lng;
    public double accuracy;
    
    public String toJsonString() {
        String strLat = Double.toString(lat);
        String strLng = Double.toString(lng);
        String strAccuracy = Double.toString(accuracy);
        
        // Each number keeps at most 16 characters, so the 17-character string
        // 35.68123456789012 becomes 35.6812345678901. An exponent such as E-5 is kept and the
        // digits before it are cut instead. Shorter strings pass unchanged.
        strLat = truncate(strLat);
        strLng = truncate(strLng);
        strAccuracy = truncate(strAccuracy);
        
        return "{"
                + "\"positioningDate\":\"" + positioningDate + "\""
                + ",\"lat\":" + strLat
                + ",\"lng\":" + strLng
                + ",\"accuracy\":" + strAccuracy
                + "}";
    }

    private static String truncate(String s) {
        int e = s.indexOf('E');
        String exp = e < 0 ? "" : s.substring(e);
        String mantissa = e < 0 ? s : s.substring(0, e);
        return mantissa.substring(0, Math.min(mantissa.length(), 16 - exp.length())) + exp;
    }
}
