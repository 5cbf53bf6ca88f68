/*
 * Click listener for the dialog's scan button. For type 0 it starts discovery through
 * PrinterManager.startScan only when coarse location permission is granted. Otherwise it requests
 * that permission with request code 1000 and does not scan on this click. Any other type does
 * nothing.
 */
package app.printer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import compat.PermissionHelper;

/**
 * Type 0 expects a PrinterManager target: the dialog's scan button.
 */
public final class OnClickDispatcher implements View.OnClickListener {
    public final int type;
    public final Object target;

    public OnClickDispatcher(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (this.type) {
            case 0: {
                PrinterManager printerManager = (PrinterManager) this.target;
                // On the Android versions that enforce it, discovery results are delivered only to
                // apps that hold location permission.
                if (PermissionHelper.checkPermission(printerManager.activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermissions(printerManager.activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1000);
                } else {
                    PrinterManager.startScan(printerManager, v);
                }
                return;
            }
        }
    }
}
