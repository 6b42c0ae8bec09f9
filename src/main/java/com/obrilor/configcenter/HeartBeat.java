/*
 * Background loop that, once per interval, reports this process to the config service with its
 * local name, pid and interval. The response body is read but never used. Each failure is logged
 * and the loop carries on, so it runs as long as the JVM does.
 */
package com.obrilor.configcenter;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;

class HeartBeat implements Runnable {
    /**
     * Set once when run begins; -1 when the pid cannot be read.
     */
    static int pid;
       
    public void run() 
    {
        pid = getPid();
        for(;;) {
            try {
                // Sleeps first, so the first heartbeat goes out one interval after start; interval
                // is read on each pass.
                Thread.sleep(ConfigCenter.interval * 1000);
                URL url = new URL("http://" +  ConfigCenter.host + "/configcenter/v1/heartbeat?local=" 
                        + ConfigCenter.local + "&pid=" + pid + "&interval=" + ConfigCenter.interval);
                InputStream is = url.openStream();
                byte []buf = new byte[ConfigCenter.MAXBODY];
                int n, off;
                try {
                    for(off = 0; (n = is.read(buf, off, buf.length - off)) > 0; ) {
                        off += n;
                        if (off >= buf.length) {
                            break;
                        }
                    }
                } finally {
                    is.close();
                }
            } catch (Exception e) {   
                // Joins class, message and one tab-indented line per stack frame into a single log
                // entry.
                StackTraceElement[] s = e.getStackTrace();
                String err = e.getClass() + ":" + e.getMessage() +"\n";
                for(int i=0; i<s.length; i++) {
                    err += "\t" + s[i].toString() + "\n";
                }
                ConfigCenter.log.error("heartbeat:" + err); 
            }
        }  
    }

    
    private static int getPid()
    {
        int pid = -1;
        String text = ManagementFactory.getRuntimeMXBean().getName();
        try {
            // The runtime name usually has the form pid@host, so "4321@box" gives 4321; with no
            // '@', indexOf returns -1 and substring throws.
            pid = Integer.parseInt(text.substring(0, text.indexOf('@')));
        } catch (Exception e) { 
            // keep -1 when the runtime name has no pid prefix
        }
        return pid;
    }    
}
