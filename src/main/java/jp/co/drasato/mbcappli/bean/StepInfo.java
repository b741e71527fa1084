/*
 * Mutable record of one step reading, with a private id that can only be read, plus a shallow
 * clone.
 */
package jp.co.drasato.mbcappli.bean;

public class StepInfo implements Cloneable {
    private int id;                                          // ID
    public int latestValue = -1;                      // 最新の歩数値
    public int stepcount = 0;                         // 歩数
    public String deviceTime;                               // デバイス時間
    public long timestamp = 0;                        // タイムスタンプ

    public int getId() {
        return this.id;
    }

    @Override
    public StepInfo clone() {
        StepInfo step = null;
        try {
            // Copies all five fields, including the private id, which has no setter and is
            // otherwise never assigned here, so it stays 0.
            step = (StepInfo)super.clone();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return step;
    }

}
