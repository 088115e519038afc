/*
 * Shows, updates and hides one notification for a Service; the subclass builds it in build(). It
 * is posted either as the service's foreground notification or through NotificationManagerCompat
 * under the same id. iVisible records whether it is posted, so show does nothing while visible and
 * hide does nothing while hidden. All methods synchronize on the instance.
 */
package com.briravex.utilities;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.NotificationManagerCompat;

public abstract class ServiceNotification {
    
    private final Service iService;
    private final int iNotificationId;
    private final boolean iSetForegroundService;
    private boolean iVisible = false;
    
    public ServiceNotification(Service service, int notificationId, boolean foregroundService) {
        iService = service;
        iNotificationId = notificationId;
        iSetForegroundService = foregroundService;
    }
    
    public synchronized void show() {
        if (!iVisible) {
            Notification notification = build();
            if (notification != null) {
                // Clears auto-cancel, so tapping the notification does not remove it while
                // iVisible still says it is shown.
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
                if (iSetForegroundService) iService.startForeground(iNotificationId, notification);
                else NotificationManagerCompat.from(iService).notify(iNotificationId, notification);
                iVisible = true;
            }
        }
    }
    
    public synchronized void hide() {
        if (iVisible) {
            if (iSetForegroundService) iService.stopForeground(true);
            else NotificationManagerCompat.from(iService).cancel(iNotificationId);
            iVisible = false;
        }
    }
    
    /**
     * Rebuilds and posts under the same id, which replaces a shown notification. Foreground mode
     * starts the foreground only when not yet visible, and a null build hides the notification.
     */
    public synchronized void update() {
        Notification notification = build();
        if (notification != null) {
            notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            if (!iVisible && iSetForegroundService) iService.startForeground(iNotificationId, notification);
            else NotificationManagerCompat.from(iService).notify(iNotificationId, notification);
            iVisible = true;
        } else hide();
    }
        
    public synchronized boolean isVisible() {
        return iVisible;
    }
    
    /**
     * Returns the notification to post, or null to mean nothing should be shown.
     */
    protected abstract Notification build();
}
