/*
 * Shows incoming gift events in two stacked rows and merges repeated sends into one running combo
 * count. onGiftSent builds a GiftShowBean from the send result and the goods info. It then either
 * raises the target count of a matching bean that is on screen, waiting in the queue or recently
 * hidden, or queues a new bean through addGift. addGift and onEndHide hand the head of the queue
 * to a row that is idle or has finished hiding. onStartHide caches each leaving bean in
 * pendingGifts, and a handler started on attach sweeps out old entries once a minute.
 */
package com.obnovan.mouse.gift;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obnovan.mouse.R;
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

public class GiftShowContainer extends LinearLayout implements GiftShowLayout.GiftShowViewChangeListener {

    /**
     * Beans waiting for a free row, in first-in first-out order: addGift appends at the tail and
     * rows poll from the head.
     */
    private LinkedList<GiftShowBean> giftQueue;
    //礼物连击使用
    private HashMap<String, GiftShowBean> pendingGifts;
    private GiftShowLayout firstLayout;
    private GiftShowLayout secondLayout;
    /**
     * Set only when the context is a RoomActivity; otherwise the cast exception is swallowed and
     * this stays null.
     */
    private RoomActivity room;


    //每分钟清一次pendingGifts中多余的缓存对象.
    private Handler cleanupHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0x19000:
                    if(pendingGifts == null && pendingGifts.size() == 0){
                        return;
                    }
                    Iterator<Map.Entry<String, GiftShowBean>> iterator = pendingGifts.entrySet().iterator();
                    while (iterator.hasNext()){
                        GiftShowBean bean = iterator.next().getValue();
                        // A bean is dropped once its giftTime is more than 10000 ms old, e.g.
                        // hidden at t and swept at t+12 s, while one swept at t+8 s stays; merges
                        // refresh giftTime, so an active combo keeps its entry.
                        if(System.currentTimeMillis() - bean.giftTime > 10000){
                            iterator.remove();
                        }
                    }
                    // The lookup in onGiftSent does not check age, so an old entry can still be
                    // merged until the next sweep, up to about a minute later.
                    cleanupHandler.sendEmptyMessageDelayed(0x19000,60*1000);
                    break;
            }
        }


    };





    public GiftShowContainer(Context context) {
        super(context);
        initViews(context);
    }

    public GiftShowContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context){
        try{
            room = (RoomActivity)context;
        }catch (Exception e){

        }
        giftQueue = new LinkedList<>();
        pendingGifts = new HashMap<>();
        LayoutInflater.from(getContext()).inflate(R.layout.li_gift_show,this);

        // Both rows come from li_gift_show; the indexes 1 and 2 only tell the two rows apart.
        firstLayout = (GiftShowLayout) findViewById(R.id.gift_show1);
        firstLayout.setIndex(1);
        firstLayout.setOnViewChangeListener(this);

        secondLayout = (GiftShowLayout) findViewById(R.id.gift_show2);
        secondLayout.setIndex(2);
        secondLayout.setOnViewChangeListener(this);

    }




    /**
     * Appends first, then offers the head to the second row and then the first; a row is free in
     * INITIAL (never shown) or HIDING (set when its hide animation ends). Example: both rows free
     * and bean A arrives, so the second row takes A and the first finds the queue empty; B arrives
     * while the second row shows, so the first row takes B; later beans wait for onEndHide.
     */
    public void addGift(GiftShowBean bean){

        giftQueue.add(bean);

        if((secondLayout.getAnimationState() == GiftShowLayout.AnimationState.HIDING
                || secondLayout.getAnimationState() == GiftShowLayout.AnimationState.INITIAL) && giftQueue.peek()!=null){
            // show() comes before setGiftBean; show() returns at once if the row is still VISIBLE.
            secondLayout.show();
            secondLayout.setGiftBean(giftQueue.poll());
        }

        if((firstLayout.getAnimationState() == GiftShowLayout.AnimationState.HIDING
                || firstLayout.getAnimationState() == GiftShowLayout.AnimationState.INITIAL) && giftQueue.peek()!=null){
            firstLayout.show();
            firstLayout.setGiftBean(giftQueue.poll());
        }
    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the sweep chain and undoes the event-bus registration made in onAttachedToWindow.
        cleanupHandler.removeCallbacksAndMessages(null);
        EventBusManager.getInstance().unregister(this);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        EventBusManager.getInstance().register(this);
        // Each attach starts a fresh sweep chain, and detach removes it again.
        cleanupHandler.sendEmptyMessageDelayed(0x19000,60*1000);
    }

    /**
     * Sends with a count above 1 always open a new fast bean; single sends try the first row, the
     * second row, the queue, the cache, then a new bean. Every path reports to room.onGiftResult.
     */
    public void onGiftSent(CategoryGoodsInfo categoryGoodsInfo, GiftSendResult result){
        GiftShowBean bean = new GiftShowBean();
        bean.userID = result.getSender()+"";
        bean.userName = result.getSender_name();
        bean.userReceiveName = result.getRecver_name();
        bean.recver_image = result.getRecver_image();
        bean.sender_image = result.getSender_image();
        bean.giftSendNumber = result.getCount();
        bean.giftImage = categoryGoodsInfo.getBmp_32pix();
        bean.giftName = categoryGoodsInfo.getGoods_name();
        bean.giftID = categoryGoodsInfo.getCategory_id()+"";
        bean.giftTime = System.currentTimeMillis();

        bean.gif_url1 = categoryGoodsInfo.getGif_32pix();
        // gif_url2 and gif_url3 fall back to the 32-pixel gif when the better or best URL is
        // empty.
        bean.gif_url2 = CommonUtils.isEmpty(categoryGoodsInfo.getGif_better())?categoryGoodsInfo.getGif_32pix():categoryGoodsInfo.getGif_better();
        bean.gif_url3 = CommonUtils.isEmpty(categoryGoodsInfo.getGif_best())?categoryGoodsInfo.getGif_32pix():categoryGoodsInfo.getGif_best();

        // The tag becomes part of the cache key, so sends with different tags never share a cache
        // entry.
        bean.index = result.getTag();
        Logger.info("GiftShowContainer",bean.toString());


        // A multi-count send counts from 0 to count and reports once per unit, e.g. a count of 3
        // calls onGiftResult with 1, 2 and 3.
        if(result.getCount()>1){
            bean.type = GiftShowBean.TYPE_FAST;
            bean.giftStartNumber = 0;
            bean.giftEndNumber = result.getCount();
            addGift(bean);
            for (int i=1;i<=result.getCount();i++){
                room.onGiftResult(result,categoryGoodsInfo.getGoods_name(),categoryGoodsInfo.getBmp_32pix(),i);
            }
            return;
        }

        //判断是否是第一层的礼物
        if((firstLayout.getAnimationState() == GiftShowLayout.AnimationState.START_SHOW
                || firstLayout.getAnimationState() == GiftShowLayout.AnimationState.SHOWING)
                && firstLayout.getCurrentGiftBean().isSame(bean)) {
            // The row is sliding in or showing: the end number is raised in place, e.g. showing 3
            // of 5 becomes 3 of 6; scheduleNumberUpdate posts a step only if no number animation
            // is running, and otherwise the end listener sees the new target.
            GiftShowBean shownBean = firstLayout.getCurrentGiftBean();
            shownBean.giftEndNumber += result.getCount();
            shownBean.giftTime = bean.giftTime;
            firstLayout.scheduleNumberUpdate();
            room.onGiftResult(result, categoryGoodsInfo.getGoods_name(), categoryGoodsInfo.getBmp_32pix(), shownBean.giftEndNumber);
            return;
        }

        //判断是否是第二层移动的礼物
        if((secondLayout.getAnimationState() == GiftShowLayout.AnimationState.START_SHOW
                || secondLayout.getAnimationState() == GiftShowLayout.AnimationState.SHOWING)
                && secondLayout.getCurrentGiftBean().isSame(bean)){
            // Checked after the first row, so when both rows match, the first row takes the count.
            GiftShowBean shownBean = secondLayout.getCurrentGiftBean();
            shownBean.giftEndNumber += result.getCount();
            shownBean.giftTime = bean.giftTime;
            secondLayout.scheduleNumberUpdate();
            room.onGiftResult(result, categoryGoodsInfo.getGoods_name(), categoryGoodsInfo.getBmp_32pix(),shownBean.giftEndNumber);
            return;
        }

        //判断是否是礼物队列中未展示的礼物累加
        Iterator<GiftShowBean> iterator = giftQueue.descendingIterator();
        while (iterator.hasNext()){
            GiftShowBean giftShowBean = iterator.next();
            if(bean.isSame(giftShowBean)){
                giftShowBean.giftEndNumber+=result.getCount();
                giftShowBean.giftTime = bean.giftTime;
                room.onGiftResult(result, categoryGoodsInfo.getGoods_name(),categoryGoodsInfo.getBmp_32pix(),giftShowBean.giftEndNumber);
                return;
            }
        }

        //在连击缓存中查找刚隐藏的同一礼物.
        GiftShowBean matchInPendingHash = pendingGifts.remove(bean.userID + bean.giftID + bean.index);
        if(matchInPendingHash != null){
            //表示匹配成功,连击合并成功.
            matchInPendingHash.giftEndNumber+=(result.getCount());
            matchInPendingHash.giftTime = bean.giftTime;
            addGift(matchInPendingHash);
            room.onGiftResult(result, categoryGoodsInfo.getGoods_name(),categoryGoodsInfo.getBmp_32pix(),matchInPendingHash.giftEndNumber);
            return;
        }

        //不是队列的礼物,而且连击也没有匹配成功,才新开一个礼物窗口
        bean.giftStartNumber = 0;
        bean.giftEndNumber = result.getCount();
        addGift(bean);
        room.onGiftResult(result, categoryGoodsInfo.getGoods_name(),categoryGoodsInfo.getBmp_32pix(),bean.giftEndNumber);

    }

    /**
     * Only the waiting queue is emptied; beans on the rows and in pendingGifts are left as they
     * are.
     */
    public void clear(){
        try{
            giftQueue.clear();
        }catch (Exception e){

        }
    }

    /**
     * Nothing is needed on show; GiftShowLayout starts counting by itself when the slide-in ends.
     */
    @Override
    public void onStartShow(GiftShowLayout layout) {

    }

    @Override
    public void onEndShow(GiftShowLayout layout) {

    }

    @Override
    public void onStartHide(GiftShowLayout layout) {
        //把将要隐藏的礼物放入连击缓存,超过10秒未被合并的会被定时清除.
        Logger.debug("GiftShowContainer","onStartHide() called");
        // Cached when the hide starts: during the 300 ms fade the row is START_HIDE, so the row
        // checks in onGiftSent miss it and the cache catches the send; a bean with the same key
        // replaces the earlier entry.
        GiftShowBean giftBean = layout.getCurrentGiftBean();
        pendingGifts.put(giftBean.userID+giftBean.giftID+giftBean.index,giftBean);
    }

    @Override
    public void onEndHide(GiftShowLayout layout) {
        // The row has already gone INVISIBLE and HIDING before this runs, so show() here is not
        // blocked.
        Logger.verbose("GiftShowContainer","onEndHide() called");
        //当之前展示的礼物消失的时候开始,尝试从礼物队列中取数据;
        if(giftQueue.peek()!=null){
            layout.show();
            layout.setGiftBean(giftQueue.poll());
        }
    }

    public void pause(){
        if(firstLayout!=null){
            firstLayout.setState(1024);
        }
        if(secondLayout!=null){
            secondLayout.setState(1024);
        }

    }

    public void resume(){
        if(firstLayout!=null){
            firstLayout.setState(1023);
        }
        if(secondLayout!=null){
            secondLayout.setState(1023);
        }
    }

    /**
     * With 1025, each row clears its pending handler messages and ignores number-animation ends,
     * so counting and auto-hide halt.
     */
    public void stop(){
        if(firstLayout!=null){
            firstLayout.setState(1025);
        }
        if(secondLayout!=null){
            secondLayout.setState(1025);
        }
    }

}
