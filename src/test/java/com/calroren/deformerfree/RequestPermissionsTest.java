package com.calroren.deformerfree;

import static com.calroren.deformerfree.AdsHost.alerts;
import static com.calroren.deformerfree.AdsHost.idle;
import static com.calroren.deformerfree.AdsHost.message;
import static com.calroren.deformerfree.AdsHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsTest
{
	private static final String[] CAMERA = {Manifest.permission.CAMERA};
	private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

	private static boolean cameraStarted(StartActivity activity)
	{
		android.content.Intent next = shadowOf(activity).getNextStartedActivity();
		return next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction());
	}

	// A granted permission runs process at once (the camera opens).
	@Test
	public void grantedRunsProcess()
	{
		// The camera photo goes to a temp file on the external storage, mounted as on a device.
		DeformFixture.freshStorage();
		StartActivity activity = start();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.findViewById(R.id.camera).performClick();
		assertTrue(cameraStarted(activity));
	}

	// A missing permission is asked for under its own code; a result under another code is
	// not taken; a denial shows the error dialog and the camera does not open.
	@Test
	public void deniedShowsErrorAndOnlyOwnCodeIsRouted()
	{
		StartActivity activity = start();
		activity.findViewById(R.id.camera).performClick();
		assertEquals(RequestPermissions.RC_HANDLE_CAMERA_PERM, shadowOf(activity).getLastRequestedPermission().requestCode);

		assertFalse(RequestPermissions.onRequestPermissionsResult(activity, RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, CAMERA, DENIED));
		assertTrue(alerts().isEmpty());

		activity.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_CAMERA_PERM, CAMERA, DENIED);
		assertEquals(activity.getString(R.string.no_permission), message(alerts().get(0)));
		assertFalse(cameraStarted(activity));
	}

	// A denied storage request goes on with onCreateInternal(false), not the error dialog.
	@Test
	public void storageDeniedGoesOnWithoutError()
	{
		StartActivity activity = start();
		assertTrue(RequestPermissions.onRequestPermissionsResult(activity, RequestPermissions.RC_HANDLE_OPENIMAGE_PERM,
				new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, DENIED));
		assertTrue(alerts().isEmpty());
	}

	// When a rationale is due the request waits behind a Snackbar until its OK is tapped.
	@Test
	public void rationaleSnackbarAsksOnOk()
	{
		StartActivity activity = start();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		activity.findViewById(R.id.camera).performClick();
		idle();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		TextView text = (TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals(activity.getString(R.string.permission_camera), text.getText().toString());
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertEquals(RequestPermissions.RC_HANDLE_CAMERA_PERM, shadowOf(activity).getLastRequestedPermission().requestCode);
	}
}
