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
        
        // Each number keeps at most its first 16 characters, so the 17-character string
        // 35.68123456789012 becomes 35.6812345678901. Shorter strings pass unchanged.
        strLat = strLat.substring(0, Math.min(strLat.length(), 16));
        strLng = strLng.substring(0, Math.min(strLng.length(), 16));
        strAccuracy = strAccuracy.substring(0, Math.min(strAccuracy.length(), 16));
        
        return "{"
                + "\"positioningDate\":\"" + positioningDate + "\""
                + ",\"lat\":" + strLat
                + ",\"lng\":" + strLng
                + ",\"accuracy\":" + strAccuracy
                + "}";
    }
}
