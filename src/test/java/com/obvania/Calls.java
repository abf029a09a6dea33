package com.obvania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the calls a callback interface receives, and waits for them by idling the paused main
 * looper between short real sleeps.
 */
public class Calls implements InvocationHandler {
    /**
     * names and args are parallel lists: entry i of each belongs to the same call.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();

    /**
     * The proxy answers every method with null, so it suits interfaces whose methods return void.
     * A primitive return type would fail on unboxing.
     */
    public static <T> T record(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, calls));
    }

    /**
     * Synchronized because callbacks can arrive on the managers' own threads while await reads on
     * the test thread.
     */
    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] arguments) {
        names.add(method.getName());
        // Calls with no arguments arrive as null and are stored as an empty array.
        args.add(arguments == null ? new Object[0] : arguments);
        return null;
    }

    public synchronized int count(String method) {
        int n = 0;
        for (String name : names)
            if (name.equals(method))
                n++;
        return n;
    }

    /** Every call of the method so far, oldest first. */
    public synchronized List<Object[]> all(String method) {
        List<Object[]> list = new ArrayList<>();
        for (int i = 0; i < names.size(); i++)
            if (names.get(i).equals(method))
                list.add(args.get(i));
        return list;
    }

    /** Idles the main looper for up to seconds until the method has had n calls; returns the last. */
    public Object[] await(String method, int n, int seconds) {
        // The long multiplication keeps large timeouts from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The looper is paused, so callbacks posted to it run only inside idleFor.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            List<Object[]> list = all(method);
            // n counts from 1. The arguments returned are those of the n-th call, so waiting for
            // call 2 after call 1 sees the new one.
            if (list.size() >= n)
                return list.get(n - 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws AssertionError, so the null below is never returned.
        fail(method + " was not called " + n + " time(s) within " + seconds + " s");
        return null;
    }
}
