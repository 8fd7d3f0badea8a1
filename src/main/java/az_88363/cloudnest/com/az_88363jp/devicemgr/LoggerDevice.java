/*
 * Models one Bluetooth data logger on the phone side. It decodes the logger's advertising packet
 * into status fields. It also runs request-reply commands that rename the unit, set its serial,
 * clock, logging schedule, alarms, password and units, read settings and alarms back, and download
 * stored readings. Command methods register this object with the DeviceMgr singleton as the
 * callback device, clear lastRecvData, send a byte array led by an ASCII command letter, then hold
 * the calling thread until onRecvData stores a reply or a timeout passes. Download is the one
 * multi-step exchange: download() asks for frame ranges batch by batch, while onRecvData, in
 * download mode, buffers the bytes and turns each completed block into DataRecord objects.
 */
package az_88363.cloudnest.com.az_88363jp.devicemgr;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import az_88363.cloudnest.com.az_88363jp.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363jp.utils.db.DataRecord;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the last-known state of one logger, keyed by its MAC string. The getters below return
 * whatever the most recent scan or successful command reply left in each field.
 */
public class LoggerDevice {
    static final String TAG = "LoggerDevice";

    /**
     * Single-bit codes for setter arguments. setMeter and setPasswordAndUnit shift each 0 or 1
     * into its own bit of a flags byte, so a value other than 0 or 1 would spill into a
     * neighbouring bit.
     */
    public static final byte UnitDeg_F = 0;
    public static final byte UnitDeg_C = 1;

    public static final byte UnitPressure_hpa = 0;
    public static final byte UnitPressure_inHg = 1;

    public static final byte AlarmType_Now = 0;
    public static final byte AlarmType_Count = 1;

    public static final byte LoggingStartMethod_btn = 0;
    public static final byte LoggingStartMethod_timer = 1;

    public static final byte LoggingStopMethod_btn = 0;
    public static final byte LoggingStopMethod_timer = 1;

    public static final byte LoggingType_Loop = 0;
    public static final byte LoggingType_NoLoop = 1;

    public static final byte StartOnBtnClick_NoDelay = 0;
    public static final byte StartOnBtnClick_Delay = 1;

    public static final byte PasswordStatus_Disable = 0;
    public static final byte PasswordStatus_Enable = 1;

    byte mode = 0; // 0: Ready    1: Logging    2: LoggingFinsh

    byte loggingStartMethod = 0;  //0: Press Button   1:Timer
    byte loggingStopMethod = 0; //0: Press Button  1:Timer
    byte loggingMethod = 0; //0: Loop  1:NonLoop
    byte isDelayLogging = 0; //0: No  1:delay Time
    /**
     * Set from bit 0 of the scan flags byte, forced to 1 after an acknowledged setMeter, and
     * rewritten by startStopLogging when logging is stopped.
     */
    byte isSettingLogging = 0; // Has Setting

    byte alarmMode = 0; //0: Instant Call   1: Alarm count
    byte usePassword = 0; //0: Disable  1: Enable
    /**
     * Copied from scan byte 16 on every scan. In download mode it picks the frame layout: 0 gives
     * nine one-value records per 20-byte frame, 1 and 2 give four two-value records per 18-byte
     * frame, and 3 gives three three-value records per 20-byte frame. Any other value buffers
     * bytes but builds no records.
     */
    byte meterType = 0;

    byte degUnit = 0; //0: °F   1: °C
    byte pressureUnit = 0; //0: hPa   1: inHg

    /**
     * Raw scan byte 18, copied on every scan, including inside the skip window.
     */
    byte alarmFlag = 0;  //警報旗標

    /**
     * Comes from scan bytes 25–26 or from the last acknowledged setPasswordAndUnit, which replaces
     * values above 9999 with 0 before sending.
     */
    int password = 0;

    /**
     * Latest live readings, taken from scan bytes 19–24 as signed big-endian 16-bit values.
     */
    short val1 = 0;
    short val2 = 0;
    short val3 = 0;

    byte delayStartTime = 0; //延遲時間
    byte alarmCountTime = 0; //警報計數
    /**
     * Only loadSetting fills this. download() spaces record timestamps by it, so a download run
     * before any loadSetting gives every record the same time.
     */
    int sampleRate = 0; // 目前取樣率 (s)

    /**
     * Raw scan byte 30 widened from a signed byte, so bytes 0x80–0xFF read as negative numbers.
     */
    int battery = 0; //電池電量

    /**
     * Both are filled only by loadSetting, as raw seconds counts rather than Date values.
     */
    long logStartTime = 0; //紀錄開始時間
    long logStopTime = 0; //紀錄結束時間

    byte ver = 0; //韌體版本
    /**
     * Big-endian count from scan bytes 28–29. download() skips the exchange when it is 0 and
     * returns false when fewer than logPoint - 1 records arrive.
     */
    int logPoint = 0; // 目前紀錄筆數

    /**
     * Starts true and is never changed in this class.
     */
    boolean _isAzDevice = true;

    /**
     * The handle that connect() passes to DeviceMgr. onScanResult receives a dev argument but does
     * not replace this field.
     */
    BluetoothDevice dev;

    long lastUpdateTime;  // 上次收訊號或資料的 SystemTime
    /**
     * Until this moment passes, onScanResult leaves the identity fields alone: serial, name, mode,
     * unit flags, password flag and password.
     */
    long skipTime;

    String mac;

    /**
     * skipTime starts equal to lastUpdateTime, so the very first scan already decodes the identity
     * fields. Only setSkipTime opens a delay window.
     */
    public LoggerDevice(String mac, BluetoothDevice dev) {
        this.dev = dev;
        this.mac = mac;
        this.lastUpdateTime = System.currentTimeMillis();
        this.skipTime = this.lastUpdateTime + 0;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Needs exactly eight bytes. More would overflow the buffer on put. Fewer leave the limit
     * below eight after flip, so getLong underflows. The result is read big-endian, so the first
     * array byte is the most significant.
     */
    public long bytesToLong(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
        byteBuffer.put(bytes);
        byteBuffer.flip();//need flip
        return byteBuffer.getLong();
    }

    /**
     * Opens a 10 000 ms window, starting now, during which scans keep updating live readings but
     * not the identity fields.
     */
    public void setSkipTime() {
        skipTime = System.currentTimeMillis() + 10000;
    }


    /**
     * Decodes one advertising packet m by fixed byte positions (the highest index read is 30) and
     * then notifies DeviceMgr. Readings, alarm flag, version, record count and battery refresh on
     * every call. The identity block is refreshed only once skipTime has passed.
     */
    public void onScanResult(BluetoothDevice dev, int rssi, byte[] m) {
        lastUpdateTime = System.currentTimeMillis();

        meterType = m[16];

        if( System.currentTimeMillis() >= skipTime) { // 忽略剛聯機時的資料，資料會有一些瑕疵
            // Scan bytes 5–8 go into the low half of an eight-byte big-endian array with zero high
            // bytes, so sn is a non-negative value below 2^32.
            byte[] byteArray = new byte[8];
            byteArray[0] = 0x00;
            byteArray[1] = 0x00;
            byteArray[2] = 0x00;
            byteArray[3] = 0x00;
            System.arraycopy(m, 5, byteArray, 4, 4);
            sn = bytesToLong(byteArray);

            // Scan bytes 9–15 are decoded with the platform default charset. Trailing padding
            // bytes are kept, not trimmed.
            byte[] byteArray1 = new byte[7];
            System.arraycopy(m, 9, byteArray1, 0, 7);
            deviceName = new String(byteArray1);

            // Byte 17 packs the status flags. For example, 0x61 gives mode (0x61 >> 6) & 3 = 1,
            // degUnit 1 because 0x20 is set, pressureUnit 0, usePassword 0, and isSettingLogging
            // 1. The & 0x03 mask also handles negative bytes after the sign-extending shift.
            mode = (byte) ((m[18 - 1] >> 6) & 0x03); // 0: Ready    1: Logging    2: LoggingFinsh

            degUnit = (m[18 - 1] & 0x20) == 0 ? (byte) 0 : (byte) 1;
            pressureUnit = (m[18 - 1] & 0x10) == 0 ? (byte) 0 : (byte) 1;
            usePassword = (m[18 - 1] & 0x02) == 0 ? (byte) 0 : (byte) 1;
            isSettingLogging = (byte) (m[18 - 1] & 0x01);
            // Masking each byte before combining them stops sign extension. For example, bytes
            // 0x04 and 0xD2 give 0x04D2 = 1234.
            password = ((m[25] << 8) & 0x0FF00) | (((int) m[26] & 0x0FF));
        }
        // Everything from here on is copied on every scan, inside the skip window as well.
        alarmFlag = m[19 - 1];

        // Two big-endian bytes are combined and then cast to short, so 0xFF 0x38 yields -200.
        val1 = (short) (((m[20 - 1] << 8) & 0x0FF00) | ((short) m[21 - 1] & 0x0FF));
        val2 = (short) (((m[22 - 1] << 8) & 0x0FF00) | ((short) m[23 - 1] & 0x0FF));
        val3 = (short) (((m[24 - 1] << 8) & 0x0FF00) | ((short) m[25 - 1] & 0x0FF));


        ver = m[28 - 1];
        logPoint = ((m[29 - 1] << 8) & 0x0FF00) | (((int) m[30 - 1] & 0x0FF));
        battery = (int) m[31 - 1];

        // Listeners are told after every scan, whether or not the identity block was refreshed.
        // The notification is skipped while getInstance() returns null.
        if (DeviceMgr.getInstance() != null) {
            DeviceMgr.getInstance().notifyDataUpdate(this);
        }

    }

    public boolean isAzDevice() {
        return _isAzDevice;
    }

    public String getDeviceName() {
        return deviceName;
    }

    String deviceName;

    public long getSn() {
        return sn;
    }

    /**
     * Gives lowercase hex without leading zeros. For example, sn 0x00A1B2C3 gives "a1b2c3".
     */
    public String getSnString() {
        return Long.toHexString(sn);
    }

    long sn;

    public short getVal1() {
        return val1;
    }

    public short getVal2() {
        return val2;
    }

    public short getVal3() {
        return val3;
    }


    public byte getMode() {
        return mode;
    }

    public byte getLoggingStartMethod() {
        return loggingStartMethod;
    }

    public byte getLoggingStopMethod() {
        return loggingStopMethod;
    }

    public byte getLoggingMethod() {
        return loggingMethod;
    }

    public byte getIsDelayLogging() {
        return isDelayLogging;
    }

    public byte getIsSettingLogging() {
        return isSettingLogging;
    }

    public int getBattery() {
        return battery;
    }

    public byte getAlarmMode() {
        return alarmMode;
    }

    public byte getUsePassword() {
        return usePassword;
    }

    public byte getMeterType() {
        return meterType;
    }

    public byte getDegUnit() {
        return degUnit;
    }

    public byte getPressureUnit() {
        return pressureUnit;
    }

    public long getLogStartTime() {
        return logStartTime;
    }

    public long getLogStopTime() {
        return logStopTime;
    }

    public byte getAlarmFlag() {
        return alarmFlag;
    }

    public int getPassword() {
        return password;
    }

    public byte getDelayStartTime() {
        return delayStartTime;
    }

    public byte getAlarmCountTime() {
        return alarmCountTime;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public byte getVer() {
        return ver;
    }

    public int getLogPoint() {
        return logPoint;
    }

    // -----------------------------------------------------------
    // 文件下載用
    // -----------------------------------------------------------

    static final int framesPreDownload = 6;  // frames pre download
    /**
     * Large enough for one block of six 20-byte frames. The 18-byte layouts complete their block
     * at 108 bytes.
     */
    byte[] downloadBuffer = new byte[119 + 1];
    /**
     * The next write position in downloadBuffer. It goes back to 0 after each parsed block, at the
     * end of the last-frame parse, and on each download retry.
     */
    int downloadBufferindex = 0;
    // Volatile: set on the Bluetooth callback thread, polled by the command's thread.
    volatile byte[] lastRecvData = null;
    volatile boolean isDownloadMode = false;

    /**
     * Counts blocks parsed by onRecvData. download() resets it to 0 at the start of each batch.
     */
    int parsedFrame = 0;
    /**
     * Set by each packet received in download mode and cleared by download() before each batch.
     */
    boolean isRecvData = false;
    /**
     * The handshake between the two threads. download() clears it before sending a range request,
     * and onRecvData sets it once a full block or the final partial block has become records,
     * which ends download()'s wait.
     */
    volatile boolean isParseFrame = false;
    /**
     * Filled in arrival order across batches. download() clears it at the start and then stamps
     * times on it from the last record backwards.
     */
    List<DataRecord> downloadedRecords = new ArrayList<>();

    /**
     * The start of download()'s current timeout. onRecvData resets it on every packet, so a batch
     * wait only gives up after 3 s with no data at all, not 3 s in total.
     */
    long startDownloadTime = 0;

    /**
     * startIndex and endIndex are the one-based frame range of the current batch. totalRecords is
     * the count from the first download reply, used here to size the final frame.
     */
    int startIndex = 0, endIndex = 0, totalRecords = 0;


    /**
     * Always stores the packet in lastRecvData, which is how every command detects its reply. Only
     * while isDownloadMode is set does it also append the bytes to downloadBuffer and parse
     * completed blocks, or the final partial block of the last batch.
     */
    public void onRecvData(byte[] data) {

        lastRecvData = data;

        if (isDownloadMode) {

            Log.d(TAG, "onRecvData Parse " + DeviceMgr.bytes2Str(data));

            // Pushes back the download timeout, because download() measures its waits from this
            // value.
            startDownloadTime = System.currentTimeMillis();
            isRecvData = true;

            for (int i = 0; i < data.length; i++) {
                // Bytes that arrive after the buffer is full are discarded for this packet, and
                // the loop stops.
                if (downloadBufferindex >= downloadBuffer.length) {
                    Log.d(TAG, "onRecvData buffer full, dropping " + (data.length - i) + " bytes");
                    break;
                }
                downloadBuffer[downloadBufferindex] = data[i];
                downloadBufferindex++;

                // A block is complete at six frames: 6 × 20 = 120 bytes for types 0 and 3, or 6 ×
                // 18 = 108 bytes for types 1 and 2.
                if ((downloadBufferindex == 120 && (meterType == 0 || meterType == 3))
                        || (downloadBufferindex == 108 && (meterType == 1 || meterType == 2))
                ) {
                    isParseFrame = true;

                    // Type 0 reads nine values at offsets 0–16 of each 20-byte frame, and skips
                    // the last two bytes of the frame. A block therefore yields 6 × 9 = 54
                    // records.
                    if (meterType == 0) {
                        for (int f = 0; f < framesPreDownload; f++) {
                            for (int c = 0; c < 18; c += 2) {
                                DataRecord rec = new DataRecord();
                                rec.setVal(0, (short) ((short) (((short) downloadBuffer[(f * 20) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 1]) & 0x00FF)));

                                downloadedRecords.add(rec);
                            }
                        }
                    } else if (meterType == 1 || meterType == 2) {
                        // Types 1 and 2 read four value pairs at offsets 0–15 of each 18-byte
                        // frame, skipping bytes 16–17, which gives 24 records per block.
                        for (int f = 0; f < framesPreDownload; f++) {
                            for (int c = 0; c < 16; c += 4) {
                                DataRecord rec = new DataRecord();
                                rec.setVal(0, (short) ((short) (((short) downloadBuffer[(f * 18) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 18) + c + 1]) & 0x00FF)));
                                rec.setVal(1, (short) ((short) (((short) downloadBuffer[(f * 18) + c + 2] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 18) + c + 3]) & 0x00FF)));

                                downloadedRecords.add(rec);
                            }
                        }
                    } else if (meterType == 3) {
                        // Type 3 reads three value triples at offsets 0–17 of each 20-byte frame,
                        // skipping bytes 18–19, which gives 18 records per block.
                        for (int f = 0; f < framesPreDownload; f++) {
                            for (int c = 0; c < 18; c += 6) {
                                DataRecord rec = new DataRecord();
                                rec.setVal(0, (short) ((short) (((short) downloadBuffer[(f * 20) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 1]) & 0x00FF)));
                                rec.setVal(1, (short) ((short) (((short) downloadBuffer[(f * 20) + c + 2] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 3]) & 0x00FF)));
                                rec.setVal(2, (short) ((short) (((short) downloadBuffer[(f * 20) + c + 4] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 5]) & 0x00FF)));

                                downloadedRecords.add(rec);
                            }
                        }
                    }

                    // The index is reset so that the next block fills the buffer from the start.
                    parsedFrame++;
                    downloadBufferindex = 0;
                }
            }

            // This is the expected byte length of the device's final frame: two trailing bytes
            // plus the leftover records. When the records divide evenly, the final frame is full
            // length.
            int lastDatalen = 0;

            if (meterType == 0) {
                // For example, with 100 type-0 records, 100 % 9 = 1, so the final frame is 2 + 2 =
                // 4 bytes. With 10 type-1 records, 10 % 4 = 2, giving 2 + 8 = 10 bytes. With 7
                // type-3 records, 7 % 3 = 1, giving 2 + 6 = 8 bytes.
                lastDatalen += 2 + (totalRecords % 9) * (1 * 2);
                if (totalRecords % 9 == 0){
                    lastDatalen = 20;
                }

            } else if (meterType == 1 || meterType == 2) {
                lastDatalen += 2 + (totalRecords % 4) * (2 * 2);

                if (totalRecords % 4 == 0){
                    lastDatalen = 18;
                }
            } else if (meterType == 3) {
                lastDatalen += 2 + (totalRecords % 3) * (3 * 2);
                if (totalRecords % 3 == 0){
                    lastDatalen = 20;
                }

            }

            // Check Parse End Frame
            if (!isParseFrame
                    && dlTimes == nowDlTimes + 1
                    &&
                    ((downloadBufferindex >= (endIndex - startIndex) * 20 + lastDatalen && (meterType==0||meterType==3))
                    || (downloadBufferindex >= (endIndex - startIndex) * 18 + lastDatalen && (meterType==1||meterType==2))) ) {
                // Reached only when this call completed no full block, the batch is the last one
                // (dlTimes == nowDlTimes + 1), and the buffer holds every full frame before the
                // final one plus lastDatalen bytes. For example, type 0 with 100 records and
                // frames 7–12 needs (12 - 7) × 20 + 4 = 104 bytes.
                Log.d(TAG, "onRecvData Parse Last Frame");

                if (meterType == 0) {

                    // The number of whole 20-byte frames in the buffer, each parsed like a frame
                    // of a full block.
                    int end = downloadBufferindex / 20;

                    for (int f = 0; f < end; f++) {
                        for (int c = 0; c < 18; c += 2) {
                            DataRecord rec = new DataRecord();
                            rec.setVal(0, (short) ((short) (((short) downloadBuffer[(f * 20) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 1]) & 0x00FF)));
                            downloadedRecords.add(rec);
                        }
                    }
                    // The final partial frame also ends with two non-data bytes, so c stops two
                    // short of the remainder. For example, 104 bytes leave 104 % 20 = 4, so c
                    // takes only the value 0 and one record is added, for 5 × 9 + 1 = 46 in this
                    // batch.
                    if (downloadBufferindex % 20 != 0) {
                        for (int c = 0; c < (downloadBufferindex % 20) - 2; c += 2) {
                            DataRecord rec = new DataRecord();
                            rec.setVal(0, (short) ((short) (((short) downloadBuffer[(end * 20) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(end * 20) + c + 1]) & 0x00FF)));

                            downloadedRecords.add(rec);
                        }
                    }
                } else if (meterType == 1 || meterType == 2) {

                    // The same two-step parse for 18-byte frames: whole frames first, then the
                    // leftover pairs.
                    int end = downloadBufferindex / 18;

                    for (int f = 0; f < end; f++) {
                        for (int c = 0; c < 16; c += 4) {
                            DataRecord rec = new DataRecord();
                            rec.setVal(0, (short) ((short) (((short) downloadBuffer[(f * 18) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 18) + c + 1]) & 0x00FF)));
                            rec.setVal(1, (short) ((short) (((short) downloadBuffer[(f * 18) + c + 2] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 18) + c + 3]) & 0x00FF)));

                            downloadedRecords.add(rec);
                        }
                    }

                    // For example, a remainder of 10 bytes lets c take 0 and 4, so two pairs are
                    // read.
                    if (downloadBufferindex % 18 != 0) {
                        for (int c = 0; c < (downloadBufferindex % 18) - 2; c += 4) {
                            DataRecord rec = new DataRecord();
                            rec.setVal(0, (short) ((short) (((short) downloadBuffer[(end * 18) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(end * 18) + c + 1]) & 0x00FF)));
                            rec.setVal(1, (short) ((short) (((short) downloadBuffer[(end * 18) + c + 2] << 8) & 0xFF00) | (((short) downloadBuffer[(end * 18) + c + 3]) & 0x00FF)));

                            downloadedRecords.add(rec);
                        }
                    }
                } else if (meterType == 3) {

                    // The same two-step parse for 20-byte frames holding three-value records.
                    int end = downloadBufferindex / 20;

                    for (int f = 0; f < end; f++) {
                        for (int c = 0; c < 18; c += 6) {
                            DataRecord rec = new DataRecord();
                            rec.setVal(0, (short) ((short) (((short) downloadBuffer[(f * 20) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 1]) & 0x00FF)));
                            rec.setVal(1, (short) ((short) (((short) downloadBuffer[(f * 20) + c + 2] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 3]) & 0x00FF)));
                            rec.setVal(2, (short) ((short) (((short) downloadBuffer[(f * 20) + c + 4] << 8) & 0xFF00) | (((short) downloadBuffer[(f * 20) + c + 5]) & 0x00FF)));

                            downloadedRecords.add(rec);
                        }
                    }

                    if (downloadBufferindex % 20 != 0) {
                        // For example, a remainder of 8 bytes lets c take only 0, so one triple is
                        // read.
                        for (int c = 0; c < (downloadBufferindex % 20) - 2; c += 6) {
                            DataRecord rec = new DataRecord();
                            rec.setVal(0, (short) ((short) (((short) downloadBuffer[(end * 20) + c] << 8) & 0xFF00) | (((short) downloadBuffer[(end * 20) + c + 1]) & 0x00FF)));
                            rec.setVal(1, (short) ((short) (((short) downloadBuffer[(end * 20) + c + 2] << 8) & 0xFF00) | (((short) downloadBuffer[(end * 20) + c + 3]) & 0x00FF)));
                            rec.setVal(2, (short) ((short) (((short) downloadBuffer[(end * 20) + c + 4] << 8) & 0xFF00) | (((short) downloadBuffer[(end * 20) + c + 5]) & 0x00FF)));

                            downloadedRecords.add(rec);
                        }
                    }

                }
                downloadBufferindex = 0;

                // Signals download() that the last batch is finished, just as a full block does.
                isParseFrame = true;
            }

        }
    }


    /**
     * Reconnects through DeviceMgr using the device handle stored at construction.
     */
    public void connect() {
        DeviceMgr.getInstance().connect(dev);
    }

    /**
     * DeviceMgr's disconnect takes no device argument, so this acts on whatever link the manager
     * holds.
     */
    public void disconnect() {
        DeviceMgr.getInstance().disconnect();
    }


    // -----------------------------------------------------------
    // 改名
    // -----------------------------------------------------------

    public int setName(String name) {
        // Registers before validating, so a rejected name still leaves this object as the callback
        // device. Returns 1 for a null name or one over seven characters, 0 once any reply
        // arrives, and -2 after 7 s of silence.
        DeviceMgr.getInstance().setCallbackDevice(this);

        if (name == null)
            return 1;

        if (name.length() > 7)
            return 1;

        // The 'I' command followed by seven space-padded bytes. For example, "ABC" is sent as 49
        // 41 42 43 20 20 20 20.
        byte[] buffer = new byte[8];

        buffer[0] = 0x49;  // I
        buffer[1] = 0x20;
        buffer[2] = 0x20;
        buffer[3] = 0x20;
        buffer[4] = 0x20;
        buffer[5] = 0x20;
        buffer[6] = 0x20;
        buffer[7] = 0x20;
        for (int i = 0; i < name.length(); i++) {
            // Each char is narrowed to its low 8 bits, so characters outside one byte do not
            // survive.
            buffer[i + 1] = (byte) name.charAt(i);
        }

        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();
        // Loops without sleeping, and any reply counts as success; its content is not checked.
        while (System.currentTimeMillis() - start < 7000
                && lastRecvData == null) {

        }
        if (lastRecvData != null) {
            Log.d(TAG, "[setName] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));
            // Updates the local copy at once, so getDeviceName reflects the new name before the
            // next scan.
            deviceName = name;
            return 0;
        } else {
            Log.d(TAG, "[setName] no Response ");
            return -2;
        }

    }


    // -----------------------------------------------------------
    // 設定SN
    // -----------------------------------------------------------

    public int setSn(String strSn) {

        // Returns 1 for null or non-hex input, 0 once any reply arrives, and -2 after 7 s. The
        // local sn changes only after a reply.
        DeviceMgr.getInstance().setCallbackDevice(this);

        if (strSn == null)
            return 1;

        long tmp1 = 0;
        try {
            tmp1 = Long.parseLong(strSn, 16);
        } catch (Exception ee) {
            return 1; // not hex: refused, as a null serial
        }


        byte[] buffer = new byte[5];

        buffer[0] = 0x4E;  // N
        // Only the low 32 bits are sent, big-endian. For example, "1A2B3C4D" becomes 4E 1A 2B 3C
        // 4D.
        buffer[1] = (byte) ((tmp1 >> 24) & 0xFF);
        buffer[2] = (byte) ((tmp1 >> 16) & 0xFF);
        buffer[3] = (byte) ((tmp1 >> 8) & 0xFF);
        buffer[4] = (byte) (tmp1 & 0xFF);

        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 7000
                && lastRecvData == null) {

        }
        if (lastRecvData != null) {
            Log.d(TAG, "[setSn] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));
            this.sn = tmp1;
            return 0;
        } else {
            Log.d(TAG, "[setSn] no Response ");
            return -2;
        }

    }


    // -----------------------------------------------------------
    // 設定記錄模式
    // -----------------------------------------------------------

    /*
        alarmType          0x00:警報立即 0x10:警報計數
        loggingStartMethod 0x00:手動開始 0x08:定時開始
        loggingStopMethod  0x00:手動停止 0x04:定時停止
        loggingMethod      0x00:重覆覆蓋 0x02:不作覆蓋
        startOnBtnClick    0x00:立即開始 0x01:延遲開始

        int DelaySec 延遲開始時間, 2 byte, 最大 7200
        int alarmCountTime, alarmCountTime2 最大 144

        logStartAt 'seconds since 2000-1-1'
        logStopAt 'seconds since 2000-1-1'
     */

    public int setMeter(byte alarmType, byte loggingStartMethod, byte loggingStopMethod, byte loggingMethod, byte startOnBtnClick,
                        int DelaySec, int alarmCountTime, int alarmCountTime2,
                        Date logStartAt, Date logStopAt
    ) {

        // Only upper bounds are checked. Too long a delay or too high a first count returns 1, and
        // too high a second count returns 2. These early returns happen before the callback device
        // is registered.
        if (DelaySec > 7200)
            return 1;
        if (alarmCountTime > 144)
            return 1;
        if (alarmCountTime2 > 144)
            return 2;

        DeviceMgr.getInstance().setCallbackDevice(this);

        byte[] buffer = new byte[15];
        buffer[0] = 0x53;  // S

        int v = 0;
        // Packs the five 0/1 arguments into bits 4 to 0. For example, alarmType 1, timer start 1,
        // button stop 0, loggingMethod 1 and no delay 0 give 0x10 | 0x08 | 0x02 = 0x1A.
        v = v| ((alarmType << 4) & 0x0FF);
        v = v | ((loggingStartMethod << 3) & 0x0FF);
        v = v | ((loggingStopMethod << 2) & 0x0FF);
        v = v | ((loggingMethod << 1) & 0x0FF);
        v = v | startOnBtnClick;
        buffer[1] =(byte) (v & 0x0FF);

        Log.d(TAG, "setMeter " + " [" + buffer[1] + "]   alarmType[" + alarmType + "]  loggingStartMethod[" + loggingStartMethod
            +"]  loggingStopMethod["+loggingStopMethod
            +"]  loggingType["+loggingMethod
            +"]  startOnBtnClick["+startOnBtnClick
            +"]"
                );

        // Byte 2 is always 0. The delay takes two big-endian bytes, and each alarm count takes one
        // byte.
        buffer[2] = 0x00;
        buffer[3] = (byte) ((DelaySec >> 8) & 0xFF);
        buffer[4] = (byte) ((DelaySec >> 0) & 0xFF);
        buffer[5] = (byte) ((alarmCountTime >> 0) & 0xFF);
        buffer[6] = (byte) ((alarmCountTime2 >> 0) & 0xFF);

        Date dt = null;
        try {
            // The shared formatter parses the reference instant in the default time zone. Both
            // schedule times are then counted in whole seconds from local midnight, 2000-01-01.
            dt = sdf.parse("2000-01-01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For example, a start of 2000-01-02 00:00:00 local time gives 86400 seconds, which is
        // sent as 00 01 51 80.
        long t = (logStartAt.getTime() - dt.getTime()) / 1000;
        Log.d("LoggerDevice", "startAt [" + t + "] " + sdf.format(logStartAt));
        FileLoggerUtil.saveToFile("startAt [" + t + "] " + sdf.format(logStartAt), DeviceMgr.getInstance().ctx);

        buffer[7] = (byte) ((t >> 24) & 0xFF);
        buffer[8] = (byte) ((t >> 16) & 0xFF);
        buffer[9] = (byte) ((t >> 8) & 0xFF);
        buffer[10] = (byte) (t & 0xFF);

        t = (logStopAt.getTime() - dt.getTime()) / 1000;
        Log.d("LoggerDevice", "stopAt [" + t + "] " + sdf.format(logStopAt));
        FileLoggerUtil.saveToFile("stopAt [" + t + "] " + sdf.format(logStopAt), DeviceMgr.getInstance().ctx);
        buffer[11] = (byte) ((t >> 24) & 0xFF);
        buffer[12] = (byte) ((t >> 16) & 0xFF);
        buffer[13] = (byte) ((t >> 8) & 0xFF);
        buffer[14] = (byte) (t & 0xFF);

        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();
        // Waits up to 15 s without sleeping. Any reply counts as an acknowledgement.
        while (System.currentTimeMillis() - start < 15000
                && lastRecvData == null) {

        }
        if (lastRecvData != null) {
            Log.d(TAG, "[setMeter] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));
            // Only the setting flag is updated locally. The schedule fields are refreshed only by
            // loadSetting.
            isSettingLogging = 1;
            return 0;
        } else {
            Log.d(TAG, "[setMeter] no Response ");
        }

        return 4;
    }


    // -----------------------------------------------------------
    // 設定警報
    // -----------------------------------------------------------


    public boolean Hi1Enable = false;
    /**
     * High and low thresholds for three channels. loadAlarm fills them from the logger, and
     * alarmSetting sends whatever they hold at call time.
     */
    public short Hi1Value = 0;
    public boolean Lo1Enable = false;
    public short Lo1Value = 0;
    public boolean Hi2Enable = false;
    public short Hi2Value = 0;
    public boolean Lo2Enable = false;
    public short Lo2Value = 0;
    public boolean Hi3Enable = false;
    public short Hi3Value = 0;
    public boolean Lo3Enable = false;
    public short Lo3Value = 0;


    /**
     * Logs the thresholds, then sends the 19-byte 'A' command: one triple for each of the six
     * thresholds, in the order Hi1, Lo1, Hi2, Lo2, Hi3, Lo3. Returns 0 on any reply within 15 s
     * and 4 otherwise.
     */
    public int alarmSetting() {
        String str = "alarmSetting  ";
        str += "Hi1Enable [" + Hi1Enable + "]  Hi1Value [" + Hi1Value + "]  Lo1Enable [" + Lo1Enable + "]  Lo1Value [" + Lo1Value + "]  ";
        str += "Hi2Enable [" + Hi2Enable + "]  Hi2Value [" + Hi2Value + "]  Lo2Enable [" + Lo2Enable + "]  Lo2Value [" + Lo2Value + "]  ";
        str += "Hi3Enable [" + Hi3Enable + "]  Hi3Value [" + Hi3Value + "]  Lo3Enable [" + Lo3Enable + "]  Lo3Value [" + Lo3Value + "]  ";
        FileLoggerUtil.saveToFile(str, DeviceMgr.getInstance().ctx);
        Log.d(TAG, str);

        DeviceMgr.getInstance().setCallbackDevice(this);
        byte[] buffer = new byte[19];
        buffer[0] = 0x41;

        // Each enable flag goes out as the ASCII character '1' or '0', followed by its value as a
        // signed big-endian short. For example, -50 is sent as FF CE.
        buffer[1] = (byte) (Hi1Enable ? '1' : '0');
        buffer[2] = (byte) ((Hi1Value >> 8) & 0xFF);
        buffer[3] = (byte) (Hi1Value & 0xFF);

        buffer[4] = (byte) (Lo1Enable ? '1' : '0');
        buffer[5] = (byte) ((Lo1Value >> 8) & 0xFF);
        buffer[6] = (byte) (Lo1Value & 0xFF);

        buffer[7] = (byte) (Hi2Enable ? '1' : '0');
        buffer[8] = (byte) ((Hi2Value >> 8) & 0xFF);
        buffer[9] = (byte) (Hi2Value & 0xFF);

        buffer[10] = (byte) (Lo2Enable ? '1' : '0');
        buffer[11] = (byte) ((Lo2Value >> 8) & 0xFF);
        buffer[12] = (byte) (Lo2Value & 0xFF);

        buffer[13] = (byte) (Hi3Enable ? '1' : '0');
        buffer[14] = (byte) ((Hi3Value >> 8) & 0xFF);
        buffer[15] = (byte) (Hi3Value & 0xFF);

        buffer[16] = (byte) (Lo3Enable ? '1' : '0');
        buffer[17] = (byte) ((Lo3Value >> 8) & 0xFF);
        buffer[18] = (byte) (Lo3Value & 0xFF);


        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 15000
                && lastRecvData == null) {

        }
        if (lastRecvData != null) {
            Log.d(TAG, "[alarmSetting] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));
            return 0;
        } else {
            Log.d(TAG, "[alarmSetting] no Response ");
        }

        return 4;
    }


    /**
     * Sends 'X' with 0x00 to start or 0x01 to stop, and waits up to 5 s. Local state changes only
     * when a reply arrives, so the caller gets false and unchanged fields on timeout.
     */
    public boolean startStopLogging(boolean startIt) {
        DeviceMgr.getInstance().setCallbackDevice(this);
        byte[] buffer = new byte[2];
        buffer[0] = 0x58; //X
        buffer[1] = startIt ? (byte) 0x00 : 0x01;

        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 5000
                && lastRecvData == null) {

        }

        if (lastRecvData != null) {
            Log.d(TAG, "[startStopLogging] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));
            // Starting moves mode to 1 (Logging). Stopping always moves it to 2. isSettingLogging
            // becomes 1 if the logger was still in mode 0 (Ready), and 0 otherwise.
            if (startIt){
                mode = 1;
            }else{
                if (mode == 0){ // Ready -> End
                    isSettingLogging =1;  // reset
                }else{
                    isSettingLogging =0;  // reset
                }
                mode = 2;
            }
            return true;
        } else {
            Log.d(TAG, "[startStopLogging] no Response ");
        }
        return false;

    }


    // -----------------------------------------------------------
    // 設定時間
    // -----------------------------------------------------------

    public int setTime() {
        // Sends the phone's current time as 'C' plus four big-endian bytes of seconds since local
        // midnight, 2000-01-01. Returns 0 on a reply within 15 s, 1 on timeout, and 2 if the
        // reference date cannot be parsed.
        DeviceMgr.getInstance().setCallbackDevice(this);
        byte[] buffer = new byte[5];
        buffer[0] = 0x43; //C
        Date date = new Date();
        Date dt = null;
        try {
            dt = sdf.parse("2000-01-01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dt != null) {
            // For example, 2000-01-01 01:00:00 local time gives 3600, which is sent as 00 00 0E
            // 10.
            long t = (date.getTime() - dt.getTime()) / 1000;

            Log.d(TAG, "setTime [" + t + "] " + sdf.format(date));
            FileLoggerUtil.saveToFile("setTime [" + t + "] " + sdf.format(date), DeviceMgr.getInstance().ctx);

            buffer[1] = (byte) ((t >> 24) & 0xFF);
            buffer[2] = (byte) ((t >> 16) & 0xFF);
            buffer[3] = (byte) ((t >> 8) & 0xFF);
            buffer[4] = (byte) (t & 0xFF);

            Log.d(TAG, "setTime() Send "+ DeviceMgr.bytes2Str(buffer));
            FileLoggerUtil.saveToFile("setTime() Send "+ DeviceMgr.bytes2Str(buffer), DeviceMgr.getInstance().ctx);

            lastRecvData = null;
            // Refreshed before sending and after each 500 ms poll, so lastUpdateTime stays current
            // for the whole wait.
            lastUpdateTime = System.currentTimeMillis();
            DeviceMgr.getInstance().sendData(buffer);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 15000
                    && lastRecvData == null) {
                try {
                    Thread.sleep(500);
                } catch (Exception ee) {
                }

                lastUpdateTime = System.currentTimeMillis();
            }

            if (lastRecvData != null) {
                Log.d(TAG, "[setTime] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));
                return 0;
            } else {
                Log.d(TAG, "[setTime] no Response ");
            }
        } else {
            return 2;
        }
        return 1;

    }


    /**
     * The number of range batches the current download needs. It is 0 until download() has read
     * the frame count.
     */
    int dlTimes;

    public int getDlTimes() {
        return dlTimes;
    }

    public void resetDlTimes() {
        dlTimes = 0;
    }

    /**
     * The index of the batch now being fetched. download() sets it to dlTimes when all batches
     * succeed, and onRecvData uses it to recognise the last batch.
     */
    int nowDlTimes;

    public int getNowDlTimes() {
        return nowDlTimes;
    }

    /**
     * Shared by every instance. The methods here use it to parse the 2000-01-01 reference and to
     * format times for the logs.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Runs a four-step exchange and returns true only when enough records arrived and were stamped
     * with times. First it asks for the record count and frame size. Then it asks for the last
     * record time. Next it fetches frames in batches of six with reconnects and retries. Finally
     * it assigns times backwards from the last record.
     */
    public boolean download() {
        dlTimes =0;

        DeviceMgr.getInstance().setCallbackDevice(this);
        downloadedRecords.clear();

        // With no records, this returns success with an empty list, without contacting the logger.
        if(logPoint == 0) return true; // No Record

        // 'd' with an all-zero range asks for the totals.
        byte[] buffer = new byte[5];
        buffer[0] = 0x64; //d
        buffer[1] = 0x00;
        buffer[2] = 0x00;
        buffer[3] = 0x00;
        buffer[4] = 0x00;

        Log.d(TAG, "[download] Send Command " + DeviceMgr.bytes2Str(buffer));

        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        startDownloadTime = System.currentTimeMillis();
        // Waits up to 2 s, polling every 500 ms.
        while (System.currentTimeMillis() - startDownloadTime < 2000
                && lastRecvData == null) {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (lastRecvData != null) {
            // Bytes 0–1 of the reply give the record count. For example, 00 64 gives 100.
            totalRecords = ((lastRecvData[0] << 8) & 0xFF00) | (lastRecvData[1] & 0x00FF);
            // Byte 2 gives records per frame, and the frame count is rounded up. For example, 100
            // records at 9 per frame gives 11 + 1 = 12 frames.
            int totalSendFrame = totalRecords / lastRecvData[2] + (totalRecords % lastRecvData[2] == 0 ? 0 : 1);
            Log.d(TAG, "[download] totalRecords: " + totalRecords
                    + "    Records Pre Frame: " + lastRecvData[2] + "  totalFrames:" + totalSendFrame);
            FileLoggerUtil.saveToFile("[download] totalRecords: " + totalRecords
                    + "    Records Pre Frame: " + lastRecvData[2] + "  totalFrames:" + totalSendFrame, DeviceMgr.getInstance().ctx);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Get Last Record Time
            buffer[1] = (byte) 0xFF;
            buffer[2] = (byte) 0xFF;
            buffer[3] = (byte) 0xFF;
            buffer[4] = (byte) 0xFF;

            // 'd' with an all-0xFF range asks for the last record time, and the reply may take up
            // to 20 s.
            lastRecvData = null;
            DeviceMgr.getInstance().sendData(buffer);
            startDownloadTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startDownloadTime < 20000
                    && lastRecvData == null) {
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            long lastRecordSec = 0;
            // Four big-endian bytes give a seconds count from the 2000-01-01 reference. Without
            // such a reply, download() returns false.
            if (lastRecvData != null && lastRecvData.length >= 4) {
                long a1 = (((long) lastRecvData[0]) << 24) & 0xFFFFFFFFFF000000L;
                long a2 = (((long) lastRecvData[1]) << 16) & 0x00000000FF0000L;
                long a3 = (((long) lastRecvData[2]) << 8) & 0x000000000000FF00L;
                long a4 = lastRecvData[3] & 0x000000000000000FFL;
                lastRecordSec = (a1 | a2 | a3 | a4);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // From here on, onRecvData routes packets into downloadBuffer.
                isDownloadMode = true;
                downloadedRecords.clear();
                downloadBufferindex = 0;
                startIndex = 0;
                endIndex = 0;
                // Six frames per batch, rounded up. For example, 12 frames need 2 batches, and 13
                // would need 3.
                dlTimes = totalSendFrame / framesPreDownload + (totalSendFrame % framesPreDownload == 0 ? 0 : 1);
                int tmpDnsCnt = 0;
                for (int i = 0; i < dlTimes; i++) {

                    // While the link is down, it reconnects and waits 10 s, then retries the same
                    // batch index. After seven such attempts in a row, the eighth check returns
                    // false. The counter resets after each successful batch.
                    if (!DeviceMgr.getInstance().isConnected()) {
                        if (tmpDnsCnt > 6) return false;
                        tmpDnsCnt++;
                        connect();
                        try {
                            Thread.sleep(10000);
                        }catch (Exception ett){}
                        i--; // the same batch is asked for again once reconnected
                        continue;
                    }

                    isRecvData = false;
                    nowDlTimes = i;
                    // One-based frame ranges. For example, with 12 frames, batch 0 asks for 1–6
                    // and batch 1 for 7–12. The end frame is clipped to the total.
                    startIndex = (i * framesPreDownload) + 1;
                    endIndex = (i + 1) * framesPreDownload;
                    if (endIndex > totalSendFrame) endIndex = totalSendFrame;

                    Log.d(TAG, "[download] :  dlTimes :  " + dlTimes + "     nowDlTimes : " + nowDlTimes + "  Frame:" + startIndex + " ~ " + endIndex);

                    // Both frame numbers are sent as big-endian 16-bit values after the 'd' byte.
                    buffer[1] = (byte) ((startIndex >> 8) & 0xFF);
                    buffer[2] = (byte) (startIndex & 0xFF);
                    buffer[3] = (byte) ((endIndex >> 8) & 0xFF);
                    buffer[4] = (byte) (endIndex & 0xFF);


                    parsedFrame = 0;
                    boolean isDisconnect = false;
                    // Up to four sends of the same range. Before the second attempt (retry 1) it
                    // reconnects only if the link is down. On retry 2 it always disconnects and
                    // reconnects, but the 5 s disconnect pause happens at most once per batch.
                    // Every retry then sleeps 20 s and empties the buffer, so stale partial bytes
                    // are not mixed in.
                    for (int retry = 0; retry < 4; retry++) {

                        if (retry != 0) {
                            Log.d(TAG, "[download] :Not  Recv Data, Wait Retry");
                            if (!DeviceMgr.getInstance().isConnected() || retry == 2) {
                                if (!isDisconnect) {
                                    isDisconnect = true;
                                    Log.d(TAG, "[download] : disconnect");
                                    disconnect();
                                    try {
                                        Thread.sleep(5 * 1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d(TAG, "[download] : connect");
                                connect();
                            }
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            downloadBufferindex = 0;
                        }

                        isParseFrame = false;

                        DeviceMgr.getInstance().sendData(buffer);
                        startDownloadTime = System.currentTimeMillis();
                        // Ends as soon as onRecvData reports a parsed block. Otherwise it ends 3 s
                        // after the last packet, because onRecvData keeps moving startDownloadTime
                        // forward.
                        while (System.currentTimeMillis() - startDownloadTime < 3000
                                && !isParseFrame) {

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (isParseFrame) break;
                    }
                    // A batch still unparsed after four attempts ends the whole download with
                    // false.
                    if (!isParseFrame) {
                        return false;
                    }
                    tmpDnsCnt = 0;
                }

                // Leaving download mode stops onRecvData from buffering, and setting nowDlTimes to
                // dlTimes marks progress as complete.
                isDownloadMode = false;
                nowDlTimes = dlTimes;

                Log.d(TAG, "[download] logPoint : " + logPoint
                        + "      Total Records : " + totalRecords + "    Download Records : " + downloadedRecords.size()
                +"  sampleRate:"+this.sampleRate);
                FileLoggerUtil.saveToFile("[download] logPoint : " + logPoint
                        + "      Total Records : " + totalRecords + "    Download Records : " + downloadedRecords.size()
                                +"  sampleRate:"+this.sampleRate
                        , DeviceMgr.getInstance().ctx);

                // One record fewer than logPoint is still accepted. For example, with logPoint
                // 100, 99 records pass and 98 fail.
                if(logPoint - 1 > downloadedRecords.size() ){
                    return false;
                }

                try {
                    recordTime = sdf.parse("2000-01-01 00:00:00");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The last record's time is the local 2000-01-01 midnight plus lastRecordSec
                // seconds.
                recordTime = new Date(recordTime.getTime() +(lastRecordSec*1000));

                Log.d(TAG, "[" + lastRecordSec + "]  Last Record Time " + sdf.format(recordTime));

                // Walks from the newest record to the oldest, stepping back sampleRate seconds
                // each time. For example, with a 60 s rate and a last time of 12:00:00, the record
                // before it gets 11:59:00. Each record receives its own Date object.
                for (int idx = downloadedRecords.size()-1; idx >=0; idx--) {
                    downloadedRecords.get(idx).setTime(recordTime);
                    recordTime = new Date(recordTime.getTime() - (sampleRate * 1000));
                }

                Log.d(TAG, "[download] Success ");
                return true;
            }
        }
        return false;
    }

    /**
     * After download() finishes, this holds the time one sample before the first record.
     */
    Date recordTime;

    /**
     * Returns the live list itself. The next download() clears and refills it.
     */
    public List<DataRecord> getDownloadedRecords() {
        return downloadedRecords;
    }

    // -----------------------------------------------------------
    // 下載目前設定
    // -----------------------------------------------------------

    public boolean loadSetting() {
        // Sends 's' and waits up to 5 s for a reply whose first byte echoes 0x73. Replies with any
        // other first byte are dropped and the wait goes on. Returns false when no matching reply
        // arrives, leaving the fields as they were.
        DeviceMgr.getInstance().setCallbackDevice(this);
        byte[] buffer = new byte[1];
        buffer[0] = 0x73; //s
        Log.d(TAG, "[loadSetting] Send Command " + DeviceMgr.bytes2Str(buffer));
        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < 5000) {
            if (lastRecvData != null) {
                if (lastRecvData[0] == 0x73) {
                    break;
                } else {
                    lastRecvData = null; // 非此次回訊
                }
            }
        }

        if (lastRecvData != null) {
            Log.d(TAG, "[loadSetting] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));

            // Byte 1 holds flags in bits 7 to 3. For example, 0xA8 gives timer start 1, button
            // stop 0, loggingMethod 1, no delay 0, and alarmMode 1.
            loggingStartMethod = (byte) ((lastRecvData[1] & 0x80) == 0 ? 0x00 : 0x01);
            loggingStopMethod = (byte) ((lastRecvData[1] & 0x40) == 0 ? 0x00 : 0x01);
            loggingMethod = (byte) ((lastRecvData[1] & 0x20) == 0 ? 0x00 : 0x01);
            isDelayLogging = (byte) ((lastRecvData[1] & 0x10) == 0 ? 0x00 : 0x01);
            alarmMode = (byte) ((lastRecvData[1] & 0x08) == 0 ? 0x00 : 0x01);

            // Bytes 2–3 give the sample rate in seconds, big-endian. For example, 00 3C gives 60.
            sampleRate = ((lastRecvData[2] << 8) & 0x0FF00) | ((int) lastRecvData[3] & 0x0FF);

            // Bytes 4 and 5 are each copied as a single signed byte.
            delayStartTime = lastRecvData[4];
            alarmCountTime = lastRecvData[5];

            // second since 2000-1-1
            long a1 = (((long) lastRecvData[6]) << 24) & 0xFFFFFFFFFF000000L;
            long a2 = (((long) lastRecvData[7]) << 16) & 0x00000000FF0000L;
            long a3 = (((long) lastRecvData[8]) << 8) & 0x000000000000FF00L;
            long a4 = lastRecvData[9] & 0x000000000000000FFL;
            // Bytes 6–9 and then 10–13 are each assembled big-endian into a seconds count.
            logStartTime = (a1 | a2 | a3 | a4);

            a1 = (((long) lastRecvData[10]) << 24) & 0xFFFFFFFFFF000000L;
            a2 = (((long) lastRecvData[11]) << 16) & 0x00000000FF0000L;
            a3 = (((long) lastRecvData[12]) << 8) & 0x000000000000FF00L;
            a4 = lastRecvData[13] & 0x000000000000000FFL;
            logStopTime = (a1 | a2 | a3 | a4);

            return true;
        } else {
            Log.d(TAG, "[loadSetting] no Response ");
        }
        return false;
    }


    // -----------------------------------------------------------
    // 下載目前警報
    // -----------------------------------------------------------

    public boolean loadAlarm() {
        // Sends 'a' and waits up to 5 s for a reply echoing 0x61, dropping replies that start with
        // any other byte. On success it overwrites all six enable flags and threshold values.
        DeviceMgr.getInstance().setCallbackDevice(this);
        byte[] buffer = new byte[1];
        buffer[0] = 0x61; //a
        Log.d(TAG, "[loadAlarm] Send Command " + DeviceMgr.bytes2Str(buffer));
        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < 5000) {
            if (lastRecvData != null) {
                if (lastRecvData[0] == 0x61) {
                    break;
                } else {
                    lastRecvData = null; // 非此次回訊
                }
            }
        }

        if (lastRecvData != null) {
            Log.d(TAG, "[loadAlarm] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));

            // Byte 1 bits 7 to 2 enable Hi1, Lo1, Hi2, Lo2, Hi3 and Lo3. For example, 0xC0 enables
            // only the first channel's high and low thresholds.
            Hi1Enable = (lastRecvData[1] & 0x80) != 0;
            Lo1Enable = (lastRecvData[1] & 0x40) != 0;

            Hi2Enable = (lastRecvData[1] & 0x20) != 0;
            Lo2Enable = (lastRecvData[1] & 0x10) != 0;

            Hi3Enable = (lastRecvData[1] & 0x08) != 0;
            Lo3Enable = (lastRecvData[1] & 0x04) != 0;

            // Bytes 2–13 hold six signed big-endian shorts in the same Hi/Lo order as the flags.
            Hi1Value = (short) (((lastRecvData[2] << 8) & 0x0FF00) | ((short) lastRecvData[3] & 0x0FF));
            Lo1Value = (short) (((lastRecvData[4] << 8) & 0x0FF00) | ((short) lastRecvData[5] & 0x0FF));

            Hi2Value = (short) (((lastRecvData[6] << 8) & 0x0FF00) | ((short) lastRecvData[7] & 0x0FF));
            Lo2Value = (short) (((lastRecvData[8] << 8) & 0x0FF00) | ((short) lastRecvData[9] & 0x0FF));

            Hi3Value = (short) (((lastRecvData[10] << 8) & 0x0FF00) | ((short) lastRecvData[11] & 0x0FF));
            Lo3Value = (short) (((lastRecvData[12] << 8) & 0x0FF00) | ((short) lastRecvData[13] & 0x0FF));

            return true;
        } else {
            Log.d(TAG, "[loadAlarm] no Response ");
        }
        return false;
    }


    // -----------------------------------------------------------
    // 設定密碼功能及密碼
    // -----------------------------------------------------------

    public int setPasswordAndUnit(byte unitDeg, byte UnitPressure, byte usePassword, int password) {
        // A password above 9999 is silently replaced by 0, not rejected. Negative values pass
        // through unchanged.
        if (password > 9999) password = 0;

        DeviceMgr.getInstance().setCallbackDevice(this);
        byte[] buffer = new byte[4];
        buffer[0] = 0x50;

        int b = 0;
        // Degree unit goes in bit 7, pressure unit in bit 6, and password use in bit 3. For
        // example, °C with hPa and the password on gives 0x80 | 0x08 = 0x88.
        b = b | ((unitDeg << 7) & 0xFF);
        b = b | ((UnitPressure << 6) & 0xFF);
        b = b | ((usePassword << 3) & 0xFF);
        buffer[1] = (byte) (b & 0xFF);

        // The password is sent as two big-endian bytes. For example, 1234 is sent as 04 D2.
        buffer[2] = (byte) ((password >> 8) & 0xFF);
        buffer[3] = (byte) (password & 0xFF);

        Log.d(TAG, "setPasswordAndUnit " + " [" + buffer[1] + "]   unitDeg[" + unitDeg + "]  UnitPressure[" + UnitPressure
                +"]  password["+password+"] "
                );

        lastRecvData = null;
        DeviceMgr.getInstance().sendData(buffer);
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 5000
                && lastRecvData == null) {

        }
        if (lastRecvData != null) {
            Log.d(TAG, "[setPasswordAndUnit] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData));

            // The local copies change only after an acknowledgement. The next scan outside the
            // skip window rewrites them from the advertising packet anyway.
            this.password = password;
            this.usePassword = usePassword;
            this.degUnit = unitDeg;
            this.pressureUnit = UnitPressure;

            return 0;
        } else {
            Log.d(TAG, "[setPasswordAndUnit] no Response ");
        }

        return 1;
    }
}
