/*
 * Holds an HTTP status code, raw body bytes and response headers flattened to one string per name,
 * and can render those headers as a JSON object string.
 */
package com.bradero.ghsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class HttpResponse
{
    HttpResponse(int code, Map<String, List<String>> headers, byte[] data)
    {
        _code = code;
        _headers = null;
        _data = data;
        
        // Each header's values are joined with commas, so {"Set-Cookie": ["a=1", "b=2"]} is stored
        // as "a=1,b=2". Entries with a null name are dropped.
        if (headers != null)
        {
            _headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
            {
                if (entry.getKey() != null)
                {
                    _headers.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
                }
            }
        }
    }

    /**
     * Returns an empty string when there are no headers or when serialization throws, so callers
     * never get null.
     */
    String _getHeadersJSON()
    {
        String s;
        
        if (_headers == null)
        {
            s = "";
        }
        else
        {
            try
            {
                JSONObject jsonObj = new JSONObject(_headers);
                s = jsonObj.toString();
            }
            catch (Exception ex)
            {
                Logger.error("http-response", ex);
                s = "";
            }
        }
        
        return s;
    }

    private Map<String, String> _headers;
    private int _code;
    private byte[] _data;
}
