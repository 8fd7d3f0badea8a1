/*
 * Converts between the logger's stored integers (tenths of °F, tenths of hPa and tenths of
 * humidity) and display values in the device's chosen unit, and back again. The LoggerDevice
 * overloads read the unit from the device and pass it to the unit-code overloads. Any unit code
 * other than the °C or hPa constant is treated as °F or inHg.
 */
package az_88363.cloudnest.com.az_88363jp.utils.unitconverter;

import android.util.Log;

import az_88363.cloudnest.com.az_88363jp.devicemgr.LoggerDevice;

/**
 * This class converts the Units (temperature, pressure) and data format (1/10 format)
 */
public class UnitConverter {

    /**
     * Returns a display value. Raw 770 is 77.0 °F, or 25.0 °C if the device shows °C.
     */
    public static double temperatureConvert(LoggerDevice dev, int val) {
        return temperatureConvert(dev.getDegUnit(), val);
    }

    public static int temperatureConvertToLoggerVal(LoggerDevice dev, double val) {
        Log.d("UnitConverter", "dev.getDegUnit()[" + dev.getDegUnit() + "]"
                + "      val[" + val + "]");
        // Rounded to the nearest tenth: 25.0 °C becomes 77.0 °F and then 770, 25.1 °C becomes
        // 77.18 °F and then 772.
        if (dev.getDegUnit() == LoggerDevice.UnitDeg_C) {
            // degree C input is stored by the logger as degree F
            return (int) Math.round( (val * 1.8 + 32.0) * 10 );
        }
        return (int) Math.round(val * 10);
    }

    public static String temperatureUnit(LoggerDevice dev) {
        return temperatureUnit(dev.getDegUnit());
    }

    public static double pressureConvert(LoggerDevice dev, int val) {
        return pressureConvert(dev.getPressureUnit(), val);
    }

    /**
     * Turns a displayed pressure back into stored tenths of hPa. Input in inHg is first divided by
     * the inHg-per-hPa factor.
     */
    public static int pressureConvertToLoggerVal(LoggerDevice dev, double val) {
        if (dev.getPressureUnit() == LoggerDevice.UnitPressure_hpa) {
            // Casting truncates toward zero, so 1013.27 hPa is stored as 10132.
            return (int) (val * 10);
        } else {
            // 29.92 inHg divided by 0.02953 is 1013.21 hPa, which rounds to 10132.
            return (int) Math.round(val / 0.02953 * 10);
        }
    }

    public static String pressureUnit(LoggerDevice dev) {
        return pressureUnit(dev.getPressureUnit());
    }

    public static double rhConvert(LoggerDevice dev, double val) {
        return val / 10.0;
    }

    public static double rhConvert(LoggerDevice dev, int val) {
        return val / 10.0;
    }

    /**
     * Casting truncates, so 45.67 is stored as 456.
     */
    public static int rhConvertToLoggerVal(LoggerDevice dev, double val) {
        return (int) (val * 10);
    }

    public static double temperatureConvert(int degUnit, double val) {
        if (degUnit == LoggerDevice.UnitDeg_C) {
            // Raw 770: 77.0 °F minus 32 is 45, and 45 × 5/9 is 25.0 °C.
            return (val / 10.0 - 32.0) * 5 / 9;
        } else {
            return val / 10.0;
        }
    }

    public static double temperatureConvert(int degUnit, int val) {
        if (degUnit == LoggerDevice.UnitDeg_C) {
            return (val / 10.0 - 32.0) * 5 / 9;
        } else {
            return val / 10.0;
        }
    }

    /**
     * Takes a °C value, not raw tenths, and gives it in the device's display unit. For example, 25
     * °C becomes 77 °F.
     */
    public static double temperatureConvertFromDegC(int degUnit, double val) {
        if (degUnit == LoggerDevice.UnitDeg_C) {
            return val;
        } else {
            return val * 1.8 + 32.0;
        }
    }

    public static String temperatureUnit(int degUnit) {
        if (degUnit == LoggerDevice.UnitDeg_C) {
            return "°C";
        } else {
            return "°F";
        }
    }

    /**
     * Returns the unit name as bytes in the platform default charset.
     */
    public static byte[] temperatureUnit2(int degUnit) {
        if (degUnit == LoggerDevice.UnitDeg_C) {
            return "Degree C".getBytes();
        } else {
            return  "Degree F".getBytes();
        }
    }
    public static double pressureConvert(int pressureUnit, double val) {
        if (pressureUnit == LoggerDevice.UnitPressure_hpa) {
            return val / 10.0;
        } else {
            // Raw 10132 is 1013.2 hPa, and 1013.2 × 0.02953 is about 29.92 inHg.
            return val / 10.0 * 0.02953;
        }
    }

    public static double pressureConvert(int pressureUnit, int val) {

        if (pressureUnit == LoggerDevice.UnitPressure_hpa) {
            return val / 10.0;
        } else {
            return val / 10.0 * 0.02953;
        }
    }

    public static String pressureUnit(int pressureUnit) {
        if (pressureUnit == LoggerDevice.UnitPressure_hpa) {
            return "hpa";
        } else {
            return "inHg";
        }
    }
}
