/*
 * Checks connectivity and shows the app's two network error dialogs, each with one OK button.
 */
package pellerix.commoncore8th.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pellerix.commoncore8th.R;

public class Internet {
    private final Context context;

    public Internet(Context context) {
        this.context = context;
    }

    public Boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Having no active network counts as not connected, and so does a network that exists but
        // is not connected.
        return network != null && network.isConnected();
    }

    public void showNoInternetDialog() {
        showDialog(R.string.no_internet);
    }

    public void showConnectionProblemDialog() {
        showDialog(R.string.connection_problem);
    }

    private void showDialog(int message) {
        // The context must be able to host a dialog, such as an activity. The null listener leaves
        // the button's default, which only dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
