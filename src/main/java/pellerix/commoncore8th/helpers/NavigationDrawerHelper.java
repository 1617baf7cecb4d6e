/*
 * Handles drawer menu picks. Only the dashboard item does anything, opening MainActivity through
 * the given activity, and every other item id is ignored.
 */
package pellerix.commoncore8th.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import pellerix.commoncore8th.MainActivity;
import pellerix.commoncore8th.R;

public class NavigationDrawerHelper {

    public void onNavigationItemSelected(Context context, Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.nav_dashboard) {
            activity.startActivity(new Intent(context, MainActivity.class));
        }
    }
}
