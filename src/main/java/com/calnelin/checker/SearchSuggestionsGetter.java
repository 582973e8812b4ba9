/*
 * Fetches search suggestions for one query on a background thread and hands them to a listener on
 * the main thread. doInBackground builds the request URL, reads the response through HttpGetter
 * and parses it as a JSON array. Any failure or unexpected shape results in null, and
 * onPostExecute turns null into the error callback and anything else into success.
 */
package com.calnelin.checker;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchSuggestionsGetter extends AsyncTask<Void, Void, String[]>
{
    String query;
    SearchSuggestionsListener listener;

    interface SearchSuggestionsListener
    {
        void onGetSearchSuggestionsSuccess(String query, String[] suggestions);
        void onGetSearchSuggestionsError();
    }

    public SearchSuggestionsGetter(String query, SearchSuggestionsListener listener)
    {
        this.query = query;
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(Void... voids)
    {
        try
        {
            // The query is URL-encoded before it is put into the request, so spaces and symbols in
            // user input do not break the URL.
            String url = String.format("http://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=%s", Uri.encode(query));

            HttpGetter g = new HttpGetter();

            // Retry exhaustion and any other failure thrown here are caught below, and in both
            // cases the method returns null.
            String response = g.GetResponse(url, 3000, 3000);

            try
            {
                JSONArray json = new JSONArray(response);

                // Second element holds the suggestion list
                if(json.length() > 1)
                {
                    json = json.getJSONArray(1);

                    String[] res = new String[json.length()];

                    // Each entry is read with getString, so the result keeps the service's order.
                    for(int i=0;i<json.length();++i)
                    {
                        res[i] = json.getString(i);
                    }

                    return res;
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        catch(HttpGetter.MaxRetriesException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Reached on every failure, and also when the array has one element or fewer, as in a bare
        // ["query"].
        return null;
    }

    @Override
    protected void onPostExecute(String[] res)
    {
        // An empty suggestion list is still a non-null array and counts as success; only null
        // reaches the error callback.
        if(res != null)
        {
            listener.onGetSearchSuggestionsSuccess(query, res);
        }
        else
        {
            listener.onGetSearchSuggestionsError();
        }

        super.onPostExecute(res);
    }
}
