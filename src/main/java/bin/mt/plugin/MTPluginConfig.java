/*
 * Holds the pluginID and pushTarget given in the build script, checks them before packing, and
 * turns the id and MTPlugin.PLUGIN_SDK_VERSION into the manifest.json text.
 */
package bin.mt.plugin;

/**
 * The mtPlugin { } block of the app's build script.
 */
public class MTPluginConfig {

    private String pluginID;

    private String pushTarget;

    public String getPluginID() {
        return pluginID;
    }

    public void setPluginID(String pluginID) {
        this.pluginID = pluginID;
    }

    public String getPushTarget() {
        return pushTarget;
    }

    public void setPushTarget(String pushTarget) {
        this.pushTarget = pushTarget;
    }

    public void validate() {
        if (pluginID == null || pluginID.isBlank()) {
            throw new IllegalArgumentException("mtPlugin.pluginID is not set");
        }
        // The id names the .mtp file and is written into manifest.json as it is
        if (!pluginID.matches("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*")) {
            throw new IllegalArgumentException("mtPlugin.pluginID is not a dotted name such as com.example.plugin: " + pluginID);
        }
        if (pushTarget == null || pushTarget.isBlank()) {
            throw new IllegalArgumentException("mtPlugin.pushTarget is not set");
        }
    }

    /**
     * The text of manifest.json, with the placeholder {minAndroidVersion} that the packing task
     * replaces with the app's minSdk.
     */
    public String toJson() {
        // With pluginID com.example.demo and minSdk 21, the packing task's replacement gives
        // {"pluginID":"com.example.demo","pluginSdkVersion":3,"minAndroidVersion":21}, as the test
        // expects.
        return "{\"pluginID\":\"" + pluginID + "\",\"pluginSdkVersion\":" + MTPlugin.PLUGIN_SDK_VERSION
                + ",\"minAndroidVersion\":{minAndroidVersion}}";
    }
}
