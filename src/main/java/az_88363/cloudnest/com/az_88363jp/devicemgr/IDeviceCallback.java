/*
 * Listener that DeviceMgr registrants implement for device add, remove and data events.
 */
package az_88363.cloudnest.com.az_88363jp.devicemgr;

public interface IDeviceCallback {
    void onAddDevice(LoggerDevice device);
    void onRemoveDevice(LoggerDevice device);
    void onDataUpdate(LoggerDevice device);
}
