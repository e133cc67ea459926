/*
 * Shows a start screen, obtains external storage read and then write permission, and then opens
 * AppMainActivity or ends the process. onCreate starts a worker thread that asks through a
 * PermissionHelper and polls while each request is pending; onRequestPermissionsResult forwards
 * results to the same helper and may itself ask for write access. Both paths share the helper as a
 * lock and the permissionDenied flag, which stops either path.
 */
package com.jalrevex.ring.scc.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalrevex.ring.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppIndexActivity extends Activity {
    /**
     * Set only in onRequestPermissionsResult on a denial; the worker thread re-checks it after
     * each wait so it stops instead of asking for the next permission.
     */
    private boolean permissionDenied = false;
    private PermissionHelper permissions;
    // 直接调用被标记为隐藏的API会弹出警告提示，通过反射关闭该提示
    private void disableHiddenApiWarning() {
        // 反射获取Package中的构造函数
        try {
            // Only looks up the constructor and makes it accessible; the result is not kept, and
            // each reflective block has its own catch so a failure here still lets the second
            // block run.
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> ctor = clazz.getDeclaredConstructor(String.class);
            ctor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 反射ActivityThread中的mHiddenApiWarningShown字段
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableHiddenApiWarning();
        setContentView(R.layout.activity_index);
        permissions = new PermissionHelper(this);
        new Thread() {
            public void run() {
                try {
                    // The 1.5 s pause happens before any request; on devices without runtime
                    // permission support the whole block is skipped and the flow goes straight to
                    // launching the main screen.
                    sleep(1500);
                    if (permissions.isRuntimePermissionSupported()) {
                        if (permissionDenied) {
                            return;
                        }
                        if (!permissions.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                            permissions.requestPermission("android.permission.READ_EXTERNAL_STORAGE", "需要读取权限来打开乐曲文件。");
                        }

                        while (permissions.isPermissionRequested("android.permission.READ_EXTERNAL_STORAGE")) {
                            sleep(500);
                        }

                        if (permissionDenied) {
                            return;
                        }

                        // Locked on the helper, the same lock the result callback holds, so this
                        // check-then-request cannot interleave with the callback's own write
                        // request and ask twice.
                        synchronized (permissions) {
                            if (!permissions.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                                    && !permissions.isPermissionRequested("android.permission.WRITE_EXTERNAL_STORAGE")) {
                                permissions.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", "需要存储权限来存储您的账号。");
                            }
                        }

                        while (permissions.isPermissionRequested("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            sleep(500);
                        }

                        if (permissionDenied) {
                            return;
                        }
                    }
                } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                }

                // Also reached after an interrupt, since the catch falls through to here.
                if (permissionDenied) {
                    System.exit(0);
                } else {
                    startActivity(new Intent(AppIndexActivity.this, AppMainActivity.class));
                    finish();
                }
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionDenied) {
            return;
        }

        synchronized (this.permissions) {
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults is read; a denial there exits the process, so the
        // waiting thread never launches the main screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            permissionDenied = true;
            System.exit(0);
        }else if ( grantResults!=null&&grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // When a grant arrives, no read request is still open and write is not yet held, asks
            // for write here; the worker thread's locked check of isPermissionRequested keeps it
            // from repeating this request.
            if(!this.permissions.isPermissionRequested("android.permission.READ_EXTERNAL_STORAGE")&&!this.permissions.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
                this.permissions.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", "需要写入权限来下载存储乐曲。");
        }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        disableHiddenApiWarning();
    }
}
