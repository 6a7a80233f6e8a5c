package com.obnovan.mouse.im.event;

/**
 * <br>类描述: 佔位
 */
public class Placeholders {

  /**
   * 充当占位符
   */
  public static class Slot {

  }

  /**
   * 评论已添加
   */
  public static class CommentAdded {

  }
}
