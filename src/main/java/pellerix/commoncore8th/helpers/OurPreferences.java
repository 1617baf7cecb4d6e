/*
 * Wraps one private SharedPreferences file that holds the premium flag and the register token.
 * Missing values read as false and the empty default. apply writes to disk later, but the new
 * value can be read at once.
 */
package pellerix.commoncore8th.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class OurPreferences {
    private final SharedPreferences preferences;

    public OurPreferences(Context context) {
        preferences = context.getSharedPreferences("ourPreferences", Context.MODE_PRIVATE);
    }

    public boolean checkIfPremium() {
        return preferences.getBoolean("premium", false);
    }

    public void makeUserPremium() {
        preferences.edit().putBoolean("premium", true).apply();
    }

    public String getRegisterToken() {
        return preferences.getString("registerToken", "");
    }

    public void setRegisterToken(String registerToken) {
        preferences.edit().putString("registerToken", registerToken).apply();
    }
}
