/*
 * Plain constants for the app's server and premium settings. getUrl reads the property on every
 * call, so setting it later, as StatsActivityTest's setUp does, takes effect at once.
 */
package pellerix.commoncore8th.configs;

public class Config {
    public int premiumQuestionCount = 500;

    // The store's licence key is not part of this code
    public String getGoogleSecret() {
        return "";
    }

    // The score server; the system property "scoreServerUrl" points it elsewhere
    public String getUrl() {
        return System.getProperty("scoreServerUrl", "http://localhost:8080");
    }

    public String getAppToken() {
        return "commoncore8th";
    }

    public String getRegisterToken() {
        return "register";
    }
}
