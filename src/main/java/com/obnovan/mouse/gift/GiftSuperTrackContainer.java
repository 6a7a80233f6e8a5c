/*
 * Same queue-and-cache pattern as the two-row container, with a single GiftSuperTrackLayout row.
 * Every gift event, whether a GiftSendResult or a Bugle, becomes a fast bean queued through
 * addGift. That bean is shown when the row is idle or has finished hiding, and onHidden pulls the
 * next one. The row's hide-start and finish callbacks stop and restart its gif animation. Leaving
 * beans go into pendingGifts, which a handler sweeps each minute while the view is attached.
 */
package com.obnovan.mouse.gift;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.Bugle;
import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.bean.GiftSendResult;
import com.obnovan.mouse.bean.GiftShowBean;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.page.RoomActivity;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class GiftSuperTrackContainer extends LinearLayout implements GiftSuperTrackLayout.OnViewChangeListener{

    private LinkedList<GiftShowBean> giftQueue;
    //礼物连击使用
    private HashMap<String, GiftShowBean> pendingGifts;
    private GiftSuperTrackLayout layout;
    private RoomActivity room;


    //每分钟清一次pendingGifts中多余的缓存对象.
    private Handler cleanupHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0x19000:
                    // Uses the same sweep as the two-row container: entries more than 10000 ms old
                    // are removed, and the message re-posts itself every 60 s.
                    if(pendingGifts == null && pendingGifts.size() == 0){
                        return;
                    }
                    Iterator<Map.Entry<String, GiftShowBean>> iterator = pendingGifts.entrySet().iterator();
                    while (iterator.hasNext()){
                        GiftShowBean bean = iterator.next().getValue();
                        if(System.currentTimeMillis() - bean.giftTime > 10000){
                            iterator.remove();
                        }
                    }
                    cleanupHandler.sendEmptyMessageDelayed(0x19000,60*1000);
                    break;
            }
        }


    };

    public GiftSuperTrackContainer(Context context) {
        super(context);
        initViews(context);
    }

    public GiftSuperTrackContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Only forwards the room id to the row.
     */
    public void setCurretRoomId(int roomId){
        layout.setRoomId(roomId);
    }


    private void initViews(Context context){
        try{
            room = (RoomActivity)context;
        }catch (Exception e){

        }
        giftQueue = new LinkedList<>();
        pendingGifts = new HashMap<>();
        LayoutInflater.from(getContext()).inflate(R.layout.li_gift_super_track_main,this);

        layout = (GiftSuperTrackLayout) findViewById(R.id.gift_show);
        // The single row comes from li_gift_super_track_main and carries index 1.
        layout.setIndex(1);
        layout.setOnViewChangeListener(this);
    }

    /**
     * The one row is free in HIDING or INITIAL; otherwise the bean waits in the queue until
     * onHidden.
     */
    public void addGift(GiftShowBean bean){

        giftQueue.add(bean);

        if((layout.getAnimationState() == GiftSuperTrackLayout.AnimationState.HIDING
                || layout.getAnimationState() == GiftSuperTrackLayout.AnimationState.INITIAL) && giftQueue.peek()!=null){
            layout.showWithAnimation();
            layout.setGiftBean(giftQueue.poll());
        }

    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cleanupHandler.removeCallbacksAndMessages(null);
        EventBusManager.getInstance().unregister(this);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        EventBusManager.getInstance().register(this);
        cleanupHandler.sendEmptyMessageDelayed(0x19000,60*1000);
    }

    /**
     * Always a fast bean counting from 0 to count, with no merge into earlier beans;
     * room.onGiftResult is called once per unit, e.g. a count of 2 calls it with 1 and 2.
     */
    public void onGiftSent(CategoryGoodsInfo categoryGoodsInfo, GiftSendResult result){
        GiftShowBean bean = new GiftShowBean();
        bean.userName = result.getSender_name();
        bean.userID = result.getSender()+"";
        bean.userReceiveName = result.getRecver_name();
        bean.recver_image = result.getRecver_image();
        bean.sender_image = result.getSender_image();
        bean.giftSendNumber = result.getCount();
        bean.giftImage = categoryGoodsInfo.getBmp_32pix();
        bean.giftName = categoryGoodsInfo.getGoods_name();
        bean.giftID = categoryGoodsInfo.getCategory_id()+"";
        bean.giftTime = System.currentTimeMillis();

        bean.image_url = categoryGoodsInfo.getBmp_32pix();
        bean.gif_url1 = categoryGoodsInfo.getGif_32pix();
        bean.gif_url2 = CommonUtils.isEmpty(categoryGoodsInfo.getGif_better())?categoryGoodsInfo.getGif_32pix():categoryGoodsInfo.getGif_better();
        bean.gif_url3 = CommonUtils.isEmpty(categoryGoodsInfo.getGif_best())?categoryGoodsInfo.getGif_32pix():categoryGoodsInfo.getGif_best();

        bean.index = result.getTag();
        // This container also copies the room and the plain image URL into the bean.
        bean.room = result.getRoom();

        Logger.info("GiftSuperTrackContainer",bean.toString());

        bean.type = GiftShowBean.TYPE_FAST;
        bean.giftStartNumber = 0;
        bean.giftEndNumber = result.getCount();
        addGift(bean);
        for (int i=1;i<=result.getCount();i++){
            room.onGiftResult(result,categoryGoodsInfo.getGoods_name(),categoryGoodsInfo.getBmp_32pix(),i);
        }
        // The container makes itself visible on each gift; nothing in this class sets it
        // otherwise.
        setVisibility(View.VISIBLE);


    }

    /**
     * The bean carries only the Bugle and the fast type; its numbers keep the bean's defaults, and
     * room is not notified.
     */
    public void setGiftInfo(Bugle bugle){
        GiftShowBean bean = new GiftShowBean();
        bean.bugle = bugle;

        Logger.info("GiftSuperTrackContainer",bean.toString());

        bean.type = GiftShowBean.TYPE_FAST;
        addGift(bean);
        setVisibility(View.VISIBLE);

    }

    /**
     * Empties the queue and drops the room reference; the row and the cache are left as they are.
     */
    public void clear(){
        try{
            giftQueue.clear();
            room = null;
        }catch (Exception e){

        }
    }

    @Override
    public void onShowStart(GiftSuperTrackLayout layout) {

    }

    @Override
    public void onShowEnd(GiftSuperTrackLayout layout) {

    }

    @Override
    public void onHideStart(GiftSuperTrackLayout layout) {
        //把将要隐藏的礼物放入连击缓存,超过10秒未被合并的会被定时清除.
        Logger.debug("GiftSuperTrackContainer","onStartHide() called");
        // this.layout and the parameter are the same row, since this container registers on only
        // one.
        this.layout.stopGifAnimation();
        GiftShowBean giftBean = layout.getCurrentGiftBean();
        // Key is userID + giftID + index, as in the two-row container.
        pendingGifts.put(giftBean.userID+giftBean.giftID+giftBean.index,giftBean);
    }

    @Override
    public void onHidden(GiftSuperTrackLayout layout) {
        Logger.verbose("GiftSuperTrackContainer","onEndHide() called");
        //当之前展示的礼物消失的时候开始,尝试从礼物队列中取数据;
        if(giftQueue.peek() != null){
            // The row is already HIDING when this runs, so showWithAnimation comes before
            // setGiftBean, as in addGift.
            layout.showWithAnimation();
            layout.setGiftBean(giftQueue.poll());
        }
    }

    @Override
    public void onGiftFinished(GiftSuperTrackLayout layout) {
        // Restarts the gif that onHideStart stopped.
        this.layout.startGifAnimation();
    }


    public void pause(){
        if(layout!=null){
            layout.setState(1024);
        }
    }

    public void resume(){
        if(layout!=null){
            layout.setState(1023);
        }
    }

    /**
     * State codes pass straight to the row, which interprets them.
     */
    public void stop(){
        if(layout!=null){
            layout.setState(1025);
        }
    }
}
