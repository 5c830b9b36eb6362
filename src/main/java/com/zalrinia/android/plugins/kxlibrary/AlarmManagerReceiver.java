package com.zalrinia.android.plugins.kxlibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarms that KxLibrary.scheduleNotification sets. A live Unity activity gets the
 * notification as JSON; otherwise it goes to the tray with the requestCode as its id.
 */
public class AlarmManagerReceiver extends BroadcastReceiver
{
	private static final String TAG= "KxLibrary-Alarm";
	private static final String CHANNEL_ID= "kxlibrary";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras= intent.getExtras();
		if (extras == null)
			return;

		// the notification as Unity receives it: every extra that scheduleNotification put
		JSONObject json= new JSONObject();
		try
		{
			for (String key : extras.keySet())
				json.put(key, extras.get(key));
		}
		catch (JSONException ex)
		{
			Log.e(TAG, "could not write the notification as JSON: " + ex.getMessage());
		}

		if (KxLibrary.instance().receivedNotification(json.toString()))
			return;

		NotificationManager nm= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));

		int requestCode= extras.getInt("requestCode");

		// tapping the notification opens the activity that scheduled it
		Intent open= new Intent();
		open.setClassName(context, extras.getString("contextClassName", ""));
		open.putExtra("extraData", extras.getString("extraData"));
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent= PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder= new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle(extras.getString("title"))
			.setContentText(extras.getString("subtitle"))
			.setTicker(extras.getString("tickerText"))
			.setSmallIcon(drawableId(context, extras.getString("smallIcon")))
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableId(context, extras.getString("largeIcon"))))
			.setGroup(extras.getString("groupKey"))
			.setGroupSummary(extras.getBoolean("isGroupSummary"))
			.setContentIntent(contentIntent)
			.setAutoCancel(true);

		if (extras.containsKey("color"))
			builder.setColor(extras.getInt("color"));

		if (extras.getInt("sound") == 1)
		{
			String soundUri= extras.getString("soundUri");
			builder.setSound((soundUri == null || soundUri.isEmpty()) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(soundUri));
		}

		if (extras.getInt("vibrate") == 1)
			builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

		// the notification this one replaces goes first, so a cancel id equal to requestCode
		// keeps the new one
		int cancelId= extras.getInt("cancelsNotificationId");
		if (cancelId > 0)
			nm.cancel(cancelId);

		nm.notify(requestCode, builder.build());
	}

	/** the app's drawable of that name, else the app's icon */
	private static int drawableId(Context context, String name)
	{
		Resources resources= context.getResources();
		int id= (name == null) ? 0 : resources.getIdentifier(name, "drawable", context.getPackageName());
		return (id != 0) ? id : context.getApplicationInfo().icon;
	}
}
