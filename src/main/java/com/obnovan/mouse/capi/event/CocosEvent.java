/*
 * Groups EventBus payload classes for Cocos scene events. Each nested class holds at most one
 * public int set by its constructor, and MxonShareCmd holds nothing but its type.
 */
package com.obnovan.mouse.capi.event;

/**
 * Cocos EventBus 事件
 */
public class CocosEvent {
    public static  class  OnSceneClose{
        public int id;
        public OnSceneClose(int id){
            this.id=id;
        }
    }
    public static  class  LoadSceneFinish{
        public int type;
        public LoadSceneFinish(int type){
            this.type=type;
        }
    }
    public static  class  PlayFinish{
        public int type;
        public PlayFinish(int type){
            this.type=type;
        }
    }

    /**
     * Has no fields, so subscribers react to the event type alone.
     */
    public static class MxonShareCmd {
    }
}
