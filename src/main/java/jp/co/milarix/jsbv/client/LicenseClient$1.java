/*
 * Apache HttpClient response handler that ignores the body and wraps only the HTTP status code in
 * a LicenseClient.StatusResult; handleResponse just delegates to parseResponse.
 */
package jp.co.milarix.jsbv.client;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

class LicenseClient$1 implements ResponseHandler {
  @Override
  public Object handleResponse(HttpResponse response)
    throws ClientProtocolException, IOException
  {
    return parseResponse(response);
  }

  public LicenseClient.StatusResult parseResponse(HttpResponse response)
    throws IOException
  {
    int statusCode = response.getStatusLine().getStatusCode();
    return new LicenseClient.StatusResult(statusCode);
  }
}
