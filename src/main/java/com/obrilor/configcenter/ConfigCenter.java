/*
 * Client for a remote config service. start stores the service host, the local name and the
 * listening port, launches a heartbeat thread, and opens an HTTP server whose handler calls back
 * here when the service pushes a notification. getLocalConfig and getRpcConfig fetch a config body
 * over HTTP and pass it to the callback stored by regConfigNotify, which must be set before any
 * fetch runs.
 */
package com.obrilor.configcenter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class ConfigCenter {
    /**
     * Largest response body kept, in bytes; longer bodies are cut at this size.
     */
    final static int MAXBODY = 655360;
    /**
     * Sent as the push parameter and matched by the handler as the path "/jConfigNotify".
     */
    final static String NOTIFY = "jConfigNotify";
    static String host = "";
    static String local = "";
    static int    port = 0;
    static int interval = 10; //10 sec
    public static Logger log = null;
    /**
     * Both fetch methods hand their result here; null until regConfigNotify is called.
     */
    public static IConfigCenter cb = null;
    
    public static void regConfigNotify(IConfigCenter callback)
    {
        cb = callback;
    }
    
    public static void getLocalConfig() throws IOException
    {        
        URL url = new URL("http://" + host + "/configcenter/v1/getLocalConfig?local=" + local + "&port=" 
            + port + "&push=" + NOTIFY);
        InputStream is = url.openStream();
        byte []buf = new byte[MAXBODY];
        int n, off;
        try {
            // Reads until end of stream, where read returns -1, or until the buffer is full.
            for(off = 0; (n = is.read(buf, off, buf.length - off)) > 0; ) {
                if ((off += n) >= buf.length) {
                    break;
                }
            }
        } finally {
            is.close();
        }
        // The unread tail of the buffer stays zero bytes; trim removes them because they are below
        // the space character.
        String config = new String(buf,"UTF-8").trim();
        cb.configNotify("local", config);    
    }

    public static void getRpcConfig(String remote) throws IOException
    {        
        // remote is URL-encoded as UTF-8 so names with reserved characters keep their place in the
        // query.
        URL url = new URL("http://" + host + "/configcenter/v1/getRpcConfig?local=" + local + "&remote=" + URLEncoder.encode(remote, "UTF-8") + "&port=" 
            + port + "&push=" + NOTIFY);
        InputStream is = url.openStream();
        byte []buf = new byte[MAXBODY];
        int n, off;
        try {
            for(off = 0; (n = is.read(buf, off, buf.length - off)) > 0; ) {
                if ((off += n) >= buf.length) {
                    break;
                }
            }
        } finally {
            is.close();
        }
        String config = new String(buf,"UTF-8").trim();
        // The callback gets the remote name, while the local fetch passes "local".
        cb.configNotify(remote, config);    
    }
    
    public static void start(String h, String l, int p, Logger log0) 
            throws IOException
    {
        host = h;
        local = l;
        port = p;
        log = log0;
        // The heartbeat thread reads host, local and interval from the fields assigned just above,
        // so those assignments must come first.
        new Thread(new HeartBeat()).start();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 100);        
        server.createContext("/", new MyHandler());
        // A null executor makes the server use its default thread, so requests are handled one at
        // a time.
        server.setExecutor(null);
        server.start();        
    }
}
