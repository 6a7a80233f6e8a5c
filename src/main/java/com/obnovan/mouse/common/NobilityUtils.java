/*
 * Static helpers for showing room users: one maps a role level code to a title string, another
 * sets a level badge image on an ImageView, and a third wraps String.format. The two level
 * mappings use separate sets of codes. For example, 20 has both a title and badge 20, while 95 has
 * a title but gets only the transparent image.
 */
package com.obnovan.mouse.common;

import android.widget.ImageView;

import com.obnovan.mouse.R;

public class NobilityUtils {

    /**
     * Uses the default locale, and String.format throws IllegalFormatException when the pattern
     * and arguments do not match.
     */
    public static String formatString(String pattern, Object... arguments) {
        return String.format(pattern, arguments);
    }

    public static String getNobilityTitle(int level)
    {
        // Level 0 and every code without its own case, such as 60 or a negative value, return an
        // empty string.
        String nobility = "";
        // Only nine exact codes give a title. Example: level 50 returns the string under case 50,
        // while level 51 matches no case and returns an empty string.
        switch (level) {
            case 0:
                nobility = "";
                break;
            case 20:
                //临管
                nobility = "\u4e34\u7ba1";
                break;
            case 30:
                //嘉宾
                nobility = "\u5609\u5bbe";
                break;
            case 40:
                //成员
                nobility = "\u6210\u5458";
                break;
            case 50:
                //管理员
                nobility = "\u7ba1\u7406\u5458";
                break;
            case 95:
                //副族长
                nobility = "\u526f\u65cf\u957f";
                break;
            case 100:
                //族长
                nobility = "\u65cf\u957f";
                break;
            case 120:
                //区管
                nobility = "\u533a\u7ba1";
                break;
            case 254:
                //超级检查
                nobility = "\u8d85\u7ea7\u68c0\u67e5";
                break;
            case 255:
                nobility = "\u8d85\u7ba1";
                break;
            default:
                //无爵位
                nobility = "";
                break;
        }
        return nobility;
    }

    public static void setNobilityIcon(ImageView iv, int level)
    {
        // Levels 1 to 28 map one to one onto icon_room_user_nobility_1 through _28. Example: level
        // 7 loads icon_room_user_nobility_7.
        switch(level)
        {
            case 1:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_1);
                break;
            case 2:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_2);
                break;
            case 3:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_3);
                break;
            case 4:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_4);
                break;
            case 5:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_5);
                break;
            case 6:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_6);
                break;
            case 7:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_7);
                break;
            case 8:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_8);
                break;
            case 9:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_9);
                break;
            case 10:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_10);
                break;
            case 11:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_11);
                break;
            case 12:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_12);
                break;
            case 13:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_13);
                break;
            case 14:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_14);
                break;
            case 15:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_15);
                break;
            case 16:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_16);
                break;
            case 17:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_17);
                break;
            case 18:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_18);
                break;
            case 19:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_19);
                break;
            case 20:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_20);
                break;
            case 21:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_21);
                break;
            case 22:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_22);
                break;
            case 23:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_23);
                break;
            case 24:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_24);
                break;
            case 25:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_25);
                break;
            case 26:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_26);
                break;
            case 27:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_27);
                break;
            case 28:
                iv.setImageResource(R.mipmap.icon_room_user_nobility_28);
                break;
            default:
                // Any other level, including 0 and 29 or above, sets a transparent drawable, so an
                // ImageView used again drops any badge it showed before.
                iv.setImageResource(R.drawable.bg_transparency);
                break;
        }


    }
}
