/*
 * Handles requests to the local HTTP server. "/jConfigNotify" acknowledges a push from the config
 * service and then fetches either the named remote's config or the local one. "/sys" answers a key
 * lookup through the registered callback, and any other path gets 404. Query values are taken raw,
 * without URL decoding, from the first matching parameter; handle logs errors and closes the
 * exchange.
 */
package com.obrilor.configcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

class MyHandler implements HttpHandler {
    
    void res404(HttpExchange t) throws IOException
    {
            String response = "404 Not Found";
            // The header length matches the default-charset bytes written just below.
            t.sendResponseHeaders(404, response.getBytes().length);
            OutputStream os = t.getResponseBody();
            os.write(response.getBytes());
            os.close();
    }
    
    void resOK(HttpExchange t) throws IOException 
    {
        URI requestedUri = t.getRequestURI();
        String response = "{\n\t\"retCode\":200,\n\t\"retMsg\":\"OK\",\n\t\"result\":\"\"\n}";
        // The acknowledgement is sent and closed before the fetch, so the service gets 200 even if
        // the fetch later fails; that failure reaches handle's catch.
        t.sendResponseHeaders(200, response.getBytes().length);
        OutputStream os = t.getResponseBody();
        os.write(response.getBytes());
        os.close();      
        String q = requestedUri.getQuery();    
        String remote = "";
        if (q != null) {
            // With several parameters the first "remote=" wins, so "a=1&remote=db&remote=x" gives
            // "db"; a single parameter is checked directly.
            if (q.contains("&")) {
                String p[] = q.split("&");
                for(int i = 0; i < p.length; i++) {
                    if (p[i].startsWith("remote=")) {
                        remote = p[i].substring(p[i].indexOf("=") + 1);
                        break;
                    }
                }                
            } else {
                if (q.startsWith("remote=")) {
                    remote = q.substring(q.indexOf("=") + 1);
                }
            }
        }  
        // An absent or empty remote value falls back to fetching the local config.
        if (!remote.isEmpty()) {
            ConfigCenter.getRpcConfig(remote);
        } else {
            ConfigCenter.getLocalConfig();
        }         
    }        
    
    void resSys(HttpExchange t) throws IOException 
    {
        URI requestedUri = t.getRequestURI();
        String q = requestedUri.getQuery();
        String key = "";
        if (q != null) {
            if (q.contains("&")) {
                String p[] = q.split("&");
                for(int i = 0; i < p.length; i++) {
                    if (p[i].startsWith("key=")) {
                        key = p[i].substring(p[i].indexOf("=") + 1);
                        break;
                    }
                }                
            } else {
                if (q.startsWith("key=")) {
                    key = q.substring(q.indexOf("=") + 1);
                }
            }
        }          
        
        // A missing key is passed as an empty string; a null reply makes getBytes throw, which
        // handle logs.
        String response = ConfigCenter.cb.getSys(key) ;
        t.sendResponseHeaders(200, response.getBytes().length);
        OutputStream os = t.getResponseBody();
        os.write(response.getBytes());
        os.close();  
    }    
    
    public void handle(HttpExchange t) throws IOException 
    {
        try {        
        URI requestedUri = t.getRequestURI();

        // The path must match exactly, so "/jConfigNotify/x" falls through to 404.
        if (requestedUri.getPath().equals("/"+ConfigCenter.NOTIFY)) {
            resOK(t);
        } else
        if (requestedUri.getPath().equals("/sys")) {
            resSys(t);
        } else {
            res404(t);
        }          
        } catch (Exception e) {   
            StackTraceElement[] s = e.getStackTrace();
            String err = e.getClass() + ":" + e.getMessage() +"\n";
            for(int i=0; i<s.length; i++) {
                err += "\t" + s[i].toString() + "\n";
            }
            ConfigCenter.log.error("handle:" + err); 
            // Closing ends the exchange, so the client is not left waiting after a failure.
            t.close();
        }         
               
    }
}
