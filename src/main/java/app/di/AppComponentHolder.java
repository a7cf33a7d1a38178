/*
 * Declares the application-wide Hilt component. It combines the singleton component with entry
 * points for the application injector, the APK updater, two notification workers, the VPN service,
 * fragment context lookup, and the activity-retained and service component builders. The class has
 * no body; Hilt generates its implementation.
 */
package app.di;

import com.drarirel.app.notifications.ExpiryReminderWorker;
import com.drarirel.app.notifications.InboxWorker;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import app.update.ApkUpdaterEntryPoint;
import app.vpn.VpnServiceEntryPoint;

public abstract class AppComponentHolder implements ApplicationInjector, ApkUpdaterEntryPoint,
        ExpiryReminderWorker.WorkerEntryPoint, InboxWorker.WorkerEntryPoint, VpnServiceEntryPoint,
        FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        SingletonComponent, GeneratedComponent { }
