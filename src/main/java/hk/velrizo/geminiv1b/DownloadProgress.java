/*
 * Posts an ongoing status-bar notification for a book download and keeps it updated from
 * broadcasts, with no screen of its own. onCreate reads the ID, title and size from the extras,
 * builds a custom-view notification whose tap opens GeminiMain on the bookshelf, registers a
 * receiver for GEMINI_DNLD_PROGRESS on the application context, then finishes. The inner receiver
 * shares notification, notificationManager and bookSize with the activity, and it rewrites the bar
 * and text on each broadcast until the download ends.
 */
package hk.velrizo.geminiv1b;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

public class DownloadProgress extends Activity {
    
    /**
     * Action the receiver filters on; progress broadcasts must carry exactly this action to be
     * seen.
     */
    public static final String GEMINI_DNLD_PROGRESS = "com.client.gaitlink.GeminiRefreshService.action.GEMINI_DNLD_PROGRESS";
    
    Notification notification;
    
    NotificationManager notificationManager;
    
    String bookID;
    String bookTitle;
    
    ProgressBar progressBar;
    
    /**
     * Registered on the application context, so it is not tied to this activity's lifetime.
     */
    DnldProgReceiver dnldProgReceiver;
    
    /**
     * prog holds the last DNLD_PROGRESS value and bookSize is the value that means complete;
     * bookSize stays 0 when the extras are missing.
     */
    int prog;
    int bookSize;
    
    
    /* Standard Android activity function - onCreate */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        bookID = "";
        bookTitle = "";
        bookSize = 0;
        prog = 0;
        
        Bundle dnldBundle = getIntent().getExtras();
        
        if (dnldBundle != null) {
            
            bookID = dnldBundle.getString("BOOK_ID");
            bookTitle = dnldBundle.getString("BOOK_TITLE");
            bookSize = dnldBundle.getInt("BOOK_SIZE");
        }
        else {
            
            this.finish();
        }
        
        
        Intent intent = new Intent (this, GeminiMain.class);
        Bundle mainBundle = new Bundle();
        
        mainBundle.putString("TGT_SCN", "Bookshelf");
        
        intent.putExtras(mainBundle);
        
        // Tapping the notification opens GeminiMain on the bookshelf screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        
        notification = new Notification(R.drawable.icon, bookTitle + getResources().getString(R.string.downloading_title), System.currentTimeMillis());
        // The ongoing flag keeps the user from clearing the notification, and auto-cancel removes
        // it when tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        
        notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_progress);
        notification.contentIntent = pendingIntent;
        
        notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_menu_save);
        notification.contentView.setTextViewText(R.id.status_text, "Download in progress.");
        // The bar starts at 0 of 100 until the first broadcast replaces the maximum with bookSize.
        notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
        
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The same ID, 42, is used for posting, updating and cancelling, so every notify replaces
        // the same entry.
        notificationManager.notify(42, notification);
        
        IntentFilter dnldProgFilter = new IntentFilter(GEMINI_DNLD_PROGRESS);
        dnldProgReceiver = new DnldProgReceiver();
        getApplicationContext().registerReceiver(dnldProgReceiver, dnldProgFilter);
        
        // The receiver is registered on the application, so it outlives this activity and ends
        // with the download.
        finish();
    }
    
    
    
    
    
    @Override
    protected void onResume() {
        
        super.onResume();
    }
    
    
    
    
    
    @Override
    protected void onDestroy() {
        
        // Because onCreate ends with finish(), this runs soon after the notification is posted,
        // while the application-level receiver keeps working.
        Log.i("DownloadProgress", "Download Progress Finished");
        Toast.makeText(this, "Download Progress Finished", Toast.LENGTH_SHORT).show();
        
        super.onDestroy();
    }
    
    
    
    
    
    /* Receiver required to get progress information from download service */
    public class DnldProgReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Progress is in the same units as bookSize. Example: 30 of 120 shows "30 / 120" with
            // the bar at a quarter. Completion or a missing extra (-1) cancels the notification
            // and ends the receiver.
            prog = intent.getIntExtra("DNLD_PROGRESS", -1);
            
            if (prog == bookSize || prog == -1) {
                notificationManager.cancel(42);
                getApplicationContext().unregisterReceiver(this);
                return;
            }
            
            notification.contentView.setProgressBar(R.id.status_progress, bookSize, prog, false);
            notification.contentView.setTextViewText(R.id.status_text, getResources().getString(R.string.downloaded_text) + String.valueOf(prog) + " / " + String.valueOf(bookSize));
            
            notificationManager.notify(42, notification);            
        }
    }
}
