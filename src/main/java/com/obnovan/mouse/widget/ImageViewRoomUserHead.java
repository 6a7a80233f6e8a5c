/*
 * A composite avatar widget: it inflates a layout into itself, then fills four image views from
 * one setData call. That call sizes and loads the head image from a URL or a fallback resource,
 * then sets the nobility, room-authority and mic badges. All three constructors end in the
 * three-argument one, so the view fields are bound before setData can use them. Unmatched
 * authority and mic codes show a transparent drawable, so a badge shown by an earlier call is
 * replaced.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnovan.mouse.R;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.utils.CommonUtils;

public class ImageViewRoomUserHead extends RelativeLayout {

    private ImageView ivHead;
    private ImageView ivRule;
    private ImageView ivMic;
    private ImageView ivNobility;

    /**
     * Kept for the dp-to-pixel conversion in setData.
     */
    private Context context;

    public ImageViewRoomUserHead(Context context) {
        this(context, null);
    }

    public ImageViewRoomUserHead(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewRoomUserHead(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflating with this as the root attaches the layout's children to this view and returns
        // it, so the lookups below search its new children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_image_room_user_head, this);
        ivHead = (ImageView) view.findViewById(R.id.view_image_room_user_iv_head);
        ivRule = (ImageView) view.findViewById(R.id.view_image_room_user_iv_rule);
        ivMic = (ImageView) view.findViewById(R.id.view_image_room_user_iv_mic);
        ivNobility = (ImageView) view.findViewById(R.id.view_image_room_user_iv_nobility);
    }

    /**
     * The width and height are in dp, and nobilityLevel -1 means no nobility badge. Every call
     * starts over on ivHead's size, head image, rule badge and mic badge, so the view can be
     * refilled with another user's data.
     */
    public void setData(int width, int height, String headUrl, int defaultHeadRes, int borderColor, int roomAuth, int mic, int nobilityLevel){
        // Fresh params replace whatever ivHead had, so each call resizes the head.
        LayoutParams layoutParams = new LayoutParams(CommonUtils.dipToPx(context, width), CommonUtils.dipToPx(context, height));
        ivHead.setLayoutParams(layoutParams);

        // A non-null URL always uses the xiaohuashu_head placeholder and ignores defaultHeadRes,
        // which is only shown, rounded, when the URL is null.
        if(headUrl != null){
            // A borderColor of -1 means no border; any other value is drawn as a 1dp border.
            if(borderColor == -1){
                ImageLoaderManager.getInstance().displayWithPlaceholder(headUrl, R.mipmap.xiaohuashu_head, ivHead);
            }else{
                ImageLoaderManager.getInstance().displayWithBorder(headUrl, R.mipmap.xiaohuashu_head, ivHead, 1.0F, borderColor);
            }
        }else {
            ImageLoaderManager.getInstance().showRoundedResource(defaultHeadRes, ivHead);
        }

        // With -1, ivNobility is left as it was, since nothing is cleared here.
        if (nobilityLevel != -1){
            NobilityUtils.setNobilityIcon(ivNobility, nobilityLevel);
        }

        // room authority codes
        switch (roomAuth){
            // Cases match by value, so their order has no effect; for example, roomAuth 30 selects
            // the guest icon.
            case 20:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_top, ivRule);
                break;

            case 40:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_member, ivRule);
                break;

            case 30:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_guest, ivRule);
                break;

            case 50:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_op, ivRule);
                break;

            case 95:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_dop, ivRule);
                break;

            case 100:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_mop, ivRule);
                break;

            case 120:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_cop, ivRule);
                break;

            case 254:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_pop, ivRule);
                break;

            case 255:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_room_manager_level_sop, ivRule);
                break;

            // Any unlisted code, such as 0 or 10, gets the transparent drawable.
            default:
                ImageLoaderManager.getInstance().showResource(R.drawable.bg_transparency, ivRule);
                break;
        }

        switch (mic){
            // Mic states 0, 1 and 2 map to icon_user_mic_1, _2 and _3, one higher than the state.
            case 0:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_user_mic_1, ivMic);
                break;

            case 1:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_user_mic_2, ivMic);
                break;

            case 2:
                ImageLoaderManager.getInstance().showResource(R.mipmap.icon_user_mic_3, ivMic);
                break;

            // Any other state, such as -1, clears the mic badge with the transparent drawable.
            default:
                ImageLoaderManager.getInstance().showResource(R.drawable.bg_transparency, ivMic);
                break;
        }

    }
}
