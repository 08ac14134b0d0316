// Stand-in for the app's second process (":vpn"): each thread runs as the UI process or as ":vpn", and the UI side's bind reaches a real VpnProcessService whose binder runs as ":vpn".
package standin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

// The app's classes are named, not imported, so that this compiles before they come into the build.
public final class VpnProcessHost {
    private static final String SERVICE = "net.torsaria.mobile.VpnProcessService";
    private static final String CLIENT = "net.torsaria.mobile.VpnProcessClient";

    // Threads started by a thread inherit the process it runs as.
    private static final InheritableThreadLocal<Boolean> vpnProcess = new InheritableThreadLocal<>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    interface Work<T, E extends Exception> {
        T run() throws E;
    }

    private VpnProcessHost() {
    }

    static boolean inVpnProcess() {
        return vpnProcess.get();
    }

    static <T, E extends Exception> T runAs(boolean vpn, Work<T, E> work) throws E {
        boolean previous = vpnProcess.get();
        vpnProcess.set(vpn);
        try {
            return work.run();
        } finally {
            vpnProcess.set(previous);
        }
    }

    // Runs a ":vpn" component's entry (a tile, widget or receiver that Android would start in ":vpn").
    public static <T> T asVpn(Callable<T> work) throws Exception {
        return runAs(true, work::call);
    }

    // Starts ":vpn" for this application: VpnProcessService is created there, and the UI side's
    // bindService hands its binder, whose transactions run as ":vpn". Other services bind for real.
    public static void install(Application app) {
        Class<? extends Service> type;
        try {
            type = Class.forName(SERVICE).asSubclass(Service.class);
            freshClient();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        System.setProperty("robolectric.bindRealServices", "true");
        Intent intent = new Intent().setClassName(app, SERVICE);
        IBinder service = runAs(true, () -> Robolectric.buildService(type, intent).create().get().onBind(intent));
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return runAs(true, () -> service.transact(code, data, reply, flags));
            }
        });
        // The client waits for its connection off the main thread, so it is handed over at once.
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        // As on a device, unbinding calls no onServiceDisconnected.
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    // A new start is a new UI process: the client's binding, endpoint and rebind budget from an
    // earlier start in this JVM are dropped.
    private static void freshClient() throws ReflectiveOperationException {
        field("connection").set(null, null);
        field("host").set(null, null);
        field("awaitingRestart").set(null, false);
        field("ready").set(null, new CompletableFuture<IBinder>());
        ((ArrayDeque<?>) field("rebinds").get(null)).clear();
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field field = Class.forName(CLIENT).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
