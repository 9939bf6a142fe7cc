/*
 * Builds Chinese date and weekday strings and reformats timestamps held as strings. StringData
 * reads the current time in GMT+8 and returns the year, month, day and weekday. dayForWeek turns a
 * yyyy-MM-dd string into a weekday label. The two format methods parse a "yyyy-MM-dd HH:mm:ss"
 * string with getStrparseDate and print it again as month-day or hour:minute.
 */
package cn.lantaria.pgps.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
     * 【名称】:DataString
     * 描述: 获取当前时间日期和星期
     */
public class DataString {
  
    /**
     * These static fields are overwritten on every call to StringData and shared by all callers.
     */
    private static String mYear;
    private static String mMonth;
    private static String mDay;
    private static String mWay;
    
    /**
     * 获取当前日期和是星期几
     */
    // 星期日为1，星期六为7
    public static String StringData(){// 获取当前日期和是星期几       
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        mYear = String.valueOf(c.get(Calendar.YEAR)); // 获取当前年份
        // Calendar.MONTH counts from 0, so 1 is added. No zero padding is applied, so month 3
        // gives "3".
        mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
        mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码                    
        System.out.println("8888888888888--" +  c.get(Calendar.DAY_OF_WEEK));
        // Calendar.DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday. The chain below maps 1
        // to "天" and 4 to "三", for example.
        mWay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));        
       
        if("1".equals(mWay)){
            mWay ="天";
        }else if("2".equals(mWay)){
            mWay ="一";
        }else if("3".equals(mWay)){
            mWay ="二";
        }else if("4".equals(mWay)){
            mWay ="三";
        }else if("5".equals(mWay)){
            mWay ="四";
        }else if("6".equals(mWay)){
            mWay ="五";
        }else if("7".equals(mWay)){
            mWay ="六";
        }
        return mYear + "年" + mMonth + "月" + mDay+"日"+"\t星期"+mWay;
    }
    
    //根据日期获取星期
    public static String dayForWeek(String pTime) throws Exception {  
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
        Calendar c = Calendar.getInstance();  
        // This parses in the device's default time zone. A string that does not match yyyy-MM-dd
        // makes parse throw, and that exception goes to the caller.
        c.setTime(format.parse(pTime));  
        int dayForWeek = 0;  
        // The week is renumbered so that Monday is 1 and Sunday is 7. For example, DAY_OF_WEEK 2
        // (Monday) becomes 1 and gives "一", while Sunday gives "日", unlike the "天" used by
        // StringData.
        if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){  
            dayForWeek = 7;  
        }else{  
            dayForWeek = c.get(Calendar.DAY_OF_WEEK)-1;  
        }  
        String mWay = null;
        switch (dayForWeek) {
    	case 1:
    		mWay="一";
    		break;
    	case 2:
    		mWay="二";
    		break;
    	case 3:
    		mWay="三";
    		break;
    	case 4:
    		mWay="四";
    		break;
    	case 5:
    		mWay="五";
    		break;
    	case 6:
    		mWay="六";
    		break;
    	case 7:
    	mWay="日";
    		break;
    	default:
    		break;
    	}
        return "星期"+mWay;
    }
    
    /**
    * 将java.lang.string 类型格式化为java.util.Date
    * @param date
    * @return
    */
    public static Date getStrparseDate(String date) {
        Date s = null;
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // When parsing fails, the stack trace is printed and null is returned instead of throwing.
        try {
           s = simple.parse(date);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return s;
    }
    
    /**
    *格式化java.lang.string 类型的时间
    * @param date
    * @return
    */
    public static String getFormatDatemd(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");       
        return sdf.format(getStrparseDate(date));
        
    }
    
    /**
    *格式化java.lang.string 类型的时间
    * @param date
    * @return
    */
    public static String getFormatDatehm(String date) {
        // Only the time part is kept. For example, a string ending in "09:05:30" gives "09:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");       
        return sdf.format(getStrparseDate(date));
        
    }
    
    
}
