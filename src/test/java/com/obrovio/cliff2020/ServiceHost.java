/*
 * Runs the app's own services inside Robolectric tests. It keeps static maps of instances, latest
 * start ids and bindings, all guarded by the services map, and posts every lifecycle call to the
 * main looper, so each one runs only when a test idles that looper. Starts reach deliver and binds
 * reach bindService, and both end in service(), which creates the instance on first use. stopSelf
 * goes through the Stopping shadow to stop(), and stop and unbind both end in destroyIfIdle. The
 * static state outlives a test, so Reset clears it after each one, while idle and await let a test
 * drain the loopers.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part for the app's own services, which Robolectric neither starts nor binds:
 * every startService, startForegroundService (a sent PendingIntent included) and bindService of
 * an app component reaches one real instance per service class, created on first use, on the main
 * looper as on a device. As on a device, a service that stops itself (stopSelf, or stopSelf and
 * stopSelfResult with its latest start id) or is unbound, and is then neither started nor bound,
 * is destroyed, and the next start or bind creates a new instance. Installed for every test
 * through robolectric.properties, with Stopping and StoppingIntentService. It shadows
 * ContextImpl, the base every Application, Activity and Service hands these calls to.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    /** The instances; each started one's latest start id; each bound connection's service. Guarded by services. */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * A key is present while its service is started and not yet stopped; the value is the last
     * start id handed out for that class.
     */
    private static final Map<String, Integer> latestStartIds = new HashMap<>();
    /**
     * One entry per connection, so binding the same connection twice keeps one entry;
     * containsValue tells whether any connection still holds a class.
     */
    private static final Map<ServiceConnection, String> bindings = new HashMap<>();
    /**
     * One counter for all services, so start ids are unique across classes; the first start gets
     * 1.
     */
    private static int lastStartId;

    /**
     * The real ContextImpl behind this shadow; its package name decides which components count as
     * app services.
     */
    @RealObject private Context context;

    /** ShadowContextImpl's startForegroundService calls this one. */
    @Implementation
    protected ComponentName startService(Intent intent) {
        // The superclass still handles the call and supplies the returned component; deliver adds
        // the real onStartCommand on top of it.
        ComponentName component = super.startService(intent);
        deliver(intent);
        return component;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = intent.getComponent();
        // Intents without a component, or with another package's component, go to Robolectric's
        // usual bindService.
        if (!isAppService(component)) {
            return super.bindService(intent, connection, flags);
        }
        synchronized (services) {
            // The binding is recorded at once, before the instance exists, so an unbind or
            // stopSelf that comes first already finds the service bound and keeps it.
            bindings.put(connection, component.getClassName());
        }
        // The connection is told on the main looper; service() creates the instance there if
        // needed, and onBind runs for every bind, with no binder cached.
        post(() -> connection.onServiceConnected(component, service(component).onBind(intent)));
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        synchronized (services) {
            // Unbinding a connection that is not recorded, or unbinding it twice, removes nothing
            // and destroys nothing.
            String name = bindings.remove(connection);
            if (name != null)
                destroyIfIdle(name);
        }
    }

    /** The start id is given at the call, as on a device, so an earlier id no longer stops the service. */
    private void deliver(final Intent intent) {
        final ComponentName component = intent.getComponent();
        if (isAppService(component)) {
            final int startId;
            synchronized (services) {
                // Example: two starts of one service get ids 1 and 2 at call time, so a later
                // stopSelfResult(1) fails because 2 is the latest, even before onStartCommand has
                // run for id 2.
                startId = ++lastStartId;
                latestStartIds.put(component.getClassName(), startId);
            }
            // onStartCommand runs with flags 0, and its return value is not used.
            post(() -> service(component).onStartCommand(intent, 0, startId));
        }
    }

    /** A service's stopSelf: with a start id (not -1), only when it is the latest. */
    static boolean stop(Service service, int startId) {
        synchronized (services) {
            String name = service.getClass().getName();
            // Fails when this instance is not the one registered for its class, for example one
            // already destroyed and replaced, or when a start id other than -1 is not the latest;
            // -1 stands for a plain stopSelf.
            if (services.get(name) != service || startId != -1 && !Integer.valueOf(startId).equals(latestStartIds.get(name)))
                return false;
            // Removing the start id marks the service as no longer started; it still survives
            // while any connection is bound to it.
            latestStartIds.remove(name);
            destroyIfIdle(name);
            return true;
        }
    }

    /** A service neither started nor bound is destroyed, on the main looper. */
    private static void destroyIfIdle(String name) {
        // Called only from unbindService and stop, both of which hold the services lock, because
        // this reads and changes all three maps.
        if (!latestStartIds.containsKey(name) && !bindings.containsValue(name)) {
            Service service = services.remove(name);
            // onDestroy is posted, so it runs after calls already queued for that instance.
            if (service != null)
                post(service::onDestroy);
        }
    }

    private boolean isAppService(ComponentName component) {
        return component != null && component.getPackageName().equals(context.getPackageName());
    }

    private static void post(Runnable runnable) {
        // A new Handler for each post; calls from any thread, a service's worker included, wait on
        // the main looper until it is idled.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Service service(ComponentName component) {
        synchronized (services) {
            Service service = services.get(component.getClassName());
            if (service == null) {
                try {
                    // The class is loaded by the component's name; a class that is not a Service
                    // makes asSubclass throw ClassCastException, and an unknown name becomes an
                    // IllegalStateException.
                    Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                    // onCreate directly: the controller's create() also runs the main looper, where a
                    // start queued behind this one would make a second instance.
                    service = Robolectric.buildService(type).get();
                    service.onCreate();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Stored while the lock is still held, so two queued starts cannot each create an
                // instance.
                services.put(component.getClassName(), service);
            }
            return service;
        }
    }

    /** The running instance of an app service, or null when nothing has started or bound it. */
    public static <T extends Service> T get(Class<T> type) {
        synchronized (services) {
            // type.cast passes null through when nothing is registered, and throws
            // ClassCastException if another class is registered under that name.
            return type.cast(services.get(type.getName()));
        }
    }

    /** Runs every looper until all are idle: the main thread's and each service's worker. */
    public static void idle() {
        // At most 100 rounds; after that it returns even if a looper keeps posting new work.
        for (int round = 0; round < 100; round++) {
            boolean idle = true;
            // The loopers are listed afresh each round, so one created by work that just ran, such
            // as a new worker's, is found in the next round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = org.robolectric.Shadows.shadowOf(looper);
                try {
                    // A round that ran anything does not end the loop; only a round in which every
                    // looper was already idle does.
                    if (!shadow.isIdle()) {
                        idle = false;
                        shadow.idle();
                    }
                } catch (RuntimeException quit) {
                    // a service's worker looper that has quit
                }
            }
            if (idle) {
                return;
            }
        }
    }

    /** Idles the loopers until the condition holds or the time is up; returns the condition. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is in wall-clock time, and once it passes the method returns false only
        // after one more idle and check.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The sleep gives threads that are not run by these loopers, such as a background
                // task's, time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt it returns the condition as it stands, without idling again.
                return condition.getAsBoolean();
            }
        }
    }

    /** Forgets every service, as when the process ends. */
    public static void reset() {
        synchronized (services) {
            // Instances are dropped without onDestroy; lastStartId is not reset, so start ids keep
            // rising across tests.
            services.clear();
            latestStartIds.clear();
            bindings.clear();
        }
    }

    /** Hands a service's stopSelf calls, which Robolectric's ShadowService only records, to the host. */
    @Implements(Service.class)
    public static class Stopping extends ShadowService {
        @RealObject private Service service;

        @Implementation
        protected void stopSelf() {
            // A plain stopSelf passes -1, which stop takes as no start-id check.
            stopSelfResult(-1);
        }

        @Implementation
        protected void stopSelf(int startId) {
            stopSelfResult(startId);
        }

        @Implementation
        protected boolean stopSelfResult(int startId) {
            // Returns stop's result: false when the id is not the latest or this instance is no
            // longer registered.
            return stop(service, startId);
        }
    }

    /** The same for IntentService, in place of Robolectric's shadow, which records its redelivery flag only. */
    @Implements(IntentService.class)
    public static class StoppingIntentService extends Stopping {
    }

    /**
     * Robolectric calls the resetters of its shadow providers only, not those of a shadow listed
     * in robolectric.properties: this provider (META-INF/services) has it call reset().
     */
    public static class Reset implements ShadowProvider {
        @Override
        public void reset(ClassTracker classTracker) {
            // After each test: the services, and LocalBroadcastManager's singleton with the
            // receivers that test left registered.
            ServiceHost.reset();
            // The singleton field is cleared by name through reflection, so the next getInstance
            // builds a new manager with no receivers.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }

        @Override
        public String[] getProvidedPackageNames() {
            // No packages and no shadows are provided; this class exists only for its reset hook.
            return new String[0];
        }

        @Override
        public Collection<Map.Entry<String, String>> getShadows() {
            return Collections.emptyList();
        }
    }
}
