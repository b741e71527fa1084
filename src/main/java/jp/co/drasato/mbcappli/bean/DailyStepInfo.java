/*
 * Pairs a date string with a step count and produces field-for-field copies.
 */
package jp.co.drasato.mbcappli.bean;

public class DailyStepInfo implements Cloneable {
    public String date;
    public long count;

    public DailyStepInfo(String date, long count) {
        this.date = date;
        this.count = count;
    }

    @Override
    public DailyStepInfo clone() {
        DailyStepInfo step = null;
        try {
            // Shallow copy: the copy shares the date String, which is harmless because strings are
            // immutable.
            step = (DailyStepInfo) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return step;
    }
}
