/*
 * Fetches the body of one URL with an HTTP GET on a background thread and hands it to
 * onPostExecute as a string, which only passes it on to the superclass.
 */
package pl.garlator.net2usb;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class RequestTask extends AsyncTask<String, String, String>{

    @Override
    protected String doInBackground(String... uri) {
    	
    HttpClient httpclient = new DefaultHttpClient();
    HttpResponse response;
    String resp = null;
    try {
        	// Only the first argument is used, so any further URIs are ignored.
        	response = httpclient.execute(new HttpGet(uri[0]));
        	StatusLine statusLine = response.getStatusLine();
            // Any status other than 200 is turned into an IOException, so that case also ends with
            // a null result.
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                resp = out.toString();
            } else{
                //Closes the connection.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
    }catch (IOException e) {
        // any failure leaves the result null
    }
    // The shutdown runs whether or not the request failed, which releases the client's
    // connections.
    httpclient.getConnectionManager().shutdown();
    return resp;
    	}

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
