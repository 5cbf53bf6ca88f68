package app.printer;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import action.ConnectionTask;

import compat.PermissionHelper;

import dialog.DialogHolder;

import menu.MenuActionView;

import widget.ToolbarMenuHolder;

/**
 * One listener serves several targets. The type picks the branch, and the target must be of the
 * class that branch casts to, or the click throws ClassCastException.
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
                // Discovery results need coarse location. If it is not granted, the permission is
                // requested with request code 1000 and no scan starts on this click.
                if (PermissionHelper.checkPermission(printerManager.activity,
                        "android.permission.ACCESS_COARSE_LOCATION"
                ) != 0) {
                    PermissionHelper.requestPermissions(printerManager.activity,
                            new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                            1000);
                } else {
                    PrinterManager.startScan(printerManager, v);
                }
                return;
            }
            case 1: {
                com.google.android.material.datepicker.k_2 picker = (com.google.android.material.datepicker.k_2) this.target;
                int mode = picker.l0;
                // Switches between modes 1 and 2; any other mode value is left unchanged.
                if (mode == 2) {
                    picker.K(1);
                } else if (mode == 1) {
                    picker.K(2);
                }
                return;
            }
            case 2: {
                DialogHolder holder = (DialogHolder) this.target;
                Button button = holder.button;
                // Message 1 carrying the dialog is posted to the holder's handler, so it is
                // handled later on that handler's thread.
                holder.handler.obtainMessage(1, holder.dialogInterface).sendToTarget();
                return;
            }
            case 3:
                ((ConnectionTask) this.target).finish();
                return;
            // Every unlisted type treats the target as a Toolbar and collapses its expanded action
            // view, if it has one.
            default: {
                ToolbarMenuHolder menuHolder = ((Toolbar) this.target).d0;
                MenuActionView item;
                if (menuHolder == null) {
                    item = null;
                } else {
                    item = menuHolder.expandedItem;
                }
                if (item != null) {
                    item.collapseActionView();
                }
                return;
            }
        }
    }
}
