/*
 * Singleton that scans for Bluetooth LE loggers, keeps them in a map by MAC address and holds one
 * GATT connection. init builds the instance, which starts a legacy LE scan and a one-second timer.
 * Advertisements from devices named SerialSPP or NiceLogger that pass isValideMsg become
 * LoggerDevice entries, and registered IDeviceCallback listeners hear about additions and
 * timeouts. connect stops scanning and opens GATT, and the callback moves btStatus through
 * connected, discoveryServices, listGattCharacteristic and ready once characteristics fff1 and
 * fff2 are found. sendData writes to fff1, notifications from fff2 go to callbackDevice, and
 * disconnect closes the client and scans again.
 */
package az_88363.cloudnest.com.az_88363jp.devicemgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;

import static az_88363.cloudnest.com.az_88363jp.utils.FileLoggerUtil.saveToFile;

/**
 * 管理蓝牙设备的搜索与连接
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DeviceMgr {
    /**
     * States in the order a connection moves through them. reconnected is set after a failed
     * status has started a new connect, and isConnected treats every value except 0 as connected.
     */
    public static final int btStatus__disconnected = 0;
    public static final int btStatus__connecting = 1;
    public static final int btStatus__connected = 2;
    public static final int btStatus__discoveryServices = 3;
    public static final int btStatus__listGattCharacteristic = 4;
    public static final int btStatus__ready = 5;
    public static final int btStatus__reconnected = 6;

    /**
     * The LoggerDevice that receives every notification from the read characteristic; while it is
     * null, incoming notification bytes are only logged.
     */
    LoggerDevice callbackDevice;
    /**
     * Hex digits indexed by a 4-bit value, used by bytes2Str and byte2Str.
     */
    static char cs[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static final String TAG = "DeviceMgr";
    public Context ctx;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Both are filled by onServicesDiscovered from service fff0. sendData needs
     * writeCharacteristic to be set.
     */
    BluetoothGattCharacteristic writeCharacteristic, readCharacteristic;//用于写，用于读数据

    /**
     * A fresh object from getRemoteDevice on each connect; the GATT callback reuses it when it
     * reconnects after a failure.
     */
    BluetoothDevice connDev;//正在连接
    BluetoothGatt bluetoothGatt;
    /**
     * Volatile because the GATT callback thread writes it while the timer thread and
     * waitDeviceReady read it.
     */
    volatile int btStatus;//连接状态

    /**
     * A daemon timer, so its thread does not keep the process alive on its own.
     */
    Timer timer = new Timer(true);
    /**
     * Seconds the timer has counted while disconnected. The scan is restarted on every tenth, as
     * Android blocks an app's scans once it starts more than 5 within 30 s.
     */
    int scanTicks;
    /**
     * Runs every second on the timer thread. While disconnected it restarts the LE scan every 10 s
     * and drops devices not heard from for over 30 s; while connected it only refreshes their
     * timestamps.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {//每段时间超时的，都不更新播报了
            // Stopping before starting replaces the running scan instead of adding a second one.
            // The increment is only reached while disconnected, so a scan restart comes on the
            // 10th, 20th and so on disconnected tick.
            if (btStatus == btStatus__disconnected && ++scanTicks % 10 == 0) {//没有连接的时候，再进行操作
                bluetoothAdapter.stopLeScan(btLeScanCallback);
                bluetoothAdapter.startLeScan(btLeScanCallback);
            }
            // The loop walks a fixed copy of the values while entries are removed from the live
            // map.
            List<LoggerDevice> ds = new ArrayList<>(devices.values());
            if (btStatus == btStatus__disconnected) {
                for (LoggerDevice d : ds) {
                    //时间超过 30秒，算设备丢失
                    if (System.currentTimeMillis() - d.lastUpdateTime > 30 * 1000) {
                        // Example: a device last heard 31 000 ms ago is dropped, while one heard
                        // exactly 30 000 ms ago stays, because the test is strictly greater.
                        LoggerDevice remove = devices.remove(d.getMac());
                        Log.d(TAG, "Timeout   [" + d.getMac() + "]  " + (remove == null) + "  " + devices.values().size());
                        notifyRemoveDevice(remove);
                    }
                }
            } else {//连接设备之后，并不进行删除设备的操作
                for (LoggerDevice d : ds) {
                    // Refreshing every second while connected gives each device a full 30 s after
                    // a disconnect before it can time out.
                    d.lastUpdateTime = System.currentTimeMillis();
                }
            }
        }
    };
    private ScanCallback scanCallback = new ScanCallback() {//搜索方式
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d(TAG, "onScanResult  [" + result.getDevice().getAddress() + "] [" + result.getDevice().getName() + "]");
        }
    };
    /**
     * Used with the legacy startLeScan/stopLeScan calls, and runs on the thread the system
     * delivers scan results on.
     */
    private BluetoothAdapter.LeScanCallback btLeScanCallback = new BluetoothAdapter.LeScanCallback() {//搜索方式
        @Override//每搜索到一个设备，会触发该事件
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            //筛选 SerialSPP / NiceLogger 设备
            if (!isAzDevice(device, scanRecord)) return;
            // Only devices that pass the name filter reach the advertisement check in
            // onRecvMessage.
            onRecvMessage(device, rssi, scanRecord);
        }
    };
    //接受到的全部设备
    // Sorted by MAC address and safe across threads: the scan callback adds, the timer removes.

    ConcurrentSkipListMap<String, LoggerDevice> devices = new ConcurrentSkipListMap<>();
    /**
     * Listeners are called on whichever thread finds the change: the scan callback for additions,
     * the timer thread for removals. A thread-safe set, as screens add and remove listeners
     * meanwhile.
     */
    Set<IDeviceCallback> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Set only by init; null before init runs and after an init that finds Bluetooth off.
     */
    static DeviceMgr instance;

    /**
     * Creates the singleton, stopping the one it replaces. When Bluetooth is off or missing,
     * instance is reset to null and false is returned, so getInstance then gives null.
     */
    public static boolean init(Context ctx) {
        if (instance != null) {
            // The old instance's timer, scan and connection are stopped, so two instances never
            // scan at once.
            instance.stop();
        }
        instance = new DeviceMgr(ctx);

        if (!instance.isInit()) {
            // Its timer thread ends; nothing else was started.
            instance.timer.cancel();
            instance = null;
            return false;
        }

        return true;
    }


    private DeviceMgr(Context ctx) {
        // The application context is kept so the manager does not hold on to the Activity that
        // called init.
        this.ctx = ctx.getApplicationContext();
        bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        saveToFile("bluetoothManager : " + bluetoothManager, ctx);
        // getAdapter returns null on hardware without Bluetooth, which isInit then reports as not
        // initialised.
        bluetoothAdapter = bluetoothManager.getAdapter();
        saveToFile("bluetoothAdapter : " + bluetoothAdapter, ctx);
        //直接开始搜索
        if (!isInit()) {
            // Bluetooth off or missing: neither the scan nor the timer starts, and init returns false.
            return;
        }
        bluetoothAdapter.startLeScan(btLeScanCallback);
        // The first tick comes one second after start, then one every second until stop cancels
        // the timer.
        timer.schedule(task, 1000, 1000);
        saveToFile("bluetoothLeScanner.startScan" , ctx);
    }

    public static DeviceMgr getInstance() {
        // Null until init succeeds.
        return instance;
    }

    public boolean isInit() {
        // True only when an adapter exists and Bluetooth is switched on.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the periodic task does not come back on this
     * instance. A connection still held is closed.
     */
    public void stop() {
        timer.cancel();
        if (bluetoothGatt != null) {
            disconnect();
        }
        // The scan is stopped last, because disconnect restarts it.
        bluetoothAdapter.stopLeScan(btLeScanCallback);
    }


    /**
     * 断开连接
     */
    public void disconnect() {
        // Safe to call without a connection: the state still becomes disconnected and scanning
        // starts again.
        Log.d(TAG, "Call disconnect()");
        if (bluetoothGatt != null) {
            // The link is disconnected first and then the client is closed to free its resources;
            // errors from close are ignored.
            bluetoothGatt.disconnect();
            saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] bluetoothGatt.disconnect()", ctx);
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception ignored) {

            }
            saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] bluetoothGatt.close()", ctx);
        }
        // Cleared so that later calls to stop, connect or disconnect skip the client.
        bluetoothGatt = null;
        //直接将状态设置为离线
        this.btStatus = btStatus__disconnected;
        //开始继续搜索
        bluetoothAdapter.startLeScan(btLeScanCallback);

    }

    /**
     * 是否处于链接状态
     *
     * @return
     */
    public boolean isConnected() {
        // Connecting, discovering and reconnected states all count as connected here.
        return btStatus != btStatus__disconnected;
    }


    /**
     * 重新连接
     *
     * @param dev
     */
    public void connect(BluetoothDevice dev) {
        // Marking the state before anything else stops the timer from restarting scans or timing
        // out devices while the link is set up.
        btStatus = btStatus__connecting;//标为正在连接
        bluetoothAdapter.stopLeScan(btLeScanCallback);
        //每次连接，都需要重新获取 BluetoothDevice
        connDev = bluetoothAdapter.getRemoteDevice(dev.getAddress());
        if (connDev == null) {
            btStatus = btStatus__disconnected;
            Log.d(TAG, "No Device " + connDev.getAddress());
            return;
        }
        // Any previous client is released before the new one is opened, so only one GATT client is
        // held at a time.
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Exception ignored) {

            }
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception ignored) {

            }
        }
        bluetoothGatt = null;
        Log.d(TAG, "Connect to " + connDev.getAddress());
        saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] start Connect", ctx);
        // autoConnect is false, so this is a direct connection attempt; the callback runs on a
        // Bluetooth binder thread, not the UI thread.
        bluetoothGatt = connDev.connectGatt(ctx, false, new BluetoothGattCallback() {
            // Standard Client Characteristic Configuration descriptor; writing it tells the peer
            // to start sending notifications or indications.
            private final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.d(TAG, "onConnectionStateChange [" + (gatt == null ? "Null" : gatt) + "] [" + status + "]  [" + newState + "]");
                saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] onConnectionStateChange [" + (gatt == null ? "Null" : gatt) + "] [" + status + "]  [" + newState + "]", ctx);
                // Success with connected starts service discovery, and success with disconnected
                // tears down. Any other status except 8 closes the client and connects again;
                // status 8 tears down without retrying.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //返回成功
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        btStatus = btStatus__connected;
                        Log.d(TAG, "Connected");
                        saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] Connected", ctx);
                        //连接成功后开始查找服务
                        bluetoothGatt.discoverServices();
                        // discoverServices only queues the request, so the state moves on at once
                        // and onServicesDiscovered continues from there.
                        btStatus = btStatus__discoveryServices;

                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        Log.d(TAG, "Disconnect");
                        saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] Disconnect", ctx);
                        btStatus = btStatus__disconnected;
                        // disconnect sets the disconnected state again and restarts scanning.
                        disconnect();
                    }
                } else if (status != 8) {
                    //返回其他code（8 除外），关闭后重连
                    Log.d(TAG, "onConnectionStateChange received: " + status);
                    if (bluetoothGatt != null) {
                        try {
                            bluetoothGatt.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bluetoothGatt = null;
                    }
                    // connect sets connecting, and the next line then overrides it with
                    // reconnected; later callbacks on the new client move the state on from there.
                    connect(connDev);
                    Log.d(TAG, "status != BluetoothGatt.GATT_SUCCESS");
                    btStatus = btStatus__reconnected;
                } else {
                    // 8, connection timeout: the link is lost. No new attempt; as on a disconnect,
                    // the client is closed and scanning resumes.
                    disconnect();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Only service fff0 is used: fff2 becomes the read characteristic with
                // notifications on, fff1 the write characteristic.
                // Set once before the services are walked, so a service listed after fff0 leaves
                // ready as it is, and a device without fff0 stays in this state.
                btStatus = btStatus__listGattCharacteristic;
                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d(TAG, "[ServicesDiscovered] " + service.getUuid());
                    saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] [ServicesDiscovered] " + service.getUuid(), ctx);
                    if (service.getUuid().toString().equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            Log.d(TAG, "characteristic : " + characteristic.getUuid());
                            if (characteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                                readCharacteristic = characteristic;
                                // setCharacteristicNotification only enables delivery on the phone
                                // side; enableNotifications also writes the descriptor so the
                                // device starts sending.
                                gatt.setCharacteristicNotification(readCharacteristic, true);
                                enableNotifications(readCharacteristic);
                            } else if (characteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                                writeCharacteristic = characteristic;
                            }
                        }
                        // Set once fff0 has been walked, even if fff1 or fff2 was not among its
                        // characteristics.
                        btStatus = btStatus__ready;
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] datas = characteristic.getValue();
                System.out.println("[onCharacteristicRead] [" + gatt.getDevice().getAddress() + "]" + bytes2Str(datas));
                saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] [onCharacteristicRead] [" + gatt.getDevice().getAddress() + "]" + bytes2Str(datas), ctx);
                // Read results go to the device whose MAC matches this connection; if it was never
                // scanned, or has timed out, the data is only logged.
                LoggerDevice loggerDevice = devices.get(gatt.getDevice().getAddress());
                if (loggerDevice != null) {
                    loggerDevice.onRecvData(datas);
                }
            }


            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] datas = characteristic.getValue();
                saveToFile("[" + (connDev == null ? "Null" : connDev.getAddress()) + "] [onCharacteristicChanged] [" + gatt.getDevice().getAddress() + "]" + bytes2Str(datas), ctx);
                // Unlike reads, notifications are not matched by MAC; they all go to
                // callbackDevice.
                if (callbackDevice != null) {
                    callbackDevice.onRecvData(datas);
                }
            }

            // Returns false when there is no client, no characteristic, no NOTIFY property or no
            // CCC descriptor. Otherwise it returns the result of writeDescriptor, which only
            // reports whether the write was queued.
            protected final boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
                BluetoothGatt gatt = bluetoothGatt;
                if (gatt == null || characteristic == null) {
                    return false;
                }
                int props = characteristic.getProperties();
                // PROPERTY_NOTIFY is a bit flag in the property mask, so a zero result means the
                // characteristic cannot notify.
                if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    return false;
                }


                Log.d("BLE", "gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.
                        getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                if (descriptor == null) {

                    return false;
                }
                // The value written is 01 00, the notification bit of the descriptor.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Log.v("BLE", "Enabling notifications for " + characteristic.getUuid());
                Log.d("BLE", "gatt.writeDescriptor(" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", value=0x01-00)");
                return gatt.writeDescriptor(descriptor);
            }

            // Same steps as enableNotifications, but it checks the INDICATE property and writes 02
            // 00.
            protected final boolean enableIndications(BluetoothGattCharacteristic characteristic) {
                BluetoothGatt gatt = bluetoothGatt;
                if (gatt == null || characteristic == null) {
                    return false;
                }

                int props = characteristic.getProperties();
                if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                    return false;
                }

                Log.d("BLE", "gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.
                        getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                if (descriptor == null) {

                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                Log.v("BLE", "Enabling indications for " + characteristic.getUuid());
                Log.d("BLE", "gatt.writeDescriptor(" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", value=0x02-00)");
                return gatt.writeDescriptor(descriptor);
            }
        });
    }

    public void setCallbackDevice(LoggerDevice dev) {


        // The device given here receives every notification; null silences forwarding.
        callbackDevice = dev;
    }

    public void sendData(byte[] data) {
        // Needs a ready connection, because writeCharacteristic and bluetoothGatt are both
        // dereferenced without checks.
        writeCharacteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
        Log.d(TAG, "[writeCharacteristic] [" + bluetoothGatt.getDevice().getAddress() + "]" + bytes2Str(data));
        saveToFile("[writeCharacteristic] [" + bluetoothGatt.getDevice().getAddress() + "]" + bytes2Str(data), ctx);
    }

    /**
     * Example: {0x1B, (byte) 0xFF} gives "1B FF " with a trailing space. The & 0x0F removes the
     * sign bits that >> spreads on negative bytes, so 0xFF >> 4 is -1 and & 0x0F gives 15, 'F'. An
     * empty array gives "".
     */
    public static String bytes2Str(byte[] datas) {
        StringBuffer sb = new StringBuffer();
        for (byte data : datas) {
            sb.append(cs[(data >> 4) & 0x0F]);
            sb.append(cs[(data) & 0x0F]);
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Same two hex digits as bytes2Str gives for one byte, but with no space.
     */
    public static String byte2Str(byte data) {
        StringBuffer sb = new StringBuffer();
        sb.append(cs[(data >> 4) & 0x0F]);
        sb.append(cs[(data) & 0x0F]);
        return sb.toString();
    }

    /**
     * Blocks the calling thread for up to 30 s, checking the state over and over without sleeping.
     * It returns true once ready, after a further 1 s pause, and false as soon as the state is
     * disconnected or the time runs out. It reads the state through getInstance, that is the
     * current singleton.
     */
    public boolean waitDeviceReady() {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start <= 30000) {
            if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__ready) {
                Log.d(TAG, "waitDeviceReady true");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            }

            if (DeviceMgr.getInstance().getBtStatus() == DeviceMgr.btStatus__disconnected) {
                Log.d(TAG, "waitDeviceReady false1");
                return false;
            }
        }
        Log.d(TAG, "waitDeviceReady false2");
        return false;
    }

    public int getBtStatus() {
        return btStatus;
    }

    /**
     * 接受到有效的广播消息（第3、4字节为 1B FF）
     *
     * @param msgRecord
     */
    boolean isValideMsg(byte[] msgRecord) {
        // Indexes 3 and 4 are zero-based, so these are the fourth and fifth bytes; a record
        // shorter than 5 bytes throws ArrayIndexOutOfBoundsException.
        return msgRecord[3] == (byte) 0x1b && msgRecord[4] == (byte) 0xFF;
    }

    /**
     * Runs on the scan callback thread. A new device is put in the map and fed the scan data
     * before listeners are told, so they receive a filled-in entry.
     */
    void onRecvMessage(BluetoothDevice dev, int rssi, byte[] msgRecord) {
        Log.d(TAG, "onRecvMessage  [" + dev.getAddress() + "] [" + dev.getName() + "] [" + rssi + "] " + bytes2Str(msgRecord));
        //先判断数据是不是符合条件
        if (!isValideMsg(msgRecord)) {
            Log.d(TAG, "Not Valide Msg");
            return;
        }
        boolean isNewDev = false;
        LoggerDevice d = devices.get(dev.getAddress());
        if (d == null) {
            d = new LoggerDevice(dev.getAddress(), dev);
            devices.put(dev.getAddress(), d);
            isNewDev = true;
        }
        // Called for new and known devices alike, while listeners hear only about the first
        // sighting of each MAC.
        d.onScanResult(dev, rssi, msgRecord);
        if (isNewDev) {
            notifyAddDevice(d);
        }
    }

    public List<LoggerDevice> listDevice() {
        // A copy in MAC order; later changes to the map do not show in it.
        return new ArrayList<>(devices.values());
    }

    public LoggerDevice getDevice(String devMac) {
        // Null for a MAC that has not been seen or has timed out.
        return devices.get(devMac);
    }

    static boolean isAzDevice(BluetoothDevice dev, byte[] msgRecord) {
        // Matches on the advertised name only; a device with no name gives null and fails both
        // tests.
        return "SerialSPP".equals(dev.getName()) ||
                "NiceLogger".equals(dev.getName());
    }

    /**
     * 添加事件监听器
     *
     * @param c
     */
    public void addCallback(IDeviceCallback c) {
        // Set semantics: adding the same listener twice keeps one entry.
        callbacks.add(c);
    }

    /**
     * 移除事件监听器
     */
    public void removeCallback(IDeviceCallback c) {
        this.callbacks.remove(c);
    }

    public void notifyAddDevice(LoggerDevice loggerDevice) {
        saveToFile("onAddDevice , Total Device : " + devices.size(), ctx);
        // Listeners are called on a copy. An exception from one is swallowed, so the rest are
        // still called.
        List<IDeviceCallback> cs = new ArrayList<>(callbacks);
        for (IDeviceCallback c : cs) {
            try {
                c.onAddDevice(loggerDevice);
            } catch (Exception ex) {

            }
        }
    }

    public void notifyRemoveDevice(LoggerDevice remove) {
        saveToFile("notifyRemoveDevice , Total Device : " + devices.size(), ctx);
        List<IDeviceCallback> cs = new ArrayList<>(callbacks);
        for (IDeviceCallback c : cs) {
            try {
                c.onRemoveDevice(remove);
            } catch (Exception ex) {

            }
        }
    }

    public void notifyDataUpdate(LoggerDevice loggerDevice) {
        // Iterates the live set directly; a CopyOnWriteArraySet iterator works on a snapshot, so
        // listeners added or removed meanwhile do not disturb the loop.
        for (IDeviceCallback c : callbacks) {
            try {
                c.onDataUpdate(loggerDevice);
            } catch (Exception ex) {

            }
        }
    }
}
