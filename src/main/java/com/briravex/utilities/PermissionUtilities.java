/*
 * Handles Android runtime permissions. It requests only the permissions not yet held, reads the
 * results passed back to an activity, and asks for storage read access when a path lies under the
 * external audio media URI. Below Android M (API 23) every check reports granted and no request is
 * made. Request methods return true when a request was started, so the caller must wait for the
 * result callback with the same request code.
 */
package com.briravex.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtilities {
    
    /**
     * Collects the permissions this activity does not hold and requests only those. Returns true
     * only when requestPermissions was called; it returns false when every permission is already
     * held or the API level is below M.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> notPermittedPermissions = new ArrayList<>();
            for (String permission:permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) notPermittedPermissions.add(permission);
            }
            if (!notPermittedPermissions.isEmpty()) {
                LogUtilities.show(PermissionUtilities.class, String.format("Requesting permission for %d not granted permission/s",
                                  notPermittedPermissions.size()));
                activity.requestPermissions(notPermittedPermissions.toArray(new String[notPermittedPermissions.size()]), request);
                return true;
            } else {
                LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
            }
        }
        return false;
    }

    public static boolean requestPermission(Activity activity, String permission, int request) {
        return requestPermissions(activity, new String[] { permission }, request);
    }
    
    /**
     * Fails only when a permission denied in grantResults also appears in grantedPermissions. With
     * requested {A, B} and results {granted, denied}, grantedPermissions {B} gives false and {A}
     * gives true. Null or empty arrays, or arrays of different lengths, count as granted.
     */
    public static boolean permissionsGranted(String[] requestedPermissions, String[] grantedPermissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if ((grantedPermissions == null) || (grantedPermissions.length == 0)) return true;
        if ((requestedPermissions == null) || (grantResults == null) || (requestedPermissions.length != grantResults.length)) return true;
        int size = requestedPermissions.length;
        for (int i=0;i<size;i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
            boolean found = false;
            // The inner loop stops at the first match.
            for (int j=0,_size=grantedPermissions.length;!found && (j<_size);j++) found = requestedPermissions[i].equals(grantedPermissions[j]);
            if (!found) continue;
            LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", requestedPermissions[i]));
            return false;
        }
        LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
        return true;
    }
    
    /**
     * Every requested permission must be granted. Null or mismatched arrays, or a level below M,
     * count as granted.
     */
    public static boolean permissionsGranted(String[] requestedPermissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((requestedPermissions != null) && (grantResults != null) && (requestedPermissions.length == grantResults.length)) {
                int size = requestedPermissions.length;
                for (int i=0;i<size;i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
                    LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", requestedPermissions[i]));
                    return false;
                }
            }
            LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
        }
        return true;
    }

    /**
     * Returns the result for the named permission. It returns false if that permission is not
     * among those requested, and true when the arrays are null or differ in length.
     */
    public static boolean permissionGranted(String permission, String[] requestedPermissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if ((requestedPermissions != null) && (grantResults != null) && (requestedPermissions.length == grantResults.length)) {
            int size = requestedPermissions.length;
            for (int i=0;i<size;i++) {
                if (requestedPermissions[i].equals(permission)) {
                    LogUtilities.show(PermissionUtilities.class, String.format("Permission %s %s granted",
                                      permission, (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "has" : "hasn't")));
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            LogUtilities.show(PermissionUtilities.class, "Permission hasn't requested");
            return false;
        }
        return true;
    }
    
    /**
     * Checks what the activity holds now, not a request result.
     */
    public static boolean permissionGranted(Activity activity, String permission) {
	   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
       return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestExternalMediaReadPermissionIfNeeded(Activity activity, String file, int request) {
        if ((MediaStore.Audio.Media.EXTERNAL_CONTENT_URI != null) && (file != null)) {
        	String audioFolder = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
        	// The trailing slash stops a longer path segment that merely starts with the same text
        	// from matching the prefix.
        	if (!audioFolder.endsWith("/")) audioFolder += "/";
        	// Returns true whenever the path lies under the audio URI, even when requestPermission
        	// finds the permission already held and asks nothing.
        	if (file.startsWith(audioFolder)) {
        		requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, request);
        		return true;
        	}
        }
        return false;
    }
    
    public static boolean requestExternalMediaReadPermissionIfNeeded(Activity activity, List<String> files, int request) {
    	// Stops at the first file under the audio URI, so at most one request is issued. A null
    	// list throws.
    	for (String file:files) {
    		if (requestExternalMediaReadPermissionIfNeeded(activity, file, request)) return true;
    	}
    	return false;
    }
    
    public static boolean requestExternalMediaReadPermissionIfNeeded(Activity activity, String[] files, int request) {
    	return requestExternalMediaReadPermissionIfNeeded(activity, Arrays.asList(files), request);
    }
}
