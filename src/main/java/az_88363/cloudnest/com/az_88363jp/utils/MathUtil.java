/*
 * Static helpers for statistics over sampled readings. Variance and StandardDiviation each take
 * two passes: the first sums the values to get the mean, and the second sums squared distances
 * from that mean. Both divide by the count, so they give the population form rather than the
 * sample form. mkt turns a list of °C temperatures into one mean kinetic temperature. main only
 * prints 100 random whole numbers and feeds none of the helpers.
 */
package az_88363.cloudnest.com.az_88363jp.utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MathUtil {
    private final static int n=100;
    private final static double dmax=999.0;
    private final static double dmin=Double.MIN_VALUE;

    public static void main(String[] args) {
        Random random = new Random();

        double[] nums = new double[n];
        for(int i=0;i<n;i++) {
            nums[i] = Math.floor(random.nextDouble()*dmax);	//乱数100個を0–999の範囲で発生する。
            System.out.println(nums[i]);
        }
        @SuppressWarnings("unused")
        DecimalFormat df = new DecimalFormat("#,##0.00");
    }
    //分散を求める
    public static double Variance(double[] num) {
        double result=0;
        double x=0;
        double xa=0;
        int listSize=num.length;

        //平均を求める
        for(int i=0;i<listSize;i++) {
            x+=num[i];
        }
        xa = x/listSize;

        //分散を求める
        for(int i=0;i<listSize;i++) {
            result+=(num[i]-xa)*(num[i]-xa);
        }

        // Example: {1, 3} has mean 2 and squared deviations 1 + 1 = 2, so the result is 2 / 2 = 1.
        // An empty array divides 0 by 0 and returns NaN.
        return result / listSize;

    }
    //標準偏差を求める
    public static double StandardDiviation(List<Double> num) {
        double result=0;
        double x=0;
        double xa=0;
        int listSize=num.size();

        //平均を求める
        for(int i=0;i<listSize;i++) {
            x+=num.get(i);
        }
        xa = x/listSize;

        //標準偏差を求める
        for(int i=0;i<listSize;i++) {
            result+=(num.get(i)-xa)*(num.get(i)-xa);
        }

        // Same steps as Variance plus a square root, so {1, 3} gives sqrt(1) = 1. An empty list
        // yields NaN.
        return Math.sqrt((result / listSize));
    }
    //MKT temp
    //Mean kinetic temperature (°C) of a list of temperatures in °C
    public static double mkt(List<Double> TempC){

        double R  = 0.008314472;       // ideal gas constant - kJ/(K mol)
        // Equals DH / R, that is 80 / 0.008314472, in kelvin, so it must change together with DH
        // or R.
        double R2 = 9621.777546427482; // DH / R
        double DH = 80.0;              // Heat of activation - kJ

        int listSize=TempC.size();

        List<Double> eq1dHRT = new ArrayList<Double>();
        //eq1 = delatH/(R)(Temp+273)
        for(int i=0;i<listSize;i++) {
            eq1dHRT.add(DH/(R*(TempC.get(i)+273.0)));
        }

        List<Double> eq2dHRTexpm1 = new ArrayList<Double>();
        for(int i=0;i<listSize;i++) {
            eq2dHRTexpm1.add(Math.exp(-1*eq1dHRT.get(i)));
        }

        double answer = 0;
        for(int i=0;i<listSize;i++) {
            answer += eq2dHRTexpm1.get(i);
        }

        // The ln of the mean of exp(-ΔH/(R·T)) is negated. One reading of 25 °C gives ΔH/(R·298),
        // so R2 divided by it is 298 K and the result is back at 25. An empty list gives NaN.
        double answer2 = -1 * Math.log(answer / listSize);

        return (R2 / answer2) - 273;
    }

}
