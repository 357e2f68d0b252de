/*
 * Weekly availability grid of 21 check boxes, three time slots for each of seven days, held as
 * checkBoxes[slot][day]. setSchedule fills the grid from a string of days separated by ";" with
 * slots separated by ",". getScheduleString writes the same format back, and getScheduleArr
 * returns it as a JSON array of three-item arrays. setEditable locks or unlocks every box.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalritec.ychmusic.R;

import org.json.JSONArray;

/**
    *      日程安排
    */
public class PFSchedule extends LinearLayout {
    private Context context;
    /**
     * The first index is the slot, 0 to 2, and the second is the day, 0 to 6; every method below
     * follows that order.
     */
    private CheckBox [][]checkBoxes;

    public PFSchedule(Context context) {
        this(context,null);
    }

    public PFSchedule(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFSchedule(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(this.context, R.layout.comon_schedule, this);
        checkBoxes = new CheckBox[3][7];

        checkBoxes[0][0] = (CheckBox) findViewById(R.id.check_0_0);
        checkBoxes[0][1] = (CheckBox) findViewById(R.id.check_0_1);
        checkBoxes[0][2] = (CheckBox) findViewById(R.id.check_0_2);
        checkBoxes[0][3] = (CheckBox) findViewById(R.id.check_0_3);
        checkBoxes[0][4] = (CheckBox) findViewById(R.id.check_0_4);
        checkBoxes[0][5] = (CheckBox) findViewById(R.id.check_0_5);
        checkBoxes[0][6] = (CheckBox) findViewById(R.id.check_0_6);

        checkBoxes[1][0] = (CheckBox) findViewById(R.id.check_1_0);
        checkBoxes[1][1] = (CheckBox) findViewById(R.id.check_1_1);
        checkBoxes[1][2] = (CheckBox) findViewById(R.id.check_1_2);
        checkBoxes[1][3] = (CheckBox) findViewById(R.id.check_1_3);
        checkBoxes[1][4] = (CheckBox) findViewById(R.id.check_1_4);
        checkBoxes[1][5] = (CheckBox) findViewById(R.id.check_1_5);
        checkBoxes[1][6] = (CheckBox) findViewById(R.id.check_1_6);

        checkBoxes[2][0] = (CheckBox) findViewById(R.id.check_2_0);
        checkBoxes[2][1] = (CheckBox) findViewById(R.id.check_2_1);
        checkBoxes[2][2] = (CheckBox) findViewById(R.id.check_2_2);
        checkBoxes[2][3] = (CheckBox) findViewById(R.id.check_2_3);
        checkBoxes[2][4] = (CheckBox) findViewById(R.id.check_2_4);
        checkBoxes[2][5] = (CheckBox) findViewById(R.id.check_2_5);
        checkBoxes[2][6] = (CheckBox) findViewById(R.id.check_2_6);
    }

    /**
     * 日程
     * @param schedules  每天三个时段用 , 分隔，"1" 表示选中；
     *                   天与天之间用 ; 分隔
     */
    public void setSchedule(final String schedules) {
        try{
            // A null string yields no days, which leaves every box unchecked.
            final String[] days = schedules == null ? new String[0] : schedules.split(";");
            for(int i=0;i<checkBoxes.length;i++){
                for(int j=0;j<checkBoxes[i].length;j++){
                    //day : 7 ; time :  3， 格式为 周，上下午，晚 e.g: 1,1,0;0,1,0;……
                    final String[] slots = j < days.length ? days[j].split(",") : new String[0];
                    checkBoxes[i][j].setChecked(i < slots.length && slots[i].equals("1"));
                }
            }
        }catch (Exception e){}
    }

    public String getScheduleString() {
        StringBuilder result = new StringBuilder();
        // Days form the outer loop and slots the inner one, so the output lists days in order,
        // with "," between slots and ";" after every day but the last; an all-clear grid gives 21
        // zeros, such as "0,0,0;…;0,0,0".
        loop1:
        for(int i=0;i<7;i++){
            for(int j=0;j<3;j++){
                try {
                    //天 : 7 ； 时间 :  3， 格式为 周，上下午，晚 e.g: 1,1,0;0,1,0;……
                    result.append(checkBoxes[j][i].isChecked() ? "1" : "0");
                    if (j == 2 && i == 6) result.append("");
                    else if (j == 2) result.append(";");
                    else result.append(",");
                }catch (Exception e){
                    // An exception ends both loops and returns the text built so far.
                    break loop1;
                }
            }
        }
        return result.toString();
    }

    public JSONArray getScheduleArr(){
        // Each day becomes a three-string array such as ["1","0","0"], giving seven in all; a day
        // that throws ends the list early.
        JSONArray result = new JSONArray();
        loop2:
        for(int i=0;i<7;i++){
            try {
                //天 : 7 ； 时间 :  3， 格式为 周，上下午，晚 e.g: 1,1,0;0,1,0;……
                JSONArray sub = new JSONArray();
                for (int j = 0; j < 3; j++) {

                    sub.put(checkBoxes[j][i].isChecked() ? "1" : "0");
                }

                result.put(sub);
            }catch (Exception ex){
                break loop2;
            }

        }

        return result;
    }

    /**
     * Disabling also turns off focus, so a read-only grid cannot be toggled by touch or by keys.
     */
    public void setEditable(final boolean editable) {
        try{
            for(int i=0;i<checkBoxes.length;i++){
                for(int j=0;j<checkBoxes[i].length;j++){
                    final CheckBox box = checkBoxes[i][j];
                    box.setEnabled(editable);
                    box.setFocusable(editable);
                    box.setFocusableInTouchMode(editable);
                }
            }
        }catch (Exception ex){
        }
    }
}
