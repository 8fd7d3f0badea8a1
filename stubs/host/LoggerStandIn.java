/*
 * LoggerStandIn: a stand-in for the Bluetooth LE data logger ("NiceLogger" / "SerialSPP") that the
 * app talks to, running on Robolectric's Bluetooth shadows. It is NOT the real device nor its
 * firmware: it plays the device's side of the protocol as the app's DeviceMgr and LoggerDevice
 * speak it, and computes every advertisement and answer from its own state (one line of
 * stubs/loggers.txt, or code in tests).
 *
 * Advertisement, 31 bytes to each LE scan callback (BluetoothAdapter.LeScanCallback, which the app
 * uses), once a second after start() or once by advertiseOnce(); byte offsets:
 *   0-2 02 01 06 | 3-4 1B FF | 5-8 s/n | 9-15 name, blank padded | 16 meter type (0 T1, 1 T1+T2,
 *   2 T1+RH, 3 T1+RH+P) | 17 flags: b7-6 mode (0 ready, 1 logging, 2 finished), b5 deg C, b4 inHg,
 *   b1 password on, b0 settings made | 18 alarms now: b7..b2 Hi1 Lo1 Hi2 Lo2 Hi3 Lo3 | 19-24 three
 *   readings | 25-26 password | 27 firmware | 28-29 number of stored records | 30 battery %.
 * GATT: service fff0. The app writes a command to fff1 (first byte its letter) and gets the answers
 * as notifications of fff2, once it has switched them on through fff2's Client Characteristic
 * Configuration descriptor (the standard 2902, as a BLE device offers it). Each command is answered
 * at once, on the writer's thread: the app busy-waits for its answer.
 *   s       -> 's' flags(b7 start by timer, b6 stop by timer, b5 no loop, b4 delayed start,
 *              b3 alarm count) rate(2) delay(1) alarm count(1) start(4) stop(4)
 *   a       -> 'a' enables(b7..b2 Hi1 Lo1 Hi2 Lo2 Hi3 Lo3) Hi1 Lo1 Hi2 Lo2 Hi3 Lo3 (2 each)
 *   d 0000 0000 -> record count(2), records per frame(1): 9, 4, 4, 3 by meter type
 *   d FFFF FFFF -> time of the last record(4)
 *   d from(2) to(2) -> frames from..to (1-based, oldest records first), one notification each: the
 *              records (one 2-byte value per channel) then the frame number(2); the last is shorter
 *   S flags(b4 alarm count, b3 start by timer, b2 stop by timer, b1 no loop, b0 delayed start)
 *     00 rate(2) delay(1) alarm count(1) start(4) stop(4): new settings, ready, log erased
 *   A 6 x (enable '1'/'0', limit(2)) | I name(7, blank padded) | N s/n(4)
 *   P flags(b7 deg C, b6 inHg, b3 password on) password(2) | C clock(4) | X 00 start / 01 stop
 *   Each upper-case command is acknowledged by a notification of its own letter.
 * Numbers are big-endian binary (the s/n shows as hex digits); readings are tenths of degrees F, of
 * %RH and of hPa, raw 32767-n standing for error code n; times are seconds since 2000-01-01 00:00
 * local time, as the app counts them. The stand-in does not take new samples while logging.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public final class LoggerStandIn {
    private static final UUID SERVICE = uuid(0xfff0), COMMAND = uuid(0xfff1), ANSWER = uuid(0xfff2), CONFIG = uuid(0x2902);
    /** Channels and records per download frame, by meter type. */
    private static final int[] CHANNELS = {1, 2, 2, 3}, PER_FRAME = {9, 4, 4, 3};
    /** Commands and their lengths; shorter writes get no answer. */
    private static final String COMMANDS = "sadSAINPCX";
    private static final int[] LENGTHS = {1, 1, 5, 15, 19, 8, 5, 4, 5, 2};
    /** Raw readings from here up are error codes (32767 - n), as the app reads them. */
    private static final int ERRORS = 32667;
    private static final long Y2000 = localTime("2000-01-01T00:00:00").getTime();

    private final String mac;
    private final int type;
    private String bleName = "NiceLogger", name;
    private long sn;
    private boolean degC, inHg, pwOn, settingsMade;
    private int pw, battery = 100, fw = 10, mode;
    private final int[] now = new int[3];
    private final boolean[] alarmOn = new boolean[6]; // Hi1 Lo1 Hi2 Lo2 Hi3 Lo3
    private final int[] alarm = new int[6];
    private int setFlags, rate = 60, delay, alarmCount; // setFlags as 's' answers them
    private long startAt, stopAt, clockOffset, firstSec; // seconds since 2000
    private final List<int[]> log = new ArrayList<>();
    private String unanswered = ""; // command letters the logger leaves without answer

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private volatile BluetoothGatt connected;
    private volatile boolean notifying;
    private Timer timer;

    /** A logger in mode ready, units F and hPa, password off, no stored records. */
    public LoggerStandIn(String mac, String snHex, String name, int meterType) {
        if (meterType < 0 || meterType > 3) throw new IllegalArgumentException("meter type " + meterType);
        if (!name.matches("[\\x21-\\x7e]{1,7}")) throw new IllegalArgumentException("name " + name);
        this.mac = mac.toUpperCase(Locale.ROOT);
        this.sn = Long.parseLong(snHex, 16);
        this.name = name;
        this.type = meterType;
        this.firstSec = clock();
    }

    /** Current readings, one raw value per channel of the meter type. */
    public synchronized LoggerStandIn readings(int... raw) {
        System.arraycopy(channels(raw), 0, now, 0, raw.length);
        return this;
    }

    /** Stored records, oldest first (one raw value per channel each), sampled every rateSec from first on. */
    public synchronized LoggerStandIn log(int rateSec, Date first, int[]... records) {
        rate = rateSec;
        firstSec = sec2000(first.getTime());
        log.clear();
        for (int[] r : records) log.add(channels(r).clone());
        settingsMade = true;
        return this;
    }

    public synchronized LoggerStandIn password(int password, boolean on) {
        if (password < 0 || password > 9999) throw new IllegalArgumentException("password " + password);
        pw = password;
        pwOn = on;
        return this;
    }

    public synchronized LoggerStandIn battery(int percent) {
        battery = percent;
        return this;
    }

    public synchronized LoggerStandIn mode(int mode) {
        if (mode < 0 || mode > 2) throw new IllegalArgumentException("mode " + mode);
        this.mode = mode;
        return this;
    }

    /** Leaves these commands (their letters) unanswered from now on, as when its answers no longer reach the phone. */
    public synchronized LoggerStandIn unanswered(String commands) {
        unanswered = commands;
        return this;
    }

    public String getMac() { return mac; }
    public synchronized String getSn() { return Long.toHexString(sn); }
    public synchronized String getName() { return name; }
    public int getMeterType() { return type; }
    public synchronized int getReading(int channel) { return now[channel]; }
    public synchronized int getBattery() { return battery; }
    public synchronized int getRecordCount() { return log.size(); }

    /** Reads the loggers of a file such as stubs/loggers.txt (its head comment tells the format). */
    public static List<LoggerStandIn> load(File file) throws IOException {
        List<LoggerStandIn> loggers = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                loggers.add(parse(line));
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + (n + 1) + ": " + e, e);
            }
        }
        return loggers;
    }

    /**
     * The host's start: reads the loggers of file, binds each to Robolectric's Bluetooth adapter
     * (which the host has enabled) and advertises each once a second until stop().
     */
    public static List<LoggerStandIn> startAll(File file) throws IOException {
        List<LoggerStandIn> loggers = load(file);
        for (LoggerStandIn l : loggers) l.attach().start();
        return loggers;
    }

    private static LoggerStandIn parse(String line) {
        Map<String, String> kv = new HashMap<>();
        for (String token : line.split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("not key=value: " + token);
            kv.put(token.substring(0, eq), token.substring(eq + 1));
        }
        LoggerStandIn l = new LoggerStandIn(kv.get("mac"), kv.get("sn"), kv.get("name"), Integer.parseInt(kv.get("type")));
        String units = kv.getOrDefault("units", "F,hPa");
        l.degC = units.startsWith("C");
        l.inHg = units.endsWith("inHg");
        l.bleName = kv.getOrDefault("ble", l.bleName);
        l.fw = Integer.parseInt(kv.getOrDefault("fw", "10"));
        l.password(Integer.parseInt(kv.getOrDefault("pw", "0")), "1".equals(kv.get("pwon")))
                .battery(Integer.parseInt(kv.getOrDefault("batt", "100")))
                .mode(Integer.parseInt(kv.getOrDefault("mode", "0")));
        if (kv.containsKey("now")) l.readings(values(kv.get("now")));
        for (int k = 0; k < 6; k++) {
            String limit = kv.get((k % 2 == 0 ? "hi" : "lo") + (k / 2 + 1));
            if (limit != null) {
                l.alarmOn[k] = true;
                l.alarm[k] = value(limit);
            }
        }
        if (kv.containsKey("log")) {
            List<int[]> records = new ArrayList<>();
            for (String r : kv.get("log").split(",")) records.add(values(r));
            l.log(Integer.parseInt(kv.getOrDefault("rate", "60")), localTime(kv.get("first")), records.toArray(new int[0][]));
        }
        return l;
    }

    private static int[] values(String s) {
        String[] parts = s.split("/");
        int[] v = new int[parts.length];
        for (int i = 0; i < v.length; i++) v[i] = value(parts[i]);
        return v;
    }

    private static int value(String s) {
        return s.startsWith("E") ? 32767 - Integer.parseInt(s.substring(1)) : Integer.parseInt(s);
    }

    private int[] channels(int[] v) {
        if (v.length != CHANNELS[type]) throw new IllegalArgumentException(v.length + " values, meter type " + type + " has " + CHANNELS[type]);
        return v;
    }

    /** Binds this logger to Robolectric's Bluetooth adapter: its name and its GATT connections. */
    public LoggerStandIn attach() {
        Context ctx = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac); // cached per address: the app gets this same object
        shadowOf(device).setName(bleName);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return this;
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    /** Advertises once a second (daemon timer) until stop(). */
    public synchronized void start() {
        if (timer != null) return;
        timer = new Timer("LoggerStandIn " + mac, true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                main.post(LoggerStandIn.this::advertiseOnce); // Android hands scan results to the main thread
            }
        }, 0, 1000);
    }

    public synchronized void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    /** Sends the current advertisement to every LE scan running now; a connected logger is silent. */
    public void advertiseOnce() {
        if (connected != null) return;
        byte[] record = record();
        for (BluetoothAdapter.LeScanCallback scan : scanners()) scan.onLeScan(device, -60, record);
    }

    private List<BluetoothAdapter.LeScanCallback> scanners() {
        while (true) {
            try { // a copy: the app's timer stops and restarts its scan
                return new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
            } catch (ConcurrentModificationException e) {
                // the scan set changed while copied: copy again
            }
        }
    }

    private synchronized byte[] record() {
        ByteBuffer b = ByteBuffer.allocate(31).put(new byte[] {2, 1, 6, 0x1B, (byte) 0xFF}).putInt((int) sn);
        b.put(String.format("%-7s", name).getBytes(StandardCharsets.US_ASCII)).put((byte) type);
        b.put((byte) (mode << 6 | (degC ? 0x20 : 0) | (inHg ? 0x10 : 0) | (pwOn ? 0x02 : 0) | (settingsMade ? 0x01 : 0)));
        int alarms = 0;
        for (int c = 0; c < CHANNELS[type]; c++) {
            if (now[c] >= ERRORS) continue;
            if (alarmOn[2 * c] && now[c] > alarm[2 * c]) alarms |= 0x80 >> 2 * c;
            if (alarmOn[2 * c + 1] && now[c] < alarm[2 * c + 1]) alarms |= 0x40 >> 2 * c;
        }
        b.put((byte) alarms);
        for (int v : now) b.putShort((short) v);
        return b.putShort((short) pw).put((byte) fw).putShort((short) log.size()).put((byte) battery).array();
    }

    /** Runs inside the app's connectGatt: offers service fff0 and taps the app's GATT callback. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic(ANSWER,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        answer.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(answer);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(answer);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected != g) return; // delivered once: the app disconnects again on it
                    connected = null;
                    notifying = false;
                    ReflectionHelpers.setField(shadow, "isConnected", false);
                }
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // The shadow reports inside discoverServices; a real link answers after it returned,
                // and the app counts on that (it marks "discovering" after the call).
                later(() -> app.onServicesDiscovered(g, status), "discoverServices", "onConnectionStateChange");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getCharacteristic() == answer) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (c != command) return;
                for (byte[] reply : answer(c.getValue())) {
                    if (!notifying) return;
                    answer.setValue(reply);
                    app.onCharacteristicChanged(g, answer, reply);
                }
            }
        });
        // The link comes up once the app holds the gatt that connectGatt returns to it.
        later(() -> {
            connected = gatt;
            shadow.notifyConnection(mac);
        }, "connectGatt");
    }

    /** Runs r on a new thread once the calling thread has left the app's calls of these methods. */
    private void later(Runnable r, String... methods) {
        Thread caller = Thread.currentThread();
        Thread t = new Thread(() -> {
            for (int i = 0; i < 400 && inside(caller, methods); i++) pause(5);
            pause(20);
            r.run();
        }, "LoggerStandIn link " + mac);
        t.setDaemon(true);
        t.start();
    }

    private static boolean inside(Thread t, String... methods) {
        for (StackTraceElement e : t.getStackTrace()) {
            for (String m : methods) if (e.getMethodName().contains(m)) return true;
        }
        return false;
    }

    /** The notifications that answer one command written to fff1, in order. */
    private synchronized List<byte[]> answer(byte[] cmd) {
        List<byte[]> out = new ArrayList<>();
        int k = cmd == null || cmd.length == 0 ? -1 : COMMANDS.indexOf(cmd[0]);
        if (k < 0 || cmd.length < LENGTHS[k]) return out; // unknown or cut short: no answer
        if (unanswered.indexOf(cmd[0]) >= 0) return out;
        ByteBuffer in = ByteBuffer.wrap(cmd, 1, cmd.length - 1);
        switch (cmd[0]) {
            case 's':
                out.add(ByteBuffer.allocate(14).put((byte) 's').put((byte) setFlags).putShort((short) rate)
                        .put((byte) delay).put((byte) alarmCount).putInt((int) startAt).putInt((int) stopAt).array());
                break;
            case 'a': {
                ByteBuffer b = ByteBuffer.allocate(14).put((byte) 'a');
                int enables = 0;
                for (int i = 0; i < 6; i++) enables |= alarmOn[i] ? 0x80 >> i : 0;
                b.put((byte) enables);
                for (int i = 0; i < 6; i++) b.putShort((short) alarm[i]);
                out.add(b.array());
                break;
            }
            case 'd':
                frames(in.getShort() & 0xFFFF, in.getShort() & 0xFFFF, out);
                break;
            case 'S': {
                int f = in.get();
                in.get(); // always 00
                setFlags = (f & 0x0F) << 4 | (f & 0x10) >> 1;
                rate = in.getShort() & 0xFFFF;
                delay = in.get() & 0xFF;
                alarmCount = in.get() & 0xFF;
                startAt = in.getInt() & 0xFFFFFFFFL;
                stopAt = in.getInt() & 0xFFFFFFFFL;
                settingsMade = true;
                mode = 0;
                log.clear();
                break;
            }
            case 'A':
                for (int i = 0; i < 6; i++) {
                    alarmOn[i] = in.get() == '1';
                    alarm[i] = in.getShort();
                }
                break;
            case 'I': {
                byte[] b = new byte[7];
                in.get(b);
                name = new String(b, StandardCharsets.US_ASCII).trim();
                break;
            }
            case 'N':
                sn = in.getInt() & 0xFFFFFFFFL;
                break;
            case 'P': {
                int f = in.get();
                degC = (f & 0x80) != 0;
                inHg = (f & 0x40) != 0;
                pwOn = (f & 0x08) != 0;
                pw = in.getShort() & 0xFFFF;
                break;
            }
            case 'C':
                clockOffset = (in.getInt() & 0xFFFFFFFFL) - sec2000(System.currentTimeMillis());
                break;
            default: // 'X'
                if (in.get() == 0) {
                    mode = 1;
                    log.clear();
                    firstSec = clock();
                } else {
                    mode = 2;
                }
        }
        if (Character.isUpperCase(cmd[0])) out.add(new byte[] {cmd[0]});
        return out;
    }

    private void frames(int from, int to, List<byte[]> out) {
        int n = log.size(), per = PER_FRAME[type], ch = CHANNELS[type];
        if (from == 0 && to == 0) {
            out.add(ByteBuffer.allocate(3).putShort((short) n).put((byte) per).array());
        } else if (from == 0xFFFF && to == 0xFFFF) {
            out.add(ByteBuffer.allocate(4).putInt((int) (firstSec + (long) (n - 1) * rate)).array());
        } else {
            for (int f = Math.max(from, 1); f <= Math.min(to, (n + per - 1) / per); f++) {
                int a = (f - 1) * per, b = Math.min(a + per, n);
                ByteBuffer frame = ByteBuffer.allocate((b - a) * ch * 2 + 2);
                for (int i = a; i < b; i++) {
                    for (int c = 0; c < ch; c++) frame.putShort((short) log.get(i)[c]);
                }
                out.add(frame.putShort((short) f).array());
            }
        }
    }

    private long clock() {
        return sec2000(System.currentTimeMillis()) + clockOffset;
    }

    private static long sec2000(long millis) {
        return Math.floorDiv(millis - Y2000, 1000L);
    }

    private static Date localTime(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("time not yyyy-MM-ddTHH:mm:ss: " + s);
        }
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
