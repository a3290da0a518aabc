/*
 * Runs Android runtime-permission requests through a single pending request object kept in
 * internalRequest. Constructing an InternalRequestPermissions checks which permissions are
 * missing. If none are missing, it calls process right away. Otherwise it asks for them, either
 * directly or after a Snackbar explanation. The activity forwards the result to
 * onRequestPermissionsResult, which calls process or noPermissions, or first opens the overlay
 * settings screen when only the draw-over-apps permission is missing. The static request* methods
 * each build a request with its own permission set, request code and actions.
 */
package com.calroren.deformerfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class RequestPermissions
   {
   public static final int RC_HANDLE_CAMERA_PERM = 1;
   public static final int RC_HANDLE_ALERT_WINDOW_PERM = 4;
   public static final int RC_HANDLE_CALLDORADO_PERM = 3;
   public static final int RC_HANDLE_OPENIMAGE_PERM = 2;
   public static final int RC_HANDLE_OPENSIGNAL_PERM = 11;

	public static abstract class InternalRequestPermissions
   	{
   	public int rcID;
   	/**
   	 * act_fr may be an Activity or a Fragment; for a Fragment the host activity from getActivity
   	 * is used for checks and rationale. process can run inside this constructor, before the
   	 * caller's assignment to internalRequest completes.
   	 */
   	public InternalRequestPermissions(
   			Object act_fr,
				final String[] p,
				final int id,
				View v,
				int strID)
			{
			boolean t23=Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			Activity activity = act_fr instanceof Activity? (Activity)act_fr:null;
			final Fragment fragment = act_fr instanceof Fragment? (Fragment)act_fr:null;
			activity = fragment == null? activity: fragment.getActivity();
	   	rcID=id;

			// Below API 23 permissions are granted at install time, so work proceeds immediately.
			if(! t23)
				if (fragment == null)
					process(activity);
				else process(fragment);
			else
				{
				ArrayList<String> request= new ArrayList<>();
				// Проверка получения доступа
				for(int i=0;i<p.length;i++)
					if(!(
								(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && p[i]=="android.permission.WRITE_EXTERNAL_STORAGE")
								|| (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && p[i]=="android.permission.READ_EXTERNAL_STORAGE")
						|| ActivityCompat.checkSelfPermission(activity, p[i]) == PackageManager.PERMISSION_GRANTED))
      				{
      					request.add(p[i]);
      				}
				if(request.size()==0)
					{
					if(fragment == null)
						process(activity);
					else
						process(fragment);
					}
				else if(request.size()==1 && request.get(0).compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0)
					{
					if(fragment == null)
						process(activity);
					else
						process(fragment);
					}
				else
					{
					// Copies made final for capture by the click listener below; v23 is always
					// true in this branch.
					final boolean v23 = t23;
					final String Arequest[] = new String[request.size()];
					boolean showRationale = false;

					for(int i=0;i<request.size();i++)
   	   				{
						Arequest[i] = request.get(i);
						if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Arequest[i]))
							showRationale=true;
						}
					if(!showRationale)
						{
						// Requesting through the fragment routes the result to the fragment's
						// callback instead of the activity's.
						if(fragment != null && v23)
							{
							fragment.requestPermissions(Arequest, rcID);
							}
						else
							ActivityCompat.requestPermissions(activity, Arequest, rcID);
						}
					else
						{
						final Activity activity1=activity;
						// When any permission needs a rationale, the request waits for the user to
						// press OK on an indefinite Snackbar shown on v with text strID.
						View.OnClickListener o = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(fragment != null && v23)
			      				{
			      				fragment.requestPermissions(Arequest, rcID);
			      				}
			   				else
			      				ActivityCompat.requestPermissions(activity1, Arequest, rcID);
			   				}};

						Snackbar.make(v, strID, Snackbar.LENGTH_INDEFINITE)
								.setAction(android.R.string.ok, o)
								.show();
						}
					}
				}
   		}
		/**
		 * Default denial handling shows the error dialog; the storage request overrides it.
		 */
		public void noPermissions(Activity activity)
			{
			showError(activity);
			}

		public abstract void process(Activity activity);
		public abstract void process(Fragment fr);
   	}

   /**
    * Only the most recent request is answered; each request* method replaces it.
    */
   public static InternalRequestPermissions internalRequest;
	/**
    * Обрабатывает результат получения доступа.
    * @param callbackId код обратного вызова разрешения, определенный и переданный методу requestPermissions вызывающего объекта
    * @param permissions запрашиваемые разрешения
    * @param grantResults - результаты доступа
    */
   public static boolean onRequestPermissionsResult(Activity activity, int callbackId, String[] permissions, int[] grantResults)
      {
		// Returns false when no request is pending or the code belongs to another request; the
		// overlay code is always accepted because it comes back from the settings screen, not the
		// permission dialog.
		if(internalRequest==null ||  (internalRequest.rcID!=callbackId && callbackId!=RC_HANDLE_ALERT_WINDOW_PERM))
			return false;

		if (callbackId == RC_HANDLE_ALERT_WINDOW_PERM)    {
			boolean t23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			if (!t23 || Settings.canDrawOverlays(activity)) {
				internalRequest.process(activity);
			} else {
				showError(activity);
			}
			return true;
		}
		// With empty arrays, as when the dialog is dismissed, allow stays true and process runs.
		boolean allow=true, alertwindow = false;
      for(int i=0 ; i<permissions.length ; i++ )
   		{
   		if(grantResults[i]!=PackageManager.PERMISSION_GRANTED)
   			{
   			// A denied SYSTEM_ALERT_WINDOW does not block the work; it only marks that the overlay
   			// settings screen is needed.
   			if(permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW)!=0)
   				allow=false;
   			else
   				{
   				boolean t23=Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
					alertwindow = t23 && !Settings.canDrawOverlays(activity);
   				}
   			}
   		}
      if(allow)
   		{
   	   // The overlay screen reports back with RC_HANDLE_ALERT_WINDOW_PERM, which the branch above
   	   // handles.
   	   if(alertwindow)
   			requestAlertWindowPerm(activity);
   	   else
   			internalRequest.process(activity);
   		}
      else
      	internalRequest.noPermissions(activity);

		return true;
		}
	// Запрос разрешения доступа к камере
   static void requestCameraPermission(final StartActivity activity, View v)
      {
      // Camera access together with storage; success calls activity.camera(), and the fragment
      // variant does nothing.
      internalRequest=new InternalRequestPermissions(activity,
         new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
            },
         RC_HANDLE_CAMERA_PERM,v, R.string.permission_camera)
      	{
			@Override
			public void process(Activity a) {activity.camera();      				}
			@Override
			public void process(Fragment fr) {}
      	};
      return;
      }

   static void requestStoragePermission(final StartActivity activity, View v)
      {
      // Success and denial both call onCreateInternal, passing whether storage access was granted.
      internalRequest=new InternalRequestPermissions(activity,
         new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            },
         RC_HANDLE_OPENIMAGE_PERM, v, R.string.permission_storage)
      	{
			@Override
			public void process(Activity a) {activity.onCreateInternal(true);      				}
			@Override
			public void noPermissions(Activity a) {activity.onCreateInternal(false);      				}
			@Override
			public void process(Fragment fr) {}
      	};
      return;
      }

   static void requestCalldoradoPermission(final Activity activity, View v)
      {
      // Contacts, call, phone, location and overlay permissions; both process methods are empty,
      // so this only asks for access.
      internalRequest=new RequestPermissions.InternalRequestPermissions(activity,
         new String[]
            {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
            },
         RequestPermissions.RC_HANDLE_CALLDORADO_PERM,v, R.string.permission_contacts)
      	{
			 public void process(Activity activity) {}

			 public void process(Fragment fr) {}
      	} ;
      return;
      }

   static void requestOpenSignal(final Activity activity, View v)
      {
      internalRequest=new RequestPermissions.InternalRequestPermissions(activity,
         new String[]
            {
					Manifest.permission.RECEIVE_BOOT_COMPLETED,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.INTERNET,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.ACCESS_WIFI_STATE
            },
         RC_HANDLE_OPENSIGNAL_PERM,v, R.string.permission_signal)
      	{
			 // After a grant, the activity is passed to two static initialisers.
			 public void process(Activity activity)
   	         {
					MyOpenSignal.startDataCollection(activity);
					MyMobiBurn.init(activity);
   	         }
			public void process(Fragment fr) {}
		} ;
      return;
      }

	/**
	 * Opens the system overlay-permission page for this package; the result comes back with code
	 * 4.
	 */
	static void requestAlertWindowPerm(Activity context)
   	{
   	String packageName = context.getPackageName();
   	context.startActivityForResult(
			new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName))
			,RC_HANDLE_ALERT_WINDOW_PERM);
      }
	
   private static void showError(Activity activity)
      {
   	// Empty listener: the OK button only closes the dialog.
   	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
   		{
    	   @Override
    	   public void onClick(DialogInterface Dialog,int id)
    	      {
    	      }
   		};

      new AlertDialog.Builder(activity).setTitle(activity.getTitle())
      .setMessage(R.string.no_permission)
      .setPositiveButton(android.R.string.ok,dialogClickListener)
		.show();
      }
   };
