/*
 * Implements a Provider whose get() returns the object chosen when the helper is constructed. The
 * int constructor with value 2 builds an accessibility node helper suited to the running SDK, V26
 * from API 26 and V21 below it, and passes itself in. Any other value stores a plain Object and
 * creates a main-looper Handler with an ActivityCallback. The node methods return null or false.
 */
package app.di;

import callbacks.ActivityCallback;

import accessibility.MenuNode;
import accessibility.NodeCompatV21;
import accessibility.NodeCompatV26;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import inject.Provider;

public class PlatformHelper implements Provider
{
    public static PlatformHelper instance;
    public final Object impl;

    public PlatformHelper(int v) {
        switch (v) {
            case 2:
                if (Build.VERSION.SDK_INT >= 26)
                    impl = new NodeCompatV26( this);
                else
                    impl = new NodeCompatV21(this);
                return;
            default:
                impl = new Object();
                // The Handler is kept in no field; only the ActivityCallback receives a reference
                // to this helper.
                new Handler(Looper.getMainLooper(), new ActivityCallback(0, this));
                return;
        }
    }

    public PlatformHelper(Object object) {
        this.impl = object;
    }

    public MenuNode getItem(int i) {
        return null;
    }

    public MenuNode getChildren(int i) {
        return null;
    }

    public boolean performAction(int i, int i2, Bundle bundle) {
        return false;
    }

    @Override
    public Object get() {
        return this.impl;
    }
}
