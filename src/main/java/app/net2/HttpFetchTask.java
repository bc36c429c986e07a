package app.net2;

import android.os.AsyncTask;

import app.LogUtils;

import app.net.StreamConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * HTTP Request Fetch Task
 * - executes the web request using a local HTTP client instance.
 * - returns the resulting output back to the listener
 * 
 */
public class HttpFetchTask
    extends AsyncTask
{
    private HttpFetchListener listener;
    private int statusCode;
    private String body = null;

    @Override
    protected Object doInBackground(Object[] objects)
    {
        // Only the first listener is used; execute hands its arguments over as an Object[].
        return fetch((HttpFetchListener) objects[0]);
    }

    @Override
    protected void onPostExecute(Object o)
    {
        deliver((Boolean) o);
    }

    protected Boolean fetch(HttpFetchListener... listeners)
    {
        boolean good;
        try
        {
            this.listener = listeners[0];
            HttpFetchListener listener = this.listener;
            String url = listener.getUrl();
            String mode = listener.getMode();
            String agent = listener.getUserAgent();
            String referer = listener.getReferer();
            int timeout = listener.getTimeout();
            good = request(url, mode, agent, referer, timeout);
        }
        catch(Throwable t)
        {
            LogUtils.logError("web driven http request failed " + t.getMessage(), t);
            good = false;
        }
        return good;
    }

    protected void deliver(Boolean result)
    {
        // A failed or cancelled fetch reports status -1, and the body may still be null.
        if(!result)
            this.statusCode = -1;
        // Runs on the UI thread after the fetch, so if listener assignment failed this throws.
        this.listener.onComplete(this.statusCode, this.body, this.listener.getTag());
    }

    /**
     * opens the given url and reads the response body as text.
     *
     * @param url    - the web address to open.
     * @param method - HTTP method to use.
     * @return true if the body was read, false if the task was cancelled.
     */
    private boolean request(final String url, final String method, final String userAgent, final String referer, final int timeout)
            throws IOException
    {
        boolean result = false;

        StreamConnection httpc = null;

        Hashtable headers = new Hashtable();
        if(userAgent != null)
            headers.put("User-Agent", userAgent);
        if(referer != null)
            headers.put("Referer", referer);

        try
        {
            // Cancellation is checked only before connecting, not while reading the body.
            if(isCancelled())
                return false;
            httpc = StreamConnection.open(url, method, headers, timeout);
            this.statusCode = httpc.getType();

            BufferedReader content = new BufferedReader(new InputStreamReader(httpc.openInputStream()));
            StringBuilder buffer = new StringBuilder();
            String line;
            while((line = content.readLine()) != null)
                buffer.append(line).append('\n');

            this.body = buffer.toString();
            result = true;
        }
        finally
        {
            // close the http client connection instance
            if(httpc != null)
                try
                {
                    httpc.close();
                }
                catch(IOException e)
                {
                    //ignore
                }
        }
        return result;
    }

    /**
     * supplies the request parameters and receives the result of the fetch.
     */
    public interface HttpFetchListener
    {
        String getTag();

        String getUrl();

        String getUserAgent();

        String getMode();

        String getReferer();

        int getTimeout();

        void onComplete(int status, String body, String tag);
    }
}
