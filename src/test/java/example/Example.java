/*
 * Registers itself as the callback before start(), then fetches its own config and the config for
 * each remote from the fourth argument on. Each config is printed by configNotify, and getSys
 * answers from system properties, giving "" when a key is unset.
 */
package example;

import com.obrilor.configcenter.ConfigCenter;
import com.obrilor.configcenter.IConfigCenter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

// The application's part: args are host (the config center's host:port), local, port, then remotes.
public class Example implements IConfigCenter {
    public void configNotify(String remote, String config) {
        System.out.println("config for " + remote + ": " + config);
    }

    public String getSys(String key) {
        return System.getProperty(key, "");
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        ConfigCenter.regConfigNotify(new Example());
        ConfigCenter.start(args[0], args[1], Integer.parseInt(args[2]), Logger.getLogger(Example.class));
        ConfigCenter.getLocalConfig();
        for (int i = 3; i < args.length; i++) {
            ConfigCenter.getRpcConfig(args[i]);
        }
    }
}
