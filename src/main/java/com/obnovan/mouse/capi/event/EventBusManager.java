/*
 * Wraps the default greenrobot EventBus behind a lazily created singleton, adding null and
 * registration-state checks around post, register and unregister. Callers reach it through
 * getInstance, register a subscriber before the posts it expects, and unregister it when done.
 */
package com.obnovan.mouse.capi.event;

import org.greenrobot.eventbus.EventBus;

public class EventBusManager {

    private EventBus mEventBus;//要调用的post,register和unregister方法，都在这里了
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile EventBusManager Instance = null;//创建单例对象


    public EventBusManager() {

        mEventBus =EventBus.getDefault();//得到EventBus的实例

    }

    /**
     * 对外提供一个可以调用post的方法
     */
    public void post (Object object){
        // A null post is dropped here and never reaches EventBus.
        if(object!=null){
            mEventBus.post(object);
        }


    }
    public void register (Object object){
        try {
            // The isRegistered check skips objects already registered, and any exception thrown
            // while registering is caught and ignored.
            if (null!=object && !mEventBus.isRegistered(object)){

                mEventBus.register(object);
            }
        }catch (Exception E){

        }



    }
    public void unregister (Object object){
        try {
            if (null!=object && mEventBus.isRegistered(object)){
                mEventBus.unregister(object);
            }
        }catch (Exception E){

        }


    }
    public static EventBusManager getInstance (){
        //第一次判空，提高效率
        if (null==Instance){

            //线程锁
            synchronized (EventBusManager.class){
                //如果多个线程同时到达，被阻塞的线程不会再做Instance的判空了，因为在第一个线程结束时
                //Instance已经不是null了。
                if (null==Instance){
                    Instance =new EventBusManager();
                }

            }

        }
        return Instance;

    }
}
