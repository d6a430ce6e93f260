/*
 * Handles each incoming GCM data message on a worker thread and, only when this app's task is not
 * on top or the screen is off, branches on the string extra kind. Kinds 1, 2, 3 and 6 put the new
 * message in front of text kept in SharedPreferences, save it, and post it through
 * sendNotification; kind 7 posts the message as received, kind 4 posts the title extra as uid to a
 * ping URL, and kind 5 only sets the id. Each branch sets the static NOTIFICATION_ID before
 * sendNotification reads it. The wake lock taken by GcmBroadcastReceiver is released at the end of
 * onHandleIntent.
 */
package com.syrenix.nb_town;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GcmIntentService extends IntentService {
	
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Static and rewritten by each branch before sendNotification, so each kind keeps its own id
     * from 1 to 7 and a new message of a kind replaces that kind's earlier notification instead of
     * adding one.
     */
    public static Integer NOTIFICATION_ID = 1;
    /**
     * Reloaded from the push_number_gb preference for each kind 1 message; the field only carries
     * the value within one call.
     */
    private Integer number_gb = 0;
    private Integer number_chat = 0;
    /**
     * Set by sendNotification from kind; kinds with no match, such as 7, keep the last value, so
     * their notification opens MainActivity with the previous kind's tag, or 0 in a fresh service
     * instance.
     */
    private Integer tag = 0;
    public static final String TAG = "GCM Demo";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    String message_chat;
    String message;
    String title;
    String kind;
    Context context;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
        Bundle extras = intent.getExtras();
        // The wake lock id that GcmBroadcastReceiver adds is no part of the push.
        extras.remove("android.support.content.wakelockid");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        // Only MESSAGE_TYPE_MESSAGE is handled below; send errors and deleted-message notices go
        // straight to releasing the wake lock.
        String messageType = gcm.getMessageType(intent);

        /*
         * Filter messages based on message type. Since it is likely that GCM will be
         * extended in the future with new message types, just ignore any message types you're
         * not interested in, or that you don't recognize.
         * */
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {  // has effect of unparcelling Bundle
            
    	    // The screen state is checked together with foreground state, so a locked or dark
    	    // screen still gets a notification even when the app is on top.
    	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

    	    // only notify if the app is in the background or the screen is off
    	    if ( !isRunningInForeground() || !pm.isScreenOn() ) {
                
                kind = intent.getExtras().getString("kind");
                title = intent.getExtras().getString("title");
                // A fixed headline title overrides the server's kind and sends the message to the
                // kind 3 branch.
                if (title.equals("WordQuest Eilmeldung!")) {
                	kind = "3";
                }
                
                if (kind.equals("1")) {
                	// Gaestebuch-Nachrichten
                	NOTIFICATION_ID = 1;

                	// Earlier unread text; the new message goes in front, so with stored "" and
                	// message "A" the result is "A\n", and a following "B" gives "B\nA\n".
                	message = settings.getString("push_text", "");
                	
                	number_gb = settings.getInt("push_number_gb", 0);
                	// Counts messages stacked in the stored text; the second one gives 2, which
                	// switches to the plural title and shows "2" as summary text.
                	number_gb++;
                	
                	title = intent.getExtras().getString("title");
                	
                    if (number_gb > 1 && kind.equals("1")) {
                    	title = "Neue Gästebucheinträge";
                    }

            		// Since this branch only runs for kind 1, sn always equals number_gb here and
            		// becomes the summary number.
            		Integer sn = 0;
           			if (kind.equals("1")) {sn=number_gb;}
                	
                	message = intent.getExtras().getString("message")+"\n"+message;
                    
                	// Store preferences
        			SharedPreferences.Editor editor = settings.edit();
        			editor.putString("push_text", message);
        			// commit writes synchronously, so the next queued intent, handled after this
        			// one, reads the updated text and count.
        			editor.putInt("push_number_gb", number_gb);

        			// Commit the edits!
        			editor.commit();
        			
                    sendNotification(message,title,kind,sn);

                } else if (kind.equals("2")) {
                	// Chat-Nachrichten
                	
                	NOTIFICATION_ID = 2;

                	// Same stacking scheme as kind 1 under separate chat keys, so chat and
                	// guestbook texts and counts never mix.
                	message_chat = settings.getString("push_text_chat", "");
                	
                	number_chat = settings.getInt("push_number_chat", 0);
                	number_chat++;
                	
                	title = intent.getExtras().getString("title");
                   
                    if (number_chat > 1) {
                    	title = "Neue Nachrichten";
                    }
                    
                	message_chat = intent.getExtras().getString("message")+"\n"+message_chat;
                    
                	// Store preferences
        			SharedPreferences.Editor editor = settings.edit();
        			editor.putString("push_text_chat", message_chat);
        			editor.putInt("push_number_chat", number_chat);

        			// Commit the edits!
        			editor.commit();
        			
                    sendNotification(message_chat,title,kind,number_chat);

                } else if (kind.equals("3")) {
                	// WordQuest
                	
                	NOTIFICATION_ID = 3;
                	
                	// Nur wenn Push WQ aktiviert
                	if (settings.getString("wq_push_active", "").equals("1")) {
	                	// Only reached when wq_push_active is "1"; otherwise nothing is stored or
	                	// shown. Messages here are separated by a blank line.
	                	message = settings.getString("push_wq_text", "");
	                	
	                	title = intent.getExtras().getString("title");
	                	
	                	message = intent.getExtras().getString("message")+"\n\n"+message;
	                    
	                	// Store preferences
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.putString("push_wq_text", message);
	
	        			// Commit the edits!
	        			editor.commit();
	        			
	                    sendNotification(message,title,kind,0);
                	}

                } else if (kind.equals("4")) {
                	// Ping zurückschicken
                	
                	NOTIFICATION_ID = 4;
                	
                	// For this kind the title extra carries the uid that is sent back.
                	String uid = intent.getExtras().getString("title");
                	
                	// Senden
            		HttpClient httpclient = new DefaultHttpClient();
            		// The target comes from the ping_url preference, with a built-in default when
            		// it is unset.
            		HttpPost httppost = new HttpPost(settings.getString("ping_url", "http://www.community.example/funktionen/get_app_ping.php"));
            		
            		 // Errors from the request are caught and ignored; this kind posts no
            		 // notification either way.
            		 try {
            	            // Add your data
            	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            	            nameValuePairs.add(new BasicNameValuePair("uid",uid));
            	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            	            // Execute HTTP Post Request
            	            httpclient.execute(httppost);
            	        } catch (ClientProtocolException e) {

            	        } catch (IOException e) {

            	        } finally {
            	            // Closes the connection and the unread response of this one-off client.
            	            httpclient.getConnectionManager().shutdown();
            	        }

                } else if (kind.equals("5")) {
                	
                	NOTIFICATION_ID = 5;
                	
                } else if (kind.equals("6")) {
	            	// Freundschaftsanfrage
                	
	            	NOTIFICATION_ID = 6;

	            	// Friend requests stack like the others but keep no count, so their summary
	            	// text stays empty.
	            	message = settings.getString("push_text_friends", "");
		                	
		            title = intent.getExtras().getString("title");
		                	
		            message = intent.getExtras().getString("message")+"\n\n"+message;
        				                    
		            // Store preferences
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("push_text_friends", message);

						// Commit the edits!
						editor.commit();
        				
			                    sendNotification(message,title,kind,0);
                	
                } else if (kind.equals("7")) {
                	NOTIFICATION_ID = 7;
	            	
                    title = intent.getExtras().getString("title");
		            // Kind 7 is not stored; each message alone replaces the previous notification
		            // with id 7.
		            message = intent.getExtras().getString("message");
		                    
			        sendNotification(message,title,kind,0);
                }
                
            }

            // Logged for every data message, whether or not a notification was posted.
            Log.i(TAG, "Received: " + extras.toString());
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

	// Put the message into a notification and post it.
    private void sendNotification(String msg,String title,String kind,Integer number) {
        mNotificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Default sound from res/raw; only kind 3 switches to the alarm sound.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ding);

        if (kind.equals("1")) {
        	tag = 1;
        } else if (kind.equals("2")) {
        	tag = 2;
        } else if (kind.equals("3")) {
        	tag = 3;
            sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notf_alarm);
        } else if (kind.equals("6")) {
        	tag = 6;
        }
        
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra ("tag",tag);
        // The action differs per tag, so PendingIntents for different kinds do not count as equal
        // and FLAG_UPDATE_CURRENT does not overwrite one kind's tag extra with another's, though
        // all use request code 0.
        intent.setAction(String.valueOf(tag));
        
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the
        // intent to it rather than starting a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String sumtext = "";
        // A count of 0, as passed for kinds 3, 6 and 7, leaves the summary text empty.
        if (number > 0) {
        	sumtext = Integer.toString(number);
        }
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(Color.WHITE, 500, 5000)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(msg)
                .setBigContentTitle(title)
                .setSummaryText(sumtext))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(msg);

                mBuilder.setContentIntent(contentIntent);
                // NOTIFICATION_ID is the static set in onHandleIntent, so this replaces any
                // notification already shown for the same kind.
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
    
    /**
     * Reads only the top task; true when its top activity belongs to this package, compared
     * ignoring case.
     */
    protected boolean isRunningInForeground() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

        if ( !tasks.isEmpty() ) {
            ComponentName topActivity = tasks.get(0).topActivity; 
            if ( topActivity.getPackageName().equalsIgnoreCase(this.getPackageName()) ) {
                return true;
            }
        }

        return false;
    }
}
