/*
 * Wraps one PermissionManager query as a BooleanSupplier, chosen by kind, so PermissionRecheckTask
 * can poll it without knowing which permission it tests. Kinds 4 and 5 both query
 * hasStoragePermission, and every other value outside 0 to 5, negative ones included, queries
 * hasSecureSettingsPermission. Each call queries afresh.
 */
package cn.velmetra.managers;

import java.util.function.BooleanSupplier;

/** BooleanSupplier methods of PermissionManager (collapsed). */
public final class PermissionStateCheck implements BooleanSupplier {

    public final int kind;
    public final PermissionManager permissionManager;

    public PermissionStateCheck(PermissionManager permissionManager, int kind) {
        this.kind = kind;
        this.permissionManager = permissionManager;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0:
                return permissionManager.isAccessibilityServiceEnabled();
            case 1:
                return permissionManager.hasReadLogsPermission();
            case 2:
                return permissionManager.isNotificationListenerEnabled();
            case 3:
                return permissionManager.canDrawOverlays();
            case 4:
                return permissionManager.hasStoragePermission();
            case 5:
                return permissionManager.hasStoragePermission();
            default:
                return permissionManager.hasSecureSettingsPermission();
        }
    }
}
