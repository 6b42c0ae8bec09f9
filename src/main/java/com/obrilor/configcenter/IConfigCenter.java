/*
 * Application callback: receives fetched configs and answers /sys lookups.
 */
package com.obrilor.configcenter;

public interface IConfigCenter {
    public void configNotify(String remote, String config);        
    public String getSys(String key);
}
